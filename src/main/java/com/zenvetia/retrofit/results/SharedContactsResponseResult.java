/*
 * Result holder whose data is a plain String beside the error fields.
 */
package com.zenvetia.retrofit.results;

public class SharedContactsResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public String data;
}
