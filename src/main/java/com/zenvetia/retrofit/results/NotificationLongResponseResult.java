/*
 * Result holder whose data is a primitive int, zero when unset.
 */
package com.zenvetia.retrofit.results;

public class NotificationLongResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public int data;
}
