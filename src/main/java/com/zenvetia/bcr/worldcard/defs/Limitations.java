/*
 * Fixed limits on image widths, custom numeric fields, and how many items can be selected, merged
 * or entered.
 */
package com.zenvetia.bcr.worldcard.defs;

public class Limitations {
	
	public static final int CARD_IMAGE_LIMIT_WIDTH_FOR_RECOGNITION = 1920;
	
	public static final int CARD_IMAGE_LIMIT_WIDTH_FOR_DISPLAY = 720;
	
	/**
	 * Together with the next constant, this allows up to 12 digits before the point and 3 after,
	 * for example 123456789012.123.
	 */
	public static final int CUSTOM_FLOAT_LIMIT_WHOLE_NUMBER = 12;
	
	public static final int CUSTOM_FLOAT_LIMIT_DECIMAL_NUMBER = 3;
	
	/**
	 * Both bounds sit just inside Float.MAX_VALUE, which is 3.4028235E38, so they are finite
	 * floats of equal magnitude.
	 */
	public static final float CUSTOM_FLOAT_MIN = -3.4028233E38F;
	
	public static final float CUSTOM_FLOAT_MAX = 3.4028233E38F;
	
	/**
	 * Integer custom values may use the full long range.
	 */
	public static final long CUSTOM_INT_MIN = Long.MIN_VALUE;
	
	public static final long CUSTOM_INT_MAX = Long.MAX_VALUE;
	
	public static final int MAX_CONTACTS_OF_MERGE = 2;
	
	public static final int MAX_REFRESH_TOKEN_TIME = 1800000; // 30 minutes (unit is millisecond)
	
	public static final int MAX_LENGTH_OF_CATEGORY_NAME_STRING = 40; 
	
	public static final int MAX_SELECTIONS_OF_SHARING_CARD = 50;
	
	public static final int MAX_SELECTIONS_OF_SHARING_CARD_NON_ZIP = 5;
		
	public static final int MAX_SELECTIONS_OF_EMAIL = 100;
	
	public static final int MAX_SELECTIONS_OF_SMS = 100;
	
	public static final int MAX_SELECTIONS_OF_BATCH_RECOGNITION = 999;
	
	public static final int MAX_USER_DEFINE_COUNTRYCODE = 25;
	
	public static final int MAX_ADVANCE_SEARCH_CONDITION = 3;
}
