/*
 * One category's sync result: the EnumUpdateAction value that applies to it, and its last modify
 * time.
 */
package com.zenvetia.retrofit.models;

public class CategorySyncInfo {
	public String categoryGuid;	// UID
	/**
	 * 	action possible value ["DO_NOTHING","DEL_SERVER","UPDATE_SERVER","ADD_SERVER","ADD_OR_UPDATE_CLIENT","DEL_CLIENT","UPDATE_CLIENT"] ,
	 */
	public String action;
	public String lastModifyTime;
}
