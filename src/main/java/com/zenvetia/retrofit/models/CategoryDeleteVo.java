/*
 * Guids of the categories a delete request targets.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class CategoryDeleteVo {
	public ArrayList<String> categoryGuids;
}
