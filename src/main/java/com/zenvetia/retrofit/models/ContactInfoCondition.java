/*
 * SearchInfo entries that form the contact text part of an advanced search.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class ContactInfoCondition {
	 public ArrayList<SearchInfo> searchinfos;
}
