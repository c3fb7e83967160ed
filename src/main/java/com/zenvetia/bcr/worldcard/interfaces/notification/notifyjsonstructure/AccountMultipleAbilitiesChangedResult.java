package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

/**
 * The three abilities are Strings here, unlike the boolean fields of the single-ability results.
 */
public class AccountMultipleAbilitiesChangedResult {
    public String mExportAbility;   /** Admin upgraded/downgraded export permissions of a subordinate account */
    public String mPrintAbility;    /** Admin upgraded/downgraded print permissions of a subordinate account */
    public String mSecretary;       /** Admin upgraded/downgraded secretary permissions of a subordinate account */
    public String mAdminAccount;    /** Super boss's email */
    public String mAdminAccountGuid;    /** Super boss' guid */
}
