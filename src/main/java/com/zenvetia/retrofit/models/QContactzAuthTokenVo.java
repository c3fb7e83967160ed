/*
 * Holds account, password and a security type and value pair as plain strings.
 */
package com.zenvetia.retrofit.models;

public class QContactzAuthTokenVo {
    public String account;
    public String password;

    public String securityType;
    public String securityValue;
}
