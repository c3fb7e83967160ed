/*
 * Turns one server notification, given as a type name and a JSON text, into typed result objects
 * that callers read from public fields. The constructor stores the type and parses right away, so
 * an instance is complete once it is built. parse reads the JSON once, and a switch on the type
 * fills at most one result field, leaving every other result field null. Empty or unparsable JSON,
 * and types with no matching case, leave all result fields null. A separate static helper decodes
 * an escaped CRM error array into an ErrorMessage and does not touch any instance.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification;

import android.util.Log;

import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.AccountBossChangedResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.AccountLockLoginResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.AccountLockUnActiveResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.AccountMultipleAbilitiesChangedResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.AccountSetInheritorResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.AccountSetToResignedResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.AccountSubordinateChangedResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.AccountUserRoleChangeResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.ContactBesharedResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.ContactExportedResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.FailedExportedContact;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.FileSystemReadOnlyResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.GlobalShareRuleChangeResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.LowStorageSpaceResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.MyCardResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.NewAccountCreatedResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.SyncContactResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.SystemAccountTemplateResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.SystemBackupResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.SystemCRMSettingsChangedResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.SystemCRMSettingsRemovedResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.SystemContactSettingsChangedResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.SystemContactSettingsRemovedResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.SystemMaintenanceResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.SystemSearchEngineResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.SystemUnbindingDeviceResult;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.salesforce.models.ErrorMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllJsonStructureResult
{
    /**
     * Stored only through setCRMExportIsShowSize; parse never reads it, so setting it has no
     * effect on what gets parsed.
     */
    public boolean mIsForCRMShowFailedSize = false;

    /**
     * Kept exactly as passed in. Several types share one result field, for example
     * CONTACT_SYNC_WITH_CRM and CONTACT_EXPORTED both fill mContactExportedResult, so this string
     * is the only way a caller can tell those notifications apart.
     */
    public String mSenderType;

    /**
     * Result slots: at most one of these is non-null per instance, chosen by the type. The first
     * two have no explicit initialiser, but Java defaults them to null like the rest.
     */
    public AccountMultipleAbilitiesChangedResult        mAccountMultipleAbilitiesChangedResult;
    public NewAccountCreatedResult                      mNewAccountCreatedResult;
    public LowStorageSpaceResult                        mLowStorageSpaceResult = null;
    public FileSystemReadOnlyResult                     mFileSystemReadOnlyResult = null;
    public AccountSetToResignedResult                   mAccountSetToResignedResult = null;
    public AccountSetInheritorResult                    mAccountSetInheritorResult = null;
    public GlobalShareRuleChangeResult                  mGlobalShareRuleChangeResult = null;
    public AccountUserRoleChangeResult                  mAccountUserRoleChangeResult = null;
    public AccountBossChangedResult                     mAccountBossChangedResult = null;
    public AccountSubordinateChangedResult              mAccountSubordinateChangedResult = null;
    /**
     * Filled only by CONTACT_BESHARED and holds the array of guids from its "list" key.
     */
    public ContactBesharedResult                        mContactBesharedResult = null;
    /**
     * Shared by four export and sync types, which all fall into the same case block.
     */
    public ContactExportedResult mContactExportedResult = null;
    public SystemCRMSettingsChangedResult               mSystemCRMSettingsChangedResult = null;
    public SystemCRMSettingsRemovedResult               mSystemCRMSettingsRemovedResult = null;
    public SystemBackupResult                           mSystemBackupResult = null;
    public SystemMaintenanceResult                      mSystemMaintenanceResult = null;
    public SystemUnbindingDeviceResult                  mSystemUnbindingDeviceResult = null;
    public SystemSearchEngineResult                     mSystemSearchEngineResult = null;
    /**
     * Plain text rather than a result object, because SUBSCRIPTION_LOST_CHECK carries the single
     * value "lostConnectDays", which is stored as received.
     */
    public String                                       mSystemLicenceResult = null;
    public SystemAccountTemplateResult                  mSystemAccountTemplateResult = null;
    public AccountLockUnActiveResult                    mAccountLockUnActiveResult = null;
    public AccountLockLoginResult                       mAccountLockLoginResult = null;
    public SystemContactSettingsChangedResult           mSystemContactSettingsChangedResult = null;
    public SystemContactSettingsRemovedResult           mSystemContactSettingsRemovedResult = null;
    /**
     * Filled only by LDAP_SYNC_FAIL, with the account limit and the list of accounts over the
     * count.
     */
    public SyncContactResult	                        mSyncContactResult = null;

    /**
     * Filled by SYSTEM_DOMAIN_REMOVED and SYSTEM_DOMAIN_CHANGED, and only with the admin account
     * and its guid.
     */
    public MyCardResult	                                mMyCardResult = null;

    /**
     * Can be called at any time after construction, because parsing has already finished and never
     * depends on this flag.
     */
    public void setCRMExportIsShowSize(boolean b)
    {
        mIsForCRMShowFailedSize = b;
    }

    /**
     * The type must equal a case label exactly, since a String switch compares with equals and is
     * case-sensitive. mSenderType is assigned before parsing, so it is set even when parsing fills
     * nothing.
     */
    public AllJsonStructureResult(String type, String json)
    {
        mSenderType = type;
        parse(json, type);
    }

    /**
     * Parses the whole payload in one pass: it builds a JSONObject, then a switch on type picks
     * the one result object to create and fill. Within most cases, all key reads share a single
     * try, so the first missing key stops the reads after it. The object created before that try
     * still stays assigned, and the fields it did not reach keep their initial values.
     */
    private void parse(String json, String type)
    {
        JSONObject jsonObject = null;
        try
        {
            // Only text that StringUtil.isValid accepts is handed to the JSONObject constructor.
            // Otherwise jsonObject stays null and the method returns below.
            if(StringUtil.isValid(json))
            {
                jsonObject = new JSONObject(json);
            }
        }
        catch (Exception e)
        {
            // A syntax error lands here and is only printed. jsonObject stays null, so control
            // takes the early return.
            e.printStackTrace();
        }

        // Returning before the switch means a bad payload never reaches the type dispatch. Even a
        // known type then leaves its result field null, so callers must null-check the field that
        // matches their type.
        if(jsonObject == null)
        {
            return;
        }

        // The parsed object goes to RestManager for logging before any field is read, so the raw
        // payload is logged even when the type matches no case.
        RestManager.logJSONObject(jsonObject);

        // There is no default branch. An unrecognised type falls through silently and leaves every
        // result field null.
        switch (type)
        {
            case "NEW_ACCOUNT_CREATED":
            {
                // The result object is created before the try, so it exists even when keys are
                // missing. getString throws JSONException on an absent key, so a payload without
                // "adminAccountGuid" keeps mAdminAccount but leaves the later three fields at
                // their initial values.
                mNewAccountCreatedResult = new NewAccountCreatedResult();

                try
                {
                    // org.json getString also converts non-string values to text, so a numeric 42
                    // under this key is stored as "42".
                    mNewAccountCreatedResult.mAdminAccount = jsonObject.getString("adminAccount");
                    mNewAccountCreatedResult.mAdminAccountGuid = jsonObject.getString("adminAccountGuid");
                    mNewAccountCreatedResult.mNewAccountName = jsonObject.getString("newAccountName");
                    mNewAccountCreatedResult.mNewAccountGuid = jsonObject.getString("newAccountGuid");
                }
                catch (Exception e) {e.printStackTrace();}

                // The log runs after the try whether or not the reads succeeded, so it shows
                // whatever was assigned by the point a read failed.
                Log.i("ZenveTia",
                        String.format("[%s]:[%s][%s][%s][%s]",
                                type,
                                mNewAccountCreatedResult.mAdminAccount,
                                mNewAccountCreatedResult.mAdminAccountGuid,
                                mNewAccountCreatedResult.mNewAccountName,
                                mNewAccountCreatedResult.mNewAccountGuid));
            }
            break;

            case "LOW_STORAGE_SPACE":
            {
                    // Space figures stay as text with no numeric conversion; a JSON number 1024 is
                    // stored as "1024".
                    mLowStorageSpaceResult = new LowStorageSpaceResult();

                    try
                    {
                        mLowStorageSpaceResult.mTotalSpace = jsonObject.getString("totalSpace");
                        mLowStorageSpaceResult.mUsableSpace = jsonObject.getString("usableSpace");
                        mLowStorageSpaceResult.mUsablePercentageValue = jsonObject.getString("usablePercentageValue");
                        mLowStorageSpaceResult.mUsableSpaceLessThanValue = jsonObject.getString("usableSpaceLessThanValue");
                    }
                    catch (Exception e) {e.printStackTrace();}

                    Log.i("ZenveTia",
                            String.format("[%s]:[%s][%s][%s][%s]",
                                    type,
                                    mLowStorageSpaceResult.mTotalSpace,
                                    mLowStorageSpaceResult.mUsableSpace,
                                    mLowStorageSpaceResult.mUsablePercentageValue,
                                    mLowStorageSpaceResult.mUsableSpaceLessThanValue));
            }
            break;

            case "ACCOUNT_MULTIPLE_ABILITIES_CHANGED":
            {
                // The export, print and secretary abilities are kept as raw strings, unlike the
                // maintenance and search-engine cases, which convert "true" to a boolean.
                mAccountMultipleAbilitiesChangedResult = new AccountMultipleAbilitiesChangedResult();

                try
                {
                    mAccountMultipleAbilitiesChangedResult.mAdminAccount = jsonObject.getString("adminAccount");
                    mAccountMultipleAbilitiesChangedResult.mAdminAccountGuid = jsonObject.getString("adminAccountGuid");
                    mAccountMultipleAbilitiesChangedResult.mExportAbility = jsonObject.getString("exportAbility");
                    mAccountMultipleAbilitiesChangedResult.mPrintAbility = jsonObject.getString("printAbility");
                    mAccountMultipleAbilitiesChangedResult.mSecretary = jsonObject.getString("secretary");
                }
                catch (Exception e) {e.printStackTrace();}

                Log.i("ZenveTia",
                        String.format("[%s]:[%s][%s][%s][%s][%s]",
                                type,
                                mAccountMultipleAbilitiesChangedResult.mAdminAccount,
                                mAccountMultipleAbilitiesChangedResult.mAdminAccountGuid,
                                mAccountMultipleAbilitiesChangedResult.mExportAbility,
                                mAccountMultipleAbilitiesChangedResult.mPrintAbility,
                                mAccountMultipleAbilitiesChangedResult.mSecretary));
            }
            break;

            case "FILESYSTEM_READ_ONLY":
            {
                // Reads only the two space values, in the same one-try pattern as the low-storage
                // case.
                mFileSystemReadOnlyResult = new FileSystemReadOnlyResult();

                try
                {
                    mFileSystemReadOnlyResult.mTotalSpace = jsonObject.getString("totalSpace");
                    mFileSystemReadOnlyResult.mUsableSpace = jsonObject.getString("usableSpace");
                }
                catch (Exception e) {e.printStackTrace();}

                Log.i("ZenveTia",
                        String.format("[%s]:[%s][%s]",
                                type,
                                mFileSystemReadOnlyResult.mTotalSpace,
                                mFileSystemReadOnlyResult.mUsableSpace));
            }
            break;

            case "ACCOUNT_SET_TO_RESIGNED":
            {
                // The four reads share one try, so if "resignedAccountName" is missing,
                // "resignedGuid" is not read even when present.
                mAccountSetToResignedResult = new AccountSetToResignedResult();

                try
                {
                    mAccountSetToResignedResult.mAdminAccount = jsonObject.getString("adminAccount");
                    mAccountSetToResignedResult.mAdminAccountGuid = jsonObject.getString("adminAccountGuid");
                    mAccountSetToResignedResult.mResignedAccountName = jsonObject.getString("resignedAccountName");
                    mAccountSetToResignedResult.mResignedGuid = jsonObject.getString("resignedGuid");
                }
                catch (Exception e) {e.printStackTrace();}

                Log.i("ZenveTia",
                        String.format("[%s]:[%s][%s][%s][%s]",
                                type,
                                mAccountSetToResignedResult.mAdminAccount,
                                mAccountSetToResignedResult.mAdminAccountGuid,
                                mAccountSetToResignedResult.mResignedAccountName,
                                mAccountSetToResignedResult.mResignedGuid));
            }
            break;
            case "ACCOUNT_SET_INHERITOR":
            {
                // Six reads share one try, so the order matters: if "inheritorName" is absent,
                // mInheritorGuid stays unset even when "inheritorGuid" is in the payload.
                mAccountSetInheritorResult = new AccountSetInheritorResult();

                try
                {
                    mAccountSetInheritorResult.mAdminAccount = jsonObject.getString("adminAccount");
                    mAccountSetInheritorResult.mAdminAccountGuid = jsonObject.getString("adminAccountGuid");
                    mAccountSetInheritorResult.mOriginalAccountName = jsonObject.getString("originalAccountName");
                    mAccountSetInheritorResult.mOriginalAccountGuid = jsonObject.getString("originalAccountGuid");
                    mAccountSetInheritorResult.mInheritorName = jsonObject.getString("inheritorName");
                    mAccountSetInheritorResult.mInheritorGuid = jsonObject.getString("inheritorGuid");
                }
                catch (Exception e) {e.printStackTrace();}

                Log.i("ZenveTia",
                        String.format("[%s]:[%s][%s][%s][%s][%s][%s]",
                                type,
                                mAccountSetInheritorResult.mAdminAccount,
                                mAccountSetInheritorResult.mAdminAccountGuid,
                                mAccountSetInheritorResult.mOriginalAccountName,
                                mAccountSetInheritorResult.mOriginalAccountGuid,
                                mAccountSetInheritorResult.mInheritorName,
                                mAccountSetInheritorResult.mInheritorGuid));
            }
            break;

            case "GLOBAL_SHARE_RULE_CHANGE":
            {
                // Stores the new share rule as the raw string from "newGlobalShareRule".
                mGlobalShareRuleChangeResult = new GlobalShareRuleChangeResult();

                try
                {
                    mGlobalShareRuleChangeResult.mAdminAccount = jsonObject.getString("adminAccount");
                    mGlobalShareRuleChangeResult.mAdminAccountGuid = jsonObject.getString("adminAccountGuid");
                    mGlobalShareRuleChangeResult.mNewGlobalShareRule = jsonObject.getString("newGlobalShareRule");
                }
                catch (Exception e) {e.printStackTrace();}

                Log.i("ZenveTia",
                        String.format("[%s]:[%s][%s][%s]",
                                type,
                                mGlobalShareRuleChangeResult.mAdminAccount,
                                mGlobalShareRuleChangeResult.mAdminAccountGuid,
                                mGlobalShareRuleChangeResult.mNewGlobalShareRule));
            }
            break;
            case "ACCOUNT_USER_ROLE_CHANGE":
            {
                // Stores the new role as the raw string from "newUserRole".
                mAccountUserRoleChangeResult = new AccountUserRoleChangeResult();

                try
                {
                    mAccountUserRoleChangeResult.mAdminAccount = jsonObject.getString("adminAccount");
                    mAccountUserRoleChangeResult.mAdminAccountGuid = jsonObject.getString("adminAccountGuid");
                    mAccountUserRoleChangeResult.mNewUserRole = jsonObject.getString("newUserRole");
                }
                catch (Exception e) {e.printStackTrace();}

                Log.i("ZenveTia",
                        String.format("[%s]:[%s][%s][%s]",
                                type,
                                mAccountUserRoleChangeResult.mAdminAccount,
                                mAccountUserRoleChangeResult.mAdminAccountGuid,
                                mAccountUserRoleChangeResult.mNewUserRole));
            }
            break;
            case "ACCOUNT_BOSS_CHANGED":
            {
                // Reads the admin pair, then the new boss name and guid.
                mAccountBossChangedResult = new AccountBossChangedResult();

                try
                {
                    mAccountBossChangedResult.mAdminAccount = jsonObject.getString("adminAccount");
                    mAccountBossChangedResult.mAdminAccountGuid = jsonObject.getString("adminAccountGuid");
                    mAccountBossChangedResult.mNewBossName = jsonObject.getString("newBossName");
                    mAccountBossChangedResult.mNewBossGuid = jsonObject.getString("newBossGuid");
                }
                catch (Exception e) {e.printStackTrace();}


                Log.i("ZenveTia",
                        String.format("[%s]:[%s][%s][%s][%s]",
                                type,
                                mAccountBossChangedResult.mAdminAccount,
                                mAccountBossChangedResult.mAdminAccountGuid,
                                mAccountBossChangedResult.mNewBossName,
                                mAccountBossChangedResult.mNewBossGuid));
            }
            break;

            case "ACCOUNT_SUBORDINATE_CHANGED":
            {
                // Reads the admin pair, then the new subordinate name and guid.
                mAccountSubordinateChangedResult = new AccountSubordinateChangedResult();

                try
                {
                    mAccountSubordinateChangedResult.mAdminAccount = jsonObject.getString("adminAccount");
                    mAccountSubordinateChangedResult.mAdminAccountGuid = jsonObject.getString("adminAccountGuid");
                    mAccountSubordinateChangedResult.mNewSubordinateName = jsonObject.getString("newSubordinateName");
                    mAccountSubordinateChangedResult.mNewSubordinateGuid = jsonObject.getString("newSubordinateGuid");
                }
                catch (Exception e) {e.printStackTrace();}


                Log.i("ZenveTia",
                        String.format("[%s]:[%s][%s][%s][%s]",
                                type,
                                mAccountSubordinateChangedResult.mAdminAccount,
                                mAccountSubordinateChangedResult.mAdminAccountGuid,
                                mAccountSubordinateChangedResult.mNewSubordinateName,
                                mAccountSubordinateChangedResult.mNewSubordinateGuid));
            }
            break;


            // Four labels fall through into one block, so every export and sync notification
            // produces the same ContactExportedResult shape.
            case "CONTACT_SYNC_WITH_CRM":
            case "CONTACT_SYNC_WITH_CONTACT_SERVER":
            case "CONTACT_EXPORTED_TO_CONTACT_SERVER":
            case "CONTACT_EXPORTED":
            {
                mContactExportedResult = new ContactExportedResult();

                try
                {
                    // This read has its own try, so a missing count does not stop the failed list
                    // below from being parsed. org.json getInt also accepts numeric strings, so
                    // "7" becomes 7.
                    mContactExportedResult.mNumSucceeded = jsonObject.getInt("numSucceeded");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Logged at debug level, unlike the other cases, which log at info level.
                Log.d("ZenveTia", String.format("[%s]:[%s]", type, mContactExportedResult.mNumSucceeded));

                try
                {
                    // The list is created before "failedList" is read, so a payload without that
                    // key still gives an empty, non-null list. mFailedSize is not assigned in that
                    // case.
                    mContactExportedResult.mFailedList = new ArrayList<>();

                    JSONArray jsonArray = jsonObject.getJSONArray("failedList");

                    // The size is the raw array length. Every index appends exactly one contact,
                    // so it matches mFailedList's size whenever the loop completes.
                    mContactExportedResult.mFailedSize = jsonArray.length();

                    if (jsonArray != null)
                    {
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            // Missing fields fall back to an empty string
                            String guid = "";
                            // Each key gets its own try, so a missing key affects only its own
                            // variable. For example, the entry {"guid":"g1","fullname":"A"} yields
                            // guid "g1" and fullname "A", while data and company keep their
                            // initial values.
                            try
                            {
                                guid = jsonArray.getJSONObject(i).getString("guid");
                            }
                            catch (Exception e) {e.printStackTrace();}

                            String data = "";
                            try
                            {
                                data = jsonArray.getJSONObject(i).getString("data");
                            }
                            catch (Exception e) {e.printStackTrace();}

                            String fullname = "";
                            try
                            {
                                fullname = jsonArray.getJSONObject(i).getString("fullname");
                            }
                            catch (Exception e) {e.printStackTrace();}

                            String company = "";
                            try
                            {
                                company = jsonArray.getJSONObject(i).getString("company");
                            }
                            catch (Exception e) {e.printStackTrace();}

                            // The contact is appended whatever the reads gave. An entry that is
                            // not an object makes all four getJSONObject calls throw, and a
                            // contact is still added.
                            FailedExportedContact failedExportedContact = new FailedExportedContact();

                            failedExportedContact.mGuid = StringUtil.filterNull(guid);
                            failedExportedContact.mData = StringUtil.filterNull(data);
                            failedExportedContact.mFullname = StringUtil.filterNull(fullname);
                            failedExportedContact.mCompany = StringUtil.filterNull(company);

                            mContactExportedResult.mFailedList.add(failedExportedContact);
                        }
                    }
                }
                catch (Exception e) {e.printStackTrace();}
            }
            break;
            case "CONTACT_BESHARED":
            {
                // Created before "list" is read. If that key is missing or not an array, the catch
                // leaves mList unassigned.
                mContactBesharedResult = new ContactBesharedResult();

                Log.i("ZenveTia",
                        String.format("[%s]:",
                                type));

                try
                {
                    JSONArray jsonArray = jsonObject.getJSONArray("list");

                    // The array is sized up front. If getString throws partway through, the loop
                    // aborts: earlier slots keep their guids and later slots stay null.
                    mContactBesharedResult.mList = new String[jsonArray.length()];

                    for(int i = 0; i < jsonArray.length(); i = i + 1)
                    {
                        String guid = jsonArray.getString(i);

                        mContactBesharedResult.mList[i] = guid;

                        // The format "% 2d" adds a space flag and pads to width 2, so index 3 logs
                        // as " 3" and index 12 as " 12".
                        Log.i("ZenveTia", String.format("  % 2d:[%s]", i, guid));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            break;

            case "SYSTEM_CRM_SETTINGS_CHANGED":
            {
                // Reads the admin pair, then the new CRM value from "newSystemCRM".
                mSystemCRMSettingsChangedResult = new SystemCRMSettingsChangedResult();

                try
                {
                    mSystemCRMSettingsChangedResult.mAdminAccount = jsonObject.getString("adminAccount");
                    mSystemCRMSettingsChangedResult.mAdminAccountGuid = jsonObject.getString("adminAccountGuid");
                    mSystemCRMSettingsChangedResult.mNewSystemCRM = jsonObject.getString("newSystemCRM");
                }
                catch (Exception e) {e.printStackTrace();}

                Log.i("ZenveTia",
                        String.format("[%s]:[%s][%s][%s]",
                                type,
                                mSystemCRMSettingsChangedResult.mAdminAccount,
                                mSystemCRMSettingsChangedResult.mAdminAccountGuid,
                                mSystemCRMSettingsChangedResult.mNewSystemCRM));
            }
            break;
            case "SYSTEM_CRM_SETTINGS_REMOVED":
            {
                // Reads the admin pair, then the removed setting from "systemCRMSetting".
                mSystemCRMSettingsRemovedResult = new SystemCRMSettingsRemovedResult();

                try
                {
                    mSystemCRMSettingsRemovedResult.mAdminAccount = jsonObject.getString("adminAccount");
                    mSystemCRMSettingsRemovedResult.mAdminAccountGuid = jsonObject.getString("adminAccountGuid");
                    mSystemCRMSettingsRemovedResult.mSystemCRMSetting = jsonObject.getString("systemCRMSetting");
                }
                catch (Exception e) {e.printStackTrace();}

                Log.i("ZenveTia",
                        String.format("[%s]:[%s][%s][%s]",
                                type,
                                mSystemCRMSettingsRemovedResult.mAdminAccount,
                                mSystemCRMSettingsRemovedResult.mAdminAccountGuid,
                                mSystemCRMSettingsRemovedResult.mSystemCRMSetting));
            }
            break;
            case "BACKUP_FAILED":
            {
                // Both backup values stay as raw strings, read in one try, so a missing first key
                // also skips the second.
                mSystemBackupResult = new SystemBackupResult();

                try
                {
                    mSystemBackupResult.mBackupFailedType = jsonObject.getString("backupFailedType");
                    mSystemBackupResult.mUnknowTypeException = jsonObject.getString("unknowTypeException");
                }
                catch (Exception e) {e.printStackTrace();}

                Log.i("ZenveTia",
                        String.format("[%s]:[%s][%s]",
                                type,
                                mSystemBackupResult.mBackupFailedType,
                                mSystemBackupResult.mUnknowTypeException));
            }
            break;

            case "SYSTEM_MAINTENANCE":
            {
                mSystemMaintenanceResult = new SystemMaintenanceResult();

                try
                {
                    // compareToIgnoreCase returns 0 only for "true" in any letter case. "TRUE"
                    // sets the flag, while "yes" or "1" clears it. A missing key throws before
                    // either assignment, leaving the flag at its initial value.
                    if (jsonObject.getString("readOnlyStatus").compareToIgnoreCase("true") == 0)
                    {
                         mSystemMaintenanceResult.mReadOnlyStatus = true;
                    }
                    else
                    {
                        mSystemMaintenanceResult.mReadOnlyStatus = false;
                    }

                    // Read after the flag inside the same try, so dateTime stays unset whenever
                    // "readOnlyStatus" is absent.
                    mSystemMaintenanceResult.mDateTime = jsonObject.getString("dateTime");
                }
                catch (Exception e) {e.printStackTrace();}

                Log.i("ZenveTia",
                        String.format("[%s]:[%s][%s]",
                                type,
                                mSystemMaintenanceResult.mReadOnlyStatus,
                                mSystemMaintenanceResult.mDateTime));
            }
            break;

            case "SEARCH_ENGINE_DISK_SPACE_INFO_CHANGED":
            {
                // Converts "diskSpaceInsufficient" the same case-insensitive way. This case writes
                // no log line.
                mSystemSearchEngineResult = new SystemSearchEngineResult();

                try
                {
                    if (jsonObject.getString("diskSpaceInsufficient").compareToIgnoreCase("true") == 0)
                    {
                        mSystemSearchEngineResult.mDiskSpaceInsufficient = true;
                    }
                    else
                    {
                        mSystemSearchEngineResult.mDiskSpaceInsufficient = false;
                    }
                }
                catch (Exception e) {e.printStackTrace();}
            }
            break;

            case "LOGIN_WITH_UNBINDING_DEVICE":
            {
                mSystemUnbindingDeviceResult = new SystemUnbindingDeviceResult();

                try
                {
                    // This result class uses unprefixed field names. The five reads share one try,
                    // so the first missing key stops the rest.
                    mSystemUnbindingDeviceResult.loginAccountName = jsonObject.getString("loginAccountName");
                    mSystemUnbindingDeviceResult.loginAccountGuid = jsonObject.getString("loginAccountGuid");
                    mSystemUnbindingDeviceResult.deviceId = jsonObject.getString("deviceId");
                    mSystemUnbindingDeviceResult.deviceName = jsonObject.getString("deviceName");
                    mSystemUnbindingDeviceResult.loginTime = jsonObject.getString("loginTime");
                }
                catch (Exception e) {e.printStackTrace();}

                // The log prints deviceName before deviceId, which is the reverse of the order in
                // which they are read.
                Log.i("ZenveTia",
                        String.format("[%s]:[%s][%s][%s][%s][%s]",
                                type,
                                mSystemUnbindingDeviceResult.loginAccountName,
                                mSystemUnbindingDeviceResult.loginAccountGuid,
                                mSystemUnbindingDeviceResult.deviceName,
                                mSystemUnbindingDeviceResult.deviceId,
                                mSystemUnbindingDeviceResult.loginTime));
            }
            break;

            case "SUBSCRIPTION_LOST_CHECK":
                // No result object is created here. A missing "lostConnectDays" leaves
                // mSystemLicenceResult at its explicit null.
                try {mSystemLicenceResult = jsonObject.getString("lostConnectDays");      } catch (Exception e) {e.printStackTrace();}
                break;

            case "ACCOUNT_TEMPLATE_INVALIDATE":
            {
                // The four template fields are read in one try, and this case writes no log line.
                mSystemAccountTemplateResult = new SystemAccountTemplateResult();

                try
                {
                    mSystemAccountTemplateResult.adminAccount = jsonObject.getString("adminAccount");
                    mSystemAccountTemplateResult.adminAccountGuid = jsonObject.getString("adminAccountGuid");
                    mSystemAccountTemplateResult.templateInvalidateAccountName = jsonObject.getString("templateInvalidateAccountName");
                    mSystemAccountTemplateResult.templateInvalidateGuid = jsonObject.getString("templateInvalidateGuid");
                }
                catch (Exception e) {e.printStackTrace();}
            }
            break;

            case "LDAP_SYNC_FAIL":
            {
                mSyncContactResult = new SyncContactResult();

                try {

                    // accountLimit is read first, so if it is missing, the account list below is
                    // never read.
                    mSyncContactResult.accountLimit = jsonObject.getString("accountLimit");

                    JSONArray jsonArray = jsonObject.getJSONArray("outofcountAdAccounts");
                    if(jsonArray!=null)
                    {
                        // Each entry is appended to the list the SyncContactResult holds; this
                        // code never creates that list. An entry whose getString throws aborts the
                        // loop, and entries already appended are kept.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String outofcountAdAccount = jsonArray.getString(i);
                            mSyncContactResult.outOfCountAdAccounts.add(outofcountAdAccount);
                        }
                    }

                }
                catch (Exception e) {e.printStackTrace();}
            }
            break;

            case "ACCOUNT_LOCKBY_LOGIN_FAILURE":
            {
                mAccountLockLoginResult = new AccountLockLoginResult();

                try
                {
                    // failurecount uses getInt, so it needs a number or a numeric string. The one
                    // remaining read after it is skipped if it fails.
                    mAccountLockLoginResult.guid = jsonObject.getString("guid");
                    mAccountLockLoginResult.userEmail = jsonObject.getString("userEmail");
                    mAccountLockLoginResult.failurecount = jsonObject.getInt("failurecount");
                    mAccountLockLoginResult.lastfailuretime = jsonObject.getString("lastfailuretime");
                }
                catch (Exception e) {e.printStackTrace();}
            }
            break;


            case "ACCOUNT_LOCKBY_UNACTIVE":
            {
                mAccountLockUnActiveResult =new AccountLockUnActiveResult();

                try
                {
                    // unloginDays is read last with getInt, so a non-numeric value fails only that
                    // field.
                    mAccountLockUnActiveResult.lockedAccountGuid = jsonObject.getString("lockedAccountGuid");
                    mAccountLockUnActiveResult.lockedAccountName = jsonObject.getString("lockedAccountName");
                    mAccountLockUnActiveResult.unloginDays = jsonObject.getInt("unloginDays");
                }
                catch (Exception e) {e.printStackTrace();}
            }

            break;

            case "SYSTEM_CONTACT_SERVER_SETTINGS_CHANGED":
            {
                mSystemContactSettingsChangedResult = new SystemContactSettingsChangedResult();

                try
                {
                    // The JSON key "newContactServer" fills mNewSystemContact. The key and the
                    // field name differ, so renaming either side needs matching care.
                    mSystemContactSettingsChangedResult.mAdminAccount = jsonObject.getString("adminAccount");
                    mSystemContactSettingsChangedResult.mAdminAccountGuid = jsonObject.getString("adminAccountGuid");
                    mSystemContactSettingsChangedResult.mNewSystemContact = jsonObject.getString("newContactServer");
                }
                catch (Exception e) {e.printStackTrace();}

                Log.i("ZenveTia",
                        String.format("[%s]:[%s][%s][%s]",
                                type,
                                mSystemContactSettingsChangedResult.mAdminAccount,
                                mSystemContactSettingsChangedResult.mAdminAccountGuid,
                                mSystemContactSettingsChangedResult.mNewSystemContact));
            }
            break;

            case "SYSTEM_CONTACT_SERVER_SETTINGS_REMOVED":
            {
                mSystemContactSettingsRemovedResult = new SystemContactSettingsRemovedResult();

                try
                {
                    // The JSON key "contactServerSetting" fills mSystemContactSetting. This is the
                    // same key-to-field mismatch as in the settings-changed case.
                    mSystemContactSettingsRemovedResult.mAdminAccount = jsonObject.getString("adminAccount");
                    mSystemContactSettingsRemovedResult.mAdminAccountGuid = jsonObject.getString("adminAccountGuid");
                    mSystemContactSettingsRemovedResult.mSystemContactSetting = jsonObject.getString("contactServerSetting");
                }
                catch (Exception e) {e.printStackTrace();}

                Log.i("ZenveTia",
                        String.format("[%s]:[%s][%s][%s]",
                                type,
                                mSystemContactSettingsRemovedResult.mAdminAccount,
                                mSystemContactSettingsRemovedResult.mAdminAccountGuid,
                                mSystemContactSettingsRemovedResult.mSystemContactSetting));
            }
            break;

            case "SYSTEM_DOMAIN_REMOVED":
            case "SYSTEM_DOMAIN_CHANGED":
            {
                // Both domain types share this result, and only the admin account and its guid are
                // read.
                mMyCardResult = new MyCardResult();

                try
                {
                    mMyCardResult.mAdminAccount = jsonObject.getString("adminAccount");
                    mMyCardResult.mAdminAccountGuid = jsonObject.getString("adminAccountGuid");
                }
                catch (Exception e) {e.printStackTrace();}
            }
            break;
        }
    }


    /**
     * Decodes an error payload whose quotes arrive backslash-escaped into a single ErrorMessage.
     * It needs no instance, never returns null, and ignores any part it cannot read.
     */
    public static ErrorMessage parseCrmMessage(String message)
    {
        ErrorMessage errorMessage = new ErrorMessage();

        // Unescape quotes before parsing the array
        message = message.replace("\\\"", "\"");

        // The validity check runs on the unescaped text, so it judges the string that will
        // actually be parsed.
        if(StringUtil.isValid(message))
        {
            try
            {
                // For example, the input [{\"message\":\"Bad\",\"errorCode\":\"E1\"}] becomes
                // [{"message":"Bad","errorCode":"E1"}] after unescaping and parses to one element.
                JSONArray jsonArray = new JSONArray(message);

                // Every iteration writes into the same ErrorMessage. The result reflects the last
                // element, except that a message or errorCode missing there keeps the value an
                // earlier element set.
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    try
                    {
                        errorMessage.message = jsonArray.getJSONObject(i).getString("message");
                    }
                    catch (Exception e) {e.printStackTrace();}

                    try
                    {
                        errorMessage.errorCode = jsonArray.getJSONObject(i).getString("errorCode");
                    }
                    catch (Exception e) {e.printStackTrace();}

                    // The fields list is replaced on each iteration, so only the last element's
                    // fields survive.
                    errorMessage.fields = new ArrayList<>();

                    try
                    {
                        // getString on a nested array returns its JSON text, so reparsing it works
                        // both when the server sends a real array and when it sends a string
                        // holding array text. For example, ["Name","Email"] yields two fields.
                        String fileds = jsonArray.getJSONObject(i).getString("fields");

                        JSONArray jsonArrayFields = new JSONArray(fileds);

                        for(int j = 0; j < jsonArrayFields.length(); j = j + 1)
                        {
                            try
                            {
                                // Each field has its own try, so one unreadable entry is skipped
                                // while the entries after it are still added.
                                String field = jsonArrayFields.getString(j);

                                errorMessage.fields.add(field);
                            }
                            catch (Exception e) {e.printStackTrace();}
                        }
                    }
                    catch (Exception e) {e.printStackTrace();}
                }
            }
            catch (Exception e) {e.printStackTrace();}
        }

        // On empty, unparsable or empty-array input this is a fresh ErrorMessage with whatever
        // defaults that class sets.
        return errorMessage;
    }
}
