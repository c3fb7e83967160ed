/*
 * Stores the app's settings and session data as separate keys in the application's default
 * SharedPreferences, with a typed getter and setter pair for each key. A lazily created singleton
 * exposes the instance methods. Every method, static or not, reads and writes through one static
 * SharedPreferences reference, which is looked up from the first Context passed in and reused
 * after that. When a key has never been written, getters return a fixed fallback, or one chosen
 * from the system language, the device type or the external storage location. Setters write with a
 * synchronous commit, and most of them return its result. A few setters do more: they clear
 * duplicate account names across eight slots, turn off contact export, or shift a timestamp
 * forward.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;

import java.util.Set;

/**
 * Has no instance fields of its own. The object returned by getInstance only gives callers a way
 * to reach the non-static accessors, and those share the static preference cache with the static
 * ones.
 */
public class AppPreferenceManager {
    /**
     * Cached default preferences, filled on first access by getPreferences or by the inline null
     * checks in the later accessors. Once set, later Context arguments are not used to look it up
     * again.
     */
    private static SharedPreferences mPreferences;
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static AppPreferenceManager mInstance;

    /**
     * Private, so instances come only from getInstance.
     */
    private AppPreferenceManager() {

    }

    /**
     * Returns the shared instance, creating it on the first call. It carries no data, so which
     * instance a caller holds makes no difference to the values read or written.
     */
    public static AppPreferenceManager getInstance() {
        if (mInstance == null) {
            mInstance = new AppPreferenceManager();
        }
        return mInstance;
    }

    /**
     * Looks up the app's default preferences with the given Context only on the first call. Every
     * later call returns the cached object whatever Context is passed, so the lookup always used
     * the first caller's Context.
     */
    public static SharedPreferences getPreferences(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return mPreferences;
    }

    /********************************************
     * Main Setting
     ********************************************/
    public static boolean getHasMoveImagePath(Context context) {
        // Reads the flag written by setHasMoveImagePath. It is false until that setter stores
        // true, so a fresh install reads false here.
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getBoolean("has_move_image_path_key", false);
    }

    /**
     * commit writes synchronously on the calling thread and returns whether the write succeeded;
     * this setter passes that boolean back to the caller.
     */
    public static boolean setHasMoveImagePath(Context context, boolean value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putBoolean("has_move_image_path_key", value);
        return preferencesEditor.commit();
    }

    public static String getCardDataPathValue(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        // When no path has been stored, the fallback is the external storage root as a string. It
        // is evaluated on every call, so the fallback follows whatever that directory is at the
        // time of the call.
        return sharedPref.getString("card_data_path_key", Environment.getExternalStorageDirectory().toString());
    }

    /**
     * Unlike most setters here, this one discards commit's result, so the caller cannot tell
     * whether the new path was written.
     */
    public static void setCardDataPathValue(Context context, String value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putString("card_data_path_key", value);
        preferencesEditor.commit();
    }

    /**
     * The western name order reads 0 until stored, while the eastern order below falls back to 1.
     * The two therefore start out different even though neither has been set.
     */
    public int getWesternNameOrder(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        return sharedPref.getInt("cardholder_indexby_name_key", 0);
    }

    public boolean setWesternNameOrder(Context context, int value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putInt("cardholder_indexby_name_key", value);
        return preferencesEditor.commit();
    }

    /**
     * Kept under its own key, apart from the western order, so either can change without touching
     * the other. It reads 1 when unset.
     */
    public int getEasternNameOrder(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        return sharedPref.getInt("cardholder_indexby_east_name_key", 1);
    }

    public boolean setEasternNameOrder(Context context, int value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putInt("cardholder_indexby_east_name_key", value);
        return preferencesEditor.commit();
    }

    /**
     * The version is kept as text, not a number. Until a value is written, the fixed fallback
     * literal is returned as is.
     */
    public String getKernelVersion(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        return sharedPref.getString("kernel_version_key", "20100000");
    }

    public boolean setKernelVersion(Context context, String value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putString("kernel_version_key", value);
        return preferencesEditor.commit();
    }

    /**
     * Both file-format settings are plain ints with different fallbacks: 6 for shared files and 4
     * for exported files. This class stores whatever int it is given, without any range check.
     */
    public int getSharedFileFormat(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        return sharedPref.getInt("shared_file_format_key", 6);
    }

    public boolean setSharedFileFormat(Context context, int value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putInt("shared_file_format_key", value);
        return preferencesEditor.commit();
    }

    public int getExportedFileFormat(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        // The exported-file fallback is separate from the shared-file one, so changing one format
        // setting never changes the other.
        return sharedPref.getInt("exported_file_format_key", 4);
    }

    public boolean setExportedFileFormat(Context context, int value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putInt("exported_file_format_key", value);
        return preferencesEditor.commit();
    }

    /**
     * Each of the seven shared-text flags (name, company, phone, address, email, web, IM) has its
     * own key and defaults to true. Each flag reads true until its setter stores false.
     */
    public boolean getSharedTextFromName(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        return sharedPref.getBoolean("shared_text_from_name", true);
    }

    /**
     * Writes only this one flag; the other six shared-text flags stay as they are.
     */
    public boolean setSharedTextFromName(Context context, boolean value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putBoolean("shared_text_from_name", value);
        return preferencesEditor.commit();
    }

    public boolean getSharedTextFromCompany(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        return sharedPref.getBoolean("shared_text_from_company", true);
    }

    public boolean setSharedTextFromCompany(Context context, boolean value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putBoolean("shared_text_from_company", value);
        return preferencesEditor.commit();
    }

    public boolean getSharedTextFromPhone(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        return sharedPref.getBoolean("shared_text_from_phone", true);
    }

    public boolean setSharedTextFromPhone(Context context, boolean value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putBoolean("shared_text_from_phone", value);
        return preferencesEditor.commit();
    }

    public boolean getSharedTextFromAddress(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        return sharedPref.getBoolean("shared_text_from_address", true);
    }

    public boolean setSharedTextFromAddress(Context context, boolean value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putBoolean("shared_text_from_address", value);
        return preferencesEditor.commit();
    }

    public boolean getSharedTextFromEmail(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        return sharedPref.getBoolean("shared_text_from_email", true);
    }

    public boolean setSharedTextFromEmail(Context context, boolean value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putBoolean("shared_text_from_email", value);
        return preferencesEditor.commit();
    }

    public boolean getSharedTextFromWeb(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        return sharedPref.getBoolean("shared_text_from_web", true);
    }

    public boolean setSharedTextFromWeb(Context context, boolean value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putBoolean("shared_text_from_web", value);
        return preferencesEditor.commit();
    }

    /**
     * The key for this flag ends in lowercase im, unlike the method name. The setter below writes
     * the same lowercase key, so the pair stays matched.
     */
    public boolean getSharedTextFromIM(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        return sharedPref.getBoolean("shared_text_from_im", true);
    }

    public boolean setSharedTextFromIM(Context context, boolean value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putBoolean("shared_text_from_im", value);
        return preferencesEditor.commit();
    }

    /********************************************
     * Working setting
     ********************************************/

