/*
 * One share target: an account, the item kind shared, and its boss or subordinate flags.
 */
package com.zenvetia.retrofit.models;

public class AccountShareTargetDto {
	public String shareItem; // U["CONTACT", "TASK", "ACTIVITY"]
	public String accountGuid;
	public String accountName;
	public boolean boss;
	public boolean subordinate;
}
