/*
 * Gates features on the server version stored in AppPreferenceManager and inspects installed apps
 * for a fixed family of package names and a minimum version code. EnableFunction returns one of
 * the FUNCTION codes. The package methods query the package manager afresh on each call and keep
 * no state.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class VersionUtil {

    /**
     * Integer codes returned by EnableFunction.
     */
    public static final class FUNCTION {
        public static final int NONE = 0;
        public static final int ACCOUNT_MANAGE = 1;
    }

    public static int EnableFunction(Context con) {
        int serverVersionMajor = AppPreferenceManager.getInstance().getServerMajorVersion(con);
        int serverVersionMinor = AppPreferenceManager.getInstance().getServerMinorVersion(con);
        Log.i("ZenveTia", "EnableFunction serverVersionMajor=" + serverVersionMajor);
        Log.i("ZenveTia", "EnableFunction serverVersionMinor=" + serverVersionMinor);

        // server versions up to 8.0 don't support account management
        if(serverVersionMajor < 8 || (serverVersionMajor == 8 && serverVersionMinor <= 0)){
            return FUNCTION.NONE;
        }

        return FUNCTION.ACCOUNT_MANAGE;
    }
    /**
     * Keeps the installed-list order, and an empty list means none of the listed packages is
     * installed. Package names in the listed array are distinct, so each installed app is added at
     * most once.
     */
    public static ArrayList<ApplicationInfo>  getWCMAppList(Activity activity) {

        PackageManager packageManager = activity.getPackageManager();

        List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);

        String[] strAppNameArray = {
                "com.zenvetia.bcr.worldcard.lite", "com.zenvetia.bcr.worldcard.chinese.lite",
                "com.zenvetia.bcr.worldcard.chinese.cn.lite", "com.zenvetia.bcr.worldcard.japanese.lite",
                "com.zenvetia.bcr.worldcard.korean.lite", "com.zenvetia.bcr.worldcard",
                "com.zenvetia.bcr.worldcard.chinese",         "com.zenvetia.bcr.worldcard.japanese",
                "com.zenvetia.bcr.worldcard.korean"
        };

        ArrayList<ApplicationInfo> wcmappList = new ArrayList<>();
        for (ApplicationInfo info : apps) {
            for (String s : strAppNameArray) {
                if (info.packageName.equals(s)) {
                    wcmappList.add(info);
                }
            }
        }
        return  wcmappList;
    }

    /**
     * True only when item is installed with a versionCode of at least 100, so 99 gives false and
     * 100 gives true. A failed package lookup leaves the result false.
     */
    public static boolean isPackageValidVersion(Activity activity, String item) {
        PackageManager packageManager = activity.getPackageManager();
        int MINIMAL_VERSION_CODE = 100;
        boolean valid = false;

        List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);
        // The scan confirms the package is installed before getPackageInfo is called for it.
        for (ApplicationInfo info : apps) {
            if (info.packageName.equals(item)) {
                int versionCode = 0;

                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(item,
                            PackageManager.GET_ACTIVITIES);
                    if (packageInfo != null) {
                        versionCode = packageInfo.versionCode;

                        if (versionCode >= MINIMAL_VERSION_CODE ) {
                            valid = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return valid;
    }

}
