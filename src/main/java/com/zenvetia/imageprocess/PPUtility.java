/*
 * Decodes picture files through one stream-based helper, either in full at a sample size or for
 * their size only.
 */
package com.zenvetia.imageprocess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Picture file helpers.
 */
public class PPUtility {

    /**
     * Decodes a picture file at 1/sampleSize of its size; null when it can't be read.
     */
    public static Bitmap loadBitmap(String path, int sampleSize) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size below 1 is treated as 1.
        options.inSampleSize = sampleSize < 1 ? 1 : sampleSize;
        options.inMutable = true;
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        if (path == null) {
            return null;
        }
        // The stream is closed in every case, and a file that can't be opened gives null.
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Width and height of a picture file without decoding it; {0, 0} when it can't be read.
     */
    public static int[] getBitmapWH(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        // A failed decode can leave negative sizes, which are clamped to 0 so callers can test for
        // <= 0.
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }
}
