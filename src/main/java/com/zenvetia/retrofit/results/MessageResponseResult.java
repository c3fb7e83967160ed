/*
 * Result holder whose data is a single String next to the message fields.
 */
package com.zenvetia.retrofit.results;

public class MessageResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public String data;
}
