/*
 * Ordered category guids plus the time that order was last changed.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class CategoryOrderInfo {
	public String categoryOrderModifyTime;
	public ArrayList<String> orderedCategoryGuids;
}
