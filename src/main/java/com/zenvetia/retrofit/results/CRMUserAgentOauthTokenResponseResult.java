/*
 * Holds a SalesforceUserAgentOAuthToken as data, plus an untyped errorData object beside the error
 * fields.
 */
package com.zenvetia.retrofit.results;

public class CRMUserAgentOauthTokenResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public Object errorData;

    public SalesforceUserAgentOAuthToken data;
}
