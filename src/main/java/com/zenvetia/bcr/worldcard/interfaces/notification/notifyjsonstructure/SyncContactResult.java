/*
 * The string list starts empty rather than null, and the limit is kept as a string.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

import java.util.ArrayList;

public class SyncContactResult {
    public ArrayList<String> outOfCountAdAccounts = new ArrayList<>();
    public String accountLimit;
}
