/*
 * Result holder whose data is a primitive boolean, so it defaults to false.
 */
package com.zenvetia.retrofit.results;

public class BooleanResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public boolean data;
}
