package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

/**
 * Pairs the new account's guid and name with the admin who added it.
 */
public class NewAccountCreatedResult {
    public String mNewAccountGuid;      /** The new account guid which have been added by this admin account */
    public String mNewAccountName;      /** The new account name which have been added by this admin account */
    public String mAdminAccount;        /** Super boss's account name */
    public String mAdminAccountGuid;    /** Super boss' guid */
}
