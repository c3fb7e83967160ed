/*
 * Holds a MycardInfo as data; here errorData is typed as a String, not an Object.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.MycardInfo;

public class MycardResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public String errorData;

    public MycardInfo data;
}
