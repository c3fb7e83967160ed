/*
 * Holds a totalSize count and an ArrayList of SalesForceSearchRecord entries, with no error
 * fields.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.SalesForceSearchRecord;

import java.util.ArrayList;

public class SalesforceAccountSearchResult {
    public int totalSize;

    public ArrayList<SalesForceSearchRecord> records;
}
