/*
 * Turns one parsed system notification into the rows of a list view. The constructor reads the
 * sender type of the AllJsonStructureResult once and picks the matching sub-result. It formats a
 * localized message from string resources and that sub-result's fields, then stores it as a
 * ViewSystemContent in mSystemContent. getCount, getItem and getView only serve that prebuilt
 * list. getView reads the sender type again to decide whether a row may show its next button; the
 * button appears only for the export and sync types, and only when building flagged that row. Each
 * handled type adds at most one row, so the list holds zero or one item; an unhandled type or a
 * missing sub-result leaves it empty.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.viewer;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.interfaces.notification.AllJsonStructureResult;
import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.FailedExportedContact;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter whose row texts are formatted only once, inside the constructor. Later changes to
 * the fields of the passed result do not change the text already built, but getView still reads
 * the sender type live.
 */
public class NotificationSystemContentAdapter extends BaseAdapter {

    /**
     * Used for string resources and preference reads while rows are built, so it must be assigned
     * before checkType runs.
     */
    private Context mContext;
    /**
     * Source notification. Its sender type selects the branch in checkType and is read again in
     * getView each time a row is bound.
     */
    private AllJsonStructureResult mAllJsonStructureResult;
    /**
     * Rows built by checkType. It holds zero or one entry, since every branch adds at most one.
     */
    private ArrayList<ViewSystemContent> mSystemContent;
    private LayoutInflater mInflater;

    /**
     * One display row: the finished message text and whether the next button may be shown. Only
     * the contact export and sync branches ever set the flag to true.
     */
    class ViewSystemContent {
        private String mContentText;
        private boolean mIsNext;

        public ViewSystemContent(String str, boolean isNext) {
            mContentText = str;
            mIsNext = isNext;
        }
    }

