package com.zenvetia.retrofit.models;

public class ContactemailInfo {
	public String guid; /** Note: varchar(64) **/
	/**
	 * 320 characters is the column size; this class checks neither length nor syntax.
	 */
	public String value; /** Note: varchar(320) **/
	/**
	 *  type possible value ["WORK", "HOME", "OTHER"]
	 */
	public String type;
	/**
	 *  recognizeSource possible value 	["CARD_SCAN", "MANUAL", "AUTO_NAME_CARD", "ANDROID_EXCHANGE","IOS_EXCHANGE"]
	 */
	public String recognizeSource;

}