    public String getEASAccountName(Context context, int index) {
        // Maps slots 1 to 8 onto eight numbered string keys. An unset slot yields an empty string,
        // but any index outside 1..8 matches no case and returns null, so callers must check for
        // null as well as empty.
        String name = null;
        switch (index) {
            case 1:
                // Each case fetches the preferences again through getPreferences, which just
                // returns the cached object after the first call.
                name = AppPreferenceManager.getPreferences(context).getString("motorola_blur_name_1", "");
                break;
            case 2:
                name = AppPreferenceManager.getPreferences(context).getString("motorola_blur_name_2", "");
                break;
            case 3:
                name = AppPreferenceManager.getPreferences(context).getString("motorola_blur_name_3", "");
                break;
            case 4:
                name = AppPreferenceManager.getPreferences(context).getString("motorola_blur_name_4", "");
                break;
            case 5:
                name = AppPreferenceManager.getPreferences(context).getString("motorola_blur_name_5", "");
                break;
            case 6:
                name = AppPreferenceManager.getPreferences(context).getString("motorola_blur_name_6", "");
                break;
            case 7:
                name = AppPreferenceManager.getPreferences(context).getString("motorola_blur_name_7", "");
                break;
            case 8:
                name = AppPreferenceManager.getPreferences(context).getString("motorola_blur_name_8", "");
                break;
        }
        return name;
    }

    /**
     * Keeps each account name in at most one slot. First every slot whose stored name equals
     * value, ignoring case, is queued to be cleared; then the chosen slot is queued with value.
     * All of these changes land in a single commit.
     */
    public boolean setEASAccountName(Context context, int index, String value) {
        // compareToIgnoreCase in the checks below is called on value, so a null value throws
        // NullPointerException before the commit, and nothing is stored.
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        // Every put goes into this one editor, so the clears and the final write are applied
        // together by the single commit at the end.
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();

        // Clear any slot that already holds this name before storing it at the given index
        if (value.compareToIgnoreCase(AppPreferenceManager.getPreferences(context).getString("motorola_blur_name_1", "")) == 0) {
            // Example: slot 1 holds Work, value is work and index is 3. This check clears slot 1,
            // then the switch puts work in slot 3, leaving only one copy.
            preferencesEditor.putString("motorola_blur_name_1", "");
        }

        if (value.compareToIgnoreCase(AppPreferenceManager.getPreferences(context).getString("motorola_blur_name_2", "")) == 0) {
            preferencesEditor.putString("motorola_blur_name_2", "");
        }

        if (value.compareToIgnoreCase(AppPreferenceManager.getPreferences(context).getString("motorola_blur_name_3", "")) == 0) {
            preferencesEditor.putString("motorola_blur_name_3", "");
        }

        if (value.compareToIgnoreCase(AppPreferenceManager.getPreferences(context).getString("motorola_blur_name_4", "")) == 0) {
            preferencesEditor.putString("motorola_blur_name_4", "");
        }

        if (value.compareToIgnoreCase(AppPreferenceManager.getPreferences(context).getString("motorola_blur_name_5", "")) == 0) {
            // An empty value matches every empty slot and re-blanks it, which changes nothing.
            // Storing an empty value in the chosen slot clears that slot.
            preferencesEditor.putString("motorola_blur_name_5", "");
        }

        if (value.compareToIgnoreCase(AppPreferenceManager.getPreferences(context).getString("motorola_blur_name_6", "")) == 0) {
            preferencesEditor.putString("motorola_blur_name_6", "");
        }

        if (value.compareToIgnoreCase(AppPreferenceManager.getPreferences(context).getString("motorola_blur_name_7", "")) == 0) {
            preferencesEditor.putString("motorola_blur_name_7", "");
        }

        if (value.compareToIgnoreCase(AppPreferenceManager.getPreferences(context).getString("motorola_blur_name_8", "")) == 0) {
            preferencesEditor.putString("motorola_blur_name_8", "");
        }

        // The clears are queued before this switch and the put for index comes after, in the same
        // editor. The later put for a key replaces its earlier clear, so if value already sits in
        // the target slot it stays there.
        switch (index) {
            case 1:
                preferencesEditor.putString("motorola_blur_name_1", value);
                break;
            case 2:
                preferencesEditor.putString("motorola_blur_name_2", value);
                break;
            case 3:
                preferencesEditor.putString("motorola_blur_name_3", value);
                break;
            case 4:
                preferencesEditor.putString("motorola_blur_name_4", value);
                break;
            case 5:
                preferencesEditor.putString("motorola_blur_name_5", value);
                break;
            case 6:
                preferencesEditor.putString("motorola_blur_name_6", value);
                break;
            case 7:
                preferencesEditor.putString("motorola_blur_name_7", value);
                break;
            case 8:
                preferencesEditor.putString("motorola_blur_name_8", value);
                break;
        }
        // With an index outside 1..8, no slot receives value, yet matching slots were still
        // cleared. The name is then removed everywhere, and the returned commit result covers only
        // that removal.
        return preferencesEditor.commit();
    }

    /**
     * Returns -1 both when a slot has never been set and when the index is outside 1..8, so -1
     * alone cannot tell those cases apart.
     */
    public Long getEASAccountID(Context context, int index) {
        // Boxed fallback kept for indexes that match no case. The primitive results of getLong
        // below are autoboxed into id.
        Long id = new Long(-1);
        switch (index) {
            case 1:
                id = AppPreferenceManager.getPreferences(context).getLong("motorola_blur_id_1", -1);
                break;
            case 2:
                id = AppPreferenceManager.getPreferences(context).getLong("motorola_blur_id_2", -1);
                break;
            case 3:
                id = AppPreferenceManager.getPreferences(context).getLong("motorola_blur_id_3", -1);
                break;
            case 4:
                id = AppPreferenceManager.getPreferences(context).getLong("motorola_blur_id_4", -1);
                break;
            case 5:
                id = AppPreferenceManager.getPreferences(context).getLong("motorola_blur_id_5", -1);
                break;
            case 6:
                id = AppPreferenceManager.getPreferences(context).getLong("motorola_blur_id_6", -1);
                break;
            case 7:
                id = AppPreferenceManager.getPreferences(context).getLong("motorola_blur_id_7", -1);
                break;
            case 8:
                id = AppPreferenceManager.getPreferences(context).getLong("motorola_blur_id_8", -1);
                break;
        }
        return id;
    }

