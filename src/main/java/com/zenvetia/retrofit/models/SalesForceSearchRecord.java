/*
 * Pairs an id with a name; both start null.
 */
package com.zenvetia.retrofit.models;

public class SalesForceSearchRecord {
    public String id;
    public String name;
}
