/*
 * Five sort key strings; EnumSearchFieldType and EnumSearchSortField hold the same five values.
 */
package com.zenvetia.retrofit.enums;

public class EnumAscendingOrder {
    public static final String NAME = "NAME";
    public static final String COMPANY = "COMPANY";
    public static final String DEPARTMENT = "DEPARTMENT";
    public static final String JOBTITLE = "JOBTITLE";
    public static final String CREATED_TIME = "CREATED_TIME";

    public EnumAscendingOrder() {
    }
}
