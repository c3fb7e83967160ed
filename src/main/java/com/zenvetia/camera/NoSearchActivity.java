package com.zenvetia.camera;

import android.app.Activity;

/**
 * Base activity of the capture screens: the search key does nothing here.
 */
public class NoSearchActivity extends Activity {

    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
