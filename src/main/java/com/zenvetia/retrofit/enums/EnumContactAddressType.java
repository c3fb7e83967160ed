/*
 * Business, home and other address type strings as static String constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumContactAddressType {

    public static final String BUSINESS = "BUSINESS";
    public static final String HOME = "HOME";
    public static final String OTHER = "OTHER";

    public EnumContactAddressType() {
    }
}
