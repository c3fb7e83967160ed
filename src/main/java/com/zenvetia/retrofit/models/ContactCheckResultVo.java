package com.zenvetia.retrofit.models;

import java.util.ArrayList;

/**
 * updateComponents entries are EnumUpdateComponent strings; the list below excludes
 * UC_SHARE_ACCOUNT.
 */
public class ContactCheckResultVo {
	/** possible value:  ["CONTENT"] **/
	public String contactStatus; 
	/** Possible value (when contactStatus = "CONTENT"): ["UC_CONTENT", "UC_FRONT_IMAGE", "UC_BACK_IMAGE", "UC_CATEGORY", "UC_LOGO"] **/
	public ArrayList<String> updateComponents; 
}
