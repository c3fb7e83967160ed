/*
 * Request to create a named category for an owner, under a parent category when one is given.
 */
package com.zenvetia.retrofit.models;

public class CategoryCreationMultiLayerVo {
	public String ownerAccountGuid;
	public String name;
	public String parentCategoryGuid;
}
