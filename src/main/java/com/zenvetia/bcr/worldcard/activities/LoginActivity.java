package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;

/**
 * The launcher: sign-in at the user's contact server.
 */
public class LoginActivity extends Activity {
    public static final String INTENT_ID_LOGOUT = "logout";
    public static final String INTENT_ID_CRASH = "crash";
}
