/*
 * Contact, activity, task and system notification category strings, plus ALL, as public static
 * constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumNotifyCategory {

    public static final String CONTACT = "CONTACT";
    public static final String ACTIVITY = "ACTIVITY";
    public static final String TASK = "TASK";
    public static final String SYSTEM = "SYSTEM";
    public static final String ALL = "ALL";

    public EnumNotifyCategory() {
    }
}
