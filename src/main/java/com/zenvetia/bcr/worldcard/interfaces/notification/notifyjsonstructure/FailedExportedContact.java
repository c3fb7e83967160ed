/*
 * Groups four plain string fields that describe one failed export entry.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class FailedExportedContact {
    public String mCompany;
    public String mData;
    public String mFullname;
    public String mGuid;
}
