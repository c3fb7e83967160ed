/*
 * Holds two integer counters and a list of FailedExportedContact entries; the list starts out
 * null.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

import java.util.ArrayList;

public class ContactExportedResult {
    public int mNumSucceeded;
    public int mFailedSize;
    public ArrayList<FailedExportedContact> mFailedList;
}
