package com.zenvetia.cardviewer;

import android.app.Activity;
import android.util.TypedValue;

import com.zenvetia.bcr.worldcard.utilities.FileUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File and screen helpers of the picture viewer.
 */
public class CommonUtility {

    /**
     * Copies the whole input stream to the output stream; false when reading or writing fails.
     * The streams stay open.
     */
    public static boolean copyFile(FileInputStream in, FileOutputStream out) {
        if (in == null || out == null) {
            return false;
        }
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The bytes of a file, or null when it is missing or unreadable.
     */
    public static byte[] getJpegBuffer(String path) {
        return path == null ? null : FileUtil.readBytesFromFile(path);
    }

    /**
     * The height of the activity's action bar in pixels (the theme's actionBarSize).
     */
    public static int getActionBarHeight(Activity activity) {
        if (activity.getActionBar() != null && activity.getActionBar().getHeight() > 0) {
            return activity.getActionBar().getHeight();
        }
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
