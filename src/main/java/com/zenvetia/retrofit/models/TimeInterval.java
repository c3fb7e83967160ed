/*
 * Holds begin and end time strings, null until set.
 */
package com.zenvetia.retrofit.models;

public class TimeInterval {
    public String beginTime;
    public String endTime;
}
