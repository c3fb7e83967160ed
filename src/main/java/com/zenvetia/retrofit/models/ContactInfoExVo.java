/*
 * Full contact info plus SHA-1 digests and a sync modify time, for comparing versions.
 */
package com.zenvetia.retrofit.models;

public class ContactInfoExVo extends ContactInfoVo {
	public String accountscanviewSha1;
	public String categorySha1;
	public String contentSha1;
	public String syncModifyTime;

}
