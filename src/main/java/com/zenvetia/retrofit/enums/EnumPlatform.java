/*
 * Seven platform strings held as public static String constants. PC and WEB share their values
 * with EnumPlatformCategory's PC and WEB.
 */
package com.zenvetia.retrofit.enums;

public class EnumPlatform {

    public static final String IOS = "IOS";
    public static final String ANDROID = "ANDROID";
    public static final String IPAD = "IPAD";
    public static final String ANDROID_TABLET = "ANDROID_TABLET";
    public static final String MAC = "MAC";
    public static final String PC = "PC";
    public static final String WEB = "WEB";

    public EnumPlatform() {
    }
}
