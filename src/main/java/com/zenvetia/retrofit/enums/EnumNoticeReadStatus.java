/*
 * Unviewed, viewed and all read status strings as static String constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumNoticeReadStatus {

    public static final String UNVIEWED = "UNVIEWED";
    public static final String VIEWED = "VIEWED";
    public static final String ALL = "ALL";

    public EnumNoticeReadStatus() {
    }
}
