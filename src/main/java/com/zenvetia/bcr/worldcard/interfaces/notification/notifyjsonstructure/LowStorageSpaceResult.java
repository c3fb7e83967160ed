package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

/**
 * All four values are Strings; the thresholds and both spaces need parsing before any comparison.
 */
public class LowStorageSpaceResult {
    public String mTotalSpace;  //## The total spaces of sdcard, unit: MB
    public String mUsablePercentageValue;   //## The usable space of sdcard is less than what percentage of total space
    public String mUsableSpaceLessThanValue;    //## The usable space of sdcard is less than what value, unit: MB
    public String mUsableSpace; //## The usable free space of sdcard, unit: MB
}
