package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class SystemContactSettingsChangedResult {
    public String mAdminAccount;    /** Super boss's email */
    /**
     * The new contact setting is a String and is null until assigned.
     */
    public String mNewSystemContact;    /** New setting value */
    public String mAdminAccountGuid;    /** Super boss's guid */
}
