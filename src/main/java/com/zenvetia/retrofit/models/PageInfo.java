/*
 * Holds paging settings; pageIndex and numberPerPage default to zero, ascendingOrder to false.
 */
package com.zenvetia.retrofit.models;

public class PageInfo {
    public int pageIndex;
    public int numberPerPage;
    public String fieldOrderBy;
    public boolean ascendingOrder;
}
