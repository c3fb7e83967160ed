/*
 * Same shape as AccountsShareContactToMe, except status here is an int.
 */
package com.zenvetia.retrofit.models;

public class AccountShareContactToMe {
	public String accountGuid;
	public String accountName;
	public int status;
	public boolean beBoss;
	public boolean beSubordinate;
	public int sharedContactCount;
}
