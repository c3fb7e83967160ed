/*
 * Collects fixed string names and small int codes in one place so they can be referenced by
 * constant name instead of as literals. The top-level String fields are snake_case names, and the
 * nested classes group related int codes (account type, URL scheme, license mode, guide type,
 * phone-kit use) plus a set of extra-key strings. Nothing here holds state or runs logic; every
 * field is a public static final constant, so Java copies each value into the code that reads it,
 * and a changed value reaches a caller only when that caller is rebuilt.
 */
package com.zenvetia.bcr.worldcard.defs;

/**
 * Nothing here needs an instance; every member is reached statically, as PreferenceIDs.FIRST_RUN
 * or PreferenceIDs.LICENSE_MODE.PLAY.
 */
public class PreferenceIDs {
   /**
    * Each string should stay distinct from every other, since two constants with the same string
    * would name the same entry. Several pairs look alike but differ: FIRST_RUN is "first_run_key"
    * while IS_FIRST_RUN is "is_first_run".
    */
   public static final String FIRST_RUN = "first_run_key";
   public static final String FIRST_OPEN_APP = "first_open_app_key";
   public static final String FIRST_OPEN_LINK = "first_open_link_key";
   /**
    * These carry an operating_ prefix and are not the same as BACKUP_PATH_KEY ("backup_path_key")
    * and CARD_SAVE_PATH_KEY ("save_path_key") further down, so each pair names two separate
    * entries.
    */
   public static final String BACKUP_PATH = "operating_backup_path_key";
   public static final String SAVE_PATH = "operating_save_path_key";
   /**
    * The LAST_RESTORE_* and LAST_BACKUP_* keys form two parallel groups of four, but restore
    * records a file name where backup records a file size, so the groups do not line up field for
    * field.
    */
   public static final String LAST_RESTORE_STORAGE = "last_restore_storage";
   public static final String LAST_RESTORE_STORAGE_USERNAME = "last_restore_storage_username";
   public static final String LAST_RESTORE_FILE_NAME = "last_restore_file_name";
   public static final String LAST_RESTORE_TIME = "last_restore_time";
   public static final String LAST_BACKUP_STORAGE = "last_backup_storage";
   public static final String LAST_BACKUP_STORAGE_USERNAME = "last_backup_storage_username";
   public static final String LAST_BACKUP_FILE_SIZE = "last_backup_file_size";
   public static final String LAST_BACKUP_TIME = "last_backup_time";
   public static final String COPY_FILE = "file_copy_key";
   public static final String PRIVACY_POLICY = "privacy_policy";
   public static final String EULA = "eula_key";
   public static final String REMIND_ME_LATER = "remind_me_later_key";
   public static final String EXPIRED_DATE = "expired_date";
   public static final String FIRST_GUIDE = "first_guide_key";
   /**
    * Each IS_FIRST_* value is its own string, and every _WITH_ or _HAVE_DATA variant has a longer,
    * distinct string. A base flag and its variant are therefore separate entries, and reading one
    * says nothing about the other.
    */
   public static final String IS_FIRST_RUN = "is_first_run";
   public static final String IS_FIRST_OPEN_CAMERA = "is_first_open_camera";
   public static final String IS_FIRST_OPEN_CAMERA_BASE = "is_first_open_camera_base";
   public static final String IS_FIRST_OPEN_CAMERA_WITH_SLIDING_GESTURE = "is_first_open_camera_with_sliding_gesture";
   public static final String IS_FIRST_OPEN_CARD_EDITOR = "is_first_open_card_editor";
   public static final String IS_FIRST_OPEN_CARD_EDITOR_WITH_ADD_FRONT_IMAGE = "is_first_open_card_editor_with_add_front_image";
   public static final String IS_FIRST_OPEN_CARD_EDITOR_WITH_ADD_REAR_IMAGE = "is_first_open_card_editor_with_add_rear_image";
   public static final String IS_FIRST_OPEN_CARD_EDITOR_WITH_TURNOVER_BUTTON = "is_first_open_card_editor_with_turnover_button";
   public static final String IS_FIRST_OPEN_CARD_VIEWER = "is_first_open_card_viewer";
   public static final String IS_FIRST_OPEN_CARD_VIEWER_WITH_TURNOVER_BUTTON = "is_first_open_card_viewer_with_turnover_button";
   public static final String IS_FIRST_OPEN_CARD_VIEWER_WITH_LONG_CLICK_ITEM = "is_first_open_card_viewer_with_long_click_item";
   public static final String IS_FIRST_OPEN_CARD_HOLDER = "is_first_open_card_holder";
   public static final String IS_FIRST_OPEN_CARD_HOLDER_HAVE_DATA = "is_first_open_card_holder_have_data";
   public static final String IS_FIRST_OPEN_FAVORITES_HOLDER = "is_first_open_favorites_holder";
   public static final String IS_FIRST_OPEN_CATEGORY = "is_first_open_category";
   public static final String IS_FIRST_OPEN_CATEGORY_EDITOR = "is_first_open_category_editor";
   public static final String IS_FIRST_OPEN_TOGGLED_CATEGORY = "is_first_open_toggled_category";
   public static final String IS_FIRST_OPEN_SECRETARY_EDITOR = "is_first_open_secretary_editor";
   public static final String IS_FIRST_OPEN_E_SIGNATURE = "is_first_open_e_signature";
   public static final String IS_FIRST_OPEN_SELECTING = "is_first_open_selecting";
   public static final String HAS_LICENSE_CHECK = "has_license_check_key";
   public static final String OPEN_IN = "openin";
   public static final String PHONE_NUMBER_FORMAT_KEY = "phone_format_key";
   public static final String PHONE_NUMBER_COUNTRY_CODE_KEY = "phone_country_code_key";
   public static final String CRM_URL = "crm_url";
   public static final String USER_NAME = "user_name";
   public static final String USER_GUID = "user_guid";
   public static final String USER_STATUS = "user_status";
   public static final String USER_BOSS_GUID = "user_boss_guid";
   public static final String USER_ROLE = "user_role";
   public static final String USER_PRINT_ABILITY = "user_print_ability";
   public static final String USER_SECRETARY_ABILITY = "user_secretary_ability";
   public static final String USER_EXPORT_ABILITY = "user_export_ability";
   public static final String USER_SF_EXPORT_ASSIGN_MODE = "user_sf_export_assign_mode";
   public static final String USER_CONTACT_TYPE = "user_contact_type";
   public static final String USER_CONTACT_EXPORT_MODE = "user_contact_export_mode";
   public static final String USER_CONTACT_ACCOUNT = "user_contact_account";
   public static final String USER_CRM_TYPE = "user_crm_type";
   public static final String USER_CRM_EXPORT_MODE = "user_crm_export_mode";
   public static final String USER_CRM_ACCOUNT = "user_crm_account";
   public static final String USER_ACCOUNT = "user_account";
   public static final String USER_PASSWORD = "user_password";
   public static final String USER_TOKEN = "user_token";
   public static final String SUBSCRIPTION_STATUS = "subscription_status";
   /**
    * USER_ACCOUNT_PUBLIC, USER_PASSWORD_PUBLIC, IS_AUTO_LOGIN_PUBLIC and LOGIN_URL_DISPLAY_PUBLIC
    * mirror USER_ACCOUNT, USER_PASSWORD, IS_AUTO_LOGIN and LOGIN_URL_DISPLAY under strings with a
    * _public suffix, so each pair names two separate entries.
    */
   public static final String USER_ACCOUNT_PUBLIC = "user_account_public";
   public static final String USER_PASSWORD_PUBLIC = "user_password_public";
   public static final String IS_AUTO_LOGIN_PUBLIC = "is_auto_login_public";
   public static final String LOGIN_URL_DISPLAY_PUBLIC = "login_url_display_public";
   public static final String EXPORTED_FILE_FORMAT = "exported_file_format_key";
   public static final String SHARED_FILE_FORMAT = "shared_file_format_key";
   /**
    * The major, full and minor server version are three unrelated strings; nothing here derives
    * one from another.
    */
   public static final String SERVER_MAJOR_VERSION = "server_major_version";
   public static final String SERVER_VERSION = "server_version";
   public static final String SERVER_MINOR_VERSION = "server_minor_version";
   public static final String PUBLIC_DEFAULT_GUID = "public_default_guid";
   public static final String PUBLIC_DEFAULT_NAME = "public_default_name";
   public static final String PUBLIC_DEFAULT_CATEGORY_GUID = "public_default_category_guid";
   public static final String PUBLIC_DEFAULT_CATEGORY_NAME = "public_default_category_name";
   public static final String SELECT_ACCOUNT_TYPE = "select_account_type";
   public static final String SELECT_URL_TYPE = "select_url_type";
   /**
    * Exactly two history slots are named, with the digit as part of each string; a third slot
    * would need a new constant.
    */
   public static final String LOGIN_URL_HISTORY1 = "login_url_history1";
   public static final String LOGIN_URL_HISTORY2 = "login_url_history2";
   public static final String LOGIN_URL_DISPLAY = "login_url_display";
   public static final String LAST_SERVER_TYPE = "last_server_type";
   public static final String SERVER_CONTACT_LAST_REC_TIME = "server_contact_last_rec_time";
   public static final String SERVER_CATEGORY_LAST_REC_TIME = "server_category_last_rec_time";
   public static final String SHARED_TEXT_FROM_NAME = "shared_text_from_name";
   public static final String SHARED_TEXT_FROM_COMPANY = "shared_text_from_company";
   public static final String SHARED_TEXT_FROM_PHONE = "shared_text_from_phone";
   public static final String SHARED_TEXT_FROM_EMAIL = "shared_text_from_email";
   public static final String SHARED_TEXT_FROM_WEB = "shared_text_from_web";
   public static final String SHARED_TEXT_FROM_IM = "shared_text_from_im";
   public static final String SHARED_TEXT_FROM_ADDRESS = "shared_text_from_address";
   public static final String IS_UPDATE_DEFAULT_CATEGORY_ID = "is_update_default_category_id";
   public static final String IS_MULTI_COMPANY_FRAME = "is_multi_company_frame";
   public static final String SETTING_SYNC_TIME = "setting_sync_time";

