/*
 * Date and time format patterns for stored records, display and phone contacts, plus small integer
 * code sets for distance unit, language, card source, card side, export language and name order.
 * All are compile-time constants, and the nested classes only group related codes.
 */
package com.zenvetia.bcr.worldcard.defs;

public class CardDefs {
	
	/**
	 * Has the same shape as RECORD_YMD_HMS_SSS_PATTERN but without milliseconds; the quoted T and
	 * Z are literal letters, so Z is fixed text rather than a parsed zone offset.
	 */
	public static final String OLD_RECORD_DATE_TIME_PATTERN       = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	
	/**
	 * The zeros are not pattern letters, so any time of day is written as a fixed 00:00:00.000
	 * after the date.
	 */
	public static final String RECORD_DATE_PATTERN                 = "yyyy-MM-dd 00:00:00.000";
	public static final String RECORD_DATE_TIME_PATTERN            = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String RECORD_YMD_HMS_SSS_PATTERN          = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	public static final String RECORD_YMD_PATTERN                  = "yyyyMMdd";
	public static final String RECORD_YMD_DASH_PATTERN             = "yyyy-MM-dd";
	public static final String RECORD_YMD_SLASH_PATTERN            = "yyyy/MM/dd";
	public static final String RECORD_YMD_HMS_PATTERN              = "yyyy-MM-dd HH:mm:ss";
	public static final String RECORD_YEAR_PATTERN                 = "yyyy";
	public static final String RECORD_MONTH_PATTERN                = "MM";
	public static final String RECORD_DAY_PATTERN                  = "dd";
	public static final String RECORD_HOUR_PATTERN                 = "HH";
	public static final String RECORD_MINUTE_PATTERN               = "mm";

	/**
	 * Same text as RECORD_YMD_DASH_PATTERN and DISPLAY_TAIWAN_DATE_PATTERN2.
	 */
	public static final String SYSTEM_CONTACTS_PATTERN             = "yyyy-MM-dd";	// for System(Phone) Contacts
	
	/**
	 * Has no year letters, so only a leading dash, the month and the day come out.
	 */
	public final static String BIRTHDAY_DATE_FORMAT                = "-MM-dd";
	public static final String DISPLAY_DATETIME_PATTERN            = "yyyy/MM/dd HH:mm";
	public static final String DISPLAY_DATE_PATTERN_2              = "yyyy/MM/dd";
	public static final String DISPLAY_DATE_PATTERN                = "MM-dd";
	/**
	 * yy gives a two-digit year, whereas PATTERN2 gives four digits.
	 */
	public static final String DISPLAY_TAIWAN_DATE_PATTERN1        = "yy-MM-dd";
	public static final String DISPLAY_TAIWAN_DATE_PATTERN2        = "yyyy-MM-dd";
	
	public static final String TAIWAN_PATTERN                      = "yy-MM-dd HH:mm:ss";
	
	public static final int ID_LENGTH                              = 18;
	public static final int MIN_ADDRESS_LENGTH                     = 18;

	/**
	 * Distance Unit Constants
	 */
	public static final class NEARBY_CONTACTS_DISTANCE_UNIT {
		public static final int MILES                              = 0;
		public static final int KILO_METERS                        = 1;
	}

	/**
	 * Codes run from 0 to 13 with no gaps.
	 */
	public static final class SUPPORT_LANG {
		public static final int ENGLISH                            = 0;
		public static final int CHINESE_TRAD                       = 1;
		public static final int CHINESE_SIMP                       = 2;
		public static final int WEST_EUP                           = 3;
		public static final int EAST_EUP                           = 4;
		public static final int NORTH_EUP                          = 5;
		public static final int AME                                = 6;
		public static final int RUSSIA                             = 7;
		public static final int GREEK                              = 8;
		public static final int JAPAN                              = 9;
		public static final int KOREAN                             = 10;
		public static final int TURKEY                             = 11;
		public static final int ARAB                               = 12;
		public static final int THAI                               = 13;
	}

	/**
	 * Same numbers as CardFieldDefs.SOURCE; FRONT_RECOGNITION 1 and REAR_RECOGNITION 2 equal
	 * CARD_SIDE.FRONT and CARD_SIDE.REAR.
	 */
	public static final class SOURCE {
		public static final int USER_CREATED                       = 0;
		public static final int FRONT_RECOGNITION                  = 1;
		public static final int REAR_RECOGNITION                   = 2;
	}

	public static final class CARD_SIDE {
		/**
		 * NONE shares the value 0 with SOURCE.USER_CREATED.
		 */
		public static final int NONE                               = 0;
		public static final int FRONT                              = 1;
		public static final int REAR                               = 2;
	}

	public static final class EXPORT_LANG {
		public static final int SAME                               = 0;
		public static final int SIMPLIFIED_CHINESE                 = 1;
		public static final int TRADITIONAL_CHINESE                = 2;
	}

	public static final class NAME_ORDER {
		public static final int FIRST_LAST                         = 0;
		public static final int LAST_FIRST                         = 1;
	}
}
