/*
 * Builds a promotion page URL whose query string describes this install. It carries the OS
 * release, the app version joined with a build version from DateTimeUtil, a product value, the
 * default locale's country and a region code. The region code comes from the default time-zone ID
 * via convertIDToCode, which maps a fixed set of zone IDs to two-letter codes and returns any
 * other ID unchanged.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

public class PromotionUtil {

    public static String getAdUrl(Context activity, boolean phoneKit) {
        String SWV;
        String OSV;
        String Regional;
        PackageInfo packageInfo = null;
        String packageName;
        String lng;

        OSV = "Android_" + Build.VERSION.RELEASE;
        TimeZone timeZone = TimeZone.getDefault();
        Regional = convertIDToCode(timeZone.getID());
        // Holds the country of the default locale, e.g. "TW" for zh_TW, which is sent as lang-ver.
        lng = Locale.getDefault().getCountry();

        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        // Joins the package's versionName and the build version with a dot, e.g. "3.2" and "105"
        // give "3.2.105".
        SWV = packageInfo.versionName + "." + DateTimeUtil.getBuildVersion(activity);

        packageName = activity.getPackageName();

        // Parameters are appended in the fixed order OSV, SWV, Product, lang-ver, Regional; on
        // Android 13, OSV reads "Android_13".
        String url = "http://mobile.promo.example/index.asp?OSV=" + OSV + "&";
        url += "SWV=" + SWV + "&";
        if (phoneKit) {
            url += "Product=phonekit&";
        } else {
            url += "Product=" + packageName + "&";
        }
        url += "lang-ver=" + lng + "&";
        url += "Regional=" + Regional;

        return url;
    }

    /**
     * Only the first two slash-separated segments are examined, by substring containment, and the
     * first matching test wins. For example, "Asia/Taipei" gives "TW", "America/New_York" gives
     * "US", and "Europe/London" is returned unchanged.
     */
    public static String convertIDToCode(String id) {
        String returnStr = id ;
        String[] array = id.split("/");

        // Single-segment IDs such as "ROC", "PRC" or "Singapore" are tested before the region
        // prefix.
        if(array[0].contains("ROC")){
            return "TW";
        }
        if(array[0].contains("Hongkong")){
            return "HK";
        }
        if(array[0].contains("PRC")){
            return "CN";
        }
        if (array[0].contains("Singapore")){
            return "SG";
        }
        // Asian zones not listed below, such as "Asia/Seoul", fall through to return the original
        // ID.
        if(array[0].contains("Asia")) {
            if(array[1].contains("Taipei")) {
                return "TW";
            }
            if(array[1].contains("Hong_Kong")) {
                return "HK";
            }
            if(array[1].contains("Macao")) {
                return "HK";
            }
            if(array[1].contains("Macau")) {
                return "HK";
            }
            if(array[1].contains("Choibalsan")) {
                return "CN";
            }
            if(array[1].contains("Chongqing")) {
                return "CN";
            }
            if(array[1].contains("Harbin")) {
                return "CN";
            }
            if(array[1].contains("Shanghai")) {
                return "CN";
            }
            if(array[1].contains("Singapore")) {
                return "SG";
            }
            if(array[1].contains("Kuala_Lumpur")) {
                return "SG";
            }
            if(array[1].contains("Tokyo")) {
                return "JP";
            }
        } else if(array[0].contains("America") || array[0].contains("US") || array[0].contains("Canada")) {
            return "US";
        }
        return returnStr;
    }

}
