/*
 * Holds an account's sync state: time strings, first-sync and continue-seek flags, and a list of
 * ContactSyncInfo entries.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class SyncInfo {
    public String accountGuid;
    public String firstSyncTime;
    public String contactLastRecTime;
    public String contactContinueSeekTime;
    public boolean isContactFirstSync;
    public boolean isContactContinueSeek;
    public ArrayList<ContactSyncInfo> contactSyncInfoList;
}
