/*
 * Full view of one contact: the accounts it is shared with, its categories and images, one list
 * for each kind of contact detail, and creator, editor and owner identity with create, modify and
 * display times. ContactInfoExVo extends it with digests and a sync time.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class ContactInfoVo {
	/**
	 * Slim account records of every account the contact is shared with.
	 */
	public ArrayList<AccountInfoLess> beSharedAccounts;
	/**
	 * belongCategories is nullable
	 */
	public ArrayList<CategoryInfo> belongCategories;
	/**
	 * images may be null or have more than one rows.
	 */
	public ArrayList<ContactimageInfo> images;
	
	public ArrayList<ContactnameInfo> names;
	public ArrayList<ContactemailInfo> emails;
	public ArrayList<ContactphoneInfo> phones;
	public ArrayList<ContactsocialInfo> socials;
	public ArrayList<ContacturlInfo> urls;
	public ArrayList<ContactaddressInfo> addresses;
	public ArrayList<ContactjobinfoInfo> jobinfos;
	public ArrayList<ContactcustomdataInfo> customDataList;
	public ArrayList<ContactIMInfo> ims;
	public ArrayList<ContactdateInfo> dates;

	public String guid; /** UUID varchar(64) **/
	public String creatorGuid;
	public String creatorName;
	public String editorGuid;
	public String editorName;
	public String ownerGuid;
	public String ownerName;
	public String note; /** TEXT **/
	public boolean beCorrected;
	/**
	 * Recognition language codes for the front and back images, kept as plain ints.
	 */
	public int recogLanguageFront;
	public int recogLanguageBack;
	public String nickname;
	public String createTime; /** Format: Y8M2D2H2Min2Sec2 **/
	public String modifyTime; /** Format: Y8M2D2H2Min2Sec2 **/
	public String birthday; /** Format: Y4M2D2 **/
	public String uniformNumber;
	public String modifyTimeForDisplay; /* Format: utc */
	
	public boolean beFavorite;
}
