/*
 * Result holder whose data is kept as a plain String rather than a date type.
 */
package com.zenvetia.retrofit.results;

public class DateTimeResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public String data;
}
