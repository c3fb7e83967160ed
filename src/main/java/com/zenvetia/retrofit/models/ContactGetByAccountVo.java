/*
 * Asks for one page of contacts for the given account.
 */
package com.zenvetia.retrofit.models;

public class ContactGetByAccountVo {
	public String accountGuid;
	public PageInfo pageInfo;
}
