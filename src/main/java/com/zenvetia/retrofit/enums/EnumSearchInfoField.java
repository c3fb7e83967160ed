/*
 * Twelve contact information field strings for search, FULLNAME through UNIFORM_NUMBER, held as
 * public static String constants. Unlike EnumSearchSortField, the name entry here is FULLNAME
 * rather than NAME. Each value matches its identifier, and the class holds no state.
 */
package com.zenvetia.retrofit.enums;

public class EnumSearchInfoField {

    public static final String FULLNAME = "FULLNAME";
    public static final String JOBTITLE = "JOBTITLE";
    public static final String COMPANY = "COMPANY";
    public static final String DEPARTMENT = "DEPARTMENT";
    public static final String FULL_ADDRESS = "FULL_ADDRESS";
    public static final String EMAIL = "EMAIL";
    public static final String PHONE_NUMBER = "PHONE_NUMBER";
    public static final String URL = "URL";
    public static final String SOCIAL_NETWORK = "SOCIAL_NETWORK";
    public static final String INSTANT_MESSAGE = "INSTANT_MESSAGE";
    public static final String NOTE = "NOTE";
    public static final String UNIFORM_NUMBER = "UNIFORM_NUMBER";

    public EnumSearchInfoField() {
    }
}
