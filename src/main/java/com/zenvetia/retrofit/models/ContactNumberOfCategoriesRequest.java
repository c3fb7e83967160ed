/*
 * Asks contact counts for one owner's categories; the guid list starts empty.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class ContactNumberOfCategoriesRequest {
	public String categoryOwnerGuid;
	public ArrayList<String> categoryGuids;
	
	public ContactNumberOfCategoriesRequest() {
		categoryGuids = new ArrayList<String>();
	}
}
