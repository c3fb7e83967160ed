/*
 * Five two-letter language code strings held as public static String constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumLangCode {

    public static final String TW = "TW";
    public static final String CN = "CN";
    public static final String EN = "EN";
    public static final String KO = "KO";
    public static final String JA = "JA";

    public EnumLangCode() {
    }
}
