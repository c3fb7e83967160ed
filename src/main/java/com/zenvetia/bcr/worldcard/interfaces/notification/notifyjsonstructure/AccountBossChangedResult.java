package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

/**
 * Plain holder with public fields; every field is null until set.
 */
public class AccountBossChangedResult {

    public String mNewBossName;     /** New boss's account name */
    public String mAdminAccount;       /** Super boss's email */
    public String mAdminAccountGuid;   /** Super boss' guid */
    public String mNewBossGuid;
}
