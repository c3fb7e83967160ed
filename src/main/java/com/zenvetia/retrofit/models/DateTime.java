/*
 * Three independent boolean flags, all false by default; nothing here keeps them mutually
 * exclusive.
 */
package com.zenvetia.retrofit.models;

public class DateTime {
    public boolean afterNow;
    public boolean equalNow;
    public boolean beforeNow;
}
