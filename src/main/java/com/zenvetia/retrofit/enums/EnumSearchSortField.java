/*
 * Five sort field strings with the same values as EnumAscendingOrder and EnumSearchFieldType.
 */
package com.zenvetia.retrofit.enums;

public class EnumSearchSortField {

    public static final String NAME = "NAME";
    public static final String COMPANY = "COMPANY";
    public static final String DEPARTMENT = "DEPARTMENT";
    public static final String JOBTITLE = "JOBTITLE";
    public static final String CREATED_TIME = "CREATED_TIME";

    public EnumSearchSortField() {
    }
}
