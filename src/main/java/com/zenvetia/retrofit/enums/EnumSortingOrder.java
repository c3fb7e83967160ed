package com.zenvetia.retrofit.enums;

/**
 * The direction is fixed per key: the time keys sort descending, name and company ascending.
 */
public class EnumSortingOrder {
	public static final String NAME = "NAME";			// Name ascending
	public static final String COMPANY = "COMPANY";		// Company ascending
	public static final String CREATE_TIME = "CREATE_TIME";	// CreateTime descending
	public static final String MODIFY_TIME = "MODIFY_TIME";	// ModifyTime descending
}
