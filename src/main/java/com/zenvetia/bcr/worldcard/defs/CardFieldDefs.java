/*
 * Integer codes that describe a card's normalized fields. They cover how many entries each field
 * may hold and how long its text may be, an ordinal and a type code per field, subtype codes per
 * field group, and the slot index of each datum inside a field. Value kinds, preferred actions and
 * sources are also defined here. Nested classes serve only as namespaces, and nothing is computed.
 * Several sets number the same field differently, e.g. phone is ordinal 1 but type 6, so a value
 * must be read against the set it came from.
 */
package com.zenvetia.bcr.worldcard.defs;

public class CardFieldDefs {
	
	public static final int NUMBER_OF_SYNC_DATA       = 4;
	/**
	 * The highest slot index used in DATA_INDEX is 12, one below this value.
	 */
	public static final int NUMBER_OF_DATA            = 13;
	
	/* Max number of each fields. */ 
	public static final class MAX_NUMBER_OF_FIELD {
		/**
		 * Entry caps per field: phone allows the most of the built-in fields at 16, custom fields
		 * allow 100, and birthday, nickname, note, sex and registration number allow a single
		 * entry each.
		 */
		public static final int ORGANIZATION          = 6;
		public static final int ADDRESS               = 6;
		public static final int EMAIL                 = 6;
		public static final int WEB                   = 6;
		public static final int SOCIAL_NETWORK        = 10;
		public static final int INSTANT_MESSAGE       = 10;
		public static final int JOB_TITLE             = 6;
		public static final int DEPARTMENT            = 6;
		public static final int COMPANY               = 6;
		public static final int PHONE                 = 16;
		public static final int DATE                  = 4;
		public static final int BIRTHDAY              = 1;
		public static final int NICKNAME              = 1;
		public static final int NOTE                  = 1;
		public static final int NAME                  = 4;
		public static final int SEX                   = 1;
		public static final int CUSTOM_FIELD          = 100;
		public static final int COMPANY_REGISTRATION_NUMBER      = 1;
	};
	
	/* The ordinal of different normalized fields */
	public static final class NORMALIZED_FIELDS_ORDINAL {
		/**
		 * Runs from 0 to 16 without gaps, so it fits a 17-slot array; company, department and job
		 * title have no entry of their own here.
		 */
		public static final int NAME               = 0;
		public static final int PHONE              = 1;
		public static final int EMAIL              = 2;
		public static final int ORGANIZATION       = 3;
		public static final int ADDRESS            = 4;
		public static final int WEB                = 5;
		public static final int INSTANT_MESSAGE    = 6;
		public static final int SOCIAL_NETWORK     = 7;
		public static final int BIRTHDAY           = 8;
		public static final int DATE               = 9;
		public static final int NICKNAME           = 10;
		public static final int COMPANY_REGISTRATION_NUMBER = 11;
		public static final int NOTE               = 12;
		public static final int CUSTOM_FIELD       = 13;
		public static final int PP_ACCOUNT         = 14;
		public static final int SEX                = 15;
		public static final int HIDE_FIELD         = 16;
	};

	public static final class MAX_TEXT_LENGTH_OF_FIELD {
		/**
		 * Text limits per field; note allows the most at 4096, and a custom field value allows 128
		 * while its text variant allows 256.
		 */
		public static final int ACCOUNT_NAME                  = 32;
		public static final int CUSTOM_FIELD_KEY              = 64;
		public static final int CATEGORY_NAME                 = 40;
		public static final int EMAIL                         = 128;
		public static final int WEB                           = 128;
		public static final int SOCIAL_NETWORK                = 128;
		public static final int INSTANT_MESSAGE               = 128;
		public static final int COMPANY_REGISTRATION_NUMBER   = 32;
		public static final int PHONE                         = 32;
		public static final int NICKNAME                      = 64;
		public static final int NOTE                          = 4096;
		public static final int CUSTOM_FIELD_VALUE            = 128;
		public static final int CUSTOM_FIELD_VALUE_TEXT       = 256;
		
		public static final class NAME {
			/**
			 * Every name part shares the same limit of 64.
			 */
			public static final int PREFIX_NAME               = 64;
			public static final int FIRST_NAME                = 64;
			public static final int MIDDLE_NAME               = 64;
			public static final int LAST_NAME                 = 64;
			public static final int SUFFIX_NAME               = 64;
			public static final int FIRST_PHONETIC_NAME       = 64;
			public static final int LAST_PHONETIC_NAME        = 64;
		};
		
		public static final class ORGANIZATION {
			/**
			 * Every organization part shares the same limit of 128.
			 */
			public static final int COMPANY_NAME              = 128;
			public static final int COMPANY_PHONETIC_NAME     = 128;
			public static final int DEPARTMENT                = 128;
			public static final int JOB_TITLE                 = 128;
		};
		
		public static final class ADDRESS {
			/**
			 * Street allows the most at 256, and country code the least at 16.
			 */
			public static final int STREET                    = 256;
			public static final int COUNTRY_CODE              = 16;
			public static final int COUNTRY                   = 64;
			public static final int STATE                     = 64;
			public static final int CITY                      = 64;
			public static final int POSTAL_CODE               = 64;
		};
	};

