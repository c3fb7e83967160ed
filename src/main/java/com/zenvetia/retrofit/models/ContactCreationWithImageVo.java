package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class ContactCreationWithImageVo {
	/**
	 * These are primitive ints, so an unset recognition language reads 0.
	 */
	public int recogLanguageFront;
	public int recogLanguageBack;

	/**
	 * The category owner is given once, in belongingCategoriesOwnerAccountGuid, for every entry
	 * here.
	 */
	public ArrayList<ItemBasicVo> belongingCategories;
	public String belongingCategoriesOwnerAccountGuid;
	public String creatorAccountGuid;

	/**
	 * Starts null, and no constructor creates any of these lists.
	 */
	public ArrayList<String> shareToAccountGuids;
	/**
	 *  [UP]: optional
	 */
	public ArrayList<ContactnameInfo> names;
	/**
	 *  [UP]: fully required, such like category.
	 */
	public ArrayList<ContactemailInfo> emails;
	/**
	 *  [UP]: fully required, such like category.
	 */
	public ArrayList<ContactphoneInfo> phones;
	/**
	 *  [UP]: fully required, such like category.
	 */
	public ArrayList<ContactsocialInfo> socials;
	/**
	 *  [UP]: fully required, such like category.
	 */
	public ArrayList<ContacturlInfo> urls;
	/**
	 *  [UP]: fully required, such like category.
	 */
	public ArrayList<ContactaddressInfo> addresses;
	/**
	 *  [UP]: fully required, such like category.
	 */
	public ArrayList<ContactjobinfoInfo> jobinfos;
	/**
	 *  [UP]: fully required, such like category.
	 */
	public ArrayList<ContactcustomdataInfo> customDataList;
	/**
	 *  [UP]: fully required, such like category.
	 */
	public ArrayList<ContactIMInfo> ims;
	/**
	 *  [UP]: fully required, such like category.
	 */
	public ArrayList<ContactdateInfo> dates;

	public String note;
	/**
	 * This is a primitive boolean, so an unset value reads false.
	 */
	public boolean beCorrected;

	/**
	 *  Format: Y4M2D2, Means date time without time information. Ex: 20120516
	 */
	public String birthday;
	/**
	 *  SDK用來檢查是否與Server上的contact為同一本體
	 */
	public String clientCreatedContactGuid;
	/**
	 * clientCreatedTime and displayModifyTime are Strings with no format fixed here.
	 */
	public String clientCreatedTime;
	public String displayModifyTime;
	/**
	 * The image fields point at files by GUID; this class holds no image bytes.
	 */
	public String frontImageFileGuid;
	public String rearImageFileGuid;
	public String logoImageFileGuid;
	/**
	 *  該uniformNumber是否應該有值則是前端程式看城市名稱的首字母是否為 T 來作為其中一個依據。
	 */
	public String uniformNumber;
	/**
	 *  [UP]: fully required
	 */
	public String ownerAccountGuid;
	
	public String exportedCrmAccount;
	public String exportedCrmRecordID; 
	public String exportedCrmTargetType; // The default export action should be "UP"

	public String nickname;
}