   /**
    * Two int codes, WCT = 0 and AD = 1. Any int compared against them depends on these exact
    * numbers, so renumbering would change what an earlier recorded value means.
    */
   public static final class ACCOUNT_TYPE {
      public static final int WCT = 0;
      public static final int AD = 1;
   }

   /**
    * HTTP is 0 and HTTPS is 1, kept as ints rather than scheme strings. IS_USE_HTTPS below is a
    * separate key string, and nothing in this class ties it to these codes.
    */
   public static final class LOGIN_URL_TYPE {
      public static final int HTTP = 0;
      public static final int HTTPS = 1;
   }

   public static final String HAS_MOVE_IMAGE_PATH = "has_move_image_path_key";
   public static final String IS_USE_HTTPS = "is_use_https";
   public static final String IS_PUBLIC_URL = "is_public_url";
   public static final String LOGIN_URL_VERIFIED = "login_url_verified";
   public static final String SUCCESS_LOGIN_HTTP_PORT = "success_login_http_port";
   public static final String LICENSE_CHECK_TIME = "license_check_time";
   public static final String DEVICE_ID = "device_id";
   public static final String IS_MOVE_DATA = "is_move_data";
   public static final String FIRST_SYNC_TIME = "first_sync_time";
   public static final String IS_FIRST_SYNC_BY_CELLULAR = "is_first_sync_by_cellular";
   public static final String IS_FIRST_LOGIN_GMAIL = "is_first_login_gmail";
   /**
    * The value is "is_first_get_company_by_cellular", without the word contacts, so a search of
    * recorded data has to use the string, not the constant name.
    */
   public static final String IS_FIRST_GET_COMPANY_CONTACTS_BY_CELLULAR = "is_first_get_company_by_cellular";
   public static final String SERVER_DB_BUILD_TIME = "server_db_build_time";
   public static final String SERVER_GUID = "server_guid";
   public static final String IS_BUY_PHONEKIT = "is_buy_phonekit";
   public static final String CUSTOM_COUNTRYCODE = "custom_country_code_key";
   public static final String UPDATE_CATEGORY_BY_MULTILAYER = "update_category_by_multilayer";
   public static final String IS_RESET_SYNC = "is_reset_sync";
   /**
    * The PUBLIC value is "max_contacts_count_owning" rather than one ending in public, while
    * PRIVATE and SERVER end in private and server.
    */
   public static final String MAX_CONTACT_COUNT_PUBLIC = "max_contacts_count_owning";
   public static final String MAX_CONTACT_COUNT_PRIVATE = "max_contacts_count_private";
   public static final String ACTIVATION_MODE = "activation_mode_key";
   public static final String ACTIVATION_DATE = "activation_date_key";
   public static final String ACTIVATION_ACCOUNT = "activation_account_key";
   public static final String ACTIVATION_CODE = "activation_code_key";
   public static final String TOKEN_TIME = "token_time";
   public static final String MAX_CONTACT_COUNT_SERVER = "max_contacts_count_server";
   public static final String IAP_ACCOUNT = "iap_account_key";
   public static final String IS_IMPORT_DATA_FROM_APP = "is_import_data_from_app";
   public static final String ACCOUNT_STATUS = "account_status";

