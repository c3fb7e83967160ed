package com.zenvetia.retrofit.models;

public class ContactUpdateCheckVo {
	public String contactGuid;
	/** This stores the owner account of the clientContactProfile and 
	 * also the modifier or the creator of the clientContactProfile **/
	public String accountGuid;
	public String lastModifyTime;
	/**
	 * The hash field names use SHA1 in capitals, unlike ContactProfile's Sha1, so the names are
	 * not interchangeable.
	 */
	public String contentSHA1;
	public String frontImageSHA1;
	public String backImageSHA1;
	public String logoSHA1;
	public String categorySHA1;
	public String sharedAccountSHA1;
	public String accountcanviewSHA1;
}
