package com.zenvetia.retrofit.models;

/**
 * Holds a subset of AccountInfo fields under the same names, so values map across by name.
 */
public class AccountInfoLess {

	public String guid;// UUID varchar(64)
	public String email;// varchar(64)
	public String name;// varchar(32)
	public String status;// varchar(8),["NORMAL", "INACTIVE"]
    public String accountSubscriptionStatus;
	
}
