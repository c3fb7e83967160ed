package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

/**
 * Holds only the admin's email and guid, with no card data.
 */
public class MyCardResult {
    public String mAdminAccount;    /** Super boss's email */
    public String mAdminAccountGuid;    /** Super boss' guid */
}
