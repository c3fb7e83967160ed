package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

/**
 * Mirrors AccountBossChangedResult with the subordinate in place of the boss.
 */
public class AccountSubordinateChangedResult {
    public String mNewSubordinateName;  /** The subordinate who was moved to another admin */
    public String mAdminAccount;        /** Super boss's email */
    public String mAdminAccountGuid;    /** Super boss' guid */
    public String mNewSubordinateGuid;
}
