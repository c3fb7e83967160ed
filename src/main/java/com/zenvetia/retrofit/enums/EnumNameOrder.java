/*
 * Two name order strings, last-first and first-last, as static constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumNameOrder {

    public static final String LASTNAME_FIRSTNAME = "LASTNAME_FIRSTNAME";
    public static final String FIRSTNAME_LASTNAME = "FIRSTNAME_LASTNAME";

    public EnumNameOrder() {
    }
}
