/*
 * Subscription, buyout and none license mode strings as static String constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumLicenseMode {

    public static final String SUBSCRIPTION = "SUBSCRIPTION";
    public static final String BUYOUT = "BUYOUT";
    public static final String NONE = "NONE";

    public EnumLicenseMode() {
    }
}
