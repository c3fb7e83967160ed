// Stand-in for the native image enhancer, which can't be had: it keeps the image as it is (a copy) and gives the corners of the whole image.
package com.zenvetia.enhance;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class JNISDK_ENHANCE {

    /**
     * Writes the JPEG unchanged to outBitmapPath (and outJpegPath when it is another file) and
     * gives the whole image as the crop (x0,y0 .. x3,y3: top-left, top-right, bottom-right,
     * bottom-left). Returns 0, or -1 when the image can't be read or written.
     */
    public static int AutoImageProcess(byte[] jpeg, int zoom, int mode, int[] cropOut, byte[] outBitmapPath,
                                       byte[] outJpegPath, int showMsg) {
        if (jpeg == null || jpeg.length == 0)
            return -1;
        if (cropOut != null)
            HoughTrans_Color(jpeg, 1, cropOut);
        int ret = 0;
        String bitmapPath = outBitmapPath == null ? null : new String(outBitmapPath, StandardCharsets.UTF_8);
        String jpegPath = outJpegPath == null ? null : new String(outJpegPath, StandardCharsets.UTF_8);
        if (bitmapPath != null && write(jpeg, bitmapPath) < 0)
            ret = -1;
        if (jpegPath != null && !jpegPath.equals(bitmapPath) && !new File(jpegPath).exists() && write(jpeg, jpegPath) < 0)
            ret = -1;
        return ret;
    }

    /**
     * The corners of the card: here those of the whole image.
     */
    public static int HoughTrans_Color(byte[] jpeg, int mode, int[] corners) {
        if (jpeg == null || corners == null || corners.length < 8)
            return -1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return -1;
        int right = options.outWidth - 1, bottom = options.outHeight - 1;
        int[] whole = {0, 0, right, 0, right, bottom, 0, bottom};
        System.arraycopy(whole, 0, corners, 0, 8);
        return 0;
    }

    /** The capture buffer is plain Java memory here, always there. */
    public static boolean CreateCaptram() {
        return true;
    }

    public static void ResetCapRAM() {
    }

    /** No QR code position is tracked. */
    public static int getQRPosy() {
        return 0;
    }

    /**
     * Dock state of a preview frame: 0 wait (no stability detection here).
     */
    public static int ImgStableQR_YUV(byte[] nv21, int width, int height, int threshold) {
        return 0;
    }

    private static int write(byte[] data, String path) {
        File file = new File(path);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
