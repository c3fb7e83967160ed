/*
 * Request body naming a new category, along with its client-made guid.
 */
package com.zenvetia.retrofit.models;

public class CategoryCreationVo {
	/**
	 *  不一定要有值，但是SDK(包含UI)會每次都給這個值
	 */
	public String clientCreatedCategoryGuid;
	/**
	 *  此參數SDK必給
	 */
	public String name;
}
