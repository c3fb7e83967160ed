package com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure;

/**
 * Sizes are Strings in MB and need parsing before any arithmetic.
 */
public class FileSystemReadOnlyResult {

    public String mTotalSpace;      /** The total spaces of sdcard, unit: MB */
    public String mUsableSpace;     /** Usable space of sdcard, unit: MB */
}
