/*
 * Turns card pictures into straightened, brightened or turned bitmaps and JPEG files. clipBitmap,
 * lightBitmap and rotateImage work on Bitmaps. clipImage, lightImage and clipAndLight first decode
 * a JPEG byte array and recycle the bitmaps they no longer need. orderCorners is the shared step
 * that makes any four corners usable: it sorts them and rejects those spanning no area, and
 * clipBitmap and ImageProcessMain both rely on that order.
 */
package com.zenvetia.imageprocess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.zenvetia.bcr.worldcard.utilities.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The card picture edits: read a JPEG, cut the card out of it by its four corners, brighten it,
 * turn it.
 */
public class ImageProcessingLib {
    private static final int JPEG_QUALITY = 100;

    /**
     * The bytes of a file, or null when it is missing or unreadable.
     */
    public static byte[] getJpegBuffer(String path) {
        // An absent file and an empty one both report length 0 and count as missing.
        if (path == null || new File(path).length() == 0) {
            return null;
        }
        return FileUtil.readBytesFromFile(path);
    }

    /**
     * Orders four corners (x,y pairs in any order) as top-left, top-right, bottom-right,
     * bottom-left. Returns null unless they span an area.
     */
    static float[] orderCorners(float[] c) {
        if (c == null || c.length < 8) {
            return null;
        }
        float[] out = new float[8];
        int tl = 0, br = 0, tr = 0, bl = 0;
        // Top-left has the smallest x+y and bottom-right the largest; top-right has the largest
        // x-y and bottom-left the smallest. For (10,10), (100,12), (98,80), (8,82), the sums 20,
        // 112, 178, 90 give tl 0 and br 2, and the differences 0, 88, 18, -74 give tr 1 and bl 3.
        for (int i = 1; i < 4; i++) {
            float s = c[i * 2] + c[i * 2 + 1];
            float d = c[i * 2] - c[i * 2 + 1];
            if (s < c[tl * 2] + c[tl * 2 + 1]) tl = i;
            if (s > c[br * 2] + c[br * 2 + 1]) br = i;
            if (d > c[tr * 2] - c[tr * 2 + 1]) tr = i;
            if (d < c[bl * 2] - c[bl * 2 + 1]) bl = i;
        }
        int[] order = {tl, tr, br, bl};
        for (int i = 0; i < 4; i++) {
            out[i * 2] = c[order[i] * 2];
            out[i * 2 + 1] = c[order[i] * 2 + 1];
        }
        // Width is the longer of the top and bottom edges and height the longer of the left and
        // right edges; less than a pixel either way means no area.
        float w = Math.max(dist(out, 0, 1), dist(out, 3, 2));
        float h = Math.max(dist(out, 0, 3), dist(out, 1, 2));
        if (w < 1 || h < 1) {
            return null;
        }
        return out;
    }

    private static float dist(float[] p, int a, int b) {
        float dx = p[a * 2] - p[b * 2];
        float dy = p[a * 2 + 1] - p[b * 2 + 1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Cuts the quadrilateral given by eight corner values out of the JPEG and straightens it into
     * a rectangle. Null when the picture can't be decoded or the corners span no area.
     */
    public static Bitmap clipImage(byte[] jpeg, float[] corners, String path) {
        if (jpeg == null) {
            return null;
        }
        Bitmap src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (src == null) {
            return null;
        }
        Bitmap out = clipBitmap(src, corners);
        // clipBitmap may hand back src itself, which then must not be recycled.
        if (out != src) {
            src.recycle();
        }
        return out;
    }

    static Bitmap clipBitmap(Bitmap src, float[] corners) {
        float[] c = orderCorners(corners);
        if (c == null) {
            return null;
        }
        // Corners are clamped to the picture before the size is measured.
        for (int i = 0; i < 8; i += 2) {
            c[i] = Math.max(0, Math.min(src.getWidth(), c[i]));
            c[i + 1] = Math.max(0, Math.min(src.getHeight(), c[i + 1]));
        }
        int w = Math.round(Math.max(dist(c, 0, 1), dist(c, 3, 2)));
        int h = Math.round(Math.max(dist(c, 0, 3), dist(c, 1, 2)));
        if (w < 1 || h < 1) {
            return null;
        }
        // A frame that is exactly the whole picture returns src, with no copy.
        if (c[0] == 0 && c[1] == 0 && w == src.getWidth() && h == src.getHeight()
                && c[4] == w && c[5] == h) {
            return src;
        }
        // setPolyToPoly with four point pairs gives a perspective mapping of the quadrilateral
        // onto the w by h rectangle, and returns false when no such mapping exists.
        float[] dst = {0, 0, w, 0, w, h, 0, h};
        Matrix matrix = new Matrix();
        if (!matrix.setPolyToPoly(c, 0, dst, 0, 4)) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Filtering smooths the resampled pixels.
        canvas.drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * Brightens the picture and stretches its contrast, the way a scan is cleaned of its shadow.
     */
    public static Bitmap lightImage(byte[] jpeg, String path) {
        if (jpeg == null) {
            return null;
        }
        Bitmap src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (src == null) {
            return null;
        }
        Bitmap out = lightBitmap(src);
        // The decoded source is always freed; only the brightened copy is returned.
        src.recycle();
        return out;
    }

    static Bitmap lightBitmap(Bitmap src) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        float contrast = 1.3f;
        float brightness = 30f;
        // Each colour channel becomes 1.3 x value - 8.4, since (1 - 1.3) x 128 + 30 = -8.4. So 128
        // goes to 158, 20 to 17.6 and 200 to 251.6, with results outside 0..255 clamped. Alpha is
        // kept.
        float translate = (1f - contrast) * 128f + brightness;
        ColorMatrix cm = new ColorMatrix(new float[]{
                contrast, 0, 0, 0, translate,
                0, contrast, 0, 0, translate,
                0, 0, contrast, 0, translate,
                0, 0, 0, 1, 0});
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(src, 0, 0, paint);
        return out;
    }

    /**
     * The picture turned clockwise by angle degrees; null when there is none.
     */
    public static Bitmap rotateImage(Bitmap src, int angle) {
        if (src == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // A new bitmap, in which a 90 or 270 turn swaps width and height; src is left for the
        // caller to free.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Cuts the card out by its corners and, when light is set, brightens it; writes the result as
     * a JPEG to outPath. Returns 0, or -1 when the picture can't be read, cut or written.
     */
    public static int clipAndLight(byte[] jpeg, int[] corners, String inPath, String outPath, boolean light) {
        if (jpeg == null || corners == null || outPath == null) {
            return -1;
        }
        float[] c = new float[8];
        // At most eight values are taken, and any missing ones stay 0.
        for (int i = 0; i < 8 && i < corners.length; i++) {
            c[i] = corners[i];
        }
        Bitmap out = clipImage(jpeg, c, inPath);
        if (out == null) {
            return -1;
        }
        if (light) {
            Bitmap lit = lightBitmap(out);
            // The cut copy is freed once it has been brightened.
            out.recycle();
            out = lit;
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(outPath);
            out.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
            // The finally block still frees the bitmap and closes the file after this return.
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            out.recycle();
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
