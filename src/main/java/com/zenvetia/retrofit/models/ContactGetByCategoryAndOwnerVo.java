/*
 * Asks for a page of contacts in one owner's category, narrowed by an interval filter.
 */
package com.zenvetia.retrofit.models;

public class ContactGetByCategoryAndOwnerVo {
	public String categoryGuid;
	public String categoryOwnerAccountGuid;
	public IntervalFilter intervalFilter;
	public PageInfo pageInfo;
}
