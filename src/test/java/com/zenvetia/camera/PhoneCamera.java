/*
 * Replaces Robolectric's Camera shadow so that camera screens see one back camera with a fixed
 * list of picture sizes and a shutter that yields a real JPEG. install must run before the camera
 * screen opens. takePicture answers later through the main looper, so tests must idle that looper
 * before the picture arrives.
 */
package com.zenvetia.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera.CameraInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The phone's back camera for the tests: a 2-megapixel sensor whose shutter gives a JPEG of a
 * white card on a dark table (Robolectric's camera gives an empty picture).
 */
@Implements(android.hardware.Camera.class)
public class PhoneCamera extends ShadowCamera {
    /**
     * The real Camera object is handed to the JPEG callback, as a device would pass its own
     * camera.
     */
    @RealObject
    private android.hardware.Camera mReal;

    /** Installs the back camera; call before the camera screen opens. */
    public static void install() {
        CameraInfo info = new CameraInfo();
        info.facing = CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as facing back, so open(0) below and the app's own camera
        // lookup can find it.
        ShadowCamera.addCameraInfo(0, info);
        android.hardware.Camera device = android.hardware.Camera.open(0);
        // The supported picture sizes go into the device's parameters, and release lets the app
        // open id 0 itself afterwards.
        device.getParameters().set("picture-size-values", "1600x1200,640x480");
        device.release();
    }

    /** A JPEG of a white card on a dark table. */
    public static byte[] cardPicture() {
        // A 640x480 dark grey frame with a white rectangle from 80,100 to 560,380, which leaves a
        // margin of 80 on each side and 100 above and below, so the card sits centred.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(80, 100, 560, 380, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Implementation
    protected void takePicture(android.hardware.Camera.ShutterCallback shutter, android.hardware.Camera.PictureCallback raw,
                               android.hardware.Camera.PictureCallback postview, android.hardware.Camera.PictureCallback jpeg) {
        // Like a device, the camera answers later on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            // The raw and postview callbacks are never called; shutter runs first and then JPEG,
            // each only if it was given.
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(cardPicture(), mReal);
            }
        });
    }
}
