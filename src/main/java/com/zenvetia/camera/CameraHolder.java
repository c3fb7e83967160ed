/*
 * Process-wide holder of the single open camera device and its id. Every open and release goes
 * through the synchronized methods of the lazily created instance, so callers share one device. A
 * call to open with a different id releases the current device first, while the same id only
 * reconnects it.
 */
package com.zenvetia.camera;

/**
 * Holds the one open camera device, so that it is opened once and released once.
 */
public class CameraHolder {
    private static CameraHolder sHolder;
    private android.hardware.Camera mCameraDevice;
    private int mCameraId = -1;

    public static synchronized CameraHolder instance() {
        if (sHolder == null) {
            sHolder = new CameraHolder();
        }
        return sHolder;
    }

    public synchronized android.hardware.Camera open(int cameraId) throws CameraHardwareException {
        if (mCameraDevice != null && mCameraId != cameraId) {
            mCameraDevice.release();
            mCameraDevice = null;
        }
        if (mCameraDevice == null) {
            try {
                // Camera.open throws a RuntimeException when the device is in use or missing, and
                // that is rethrown as the checked CameraHardwareException.
                mCameraDevice = android.hardware.Camera.open(cameraId);
                mCameraId = cameraId;
            } catch (RuntimeException e) {
                throw new CameraHardwareException(e);
            }
        } else {
            try {
                // reconnect takes the camera back after another process may have used it, and
                // fails with IOException when it can't.
                mCameraDevice.reconnect();
            } catch (java.io.IOException e) {
                throw new CameraHardwareException(e);
            }
        }
        return mCameraDevice;
    }

    public synchronized void release() {
        if (mCameraDevice == null) {
            return;
        }
        mCameraDevice.release();
        mCameraDevice = null;
        // Resetting the id makes the next open a fresh Camera.open, even for the same id.
        mCameraId = -1;
    }
}
