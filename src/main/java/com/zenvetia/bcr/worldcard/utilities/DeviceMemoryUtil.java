/*
 * Reports free bytes on the primary external storage and the total size of a file or folder tree.
 * Both return 0 instead of throwing when the storage can't be queried or the file is absent.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free space on external storage and the size of a folder, in bytes.
 */
public class DeviceMemoryUtil {

    public static long getAvailableExternalMemorySize() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return stat.getAvailableBytes();
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getFolderSize(File file) {
        if (file == null || !file.exists())
            return 0;
        if (file.isFile())
            return file.length();
        long size = 0;
        // listFiles returns null for an unreadable folder, which then counts as 0 bytes.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                size += getFolderSize(child);
        }
        return size;
    }
}
