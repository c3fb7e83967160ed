/*
 * Eleven phone type strings held as public static String constants. Home, business and other each
 * have separate _TEL and _FAX entries, alongside MAIN, CELL and others. Values match identifiers
 * exactly.
 */
package com.zenvetia.retrofit.enums;

public class EnumContactPhoneType {

    public static final String MAIN = "MAIN";
    public static final String HOME_TEL = "HOME_TEL";
    public static final String HOME_FAX = "HOME_FAX";
    public static final String BUSINESS_TEL = "BUSINESS_TEL";
    public static final String BUSINESS_FAX = "BUSINESS_FAX";
    public static final String CELL = "CELL";
    public static final String IPHONE = "IPHONE";
    public static final String GOOGLE_VOICE = "GOOGLE_VOICE";
    public static final String OTHER_TEL = "OTHER_TEL";
    public static final String OTHER_FAX = "OTHER_FAX";
    public static final String BBCALL = "BBCALL";

    public EnumContactPhoneType() {
    }
}
