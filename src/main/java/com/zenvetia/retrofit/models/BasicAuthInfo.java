/*
 * Account name and password pair for basic authentication.
 */
package com.zenvetia.retrofit.models;

public class BasicAuthInfo {
    public String account;
    public String password;
}
