/*
 * Result holder whose data is a single String beside the error fields.
 */
package com.zenvetia.retrofit.results;

public class ShareRuleResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public String data;
}
