/*
 * Pairs a time string with a read-only status flag that defaults to false.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class SystemMaintenanceResult {
    public String mDateTime;    /** Updating time **/
    public boolean mReadOnlyStatus;
}
