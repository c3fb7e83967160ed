/*
 * Four platform category strings as static constants; PC and WEB match EnumPlatform's values.
 */
package com.zenvetia.retrofit.enums;

public class EnumPlatformCategory {

    public static final String MOBILE_PHONES = "MOBILE_PHONES";
    public static final String TABLET_IPADS = "TABLET_IPADS";
    public static final String PC = "PC";
    public static final String WEB = "WEB";

    public EnumPlatformCategory() {
    }
}
