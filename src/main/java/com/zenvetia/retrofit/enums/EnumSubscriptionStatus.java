/*
 * String constants for an account's subscription state, the values held in
 * accountSubscriptionStatus of AccountInfo and AccountInfoLess; the longest,
 * SUBSCRIPTION_LEFT_2_WEEK at 24 characters, fits that field's varchar(32).
 */
package com.zenvetia.retrofit.enums;

public class EnumSubscriptionStatus {
	
	public static final String LOCK = "LOCK";
	public static final String TRIAL = "TRIAL";
	public static final String TRIAL_LEFT_2_WEEK = "TRIAL_LEFT_2_WEEK";
	public static final String OUT_OF_TRIAL = "OUT_OF_TRIAL";
	public static final String SUBSCRIPTION = "SUBSCRIPTION";
	public static final String SUBSCRIPTION_LEFT_2_WEEK = "SUBSCRIPTION_LEFT_2_WEEK";
	public static final String OUT_OF_SUBSCRIPTION = "OUT_OF_SUBSCRIPTION";
	public static final String BUYOUT = "BUYOUT";

}
