package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

/**
 * Fields left unset stay null, and failurecount stays 0.
 */
public class AccountLockLoginResult {

    public String guid;             /** Locked account's guid */
    public String userEmail;        /** Email of the account which was been locked. */
    public int failurecount;        /** How many times the unsuccessful login occurred. */
    public String lastfailuretime;  /** The time of last unsuccessful login*/
}