    /**
     * Assignment order matters: checkType reads mContext and mAllJsonStructureResult, so both are
     * set before it is called. The inflater is only needed later, by getView.
     */
    public NotificationSystemContentAdapter(Context context, AllJsonStructureResult result) {
        mContext = context;
        mAllJsonStructureResult = result;
        checkType();
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Rebuilds mSystemContent from scratch by switching on the sender type. A Java string switch
     * throws NullPointerException on a null value, so a non-null sender type is a precondition.
     * Most branches need their own sub-result to be non-null and add nothing otherwise.
     */
    private void checkType() {
        mSystemContent = new ArrayList<ViewSystemContent>();

        switch (mAllJsonStructureResult.mSenderType) {
            case "LOW_STORAGE_SPACE":
                if (mAllJsonStructureResult.mLowStorageSpaceResult != null) {
                    // The format string takes three values in order: total space, usable space and
                    // the threshold, all from the low-storage sub-result.
                    String lowStorageDetail = String.format(mContext.getString(R.string.Com_Notification_System_LowStorageSpace_UsablePercentage),
                            mAllJsonStructureResult.mLowStorageSpaceResult.mTotalSpace,
                            mAllJsonStructureResult.mLowStorageSpaceResult.mUsableSpace,
                            mAllJsonStructureResult.mLowStorageSpaceResult.mUsableSpaceLessThanValue);
                    ViewSystemContent content = new ViewSystemContent(lowStorageDetail, false);
                    mSystemContent.add(content);
                }
                break;

            case "FILESYSTEM_READ_ONLY":
                if (mAllJsonStructureResult.mFileSystemReadOnlyResult != null) {
                    // Uses the read-only sub-result's total and usable space with a two-argument
                    // format string.
                    String storageDetail = String.format(mContext.getString(R.string.Com_Notification_System_LowStorageSpace_Warning),
                            mAllJsonStructureResult.mFileSystemReadOnlyResult.mTotalSpace,
                            mAllJsonStructureResult.mFileSystemReadOnlyResult.mUsableSpace);
                    ViewSystemContent content = new ViewSystemContent(storageDetail, false);
                    mSystemContent.add(content);
                }
                break;

            case "ACCOUNT_LOCKBY_LOGIN_FAILURE":
                if (mAllJsonStructureResult.mAccountLockLoginResult != null) {

                    // Formats the user's email and the failure count. Only the sub-result itself
                    // is checked for null, not these fields.
                    String message = String.format(mContext.getResources().getString(R.string.Com_Notification_System_SenderType_AccountLockByLoginFailure_Message),
                            mAllJsonStructureResult.mAccountLockLoginResult.userEmail,
                            mAllJsonStructureResult.mAccountLockLoginResult.failurecount);

                    ViewSystemContent content = new ViewSystemContent(message, false);
                    mSystemContent.add(content);
                }
                break;

            case "ACCOUNT_LOCKBY_UNACTIVE":
                if (mAllJsonStructureResult.mAccountLockUnActiveResult != null) {
                    // Formats the locked account name and the number of days without login into
                    // the unactive-lock message.
                    String message = String.format(mContext.getResources().getString(R.string.Com_Notification_System_SenderType_AccountLockByUnactive_Message),
                            mAllJsonStructureResult.mAccountLockUnActiveResult.lockedAccountName,
                            mAllJsonStructureResult.mAccountLockUnActiveResult.unloginDays);
                    ViewSystemContent content = new ViewSystemContent(message, false);
                    mSystemContent.add(content);
                }
                break;

            case "NEW_ACCOUNT_CREATED":

                if (mAllJsonStructureResult.mNewAccountCreatedResult != null) {
                    // Admin account first, then the new account name, in the order the resource's
                    // placeholders expect.
                    String accountDetail = String.format(mContext.getString(R.string.Com_notification_system_sender_type_new_account_detail), mAllJsonStructureResult.mNewAccountCreatedResult.mAdminAccount,
                            mAllJsonStructureResult.mNewAccountCreatedResult.mNewAccountName);
                    ViewSystemContent content = new ViewSystemContent(accountDetail, false);
                    mSystemContent.add(content);
                }

                break;

            case "ACCOUNT_SET_TO_RESIGNED":

                if (mAllJsonStructureResult.mAccountSetToResignedResult != null) {
                    String detail = String.format(mContext.getString(R.string.Com_notification_system_sender_type_account_set_to_resigned_detail),
                            mAllJsonStructureResult.mAccountSetToResignedResult.mAdminAccount,
                            mAllJsonStructureResult.mAccountSetToResignedResult.mResignedAccountName);
                    ViewSystemContent content = new ViewSystemContent(detail, false);
                    mSystemContent.add(content);
                }

                break;

            case "ACCOUNT_SET_INHERITOR":

                if (mAllJsonStructureResult.mAccountSetInheritorResult != null) {
                    // Argument order must match the resource placeholders: admin account, then
                    // inheritor name, then original account name.
                    String detail = String.format(mContext.getString(R.string.Com_notification_system_sender_type_account_set_to_inheritor_detail),
                            mAllJsonStructureResult.mAccountSetInheritorResult.mAdminAccount,
                            mAllJsonStructureResult.mAccountSetInheritorResult.mInheritorName,
                            mAllJsonStructureResult.mAccountSetInheritorResult.mOriginalAccountName);
                    ViewSystemContent content = new ViewSystemContent(detail, false);
                    mSystemContent.add(content);
                }

                break;

            case "ACCOUNT_SUBORDINATE_CHANGED":

                if (mAllJsonStructureResult.mAccountSubordinateChangedResult != null) {
                    String detail = String.format(mContext.getString(R.string.Com_notification_system_sender_type_account_subordinate_changed_detail),
                            mAllJsonStructureResult.mAccountSubordinateChangedResult.mAdminAccount,
                            mAllJsonStructureResult.mAccountSubordinateChangedResult.mNewSubordinateName);
                    ViewSystemContent content = new ViewSystemContent(detail, false);
                    mSystemContent.add(content);
                }

                break;

            case "ACCOUNT_BOSS_CHANGED":
                if (mAllJsonStructureResult.mAccountBossChangedResult != null) {
                    // Same shape as the subordinate case: admin account, then the new boss name.
                    String detail = String.format(mContext.getString(R.string.Com_notification_system_sender_type_account_boss_changed_detail),
                            mAllJsonStructureResult.mAccountBossChangedResult.mAdminAccount,
                            mAllJsonStructureResult.mAccountBossChangedResult.mNewBossName);
                    ViewSystemContent content = new ViewSystemContent(detail, false);
                    mSystemContent.add(content);
                }

                break;

            case "SYSTEM_CRM_SETTINGS_CHANGED":
                if (mAllJsonStructureResult.mSystemCRMSettingsChangedResult != null) {
                    // getCRMString maps the code to a display name. An unrecognized code yields an
                    // empty string, so the message is still built, but with a blank CRM name.
                    String crmType = getCRMString(mContext, mAllJsonStructureResult.mSystemCRMSettingsChangedResult.mNewSystemCRM);
                    String detail = String.format(mContext.getString(R.string.Tip_Notification_CrmSettingsChanged_Open),
                            mAllJsonStructureResult.mSystemCRMSettingsChangedResult.mAdminAccount,
                            crmType);
                    ViewSystemContent content = new ViewSystemContent(detail, false);
                    mSystemContent.add(content);
                }

                break;

            case "SYSTEM_CRM_SETTINGS_REMOVED":

                if (mAllJsonStructureResult.mSystemCRMSettingsRemovedResult != null) {
                    String crmType = getCRMString(mContext, mAllJsonStructureResult.mSystemCRMSettingsRemovedResult.mSystemCRMSetting);
                    // Uses the removed setting's code with the close text. The open and close
                    // variants differ only in the resource and the source field.
                    String detail = String.format(mContext.getString(R.string.Tip_Notification_CrmSettingsChanged_Close),
                            mAllJsonStructureResult.mSystemCRMSettingsRemovedResult.mAdminAccount,
                            crmType);
                    ViewSystemContent content = new ViewSystemContent(detail, false);
                    mSystemContent.add(content);
                }
                break;

            case "SYSTEM_CONTACT_SERVER_SETTINGS_CHANGED":
                if (mAllJsonStructureResult.mSystemContactSettingsChangedResult != null) {
                    // The contact-server code goes through the same mapping as the CRM cases, so
                    // only the four known codes get a name.
                    String crmType = getCRMString(mContext, mAllJsonStructureResult.mSystemContactSettingsChangedResult.mNewSystemContact);
                    String detail = String.format(mContext.getString(R.string.Tip_Notification_ContactSettingsChanged_Open),
                            mAllJsonStructureResult.mSystemContactSettingsChangedResult.mAdminAccount,
                            crmType);
                    ViewSystemContent content = new ViewSystemContent(detail, false);
                    mSystemContent.add(content);
                }
                break;

            case "SYSTEM_CONTACT_SERVER_SETTINGS_REMOVED":

                if (mAllJsonStructureResult.mSystemContactSettingsRemovedResult != null) {
                    String crmType = getCRMString(mContext, mAllJsonStructureResult.mSystemContactSettingsRemovedResult.mSystemContactSetting);
                    String detail = String.format(mContext.getString(R.string.Tip_Notification_ContactSettingsChanged_Close),
                            mAllJsonStructureResult.mSystemContactSettingsRemovedResult.mAdminAccount,
                            crmType);
                    ViewSystemContent content = new ViewSystemContent(detail, false);
                    mSystemContent.add(content);
                }
                break;

            case "SYSTEM_DOMAIN_CHANGED":
                // Both domain cases read the same mMyCardResult field. Only the string resource
                // differs between the changed and removed texts.
                if (mAllJsonStructureResult.mMyCardResult != null) {
                    String detail = String.format(mContext.getString(R.string.Tip_Notification_MyCard_Open),
                            mAllJsonStructureResult.mMyCardResult.mAdminAccount);
                    ViewSystemContent content = new ViewSystemContent(detail, false);
                    mSystemContent.add(content);
                }
                break;

            case "SYSTEM_DOMAIN_REMOVED":
                if (mAllJsonStructureResult.mMyCardResult != null) {
                    // Shares mMyCardResult with the changed case and formats only the admin
                    // account.
                    String detail = String.format(mContext.getString(R.string.Tip_Notification_MyCard_Close),
                            mAllJsonStructureResult.mMyCardResult.mAdminAccount);
                    ViewSystemContent content = new ViewSystemContent(detail, false);
                    mSystemContent.add(content);
                }
                break;

            case "ACCOUNT_TEMPLATE_INVALIDATE":

                if (mAllJsonStructureResult.mSystemAccountTemplateResult != null) {

                    // A null or empty admin account selects the by-system text, which omits the
                    // admin and formats only the invalidated account name.
                    if (mAllJsonStructureResult.mSystemAccountTemplateResult.adminAccount != null && mAllJsonStructureResult.mSystemAccountTemplateResult.adminAccount.length() != 0) {
                        String detail = String.format(mContext.getResources().getString(R.string.Com_notification_system_sender_type_account_set_to_template_detail),
                                mAllJsonStructureResult.mSystemAccountTemplateResult.adminAccount,
                                mAllJsonStructureResult.mSystemAccountTemplateResult.templateInvalidateAccountName);
                        ViewSystemContent content = new ViewSystemContent(detail, false);
                        mSystemContent.add(content);
                    } else {

                        // The by-system resource takes a single argument, the invalidated account
                        // name.
                        String detail = String.format(mContext.getResources().getString(R.string.Com_notification_system_sender_type_account_set_to_template_detail_by_system),
                                mAllJsonStructureResult.mSystemAccountTemplateResult.templateInvalidateAccountName);
                        ViewSystemContent content = new ViewSystemContent(detail, false);
                        mSystemContent.add(content);
                    }
                }

                break;

            case "BACKUP_FAILED":

                // Starts empty and stays empty when the failure type is not one of those listed
                // below.
                String result = "";
                if (mAllJsonStructureResult.mSystemBackupResult != null) {

                    // A null failure type throws NullPointerException here. An unlisted type
                    // matches no case and leaves result empty.
                    switch (mAllJsonStructureResult.mSystemBackupResult.mBackupFailedType) {

                        case "UNKNOW_TYPE":
                            result = mContext.getString(R.string.Tip_Notification_System_Backup_UnknowType);
                            break;

                        case "INVALID_PATH":
                            result = mContext.getString(R.string.Tip_Notification_System_Backup_InvalidPath);
                            break;

                        case "BACKUP_STORAGE_SPACE_NOT_ENOUGH":
                            result = mContext.getString(R.string.Tip_Notification_System_Backup_StorageSpaceNotEnough);
                            break;

                        case "BACKUP_JOB_ALREAD_RUNNING":
                            result = mContext.getString(R.string.Tip_Notification_System_Backup_JobAlreadyRunning);
                            break;

                        case "UNSUPPORT_FILE_SYSTEM":
                            result = mContext.getString(R.string.Tip_Notification_System_Backup_NotSupportFileSystem);
                            break;

                        case "IMAGE_DATA_MIGRATION_JOB_RUNNING":
                            result = mContext.getString(R.string.Tip_Notification_System_Backup_Image_Migration);
                            break;
                    }

                    // Extra exception text is appended after a blank line. For example,
                    // INVALID_PATH with exception text X gives the invalid-path message, two
                    // newlines, then X. An unlisted type with X gives just the two newlines and X.
                    if (mAllJsonStructureResult.mSystemBackupResult.mUnknowTypeException != null && mAllJsonStructureResult.mSystemBackupResult.mUnknowTypeException.length() > 0) {
                        result = result + "\n\n";
                        result = result + mAllJsonStructureResult.mSystemBackupResult.mUnknowTypeException;
                    }

                    ViewSystemContent content = new ViewSystemContent(result, false);
                    mSystemContent.add(content);

                }
                break;

            case "LDAP_SYNC_AUTH_FAIL":
                // Added unconditionally, since no sub-result is needed, so this type always yields
                // exactly one row.
                String ldapFailedAD = mContext.getString(R.string.Tip_Notification_SyncFailed_ADServerConnectFailed_Content);
                // Declared directly in the switch block rather than in a nested block, so the name
                // content stays in scope for the later cases; those cases therefore use content2.
                ViewSystemContent content = new ViewSystemContent(ldapFailedAD, false);
                mSystemContent.add(content);
                break;

            case "LDAP_SYNC_FAIL":

                if (mAllJsonStructureResult.mSyncContactResult != null) {

                    // Starts from the limit message and appends each account name followed by a
                    // newline, with no separator before the first. For example, accounts a and b
                    // give the message, then a, newline, b, newline.
                    String result1 = mContext.getString(R.string.Tip_Notification_SyncFailed_OutOfAccountLimit);
                    // A null account list leaves just the base message.
                    if (mAllJsonStructureResult.mSyncContactResult.outOfCountAdAccounts != null) {
                        for (String outOfCountAdAccount : mAllJsonStructureResult.mSyncContactResult.outOfCountAdAccounts) {
                            result1 = result1 + (outOfCountAdAccount + "\n");
                        }
                    }

                    ViewSystemContent content2 = new ViewSystemContent(result1, false);
                    mSystemContent.add(content2);
                }
                break;

            // Braces give this and later cases their own scope, so each can declare its own
            // message and content2 locals.
            case "SUBSCRIPTION_DUPLICATE_SERVICE": {

                // Fixed text, added without checking any sub-result.
                String message = mContext.getResources().getString(R.string.Com_subscription_duplicate_service);
                ViewSystemContent content2 = new ViewSystemContent(message, false);
                mSystemContent.add(content2);
            }
            break;

            case "SUBSCRIPTION_LOST_CHECK": {
                if (mAllJsonStructureResult.mSystemLicenceResult != null) {
                    String message = String.format(mContext.getResources().getString(R.string.Com_subscription_lost_check), mAllJsonStructureResult.mSystemLicenceResult);
                    ViewSystemContent content2 = new ViewSystemContent(message, false);
                    mSystemContent.add(content2);
                }
            }
            break;

            case "GET_CRM_TOKEN_FAILED": {
                // Fixed text with no sub-result check, so this type always gives one row.
                String message = mContext.getString(R.string.Com_Notification_System_FailedToGetCrmToken);
                ViewSystemContent content2 = new ViewSystemContent(message, false);
                mSystemContent.add(content2);
            }
            break;

            case "CONTACT_EXPORTED":
            case "CONTACT_EXPORTED_TO_CONTACT_SERVER": {
                if (mAllJsonStructureResult.mContactExportedResult != null) {
                    // Builds two lines joined by a newline: the succeeded count, then the failed
                    // count. For example, 5 succeeded and 2 failed gives both lines, and since 2 >
                    // 0 the row is flagged for the next button. With 0 failed, the row is not
                    // flagged.
                    String message = String.format(mContext.getString(R.string.Com_Notification_System_AccountExportedSucceeded),
                            mAllJsonStructureResult.mContactExportedResult.mNumSucceeded) + "\n" +
                            String.format(mContext.getString(R.string.Com_Notification_System_AccountExportedFailed),
                                    mAllJsonStructureResult.mContactExportedResult.mFailedSize);

                    if (mAllJsonStructureResult.mContactExportedResult.mFailedSize > 0) {
                        ViewSystemContent content2 = new ViewSystemContent(message, true);
                        mSystemContent.add(content2);
                    } else {
                        ViewSystemContent content2 = new ViewSystemContent(message, false);
                        mSystemContent.add(content2);
                    }
                }
            }
            break;

            case "SYSTEM_MAINTENANCE": {
                if (mAllJsonStructureResult.mSystemMaintenanceResult != null) {
                    // Defaults to the unlock text and switches to the lock text only when the
                    // read-only status is true. Two newlines are appended either way.
                    String message = mContext.getString(R.string.Tip_Notification_System_Maintenance_ReadOnly_Unlock);
                    if (mAllJsonStructureResult.mSystemMaintenanceResult.mReadOnlyStatus) {
                        message = mContext.getString(R.string.Tip_Notification_System_Maintenance_ReadOnly_Lock);
                    }
                    message = message + "\n\n";
                    ViewSystemContent content2 = new ViewSystemContent(message, false);
                    mSystemContent.add(content2);
                }
            }
            break;

            case "LOGIN_WITH_UNBINDING_DEVICE": {
                if (mAllJsonStructureResult.mSystemUnbindingDeviceResult != null) {

                    // Three arguments in order: login account name, device name and device id.
                    String detail = String.format(mContext.getResources().getString(R.string.Tip_Notification_System_Login_With_Unbinding_Device),
                            mAllJsonStructureResult.mSystemUnbindingDeviceResult.loginAccountName,
                            mAllJsonStructureResult.mSystemUnbindingDeviceResult.deviceName,
                            mAllJsonStructureResult.mSystemUnbindingDeviceResult.deviceId);
                    ViewSystemContent content2 = new ViewSystemContent(detail, false);
                    mSystemContent.add(content2);

                }
            }
            break;

            case "ACCOUNT_USER_ROLE_CHANGE": {

                if (mAllJsonStructureResult.mAccountUserRoleChangeResult != null) {
                    String detail = "";

                    // A null role throws NullPointerException in this switch. A role outside the
                    // three listed leaves detail empty, yet a row is still added with that empty
                    // text.
                    switch (mAllJsonStructureResult.mAccountUserRoleChangeResult.mNewUserRole) {

                        case "ADMIN":
                            // The three role branches share one format string and differ only in
                            // the localized role name passed second.
                            detail = String.format(mContext.getString(R.string.Com_Notification_System_AccountUserRoleChange),
                                    mAllJsonStructureResult.mAccountUserRoleChangeResult.mAdminAccount, mContext.getString(R.string.Com_Admin));
                            break;

                        case "NORMAL_USER":
                            detail = String.format(mContext.getString(R.string.Com_Notification_System_AccountUserRoleChange),
                                    mAllJsonStructureResult.mAccountUserRoleChangeResult.mAdminAccount, mContext.getString(R.string.Com_NormalUser));
                            break;

                        case "READ_ONLY_USER":
                            detail = String.format(mContext.getString(R.string.Com_Notification_System_AccountUserRoleChange),
                                    mAllJsonStructureResult.mAccountUserRoleChangeResult.mAdminAccount, mContext.getString(R.string.Com_ReadOnlyUser));
                            break;
                    }

                    ViewSystemContent content2 = new ViewSystemContent(detail, false);
                    mSystemContent.add(content2);

                }
            }
            break;

            case "GLOBAL_SHARE_RULE_CHANGE": {

                if (mAllJsonStructureResult.mGlobalShareRuleChangeResult != null) {
                    String detail = "";

                    // Only ALL and BY_SETTING produce text. Any other rule still adds a row whose
                    // text is the empty string.
                    switch (mAllJsonStructureResult.mGlobalShareRuleChangeResult.mNewGlobalShareRule) {

                        case "ALL":
                            detail = String.format(mContext.getString(R.string.Com_notification_system_sender_type_all),
                                    mAllJsonStructureResult.mGlobalShareRuleChangeResult.mAdminAccount);
                            break;

                        case "BY_SETTING":
                            detail = String.format(mContext.getString(R.string.Com_notification_system_sender_type_by_setting),
                                    mAllJsonStructureResult.mGlobalShareRuleChangeResult.mAdminAccount);
                            break;
                    }

                    ViewSystemContent content2 = new ViewSystemContent(detail, false);
                    mSystemContent.add(content2);
                }
            }
            break;

            case "SEARCH_ENGINE_DISK_SPACE_INFO_CHANGED": {

                if (mAllJsonStructureResult.mSystemSearchEngineResult != null) {
                    // The flag alone picks the text: true gives the insufficient-space warning,
                    // false gives the initialization-success message. Neither message uses other
                    // fields.
                    if (mAllJsonStructureResult.mSystemSearchEngineResult.mDiskSpaceInsufficient) {
                        String message = mContext.getResources().getString(R.string.Tip_Notification_System_Search_StorageSpaceNotEnough);
                        ViewSystemContent content2 = new ViewSystemContent(message, false);
                        mSystemContent.add(content2);
                    } else {
                        String message = mContext.getResources().getString(R.string.Tip_Notification_System_Search_Initial_Success);
                        ViewSystemContent content2 = new ViewSystemContent(message, false);
                        mSystemContent.add(content2);
                    }
                }
            }
            break;

            case "CONTACT_SYNC_WITH_CONTACT_SERVER":
            case "CONTACT_SYNC_WITH_CRM":

                // Both sync types read the same exported-result structure that the export cases
                // use.
                if (mAllJsonStructureResult.mContactExportedResult != null) {
                    String autoExportSyncFailContent = "";
                    boolean RequestLimitExceed = false;

                    List<FailedExportedContact> contactList = new ArrayList<FailedExportedContact>();
                    // Copies the failed list into a new list before scanning. ArrayList.addAll
                    // throws NullPointerException if mFailedList is null, so a non-null list is
                    // required here.
                    contactList.addAll(mAllJsonStructureResult.mContactExportedResult.mFailedList);
                    boolean reachMaxinDB = false, reachMaxinOwner = false, reachMaxinPrivate = false;
                    // The first recognized failure reason decides the message
                    for (FailedExportedContact contact : contactList) {
                        // Contacts whose data fails StringUtil.isValid are skipped. Within one
                        // contact the checks run in the order written, so a string holding both
                        // the request-limit marker and a contact-limit marker counts as
                        // request-limit.
                        String requestException = contact.mData;
                        if (StringUtil.isValid(requestException)) {
                            if (requestException.contains("REQUEST_LIMIT_EXCEEDED")) {
                                RequestLimitExceed = true;
                                break;
                            } else if (requestException.contains("MAX_CONTACT_NUMBER_IN_DB_REACHED")) {
                                reachMaxinDB = true;
                                break;
                            } else if (requestException.contains("MAX_CONTACT_NUMBER_OWNING_REACHED")) {
                                reachMaxinOwner = true;
                                break;
                            } else if (requestException.contains("MAX_CONTACT_NUMBER_IN_PRIVATE_REACHED")) {
                                reachMaxinPrivate = true;
                                break;
                            }
                        }
                    }

                    // Because the loop breaks on the first match, at most one flag is true. The
                    // final else covers failures where no known marker was found, including an
                    // empty failed list.
                    if (RequestLimitExceed) {
                        autoExportSyncFailContent = mContext.getString(R.string.Com_Notification_System_AccountAutoExportRequestLimitExceed);
                        ViewSystemContent content2 = new ViewSystemContent(autoExportSyncFailContent, false);
                        mSystemContent.add(content2);
                    } else if (reachMaxinDB) {
                        // Limits and the user name come from stored preferences read while the
                        // adapter is constructed, not from the notification payload.
                        int serverMax = AppPreferenceManager.getInstance().getMaxContactCountServer(mContext);
                        autoExportSyncFailContent = String.format(mContext.getString(R.string.Com_notification_system_sender_type_max_contact_in_db),
                                serverMax);
                        ViewSystemContent content2 = new ViewSystemContent(autoExportSyncFailContent, false);
                        mSystemContent.add(content2);
                    } else if (reachMaxinOwner) {
                        // The owner and private branches both format the stored user name with the
                        // matching stored limit, in that order.
                        String userName = AppPreferenceManager.getInstance().getUserName(mContext);
                        int ownMax = AppPreferenceManager.getInstance().getMaxContactCountPublic(mContext);
                        autoExportSyncFailContent = String.format(mContext.getString(R.string.Com_notification_system_sender_type_max_contact_in_owner),
                                userName, ownMax);
                        ViewSystemContent content2 = new ViewSystemContent(autoExportSyncFailContent, false);
                        mSystemContent.add(content2);
                    } else if (reachMaxinPrivate) {
                        String userName = AppPreferenceManager.getInstance().getUserName(mContext);
                        int privateMax = AppPreferenceManager.getInstance().getMaxContactCountPrivate(mContext);
                        autoExportSyncFailContent = String.format(mContext.getString(R.string.Com_notification_system_sender_type_max_contact_in_private),
                                userName, privateMax);
                        ViewSystemContent content2 = new ViewSystemContent(autoExportSyncFailContent, false);
                        mSystemContent.add(content2);
                    } else {
                        // This fallback reports the failed count, and it is the only sync row
                        // flagged for the next button.
                        autoExportSyncFailContent = String.format(mContext.getString(R.string.Com_Notification_System_AccountAutoExportedFailed),
                                mAllJsonStructureResult.mContactExportedResult.mFailedSize);
                        ViewSystemContent content2 = new ViewSystemContent(autoExportSyncFailContent, true);
                        mSystemContent.add(content2);
                    }

                }

                break;

            // Unknown sender types add nothing, so the adapter has no rows.
            default:
                break;

        }

    }

    /**
     * Maps a CRM or contact-server code to its display name; despite its name, the parameter is
     * that code string. Four codes are known and any other returns an empty string. A null code
     * throws NullPointerException in the switch.
     */
    private String getCRMString(Context context, String mAllJsonStructureResult) {
        String crmType = "";
        switch (mAllJsonStructureResult) {
            case "SALESFORCE":
                crmType = context.getString(R.string.Com_Salesforce);
                break;
            case "EXCHANGE":
                crmType = context.getString(R.string.Com_MSExchange_Type);
                break;
            case "QCONTACTZ":
                crmType = context.getString(R.string.Com_QContactZ_Type);
                break;
            case "OFFICE365":
                crmType = context.getString(R.string.Com_MSOffice365_Type);
                break;
        }
        return crmType;
    }

    @Override
    public int getCount() {
        // Zero when checkType added nothing, in which case the list shows no rows.
        return mSystemContent.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the ViewSystemContent itself. ArrayList.get throws IndexOutOfBoundsException for
        // a position outside zero to count minus one.
        return mSystemContent.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id. This is enough here because no shown code changes the
        // row list after construction.
        return position;
    }

    /**
     * Binds one row. When a recycled view is passed in, its ViewTag is reused, so findViewById
     * runs only when a view is first inflated.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewTag viewTag;

        if (convertView == null) {
            // Inflated without a parent, so the layout root's parameters are not resolved against
            // the list. The ViewTag is attached to the view below for reuse.
            convertView = mInflater.inflate(R.layout.notice_system_content_adapter_layout, null);

            viewTag = new ViewTag((TextView) convertView.findViewById(R.id.textView_content),
                    (FrameLayout) convertView.findViewById(R.id.frameLayout_NextButton));

            convertView.setTag(viewTag);
        } else {
            // The cast relies on every recycled view having been created by this method and tagged
            // with a ViewTag.
            viewTag = (ViewTag) convertView.getTag();
        }
        Log.i("DebugTag20200605", "mAllJsonStructureResult.mSenderType=" + mAllJsonStructureResult.mSenderType);
        // The next button can show only when the sender type is one of the four export or sync
        // types and the row's flag is set. Every other case hides it.
        switch (mAllJsonStructureResult.mSenderType) {
            case "CONTACT_EXPORTED":
            case "CONTACT_EXPORTED_TO_CONTACT_SERVER":
            case "CONTACT_SYNC_WITH_CONTACT_SERVER":
            case "CONTACT_SYNC_WITH_CRM":
                // When the button is shown, its click listener is left as it is, because this
                // method never assigns one.
                if (mSystemContent.get(position).mIsNext) {
                    viewTag.mButtonNext.setVisibility(View.VISIBLE);
                } else {
                    // Hiding also clears any listener, because a recycled view may carry state
                    // from an earlier binding.
                    viewTag.mButtonNext.setVisibility(View.GONE);
                    viewTag.mButtonNext.setOnClickListener(null);
                }
                break;
            default:
                viewTag.mButtonNext.setVisibility(View.GONE);
                viewTag.mButtonNext.setOnClickListener(null);
                break;
        }
        // Keeps the text view itself from taking taps.
        viewTag.mSystemContentText.setClickable(false);
        // The text is set on every bind, replacing whatever a recycled view showed before.
        viewTag.mSystemContentText.setText(mSystemContent.get(position).mContentText);

        return convertView;
    }

    /**
     * Caches the two child views of a row layout. It is stored in the view's tag so recycled rows
     * skip the lookups.
     */
    public static class ViewTag {
        TextView mSystemContentText;
        FrameLayout mButtonNext;

        public ViewTag(TextView contentText, FrameLayout buttonNext) {
            mSystemContentText = contentText;
            mButtonNext = buttonNext;
        }
    }

}
