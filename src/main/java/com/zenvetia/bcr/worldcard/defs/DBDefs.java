/*
 * Defines the names of database tables and their columns as string constants. TABLE_NAME lists the
 * tables, and each other nested class holds the column names for one table, such as CARD_TABLE for
 * CARD. Every value is a compile-time constant, so Java copies it into each class that reads it.
 * After changing a string, every user must be recompiled, or it keeps the old name. Several tables
 * share column strings such as GUID, CardID and Data1, so the nested class tells which table a
 * constant belongs to, not the string itself.
 */
package com.zenvetia.bcr.worldcard.defs;

public class DBDefs {

	/**
	 * Where a column class exists for a table, it has the matching name with a _TABLE suffix, such
	 * as CARD_FIELD and CARD_FIELD_TABLE.
	 */
	public static final class TABLE_NAME {
		public static final String CARD = "WCCard"; 
		public static final String CARD_FIELD = "WCCardField";
		public static final String GROUP = "WCGroup";
		/**
		 * The two batch tables have their own column sets, BATCH_CARD_TABLE and
		 * BATCH_CARD_FIELD_TABLE. These differ from the columns of CARD and CARD_FIELD.
		 */
		public static final String BATCH_CARD = "WCCard_Batch";
		public static final String BATCH_CARD_FIELD = "WCCardField_Batch";
		public static final String SETTING = "Setting";
		public static final String GOOGLE_GROUP_SYNC = "GoogleGroupSync";
		public static final String GOOGLE_CONTACTS_SYNC = "GoogleContactSync";
		public static final String FAVORITES = "Favorites";
		public static final String BE_SHARED_ACCOUNT = "BeSharedAccount";
		public static final String ACCOUNT = "Account";
		public static final String CUSTOM_FIELD_SETTING = "CustomFieldSetting";
		public static final String CUSTOM_FIELD_SETTING_PICK_LIST = "CustomFieldSettingPickList";
		public static final String SYNC_ERROR = "SyncError";
		public static final String PICASA_SYNC = "PicasaSync";
		public static final String CARD_FIELD_TMP = "WCCardField_tmp";
		public static final String TOGGLED_CATEGORY = "ToggledCategory";
		/**
		 * The column constants for this table are in the class Mapping_Table at the end, not in a
		 * class named with the _TABLE pattern.
		 */
		public static final String MAPPING_TABLE = "Mapping_Table";
		public static final String MULTI_CATEGORY = "MultiCategory";
	}

	public static final class CARD_TABLE {
		/**
		 * Card rows are keyed by a column named GUID. GROUP_TABLE.ID and
		 * CUSTOM_FIELD_SETTING_TABLE.ID use the same string, so a query that joins these tables
		 * needs table prefixes to tell them apart.
		 */
		public static final String ID = "GUID";
		public static final String GROUP_ID = "GroupID"; 
		public static final String RAW_CONTACT_ID = "RawContactID";
		public static final String FRONT_RECOGNIZED_LANG = "FrontRecogLang";
		public static final String REAR_RECOGNIZED_LANG = "RearRecogLang";
		public static final String OLD_CARD_ID = "OldCardID";
		public static final String DISPLAY_NAME = "DisplayName";
		public static final String FIRST_NAME = "FirstName";
		public static final String LAST_NAME = "LastName";
		public static final String LAST_ACTION = "LastAction";
		public static final String LAST_ACTION_TIME = "LastActionTime";
		public static final String MODIFIED_TIME = "ModifiedTime";
		/**
		 * The constant is CREATED_TIME, but the column is CreateTime, without the d. Always go
		 * through the constant rather than rebuilding the string from its name.
		 */
		public static final String CREATED_TIME = "CreateTime";
		public static final String RECORD_ID = "RecordID";
		public static final String FIRST_NAME_SECTION_TITLE = "FirstNameSectionTitle";
		public static final String LAST_NAME_SECTION_TITLE = "LastNameSectionTitle";
		public static final String COMPANY_SECTION_TITLE = "CompanySectionTitle";
		public static final String DISPLAY_COMPANY = "DisplayCompany";
		public static final String DISPLAY_JOB_TITLE = "DisplayJobTitle";
		public static final String DISPLAY_GPS = "DisplayGPS";
		public static final String DISPLAY_ADDRESS = "DisplayAddress";
		public static final String RESERVED1 = "Reserved1";
		public static final String RESERVED2 = "Reserved2";
		public static final String OWNER_GUID = "OwnerGUID";
		public static final String OWNER_NAME = "OwnerName";
		public static final String CREATOR_GUID = "CreatorGUID";
		public static final String CREATOR_NAME = "CreatorName";
		public static final String EDITOR_GUID = "EditorGUID";
		public static final String EDITOR_NAME = "EditorName";
		public static final String RECOGNIZED_TIME = "RecognizedTime";
	}

