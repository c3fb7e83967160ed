package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class SystemBackupResult {
    public String mUnknowTypeException;    //## Exception when trying to back up contacts.
    /**
     * Failure type as a String; null when no type was assigned.
     */
    public String mBackupFailedType;
}
