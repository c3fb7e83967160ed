/*
 * Pairs a supported contact server string with a URL string.
 */
package com.zenvetia.retrofit.models;

public class SystemContactServerDetail {
    public String supportContactServer;
    public String url;
}