	public static final class CARD_FIELD_TABLE {
		/**
		 * Field rows have their own key, FieldID, and keep a card id in the separate CardID
		 * column.
		 */
		public static final String ID = "FieldID";
		public static final String CARD_ID = "CardID"; 
		/**
		 * Stored as FieldOrder rather than Order, so the name is never the bare SQL keyword ORDER.
		 * GROUP_TABLE and FAVORITES_TABLE do the same with CategoryOrder and FavoritesOrder.
		 */
		public static final String ORDER = "FieldOrder"; 
		public static final String TYPE = "FieldType"; 
		public static final String SOURCE= "FieldSource"; 
		public static final String SUBTYPE = "FieldSubtype"; 
		public static final String VALUE = "FieldValue"; 
		public static final String IS_MAIN = "MainField";
		public static final String VALUE_TYPE = "ValueType";
		/**
		 * Data1 to Data13 are thirteen generic columns, and nothing in this class fixes their
		 * meaning.
		 */
		public static final String DATA1 = "Data1";
		public static final String DATA2 = "Data2";
		public static final String DATA3 = "Data3";
		public static final String DATA4 = "Data4";
		public static final String DATA5 = "Data5";
		public static final String DATA6 = "Data6";
		public static final String DATA7 = "Data7";
		public static final String DATA8 = "Data8";
		public static final String DATA9 = "Data9";
		public static final String DATA10 = "Data10";
		public static final String DATA11 = "Data11";
		public static final String DATA12 = "Data12";
		public static final String DATA13 = "Data13";
		/**
		 * These four columns are lower case with an underscore, unlike every other column in this
		 * class. Any exact string comparison must use that spelling.
		 */
		public static final String DATA_SYNC1 = "data_sync1";
		public static final String DATA_SYNC2 = "data_sync2";
		public static final String DATA_SYNC3 = "data_sync3";
		public static final String DATA_SYNC4 = "data_sync4";
	}

	public static final class GROUP_TABLE {
		public static final String ID = "GUID";
		
		public static final String NAME = "Name";
		public static final String ORDER = "CategoryOrder";
		public static final String TYPE = "Type";
		public static final String MODIFIED_TIME = "ModifiedTime";
	}

	public static final class BATCH_CARD_TABLE {
		/**
		 * In the batch card table the key column is CardID, while CARD_TABLE.ID is GUID, so the
		 * two ID constants are not interchangeable.
		 */
		public static final String ID = "CardID";
		public static final String GROUP_ID = "GroupID"; 
		public static final String LANGUAGE = "Language";
		public static final String IMAGE_PROCESS = "ImageProcess";
		public static final String ANGLE = "Angle";
		public static final String STATUS = "Status";
		public static final String RECORD_ID = "RecordID";
		public static final String ZOOM_SIZE = "ZoomSize";
		public static final String DATA1 = "Data1";
		public static final String DATA2 = "Data2";
		public static final String DATA3 = "Data3";
	}

	public static final class BATCH_CARD_FIELD_TABLE {
		public static final String ID = "FieldID";
		public static final String CARD_ID = "CardID"; 
		public static final String DATA1 = "Data1";
		public static final String DATA2 = "Data2";
		public static final String DATA3 = "Data3";
		public static final String DATA_SYNC1 = "data_sync1";
		/**
		 * Left, Right, Top and Bottom give each batch field row four edge columns, which
		 * CARD_FIELD_TABLE does not declare.
		 */
		public static final String LEFT = "Left";
		public static final String RIGHT = "Right";
		public static final String TOP = "Top";
		public static final String BOTTOM = "Bottom";
	}

	public static final class GOOGLE_CONTACTS_SYNC_TABLE {
		/**
		 * The constant is CARD_ID, but the column is GUID. GOOGLE_GROUP_SYNC_TABLE.GROUP_ID is
		 * also GUID, so only the constant's name records which kind of id the row holds.
		 */
		public static final String CARD_ID = "GUID";

