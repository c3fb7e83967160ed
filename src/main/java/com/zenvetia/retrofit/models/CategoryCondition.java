/*
 * Category guids that a search condition filters contacts by.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class CategoryCondition {
	
	public ArrayList<String> categoryGuids;

}
