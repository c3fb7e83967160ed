package com.zenvetia.retrofit.models;

public class AccountInfo {
	public String guid;// UUID varchar(64)
	public String email;// varchar(64)
	public String name;// varchar(32)
	public String createDate;// varchar(16),y8m8
	public String status;// varchar(8),["NORMAL", "INACTIVE"]
	/**
	 * Test lockedIssue for null, not status, to know if the account is locked.
	 */
	public String lockedIssue;// varchar(32) , lockedIssue is null means not locked
	public String lastPasswordChangeTime;// varchar(32)
	/**
	 * Holds the boss account's GUID, not a name, so resolve it with a separate lookup.
	 */
	public String boss;// UUID varchar(64)
	/**
	 * This is a primitive boolean, so it reads false when never set; absent and false look alike.
	 */
	public boolean secretary;// bit[false]
	public String companyGuid;// UUID
	public String role;// varchar(8),["MEMBER", "ADMIN"]
	public String accountType;// ["NORMAL", "AD"]
	public String activeDirectoryServer;// U varchar(128)
	public String activeDirectoryBassDn;// U varchar(128)
	public String accountSubscriptionStatus;// varchar(32)
	public String inheritanceStatus;// ["INHERITING", "FINISHED"]
	public boolean exportAbility;
	public boolean printAbility;
}
