/*
 * Ascending and descending sort direction strings, ASC and DESC.
 */
package com.zenvetia.retrofit.enums;

public class EnumSearchSortType {

    public static final String ASC = "ASC";
    public static final String DESC = "DESC";

    public EnumSearchSortType() {
    }
}