    /**
     * putLong unboxes the Long argument, so a null id throws NullPointerException. An index
     * outside 1..8 adds nothing and commits an empty edit. Unlike names in setEASAccountName, ids
     * are not cleared from other slots.
     */
    public boolean setEASAccountID(Context context, int index, Long id) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        switch (index) {
            case 1:
                preferencesEditor.putLong("motorola_blur_id_1", id);
                break;
            case 2:
                preferencesEditor.putLong("motorola_blur_id_2", id);
                break;
            case 3:
                preferencesEditor.putLong("motorola_blur_id_3", id);
                break;
            case 4:
                preferencesEditor.putLong("motorola_blur_id_4", id);
                break;
            case 5:
                preferencesEditor.putLong("motorola_blur_id_5", id);
                break;
            case 6:
                preferencesEditor.putLong("motorola_blur_id_6", id);
                break;
            case 7:
                preferencesEditor.putLong("motorola_blur_id_7", id);
                break;
            case 8:
                preferencesEditor.putLong("motorola_blur_id_8", id);
                break;
        }
        return preferencesEditor.commit();
    }

    /**
     * Account type and category fall back to empty strings, so an empty result means either not
     * set or an empty stored value.
     */
    public String getTargetAccountType(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        return sharedPref.getString("account_type_key", "");
    }

    public boolean setTargetAccountType(Context context, String value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putString("account_type_key", value);
        return preferencesEditor.commit();
    }

    public String getTargetAccountCategory(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        return sharedPref.getString("account_category_key", "");
    }

    public boolean setTargetAccountCategory(Context context, String value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putString("account_category_key", value);
        return preferencesEditor.commit();
    }

    /**
     * Falls back to GroupDefs.LOCAL_CATEGORY_INDEX when unset. The primitive long from getLong is
     * autoboxed into the returned Long.
     */
    public Long getTargetAccountCategoryID(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        return sharedPref.getLong("account_category_id_key", GroupDefs.LOCAL_CATEGORY_INDEX);
    }

    /**
     * putLong unboxes value, so passing null throws NullPointerException and nothing is written.
     */
    public boolean setTargetAccountCategoryID(Context context, Long value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putLong("account_category_id_key", value);
        return preferencesEditor.commit();
    }

    /**
     * When unset or removed, this returns Global.DEFAULT_UUID.ALL rather than an empty string.
     */
    public String getCardholderCategoryID(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        return sharedPref.getString("cardholder_category_id_key", Global.DEFAULT_UUID.ALL);
    }

    public boolean setCardholderCategoryID(Context context, String value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putString("cardholder_category_id_key", value);
        return preferencesEditor.commit();
    }

    /**
     * Removing the key, instead of storing a value, makes the next getCardholderCategoryID return
     * its Global.DEFAULT_UUID.ALL fallback.
     */
    public boolean removeCardholderCategoryID(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.remove("cardholder_category_id_key");
        return preferencesEditor.commit();
    }

    /**
     * Kept under a key separate from the account type and category, so setting any one of the
     * three leaves the others unchanged.
     */
    public String getTargetAccountName(Context context) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        return sharedPref.getString("account_mail_key", "");
    }

    public boolean setTargetAccountName(Context context, String value) {
        SharedPreferences sharedPref = AppPreferenceManager.getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putString("account_mail_key", value);
        return preferencesEditor.commit();
    }

    /****************************************************
     * Phonekit Setting
     *****************************************************/
    public static boolean getPhonekitModeValue(Context context) {
        // Defaults to true, so the mode reads as on until it is stored as false.
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getBoolean("dock_auto_mode_key", true);
    }

    public static boolean setPhonekitModeValue(Context context, boolean value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putBoolean("dock_auto_mode_key", value);
        return preferencesEditor.commit();
    }

    /**
     * Unlike the static accessors around it, this is an instance method and needs getInstance().
     * The stored int starts at 0 and is returned without a range check.
     */
    public int getHintSkipValue(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getInt("dock_hint_skip_key", 0);
    }

    public boolean setHintSkipValue(Context context, int value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putInt("dock_hint_skip_key", value);
        return preferencesEditor.commit();
    }

    //phone auto format
    public static boolean getAutoPhoneFormatValue(Context context) {
        // Reads the same key that setPhoneFormatValue writes, despite the different method names.
        // It reads false until set.
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getBoolean("phone_format_key", false);
    }

    public static boolean setPhoneFormatValue(Context context, boolean value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putBoolean("phone_format_key", value);
        return preferencesEditor.commit();
    }

    // phone number with country code
    public static boolean getAutoPhoneCountryCodeValue(Context context) {
        // Paired with setPhoneCountryCodeValue through the same key, and off by default.
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getBoolean("phone_country_code_key", false);
    }

    public static boolean setPhoneCountryCodeValue(Context context, boolean value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putBoolean("phone_country_code_key", value);
        return preferencesEditor.commit();
    }

    /**
     * Returns the stored string exactly as written, or empty when none was stored; this getter
     * does no transformation.
     */
    public static String getPasswordContent(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getString("password_content_key", "");
    }

    public static boolean setPasswordContent(Context context, String value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putString("password_content_key", value);
        return preferencesEditor.commit();
    }

    /**
     * Defaults to true. setUserExportAbility also writes this key, storing false when the export
     * ability is turned off.
     */
    public static boolean getExportToContact(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getBoolean("export_contact_check_key", true);
    }

    public static boolean setExportToContact(Context context, boolean value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putBoolean("export_contact_check_key", value);
        return preferencesEditor.commit();
    }

    /**
     * Off by default, unlike the export-to-contact flag above, which starts on.
     */
    public static boolean getAutoShareContact(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getBoolean("auto_share_contact_check_key", false);
    }

    public static boolean setAutoShareContact(Context context, boolean value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putBoolean("auto_share_contact_check_key", value);
        return preferencesEditor.commit();
    }

    /**
     * Sort field index, 0 until stored, returned without a range check.
     */
    public static int getSortField(Context context) {
        SharedPreferences sharedPref = getPreferences(context);

        return sharedPref.getInt("cardholder_sortby_id_key", 0);
    }

    public static boolean setSortField(Context context, int value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putInt("cardholder_sortby_id_key", value);
        return preferencesEditor.commit();
    }

    // The default index mode depends on the system language
    public static int getIndexMode(Context context) {
        // The language code is looked up on every call, even when a mode is already stored,
        // because the fallback passed to getInt is chosen before the read. A stored mode always
        // wins over the language-based fallback.
        SharedPreferences sharedPref = getPreferences(context);
        int index = VersionManager.getSystemLang(context);

        // Example: with no stored mode and a language code of 15, the third branch returns 3. Once
        // setIndexMode has stored 2, every branch returns 2.
        if (index == 0) {
            return sharedPref.getInt("operating_index_mode_key", 1);
        } else if (index == 2) {
            return sharedPref.getInt("operating_index_mode_key", 0);
        } else if (index == 15) {
            return sharedPref.getInt("operating_index_mode_key", 3);
        } else if (index == 16) {
            return sharedPref.getInt("operating_index_mode_key", 4);
        } else if (index == 26) {
            return sharedPref.getInt("operating_index_mode_key", 6);
        } else if (index == 11) {
            return sharedPref.getInt("operating_index_mode_key", 7);
        }
        // Any language code not listed above falls back to mode 5.
        return sharedPref.getInt("operating_index_mode_key", 5);
    }

    /**
     * A stored mode stays fixed through later language changes, since getIndexMode uses the
     * language only for its fallback.
     */
    public static boolean setIndexMode(Context context, int value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putInt("operating_index_mode_key", value);
        return preferencesEditor.commit();
    }

    /********************************************
     * Export Setting
     ********************************************/
    public int getExportLang(Context context) {
        // Export language stays 0 until set. It is independent of the recognition languages kept
        // further down.
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getInt("export_language_key", 0);
    }

    public boolean setExportLang(Context context, int value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putInt("export_language_key", value);
        return preferencesEditor.commit();
    }

    /********************************************
     * Sync Setting
     ********************************************/
    public int getSyncMethod(Context context) {
        // Sync method falls back to 1 rather than 0.
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getInt("sync_method_key", 1);
    }

    public boolean setSyncMethod(Context context, int value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putInt("sync_method_key", value);
        return preferencesEditor.commit();
    }

    /********************************************
     * Cloud Storage Setting
     ********************************************/
    public String getUsernameDropbox(Context context) {
        // Each cloud service keeps its user name under its own key, empty until set, so storing
        // one leaves the others unchanged.
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getString("cloud_storage_username_dropbox", "");
    }

    public boolean setUsernameDropbox(Context context, String value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putString("cloud_storage_username_dropbox", value);
        return preferencesEditor.commit();
    }

    public String getUsernameGoogleDrive(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getString("cloud_storage_username_google_drive", "");
    }

    public boolean setUsernameGoogleDrive(Context context, String value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putString("cloud_storage_username_google_drive", value);
        return preferencesEditor.commit();
    }

    public String getUsernameHuaweiDbank(Context context) {
        SharedPreferences sharedPref = getPreferences(context);
        return sharedPref.getString("cloud_storage_username_huawei_dbank", "");
    }

    public boolean setUsernameHuaweiDbank(Context context, String value) {
        SharedPreferences sharedPref = getPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        preferencesEditor.putString("cloud_storage_username_huawei_dbank", value);
        return preferencesEditor.commit();
    }

    /********************************************
     * Other setting
     ********************************************/

    public int getGuideValue(Context context) {
        // From here on the accessors repeat the null check inline instead of calling
        // getPreferences. They fill and read the same static field, so both paths see the same
        // cached object.
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Guide counter, 0 until set.
        return mPreferences.getInt("first_guide_key", 0);
    }

    public boolean setGuideValue(Context context, int value) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // The return value shows only whether the cache field is set, not whether commit
        // succeeded, because commit's result is dropped.
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt("first_guide_key", value);
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * The boolean fallbacks in this group differ: true here and for the light and twist image
     * flags, false for import, both flashes and card side.
     */
    public boolean getPhoneKitADValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return mPreferences.getBoolean("main_setting_phonekit_ad_key", true);
    }

    public boolean setPhoneKitADValue(Context context, boolean value) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("main_setting_phonekit_ad_key", value);
            editor.commit();
            return true;
        }

        return false;

    }

    /**
     * Falls back to 2 when unset. Any int written by setIsMotoBlur is returned as is.
     */
    public int getIsMotoBlur(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return mPreferences.getInt("motorola_blur_key", 2);
    }

    public boolean setIsMotoBlur(Context context, int value) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt("motorola_blur_key", value);
            editor.commit();
            return true;
        }

        return false;

    }

    public boolean getImportValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Reads the flag under the short key openin, which is the same key setImportValue writes.
        return mPreferences.getBoolean("openin", false);
    }

    public boolean setImportValue(Context context, boolean value) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("openin", value);
            editor.commit();
            return true;
        }

        return false;

    }

    /**
     * The image and camera accessors below are static yet use the same cached field, so they can
     * be called without getInstance.
     */
    public static boolean getImageProcessLightValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return mPreferences.getBoolean("image_process_light", true);
    }

    public static boolean setImageProcessLightValue(Context context, boolean value) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("image_process_light", value);
            editor.commit();
            return true;
        }

        return false;
    }

    public static boolean getImageProcessTwistValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // The twist flag has its own key, separate from the light flag, though both start at true.
        return mPreferences.getBoolean("image_process_twist", true);
    }

    public static boolean setImageProcessTwistValue(Context context, boolean value) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("image_process_twist", value);
            editor.commit();
            return true;
        }

        return false;
    }

    public static boolean getCameraFlashValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Camera flash starts off. The QR-code flash further down is a separate key and can hold a
        // different value.
        return mPreferences.getBoolean("camera_flash", false);
    }

    public static boolean setCameraFlashValue(Context context, boolean value) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("camera_flash", value);
            editor.commit();
            return true;
        }

        return false;
    }

    public static boolean getCardSideValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Card side is a single boolean, false until set.
        return mPreferences.getBoolean("card_side_mode", false);
    }

    public static boolean setCardSideValue(Context context, boolean value) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("card_side_mode", value);
            editor.commit();
            return true;
        }

        return false;
    }

    /**
     * The front and back languages live under separate keys with the same fallback of 3. Only the
     * front one is seeded from the system language.
     */
    public static int getRecognizeLanguage(Context context, boolean IsProcessBackImage) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (IsProcessBackImage) {
            // Back language: the stored value, or 3 when nothing has been stored.
            return mPreferences.getInt("back_recognize_language_key", 3);
        } else {
            // Seed the front language from the system language on first use
            if (mPreferences.getInt("recognize_language_key", -1) == -1) {
                // Stores the system language code through setRecognizeLanguage, so the read below
                // returns it. The -1 fallback in the check is how an unset key is detected, so a
                // stored -1 would also be replaced by the system language on the next front read.
                setRecognizeLanguage(context, false, VersionManager.getSystemLang(context));
            }
            // After seeding, the stored language is returned. The fallback 3 applies only if the
            // seeding write did not land.
            return mPreferences.getInt("recognize_language_key", 3);
        }
    }

    /**
     * IsProcessBackImage picks the key: false writes the front language, true the back one. It
     * returns true once the cache is set, without checking commit.
     */
    public static boolean setRecognizeLanguage(Context context, boolean IsProcessBackImage, int value) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();

            if (!IsProcessBackImage) {
                editor.putInt("recognize_language_key", value);
            } else {
                editor.putInt("back_recognize_language_key", value);
            }

            editor.commit();
            return true;
        }

        return false;
    }

    public static int getCameraMode(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // The fallback depends on the device: tablets start in mode 0 and other devices in mode 1.
        // A stored mode is returned on both.
        if (VersionManager.isTablet(context)) {
            return mPreferences.getInt("camera_mode_key", 0);
        } else {
            return mPreferences.getInt("camera_mode_key", 1);
        }
    }

    public static boolean setCameraMode(Context context, int value) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();

            // The same key is written for tablets and other devices, so a stored mode overrides
            // either fallback.
            editor.putInt("camera_mode_key", value);

            editor.commit();
            return true;
        }

        return false;
    }

    public static boolean getQRCodeCameraFlashValue(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // QR-code scanning has its own flash flag, off by default and independent of the camera
        // flash flag.
        return mPreferences.getBoolean("qrcode_camera_flash", false);
    }

    public static boolean setQRCodeCameraFlashValue(Context context, boolean value) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("qrcode_camera_flash", value);
            editor.commit();
            return true;
        }

        return false;
    }

    /**
     * Writes the login sync flag. Like the other setters in this group, it returns true whenever
     * the cache field is set.
     */
    public static boolean setLoginSyncValue(Context context, boolean value) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("login_sync_status", value);
            editor.commit();
            return true;
        }
        return false;
    }

    public boolean getIsFirstOpenESignature(Context context) {
        // Each first-open flag in this block defaults to true and reads true until its setter
        // stores false.
        return getPreferences(context).getBoolean("is_first_open_e_signature", true);
    }

    public boolean setIsFirstOpenESignature(Context context, boolean value) {
        // edit, putBoolean and commit are chained, so each call opens a fresh editor holding only
        // this one change and returns commit's result.
        return getPreferences(context).edit().putBoolean("is_first_open_e_signature", value).commit();
    }

    public boolean getIsFirstOpenCategory(Context context) {
        return getPreferences(context).getBoolean("is_first_open_category", true);
    }

    public boolean setIsFirstOpenCategory(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_category", value).commit();
    }

    public boolean getIsFirstLoginGmail(Context context) {
        return getPreferences(context).getBoolean("is_first_login_gmail", true);
    }

    public boolean setIsFirstLoginGmail(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_login_gmail", value).commit();
    }

    public boolean getIsFirstOpenCategoryEditor(Context context) {
        return getPreferences(context).getBoolean("is_first_open_category_editor", true);
    }

    public boolean setIsFirstOpenCategoryEditor(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_category_editor", value).commit();
    }

    public boolean getIsFirstOpenSelecting(Context context) {
        return getPreferences(context).getBoolean("is_first_open_selecting", true);
    }

    public boolean setIsFirstOpenSelecting(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_selecting", value).commit();
    }

    public boolean getIsFirstOpenCardEditor(Context context) {
        return getPreferences(context).getBoolean("is_first_open_card_editor", true);
    }

    public boolean setIsFirstOpenCardEditor(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_editor", value).commit();
    }

    /**
     * Front image, rear image and turnover button each have their own key, so marking one as seen
     * leaves the others at true.
     */
    public boolean getIsFirstOpenCardEditorWithAddFrontImage(Context context) {
        return getPreferences(context).getBoolean("is_first_open_card_editor_with_add_front_image", true);
    }

    public boolean setIsFirstOpenCardEditorWithAddFrontImage(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_editor_with_add_front_image", value).commit();
    }

    public boolean getIsFirstOpenCardEditorWithAddRearImage(Context context) {
        return getPreferences(context).getBoolean("is_first_open_card_editor_with_add_rear_image", true);
    }

    public boolean setIsFirstOpenCardEditorWithAddRearImage(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_editor_with_add_rear_image", value).commit();
    }

    public boolean getIsFirstOpenCardEditorWithTurnOverButton(Context context) {
        return getPreferences(context).getBoolean("is_first_open_card_editor_with_turnover_button", true);
    }

    public boolean setIsFirstOpenCardEditorWithTurnOverButton(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_editor_with_turnover_button", value).commit();
    }

    public boolean getIsFirstOpenCardViewer(Context context) {
        return getPreferences(context).getBoolean("is_first_open_card_viewer", true);
    }

    public boolean setIsFirstOpenCardViewer(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_viewer", value).commit();
    }

    public boolean getIsFirstOpenCardViewerWithTurnOverButton(Context context) {
        return getPreferences(context).getBoolean("is_first_open_card_viewer_with_turnover_button", true);
    }

    public boolean setIsFirstOpenCardViewerWithTurnOverButton(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_viewer_with_turnover_button", value).commit();
    }

    /**
     * The long-click flag is separate from the viewer's turnover flag, so each can be cleared on
     * its own.
     */
    public boolean getIsFirstOpenCardViewerWithLongClickItem(Context context) {
        return getPreferences(context).getBoolean("is_first_open_card_viewer_with_long_click_item", true);
    }

    public boolean setIsFirstOpenCardViewerWithLongClickItem(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_viewer_with_long_click_item", value).commit();
    }

    public boolean getIsFirstOpenCardHolderHaveData(Context context) {
        return getPreferences(context).getBoolean("is_first_open_card_holder_have_data", true);
    }

    public boolean setIsFirstOpenCardHolderHaveData(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_card_holder_have_data", value).commit();
    }

    public boolean getIsFirstOpenFavoritesHolder(Context context) {
        return getPreferences(context).getBoolean("is_first_open_favorites_holder", true);
    }

    public boolean setIsFirstOpenFavoritesHolder(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_favorites_holder", value).commit();
    }

    public boolean getIsFirstOpenCamera(Context context) {
        return getPreferences(context).getBoolean("is_first_open_camera", true);
    }

    public boolean setIsFirstOpenCamera(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_camera", value).commit();
    }

    public boolean getIsFirstOpenCameraWithSlidingGesture(Context context) {
        return getPreferences(context).getBoolean("is_first_open_camera_with_sliding_gesture", true);
    }

    public boolean setIsFirstOpenCameraWithSlidingGesture(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_camera_with_sliding_gesture", value).commit();
    }

    public boolean getIsFirstOpenCameraBase(Context context) {
        return getPreferences(context).getBoolean("is_first_open_camera_base", true);
    }

    public boolean setIsFirstOpenCameraBase(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_camera_base", value).commit();
    }

    /**
     * Distance unit defaults to 1 and is stored as a plain int with no range check.
     */
    public int getNearbyContactsDistanceUnit(Context context) {
        return getPreferences(context).getInt("nearby_contacts_distance_unit", 1);
    }

    public boolean setNearbyContactsDistanceUnit(Context context, int value) {
        return getPreferences(context).edit().putInt("nearby_contacts_distance_unit", value).commit();
    }

    /**
     * Static, like the first-run flag below, so it can be read without the singleton; false until
     * stored.
     */
    public static boolean getIsBuyPhoneKit(Context context) {
        return getPreferences(context).getBoolean("is_buy_phonekit", false);
    }

    public static boolean setIsBuyPhoneKit(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_buy_phonekit", value).commit();
    }

    /**
     * True until setIsFirstRun stores false.
     */
    public static boolean getIsFirstRun(Context context) {
        return getPreferences(context).getBoolean("is_first_run", true);
    }

    public static boolean setIsFirstRun(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_run", value).commit();
    }

    /**
     * The two login URL history slots are independent keys. Storing into slot 1 does not move its
     * old value into slot 2.
     */
    public String getLoginUrlHistory1(Context context) {
        return getPreferences(context).getString("login_url_history1", "");
    }

    public boolean setLoginUrlHistory1(Context context, String value) {
        return getPreferences(context).edit().putString("login_url_history1", value).commit();
    }

    public String getLoginUrlHistory2(Context context) {
        return getPreferences(context).getString("login_url_history2", "");
    }

    public boolean setLoginUrlHistory2(Context context, String value) {
        return getPreferences(context).edit().putString("login_url_history2", value).commit();
    }

    /**
     * The verified URL and the display URL are kept apart from the history slots, each empty until
     * set.
     */
    public String getLoginUrlVerified(Context context) {
        return getPreferences(context).getString("login_url_verified", "");
    }

    public boolean setLoginUrlVerified(Context context, String value) {
        return getPreferences(context).edit().putString("login_url_verified", value).commit();
    }

    public String getLoginUrlForDisplay(Context context) {
        return getPreferences(context).getString("login_url_display", "");
    }

    public boolean setLoginUrlForDisplay(Context context, String value) {
        return getPreferences(context).edit().putString("login_url_display", value).commit();
    }

    /**
     * User and public-default identifiers are plain strings with empty fallbacks, so an empty
     * result reads the same as nothing stored.
     */
    public String getUserGUID(Context context) {
        return getPreferences(context).getString("user_guid", "");
    }

    public boolean setUserGUID(Context context, String value) {
        return getPreferences(context).edit().putString("user_guid", value).commit();
    }

    public String getPublicDefaultGUID(Context context) {
        return getPreferences(context).getString("public_default_guid", "");
    }

    public boolean setPublicDefaultGUID(Context context, String value) {
        return getPreferences(context).edit().putString("public_default_guid", value).commit();
    }

    public String getPublicDefaultCategoryGUID(Context context) {
        return getPreferences(context).getString("public_default_category_guid", "");
    }

    public boolean setPublicDefaultCategoryGUID(Context context, String value) {
        return getPreferences(context).edit().putString("public_default_category_guid", value).commit();
    }

    public String getPublicDefaultCategoryName(Context context) {
        return getPreferences(context).getString("public_default_category_name", "");
    }

    public boolean setPublicDefaultCategoryName(Context context, String value) {
        return getPreferences(context).edit().putString("public_default_category_name", value).commit();
    }

    public String getPublicDefaultName(Context context) {
        return getPreferences(context).getString("public_default_name", "");
    }

    public boolean setPublicDefaultName(Context context, String value) {
        return getPreferences(context).edit().putString("public_default_name", value).commit();
    }

    /**
     * Account, name, boss guid, role, status and token each have their own key, so clearing one
     * leaves the rest in place.
     */
    public String getUserAccount(Context context) {
        return getPreferences(context).getString("user_account", "");
    }

    public boolean setUserAccount(Context context, String value) {
        return getPreferences(context).edit().putString("user_account", value).commit();
    }

    public String getUserName(Context context) {
        return getPreferences(context).getString("user_name", "");
    }

    public boolean setUserName(Context context, String value) {
        return getPreferences(context).edit().putString("user_name", value).commit();
    }

    public String getUserBossGuid(Context context) {
        return getPreferences(context).getString("user_boss_guid", "");
    }

    public boolean setUserBossGuid(Context context, String value) {
        return getPreferences(context).edit().putString("user_boss_guid", value).commit();
    }

    public String getUserRole(Context context) {
        return getPreferences(context).getString("user_role", "");
    }

    public boolean setUserRole(Context context, String value) {
        return getPreferences(context).edit().putString("user_role", value).commit();
    }

    public String getUserStatus(Context context) {
        return getPreferences(context).getString("user_status", "");
    }

    public boolean setUserStatus(Context context, String value) {
        return getPreferences(context).edit().putString("user_status", value).commit();
    }

    /**
     * The token string is stored and returned as given; this class does no expiry bookkeeping on
     * it.
     */
    public String getUserToken(Context context) {
        return getPreferences(context).getString("user_token", "");
    }

    public boolean setUserToken(Context context, String value) {
        return getPreferences(context).edit().putString("user_token", value).commit();
    }

    /**
     * The three ability flags default to false, so each reads false until it is stored as true.
     */
    public boolean getUserExportAbility(Context context) {
        return getPreferences(context).getBoolean("user_export_ability", false);
    }

    /**
     * Order matters here. When value is false, the export-to-contact flag is cleared first through
     * its own commit, and only then is the ability written by a second commit. Only the second
     * commit's result is returned. Setting true leaves the export-to-contact flag as it was.
     */
    public boolean setUserExportAbility(Context context, boolean value) {
        // Losing the export ability also turns off exporting to contacts
        if (!value) {
            // setExportToContact is static; calling it through getInstance() still runs the static
            // method on the same cache.
            AppPreferenceManager.getInstance().setExportToContact(context, value);
        }
        return getPreferences(context).edit().putBoolean("user_export_ability", value).commit();
    }

    public boolean getUserPrintAbility(Context context) {
        return getPreferences(context).getBoolean("user_print_ability", false);
    }

    public boolean setUserPrintAbility(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("user_print_ability", value).commit();
    }

    public boolean getUserSecretaryAbility(Context context) {
        return getPreferences(context).getBoolean("user_secretary_ability", false);
    }

    public boolean setUserSecretaryAbility(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("user_secretary_ability", value).commit();
    }

    /**
     * Returned as stored, empty when unset.
     */
    public String getUserPassword(Context context) {
        return getPreferences(context).getString("user_password", "");
    }

    public boolean setUserPassword(Context context, String value) {
        return getPreferences(context).edit().putString("user_password", value).commit();
    }

    /**
     * Auto login is off until stored. The public-server variant further down uses a separate key.
     */
    public boolean getIsAutoLogin(Context context) {
        return getPreferences(context).getBoolean("is_auto_login", false);
    }

    public boolean setIsAutoLogin(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_auto_login", value).commit();
    }

    public boolean getIsUpdateDefaultCategoryID(Context context) {
        return getPreferences(context).getBoolean("is_update_default_category_id", false);
    }

    public boolean setIsUpdateDefaultCategoryID(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_update_default_category_id", value).commit();
    }

    /**
     * Unlike the other getters, the fallback is null, so when nothing is stored callers receive
     * null rather than an empty set.
     */
    public Set<String> getShareAccount(Context context) {
        return getPreferences(context).getStringSet("share_account_key", null);
    }

    /**
     * Replaces the whole stored set in one write, rather than adding to the existing entries.
     */
    public boolean setShareAccount(Context context, Set<String> value) {
        return getPreferences(context).edit().putStringSet("share_account_key", value).commit();
    }

    /**
     * Account guids are kept in a second set under their own key. The two sets are written
     * separately, so nothing here keeps their contents in step.
     */
    public Set<String> getShareAccountGuid(Context context) {
        return getPreferences(context).getStringSet("share_account_guid_key", null);
    }

    public boolean setShareAccountGuid(Context context, Set<String> value) {
        return getPreferences(context).edit().putStringSet("share_account_guid_key", value).commit();
    }

    /**
     * Last-received times are opaque strings, empty until set; they are not parsed here.
     */
    public String getServerCategoryLastRecTime(Context context) {
        return getPreferences(context).getString("server_category_last_rec_time", "");
    }

    public boolean setServerCategoryLastRecTime(Context context, String value) {
        return getPreferences(context).edit().putString("server_category_last_rec_time", value).commit();
    }

    public String getServerContactLastRecTime(Context context) {
        return getPreferences(context).getString("server_contact_last_rec_time", "");
    }

    public boolean setServerContactLastRecTime(Context context, String value) {
        return getPreferences(context).edit().putString("server_contact_last_rec_time", value).commit();
    }

    /**
     * CRM account, export mode, assign mode and type have separate keys. The two mode getters fall
     * back to MANUAL_EXPORT and AUTO instead of empty.
     */
    public String getUserCRMAccount(Context context) {
        return getPreferences(context).getString("user_crm_account", "");
    }

    public boolean setUserCRMAccount(Context context, String value) {
        return getPreferences(context).edit().putString("user_crm_account", value).commit();
    }

    public String getUserCRMExportMode(Context context) {
        return getPreferences(context).getString("user_crm_export_mode", "MANUAL_EXPORT");
    }

    public boolean setUserCRMExportMode(Context context, String value) {
        return getPreferences(context).edit().putString("user_crm_export_mode", value).commit();
    }

    public String getSFCRMAssignMode(Context context) {
        return getPreferences(context).getString("user_sf_export_assign_mode", "AUTO");
    }

    public boolean setSFCRMAssignMode(Context context, String value) {
        return getPreferences(context).edit().putString("user_sf_export_assign_mode", value).commit();
    }

    public String getUserCRMType(Context context) {
        return getPreferences(context).getString("user_crm_type", "");
    }

    public boolean setUserCRMType(Context context, String value) {
        return getPreferences(context).edit().putString("user_crm_type", value).commit();
    }

    public String getCategoryOrderModifiedTime(Context context) {
        return getPreferences(context).getString("category_order_modified_time", "");
    }

    public boolean setCategoryOrderModifiedTime(Context context, String value) {
        return getPreferences(context).edit().putString("category_order_modified_time", value).commit();
    }

    /**
     * Falls back to BY_SETTING when unset.
     */
    public String getGlobalShareRule(Context context) {
        return getPreferences(context).getString("global_share_rule", "BY_SETTING");
    }

    public boolean setGlobalShareRule(Context context, String value) {
        return getPreferences(context).edit().putString("global_share_rule", value).commit();
    }

    /**
     * First-sync and setting-sync times are separate strings, each empty until written.
     */
    public String getFirstSyncTime(Context context) {
        return getPreferences(context).getString("first_sync_time", "");
    }

    public boolean setFirstSyncTime(Context context, String value) {
        return getPreferences(context).edit().putString("first_sync_time", value).commit();
    }

    public String getSettingSyncTime(Context context) {
        return getPreferences(context).getString("setting_sync_time", "");
    }

    public boolean setSettingSyncTime(Context context, String value) {
        return getPreferences(context).edit().putString("setting_sync_time", value).commit();
    }

    /**
     * Falls back to ALL when unset.
     */
    public String getNotifyCategory(Context context) {
        return getPreferences(context).getString("notify_category", "ALL");
    }

    public boolean setNotifyCategory(Context context, String value) {
        return getPreferences(context).edit().putString("notify_category", value).commit();
    }

    /**
     * The three maximum contact counts start at 0 when unset. The public count is stored under a
     * key containing owning, which setMaxContactCountPublic also writes.
     */
    public int getMaxContactCountPrivate(Context context) {
        return getPreferences(context).getInt("max_contacts_count_private", 0);
    }

    public boolean setMaxContactCountPrivate(Context context, int value) {
        return getPreferences(context).edit().putInt("max_contacts_count_private", value).commit();
    }

    public int getMaxContactCountPublic(Context context) {
        return getPreferences(context).getInt("max_contacts_count_owning", 0);
    }

    public boolean setMaxContactCountPublic(Context context, int value) {
        return getPreferences(context).edit().putInt("max_contacts_count_owning", value).commit();
    }

    public int getMaxContactCountServer(Context context) {
        return getPreferences(context).getInt("max_contacts_count_server", 0);
    }

    public boolean setMaxContactCountServer(Context context, int value) {
        return getPreferences(context).edit().putInt("max_contacts_count_server", value).commit();
    }

    /**
     * These cellular prompts default to true, so each reads true until its setter stores false.
     */
    public boolean getIsFirstSyncByCellular(Context context) {
        return getPreferences(context).getBoolean("is_first_sync_by_cellular", true);
    }

    public boolean setIsFirstSyncByCellular(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_sync_by_cellular", value).commit();
    }

    public boolean getIsFirstGetCompanyContactsByCellular(Context context) {
        return getPreferences(context).getBoolean("is_first_get_company_by_cellular", true);
    }

    public boolean setIsFirstGetCompanyContactsByCellular(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_get_company_by_cellular", value).commit();
    }

    /**
     * Reset sync starts false.
     */
    public boolean getIsResetSync(Context context) {
        return getPreferences(context).getBoolean("is_reset_sync", false);
    }

    public boolean setIsResetSync(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_reset_sync", value).commit();
    }

    /**
     * Token time is a long that reads 0 until set; the unit is whatever the caller stores.
     */
    public long getTokenTime(Context context) {
        return getPreferences(context).getLong("token_time", 0);
    }

    public boolean setTokenTime(Context context, long value) {
        return getPreferences(context).edit().putLong("token_time", value).commit();
    }

    public String getServerDBBuildTime(Context context) {
        return getPreferences(context).getString("server_db_build_time", "");
    }

    public boolean setServerDBBuildTime(Context context, String value) {
        return getPreferences(context).edit().putString("server_db_build_time", value).commit();
    }

    /**
     * Account type selection defaults to 0.
     */
    public int getSelectAccountType(Context context) {
        return getPreferences(context).getInt("select_account_type", 0);
    }

    public boolean setSelectAccountType(Context context, int value) {
        return getPreferences(context).edit().putInt("select_account_type", value).commit();
    }

    /**
     * Device id stays empty until a caller stores one; nothing here generates it.
     */
    public String getDeviceID(Context context) {
        return getPreferences(context).getString("device_id", "");
    }

    public boolean setDeviceID(Context context, String value) {
        return getPreferences(context).edit().putString("device_id", value).commit();
    }

    /**
     * Reads the bakup_data_time key, which setServerLastLoginTime writes, so the pair stays
     * matched despite the key name.
     */
    public String getServerLastLoginTime(Context context) {
        return getPreferences(context).getString("bakup_data_time", "");
    }

    public boolean setServerLastLoginTime(Context context, String value) {
        return getPreferences(context).edit().putString("bakup_data_time", value).commit();
    }

    public String getServerGuid(Context context) {
        return getPreferences(context).getString("server_guid", "");
    }

    public boolean setServerGuid(Context context, String value) {
        return getPreferences(context).edit().putString("server_guid", value).commit();
    }

    /**
     * This getter and setToggledCategory share the key toggled_category, which is false until set.
     */
    public boolean getIsToggledCategory(Context context) {
        return getPreferences(context).getBoolean("toggled_category", false);
    }

    public boolean setToggledCategory(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("toggled_category", value).commit();
    }

    /**
     * The setter is listed before its getter. Both use is_first_open_toggled_category, which
     * defaults to true.
     */
    public boolean setIsFirstOpenToggledCategory(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_toggled_category", value).commit();
    }

    public boolean getIsFirstOpenToggledCategory(Context context) {
        return getPreferences(context).getBoolean("is_first_open_toggled_category", true);
    }

    public boolean getUpdateCategoryByMultiLayer(Context context) {
        return getPreferences(context).getBoolean("update_category_by_multilayer", false);
    }

    public boolean setUpdateCategoryByMultiLayer(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("update_category_by_multilayer", value).commit();
    }

    public long getDateConnectToServer(Context context) {
        // Returns the stored value unchanged, which already includes the 30-day offset added by
        // the setter; it is 0 if never set.
        return getPreferences(context).getLong("date_connect_to_server", 0);
    }

    // Stores the given time pushed 30 days ahead
    public boolean setDateConnectToServer(Context context, long value) {
        // The l suffix makes the product a long. 1000*60*60*24*30 is 2,592,000,000 ms, which is
        // above the int maximum of 2,147,483,647, so int arithmetic would wrap to a negative
        // value. Example: a value of 0 is stored as 2,592,000,000.
        return getPreferences(context).edit().putLong("date_connect_to_server", value + (1000l * 60 * 60 * 24 * 30)).commit();
    }

    /**
     * Major and minor versions are separate ints, both 0 until set, while getServerVersion keeps a
     * whole version string under another key.
     */
    public int getServerMajorVersion(Context context) {
        return getPreferences(context).getInt("server_major_version", 0);
    }

    public boolean setServerMajorVersion(Context context, int value) {
        return getPreferences(context).edit().putInt("server_major_version", value).commit();
    }


    public int getServerMinorVersion(Context context) {
        return getPreferences(context).getInt("server_minor_version", 0);
    }

    public boolean setServerMinorVersion(Context context, int value) {
        return getPreferences(context).edit().putInt("server_minor_version", value).commit();
    }

    public String getAccountStatus(Context context) {
        return getPreferences(context).getString("account_status", "");
    }

    public boolean setAccountStatus(Context context, String value) {
        return getPreferences(context).edit().putString("account_status", value).commit();
    }

    public String getServerVersion(Context context) {
        return getPreferences(context).getString("server_version", "");
    }

    public boolean setServerVersion(Context context, String value) {
        return getPreferences(context).edit().putString("server_version", value).commit();
    }


    /**
     * The secretary keys are the only upper-case keys here. Each getter and setter pair uses the
     * same literal, empty when unset.
     */
    public String getSecretaryAccountGuid(Context context) {
        return getPreferences(context).getString("SECRETARY_ACCOUNT_GUID", "");
    }

    public boolean setSecretaryAccountGuid(Context context, String value) {
        return getPreferences(context).edit().putString("SECRETARY_ACCOUNT_GUID", value).commit();
    }

    public String getSecretaryAccountName(Context context) {
        return getPreferences(context).getString("SECRETARY_ACCOUNT_NAME", "");
    }

    public boolean setSecretaryAccountName(Context context, String value) {
        return getPreferences(context).edit().putString("SECRETARY_ACCOUNT_NAME", value).commit();
    }

    public String getSecretaryCategoryGuid(Context context) {
        return getPreferences(context).getString("SECRETARY_CATEGORY_GUID", "");
    }

    public boolean setSecretaryCategoryGuid(Context context, String value) {
        return getPreferences(context).edit().putString("SECRETARY_CATEGORY_GUID", value).commit();
    }

    public String getSecretaryCategoryName(Context context) {
        return getPreferences(context).getString("SECRETARY_CATEGORY_NAME", "");
    }

    public boolean setSecretaryCategoryName(Context context, String value) {
        return getPreferences(context).edit().putString("SECRETARY_CATEGORY_NAME", value).commit();
    }


    public boolean setIsFirstSecretaryEditor(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_first_open_secretary_editor", value).commit();
    }

    public boolean getIsFirstSecretaryEditor(Context context) {
        return getPreferences(context).getBoolean("is_first_open_secretary_editor", true);
    }

    /**
     * Multi-company frame starts false.
     */
    public boolean setIsMultiCompanyFrame(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_multi_company_frame", value).commit();
    }

    public boolean getIsMultiCompanyFrame(Context context) {
        return getPreferences(context).getBoolean("is_multi_company_frame", false);
    }

    /**
     * The contact export settings mirror the CRM ones: separate keys, with the export mode falling
     * back to MANUAL_EXPORT.
     */
    public String getUserContactAccount(Context context) {
        return getPreferences(context).getString("user_contact_account", "");
    }

    public boolean setUserContactAccount(Context context, String value) {
        return getPreferences(context).edit().putString("user_contact_account", value).commit();
    }

    public String getUserContactExportMode(Context context) {
        return getPreferences(context).getString("user_contact_export_mode", "MANUAL_EXPORT");
    }

    public boolean setUserContactExportMode(Context context, String value) {
        return getPreferences(context).edit().putString("user_contact_export_mode", value).commit();
    }

    public String getUserContactType(Context context) {
        return getPreferences(context).getString("user_contact_type", "");
    }

    public boolean setUserContactType(Context context, String value) {
        return getPreferences(context).edit().putString("user_contact_type", value).commit();
    }

    /**
     * Editor display is off by default, while note display is on.
     */
    public static boolean getShowEditor(Context context) {
        return getPreferences(context).getBoolean("show_editor", false);
    }

    public static boolean setShowEditor(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("show_editor", value).commit();
    }

    public static boolean getShowNote(Context context) {
        return getPreferences(context).getBoolean("show_note", true);
    }

    public static boolean setShowNote(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("show_note", value).commit();
    }

    /**
     * Falls back to a fixed host name when no URL has been stored.
     */
    public static String getCrmUrl(Context context) {
        return getPreferences(context).getString("crm_url", "login.salesforce.com");
    }

    public static boolean setCrmUrl(Context context, String value) {
        return getPreferences(context).edit().putString("crm_url", value).commit();
    }

    // Returns only the first 10 characters (the date part) of the stored value
    public String getExpiredDate(Context context) {
        // Example: a value of 19 characters is cut to its first 10, characters 0 through 9. A
        // value of 10 characters or fewer is returned whole.
        String originDate = getPreferences(context).getString("expired_date", "");
        String displayDate = originDate;
        // The null check guards the substring call. The empty fallback has length 0 and passes
        // through unchanged.
        if (originDate != null && originDate.length() > 10) {
            displayDate = originDate.substring(0, 10);
        }

        return displayDate;
    }

    public boolean setExpiredDate(Context context, String value) {
        // Stored in full; the trimming to 10 characters happens only when reading.
        return getPreferences(context).edit().putString("expired_date", value).commit();
    }

    public String getSubscriptionStatus(Context context) {
        return getPreferences(context).getString("subscription_status", "");
    }

    public boolean setSubscriptionStatus(Context context, String value) {
        return getPreferences(context).edit().putString("subscription_status", value).commit();
    }

    /**
     * Reads true until setIsMoveData stores false.
     */
    public static boolean getIsMoveData(Context context) {
        return getPreferences(context).getBoolean("is_move_data", true);
    }

    public static boolean setIsMoveData(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_move_data", value).commit();
    }


    /**
     * Public-server login data is kept under its own keys ending in _public, so it does not
     * overwrite the primary account, password or auto-login values.
     */
    public boolean getIsAutoLoginPublic(Context context) {
        return getPreferences(context).getBoolean("is_auto_login_public", false);
    }

    public boolean setIsAutoLoginPublic(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_auto_login_public", value).commit();
    }


    public String getUserAccountPublic(Context context) {
        return getPreferences(context).getString("user_account_public", "");
    }

    public boolean setUserAccountPublic(Context context, String value) {
        return getPreferences(context).edit().putString("user_account_public", value).commit();
    }

    public String getUserPasswordPublic(Context context) {
        return getPreferences(context).getString("user_password_public", "");
    }

    public boolean setUserPasswordPublic(Context context, String value) {
        return getPreferences(context).edit().putString("user_password_public", value).commit();
    }

    /**
     * The public URL flag starts false.
     */
    public boolean getIsPublicURL(Context context) {
        return getPreferences(context).getBoolean("is_public_url", false);
    }

    public boolean setIsPublicURL(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_public_url", value).commit();
    }

    /**
     * The import-from-app flag starts true.
     */
    public boolean getIsImportDataFromApp(Context context) {
        return getPreferences(context).getBoolean("is_import_data_from_app", true);
    }

    public boolean setIsImportDataFromApp(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("is_import_data_from_app", value).commit();
    }

    /**
     * Last server type, 0 until set, stored without a range check.
     */
    public int getLastServerType(Context context) {
        return getPreferences(context).getInt("last_server_type", 0);
    }

    public boolean setLastServerType(Context context, int value) {
        return getPreferences(context).edit().putInt("last_server_type", value).commit();
    }

    public String getLoginUrlForDisplayPublic(Context context) {
        return getPreferences(context).getString("login_url_display_public", "");
    }

    public boolean setLoginUrlForDisplayPublic(Context context, String value) {
        return getPreferences(context).edit().putString("login_url_display_public", value).commit();
    }

    /**
     * The privacy policy flag starts false and stays false until setPrivacyPolicy stores true.
     */
    public boolean getPrivacyPolicy(Context context) {
        return getPreferences(context).getBoolean("privacy_policy", false);
    }

    public boolean setPrivacyPolicy(Context context, boolean value) {
        return getPreferences(context).edit().putBoolean("privacy_policy", value).commit();
    }
}
