/*
 * Wraps a single code string, null until set.
 */
package com.zenvetia.retrofit.models;

public class OAuthGetTokenVo {
    public String code;
}
