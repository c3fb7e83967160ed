package com.zenvetia.retrofit.models;

public class ContactCheckVo {
	public String contactID;
	public String modifyTime;
	/**
	 * Uses contactID and accountID, unlike the Guid naming in other contact classes.
	 */
	public String accountID;
	/** When Add, the contact's action type is INSERT, When Update, the contact's action type is UPDATE **/
	public String actionType;
}
