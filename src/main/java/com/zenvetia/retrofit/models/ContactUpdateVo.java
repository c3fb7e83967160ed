package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class ContactUpdateVo {
	/**
	 * All lists start null, and nothing here creates them.
	 */
	public ArrayList<ItemBasicVo> belongingCategories;
	public ArrayList<String> shareToAccountGuids;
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

	/**
	 * contactGuid picks the contact; categoryOwnerAccountGuid applies to every entry in
	 * belongingCategories.
	 */
	public String contactGuid;
	public String categoryOwnerAccountGuid; // shared by all the categories
	public ArrayList<String> updateComponents; // field possible value ["UC_CONTENT", "UC_FRONT_IMAGE", "UC_BACK_IMAGE", "UC_LOGO", "UC_CATEGORY", "UC_SHARE_ACCOUNT"]
	public String note;  // be used to update notes of the contact.
	/**
	 * beCorrected and the recognition ints are primitives; when unset they read false and 0.
	 */
	public boolean beCorrected;  
	public int recogLanguageFront;
	public int recogLanguageBack;
	public String nickname;
	public String birthday; 
	public String syncModifyTime; // field possible value Format: Y3M2D2H2Min3Sec2MilSec3
	public String displayModifyTime;
	public String frontImageFileGuid;
	public String rearImageFileGuid;
	public String logoImageFileGuid;
	public String uniformNumber;
	
}
