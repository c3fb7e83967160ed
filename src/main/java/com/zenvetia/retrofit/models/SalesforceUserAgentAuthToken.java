/*
 * Holds seven token fields, all strings, including issued_at, which nothing here parses.
 */
package com.zenvetia.retrofit.models;

public class SalesforceUserAgentAuthToken {
    public String access_token;
    public String refresh_token;
    public String instance_url;
    public String id;
    public String token_type;
    public String issued_at;
    public String signature;
}
