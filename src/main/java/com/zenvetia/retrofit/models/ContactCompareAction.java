/*
 * One contact's comparison outcome: the update action, an EnumUpdateAction value, and the
 * contact's last modify time.
 */
package com.zenvetia.retrofit.models;

public class ContactCompareAction {
	public String contactGuid;
	/**
	 * 	action possible value ["DO_NOTHING","DEL_SERVER","UPDATE_SERVER","ADD_SERVER","ADD_OR_UPDATE_CLIENT","DEL_CLIENT","UPDATE_CLIENT"] ,
	 */
	public String updateAction;
	public String lastModifyTime;

}
