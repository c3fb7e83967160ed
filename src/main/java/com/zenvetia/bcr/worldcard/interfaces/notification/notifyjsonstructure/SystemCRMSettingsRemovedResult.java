package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class SystemCRMSettingsRemovedResult {
    public String mAdminAccount;    /** Super boss's email */
    /**
     * Carries the removed setting value, not a new one, beside the admin's details.
     */
    public String mSystemCRMSetting;    /** Setting value */
    public String mAdminAccountGuid;    /** Super boss's guid */
}
