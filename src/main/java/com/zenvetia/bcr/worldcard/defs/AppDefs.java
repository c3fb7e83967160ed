package com.zenvetia.bcr.worldcard.defs;

/**
 * This class defines constants of app (client or server).
 */
public class AppDefs {
	/** application broadcast */
	public final static String INTENT_UPDATE_CARD                  = "com.zenvetia.wct.card_id";
	/**
	 * Senders and receivers match these action strings exactly, so changing a value stops delivery
	 * between the two sides.
	 */
	public final static String INTENT_UPDATE_CARD_MODIFIED         = "com.zenvetia.wct.card_modified";
	public final static String INTENT_UPDATE_CARD_DELETED          = "com.zenvetia.wct.card_deleted";
	public final static String INTENT_UPDATE_CARD_NUMBER           = "com.zenvetia.wct.card_number";
	public final static String INTENT_UPDATE_CARD_CATEGORY         = "com.zenvetia.wct.card_category";
	public final static String INTENT_UPDATE_CATEGORY              = "com.zenvetia.wct.update_category";
	public final static String INTENT_UPDATE_SETTING               = "com.zenvetia.wct.setting_update";
	public final static String INTENT_RESTART_APP_ACTION           = "com.zenvetia.wct.restart_app_action";/** intent action */
	public final static String INTENT_UPDATE_ALL_NOW               = "com.zenvetia.wct.update_all_now";/** intent action */
	public final static String INTENT_IMPORT_DATA                  = "com.zenvetia.wct.import_data";/** intent action */
	public final static String INTENT_BATCH_RECOGNIZE              = "com.zenvetia.wct.batch_recognize";/** intent action */

	public static final String INTENT_UPDATE_ACTION                = "com.zenvetia.wct.update";/** update intent */

	/** fragment tag */
	public static final String TAG_FRAGMENT_SEARCH_CONATCT_FIELD   = "add_search_contact_field"; //add field
	/**
	 * Each tag must be unique within one FragmentManager for a lookup by tag to find its fragment.
	 */
	public static final String TAG_FRAGMENT_SEARCH_CUSTOM_FIELD    = "add_search_custom_field"; //add field


	/**
	 * The leading dot is part of the value, so it can be matched directly against the end of a
	 * file name.
	 */
	public final static String VCARD_VCF_TAG = ".vcf"; /** supported file pattern */

	public final static String WCXF_TAG = ".wcxf"; /** xml deal pattern */


	public final static String WCT_SERVER_API_VERSION              = "8.0.0";

	/** Support of WCT Server API version */
	public final static int SUPPORT_WCT_SERVER_API_MIN_VERSION     = 4;
	/**
	 * Equals the major part of WCT_SERVER_API_VERSION, "8.0.0".
	 */
	public final static int SUPPORT_WCT_SERVER_API_MAX_VERSION     = 8;
	public final static int SUPPORT_WCT_SERVER_API_VERSION_6       = 7;

	/** category tab size */
	public final static int CATEGORY_TREE_TAB_WIDTH                = 50;
	public final static int CATEGORY_TREE_TAB_HEAD_WIDTH           = 15;

	/** maximum of notification time */
	public final static int MAX_OF_CHECK_NOTIFICATION_TIME         = 30000;

	public static final String LOGO_TAG                            = "ZenveTia"; /** Logo */


	public static final boolean ENABLE_DEBUG = false;
}
