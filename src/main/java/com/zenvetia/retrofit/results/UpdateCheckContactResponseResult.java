/*
 * Holds a ContactCheckResultVo as data with an error code, a message and an exception message.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.ContactCheckResultVo;

public class UpdateCheckContactResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public ContactCheckResultVo data;
}
