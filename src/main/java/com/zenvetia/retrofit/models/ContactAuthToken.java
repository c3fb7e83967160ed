/*
 * Access token with its refresh token, in snake_case field names.
 */
package com.zenvetia.retrofit.models;

public class ContactAuthToken {
    public String access_token;
    public String refresh_token;
}
