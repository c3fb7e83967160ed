package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

/**
 * Same shape as SystemContactSettingsChangedResult, with the CRM setting in place of the contact
 * one.
 */
public class SystemCRMSettingsChangedResult {
    public String mAdminAccount;    /** Super boss's email */
    public String mNewSystemCRM;    /** New setting value */
    public String mAdminAccountGuid;    /** Super boss's guid */
}
