package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class AccountUserRoleChangeResult {
    /**
     * The role is a String; no set of valid values is enforced here.
     */
    public String mNewUserRole;     /** Current account's role */
    public String mAdminAccount;    /** Super boss's email */
    public String mAdminAccountGuid;    /** Super boss' guid */
}