   /**
    * Six consecutive codes run from NONE = 0 to AMAZON = 5. Because NONE is zero, an int still
    * holding Java's default of 0 matches NONE.
    */
   public static final class LICENSE_MODE {
      public static final int NONE = 0;
      public static final int CODE = 1;
      public static final int CHINA = 2;
      public static final int CHUNGHWA = 3;
      public static final int PLAY = 4;
      public static final int AMAZON = 5;
   }

   public static final String CARDHOLDER_INDEXBY_NAME = "cardholder_indexby_name_key";
   public static final String CARDHOLDER_INDEXBY_EAST_NAME = "cardholder_indexby_east_name_key";
   public static final String CARDHOLDER_INDEX_MODE = "operating_index_mode_key";
   public static final String CARDHOLDER_SORTBY_ID = "cardholder_sortby_id_key";
   public static final String CARDHOLDER_CATEGORY_ID = "cardholder_category_id_key";
   public static final String CARDHOLDER_CATEGORY = "cardholder_category_key";
   public static final String TOGGLED_CATEGORY = "toggled_category";
   /**
    * The only int among these top-level names; 25 is a count, not a lookup string.
    */
   public static final int MAX_USER_DEFINE_COUNTRYCODE = 25;
   public static final String BACK_RECOGNIZE_LANGUAGE = "back_recognize_language_key";
   public static final String AUTO_SYNC_ACCOUNT = "auto_sync_account_key";
   public static final String LAST_SYNC_ACCOUNT = "last_sync_account_key";
   /**
    * Each cloud storage service has its own username string, so the services keep separate names.
    * CLOUD_DRIVE_TYPE_ID is another key, not one of these three strings.
    */
   public static final String CLOUD_STORAGE_USERNAME_DROPBOX = "cloud_storage_username_dropbox";
   public static final String CLOUD_STORAGE_USERNAME_GOOGLE_DRIVE = "cloud_storage_username_google_drive";
   public static final String CLOUD_STORAGE_USERNAME_HUAWEI_DBANK = "cloud_storage_username_huawei_dbank";
   public static final String CLOUD_DRIVE_TYPE_ID = "cloud_drive_type_id_key";
   /**
    * These operating_ strings resemble the CARDHOLDER_* values above but are not equal to them.
    * For example, CARD_INDEX_MODE_KEY is "operating_index_key" while CARDHOLDER_INDEX_MODE is
    * "operating_index_mode_key", so they name different entries.
    */
   public static final String CARD_INDEX_MODE_KEY = "operating_index_key";
   public static final String CARD_WEUP_SORT_MODE_KEY = "operating_index_name_key";
   public static final String CARD_EAST_SORT_MODE_KEY = "operating_index_east_name_key";
   public static final String CARD_SIDE_MODE = "card_side_mode";
   public static final String CARD_FIND_DUPLICATE_KEY = "find_duplicate_key";
   public static final String CARD_SAVE_PATH_KEY = "save_path_key";
   public static final String CARD_DATA_PATH = "card_data_path_key";
   /**
    * The name and the value differ: CARD_TRANS_LANG_KEY maps to "export_chinese_as_key".
    */
   public static final String CARD_TRANS_LANG_KEY = "export_chinese_as_key";
   public static final String RECOGNIZE_LANGUAGE = "recognize_language_key";
   public static final String EXPORT_LANGUAGE = "export_language_key";
   public static final String CAMERA_MODE = "camera_mode_key";
   public static final String CAPTURE_MODE = "capture_mode_key";
   public static final String FOCUS_STATUS = "focus_status_key";
   public static final String FLASH_STATUS = "flash_status_key";
   public static final String CAMERA_FLASH = "camera_flash";
   public static final String QRCODE_CAMERA_FLASH = "qrcode_camera_flash";
   public static final String UI_LANGUAGE = "ui_language_key";
   public static final String SORT_CATEGORY_KEY = "sort_category_key";
   /**
    * The PHONEKIT_* strings mostly use dock and main_setting wording. PHONEKIT_AUTO_KEY is
    * "dock_auto_mode_key", and only PHONEKIT_AD_KEY and PHONEKIT_FIRST_RUN_KEY contain phonekit in
    * their values.
    */
   public static final String PHONEKIT_AUTO_KEY = "dock_auto_mode_key";
   public static final String PHONEKIT_SETTING_AUTO_KEY = "main_setting_dock_mode_key";
   public static final String PHONEKIT_SKIP_KEY = "dock_skip_mode_key";
   public static final String PHONEKIT_HINT_SKIP_KEY = "dock_hint_skip_key";
   public static final String PHONEKIT_AD_KEY = "main_setting_phonekit_ad_key";
   public static final String ACTIVE_CODE_KEY = "main_setting_accode_key";
   public static final String PHONEKIT_FAVORITE_KEY = "main_setting_style_dock_key";
   public static final String PHONEKIT_FIRST_RUN_KEY = "main_setting_phonekit_first_key";
   /**
    * This backup_ group is separate from the operating_ backup path above. BACKUP_IMAGE_ENABLE_KEY
    * maps to "backup_mode_check_key", with no mention of images in the string.
    */
   public static final String BACKUP_PATH_KEY = "backup_path_key";
   public static final String BACKUP_ENABLE_KEY = "backup_backup_key";
   public static final String RESTORE_ENABLE_KEY = "backup_restore_key";
   public static final String BACKUP_IMAGE_ENABLE_KEY = "backup_mode_check_key";
   public static final String SYNC_ACCOUNT = "sync_account_key";
   public static final String SYNC_LOGIN_ACCOUNT = "sync_login_account_key";
   public static final String IMAGE_PROCESS_LIGHT = "image_process_light";
   public static final String IMAGE_PROCESS_TWIST = "image_process_twist";
   public static final String SHARE_ACCOUNT = "share_account_key";
   public static final String MOTOROLA_BLUR = "motorola_blur_key";
   /**
    * There are eight numbered id and name pairs, 1 through 8, whose strings use a motorola_blur_
    * prefix rather than eas. The number is part of each string and no array form exists, so a
    * ninth slot would need two new constants.
    */
   public static final String EAS_ID_1 = "motorola_blur_id_1";
   public static final String EAS_NAME_1 = "motorola_blur_name_1";
   public static final String EAS_ID_2 = "motorola_blur_id_2";
   public static final String EAS_NAME_2 = "motorola_blur_name_2";
   public static final String EAS_ID_3 = "motorola_blur_id_3";
   public static final String EAS_NAME_3 = "motorola_blur_name_3";
   public static final String EAS_ID_4 = "motorola_blur_id_4";
   public static final String EAS_NAME_4 = "motorola_blur_name_4";
   public static final String EAS_ID_5 = "motorola_blur_id_5";
   public static final String EAS_NAME_5 = "motorola_blur_name_5";
   public static final String EAS_ID_6 = "motorola_blur_id_6";
   public static final String EAS_NAME_6 = "motorola_blur_name_6";
   public static final String EAS_ID_7 = "motorola_blur_id_7";
   public static final String EAS_NAME_7 = "motorola_blur_name_7";
   public static final String EAS_ID_8 = "motorola_blur_id_8";
   public static final String EAS_NAME_8 = "motorola_blur_name_8";
   public static final String SYNC_METHOD_KEY = "sync_method_key";
   /**
    * None of the four EXPORT_ACCOUNT_* values carries an export prefix, and EXPORT_ACCOUNT_NAME
    * maps to "account_mail_key".
    */
   public static final String EXPORT_ACCOUNT_CATEGORY_ID = "account_category_id_key";
   public static final String EXPORT_ACCOUNT_NAME = "account_mail_key";
   public static final String EXPORT_ACCOUNT_CATEGORY = "account_category_key";
   public static final String EXPORT_ACCOUNT_TYPE = "account_type_key";
   public static final String SYNC_LAST_TIME = "sync_last_time_key";
   /**
    * The name and the value differ: LAST_LOGIN_TIME is kept under "bakup_data_time", spelled
    * exactly as shown.
    */
   public static final String LAST_LOGIN_TIME = "bakup_data_time";
   public static final String CHUNGHWA_CHECK_TIME = "chunghwa_check_time";
   public static final String CHUNGHWA_DOUBLE_CHECK_TIME = "chunghwa_double_check_time";
   public static final String CHUNGHWA_CACHE_TIMES = "chunghwa_cache_times";
   public static final String DATE_CONNECT_TO_SERVER = "date_connect_to_server";
   public static final String CHUNGHWA_DISABLE_BUTTON = "chunghwa_disable_button";
   /**
    * PP_ACOUNT_ID (one C) and PASSWORD_Content_KEY (mixed case) have to be referenced exactly as
    * written, because Java names are case sensitive.
    */
   public static final String PP_ACOUNT_ID = "zenvetia_account_id_key";
   public static final String KERNEL_VERSION = "kernel_version_key";
   public static final String PASSWORD_Content_KEY = "password_content_key";
   public static final String NAME_ORDER_TYPE_KEY = "operating_sortby_key";
   public static final String SHARE_ACCOUNT_GUID = "share_account_guid_key";
   public static final String SYNC_NETWORK_TYPE = "sync_network_type_key";
   public static final String LINK_REMIND_ME_LATER = "link_remind_me_later_key";
   public static final String PROMOTION_KEY = "operating_promotion_ad_key";
   /**
    * These four values are uppercase and equal to their constant names, unlike the lowercase
    * snake_case used elsewhere. String comparison is case sensitive, so a lowercase spelling would
    * name a different entry.
    */
   public static final String SECRETARY_CATEGORY_NAME = "SECRETARY_CATEGORY_NAME";
   public static final String SECRETARY_CATEGORY_GUID = "SECRETARY_CATEGORY_GUID";
   public static final String SECRETARY_ACCOUNT_NAME = "SECRETARY_ACCOUNT_NAME";
   public static final String SECRETARY_ACCOUNT_GUID = "SECRETARY_ACCOUNT_GUID";
   /**
    * A focus point is split into two keys, so X and Y are read and written as separate values.
    */
   public static final String LINK_FOCUS_XPOINT = "link_focus_xpoint";
   public static final String LINK_FOCUS_YPOINT = "link_focus_ypoint";
   public static final String FILTER_DUPLICATE_ENABLE_KEY = "operating_filter_record_check_key";
   public static final String IS_AUTO_LOGIN = "is_auto_login";
   public static final String EXPORT_CONTACT_CATEGORY_KEY = "export_contact_category_key";
   public static final String EXPORT_CONTACT_ENABLE_KEY = "export_contact_check_key";
   public static final String GLOBAL_SHARE_RULE = "global_share_rule";
   public static final String SHOW_NOTE = "show_note";
   public static final String EXPORT_CATEGORY_KEY = "export_cardholder_key";
   public static final String SHOW_EDITOR = "show_editor";
   public static final String AUTO_SHARE_CONTACT_ENABLE_KEY = "auto_share_contact_check_key";
   public static final String LOGIN_SYNC_STATUS = "login_sync_status";
   public static final String NEARBY_CONTACTS_DISTANCE_UNIT = "nearby_contacts_distance_unit";
   public static final String NOTIFY_CATEGORY = "notify_category";
   public static final String CATEGORY_ORDER_MODIFIED_TIME = "category_order_modified_time";

