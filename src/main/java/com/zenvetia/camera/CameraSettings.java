package com.zenvetia.camera;

import android.content.SharedPreferences;

/**
 * Reads and upgrades the camera preferences kept in ComboPreferences.
 */
public class CameraSettings {
    public static final String KEY_VERSION = "pref_version_key";
    public static final String KEY_LOCAL_VERSION = "pref_local_version_key";
    public static final String KEY_CAMERA_ID = "pref_camera_id_key";
    public static final int CURRENT_VERSION = 1;
    public static final int CURRENT_LOCAL_VERSION = 1;

    /**
     * Stamps the global preferences with the current version; older versions lose their stored
     * camera id, which then falls back to the back camera.
     */
    public static void upgradeGlobalPreferences(SharedPreferences pref) {
        int version = pref.getInt(KEY_VERSION, 0);
        if (version == CURRENT_VERSION) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        if (version < CURRENT_VERSION) {
            editor.remove(KEY_CAMERA_ID);
        }
        editor.putInt(KEY_VERSION, CURRENT_VERSION);
        editor.apply();
    }

    public static void upgradeLocalPreferences(SharedPreferences pref) {
        int version = pref.getInt(KEY_LOCAL_VERSION, 0);
        if (version == CURRENT_LOCAL_VERSION) {
            return;
        }
        pref.edit().putInt(KEY_LOCAL_VERSION, CURRENT_LOCAL_VERSION).apply();
    }

    /**
     * The stored camera id, or the first back-facing camera (0 when there is none).
     */
    public static int readPreferredCameraId(SharedPreferences pref) {
        int id = pref.getInt(KEY_CAMERA_ID, -1);
        int count = android.hardware.Camera.getNumberOfCameras();
        if (id >= 0 && id < count) {
            return id;
        }
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            android.hardware.Camera.getCameraInfo(i, info);
            if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }
}
