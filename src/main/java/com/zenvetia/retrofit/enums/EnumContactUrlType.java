/*
 * Six URL type strings, from MAIN to OTHER, held as public static String constants whose values
 * repeat their identifiers.
 */
package com.zenvetia.retrofit.enums;

public class EnumContactUrlType {

    public static final String MAIN = "MAIN";
    public static final String HOME = "HOME";
    public static final String BUSINESS = "BUSINESS";
    public static final String PERSONAL = "PERSONAL";
    public static final String BLOG = "BLOG";
    public static final String OTHER = "OTHER";

    public EnumContactUrlType() {
    }
}
