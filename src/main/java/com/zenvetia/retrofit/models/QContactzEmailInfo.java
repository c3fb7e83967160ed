/*
 * Holds two int emergency counters and a sendResult flag, false by default.
 */
package com.zenvetia.retrofit.models;

public class QContactzEmailInfo {
    public int emergencyCount;
    public int emergencyLimit;
    public boolean sendResult;
}
