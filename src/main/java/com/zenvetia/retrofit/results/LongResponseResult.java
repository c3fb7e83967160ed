/*
 * Holds an int data value, zero by default, plus an untyped errorData.
 */
package com.zenvetia.retrofit.results;

public class LongResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public Object errorData;

    public int data;
}
