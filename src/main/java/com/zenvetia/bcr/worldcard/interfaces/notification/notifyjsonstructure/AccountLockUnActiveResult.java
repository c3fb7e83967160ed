package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class AccountLockUnActiveResult {

    /**
     * A count of days; it is 0 when never assigned.
     */
    public int unloginDays;             /** How many days have not login. */
    public String lockedAccountGuid;    /** The account's guid which was locked */
    public String lockedAccountName;    /** The account's name which was locked */
}
