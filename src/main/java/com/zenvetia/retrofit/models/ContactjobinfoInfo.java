package com.zenvetia.retrofit.models;

public class ContactjobinfoInfo {
	public String guid; /** uuid varchar(64) **/
	public String companyName; /** varchar(512) **/
	public String companyPronunce; /** varchar(512) **/
	public String department; /** varchar(512) **/
	public String jobTitle; /** varchar(512) **/
	/**
	 * recognizeSource is a free String; the listed values are not enforced here.
	 */
	public String recognizeSource; // enum["CARD_SCAN", "MANUAL", "AUTO_NAME_CARD","ANDROID_EXCHANGE","IOS_EXCHANGE"]

}
