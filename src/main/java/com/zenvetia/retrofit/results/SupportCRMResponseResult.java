/*
 * Result holder whose data is a single String next to the error fields.
 */
package com.zenvetia.retrofit.results;

public class SupportCRMResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public String data;
}
