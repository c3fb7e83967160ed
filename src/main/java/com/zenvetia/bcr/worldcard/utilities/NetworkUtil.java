/*
 * Static helpers that answer connectivity questions from the system connectivity service, the
 * system settings and the device's network interfaces. Each method looks up what it needs on every
 * call and keeps no state, so the methods can be called in any order. isWifiConnected builds on
 * isConnected. The interface scans log any exception and return an empty string instead of
 * throwing.
 */
package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkUtil {

    /**
     * Log tag used by the exception handlers below.
     */
    private static final String TAG = "NetworkUtil";

    static public boolean isAirplaneMode(Context context) {
        // Defaults to 0 when the setting is absent, so a missing value reports airplane mode as
        // off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * True only when the system has validated the active network; the null check makes the method
     * return false when no capabilities are reported.
     */
    static public boolean isAvailable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network curNetwork = connManager.getActiveNetwork();
        NetworkCapabilities capabilities = connManager
                .getNetworkCapabilities(curNetwork);
        return capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Stricter than isAvailable, because the active network must also advertise the INTERNET
     * capability as well as being validated.
     */
    static public boolean isConnected(Context context) {

        ConnectivityManager connManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network curNetwork = connManager.getActiveNetwork();
        NetworkCapabilities capabilities = connManager
                .getNetworkCapabilities(curNetwork);
        return capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Uses the legacy NetworkInfo API and returns an empty string when there is no active network.
     */
    static public String getNetworkTypeName(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
        return activeInfo != null ? activeInfo.getTypeName() : "";
    }

    static public boolean isWifiConnected(Context context) {
        // The type check runs only after isConnected passes, so a Wi-Fi link that is not validated
        // reports false.
        if (isConnected(context)) {
            boolean isWifi = false;
            ConnectivityManager connManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                if (connManager.getActiveNetworkInfo() != null) {
                    int type = connManager.getActiveNetworkInfo().getType();
                    switch (type) {
                        case ConnectivityManager.TYPE_WIFI:
                            isWifi = true;
                            break;
                        // Ethernet deliberately counts as Wi-Fi here, so a wired connection also
                        // returns true.
                        case ConnectivityManager.TYPE_ETHERNET:
                            isWifi = true;
                            break;
                    }
                }
            }
            return isWifi;
        }
        return false;
    }

    /**
     * Checks the mobile network first and falls back to Ethernet, so a wired link also yields
     * true; any exception is logged and reported as false.
     */
    static public boolean isMobileConnected(Context context) {
        boolean isConnected = false;

        try {
            ConnectivityManager connManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo wifi = connManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // A null entry means the device has no such network type; both isAvailable and
                // isConnected must hold for a true result.
                if (wifi == null || !wifi.isAvailable() || !wifi.isConnected()) {
                    isConnected = false;
                } else {
                    isConnected = true;
                }

                // Ethernet
                if (!isConnected) {
                    NetworkInfo ethernet = connManager
                            .getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                    if (ethernet == null || !ethernet.isAvailable() || !ethernet.isConnected()) {
                        isConnected = false;
                    }
                    else {
                        isConnected = true;
                    }
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            isConnected = false;
        }

        return isConnected;
    }

    /**
     * Returns the first non-loopback address of the requested family, in interface enumeration
     * order, or an empty string when none matches or the enumeration throws.
     */
    static public String getIPAddress(final boolean useIPv4) {
        try {
            for (NetworkInterface NIF : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress InetAddr : Collections.list(NIF.getInetAddresses())) {
                    if (!InetAddr.isLoopbackAddress()) {
                        String sAddr = InetAddr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        }
                        else {
                            if (!isIPv4) {
                                // The text after '%' is removed and the rest uppercased, e.g.
                                // "fe80::1%wlan0" becomes "FE80::1".
                                int iDelim = sAddr.indexOf('%');
                                // drop ip6 Zone suffix
                                return iDelim < 0 ? sAddr.toUpperCase() :
                                        sAddr.substring(0, iDelim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Return MAC Address of the Mobile Device
     *
     * @param interfaceName interface name, or NULL for the first interface
     * @return  MAC Address of the network adapter
     */
    static public String getMACAddress(final String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());

            // With a name given, non-matching interfaces are skipped case-insensitively; with
            // null, the first enumerated interface is used. The first interface reached decides
            // the result, and a null hardware address returns "" without trying later interfaces.
            for (NetworkInterface nif : interfaces) {
                if (interfaceName != null) {
                    if (!nif.getName().equalsIgnoreCase(interfaceName)) continue;
                }

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder macNumAdder = new StringBuilder();
                for (byte mac : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon, e.g. bytes 02 00 00
                    // 00 00 01 give "02:00:00:00:00:01:" before the trailing colon is dropped.
                    macNumAdder.append(String.format("%02X:", mac));
                }
                // Guards a zero-length address, which would otherwise leave nothing to delete.
                if (macNumAdder.length() > 0) {
                    // remove last ':'
                    macNumAdder.deleteCharAt(macNumAdder.length() - 1);
                }
                return macNumAdder.toString();
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }

        return "";
    }

}
