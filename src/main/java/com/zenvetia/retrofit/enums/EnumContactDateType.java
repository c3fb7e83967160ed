/*
 * Three contact date type strings, celebration, birthday and other, as static constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumContactDateType {

    public static final String CELEBRATION = "CELEBRATION";
    public static final String BIRTHDAY = "BIRTHDAY";
    public static final String OTHER = "OTHER";

    public EnumContactDateType() {
    }
}
