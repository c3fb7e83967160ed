/*
 * Pairs a guid with a data string; both start null.
 */
package com.zenvetia.retrofit.models;

public class GuidWithData {
    public String guid;
    public String data;
}
