/*
 * Answers questions about the device's language and screen. getSystemLang delegates to
 * AddressUtil.getLocalDefaultLanguage, and getUILanguage maps that recognizer id onto the app's
 * smaller set of UI languages. isEastLanguage and isTablet read the locale and the screen
 * configuration directly, and showDialogLiteWarning shows a notice that blocks until it is
 * confirmed.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.AddressUtil;

import java.util.Locale;

/**
 * What the device is: its language (as a recognizer language id or as the app's UI language),
 * whether that language is East Asian, and whether it is a tablet.
 */
public class VersionManager {

    /**
     * The recognizer language id of the device language (0 Traditional Chinese, 2 Simplified
     * Chinese, 3 English, 15 Japanese, 16 Korean, ...).
     */
    public static int getSystemLang(Context context) {
        // Matches the default locale against AddressUtil's locale table, falling back to 3
        // (English).
        return AddressUtil.getLocalDefaultLanguage(context);
    }

    /**
     * The UI language: 0 Traditional Chinese, 1 English (and every other), 2 Japanese, 3 Korean,
     * 4 Simplified Chinese.
     */
    public static int getUILanguage(Context context) {
        // Ids 0 and 1 both map to UI 0, so zh-HK (id 1) gets Traditional Chinese; an unlisted id
        // such as 4 (de-DE) gets English.
        switch (getSystemLang(context)) {
            case 0:
            case 1:
                return 0;
            case 2:
                return 4;
            case 15:
                return 2;
            case 16:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Chinese, Japanese or Korean.
     */
    public static boolean isEastLanguage(Context context) {
        // Only the language code is compared, so Chinese, Japanese or Korean in any region counts.
        String lang = Locale.getDefault().getLanguage();
        return lang.equals("zh") || lang.equals("ja") || lang.equals("ko");
    }

    public static boolean isTablet(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // The smallest width does not change with rotation, so a device is classed the same way in
        // portrait and in landscape.
        return config.smallestScreenWidthDp >= 600;
    }

    /**
     * Tells the user this version has reached what it allows; finish closes the screen after.
     */
    public static void showDialogLiteWarning(final FragmentActivity activity, final boolean finish) {
        // Nothing is shown for a missing or finishing activity.
        if (activity == null || activity.isFinishing())
            return;
        // The dialog is not cancelable, so only the OK button closes it.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.Com_Upgrade_App)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finish)
                            activity.finish();
                    }
                })
                .show();
    }
}
