/*
 * Summary row for a contact list: name, company, job, created time, export, download and corrected
 * flags, image count and owner.
 */
package com.zenvetia.retrofit.models;

public class ContactSimpleInfoDto {
	public String contactGuid;
	public String fullname;
	public String company;
	public String department;
	public String jobTitle;
	public String createdTime;
	public boolean isexportedtosalesforce;
	public boolean isexportedtosugarcrm;
	public boolean isdownloadedtoprivate;
	public boolean iscorrected;
	public int contactImageNum;
	public String ownerAccountGuid;
	public String ownerAccountName;
}
