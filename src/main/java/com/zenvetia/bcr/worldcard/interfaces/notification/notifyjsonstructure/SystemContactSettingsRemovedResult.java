package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class SystemContactSettingsRemovedResult {
    public String mAdminAccount;    /** Super boss's email */
    /**
     * Holds the removed contact setting, not a new one, beside the admin's details.
     */
    public String mSystemContactSetting;    /** Setting value */
    public String mAdminAccountGuid;    /** Super boss's guid */
}
