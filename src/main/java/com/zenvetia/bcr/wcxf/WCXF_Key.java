/*
 * Defines the string constants used as keys and fixed values for WCXF card data. There are three
 * kinds of constants: group and tag names, root-level keys, and card keys layered as CDL1, CDL2
 * and CDL3. The class holds only static final String fields and declares no methods or
 * constructor, so callers read the constants and never build an instance. Each key's value equals
 * its own field name, so renaming a field in an IDE keeps its value. Changing the literal,
 * however, changes the key that every reader and writer of this data matches on.
 */
package com.zenvetia.bcr.wcxf;

public class WCXF_Key {
	// WCXF Key - Group
	public final static String WCXF_FAVORITES_GROUP = "Favorites";
	public final static String WCXF_UNFILED_GROUP = "Unfiled";
	public final static String WCXF_UNVERIFIED_GROUP = "Unverified";
	public final static String WCXF_ALL_GROUP = "All";
	public final static String WCXF_FRIENDS_GROUP = "Friends(Gmail)";
	public final static String WCXF_FAMILY_GROUP = "Family(Gmail)";
	public final static String WCXF_COWORKERS_GROUP = "Coworkers(Gmail)";
	public final static String WCXF_MY_CONTACTS_GROUP = "My Contacts(Gmail)";

	// WCXF Key - Tag
	public final static String WCXF_TAG_UNVRF = "unVRF";
	public final static String WCXF_TAG_FAVOR = "FAVOR";

	// Root Tag
	public final static String kWCXF_R_FormatVersion = "kWCXF_R_FormatVersion";
	public final static String kWCXF_R_FileID = "kWCXF_R_FileID";
	public final static String kWCXF_R_FileCreateTime = "kWCXF_R_FileCreateTime";
	public final static String kWCXF_R_Generator = "kWCXF_R_Generator";
	public final static String kWCXF_R_CardCount = "kWCXF_R_CardCount";
	public final static String kWCXF_R_CardArray = "kWCXF_R_CardArray";

	// CDL1
	public final static String kWCXF_CDL1_UniqueID = "kWCXF_CDL1_UniqueID";
	public final static String kWCXF_CDL1_UnifiedBusinessNumber = "kWCXF_CDL1_UnifiedBusinessNumber";
	public final static String kWCXF_CDL1_Group = "kWCXF_CDL1_Group";
	public final static String kWCXF_CDL1_RecogLang = "kWCXF_CDL1_RecogLang";
	
	public final static String kWCXF_CDL1_RecognizedTime = "kWCXF_CDL1_RecognizedTime";
	public final static String kWCXF_CDL1_CreateTime = "kWCXF_CDL1_CreateTime";
	public final static String kWCXF_CDL1_ModifiedTime = "kWCXF_CDL1_ModifiedTime";
	public final static String kWCXF_CDL1_Date = "kWCXF_CDL1_Date";
	
	public final static String kWCXF_CDL1_Name = "kWCXF_CDL1_Name";
	public final static String kWCXF_CDL1_Sex = "kWCXF_CDL1_Sex";
	public final static String kWCXF_CDL1_Birthday = "kWCXF_CDL1_Birthday";
	public final static String kWCXF_CDL1_Skype = "kWCXF_CDL1_Skype";
	public final static String kWCXF_CDL1_NickName = "kWCXF_CDL1_NickName";
	
	public final static String kWCXF_CDL1_Company = "kWCXF_CDL1_Company";
	public final static String kWCXF_CDL1_Department = "kWCXF_CDL1_Department";
	public final static String kWCXF_CDL1_Position = "kWCXF_CDL1_Position";
	
	public final static String kWCXF_CDL1_Email = "kWCXF_CDL1_Email";
	public final static String kWCXF_CDL1_Phone = "kWCXF_CDL1_Phone";
	
	public final static String kWCXF_CDL1_Image = "kWCXF_CDL1_Image";
	
	public final static String kWCXF_CDL1_Address = "kWCXF_CDL1_Address";
	public final static String kWCXF_CDL1_URL = "kWCXF_CDL1_URL";
	public final static String kWCXF_CDL1_InstantMessage = "kWCXF_CDL1_InstantMessage";
	
	public final static String kWCXF_CDL1_Note = "kWCXF_CDL1_Note";
	
	public final static String kWCXF_CDL1_Other = "kWCXF_CDL1_Other";

	// CDL2
	// Name
	public final static String kWCXF_CDL2_Name_Prefix = "kWCXF_CDL2_Name_Prefix";
	public final static String kWCXF_CDL2_Name_Full = "kWCXF_CDL2_Name_Full";
	public final static String kWCXF_CDL2_Name_Middle = "kWCXF_CDL2_Name_Middle";
	public final static String kWCXF_CDL2_Name_First = "kWCXF_CDL2_Name_First";
	public final static String kWCXF_CDL2_Name_Last = "kWCXF_CDL2_Name_Last";
	public final static String kWCXF_CDL2_Name_Suffix = "kWCXF_CDL2_Name_Suffix";
	
	/**
	 * The phonetic name keys mirror the Full, Middle, First and Last keys above but have no Prefix
	 * or Suffix counterpart.
	 */
	public final static String kWCXF_CDL2_Name_PhoneticFull = "kWCXF_CDL2_Name_PhoneticFull";
	public final static String kWCXF_CDL2_Name_PhoneticMiddle = "kWCXF_CDL2_Name_PhoneticMiddle";
	public final static String kWCXF_CDL2_Name_PhoneticFirst = "kWCXF_CDL2_Name_PhoneticFirst";
	public final static String kWCXF_CDL2_Name_PhoneticLast = "kWCXF_CDL2_Name_PhoneticLast";
	