	public static final class PREF_ACTION {
		/**
		 * Codes run from 0 to 8; DATA_INDEX puts PREF_ACTION_ID at slot 12 for address, phone,
		 * email, web and instant message.
		 */
		public static final int NONE                 = 0;
		public static final int PHONE_CALL           = 1;
		public static final int SMS                  = 2;
		public static final int EMAIL                = 3;
		public static final int MAP                  = 4;
		public static final int WEBSITE              = 5;
		public static final int FACE_TIME            = 6;
		public static final int HANGOUTS             = 7;
		public static final int SKYPE                = 8;
	}

	/** 
	 * Types of values of normalized field. 
	 */
	public static final class VALUE_TYPE {
		/**
		 * Codes run from 0 to 7; DATE 7 is a separate kind from DATETIME 3.
		 */
		public static final int NONE                 = 0;
		public static final int STRING               = 1;	
		public static final int INTEGER              = 2;
		public static final int DATETIME             = 3;
		public static final int DICTIONARY           = 4;
		public static final int OPTION               = 5;
		public static final int FLOAT                = 6;
		public static final int DATE                 = 7;
	};

	public static final class SOURCE {
		/**
		 * Same numbers as CardDefs.SOURCE.
		 */
		public static final int USER_CREATED         = 0;
		public static final int FRONT_RECOGNITION    = 1;
		public static final int REAR_RECOGNITION     = 2;
	}
	
	public static final class TYPE {
		/**
		 * Uses two ranges: 0 to 15 for basic fields, and 100 to 105 (listed out of order) for
		 * organization, custom, hidden, PP_ACCOUNT, birthday and nickname. DATE 10 and BIRTHDAY
		 * 104 both exist, and COMPANY 2, DEPARTMENT 4 and JOB_TITLE 5 sit alongside ORGANIZATION
		 * 100.
		 */
		public static final int NONE                 = 0;
		public static final int NAME                 = 1;
		public static final int COMPANY              = 2;
		public static final int ADDRESS              = 3;
		public static final int DEPARTMENT           = 4;
		public static final int JOB_TITLE            = 5;
		public static final int PHONE                = 6;
		public static final int EMAIL                = 7;
		public static final int WEB                  = 8;
		public static final int INSTANT_MESSAGE      = 9;
		public static final int DATE                 = 10;
		public static final int NOTE                 = 11;
		public static final int SEX                  = 12;
		public static final int OTHER                = 13;
		public static final int COMPANY_REGISTRATION_NUMBER = 14;
		public static final int SOCIAL_NETWORK       = 15;
		public static final int PP_ACCOUNT           = 103;
		public static final int CUSTOM_FIELD         = 101;
		public static final int HIDE_FIELD           = 102;
		public static final int NICKNAME             = 105;
		public static final int ORGANIZATION         = 100;
		public static final int BIRTHDAY             = 104;
	};
	
	/**
	 * Subtype of normalized field: e.g., 
	 * 
	 *   field type: PHONE, subtype: work     
	 */
	public static final class SUBTYPE {
		/**
		 * The shared NONE is 0, while each group has its own NONE at its block base (e.g.
		 * PHONE.NONE is 600), so the two "none" values never compare equal.
		 */
		public static final int NONE = 0;
		public static final class PHONE {
			/**
			 * Each group's block starts at its TYPE code times 100. Phone type 6 gives 600, so
			 * WORK 601 divided by 100 is 6 again. The same holds for address 3, email 7, web 8,
			 * instant message 9, date 10 and social network 15.
			 */
			public static final int NONE                  = 600;
			public static final int WORK                  = 601;
			public static final int HOME                  = 602;
			public static final int MOBILE                = 603;
			public static final int MAIN                  = 604;
			public static final int IPHONE                = 605;
			public static final int PAGER                 = 606;
			public static final int WORK_FAX              = 607;
			public static final int HOME_FAX              = 608;
			public static final int OTHER                 = 609;
			/**
			 * Jumps to 611; 610 is not assigned in this block.
			 */
			public static final int GOOGLE_VOICE          = 611;
		};
		public static final class ADDRESS {
			public static final int NONE                  = 300;
			public static final int WORK                  = 301;
			public static final int HOME                  = 302;
			public static final int OTHER                 = 303;
		};
		public static final class EMAIL {
			public static final int NONE                  = 700;
			public static final int WORK                  = 701;
			public static final int HOME                  = 702;
			public static final int OTHER                 = 703;
		};
		public static final class WEB {
			public static final int NONE                  = 800;
			public static final int HOMEPAGE              = 801;
			public static final int WORK                  = 802;
			public static final int HOME                  = 803;
			public static final int OTHER                 = 804;
			public static final int FACEBOOK              = 805;
			public static final int TWITTER               = 806;
			public static final int PLURK                 = 807;
			public static final int LINKEDIN              = 808;
			public static final int BLOG                  = 809;
			public static final int PROFILE               = 810;
		};
		public static final class INSTANT_MESSAGE { // Instant Message
			public static final int NONE                  = 900;
			public static final int SKYPE                 = 901;
			public static final int MSN                   = 902;
			public static final int YAHOO                 = 903;
			public static final int ICQ                   = 904;
			public static final int QQ                    = 905;
			public static final int JABBER                = 906;
			public static final int GOOGLE_TALK           = 907;
			public static final int AIM                   = 908;
			public static final int OTHER                 = 909;
			public static final int FACEBOOK_MESSENGER    = 910;
			public static final int GADU_GADU             = 911;
		};
		public static final class DATE {
			public static final int NONE                  = 1000;
			/**
			 * Birthday subtype 1001 differs from both TYPE.BIRTHDAY 104 and the birthday ordinal
			 * 8.
			 */
			public static final int BIRTHDAY              = 1001;
			public static final int ANNIVERSARY           = 1002;
			public static final int OTHER                 = 1003;
		};
		public static final class SOCIAL_NETWORK {     // Social Network
			public static final int NONE                  = 1500;
			public static final int TWITTER               = 1501;
			public static final int FACEBOOK              = 1502;
			public static final int FLICKR                = 1503;
			public static final int LINKEDIN              = 1504;
			public static final int MYSPACE               = 1505;
			public static final int WEIBO                 = 1506;
			public static final int OTHER                 = 1507;
		};		
		
	};

