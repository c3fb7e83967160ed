/*
 * Pairs a guid with a name; both start null.
 */
package com.zenvetia.retrofit.models;

public class ItemBasicVo {
    public String guid;
    public String name;
}
