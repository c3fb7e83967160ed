/*
 * Field names choosing which timestamp, modify or create time, a time search condition uses.
 */
package com.zenvetia.retrofit.enums;

public class EnumTimeConditionField {
	public static final String MODIFY_TIME = "MODIFY_TIME";
	public static final String CREATE_TIME = "CREATE_TIME";
}