	/**
	 * The order of data in a normalized field, e.g., NAME = { PREFIX, FIRST, MIDDLE, LAST, SUFFIX, PHONETIC-FIRST, PHONETIC-LAST }
	 */
	public static final class DATA_INDEX {
		
		public static final class NAME {
			/**
			 * Slots 0 to 5 are consecutive, then come 7 and 8, with no name at slot 6. Nickname
			 * has a slot in the name field as well as its own type, 105.
			 */
			public static final int PREFIX_NAME               = 0;
			public static final int FIRST_NAME                = 1;
			public static final int MIDDLE_NAME               = 2;
			public static final int LAST_NAME                 = 3;
			public static final int SUFFIX_NAME               = 4;
			public static final int FIRST_PHONETIC_NAME       = 5;
			public static final int LAST_PHONETIC_NAME        = 7;
			public static final int NICKNAME                  = 8;
		};
		
		public static final class COMPANY {
			/**
			 * Phonetic name takes slot 0 and the combination id slot 10; the same 10 appears in
			 * ORGANIZATION, JOB_TITLE and DEPARTMENT.
			 */
			public static final int COMPANY_PHONETIC_NAME     = 0;
			public static final int COMBINATION_ID            = 10;
		};
		
		public static final class ORGANIZATION {
			/**
			 * Each part is an id slot followed by its value slots. Company id 0 is followed by
			 * name 1 and phonetic 2, department id 3 by value 4, and job title id 5 by value 6,
			 * with the combination id apart at 10.
			 */
			public static final int FIELD_ID_COMPANY          = 0;
			public static final int FIELD_ID_DEPARTMENT       = 3;
			public static final int FIELD_ID_JOB_TITLE        = 5;
			public static final int COMPANY_NAME              = 1;
			public static final int COMPANY_PHONETIC_NAME     = 2;
			public static final int DEPARTMENT                = 4;
			public static final int JOB_TITLE                 = 6;
			public static final int COMBINATION_ID            = 10;
		};
		
		public static final class ADDRESS {
			/**
			 * Text parts take slots 0 to 5, and GPS, FORMAT_ID and BAIDU_GPS follow at 6 to 8. The
			 * preferred action sits at 12, so 9 to 11 are not named here.
			 */
			public static final int STREET                    = 0;
			public static final int CITY                      = 1;
			public static final int STATE                     = 2;
			public static final int POSTAL_CODE               = 3;
			public static final int COUNTRY                   = 4;
			public static final int COUNTRY_CODE              = 5;

			public static final int GPS                       = 6;
			public static final int FORMAT_ID                 = 7;
			public static final int BAIDU_GPS                 = 8;
			public static final int PREF_ACTION_ID            = 12;

		};
		
		public static final class JOB_TITLE {
			public static final int COMBINATION_ID            = 10;
		};
		
		public static final class DEPARTMENT{
			public static final int COMBINATION_ID            = 10;
		};

		public static final class PHONE {
			/**
			 * Slot 12 matches ADDRESS, EMAIL, WEB and INSTANT_MESSAGE, so PREF_ACTION_ID has one
			 * index across all five groups.
			 */
			public static final int PREF_ACTION_ID            = 12;
		};

		public static final class EMAIL {
			public static final int PREF_ACTION_ID            = 12;
		};

		public static final class WEB {
			public static final int PREF_ACTION_ID            = 12;
		};

		public static final class INSTANT_MESSAGE {
			public static final int PREF_ACTION_ID            = 12;
		};

		public static final class CUSTOM_FIELD{
			/**
			 * The label sits at 0, as in HIDE_FIELD; custom fields add a setting GUID at 1.
			 */
			public static final int LABEL                     = 0;
			public static final int SETTING_GUID              = 1;
		};
		public static final class HIDE_FIELD{
			public static final int LABEL                     = 0;
		};
	};

}