		public static final String RECORD_ID = "RecordID";
		public static final String ACTION = "Action";
		public static final String STATUS = "Status";
		/**
		 * Six separate SHA1 columns are declared here: content, category, front image, rear image,
		 * profile and shared account.
		 */
		public static final String CONTENT_SHA1 = "ContentSHA1";
		public static final String CATEGORY_SHA1 = "CategorySHA1";
		public static final String MODIFIED_TIME = "ModifiedTime";
		/**
		 * ModifiedTime and SyncModifiedTime are distinct columns, so one row can carry two
		 * different times.
		 */
		public static final String SYNC_MODIFIED_TIME = "SyncModifiedTime";
		public static final String FRONT_IMAGE_SHA1 = "FrontImageSHA1";
		public static final String REAR_IMAGE_SHA1 = "RearImageSHA1";
		public static final String PROFILE_SHA1 = "ProfileSHA1";
		public static final String SERVER_STATUS = "ServerStatus";
		public static final String SHARED_ACCOUNT_SHA1 = "SharedAccountSHA1";
	}

	public static final class GOOGLE_GROUP_SYNC_TABLE {
		public static final String GROUP_ID = "GUID";

		public static final String RECORD_ID = "RecordID";
		public static final String ACTION = "Action";
		public static final String STATUS = "Status";
		public static final String MODIFIED_TIME = "ModifiedTime";
	}

	public static final class SETTING_TABLE {
		public static final String DATA_ID = "DataID";
		/**
		 * The columns are Name, Value and DataType. The DATA_ prefix appears only in the constant
		 * names.
		 */
		public static final String DATA_NAME = "Name";
		public static final String DATA_VALUE = "Value";
		public static final String DATA_TYPE = "DataType";
		public static final String DATA_EXT1 = "EXT1";
		public static final String DATA_EXT2 = "EXT2";
	}

	public static final class FAVORITES_TABLE {
		public static final String CARD_ID = "CardID";
		public static final String ORDER = "FavoritesOrder";
		public static final String PREF_ACTION = "PrefAction";
		/**
		 * Spelled Ext1 and Ext2 here, but EXT1 and EXT2 in SETTING_TABLE.
		 */
		public static final String EXT1 = "Ext1";
		public static final String EXT2 = "Ext2";
	}

	public static final class BE_SHARED_ACCOUNT_TABLE {
		public static final String CARD_ID = "CardID";
		public static final String ACCOUNT_ID_STRING = "AccountIdString";
	}

	public static final class ACCOUNT_TABLE {
		/**
		 * Every account column starts with Account except SubscriptionStatus.
		 */
		public static final String ID = "AccountID";
		public static final String NAME = "AccountName";
		public static final String EMAIL = "AccountEmail";
		public static final String STATUS = "AccountStatus";
		public static final String ROLE = "AccountRole";
		public static final String SUBSCRIPTION_STATUS = "SubscriptionStatus";
	}

	public static final class CUSTOM_FIELD_SETTING_TABLE {
		public static final String ID = "GUID";
		public static final String CATEGORY = "Category";
		public static final String NAME = "Name";
		public static final String CONTENT = "Content";
		public static final String ATTRIBUTE = "Attribute";
	}

	public static final class CUSTOM_FIELD_SETTING_PICK_LIST_TABLE {
		/**
		 * Here the key constant is named GUID rather than ID, unlike most classes in this file.
		 */
		public static final String GUID = "GUID";
		public static final String SETTING_GUID = "SettingGUID";
		public static final String CONTENT = "Content";
	}

	public static final class SYNC_ERROR_TABLE {
		public static final String CARD_ID = "CardID";
		public static final String ERROR_TIME = "ErrorTime";
		public static final String RETURN_CODE = "ReturnCode";
		public static final String ERROR_MESSAGE = "ErrorMessage";
	}

	public static final class MULTI_CATEGORY_TABLE {
		public static final String GUID = "GUID";
		public static final String HAS_CHILDREN = "HasChildren";
		/**
		 * isToggled begins with a lower-case letter, unlike the other columns of this table.
		 */
		public static final String IS_TOGGLED = "isToggled";
		public static final String NAME = "Name";
		/**
		 * ParentCategoryGuid and SecretaryAccountGuid spell Guid in mixed case, while this table's
		 * own key column is GUID.
		 */
		public static final String PARENT_CATEGORY_GUID = "ParentCategoryGuid";
		public static final String SECRETARY_ACCOUNT_GUID = "SecretaryAccountGuid";
		public static final String TYPE = "Type";
		public static final String UPDATE_TIME = "UpdateTime";
	}
	
	public static final class Mapping_Table{
		/**
		 * The table keeps CardID next to GoogleId, RawId and TargetGoogle, all spelled in mixed
		 * case.
		 */
		public static final String CARD_ID = "CardID";
		public static final String GOOGLE_ID = "GoogleId";
		public static final String RAW_ID = "RawId";
		public static final String TARGET_GOOGLE = "TargetGoogle";
	}
}
