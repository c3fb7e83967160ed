/*
 * Wraps a string array passed to the constructor and keeps that same array reference.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class ContactExportedCanceledResult {
    public String[] mList;

    public ContactExportedCanceledResult(String[] list) {
        mList = list;
    }
}
