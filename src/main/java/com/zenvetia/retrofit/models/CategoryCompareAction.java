/*
 * Pairs a category with the sync updateAction chosen for it.
 */
package com.zenvetia.retrofit.models;

public class CategoryCompareAction {
	public String categoryGuid;
	public String updateAction;
	public String categoryName;
	public String categoryType;
	public String modifyTime;
}
