/*
 * Holds one string array and has no constructor, so the array defaults to null.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class ContactBesharedResult {
    public String[] mList;
}
