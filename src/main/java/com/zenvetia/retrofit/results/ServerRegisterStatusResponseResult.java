/*
 * Holds a String as data with an untyped errorData beside the error fields.
 */
package com.zenvetia.retrofit.results;

public class ServerRegisterStatusResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public Object errorData;

    public String data;
}
