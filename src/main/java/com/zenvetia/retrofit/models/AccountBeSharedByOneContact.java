package com.zenvetia.retrofit.models;

/**
 * Check beShared before reading contactStatus, since contactStatus may be null otherwise.
 */
public class AccountBeSharedByOneContact {
	public boolean beBoss;
	public boolean beOwner;
	public boolean beSubordinate;
	public String accountGuid;
	public String accountName;
	public boolean 	beShared;
	public String contactStatus; // The field could be null (in case beShared equals false)
	public int sharedContactCount;
}
