/*
 * Eight custom field type strings, text, number, float, email, URL, picklist, date and date-time,
 * each a public static String constant.
 */
package com.zenvetia.retrofit.enums;

public class EnumCustomFieldType {
    public static final String TEXT = "TEXT";
    public static final String NUMBER = "NUMBER";
    public static final String FLOAT = "FLOAT";
    public static final String EMAIL = "EMAIL";
    public static final String URL = "URL";
    public static final String PICKLIST = "PICKLIST";
    public static final String DATE = "DATE";
    public static final String DATE_TIME = "DATE_TIME";

    public EnumCustomFieldType() {
    }
}
