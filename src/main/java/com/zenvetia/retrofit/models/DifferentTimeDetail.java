/*
 * Holds an hour, minute and second count as ints, each zero by default.
 */
package com.zenvetia.retrofit.models;

public class DifferentTimeDetail {
    public int hour;
    public int minute;
    public int second;
}
