/*
 * Two global share rule strings, ALL and BY_SETTING.
 */
package com.zenvetia.retrofit.enums;

public class EnumGlobalShareRule {

    public static final String ALL = "ALL";
    public static final String BY_SETTING = "BY_SETTING";

    public EnumGlobalShareRule() {
    }
}
