/*
 * Replaces getObbDir on the contexts the tests use. The folder is rebuilt from
 * getExternalFilesDir(null) on every call and created with mkdirs, whose result is ignored, so
 * repeated calls return the same existing folder.
 */
package com.zenvetia.bcr.worldcard.activities;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * The device's OBB folder for the tests, beside the app's external files folder in Robolectric's
 * storage (Robolectric gives none, so the app's card folders would land in the working directory).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class PhoneStorage extends ShadowContextImpl {
    @Implementation
    protected File getObbDir() {
        File obb = new File(getExternalFilesDir(null).getParentFile(), "obb");
        obb.mkdirs();
        return obb;
    }
}