	// Company
	public final static String kWCXF_CDL2_Company_Name = "kWCXF_CDL2_Company_Name";
	public final static String kWCXF_CDL2_Company_Phonetic = "kWCXF_CDL2_Company_Phonetic";
	
	// Phone
	public final static String kWCXF_CDL2_Phone_Main = "kWCXF_CDL2_Phone_Main";
	public final static String kWCXF_CDL2_Phone_Mobile = "kWCXF_CDL2_Phone_Mobile";
	public final static String kWCXF_CDL2_Phone_WorkFax = "kWCXF_CDL2_Phone_WorkFax";
	public final static String kWCXF_CDL2_Phone_Work = "kWCXF_CDL2_Phone_Work";
	public final static String kWCXF_CDL2_Phone_HomeFax = "kWCXF_CDL2_Phone_HomeFax";
	public final static String kWCXF_CDL2_Phone_Home = "kWCXF_CDL2_Phone_Home";
	public final static String kWCXF_CDL2_Phone_OtherFax = "kWCXF_CDL2_Phone_OtherFax";
	public final static String kWCXF_CDL2_Phone_Other = "kWCXF_CDL2_Phone_Other";
	public final static String kWCXF_CDL2_Phone_Pager = "kWCXF_CDL2_Phone_Pager";
	public final static String kWCXF_CDL2_Phone_iPhone = "kWCXF_CDL2_Phone_iPhone";
	public final static String kWCXF_CDL2_Phone_Primary = "kWCXF_CDL2_Phone_Primary";
	
	// Email
	public final static String kWCXF_CDL2_Email_Work = "kWCXF_CDL2_Email_Work";
	public final static String kWCXF_CDL2_Email_Home = "kWCXF_CDL2_Email_Home";
	public final static String kWCXF_CDL2_Email_Other = "kWCXF_CDL2_Email_Other";
	
	// Image
	public final static String kWCXF_CDL2_Image_Front = "kWCXF_CDL2_Image_Front";
	public final static String kWCXF_CDL2_Image_Back = "kWCXF_CDL2_Image_Back";
	public final static String kWCXF_CDL2_Image_IDPhoto = "kWCXF_CDL2_Image_IDPhoto";
	
	// Recog Lang
	public final static String kWCXF_CDL2_RecogLang_Front = "kWCXF_CDL2_RecogLang_Front";
	public final static String kWCXF_CDL2_RecogLang_Back = "kWCXF_CDL2_RecogLang_Back";
	
	// Date
	public final static String kWCXF_CDL2_Date_Anniversary = "kWCXF_CDL2_Date_Anniversary";
	public final static String kWCXF_CDL2_Date_Other = "kWCXF_CDL2_Date_Other";
	
	// URL
	public final static String kWCXF_CDL2_URL_Work = "kWCXF_CDL2_URL_Work";
	public final static String kWCXF_CDL2_URL_Home = "kWCXF_CDL2_URL_Home";
	public final static String kWCXF_CDL2_URL_HomePage = "kWCXF_CDL2_URL_HomePage";
	public final static String kWCXF_CDL2_URL_Facebook = "kWCXF_CDL2_URL_Facebook";
	public final static String kWCXF_CDL2_URL_Twitter = "kWCXF_CDL2_URL_Twitter";
	public final static String kWCXF_CDL2_URL_LinkedIn = "kWCXF_CDL2_URL_LinkedIn";
	public final static String kWCXF_CDL2_URL_Plurk = "kWCXF_CDL2_URL_Plurk";
	public final static String kWCXF_CDL2_URL_Other = "kWCXF_CDL2_URL_Other";
	
	// Address
	public final static String kWCXF_CDL2_Address_Work = "kWCXF_CDL2_Address_Work";
	public final static String kWCXF_CDL2_Address_Home = "kWCXF_CDL2_Address_Home";
	public final static String kWCXF_CDL2_Address_Other = "kWCXF_CDL2_Address_Other";

	// CDL3
	// Address
	public final static String kWCXF_CDL3_Address_Street = "kWCXF_CDL3_Address_Street";
	public final static String kWCXF_CDL3_Address_City = "kWCXF_CDL3_Address_City";
	public final static String kWCXF_CDL3_Address_State = "kWCXF_CDL3_Address_State";
	public final static String kWCXF_CDL3_Address_ZIP = "kWCXF_CDL3_Address_ZIP";
	public final static String kWCXF_CDL3_Address_Country = "kWCXF_CDL3_Address_Country";
	public final static String kWCXF_CDL3_Address_CountryCode = "kWCXF_CDL3_Address_CountryCode";
	public final static String kWCXF_CDL3_Address_GPS = "kWCXF_CDL3_Address_GPS";
	public final static String kWCXF_CDL3_Address_Format = "kWCXF_CDL3_Address_Format";
	
	// IM
	public final static String kWCXF_CDL3_IM_YahooMessenger = "kWCXF_CDL3_IM_YahooMessenger";
	public final static String kWCXF_CDL3_IM_MSN = "kWCXF_CDL3_IM_MSN";
	public final static String kWCXF_CDL3_IM_AIM = "kWCXF_CDL3_IM_AIM";
	public final static String kWCXF_CDL3_IM_GoogleTalk = "kWCXF_CDL3_IM_GoogleTalk";
	public final static String kWCXF_CDL3_IM_ICQ = "kWCXF_CDL3_IM_ICQ";
	public final static String kWCXF_CDL3_IM_Jabber = "kWCXF_CDL3_IM_Jabber";
	public final static String kWCXF_CDL3_IM_QQ = "kWCXF_CDL3_IM_QQ";

	// String value - CDL
	// Sex
	public final static String vWCXF_SEX_Male = "vWCXF_SEX_Male";
	public final static String vWCXF_SEX_Female = "vWCXF_SEX_Female";
}
