/*
 * Plain holder of OAuth token fields, all Strings, named in snake_case such as access_token and
 * instance_url.
 */
package com.zenvetia.retrofit.results;

public class SalesforceUserAgentOAuthToken {

    public String id;

    public String issued_at;

    public String signature;

    public String instance_url;

    public String access_token;

    public String refresh_token;

    public String token_type;



}
