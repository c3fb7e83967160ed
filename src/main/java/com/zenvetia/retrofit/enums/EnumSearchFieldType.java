/*
 * Five search field type strings, identical in value to those in EnumAscendingOrder and
 * EnumSearchSortField.
 */
package com.zenvetia.retrofit.enums;

public class EnumSearchFieldType {
    public static final String NAME = "NAME";
    public static final String COMPANY = "COMPANY";
    public static final String DEPARTMENT = "DEPARTMENT";
    public static final String JOBTITLE = "JOBTITLE";
    public static final String CREATED_TIME = "CREATED_TIME";

    public EnumSearchFieldType() {

    }
}
