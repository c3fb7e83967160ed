/*
 * Two account status strings held as static String constants, not a Java enum.
 */
package com.zenvetia.retrofit.enums;

public class EnumAccountStatus {

    public static final String ENABLE = "ENABLE";
    public static final String TEMPORARILY_DISABLE = "TEMPORARILY_DISABLE";

    public EnumAccountStatus() {
    }
}
