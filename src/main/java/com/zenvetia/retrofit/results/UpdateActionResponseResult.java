/*
 * Result holder whose data is a String beside the error code and messages.
 */
package com.zenvetia.retrofit.results;

public class UpdateActionResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public String data;
}
