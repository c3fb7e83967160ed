/*
 * Four security type strings, user, email, phone and question, as static constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumSecurityType {
    public static final String USER = "USER";
    public static final String EMAIL = "EMAIL";
    public static final String PHONE = "PHONE";
    public static final String QUESTION = "QUESTION";

    public EnumSecurityType() {
    }
}
