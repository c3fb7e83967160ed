/*
 * Wraps a SalesforceAccountSearchResult as data next to the error code and messages.
 */
package com.zenvetia.retrofit.results;

public class SalesForceSearchRecordResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public SalesforceAccountSearchResult data;
}
