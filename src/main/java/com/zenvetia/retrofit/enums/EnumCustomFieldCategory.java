/*
 * Contact, activity and task category strings for custom fields, as static constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumCustomFieldCategory {

    public static final String CONTACT = "CONTACT";
    public static final String ACTIVITY = "ACTIVITY";
    public static final String TASK = "TASK";

    public EnumCustomFieldCategory() {
    }
}
