/*
 * Holds a SystemContactServerDetail as data with an error code, a message and an exception
 * message.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.SystemContactServerDetail;

public class SystemContactServerResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public SystemContactServerDetail data;
}
