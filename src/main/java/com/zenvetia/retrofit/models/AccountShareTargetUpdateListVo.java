/*
 * Names one share item kind with the account guids to target; the constructor starts the list
 * empty, so guids can be added at once.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class AccountShareTargetUpdateListVo {
	public String shareItem; // U["CONTACT", "TASK", "ACTIVITY"]
	public ArrayList<String> accountGuids;
	
	public AccountShareTargetUpdateListVo() {
		accountGuids = new ArrayList<String>();
	}
}
