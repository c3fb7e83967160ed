package com.zenvetia.retrofit.models;

public class ContactIMInfo {
	public String guid; /** uuid varchar(64) **/
	public String value; /** varchar(128) **/
	/**
	 * type and recognizeSource are free Strings; the listed values are not enforced here.
	 */
	public String type; //["INSTANT_MESSENGER","JABBER","SKYPE","AIM","YAHOO","MSN","ICQ"]
	public String recognizeSource; // ["CARD_SCAN", "MANUAL", "AUTO_NAME_CARD","ANDROID_EXCHANGE","IOS_EXCHANGE"]

}
