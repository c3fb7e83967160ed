/*
 * Pairs one share item kind with a single target account guid.
 */
package com.zenvetia.retrofit.models;

public class AccountShareTargetVo {
	public String shareItem; // U["CONTACT", "TASK", "ACTIVITY"]
	public String accountGuid;
}
