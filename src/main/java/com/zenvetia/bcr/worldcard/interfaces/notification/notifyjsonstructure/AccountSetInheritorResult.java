package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

/**
 * Each account appears as a name and guid pair: the original account and its inheritor, plus the
 * admin's email and guid.
 */
public class AccountSetInheritorResult {
    public String mOriginalAccountGuid; /** Account guid which have been set the inheritor */
    public String mInheritorName;       /** The inheritor's name which has been set by admin account */
    public String mAdminAccount;        /** Super boss's email */
    public String mAdminAccountGuid;    /** Super boss' guid */
    public String mOriginalAccountName; /** Account name which have been set the inheritor */
    public String mInheritorGuid;       /** The inheritor's guid which has been set by admin account */
}
