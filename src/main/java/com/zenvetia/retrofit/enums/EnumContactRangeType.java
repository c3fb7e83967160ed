/*
 * Public and private contact range strings as static constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumContactRangeType {

    public static final String PUBLIC = "PUBLIC";
    public static final String PRIVATE = "PRIVATE";

    public EnumContactRangeType() {
    }
}
