package com.zenvetia.retrofit.models;

public class ContactimageInfo {
	/**
	 *  type possible value ["FRONT_VIEW","BACK_VIEW","LOGO"]
	 */
	public String type;
	public String guid; /** uuid. varchar(64) **/
	/**
	 * 40 characters is the hex length of a SHA-1 digest.
	 */
	public String sha1; /** varchar(40) **/

}
