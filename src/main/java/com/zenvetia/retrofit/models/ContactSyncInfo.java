/*
 * One contact's sync result: the EnumUpdateAction value to apply and its last modify time.
 */
package com.zenvetia.retrofit.models;

public class ContactSyncInfo {
	public String contactGuid;
	/**
	 * 	action possible value ["DO_NOTHING","DEL_SERVER","UPDATE_SERVER","ADD_SERVER","ADD_OR_UPDATE_CLIENT","DEL_CLIENT","UPDATE_CLIENT"] ,
	 */
	public String action;
	public String lastModifyTime;
}
