package com.zenvetia.retrofit.models;

public class ContactcustomdataInfo {
	/**
	 *  fieldType possible value ["SMALL_TEXT", "MEDIUM_TEXT", "MUTIL_TEXT"]
	 */
	public String fieldType;
	public String customfieldSettingGuid;
	/**
	 *  For SMALL_TEXT: Natural language, up to about 256 characters.
     *  For MEDIUM_TEXT: Natural language, up to about 1024 characters.
     *  For MUTIL_TEXT: Natural language, up to about 2048 characters.
	 */
	public String textValue;
	/**
	 * The character limits above are approximate and are not enforced by this class.
	 */
	public String guid;
	
}
