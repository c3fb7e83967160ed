/*
 * Three contact type strings held as public static String constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumContactType {

    public static final String EXCHANGE = "EXCHANGE";
    public static final String OFFICE365 = "OFFICE365";
    public static final String QCONTACTZ = "QCONTACTZ";

    public EnumContactType() {
    }
}
