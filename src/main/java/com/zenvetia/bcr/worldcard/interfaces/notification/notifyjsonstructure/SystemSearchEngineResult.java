/*
 * Holds a single disk-space flag, which stays false until it is set.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

public class SystemSearchEngineResult {
    public boolean mDiskSpaceInsufficient;
}
