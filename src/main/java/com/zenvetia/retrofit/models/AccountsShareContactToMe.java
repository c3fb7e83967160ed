package com.zenvetia.retrofit.models;

/**
 * Differs from AccountShareContactToMe only in carrying status as a String of contact states.
 */
public class AccountsShareContactToMe {
	public String accountGuid;
	public String accountName;
	public String status; /** contact status: "WORKFORCE", "CUSTOMER", "PROSPECT", "DELETED" */
	public boolean beBoss;
	public boolean beSubordinate;
	public int sharedContactCount;
}
