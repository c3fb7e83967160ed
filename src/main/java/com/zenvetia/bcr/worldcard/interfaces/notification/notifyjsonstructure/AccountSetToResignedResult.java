package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

/**
 * Holds the resigned account's name and guid beside the acting admin's email and guid.
 */
public class AccountSetToResignedResult {
    public String mResignedAccountName; /** Account name that have to be set to resign */
    public String mResignedGuid;        /** Account guid that have to be set to resign */
    public String mAdminAccount;        /** Super boss's email */
    public String mAdminAccountGuid;    /** Super boss' guid */
}
