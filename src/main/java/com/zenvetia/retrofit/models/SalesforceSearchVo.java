/*
 * Wraps one keyword string, null until set.
 */
package com.zenvetia.retrofit.models;

public class SalesforceSearchVo {
    public String keyword;
}