   /**
    * These extra-key names sit apart from the top-level keys. SHOW_BUTTON is the only camelCase
    * value ("isShowButton"), and PAIED has to be referenced as spelled.
    */
   public static final class EXTRA_KEY {
      public static final String MAIN_CAMERA = "main_camera_extra_key";
      public static final String PAIED = "paied_extra_key";
      public static final String PHONEKIT = "phonekit_extra_key";
      public static final String MORE_APP = "more_app_key";
      public static final String CAMERA_VIDEO = "camera_video_extra_key";
      public static final String IMAGE_PREVIEW = "image_preview_extra_key";
      public static final String IMAGE_PARAMETER = "image_parameter_extra_key";
      public static final String MANUALLY = "manually_key";
      public static final String CARD_SIDE = "card_side_extra_key";
      public static final String SHOW_BUTTON = "isShowButton";
   }

   /**
    * FIRST is 0, so an int left at Java's default matches FIRST.
    */
   public static final class GUIDE_TYPE {
      public static final int FIRST = 0;
      public static final int OTHER = 1;
   }

   /**
    * The numbers do not follow the meaning of the names: SECOND is 3, after MANUAL at 2. Compare
    * against the constants, not against an assumed order.
    */
   public static final class USE_PHONEKIT {
      public static final int FIRST = 0;
      public static final int SKIP = 1;
      public static final int MANUAL = 2;
      public static final int SECOND = 3;
   }

   /**
    * Unlike the keys above, this value is a reverse-domain string, "com.google", rather than a
    * snake_case name.
    */
   public static final String GMAIL_TYPE = "com.google";
}
