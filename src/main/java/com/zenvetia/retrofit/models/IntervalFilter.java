/*
 * Holds start and end times as strings; nothing here parses or orders them.
 */
package com.zenvetia.retrofit.models;

public class IntervalFilter {
    public String timeStart;
    public String timeEnd;
}
