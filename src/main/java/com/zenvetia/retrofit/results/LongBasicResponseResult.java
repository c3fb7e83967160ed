/*
 * Result holder whose data is a primitive int, defaulting to zero.
 */
package com.zenvetia.retrofit.results;

public class LongBasicResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public int data;
}
