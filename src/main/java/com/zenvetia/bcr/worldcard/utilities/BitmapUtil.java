/*
 * Loads card images from files at a reduced size and saves bitmaps as JPEG. getSizeOptions reads
 * only the header so the loaders can choose a power-of-two inSampleSize before decoding any
 * pixels. loadClearBitmapForLayout works out a fit ratio and either decodes at full size or hands
 * off to loadBitmapAndResizing, which samples and then scales to the exact size.
 * createBitmapFromView renders a view off screen, and saveBitmapToJPG writes the result, creating
 * parent folders first.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoding, sampling, scaling and JPEG saving of card images.
 */
public class BitmapUtil {

    /**
     * Only the size: outWidth/outHeight of the file (-1 when it can't be read).
     */
    public static BitmapFactory.Options getSizeOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * Same as the path version, but reads the bytes in memory; with null data nothing is decoded
     * and the options keep their defaults.
     */
    public static BitmapFactory.Options getSizeOptions(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (data != null)
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return options;
    }

    /**
     * The largest power of two that keeps both sides at least the requested size.
     */
    public static int computeSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Keeps both sides at or above the request, so a later exact scale only ever shrinks the
        // image.
        return computeSampleSizeTwoSide(width, height, reqWidth, reqHeight);
    }

    /**
     * The largest power of two that keeps at least one side at or above its requested size.
     */
    public static int computeSampleSizeOneSide(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0)
            return sample;
        // For 4000x3000 with a 1000x1000 request, this gives 2 and then 4, and stops at 8 because
        // both 500 and 375 fall short; the result is 4.
        while (width / (sample * 2) >= reqWidth || height / (sample * 2) >= reqHeight)
            sample *= 2;
        return sample;
    }

    /**
     * The largest power of two that keeps both sides at or above their requested sizes.
     */
    public static int computeSampleSizeTwoSide(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0)
            return sample;
        // For 4000x3000 with a 1000x1000 request, the loop stops at 2 because 3000/4=750 falls
        // short, while the one-side version gives 4.
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight)
            sample *= 2;
        return sample;
    }

    public static Bitmap loadBitmap(String path) {
        // A missing path or a directory returns null without calling the decoder.
        if (path == null || !new File(path).isFile())
            return null;
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes with the smallest power-of-two sample that brings the image within maxWidth x
     * maxHeight.
     */
    public static Bitmap loadBitmapAndSizeLimitBySampling(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options size = getSizeOptions(path);
        if (size.outWidth <= 0 || size.outHeight <= 0)
            return null;
        int sample = 1;
        // Non-positive limits skip the loop and decode at full size; for 4000x3000 within 1024x768
        // the sample becomes 4, giving 1000x750.
        while (maxWidth > 0 && maxHeight > 0
                && (size.outWidth / sample > maxWidth || size.outHeight / sample > maxHeight))
            sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes sampled down to no less than width x height, then scales to exactly that size.
     */
    public static Bitmap loadBitmapAndResizing(String path, float width, float height) {
        BitmapFactory.Options size = getSizeOptions(path);
        // The float sizes are cast to int below, so anything under 1 would give a zero-sized
        // target.
        if (size.outWidth <= 0 || size.outHeight <= 0 || width < 1 || height < 1)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = computeSampleSizeTwoSide(size.outWidth, size.outHeight, (int) width, (int) height);
        Bitmap sampled = BitmapFactory.decodeFile(path, options);
        if (sampled == null)
            return null;
        // For 4000x3000 to 1000x750, the sample is 4 and the decode is already 1000x750.
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, (int) width, (int) height, true);
        // createScaledBitmap can return the same instance when the size already matches, and
        // recycling it then would destroy the result.
        if (scaled != sampled)
            sampled.recycle();
        return scaled;
    }

    /**
     * Fits the image inside width x height keeping its aspect, filtered so it stays sharp.
     */
    public static Bitmap loadClearBitmapForLayout(String path, int width, int height) {
        BitmapFactory.Options size = getSizeOptions(path);
        if (size.outWidth <= 0 || size.outHeight <= 0)
            return null;
        // A ratio of at least 1 means the image already fits, so it is decoded as is and never
        // enlarged; for 4000x3000 in 800x800 the ratio is min(0.2, 0.267)=0.2, giving 800x600.
        float ratio = (width > 0 && height > 0)
                ? Math.min((float) width / size.outWidth, (float) height / size.outHeight) : 1f;
        if (ratio >= 1f)
            return loadBitmap(path);
        // The Math.max floors stop a very thin image from rounding a side down below
        // loadBitmapAndResizing's 1-pixel minimum.
        return loadBitmapAndResizing(path, Math.max(1f, size.outWidth * ratio), Math.max(1f, size.outHeight * ratio));
    }

    public static Bitmap loadClearBitmapForCoverFlow(String path, int width, int height) {
        return loadClearBitmapForLayout(path, width, height);
    }

    /**
     * Lays the view out at width x height and draws it into a bitmap.
     */
    public static Bitmap createBitmapFromView(ViewGroup view, int width, int height) {
        // The view has to be measured and laid out before draw, or it has no size and renders
        // nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // Bitmap.createBitmap rejects zero sizes, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static boolean saveBitmapToJPG(Bitmap bitmap, String path, int quality) {
        if (bitmap == null || path == null)
            return false;
        File file = new File(path);
        // Creates any missing folders; an existing file at path is overwritten.
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Returns compress's own result, so false can also mean the encoder failed, not only
            // an I/O error.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveBitmapToJPG(Bitmap bitmap, String folder, String fileName) {
        // Always saves at quality 90.
        return saveBitmapToJPG(bitmap, new File(folder, fileName).getPath(), 90);
    }
}
