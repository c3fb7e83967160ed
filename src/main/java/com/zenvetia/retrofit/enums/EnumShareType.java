/*
 * Holds the share item kinds that the shareItem fields of AccountShareTargetDto and the other
 * share VOs carry.
 */
package com.zenvetia.retrofit.enums;

/**
 * 	特別設定分享個別contact、task與activity在特別需求下需被分享給某(些)account
 */
public class EnumShareType {
	public static final String CONTACT = "CONTACT";
	public static final String TASK = "TASK";
	public static final String ACTIVITY = "ACTIVITY";
}
