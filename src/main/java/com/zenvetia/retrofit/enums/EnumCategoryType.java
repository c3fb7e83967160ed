/*
 * Four category type strings, ALL among them, held as public static String constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumCategoryType {

    public static final String ALL = "ALL";
    public static final String NORMAL = "NORMAL";
    public static final String FAVORITE = "FAVORITE";
    public static final String OTHER = "OTHER";

    public EnumCategoryType() {
    }
}
