package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class GlobalShareRuleChangeResult {
    public String mAdminAccount;    /** Super boss's email */
    /**
     * The new rule is held as an opaque String with no validation here.
     */
    public String mNewGlobalShareRule;    /** New global share rule setup by admin. */
    public String mAdminAccountGuid;    /** Super boss' guid */
}
