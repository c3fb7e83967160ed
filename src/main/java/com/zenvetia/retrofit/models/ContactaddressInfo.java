package com.zenvetia.retrofit.models;

/**
 * addressFormat is a primitive int; unset it reads 0, which is none of the listed 1, 2 or 3.
 */
public class ContactaddressInfo {
	public String guid; /** varchar(64) **/
	public String street; /** varchar(512) **/
	public String city; /** varchar(256) **/
	public String state; /** varchar(128) **/
	public String zip; /** varchar(16) **/
	public String countryCode; /** varchar(16) **/
	public String countryName; /** varchar(128) **/
	/**
	 *  type possible value ["WORK", "HOME", "OTHER", "SCHOOL", "MAILING", "OFFICE", "BILLING", "SHIPPING"]
	 */
	public String type;
	/**
	 *  recognizeSource possible value 	["CARD_SCAN", "MANUAL", "AUTO_NAME_CARD"]
	 */
	public String recognizeSource;
	/**
	 *  1 -> Chinese, 2 -> Japan, 3 -> Korean
	 */
	public int addressFormat;
	
}
