/*
 * Applies a category set behavior to many contacts at once; the constructor starts both guid lists
 * empty.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class ContactSetCategoriesVo {
	public String setBehavior;
	public ArrayList<String> categoryGuids;
	public ArrayList<String> contactGuids;
	
	public ContactSetCategoriesVo() {
		categoryGuids = new ArrayList<String>();
		contactGuids = new ArrayList<String>();
	}
}
