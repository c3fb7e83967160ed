/*
 * Builds the app's settings screen from R.xml.settings and keeps each preference's title, summary
 * and enabled state in step with the values held by AppPreferenceManager. Changes that need the
 * server run as background tasks, and changes that don't are saved directly. Nearly every task and
 * choice dialog reports back by posting a Message to mTaskHandler, whose switch on msg.what saves
 * values, redraws summaries and closes the shared wait dialog. mVersionTaskHandler serves only the
 * confirmed version check that leads to DeleteDatabaseTask. The activity, the preferences and both
 * progress dialogs are static fields, so the static nested dialog fragments and static helpers can
 * reach them.
 */
package com.zenvetia.bcr.worldcard.interfaces.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.activities.AccountManageActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.Office365OAuthActivity;
import com.zenvetia.bcr.worldcard.activities.QNAPLoginActivity;
import com.zenvetia.bcr.worldcard.activities.WebActivity;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.OtherAccountListTask;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.SetShareAccountTask;
import com.zenvetia.bcr.worldcard.interfaces.company.main.MultipleSelectedAccountFragment;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.bcr.worldcard.utilities.VersionUtil;
import com.zenvetia.contact.ContactLoginActivity;
import com.zenvetia.contact.ContactSettingActivity;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.ContactAuthToken;
import com.zenvetia.retrofit.models.UpdateContactServerTokenVo;
import com.zenvetia.retrofit.results.MessageResponseResult;
import com.zenvetia.retrofit.results.SystemContactServerResponseResult;
import com.zenvetia.retrofit.results.VersionInfoResponseResult;
import com.zenvetia.retrofit.task.GetOtherAccountTask;
import com.zenvetia.salesforce.SalesforceLoginActivity;
import com.zenvetia.salesforce.SalesforceSettingActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The lifecycle order matters here. onAttach stores mActivity before onCreate reads stored values
 * through it. onCreate binds every static preference field before onResume starts the
 * GetAllSettingTask chain, and before any mTaskHandler case touches those fields. The nested
 * listener classes are inner classes, so they see mTaskHandler and the fragment manager. The
 * public static dialog fragments can reach only the static fields, or the fragment handed to them
 * through setFragment or setHandler.
 */
public class SettingFragment extends PreferenceFragment {

    private static final String LOG_TAG = "WorldCardSetting";
    /**
     * A separate log tag for the trace lines of the contact login flow, which covers the
     * GET_CONTACT_SYSTEM_DONE and SET_OFFICE365_SYSTEM_DONE cases and SetOffice365SystemTask.
     * Those lines can then be filtered apart from the general LOG_TAG output.
     */
    private static final String TRACE_TAG = "Trace20191210";

    /**
     * These are request codes for startActivityForResult calls made from this fragment.
     * onActivityResult acts on REQUEST_CODE_OFFICE365_LOGIN. REQUEST_CODE_QNAP_LOGIN is only
     * passed when QNAPLoginActivity is started for the QCONTACTZ contact type, and its result is
     * not examined here.
     */
    private static final int REQUEST_CODE_OFFICE365_LOGIN = 854;
    private static final int REQUEST_CODE_QNAP_LOGIN = 855;

    /**
     * Set in onAttach and read by everything in this class that needs a Context or a window,
     * including the static helpers showQueryDialog and getItemLabels and the static dialog
     * fragments. Because it is static, it always refers to the most recently attached activity.
     */
    private static Activity mActivity;
    /**
     * The preference fields are static because the public static nested DialogFragment classes
     * can't reach instance fields. IndexFragment, NearbyContactsDistanceUnitFragment and
     * ExportAccountFragment write their summaries straight into these fields. Each field is bound
     * by findPreference in onCreate and stays null when the XML has no item with that key.
     */
    private static Preference mWesternNameOrderPreference;
    private static Preference mEasternNameOrderPreference;
    private static Preference mSortFieldPreference;
    private static Preference mIndexPreference;
    private static Preference mExportLangPreference;
    private static Preference mNearbyContactsDistanceUnitPreference;
    private static CheckBoxPreference mPhoneCountryCodePreference;
    private static CheckBoxPreference mShowNotePreference;
    private static CheckBoxPreference mShowEditorPreference;
    private static CheckBoxPreference mAutoSharePreference;
    private static Preference mShareAccountPreference;
    private static Preference mExportAccountPreference;
    private static Preference mSyncSettingPreference;
    private static Preference mCRMAccountPreference;
    private static Preference mCRMExportModePreference;
    private static Preference mContactAccountPreference;
    private static Preference mContactExportModePreference;
    private static CheckBoxPreference mSaveContactPreference;
    /**
     * Shared by every server round trip that mTaskHandler later closes. showQueryDialog builds it
     * again whenever its owner activity is not the current mActivity, and dismissQueryDialog
     * closes it only while it is showing.
     */
    private static ProgressDialog mQueryWaitDialog;    // 連線伺服器時的等待圖框
    /**
     * A second spinner, used only by the contact login path and the OFFICE365 token path through
     * showProgressDialog and dismissProgressDialog. It is a separate object from mQueryWaitDialog,
     * so closing one leaves the other as it was.
     */
    private static ProgressDialog mProgressDialog;

    /**
     * Receives the result of the second CompareVersionTask, the one started from the retry-sync
     * confirmation dialog. A non-negative code here goes straight to DeleteDatabaseTask, which
     * wipes the local card data and logs out. The first check reports to mTaskHandler instead, so
     * the user always confirms before anything is deleted.
     */
    private Handler mVersionTaskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CompareVersionTask.EXECUTE_TASK_DONE) {
                int errorCode = msg.arg1;
                // arg1 is CompareVersionTask.mErrorCode. It stays 0 unless one of the task's
                // failure branches set a code, and any value of 0 or more starts the wipe.
                if (errorCode >= 0) {
                    new DeleteDatabaseTask(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    };

    /**
     * Central dispatcher for results. A sender posts a Message whose what selects a case, arg1 and
     * arg2 carry codes or chosen positions, and obj carries a payload. The Handler is created
     * without a Looper argument, so it runs on the thread that built the fragment, and every case
     * can touch preferences and dialogs directly. Case labels must be distinct constants, so a new
     * done code must not equal any listed here, including WEST_NAME (0) and EAST_NAME (1).
     */
    private Handler mTaskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(LOG_TAG, String.format(Locale.US, "SettingFragment mTaskHandler: [%d] [%d] [%d] [%s]", msg.what, msg.arg1, msg.arg2, msg.obj));
            switch (msg.what) {
                // A choice from NameOrderFragment. arg1 is the chosen order (0 or 1) and what is
                // the name kind. Both are handed to SetNameOrderTask in that order. The
                // SetNameOrderTask.EXECUTE_TASK_DONE case below reads arg1 as the order and arg2
                // as the kind.
                case NameOrderFragment.WEST_NAME: {
                    showQueryDialog();
                    new SetNameOrderTask(mActivity, mTaskHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg.arg1, msg.what);
                }
                break;
                // The eastern kind takes the same path. The only difference is that what is 1,
                // which the done case reads back as a non-zero arg2.
                case NameOrderFragment.EAST_NAME: {
                    showQueryDialog();
                    new SetNameOrderTask(mActivity, mTaskHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msg.arg1, msg.what);
                }
                break;
                // msg.obj is the ArrayList of AccountInfoLess that MultipleSelectedAccountFragment
                // sends. A null list starts nothing.
                case MultipleSelectedAccountFragment.ACCOUNT_SELECTED_DONE: { // share accounts chosen
                    if (msg.obj != null) {
                        ArrayList<AccountInfoLess> guid = (ArrayList<AccountInfoLess>) msg.obj;
                        // The wait dialog stays up until the SetShareAccountTask.EXECUTE_TASK_DONE
                        // case closes it, whether or not that task succeeded.
                        showQueryDialog();
                        SetShareAccountTask task = new SetShareAccountTask();
                        task.setInit(mActivity, mTaskHandler);
                        task.execute(guid);
                    }
                }
                break;
                // arg2 == 0 (WEST_NAME) updates the western setting, and any other value updates
                // the eastern one. The stored value is read before the new one is saved, so the
                // broadcast and the summary change happen only when the order really changed. With
                // values limited to 0 and 1, an old value of 1 implies a new value of 0, hence the
                // west summary. Example: stored 1, chosen 0, so the broadcast is sent, the summary
                // becomes west, and then 0 is saved.
                case SetNameOrderTask.EXECUTE_TASK_DONE: { // name order saved
                    dismissQueryDialog();
                    if (msg.arg2 == 0) {
                        int check = AppPreferenceManager.getInstance().getWesternNameOrder(mActivity);
                        if (check != msg.arg1) {
                            Intent intent = new Intent();
                            // setPackage limits the update broadcast to receivers in this app's
                            // own package. The setting_update extra marks it as a settings change.
                            intent.setPackage(mActivity.getPackageName());
                            intent.setAction("com.zenvetia.wct.update");
                            intent.putExtra("com.zenvetia.wct.setting_update", true);
                            mActivity.sendBroadcast(intent);
                            if (check == 1) // East
                            {
                                mWesternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_west_summary);
                            } else // West
                            {
                                mWesternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_east_summary);
                            }
                        }
                        // Saved last, after the comparison above has used the old value. It is
                        // saved even when nothing changed.
                        AppPreferenceManager.getInstance().setWesternNameOrder(mActivity, msg.arg1);
                    } else {
                        // The eastern branch repeats the western steps against getEasternNameOrder
                        // and mEasternNameOrderPreference.
                        int check = AppPreferenceManager.getInstance().getEasternNameOrder(mActivity);
                        if (check != msg.arg1) {
                            Intent intent = new Intent();
                            intent.setPackage(mActivity.getPackageName());
                            intent.setAction("com.zenvetia.wct.update");
                            intent.putExtra("com.zenvetia.wct.setting_update", true);
                            mActivity.sendBroadcast(intent);
                            if (check == 1) // East
                            {
                                mEasternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_west_summary);
                            } else // West
                            {
                                mEasternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_east_summary);
                            }
                        }
                        AppPreferenceManager.getInstance().setEasternNameOrder(mActivity, msg.arg1);
                    }
                }
                break;
                // Only arg1 == 0 redraws the share summary from storage. Any other code just
                // closes the wait dialog.
                case SetShareAccountTask.EXECUTE_TASK_DONE: {
                    dismissQueryDialog();
                    if (msg.arg1 == 0) {
                        setAutoShareAccountUI();
                    }
                }
                break;

                // Nothing is stored unless both codes are non-negative and obj is present. In that
                // case arg1 == 1 turns auto-share on and obj, a set of account strings, becomes
                // the stored share list. The checkbox then follows arg1 when it is non-negative,
                // and otherwise falls back to the stored value. Because a click toggles only the
                // checkbox, this fallback undoes the user's toggle when the task fails.
                case SetAutoShareTask.EXECUTE_TASK_DONE: { // all settings loaded
                    dismissQueryDialog();
                    if (msg.arg1 >= 0 && msg.arg2 >= 0
                            && msg.obj != null) {
                        AppPreferenceManager.setAutoShareContact(mActivity, (msg.arg1 == 1) ? true : false);
                        Set<String> accountSet = (Set<String>) msg.obj;
                        AppPreferenceManager.getInstance().setShareAccount(mActivity, accountSet);
                        setAutoShareAccountUI();
                    }
                    if (mAutoSharePreference != null) {
                        if (msg.arg1 >= 0) {
                            mAutoSharePreference.setChecked(msg.arg1 == 1);
                        } else {
                            mAutoSharePreference.setChecked(AppPreferenceManager.getAutoShareContact(mActivity));
                        }
                    }
                }
                break;
                // Reply to the GetAllSettingTask started in onResume. Name-order summaries, share
                // items, CRM items and contact items are all redrawn from AppPreferenceManager.
                // With arg1 == 0 the wait dialog stays open while OtherAccountListTask runs with
                // 3, and the OtherAccountListTask.EXECUTE_TASK_DONE case closes it. Any other arg1
                // closes the dialog here.
                case GetAllSettingTask.TASK_GET_SETTING_AUTO_SHARE_DONE: {
                    if (AppPreferenceManager.getInstance().getWesternNameOrder(mActivity) == 0) {
                        mWesternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_west_summary);
                    } else {
                        mWesternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_east_summary);
                    }
                    if (AppPreferenceManager.getInstance().getEasternNameOrder(mActivity) == 0) {
                        mEasternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_west_summary);
                    } else {
                        mEasternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_east_summary);
                    }
                    setAutoShareAccountUI();
                    setCrmUI();
                    setContactUI();
                    if (msg.arg1 == 0) {
                        OtherAccountListTask task = new OtherAccountListTask();
                        task.setInit(mActivity, mTaskHandler, null, null, false, "");
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3);
                    } else {
                        dismissQueryDialog();
                    }
                }
                break;
                // Reply from GetAccountShareTargets, which is started by tapping the share account
                // item. When sharing is not set to ALL and a guid set is stored, the guids are
                // copied into a list and handed to OtherAccountListTask with 2, and the wait
                // dialog is left for that task's done message. Every other path closes the dialog
                // here.
                case GetAccountShareTargets.EXECUTE_TASK_DONE: { // share targets loaded
                    if (msg.arg1 == 0) {
                        setAutoShareAccountUI();

                        ArrayList<String> shareNewAccountList = new ArrayList<>();
                        Set<String> accountSet = AppPreferenceManager.getInstance().getShareAccountGuid(mActivity);
                        String globalShareRule = AppPreferenceManager.getInstance().getGlobalShareRule(mActivity);
                        boolean bShareToAll = false;
                        // isValid is checked first, so equals is never called on a null rule. Any
                        // rule other than exactly "ALL", in that case, means per-account sharing.
                        if (StringUtil.isValid(globalShareRule) && globalShareRule.equals("ALL")) {
                            bShareToAll = true;
                        }
                        if (accountSet != null && !bShareToAll) {
                            String[] accountKey = accountSet.toArray(new String[accountSet.size()]);
                            Collections.addAll(shareNewAccountList, accountKey);
                            OtherAccountListTask task = new OtherAccountListTask();
                            task.setInit(mActivity, mTaskHandler, null, shareNewAccountList, false, "");
                            task.execute(2);
                        } else {
                            dismissQueryDialog();
                        }
                    } else {
                        dismissQueryDialog();
                    }
                }
                break;
                // Ends both OtherAccountListTask chains, the one started after GetAllSettingTask
                // and the one started after GetAccountShareTargets. Its result is not otherwise
                // used here.
                case OtherAccountListTask.EXECUTE_TASK_DONE: {
                    dismissQueryDialog();
                }
                break;
                // Reply from LogoutContactTask, which is started from ContactLogoutFragment or
                // from the GET_CONTACT_SYSTEM_DONE case. It repeats the steps of setContactUI. The
                // title offers log in or log out depending on whether an account is stored, the
                // export-mode item stays on screen only while logged in, and the category title
                // gets the contact type in parentheses. A negative arg1 shows the matching error
                // text instead.
                case LogoutContactTask.TASK_CHANGE_SETTING_LOGOUT_CONTACT_DONE: { // contact setting loaded
                    dismissQueryDialog();
                    if (msg.arg1 >= 0) {
                        if (mContactAccountPreference != null) {
                            String account = AppPreferenceManager.getInstance().getUserContactAccount(mActivity);
                            if (StringUtil.isValid(account)) {
                                mContactAccountPreference.setTitle(R.string.Sync_Logout);
                                mContactAccountPreference.setSummary(account);
                            } else {
                                mContactAccountPreference.setTitle(R.string.Sync_Login);
                                mContactAccountPreference.setSummary("");
                            }
                            if (mContactExportModePreference != null) {
                                String strExportMode = AppPreferenceManager.getInstance().getUserContactExportMode(mActivity);
                                // Any mode string other than the three known ones is shown with
                                // the manual-export label.
                                switch (strExportMode) {
                                    case "MANUAL_EXPORT":
                                        mContactExportModePreference.setSummary(mActivity.getString(R.string.Menu_Export_manuully));
                                        break;
                                    case "AUTO_EXPORT":
                                        mContactExportModePreference.setSummary(mActivity.getString(R.string.Menu_Export_auto));
                                        break;
                                    case "AUTO_SYNC_CONTACT":
                                        mContactExportModePreference.setSummary(mActivity.getString(R.string.Menu_Auto_sync_to_contacts));
                                        break;
                                    default:
                                        mContactExportModePreference.setSummary(mActivity.getString(R.string.Menu_Export_manuully));
                                }
                                // addPreference and removePreference on the category keep the
                                // export-mode item visible only while a contact account is stored.
                                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("contact_settings_key");
                                if (StringUtil.isValid(account)) {
                                    preferenceCategory.addPreference(mContactExportModePreference);
                                } else {
                                    preferenceCategory.removePreference(mContactExportModePreference);
                                }

                                // The title is built fresh from the base label on every pass.
                                // Repeated replies therefore never stack suffixes, and a type not
                                // listed below leaves the plain label.
                                String strTitle = getResources().getString(R.string.Com_Contact);
                                String strSupportContactType = AppPreferenceManager.getInstance().getUserContactType(mActivity);
                                switch (strSupportContactType) {
                                    case "EXCHANGE":
                                        strTitle += "(" + getResources().getString(R.string.Com_MSExchange_Type) + ")";
                                        break;
                                    case "OFFICE365":
                                        strTitle += "(" + getResources().getString(R.string.Com_MSOffice365_Type) + ")";
                                        break;
                                    case "QCONTACTZ":
                                        strTitle += "(" + getResources().getString(R.string.Com_QContactZ_Type) + ")";
                                        break;
                                }
                                preferenceCategory.setTitle(strTitle);
                            }
                        }
                    } else {
                        String s = ErrorCodeUtil.queryErrorMessage(mActivity, msg.arg1);
                        Toast.makeText(mActivity, s, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                // Reply from LogoutCRMTask, started by CrmLogoutFragment. It follows the same
                // steps as setCrmUI, with two known export modes and no type suffix. A negative
                // arg1 shows the error text instead.
                case LogoutCRMTask.TASK_CHANGE_SETTING_LOGOUT_CRM_DONE: { // CRM setting loaded
                    dismissQueryDialog();
                    if (msg.arg1 >= 0) {
                        if (mCRMAccountPreference != null) {
                            String account = AppPreferenceManager.getInstance().getUserCRMAccount(mActivity);
                            if (StringUtil.isValid(account)) {
                                mCRMAccountPreference.setTitle(R.string.Sync_Logout);
                                mCRMAccountPreference.setSummary(account);
                            } else {
                                mCRMAccountPreference.setTitle(R.string.Sync_Login);
                                mCRMAccountPreference.setSummary("");
                            }
                            if (mCRMExportModePreference != null) {
                                String strExportMode = AppPreferenceManager.getInstance().getUserCRMExportMode(mActivity);
                                switch (strExportMode) {
                                    case "MANUAL_EXPORT":
                                        mCRMExportModePreference.setSummary(mActivity.getString(R.string.Menu_Export_manuully));
                                        break;
                                    case "AUTO_SYNC_CONTACT":
                                        mCRMExportModePreference.setSummary(mActivity.getString(R.string.Menu_Auto_sync_to_contacts));
                                        break;
                                    default:
                                        mCRMExportModePreference.setSummary(mActivity.getString(R.string.Menu_Export_manuully));
                                }

                                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("crm_settings_key");
                                if (StringUtil.isValid(account)) {
                                    preferenceCategory.addPreference(mCRMExportModePreference);
                                } else {
                                    preferenceCategory.removePreference(mCRMExportModePreference);
                                }
                            }
                        }
                    } else {
                        String s = ErrorCodeUtil.queryErrorMessage(mActivity, msg.arg1);
                        Toast.makeText(mActivity, s, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                // arg1 == 0 with arg2 == 1 closes the wait dialog and offers to open
                // AccountManageActivity. arg1 == 0 with any other arg2 keeps the dialog open and
                // sends the current auto-share checkbox state to SetAutoShareTask, whose done case
                // closes it. Any other arg1 closes the dialog and shows the network error.
                case GetOtherAccountTask.EXECUTE_TASK_DONE: {
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 1) {
                            dismissQueryDialog();
                            new AlertDialog.Builder(mActivity)
                                    .setCancelable(false)
                                    .setMessage(R.string.Com_Create_Account_Tip)
                                    .setPositiveButton(R.string.Com_Create_Account_Button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mActivity.startActivity(new Intent(mActivity, AccountManageActivity.class));
                                        }
                                    })
                                    .setNegativeButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            new SetAutoShareTask(mActivity, mTaskHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAutoSharePreference.isChecked());
                        }
                    } else {
                        dismissQueryDialog();
                        Toast.makeText(mActivity, com.zenvetia.bcr.worldcard.team.R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                // First CompareVersionTask result, from the retry_sync item. A non-negative code
                // asks the user to confirm. Confirming runs a second CompareVersionTask that
                // reports to mVersionTaskHandler, which then goes on to DeleteDatabaseTask. Cancel
                // does nothing. A negative code has already been shown as a toast by the task
                // itself.
                case CompareVersionTask.EXECUTE_TASK_DONE: {
                    if (msg.arg1 >= 0) {
                        new AlertDialog.Builder(mActivity)
                                .setCancelable(false)
                                .setMessage(R.string.Tip_AskRetrySyncOrNot)
                                .setPositiveButton(R.string.Data_RetrySync, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        CompareVersionTask task = new CompareVersionTask(mActivity, mVersionTaskHandler);
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                })
                                .setNegativeButton(com.zenvetia.bcr.worldcard.team.R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing
                                    }
                                })
                                .show();
                    }
                }
                break;
                // arg2 is the chosen sort field. The broadcast check comes before setSortField
                // because it needs the old value. Fields 4 and 5 show the create-time and
                // modify-time labels and disable the index item, field 1 shows company, and any
                // other value shows name and enables the index. Example: arg2 is 5 while 0 is
                // stored, so the broadcast is sent, the modify-time summary is shown, the index is
                // disabled and 5 is saved.
                case SetSortingOrderTask.EXECUTE_TASK_DONE: { // sort field saved
                    dismissQueryDialog();
                    if (AppPreferenceManager.getSortField(mActivity) != msg.arg2) {
                        Intent intent = new Intent();
                        intent.setPackage(mActivity.getPackageName());
                        intent.setAction("com.zenvetia.wct.update");
                        intent.putExtra("com.zenvetia.wct.setting_update", true);
                        mActivity.sendBroadcast(intent);
                    }
                    switch (msg.arg2) {
                        case 1:
                            mSortFieldPreference.setSummary(R.string.Menu_sort_field_company);
                            mIndexPreference.setEnabled(true);
                            break;
                        case 4:
                            mSortFieldPreference.setSummary(R.string.Menu_sort_field_create_time);
                            mIndexPreference.setEnabled(false);
                            break;
                        case 5:
                            mSortFieldPreference.setSummary(R.string.Menu_sort_field_modify_time);
                            mIndexPreference.setEnabled(false);
                            break;
                        default:
                            mSortFieldPreference.setSummary(R.string.Menu_sort_field_name);
                            mIndexPreference.setEnabled(true);
                            break;
                    }
                    AppPreferenceManager.setSortField(mActivity, msg.arg2);
                }
                break;
                // arg1 is saved as the export language and also picks the summary: 0 is both, 1 is
                // gb and 2 is big5. Any other value is still saved but leaves the summary as it
                // was.
                case SetIdentificationResultTask.EXECUTE_TASK_DONE: { // export language saved
                    dismissQueryDialog();
                    AppPreferenceManager.getInstance().setExportLang(mActivity, msg.arg1);
                    if (mExportLangPreference != null) {
                        switch (msg.arg1) {
                            case 0:
                                mExportLangPreference.setSummary(R.string.Menu_translate_lang_both_summary);
                                break;
                            case 1:
                                mExportLangPreference.setSummary(R.string.Menu_translate_lang_gb_summary);
                                break;
                            case 2:
                                mExportLangPreference.setSummary(R.string.Menu_translate_lang_big5_summary);
                                break;
                        }
                    }
                }
                break;

                // Posted directly by SyncSettingFragment, with no task in between. arg1 is the
                // chosen list position. It is stored as the sync method and used as an index into
                // SYNC_METHOD_ARRAY for the summary, so list positions and stored values share one
                // numbering.
                case SyncSettingFragment.EXECUTE_TASK_DONE: {
                    String[] items = getResources().getStringArray(R.array.SYNC_METHOD_ARRAY);
                    AppPreferenceManager.getInstance().setSyncMethod(mActivity, msg.arg1);
                    String summary = items[msg.arg1];
                    mSyncSettingPreference.setSummary(summary);
                }
                break;

                // Reply from GetContactSystemTask; an arg1 of 0, 1 or 2 means a contact type was
                // saved. If a contact account is already stored, LogoutContactTask runs. Otherwise
                // the login screen for the saved type starts for a result on this fragment:
                // EXCHANGE opens ContactLoginActivity, OFFICE365 opens Office365OAuthActivity and
                // QCONTACTZ opens QNAPLoginActivity. Any other type starts nothing.
                case GetContactSystemTask.GET_CONTACT_SYSTEM_DONE: {
                    Log.i(TRACE_TAG, "onPreferenceClick start");
                    if (msg.arg1 >= 0) {
                        String userContactAccount = AppPreferenceManager.getInstance().getUserContactAccount(mActivity);
                        Log.i(TRACE_TAG, "onPreferenceClick userContactAccount=" + userContactAccount);
                        if (StringUtil.isValid(userContactAccount)) {
                            showQueryDialog();
                            LogoutContactTask task = new LogoutContactTask();
                            task.setInit(mActivity, mTaskHandler);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {// 走各類型的OAUTH2 流程

                            // Closes the spinner shown by ContactAccountOnPreferenceClickListener
                            // before a login activity takes over the screen.
                            dismissProgressDialog();

                            String contactType = AppPreferenceManager.getInstance().getUserContactType(mActivity);
                            switch (contactType) {
                                case "EXCHANGE":
                                    startActivityForResult(new Intent(mActivity, ContactLoginActivity.class), ContactLoginActivity.REQUEST_CODE_CONTACT_LOGIN);
                                    break;
                                case "OFFICE365":
                                    startActivityForResult(new Intent(mActivity, Office365OAuthActivity.class), REQUEST_CODE_OFFICE365_LOGIN);
                                    break;
                                case "QCONTACTZ":
                                    startActivityForResult(new Intent(mActivity, QNAPLoginActivity.class), REQUEST_CODE_QNAP_LOGIN);
                                    break;
                            }
                        }
                    }
                    Log.i(TRACE_TAG, "onPreferenceClick end");
                }
                break;

                // Reply from SetOffice365SystemTask after the server accepted the tokens. obj is
                // the account name. It is stored as the contact account with MANUAL_EXPORT as its
                // mode, and setContactUI then shows the logged-in state with the export-mode item.
                case SetOffice365SystemTask.SET_OFFICE365_SYSTEM_DONE: {
                    Log.i(TRACE_TAG, "SET_OFFICE365_SYSTEM_DONE start");
                    dismissProgressDialog();
                    if (msg.arg1 == 0) {
                        AppPreferenceManager.getInstance().setUserContactAccount(mActivity, (String) msg.obj);
                        AppPreferenceManager.getInstance().setUserContactExportMode(mActivity, "MANUAL_EXPORT");
                        setContactUI();
                    }
                    Log.i(TRACE_TAG, "SET_OFFICE365_SYSTEM_DONE end");
                }
                break;
            }
        }
    };

    /**
     * Closes the shared wait dialog only while it is showing and the activity is not finishing. An
     * IllegalArgumentException from dismiss is printed instead of thrown, so a reply that arrives
     * after the window went away does not crash the screen.
     */
    private void dismissQueryDialog() {
        if (mQueryWaitDialog != null && mQueryWaitDialog.isShowing() && !mActivity.isFinishing()) {
            try {
                mQueryWaitDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws the contact login item, the contact export-mode item and the contact category title
     * from stored values. It is called from onResume, from the GetAllSettingTask reply and after
     * an OFFICE365 login. With no stored account, the item offers log in with an empty summary and
     * the export-mode item is taken off the screen.
     */
    public void setContactUI() {
        if (mContactAccountPreference != null) {
            String account = AppPreferenceManager.getInstance().getUserContactAccount(mActivity);
            if (StringUtil.isValid(account)) {
                mContactAccountPreference.setTitle(R.string.Sync_Logout);
                mContactAccountPreference.setSummary(account);
            } else {
                mContactAccountPreference.setTitle(R.string.Sync_Login);
                mContactAccountPreference.setSummary("");
            }
            if (mContactExportModePreference != null) {
                String strExportMode = AppPreferenceManager.getInstance().getUserContactExportMode(mActivity);
                // Modes outside the three known strings are shown as manual export.
                switch (strExportMode) {
                    case "MANUAL_EXPORT":
                        mContactExportModePreference.setSummary(mActivity.getString(R.string.Menu_Export_manuully));
                        break;
                    case "AUTO_EXPORT":
                        mContactExportModePreference.setSummary(mActivity.getString(R.string.Menu_Export_auto));
                        break;
                    case "AUTO_SYNC_CONTACT":
                        mContactExportModePreference.setSummary(mActivity.getString(R.string.Menu_Auto_sync_to_contacts));
                        break;
                    default:
                        mContactExportModePreference.setSummary(mActivity.getString(R.string.Menu_Export_manuully));
                }

                // The category is looked up on each call because the export-mode item is added to
                // and removed from it. The title is rebuilt from the base label, for example the
                // contact label plus "(" plus the type label plus ")", so repeated calls never
                // stack suffixes.
                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("contact_settings_key");
                if (StringUtil.isValid(account)) {
                    preferenceCategory.addPreference(mContactExportModePreference);
                } else {
                    preferenceCategory.removePreference(mContactExportModePreference);
                }

                String strTitle = mActivity.getString(R.string.Com_Contact);
                String strSupportContactType = AppPreferenceManager.getInstance().getUserContactType(mActivity);
                switch (strSupportContactType) {
                    case "EXCHANGE":
                        strTitle += "(" + mActivity.getString(R.string.Com_MSExchange_Type) + ")";
                        break;
                    case "OFFICE365":
                        strTitle += "(" + mActivity.getString(R.string.Com_MSOffice365_Type) + ")";
                        break;
                    case "QCONTACTZ":
                        strTitle += "(" + mActivity.getString(R.string.Com_QContactZ_Type) + ")";
                        break;
                }
                preferenceCategory.setTitle(strTitle);
            }
        }
    }

    /**
     * Same pattern as setContactUI for the CRM category, using the stored CRM account and export
     * mode. Only MANUAL_EXPORT and AUTO_SYNC_CONTACT are known; other modes show manual, and the
     * category title is left alone.
     */
    private void setCrmUI() {
        if (mCRMAccountPreference != null) {
            String account = AppPreferenceManager.getInstance().getUserCRMAccount(mActivity);
            if (StringUtil.isValid(account)) {
                mCRMAccountPreference.setTitle(R.string.Sync_Logout);
                mCRMAccountPreference.setSummary(account);
            } else {
                mCRMAccountPreference.setTitle(R.string.Sync_Login);
                mCRMAccountPreference.setSummary("");
            }
            if (mCRMExportModePreference != null) {
                String strExportMode = AppPreferenceManager.getInstance().getUserCRMExportMode(mActivity);
                switch (strExportMode) {
                    case "MANUAL_EXPORT":
                        mCRMExportModePreference.setSummary(mActivity.getString(R.string.Menu_Export_manuully));
                        break;
                    case "AUTO_SYNC_CONTACT":
                        mCRMExportModePreference.setSummary(mActivity.getString(R.string.Menu_Auto_sync_to_contacts));
                        break;
                    default:
                        mCRMExportModePreference.setSummary(mActivity.getString(R.string.Menu_Export_manuully));
                }

                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("crm_settings_key");
                if (StringUtil.isValid(account)) {
                    preferenceCategory.addPreference(mCRMExportModePreference);
                } else {
                    preferenceCategory.removePreference(mCRMExportModePreference);
                }
            }
        }
    }

    /**
     * Works out the share summary and the state of both share items. With the rule ALL, the
     * summary is the global-rule label, the auto-share checkbox leaves the screen, and the share
     * account item is disabled with no click listener. Otherwise the summary joins the stored
     * accounts with ", ". Example: a set holding a and b gives "a, b" in the set's iteration
     * order, and a null or empty set gives "".
     */
    private void setAutoShareAccountUI() {
        String globalShareRule = AppPreferenceManager.getInstance().getGlobalShareRule(mActivity);
        boolean bShareToAll = false;
        if (StringUtil.isValid(globalShareRule) && globalShareRule.equals("ALL")) {
            bShareToAll = true;
        }
        String accountStr;
        if (bShareToAll) {
            accountStr = mActivity.getResources().getString(R.string.Com_GlobalShareRuleAll);
        } else {
            Set<String> set = AppPreferenceManager.getInstance().getShareAccount(mActivity);
            accountStr = "";
            if (set != null) {
                String[] list = set.toArray(new String[set.size()]);
                for (int i = 0; i < list.length; ++i) {
                    String account = list[i];
                    if (i > 0) {
                        accountStr += ", ";
                    }
                    accountStr += account;
                }
            }
        }
        if (mAutoSharePreference != null) {
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("share_settings_key");
            // findPreference only finds items still attached to the screen, so null here means the
            // checkbox was removed earlier. The two checks keep it from being removed twice or
            // added twice.
            CheckBoxPreference foundPreference = (CheckBoxPreference) findPreference("main_setting_auto_share_key");
            if (bShareToAll) {
                if (foundPreference != null) {
                    preferenceCategory.removePreference(mAutoSharePreference);
                }
            } else {
                if (foundPreference == null) {
                    preferenceCategory.addPreference(mAutoSharePreference);
                }
            }
            // The field still refers to the checkbox while it is off screen, so its checked and
            // enabled state is kept current for when it is added back.
            mAutoSharePreference.setChecked(AppPreferenceManager.getAutoShareContact(mActivity));
            mAutoSharePreference.setEnabled(!bShareToAll);
        }
        if (mShareAccountPreference != null) {
            // The share account item is clickable only when auto-share is on and the rule is not
            // ALL. In every other case its listener is cleared and the item is disabled.
            boolean bAutoShareEnabled = AppPreferenceManager.getAutoShareContact(mActivity);
            if (!bShareToAll && bAutoShareEnabled) {
                mShareAccountPreference.setOnPreferenceClickListener(new ShareAccountOnPreferenceClickListener());
            } else {
                bAutoShareEnabled = false;
                mShareAccountPreference.setOnPreferenceClickListener(null);
            }
            mShareAccountPreference.setEnabled(bAutoShareEnabled);
            mShareAccountPreference.setSummary(accountStr);
        }
    }

    /**
     * Stores the activity in the static mActivity before onCreate runs, so every later static
     * helper, dialog fragment and task uses the attached activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Inflates R.xml.settings, binds each preference to its static field, shows the stored value
     * as its summary and attaches the click listener. Items absent from the XML are skipped by the
     * null checks. Values that depend on the server are refreshed afterwards by onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        mWesternNameOrderPreference = findPreference("operating_index_name_key");
        if (mWesternNameOrderPreference != null) {
            // A stored order of 0 shows the west summary, and any other value shows the east
            // summary. The same rule is used in the GetAllSettingTask reply.
            if (AppPreferenceManager.getInstance().getWesternNameOrder(mActivity) == 0) {
                mWesternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_west_summary);
            } else {
                mWesternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_east_summary);
            }
            mWesternNameOrderPreference.setOnPreferenceClickListener(new OrderWestNameOnPreferenceClickListener());
        }
        mEasternNameOrderPreference = findPreference("operating_index_east_name_key");
        if (mEasternNameOrderPreference != null) {
            if (AppPreferenceManager.getInstance().getEasternNameOrder(mActivity) == 0) {
                mEasternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_west_summary);
            } else {
                mEasternNameOrderPreference.setSummary(R.string.Menu_contact_name_order_east_summary);
            }
            mEasternNameOrderPreference.setOnPreferenceClickListener(new OrderEastNameOnPreferenceClickListener());
        }

        mSortFieldPreference = findPreference("operating_sortby_key");
        if (mSortFieldPreference != null) {
            // Sort fields 0, 1, 4 and 5 have summaries. Any other stored value leaves the summary
            // from the XML.
            switch (AppPreferenceManager.getSortField(mActivity)) {
                case 0:
                    mSortFieldPreference.setSummary(R.string.Menu_sort_field_name);
                    break;
                case 1:
                    mSortFieldPreference.setSummary(R.string.Menu_sort_field_company);
                    break;
                case 4:
                    mSortFieldPreference.setSummary(R.string.Menu_sort_field_create_time);
                    break;
                case 5:
                    mSortFieldPreference.setSummary(R.string.Menu_sort_field_modify_time);
                    break;
            }
            mSortFieldPreference.setOnPreferenceClickListener(new SortFieldOnPreferenceClickListener());
        }
        mIndexPreference = findPreference("operating_index_key");
        if (mIndexPreference != null) {
            // The stored index mode picks the label. 5 and any unknown value fall back to English,
            // the same default that transOrder2Index produces for list position 0.
            switch (AppPreferenceManager.getIndexMode(mActivity)) {
                case 0:
                    mIndexPreference.setSummary(R.string.Menu_index_mode_hanpin_summary);
                    break;
                case 1:
                    mIndexPreference.setSummary(R.string.Menu_index_mode_zhuyin_summary);
                    break;
                case 2:
                    mIndexPreference.setSummary(R.string.Menu_index_mode_stroke_summary);
                    break;
                case 3:
                    mIndexPreference.setSummary(R.string.Menu_setting_index_mode_japanese_summary);
                    break;
                case 4:
                    mIndexPreference.setSummary(R.string.Menu_setting_index_mode_korean_summary);
                    break;
                case 6:
                    mIndexPreference.setSummary(R.string.Menu_index_mode_thai_summary);
                    break;
                case 7:
                    mIndexPreference.setSummary(R.string.Menu_index_mode_sweden_summary);
                    break;
                default:
                    mIndexPreference.setSummary(R.string.Menu_index_mode_english_summary);
                    break;
            }
            mIndexPreference.setOnPreferenceClickListener(new IndexOnPreferenceClickListener());
        }

        // Index is not used when sorting by creation or modification time
        switch (AppPreferenceManager.getSortField(mActivity)) {
            case 4:
                mIndexPreference.setEnabled(false);
                break;
            case 5:
                mIndexPreference.setEnabled(false);
                break;
            default:
                break;
        }

        // The phone-format checkbox is a local variable, because only its own listener needs it.
        // The same variable is reused further down for the dock checkbox.
        CheckBoxPreference preference = (CheckBoxPreference) findPreference("phone_format_key");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new PhoneNumberFormatOnPreferenceClickListener());
            preference.setChecked(AppPreferenceManager.getAutoPhoneFormatValue(mActivity));
        }
        mPhoneCountryCodePreference = (CheckBoxPreference) findPreference("phone_country_code_key");
        if (mPhoneCountryCodePreference != null) {
            mPhoneCountryCodePreference.setOnPreferenceClickListener(new PhoneCountryCodeOnPreferenceClickListener());
            mPhoneCountryCodePreference.setChecked(AppPreferenceManager.getAutoPhoneCountryCodeValue(mActivity));
            // The country code option can be changed only while phone formatting is on.
            mPhoneCountryCodePreference.setEnabled(AppPreferenceManager.getAutoPhoneFormatValue(mActivity));
        }
        mShowEditorPreference = (CheckBoxPreference) findPreference("show_editor_key");
        if (mShowEditorPreference != null) {
            mShowEditorPreference.setOnPreferenceClickListener(new ShowEditorOnPreferenceClickListener());
            mShowEditorPreference.setChecked(AppPreferenceManager.getShowEditor(mActivity));
        }
        mShowNotePreference = (CheckBoxPreference) findPreference("show_note_key");
        if (mShowNotePreference != null) {
            mShowNotePreference.setOnPreferenceClickListener(new ShowNoteOnPreferenceClickListener());
            mShowNotePreference.setChecked(AppPreferenceManager.getShowNote(mActivity));
        }
        mExportLangPreference = findPreference("export_chinese_as_key");
        if (mExportLangPreference != null) {

            // Export language 0, 1 and 2 have summaries. Other values leave the summary from the
            // XML.
            switch (AppPreferenceManager.getInstance().getExportLang(mActivity)) {
                case 0:
                    mExportLangPreference.setSummary(R.string.Menu_translate_lang_both_summary);
                    break;
                case 1:
                    mExportLangPreference.setSummary(R.string.Menu_translate_lang_gb_summary);
                    break;
                case 2:
                    mExportLangPreference.setSummary(R.string.Menu_translate_lang_big5_summary);
                    break;
            }
            mExportLangPreference.setOnPreferenceClickListener(new ExportLangOnPreferenceClickListener());
        }

        mNearbyContactsDistanceUnitPreference = findPreference("nearby_contacts_distance_unit");
        if (mNearbyContactsDistanceUnitPreference != null) {
            // Unit 0 shows miles and 1 shows kilometres, the same positions
            // NearbyContactsDistanceUnitFragment uses.
            switch (AppPreferenceManager.getInstance().getNearbyContactsDistanceUnit(mActivity)) {
                case 0:
                    mNearbyContactsDistanceUnitPreference.setSummary(R.string.Menu_nearby_contacts_distance_unit_summary_mi);
                    break;
                case 1:
                    mNearbyContactsDistanceUnitPreference.setSummary(R.string.Menu_nearby_contacts_distance_unit_summary_km);
                    break;
            }
            mNearbyContactsDistanceUnitPreference.setOnPreferenceClickListener(new NearbyContactsDistanceUnitOnPreferenceClickListener());
        }

        boolean isTablet = VersionManager.isTablet(mActivity);
        // Tablets lose the whole dock category. findPreference then returns null for the dock
        // checkbox below, so it gets no listener.
        if (isTablet) {
            Preference dockCatg = getPreferenceScreen().findPreference("dock_settings_key");

            // Remove Dock setting on Tablet.
            getPreferenceScreen().removePreference(dockCatg);
        }

        preference = (CheckBoxPreference) findPreference("main_setting_dock_mode_key");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new PhonekitModeOnPreferenceClickListener());
            preference.setChecked(AppPreferenceManager.getPhonekitModeValue(mActivity));
        }

        mAutoSharePreference = (CheckBoxPreference) findPreference("main_setting_auto_share_key");
        if (mAutoSharePreference != null) {
            mAutoSharePreference.setOnPreferenceClickListener(new AutoShareOnPreferenceClickListener());
            mAutoSharePreference.setChecked(AppPreferenceManager.getAutoShareContact(mActivity));
        }

        mShareAccountPreference = findPreference("main_setting_share_account_key");
        if (mShareAccountPreference != null) {
            // This comma-joined summary is replaced right after by setAutoShareAccountUI, which
            // joins with ", " and takes the ALL rule into account.
            Set<String> accountSet = AppPreferenceManager.getInstance().getShareAccount(mActivity);
            String account = "";
            if (accountSet != null) {
                String[] list = accountSet.toArray(new String[accountSet.size()]);
                for (String acc : list) {
                    account += acc + ",";
                }
                if (account.length() > 0) {
                    account = account.substring(0, account.length() - 1);
                }
            }
            mShareAccountPreference.setOnPreferenceClickListener(new ShareAccountOnPreferenceClickListener());
            mShareAccountPreference.setSummary(account);
            mShareAccountPreference.setEnabled(AppPreferenceManager.getAutoShareContact(mActivity));
        }
        // Runs once with the stored values now. The GetAllSettingTask reply runs it again after
        // onResume with fresh values.
        setAutoShareAccountUI();
        mSyncSettingPreference = findPreference("main_setting_sync_method_key");
        if (mSyncSettingPreference != null) {
            String[] items = mActivity.getResources().getStringArray(R.array.SYNC_METHOD_ARRAY);
            int syncMethod = AppPreferenceManager.getInstance().getSyncMethod(mActivity);
            // syncMethod is used as an index into SYNC_METHOD_ARRAY, so the stored value must lie
            // between 0 and the array length minus one.
            mSyncSettingPreference.setSummary(items[syncMethod]);
            mSyncSettingPreference.setOnPreferenceClickListener(new SyncSettingOnPreferenceClickListener());
        }

        // The CRM and contact items only get their listeners here. Their titles and summaries are
        // set by setCrmUI and setContactUI, which onResume calls.
        mCRMAccountPreference = findPreference("main_setting_crm_account_key");
        if (mCRMAccountPreference != null) {
            mCRMAccountPreference.setOnPreferenceClickListener(new CRMAccountOnPreferenceClickListener());
        }
        mCRMExportModePreference = findPreference("main_setting_crm_export_mode_key");
        if (mCRMExportModePreference != null) {
            mCRMExportModePreference.setOnPreferenceClickListener(new CRMExportModeOnPreferenceClickListener());
        }

        mContactAccountPreference = findPreference("main_setting_contact_account_key");
        if (mContactAccountPreference != null) {
            mContactAccountPreference.setOnPreferenceClickListener(new ContactAccountOnPreferenceClickListener());
        }
        mContactExportModePreference = findPreference("main_setting_contact_export_mode_key");
        if (mContactExportModePreference != null) {
            // compareToIgnoreCase matches QCONTACTZ in any letter case. A null type gets the
            // general export-mode title.
            String strSupportContactType = AppPreferenceManager.getInstance().getUserContactType(mActivity);
            if (strSupportContactType != null && strSupportContactType.compareToIgnoreCase("QCONTACTZ") == 0) {
                mContactExportModePreference.setTitle(R.string.Menu_qcontactz_export_mode_title);
            } else {
                mContactExportModePreference.setTitle(R.string.Menu_contact_export_mode_title);
            }
            mContactExportModePreference.setOnPreferenceClickListener(new ContactExportModeOnPreferenceClickListener());
        }

        mSaveContactPreference = (CheckBoxPreference) findPreference("export_contact_check_key");
        if (mSaveContactPreference != null) {
            mSaveContactPreference.setOnPreferenceClickListener(new SaveContactOnPreferenceClickListener());
            mSaveContactPreference.setChecked(AppPreferenceManager.getExportToContact(mActivity));
            // Without export ability, the option is forced off both on screen and in storage. The
            // export account item below then reads false and starts disabled.
            if (!AppPreferenceManager.getInstance().getUserExportAbility(mActivity)) {
                mSaveContactPreference.setEnabled(false);
                AppPreferenceManager.setExportToContact(mActivity, false);
                mSaveContactPreference.setChecked(false);
            }
        }

        mExportAccountPreference = findPreference("export_contact_category_key");
        if (mExportAccountPreference != null) {
            mExportAccountPreference.setOnPreferenceClickListener(new ExportAccountOnPreferenceClickListener());
            mExportAccountPreference.setEnabled(AppPreferenceManager.getExportToContact(mActivity));
            String accountName = AppPreferenceManager.getInstance().getTargetAccountName(mActivity);
            // An empty account name stands for the phone's local contacts, and the local category
            // ID stands for all contacts. ExportAccountFragment saves an empty name when group 0
            // is chosen.
            if (accountName.length() == 0) {
                accountName = mActivity.getString(R.string.Com_PhoneContacts);
            }
            String accountCategory = AppPreferenceManager.getInstance().getTargetAccountCategory(mActivity);
            if (AppPreferenceManager.getInstance().getTargetAccountCategoryID(mActivity).longValue() == GroupDefs.LOCAL_CATEGORY_INDEX) {
                accountCategory = mActivity.getString(R.string.Com_AllContacts);
            }
            mExportAccountPreference.setTitle(accountName);
            mExportAccountPreference.setSummary(accountCategory);
        }

        Preference versionPreference = findPreference("retry_sync");
        if (versionPreference != null) {
            // retry_sync runs CompareVersionTask only when a network is connected. Its result goes
            // to mTaskHandler, which asks for confirmation before anything is deleted.
            versionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    if (NetworkUtil.isConnected(mActivity)) {
                        CompareVersionTask task = new CompareVersionTask(mActivity, mTaskHandler);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            });
        }
        Preference appHelpPref = findPreference("app_help_key");
        if (appHelpPref != null) {
            // The help page opens in WebActivity only when a network is connected; otherwise only
            // a toast is shown.
            appHelpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    if (NetworkUtil.isConnected(mActivity)) {
                        Intent intent = new Intent(mActivity, WebActivity.class);
                        mActivity.startActivity(intent);
                    } else {
                        Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            });
        }
        Preference appAboutPref = findPreference("app_about_key");
        if (appAboutPref != null) {
            // Shows AboutPlayFragment under the tag "play".
            appAboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    DialogFragment mAboutFragment = new AboutPlayFragment();
                    mAboutFragment.show(getFragmentManager(), "play");
                    return false;
                }
            });
        }
    }

    /**
     * Each time the screen returns, the CRM and contact items are redrawn from stored values at
     * once. Then the wait dialog is shown and GetAllSettingTask runs. Its reply in mTaskHandler
     * refreshes the remaining items and closes the dialog, possibly after OtherAccountListTask has
     * also finished.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "SettingFragment onResume");
        setCrmUI();
        setContactUI();
        showQueryDialog();
        GetAllSettingTask task = new GetAllSettingTask();
        task.setInit(mActivity, mTaskHandler);
        task.execute();
    }

    /**
     * Removes the list padding and draws a 1-pixel divider in a fixed colour between rows. super
     * may return null, hence the check before the list is looked up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            ListView list = (ListView) view.findViewById(android.R.id.list);
            list.setPadding(0, 0, 0, 0);
            list.setDivider(new ColorDrawable(0xFF9CBFF3));
            list.setDividerHeight(1);
        }
        return view;
    }

    /**
     * Labels for the index dialog in display order: English at 0, then zhuyin, stroke, hanpin,
     * Japanese, Korean and Thai, with Swedish at 7. transIndex2Order and transOrder2Index map to
     * these positions, so the three must change together.
     */
    private static String[] getItemLabels(Context context) {
        String[] mItemLables = new String[]{context.getResources().getString(R.string.Menu_index_mode_english_summary),
                context.getResources().getString(R.string.Menu_index_mode_zhuyin_summary),
                context.getResources().getString(R.string.Menu_index_mode_stroke_summary),
                context.getResources().getString(R.string.Menu_index_mode_hanpin_summary),
                context.getResources().getString(R.string.Menu_setting_index_mode_japanese_summary),
                context.getResources().getString(R.string.Menu_setting_index_mode_korean_summary),
                context.getResources().getString(R.string.Menu_index_mode_thai_summary),
                context.getResources().getString(R.string.Menu_index_mode_sweden_summary)};
        return mItemLables;
    }

    //查詢等待對話框
    private static void showQueryDialog() {
        // Shows the shared wait dialog when the activity is alive and a network is connected. The
        // dialog is built once per activity, cannot be cancelled, and shows the license-validating
        // message. Offline nothing is shown, and dismissQueryDialog's isShowing check makes the
        // later dismiss harmless. BadTokenException, IllegalStateException and any other exception
        // are printed, and the call returns without a dialog.
        try {
            if (mActivity != null && !mActivity.isFinishing()) {
                // Created once per activity and then reused. A new activity gets a new dialog
                // owned by it.
                if (mQueryWaitDialog == null || mQueryWaitDialog.getOwnerActivity() != mActivity) {
                    mQueryWaitDialog = new ProgressDialog(mActivity);
                    mQueryWaitDialog.setOwnerActivity(mActivity);
                    mQueryWaitDialog.setMessage(mActivity.getResources().getString(R.string.Prot_license_validating_message_wait));
                    mQueryWaitDialog.setCancelable(false);
                }
                // The network check comes before show, so when offline a request started right
                // after this leaves no spinner on screen.
                if (NetworkUtil.isConnected(mActivity)) {
                    if (!mActivity.isFinishing()) {
                        mQueryWaitDialog.show();
                    }
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A modal message box with a single OK button that cannot be cancelled. A null title shows the
     * message alone. The server tasks use it to report mErrorMessage.
     */
    private void errorDiaLog(String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message).setPositiveButton(R.string.Com_Button_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Shows the shared spinner with msg. It is created on first use only. A call while it is
     * already showing returns without changing the text, and show is skipped once the activity is
     * finishing.
     */
    private void showProgressDialog(Activity activity, CharSequence msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(activity);
        }
        if (mProgressDialog == null || mProgressDialog.isShowing()) {
            return;
        }
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(msg);
        mProgressDialog.setCancelable(false);

        try {
            if (mActivity != null && !mActivity.isFinishing()) {
                mProgressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so that the GET_CONTACT_SYSTEM_DONE case and the tasks can close the spinner.
     * Failures from dismiss are printed, not thrown.
     */
    private static void dismissProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on RESULT_OK for two request codes. An OFFICE365 login returns an access token, a
     * refresh token and an account as extras, which are sent to SetOffice365SystemTask while the
     * spinner shows. A finished SalesforceLoginActivity leads straight into
     * SalesforceSettingActivity with the stored CRM values. Any other code or result does nothing
     * beyond the super call.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_OFFICE365_LOGIN) {
            // Without data there is nothing to send, so the flow stops without a message.
            if (data != null) {
                String accessTocken = data.getStringExtra("OFFICE365_ACCESS_TOKEN");
                String refreshTocken = data.getStringExtra("OFFICE365_REFRESH_TOKEN");
                String account = data.getStringExtra("OFFICE365_ACCOUNT");

                showProgressDialog(mActivity, getResources().getString(R.string.Tip_network_loading_data));

                SetOffice365SystemTask task = new SetOffice365SystemTask();
                task.setInit(mTaskHandler);
                // The order of arguments matters: doInBackground reads strings[0] as the access
                // token, strings[1] as the refresh token and strings[2] as the account.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, accessTocken, refreshTocken, account);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == SalesforceLoginActivity.REQUEST_CODE_SALESFORCE_LOGIN) {
            // After CRM login, open the CRM settings
            Intent intent = new Intent(mActivity, SalesforceSettingActivity.class);
            intent.putExtra("KEY_SF_ACCOUNT", AppPreferenceManager.getInstance().getUserCRMAccount(mActivity));
            intent.putExtra("KEY_EXPORT_MODE", AppPreferenceManager.getInstance().getUserCRMExportMode(mActivity));
            intent.putExtra("KEY_ASSIGN_MODE", AppPreferenceManager.getInstance().getSFCRMAssignMode(mActivity));
            // Started from the activity, so the REQUEST_CODE_SALESFORCE_SETTING result goes to the activity's
            // onActivityResult, not to this fragment.
            mActivity.startActivityForResult(intent, SalesforceSettingActivity.REQUEST_CODE_SALESFORCE_SETTING);
        }
    }

    // Maps a stored index mode to its position in the index dialog list
    private static int transIndex2Order(int iIndex) {
        // Converts a stored index mode to its dialog position. Example: hanpin mode 0 goes to
        // position 3, where getItemLabels puts hanpin. Modes 5 and any unknown mode go to 0,
        // English.
        switch (iIndex) {
            case 0:
                return 3;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
        }
        return 0;
    }

    // Maps a position in the index dialog list to the stored index mode
    private static int transOrder2Index(int iOrder) {
        // The inverse of transIndex2Order. Position 3 gives mode 0, and position 0 gives 5
        // (English). Any mode listed in transIndex2Order, or 5, comes back unchanged after a round
        // trip.
        switch (iOrder) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 0;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 6;
            case 7:
                return 7;
        }
        return 5;
    }

    /**
     * A single-choice dialog for one kind of name order. The fragment tag decides which kind:
     * western_name_order reads and reports the western order, and any other tag the eastern one.
     * The choice is posted to the handler from setHandler as WEST_NAME or EAST_NAME, with arg1 set
     * to 0 or 1. Saving happens in SettingFragment, not here.
     */
    public static class NameOrderFragment extends DialogFragment {
        public static final int WEST_NAME = 0;
        public static final int EAST_NAME = 1;

        private boolean mIsWesternName = false;
        private Handler mHandler;

        /**
         * Must be called before show. With no handler set, a choice is dropped silently.
         */
        public void setHandler(Handler handler) {
            mHandler = handler;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The eastern order is read first and replaced when the tag is western. The stored
            // value becomes the preselected row.
            int check = AppPreferenceManager.getInstance().getEasternNameOrder(getActivity());
            int res = 0;

            mIsWesternName = false;
            if (getTag().equalsIgnoreCase("western_name_order")) {
                mIsWesternName = true;
                check = AppPreferenceManager.getInstance().getWesternNameOrder(getActivity());
                res = R.string.Menu_contact_west_name_order_title;
            } else {
                res = R.string.Menu_contact_east_name_order_title;
            }

            String[] items = mActivity.getResources().getStringArray(R.array.NAME_ORDER_ARRAY);
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(res)
                    .setSingleChoiceItems(items, check, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Message msg = new Message();
                            // Any position other than 0 is sent as 1. With a two-entry
                            // NAME_ORDER_ARRAY, this matches the position.
                            if (which == 0) {
                                msg.arg1 = 0;
                            } else {
                                msg.arg1 = 1;
                            }
                            if (mIsWesternName) {
                                msg.what = WEST_NAME;
                            } else {
                                msg.what = EAST_NAME;
                            }
                            if (mHandler != null) {
                                mHandler.sendMessage(msg);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setOnKeyListener(new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                            // Back dismisses the dialog and is consumed. Search and menu are
                            // swallowed so they do nothing while the dialog is up. Other keys pass
                            // on. The other dialogs in this class use the same key handling.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                d.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true; //Do nothing
                            }
                            return false;
                        }
                    })
                    .create();
            return dialog;
        }
    }

    /**
     * Loads the share targets. The reply arrives on mTaskHandler as GetAccountShareTargets.EXECUTE_TASK_DONE.
     */
    private final class ShareAccountOnPreferenceClickListener implements OnPreferenceClickListener {
        /**
         * An account whose status is TEMPLATE_INVALIDATE only gets a warning toast. Otherwise the
         * wait dialog is shown and GetAccountShareTargets runs. It runs in both branches of the
         * EnableFunction check, and also when offline, where showQueryDialog shows nothing.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Log.d(LOG_TAG, "ShareAccountOnPreferenceClickListener");
            if (NetworkUtil.isConnected(mActivity)) {
                if (AppPreferenceManager.getInstance().getAccountStatus(mActivity).compareToIgnoreCase("TEMPLATE_INVALIDATE") == 0) {
                    Toast.makeText(mActivity, R.string.Tip_AccountTemplate_warning, Toast.LENGTH_SHORT).show();
                } else {
                    showQueryDialog();
                    if (VersionUtil.EnableFunction(mActivity) >= 1) {
                        GetAccountShareTargets task = new GetAccountShareTargets(mActivity, mTaskHandler);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        GetAccountShareTargets task = new GetAccountShareTargets(mActivity, mTaskHandler);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            } else {
                showQueryDialog();
                GetAccountShareTargets task = new GetAccountShareTargets(mActivity, mTaskHandler);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            return true;
        }
    }

    /**
     * Opens NameOrderFragment tagged western_name_order. The tag, not this listener, selects the
     * western setting inside the dialog, and mTaskHandler receives the choice.
     */
    private final class OrderWestNameOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment dialog = new NameOrderFragment();
            ((NameOrderFragment) dialog).setHandler(mTaskHandler);
            dialog.show(getFragmentManager(), "western_name_order");
            return true;
        }
    }

    /**
     * Opens the same NameOrderFragment with the tag eastern_name_order, which selects the eastern
     * setting.
     */
    private final class OrderEastNameOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment dialog = new NameOrderFragment();
            ((NameOrderFragment) dialog).setHandler(mTaskHandler);
            dialog.show(getFragmentManager(), "eastern_name_order");
            return true;
        }
    }

    /**
     * The sort field dialog. List positions differ from stored values: 0 is name, 1 is company, 2
     * is modify time (stored as 5) and 3 is create time (stored as 4). The choice shows the wait
     * dialog and runs SetSortingOrderTask, which reports to the mTaskHandler of the fragment given
     * by setFragment.
     */
    public static class SortFieldFragment extends DialogFragment {
        private SettingFragment mFragment;

        public void setFragment(SettingFragment fragment) {
            this.mFragment = fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Converts the stored field to a list position: 4 becomes 3 and 5 becomes 2, while 0
            // and 1 are unchanged.
            int check = AppPreferenceManager.getSortField(getActivity());
            if (check == 4)
                check = 3;
            else if (check == 5)
                check = 2;

            String[] items = {getActivity().getResources().getString(R.string.Menu_sort_field_name),
                    getActivity().getResources().getString(R.string.Menu_sort_field_company),
                    getActivity().getResources().getString(R.string.Menu_sort_field_modify_time),
                    getActivity().getResources().getString(R.string.Menu_sort_field_create_time)};

            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Menu_sort_field_title)
                    .setSingleChoiceItems(items, check, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int mSortField;
                            // Converts the position back to a stored value. Example: tapping
                            // position 2 sends 5 (modify time), and position 3 sends 4.
                            switch (which) {
                                case 0:
                                    mSortField = 0;
                                    break;
                                case 1:
                                    mSortField = 1;
                                    break;
                                case 2:
                                    mSortField = 5;
                                    break;
                                case 3:
                                    mSortField = 4;
                                    break;
                                default:
                                    mSortField = 0;
                                    break;
                            }
                            showQueryDialog();
                            // setFragment must be called before show, because the result goes to
                            // mFragment.mTaskHandler.
                            new SetSortingOrderTask(getActivity(), mFragment.mTaskHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSortField);
                            dialog.dismiss();
                        }
                    })
                    .setOnKeyListener(new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                d.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true; //Do nothing
                            }
                            return false;
                        }
                    })
                    .create();
            return dialog;
        }
    }

    /**
     * Hands this fragment to SortFieldFragment so its choice reaches mTaskHandler.
     */
    private final class SortFieldOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment dialog = new SortFieldFragment();
            ((SortFieldFragment) dialog).setFragment(SettingFragment.this);
            dialog.show(getFragmentManager(), "sort_field");
            return true;
        }
    }

    /**
     * The index mode dialog, saved without a server call. The choice is converted by
     * transOrder2Index, broadcast if it changed, stored, and shown through the static
     * mIndexPreference.
     */
    public static class IndexFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int check = transIndex2Order(AppPreferenceManager.getIndexMode(getActivity()));
            String[] items = getItemLabels(getActivity());
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Menu_index_mode_title)
                    .setSingleChoiceItems(items, check, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int mIndexOrder = transOrder2Index(which);
                            // Compared before setIndexMode, so the broadcast goes out only on a
                            // real change. Example: picking position 3 while mode 0 is stored
                            // gives 0, so no broadcast is sent.
                            if (AppPreferenceManager.getIndexMode(getActivity()) != mIndexOrder) {
                                Intent intent = new Intent();
                                intent.setPackage(mActivity.getPackageName());
                                intent.setAction("com.zenvetia.wct.update");
                                intent.putExtra("com.zenvetia.wct.setting_update", true);
                                getActivity().sendBroadcast(intent);
                            }
                            AppPreferenceManager.setIndexMode(getActivity(), mIndexOrder);
                            // The label is picked by stored mode, with the same table onCreate
                            // uses. 5 falls to English.
                            switch (mIndexOrder) {
                                case 0:
                                    mIndexPreference.setSummary(R.string.Menu_index_mode_hanpin_summary);
                                    break;
                                case 1:
                                    mIndexPreference.setSummary(R.string.Menu_index_mode_zhuyin_summary);
                                    break;
                                case 2:
                                    mIndexPreference.setSummary(R.string.Menu_index_mode_stroke_summary);
                                    break;
                                case 3:
                                    mIndexPreference.setSummary(R.string.Menu_setting_index_mode_japanese_summary);
                                    break;
                                case 4:
                                    mIndexPreference.setSummary(R.string.Menu_setting_index_mode_korean_summary);
                                    break;
                                case 6:
                                    mIndexPreference.setSummary(R.string.Menu_index_mode_thai_summary);
                                    break;
                                case 7:
                                    mIndexPreference.setSummary(R.string.Menu_index_mode_sweden_summary);
                                    break;
                                default:
                                    mIndexPreference.setSummary(R.string.Menu_index_mode_english_summary);
                                    break;
                            }
                            dialog.dismiss();
                        }
                    })
                    .setOnKeyListener(new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                d.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                                    || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true; //Do nothing
                            }
                            return false;
                        }
                    })
                    .create();

            return dialog;
        }
    }

    private final class IndexOnPreferenceClickListener implements
            OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment dialog = new IndexFragment();
            dialog.show(getFragmentManager(), "index_mode");
            return true;
        }
    }

    /**
     * Stores the checkbox state, then enables the country code item only while formatting is on.
     * Turning formatting off also clears the country code, both on screen and in storage.
     */
    private final class PhoneNumberFormatOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            AppPreferenceManager.setPhoneFormatValue(mActivity, checkbox.isChecked());
            if (mPhoneCountryCodePreference != null) {
                mPhoneCountryCodePreference.setEnabled(AppPreferenceManager.getAutoPhoneFormatValue(mActivity));
            }
            if (!checkbox.isChecked()) {
                mPhoneCountryCodePreference.setChecked(false);
                AppPreferenceManager.setPhoneCountryCodeValue(mActivity, false);
            }
            return true;
        }
    }

    /**
     * Stores the new checkbox state. The item is disabled unless formatting is on.
     */
    private final class PhoneCountryCodeOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            AppPreferenceManager.setPhoneCountryCodeValue(mActivity, checkbox.isChecked());
            return true;
        }
    }

    /**
     * Saves the value locally first. When the server's major version is above 6,
     * SetEditorAfterRecogTask sends the new value and flips it back if the server refuses. With an
     * older server the change stays local only.
     */
    private final class ShowEditorOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            AppPreferenceManager.setShowEditor(mActivity, checkbox.isChecked());
            if (AppPreferenceManager.getInstance().getServerMajorVersion(mActivity) > 6) {
                new SetEditorAfterRecogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            return true;
        }
    }

    /**
     * Same as the editor listener, for the show-note setting, using SetNoteAfterRecogTask.
     */
    private final class ShowNoteOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            AppPreferenceManager.setShowNote(mActivity, checkbox.isChecked());
            if (AppPreferenceManager.getInstance().getServerMajorVersion(mActivity) > 6) {
                new SetNoteAfterRecogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            return true;
        }
    }

    /**
     * The export language dialog. Positions 0 to 2 are sent to SetIdentificationResultTask
     * unchanged, and any other position is sent as 0. The wait dialog is shown first, and the
     * reply goes to the mTaskHandler of the fragment set by setFragment.
     */
    public static class ExportLangFragment extends DialogFragment {
        private SettingFragment mFragment;

        public void setFragment(SettingFragment fragment) {
            this.mFragment = fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The stored language is the preselected row, so EXPORT_LANGUAGE_ARRAY order must
            // match the stored values 0 to 2.
            int check = AppPreferenceManager.getInstance().getExportLang(getActivity());
            Resources res = mActivity.getResources();
            String[] items = res.getStringArray(R.array.EXPORT_LANGUAGE_ARRAY);
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Menu_translate_lang_title)
                    .setSingleChoiceItems(items, check, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int export_lang_value = 0;
                            switch (which) {
                                case 0:
                                    export_lang_value = 0;
                                    break;

                                case 1:
                                    export_lang_value = 1;
                                    break;

                                case 2:
                                    export_lang_value = 2;
                                    break;
                                default:
                                    break;
                            }
                            showQueryDialog();
                            new SetIdentificationResultTask(getActivity(), mFragment.mTaskHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, export_lang_value);
                            dialog.dismiss();
                        }
                    })
                    .setOnKeyListener(new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                d.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                                    || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true; //Do nothing
                            }
                            return false;
                        }
                    })
                    .create();
            return dialog;
        }
    }

    /**
     * The distance unit dialog, saved locally with no task. Position 0 is miles and 1 is
     * kilometres, and the summary is written straight into the static preference field.
     */
    public static class NearbyContactsDistanceUnitFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int check = AppPreferenceManager.getInstance().getNearbyContactsDistanceUnit(getActivity());

            String items[] = new String[]{
                    getActivity().getString(R.string.Menu_nearby_contacts_distance_unit_summary_mi),
                    getActivity().getString(R.string.Menu_nearby_contacts_distance_unit_summary_km)
            };

            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Menu_nearby_contacts_distance_unit_title)
                    .setSingleChoiceItems(items, check, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Save change value
                            AppPreferenceManager.getInstance().setNearbyContactsDistanceUnit(getActivity(), which);

                            // Apply
                            switch (which) {
                                case 0:
                                    mNearbyContactsDistanceUnitPreference.setSummary(R.string.Menu_nearby_contacts_distance_unit_summary_mi);
                                    break;
                                case 1:
                                    mNearbyContactsDistanceUnitPreference.setSummary(R.string.Menu_nearby_contacts_distance_unit_summary_km);
                                    break;
                            }
                            dialog.dismiss();
                        }
                    })
                    .setOnKeyListener(new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                d.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                                    || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true; //Do nothing
                            }
                            return false;
                        }
                    })
                    .create();
            return dialog;
        }
    }


    /**
     * Passes this fragment to ExportLangFragment so the language reply reaches mTaskHandler.
     */
    private final class ExportLangOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment dialog = new ExportLangFragment();
            ((ExportLangFragment) dialog).setFragment(SettingFragment.this);
            dialog.show(getFragmentManager(), "export_lang");
            return true;
        }
    }

    private final class NearbyContactsDistanceUnitOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment dialog = new NearbyContactsDistanceUnitFragment();
            dialog.show(getFragmentManager(), "distance_unit");
            return true;
        }
    }


    /**
     * Turning the mode on resets the stored hint-skip value to 0 before the mode is saved. Turning
     * it off leaves that value alone.
     */
    private final class PhonekitModeOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            CheckBoxPreference checkbox = (CheckBoxPreference) preference;
            if (checkbox.isChecked()) {
                AppPreferenceManager.getInstance().setHintSkipValue(mActivity, 0); //clear skip
            }
            AppPreferenceManager.setPhonekitModeValue(mActivity, checkbox.isChecked());
            return true;
        }
    }

    /**
     * CheckBoxPreference toggles itself before the click listener runs, so isChecked is the
     * requested state. Online and with a usable account, that state goes to SetAutoShareTask,
     * whose reply decides the final state. Offline the checkbox is reset from storage, since
     * nothing was saved.
     */
    private final class AutoShareOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (NetworkUtil.isConnected(mActivity)) {
                if (AppPreferenceManager.getInstance().getAccountStatus(mActivity).compareToIgnoreCase("TEMPLATE_INVALIDATE") == 0) {
                    Toast.makeText(mActivity, R.string.Tip_AccountTemplate_warning, Toast.LENGTH_SHORT).show();
                } else {
                    showQueryDialog();
                    CheckBoxPreference checkbox = mAutoSharePreference;
                    SetAutoShareTask task = new SetAutoShareTask(mActivity, mTaskHandler);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, checkbox.isChecked());
                }
            } else {
                if (mAutoSharePreference != null) {
                    mAutoSharePreference.setChecked(AppPreferenceManager.getAutoShareContact(mActivity));
                }
                Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    }


    /**
     * The sync method dialog. It posts EXECUTE_TASK_DONE (7010) with the chosen position in arg1
     * to the handler from setHandler. No task runs; the mTaskHandler case stores the value and
     * redraws the summary.
     */
    public static class SyncSettingFragment extends DialogFragment {
        public static final int EXECUTE_TASK_DONE = 7010;
        private Handler mHandler;

        public void setHandler(Handler aHandler) {
            mHandler = aHandler;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The stored method is the preselected row, the same index the handler case uses into
            // SYNC_METHOD_ARRAY.
            int accountIndex = AppPreferenceManager.getInstance().getSyncMethod(getActivity());
            String[] items = getResources().getStringArray(R.array.SYNC_METHOD_ARRAY);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Data_Sync)
                    .setSingleChoiceItems(items, accountIndex, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Message msg = new Message();
                            msg.arg1 = which;
                            msg.what = EXECUTE_TASK_DONE;
                            if (mHandler != null) {
                                mHandler.sendMessage(msg);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setOnKeyListener(new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                d.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                                    || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true; //Do nothing
                            }
                            return false;
                        }
                    })
                    .create();
        }
    }

    /**
     * Shows SyncSettingFragment with mTaskHandler as its target.
     */
    private final class SyncSettingOnPreferenceClickListener implements
            OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment dialog = new SyncSettingFragment();
            ((SyncSettingFragment) dialog).setHandler(mTaskHandler);
            dialog.show(getFragmentManager(), "sync_setting");
            return true;
        }
    }

    /**
     * A confirmation dialog that names the stored CRM account through the Com_LogoutMessage
     * format. Confirming shows the wait dialog and runs LogoutCRMTask, which reports to the
     * handler from setHandler. Cancel or back leaves the login as it is.
     */
    public static class CrmLogoutFragment extends DialogFragment {
        private Handler mHandler;

        public void setHandler(Handler aHandler) {
            mHandler = aHandler;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Resources res = getResources();
            String msg = String.format(res.getString(R.string.Com_LogoutMessage), AppPreferenceManager.getInstance().getUserCRMAccount(getActivity()));
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton(R.string.Sync_Logout, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showQueryDialog();
                            LogoutCRMTask task = new LogoutCRMTask();
                            task.setInit(mActivity, mHandler);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                d.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                                    || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true; //Do nothing
                            }
                            return false;
                        }
                    })
                    .create();
            return dialog;
        }
    }

    /**
     * When logged in, this asks whether to log out. When not logged in, SalesforceLoginActivity
     * starts from this fragment, so its result reaches onActivityResult here, which then opens the
     * CRM settings.
     */
    private final class CRMAccountOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String account = AppPreferenceManager.getInstance().getUserCRMAccount(mActivity);
            if (StringUtil.isValid(account)) {
                CrmLogoutFragment dialog = new CrmLogoutFragment();
                dialog.setHandler(mTaskHandler);
                dialog.show(getFragmentManager(), "logout_crm_setting");
            } else {
                startActivityForResult(new Intent(mActivity, SalesforceLoginActivity.class), SalesforceLoginActivity.REQUEST_CODE_SALESFORCE_LOGIN);
            }
            return true;
        }
    }

    private final class CRMExportModeOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Uses the same three extras as the launch that follows a login in onActivityResult:
            // account, export mode and assign mode.
            Intent intent = new Intent(mActivity, SalesforceSettingActivity.class);
            intent.putExtra("KEY_SF_ACCOUNT", AppPreferenceManager.getInstance().getUserCRMAccount(mActivity));
            intent.putExtra("KEY_EXPORT_MODE", AppPreferenceManager.getInstance().getUserCRMExportMode(mActivity));
            intent.putExtra("KEY_ASSIGN_MODE", AppPreferenceManager.getInstance().getSFCRMAssignMode(mActivity));
            // Started from the fragment, so the REQUEST_CODE_SALESFORCE_SETTING result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, SalesforceSettingActivity.REQUEST_CODE_SALESFORCE_SETTING);
            return true;
        }
    }

    /**
     * Like CrmLogoutFragment, for the contact account. LogoutContactTask is given getActivity()
     * here rather than the static mActivity. Its reply redraws the contact items in mTaskHandler.
     */
    public static class ContactLogoutFragment extends DialogFragment {
        private Handler mHandler;

        public void setHandler(Handler aHandler) {
            mHandler = aHandler;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Resources res = getResources();
            String msg = String.format(res.getString(R.string.Com_LogoutMessage), AppPreferenceManager.getInstance().getUserContactAccount(getActivity()));
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton(R.string.Sync_Logout, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showQueryDialog();
                            LogoutContactTask task = new LogoutContactTask();
                            task.setInit(getActivity(), mHandler);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                d.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                                    || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true; //Do nothing
                            }
                            return false;
                        }
                    })
                    .create();
            return dialog;
        }
    }

    private final class ContactAccountOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            // Both login and logout need the server, so when offline only a toast is shown.
            if (!NetworkUtil.isConnected(mActivity)) {
                Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
            } else {
                // Logged in: ask whether to log out
                if (StringUtil.isValid(AppPreferenceManager.getInstance().getUserContactAccount(mActivity))) {
                    ContactLogoutFragment dialog = new ContactLogoutFragment();
                    dialog.setHandler(mTaskHandler);
                    dialog.show(getFragmentManager(), "logout_contact_setting");
                }
                // Not logged in: query the contact system type, mTaskHandler then starts its login flow
                else {
                    // The spinner stays up until the GET_CONTACT_SYSTEM_DONE case starts a login
                    // screen, or until the task's error path closes it.
                    showProgressDialog(mActivity, getResources().getString(R.string.Tip_network_loading_data));
                    GetContactSystemTask task = new GetContactSystemTask();
                    task.setInit(mTaskHandler);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            return true;
        }
    }

    /**
     * Passes the stored export mode and contact type to ContactSettingActivity as KEY_EXPORT_MODE
     * and KEY_CONTACT_TYPE.
     */
    private final class ContactExportModeOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(mActivity, ContactSettingActivity.class);
            intent.putExtra("KEY_EXPORT_MODE", AppPreferenceManager.getInstance().getUserContactExportMode(mActivity));
            intent.putExtra("KEY_CONTACT_TYPE", AppPreferenceManager.getInstance().getUserContactType(mActivity));
            // Started from the activity, so the REQUEST_CODE_CONTACT_SETTING result goes to the activity's
            // onActivityResult.
            mActivity.startActivityForResult(intent, ContactSettingActivity.REQUEST_CODE_CONTACT_SETTING);
            return true;
        }
    }

    /**
     * Without export ability, a click changes nothing stored; onCreate has already disabled the
     * checkbox in that case. Otherwise the state is saved, and the export account item is enabled
     * only while the checkbox is on.
     */
    private final class SaveContactOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (AppPreferenceManager.getInstance().getUserExportAbility(mActivity)) {
                AppPreferenceManager.setExportToContact(mActivity, mSaveContactPreference.isChecked());
                mExportAccountPreference.setEnabled(mSaveContactPreference.isChecked());
            }
            return true;
        }
    }

    /**
     * A dialog listing contact accounts as groups, with their categories as children. Picking a
     * child saves the account name, type, category and category ID as the export target and
     * updates the static export account item. mExpandID tracks the single open group.
     */
    public static class ExportAccountFragment extends DialogFragment {
        private int mExpandID = 0;
        private ExpandableListView mExpandList;
        private InfoDetailsAdapter mAdapter;
        private ArrayList<String> mAccountNameList;
        private ArrayList<String> mAccountTypeList;
        private ArrayList<ArrayList<String>> mGroupList;
        private ArrayList<ArrayList<Long>> mGroupIDList;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // When updateAccountData returns true, the item is first redrawn from the stored
            // target. An empty name shows phone contacts, with all contacts unless a non-local
            // category ID is stored, in which case that category's name is shown.
            if (AccountUtil.updateAccountData(getActivity())) {
                String accountName = AppPreferenceManager.getInstance().getTargetAccountName(getActivity());
                if (accountName.length() == 0) {
                    Resources res = mActivity.getResources();
                    String phone = res.getString(R.string.Com_PhoneContacts);
                    String mode = res.getString(R.string.Com_AllContacts);
                    if (AppPreferenceManager.getInstance().getTargetAccountCategoryID(getActivity()).longValue() != GroupDefs.LOCAL_CATEGORY_INDEX) {
                        mode = AppPreferenceManager.getInstance().getTargetAccountCategory(getActivity());
                    }
                    mExportAccountPreference.setTitle(phone);
                    mExportAccountPreference.setSummary(mode);
                } else {
                    mExportAccountPreference.setTitle(AppPreferenceManager.getInstance().getTargetAccountName(getActivity()));
                    mExportAccountPreference.setSummary(AppPreferenceManager.getInstance().getTargetAccountCategory(getActivity()));
                }
            }

            mAccountNameList = new ArrayList<>();
            mAccountTypeList = new ArrayList<>();
            mGroupList = new ArrayList<>();
            mGroupIDList = new ArrayList<>();
            String original = MySetting
                    .queryData(100);
            // Fills the four lists and returns the group to open first. The child click reads
            // index groupPosition from the name, type, category and ID lists, so entries at the
            // same index must describe the same account.
            mExpandID = AccountUtil.getAccountExpandList(getActivity(), "", mAccountNameList,
                    mAccountTypeList, mGroupList, mGroupIDList, original);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            LinearLayout layout = null;
            if (inflater != null) {
                layout = (LinearLayout) inflater.inflate(R.layout.account_expand_list, null);
                if (layout != null) {
                    layout.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);
                    float scale = mActivity.getResources().getDisplayMetrics().density;
                    mExpandList = (ExpandableListView) layout.findViewById(R.id.accountexpand);
                    mExpandList.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);
                    mAdapter = new InfoDetailsAdapter(getActivity(), mAccountNameList, mAccountTypeList, mGroupList, scale);
                    if (mExpandList != null) {
                        mExpandList.setAdapter(mAdapter);
                        // Opens the starting group so the current target's categories are visible.
                        mExpandList.expandGroup(mExpandID);
                        mExpandList
                                .setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                                    public void onGroupExpand(int groupPosition) {
                                        // Opening another group collapses the previous one, so
                                        // only one stays open. Example: group 0 is open and group
                                        // 2 is tapped, so 0 collapses and mExpandID becomes 2.
                                        if (mExpandID != groupPosition) {
                                            mExpandList.collapseGroup(mExpandID);
                                            mExpandID = groupPosition;
                                        }
                                    }
                                });

                        mExpandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                            public boolean onGroupClick(ExpandableListView parent, View v,
                                                        int groupPosition, long id) {
                                return false; //Return true to prevent group expanding
                            }
                        });
                        mExpandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                            @Override
                            public boolean onChildClick(ExpandableListView parent, View v,
                                                        int groupPosition, int childPosition, long id) {
                                // The summary is set from the tapped row before storage is
                                // written, so the screen shows the choice even before this dialog
                                // closes.
                                mExportAccountPreference.setTitle(mAccountNameList.get(groupPosition));
                                mExportAccountPreference.setSummary(mGroupList.get(groupPosition).get(childPosition));
                                // Group 0 is stored with an empty name and type, which onCreate
                                // reads back as phone contacts. Other groups store their own
                                // account name and type.
                                if (groupPosition == 0) {
                                    AppPreferenceManager.getInstance().setTargetAccountName(getActivity(), "");
                                    AppPreferenceManager.getInstance().setTargetAccountType(getActivity(), "");
                                    AppPreferenceManager.getInstance().setTargetAccountCategory(getActivity(), mGroupList.get(groupPosition).get(childPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountCategoryID(getActivity(), mGroupIDList.get(groupPosition).get(childPosition));
                                } else {
                                    AppPreferenceManager.getInstance().setTargetAccountName(getActivity(), mAccountNameList.get(groupPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountType(getActivity(), mAccountTypeList.get(groupPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountCategory(getActivity(), mGroupList.get(groupPosition).get(childPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountCategoryID(getActivity(), mGroupIDList.get(groupPosition).get(childPosition));
                                }
                                // dismiss closes the dialog right after saving. Returning false
                                // leaves default child-click handling in place.
                                dismiss();
                                return false;
                            }
                        });
                    }
                }
            }

            // The view is null when inflation failed, in which case the dialog shows only its
            // title.
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.Menu_export_contact_title)
                    .setView(layout)
                    .setOnKeyListener(new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                d.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                                    || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true; //Do nothing
                            }
                            return false;
                        }
                    })
                    .create();
            return dialog;
        }
    }

    private final class ExportAccountOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            DialogFragment dialog = new ExportAccountFragment();
            dialog.show(getFragmentManager(), "export_account");
            return true;
        }
    }


    /**
     * Registers the OFFICE365 tokens and account with the server as the user's contact server,
     * with MANUAL_EXPORT mode. doInBackground first makes sure the app session is valid, then
     * enqueues the call and polls every millisecond until a callback clears mIsWaitingResponse.
     * arg1 ends at 0 on success and is negative otherwise. onPostExecute posts
     * SET_OFFICE365_SYSTEM_DONE on success, or closes the spinner and shows mErrorMessage.
     */
    private class SetOffice365SystemTask extends AsyncTask<String, Void, Void> {
        public static final int SET_OFFICE365_SYSTEM_DONE = 853;
        private Message mMessage;
        private Handler mHandler;
        /**
         * volatile, so the clear made in the Retrofit callback is seen by the polling background
         * thread.
         */
        private volatile boolean mIsWaitingResponse;
        private String mErrorMessage;

        public void setInit(Handler handler) {
            mHandler = handler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh Message for each run. It is posted as-is to the handler on success, and
            // mErrorMessage starts empty so no dialog appears unless a branch sets it.
            mMessage = new Message();
            mErrorMessage = "";
        }

        @Override
        protected Void doInBackground(String... strings) {

            // A negative result from the session check skips the request, and queryErrorMessage
            // turns that result into text for onPostExecute.
            mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mActivity);
            if (mMessage.arg1 >= 0) {
                // -100 stays in arg1 unless the reply is a success or one of the mapped codes, so
                // every other outcome counts as a failure in onPostExecute.
                mMessage.arg1 = -100;
                String PREF_USER_USERNAME = AppPreferenceManager.getInstance().getUserToken(mActivity);

                mIsWaitingResponse = true;
                ContactAuthToken contactServer = new ContactAuthToken();
                contactServer.access_token = strings[0];
                contactServer.refresh_token = strings[1];

                UpdateContactServerTokenVo vo = new UpdateContactServerTokenVo();
                vo.authToken = contactServer;
                vo.userContactServerAccount = strings[2];
                vo.contactServerExportMode = "MANUAL_EXPORT";
                vo.supportContactServer = "OFFICE365";

                // The user token identifies the caller. The body carries both tokens, the account,
                // MANUAL_EXPORT and the OFFICE365 type.
                RestClient.getApiAccountNormalSetting()
                        .update_contact_server_access_token(PREF_USER_USERNAME, vo)
                        .enqueue(new retrofit2.Callback<MessageResponseResult>() {
                            @Override
                            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                String errorMessage;
                                if (response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                    errorMessage = "";
                                    String s = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), errorMessage);
                                    Log.i(LOG_TAG, s);
                                } else {
                                    errorMessage = response.body().message;
                                    String s = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, errorMessage);
                                    Log.i(LOG_TAG, s);
                                }

                                if (response.isSuccessful() && response.body() != null) {
                                    if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                        Log.d(LOG_TAG, "response.body().data = " + response.body().data);
                                        Log.i(TRACE_TAG, "SetOffice365SystemTask response.body().data=" + response.body().data);
                                        mMessage.arg1 = 0;
                                        // The account travels in obj, so the handler stores it
                                        // only after the server has accepted it.
                                        mMessage.obj = strings[2];

                                    } else if (response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED) {
                                        // Server codes ERROR_CODE_UNAUTHORIZED, ERROR_CODE_UNBINDING_IP_ADDRESS and ERROR_CODE_ACCOUNT_LOCK map to client codes -3,
                                        // -27 and -96, and each also calls
                                        // MainActivity.restartApp. The same mapping appears in the
                                        // other request tasks in this class.
                                        mMessage.arg1 = -3;
                                        MainActivity.restartApp(mActivity);

                                    } else if (response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
                                        mMessage.arg1 = -27;
                                        MainActivity.restartApp(mActivity);

                                    } else if (response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
                                        mMessage.arg1 = -96;
                                        MainActivity.restartApp(mActivity);

                                    } else if (response.body().errorCode == RestClient.ERROR_CODE_RESOURCE_NOT_FOUND) {
                                        // An ERROR_CODE_RESOURCE_NOT_FOUND clears the stored contact account and export mode,
                                        // so the contact preferences show the logged-out state
                                        // afterwards.
                                        mErrorMessage = getResources().getString(R.string.Tip_Contact_service_not_found);
                                        Log.i(LOG_TAG, "Clean UserContactAccount.");
                                        AppPreferenceManager.getInstance().setUserContactAccount(mActivity, "");
                                        AppPreferenceManager.getInstance().setUserContactExportMode(mActivity, "");
                                    } else {
                                        mErrorMessage = ErrorCodeUtil.convertServerCodeToMessage(mActivity, response.body().errorCode);
                                    }
                                } else {
                                    // Other Error
                                    mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork);

                                }

                                mIsWaitingResponse = false;
                            }

                            @Override
                            public void onFailure(Call<MessageResponseResult> call, Throwable t) {

                                String errorMessage = t.getMessage();
                                String s = String.format(Locale.US, "onFailure: [%s] [%s]", t, errorMessage);
                                Log.i(LOG_TAG, s);

                                String szTmp = t.toString();
                                if (StringUtil.isValid(szTmp) && szTmp.contains("Timeout")) {
                                    mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                                } else {
                                    mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_AskAdmin);
                                }

                                mIsWaitingResponse = false;
                            }
                        });


                // Blocks this pool thread until a callback clears the flag. onResponse and
                // onFailure both clear it on every branch.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            } else {
                mErrorMessage = ErrorCodeUtil.queryErrorMessage(mActivity, mMessage.arg1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.i(TRACE_TAG, "mMessage.arg1=" + mMessage.arg1);
            // The message is posted only when a handler exists and arg1 is 0 or more. The restart
            // codes -3, -27 and -96 leave mErrorMessage empty, so no dialog appears for them while
            // the app restarts.
            if (mHandler != null && mMessage.arg1 >= 0) {
                mMessage.what = SET_OFFICE365_SYSTEM_DONE;
                mHandler.sendMessage(mMessage);
            } else {
                dismissProgressDialog();
                if (StringUtil.isValid(mErrorMessage)) {
                    errorDiaLog(null, mErrorMessage);
                }
            }
            super.onPostExecute(aVoid);
        }
    }


    /**
     * Sends the locally saved show-note value to the server, using the same request-and-poll steps
     * as SetOffice365SystemTask. onPostExecute closes the spinner and restores the previous value
     * when the request fails.
     */
    private class SetNoteAfterRecogTask extends AsyncTask<String, Void, Void> {
        private Message mMessage;
        private volatile boolean mIsWaitingResponse;
        private String mErrorMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMessage = new Message();
            mErrorMessage = "";
        }

        @Override
        protected Void doInBackground(String... parms) {

            mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mActivity);
            if (mMessage.arg1 >= 0) {
                mMessage.arg1 = -100;
                String PREF_USER_USERNAME = AppPreferenceManager.getInstance().getUserToken(mActivity);
                // The value sent is read from storage, which ShowNoteOnPreferenceClickListener
                // updated just before starting this task.
                boolean parm = AppPreferenceManager.getShowNote(mActivity);

                mIsWaitingResponse = true;
                RestClient.getApiAccountNormalSetting()
                        .set_addnote_after_recog_setting(PREF_USER_USERNAME, parm)
                        .enqueue(new retrofit2.Callback<MessageResponseResult>() {
                            @Override
                            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                String errorMessage;
                                if (response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                    errorMessage = "";
                                    String s = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), errorMessage);
                                    Log.i(LOG_TAG, s);
                                } else {
                                    errorMessage = response.body().message;
                                    String s = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, errorMessage);
                                    Log.i(LOG_TAG, s);
                                }

                                if (response.isSuccessful() && response.body() != null) {
                                    if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                        Log.d(LOG_TAG, "response.body().data = " + response.body().data);
                                        mMessage.arg1 = 0;
                                    } else if (response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED) {
                                        mMessage.arg1 = -3;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
                                        mMessage.arg1 = -27;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
                                        mMessage.arg1 = -96;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == RestClient.ERROR_CODE_RESOURCE_NOT_FOUND) {
                                        mErrorMessage = getResources().getString(R.string.Tip_Contact_service_not_found);
                                    } else {
                                        mErrorMessage = ErrorCodeUtil.convertServerCodeToMessage(mActivity, response.body().errorCode);
                                    }
                                } else {
                                    // Other Error
                                    mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork);

                                }
                                mIsWaitingResponse = false;
                            }

                            @Override
                            public void onFailure(Call<MessageResponseResult> call, Throwable t) {

                                String errorMessage = t.getMessage();
                                String s = String.format(Locale.US, "onFailure: [%s] [%s]", t, errorMessage);
                                Log.i(LOG_TAG, s);

                                String szTmp = t.toString();
                                if (StringUtil.isValid(szTmp) && szTmp.contains("Timeout")) {
                                    mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                                } else {
                                    mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_AskAdmin);
                                }

                                mIsWaitingResponse = false;
                            }
                        });

                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            } else {
                mErrorMessage = ErrorCodeUtil.queryErrorMessage(mActivity, mMessage.arg1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On failure, revert the locally saved setting
            dismissProgressDialog();
            // arg1 < 0 covers a failed session check, the untouched -100 and the mapped restart
            // codes. Flipping the stored value undoes the listener's save. Example: the box was
            // checked and true saved, the server failed, so false is stored and the box is
            // unchecked again.
            if (mMessage.arg1 < 0) {
                AppPreferenceManager.setShowNote(mActivity, !AppPreferenceManager.getShowNote(mActivity)); //還原錯誤值。
                if (mShowNotePreference != null) {
                    mShowNotePreference.setChecked(AppPreferenceManager.getShowNote(mActivity));
                }

                if (StringUtil.isValid(mErrorMessage)) {
                    errorDiaLog(null, mErrorMessage);
                }

            }
            super.onPostExecute(aVoid);
        }
    }


    /**
     * Same as SetNoteAfterRecogTask for the show-editor setting, calling
     * set_edit_after_recog_setting with the stored editor value. Here the spinner is closed only
     * on the failure path.
     */
    private class SetEditorAfterRecogTask extends AsyncTask<String, Void, Void> {
        private Message mMessage;
        private volatile boolean mIsWaitingResponse;
        private String mErrorMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMessage = new Message();
            mErrorMessage = "";
        }

        @Override
        protected Void doInBackground(String... parms) {

            mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mActivity);
            if (mMessage.arg1 >= 0) {
                mMessage.arg1 = -100;
                String PREF_USER_USERNAME = AppPreferenceManager.getInstance().getUserToken(mActivity);
                // Read from storage, which ShowEditorOnPreferenceClickListener wrote before
                // starting this task.
                boolean parm = AppPreferenceManager.getShowEditor(mActivity);

                mIsWaitingResponse = true;
                RestClient.getApiAccountNormalSetting()
                        .set_edit_after_recog_setting(PREF_USER_USERNAME, parm)
                        .enqueue(new retrofit2.Callback<MessageResponseResult>() {
                            @Override
                            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                String errorMessage;
                                if (response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                    errorMessage = "";
                                    String s = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), errorMessage);
                                    Log.i(LOG_TAG, s);
                                } else {
                                    errorMessage = response.body().message;
                                    String s = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, errorMessage);
                                    Log.i(LOG_TAG, s);
                                }

                                if (response.isSuccessful() && response.body() != null) {
                                    if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                        Log.d(LOG_TAG, "response.body().data = " + response.body().data);
                                        mMessage.arg1 = 0;
                                    } else if (response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED) {
                                        mMessage.arg1 = -3;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
                                        mMessage.arg1 = -27;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
                                        mMessage.arg1 = -96;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == RestClient.ERROR_CODE_RESOURCE_NOT_FOUND) {
                                        mErrorMessage = getResources().getString(R.string.Tip_Contact_service_not_found);
                                    } else {
                                        mErrorMessage = ErrorCodeUtil.convertServerCodeToMessage(mActivity, response.body().errorCode);
                                    }
                                } else {
                                    // Other Error
                                    mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork);

                                }
                                mIsWaitingResponse = false;
                            }

                            @Override
                            public void onFailure(Call<MessageResponseResult> call, Throwable t) {

                                String errorMessage = t.getMessage();
                                String s = String.format(Locale.US, "onFailure: [%s] [%s]", t, errorMessage);
                                Log.i(LOG_TAG, s);

                                String szTmp = t.toString();
                                if (StringUtil.isValid(szTmp) && szTmp.contains("Timeout")) {
                                    mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                                } else {
                                    mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_AskAdmin);
                                }

                                mIsWaitingResponse = false;
                            }
                        });

                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            } else {
                mErrorMessage = ErrorCodeUtil.queryErrorMessage(mActivity, mMessage.arg1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On failure, revert the locally saved setting
            if (mMessage.arg1 < 0) {
                // Flipping the stored value restores what was there before the click. Example: the
                // box was unchecked and the server refused, so true is stored again and the box is
                // checked.
                AppPreferenceManager.setShowEditor(mActivity, !AppPreferenceManager.getShowEditor(mActivity)); //還原錯誤值。
                if (mShowEditorPreference != null) {
                    mShowEditorPreference.setChecked(AppPreferenceManager.getShowEditor(mActivity));
                }
                dismissProgressDialog();
                if (StringUtil.isValid(mErrorMessage)) {
                    errorDiaLog(null, mErrorMessage);
                }

            }
            super.onPostExecute(aVoid);
        }
    }


    /**
     * Asks the server which contact system this account may use. EXCHANGE, OFFICE365 and QCONTACTZ
     * set arg1 to 0, 1 and 2 and save that type. No data, no type, any other type, or
     * RESOURCE_NOT_FOUND clears the stored contact account and export mode, sets the not-found
     * message and leaves -100 in arg1. When arg1 is 0 or more, GET_CONTACT_SYSTEM_DONE is posted;
     * otherwise the spinner closes and the message is shown.
     */
    private class GetContactSystemTask extends AsyncTask<String, Void, Void> {
        public static final int GET_CONTACT_SYSTEM_DONE = 852;

        private Message mMessage;
        private Handler mHandler;
        private volatile boolean mIsWaitingResponse;
        private String mErrorMessage;

        public void setInit(Handler handler) {
            mHandler = handler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMessage = new Message();
            mErrorMessage = "";
        }

        @Override
        protected Void doInBackground(String... strings) {

            // A negative session result skips the request, and its text is shown by onPostExecute.
            mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mActivity);
            if (mMessage.arg1 >= 0) {
                mMessage.arg1 = -100;
                String PREF_USER_USERNAME = AppPreferenceManager.getInstance().getUserToken(mActivity);

                mIsWaitingResponse = true;
                RestClient.getApiAccountNormalSetting()
                        .get_contact_server_system(PREF_USER_USERNAME)
                        .enqueue(new retrofit2.Callback<SystemContactServerResponseResult>() {
                            @Override
                            public void onResponse(Call<SystemContactServerResponseResult> call, Response<SystemContactServerResponseResult> response) {
                                String errorMessage;
                                if (response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                    errorMessage = "";
                                    String s = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), errorMessage);
                                    Log.i(LOG_TAG, s);
                                } else {
                                    errorMessage = response.body().message;
                                    String s = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, errorMessage);
                                    Log.i(LOG_TAG, s);
                                }

                                if (response.isSuccessful() && response.body() != null) {
                                    if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                        Log.d(LOG_TAG, "response.body().data = " + response.body().data);
                                        // data and its type field are null-checked in each test,
                                        // so an empty body lands in the final else, which clears
                                        // the stored account.
                                        if (response.body().data != null && response.body().data.supportContactServer != null && response.body().data.supportContactServer.equals("EXCHANGE")) {
                                            mMessage.arg1 = 0;
                                            AppPreferenceManager.getInstance().setUserContactType(mActivity, "EXCHANGE");
                                        } else if (response.body().data != null && response.body().data.supportContactServer != null && response.body().data.supportContactServer.equals("OFFICE365")) {
                                            mMessage.arg1 = 1;
                                            AppPreferenceManager.getInstance().setUserContactType(mActivity, "OFFICE365");
                                        } else if (response.body().data != null && response.body().data.supportContactServer != null && response.body().data.supportContactServer.equals("QCONTACTZ")) {
                                            mMessage.arg1 = 2;
                                            AppPreferenceManager.getInstance().setUserContactType(mActivity, "QCONTACTZ");
                                        } else {
                                            mErrorMessage = getResources().getString(R.string.Tip_Contact_service_not_found);
                                            Log.i(LOG_TAG, "Clean UserContactAccount.");
                                            AppPreferenceManager.getInstance().setUserContactAccount(mActivity, "");
                                            AppPreferenceManager.getInstance().setUserContactExportMode(mActivity, "");
                                        }

                                    } else if (response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED) {
                                        mMessage.arg1 = -3;
                                        MainActivity.restartApp(mActivity);

                                    } else if (response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
                                        mMessage.arg1 = -27;
                                        MainActivity.restartApp(mActivity);

                                    } else if (response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
                                        mMessage.arg1 = -96;
                                        MainActivity.restartApp(mActivity);

                                    } else if (response.body().errorCode == RestClient.ERROR_CODE_RESOURCE_NOT_FOUND) {
                                        mErrorMessage = getResources().getString(R.string.Tip_Contact_service_not_found);
                                        Log.i(LOG_TAG, "Clean UserContactAccount.");
                                        AppPreferenceManager.getInstance().setUserContactAccount(mActivity, "");
                                        AppPreferenceManager.getInstance().setUserContactExportMode(mActivity, "");
                                    } else {
                                        mErrorMessage = ErrorCodeUtil.convertServerCodeToMessage(mActivity, response.body().errorCode);
                                    }
                                } else {
                                    // Other Error
                                    mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork);

                                }
                                mIsWaitingResponse = false;

                            }

                            @Override
                            public void onFailure(Call<SystemContactServerResponseResult> call, Throwable t) {
                                String errorMessage = t.getMessage();
                                String s = String.format(Locale.US, "onFailure: [%s] [%s]", t, errorMessage);
                                Log.i(LOG_TAG, s);

                                String szTmp = t.toString();
                                if (StringUtil.isValid(szTmp) && szTmp.contains("Timeout")) {
                                    mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                                } else {
                                    mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_AskAdmin);
                                }

                                mIsWaitingResponse = false;
                            }
                        });

                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            } else {
                mErrorMessage = ErrorCodeUtil.queryErrorMessage(mActivity, mMessage.arg1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only a non-negative arg1 reaches the handler, so the GET_CONTACT_SYSTEM_DONE case
            // can rely on a saved type.
            if (mHandler != null && mMessage.arg1 >= 0) {
                mMessage.what = GET_CONTACT_SYSTEM_DONE;
                mHandler.sendMessage(mMessage);
            } else {
                dismissProgressDialog();
                if (StringUtil.isValid(mErrorMessage)) {
                    errorDiaLog(null, mErrorMessage);
                }
            }
            super.onPostExecute(aVoid);
        }
    }


    /**
     * Wipes the local card data and signs the user out. On a pool thread, it first waits for any
     * running sync, recognition or reload to stop. It then closes the card database, deletes its
     * files and the image, bitmap and thumbnail folders, recreates the folders, clears the saved
     * login and last-received time, and waits until logout finishes.
     */
    private class DeleteDatabaseTask extends AsyncTask<Void, Void, Void> {
        public static final int EXECUTE_TASK_DONE = 8802;
        private Context mContext;
        /**
         * This field shadows the outer static mProgressDialog, so the spinner here belongs to the
         * task alone.
         */
        private ProgressDialog mProgressDialog;

        public DeleteDatabaseTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The field starts null in each new task, so the spinner is built and shown once per
            // run. A failure to show is printed, and the wipe goes on.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mContext.getString(R.string.Tip_PleaseWait));
                try {
                    mProgressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Stop a running sync and wait for it to finish
            if (MainActivity.mSyncService != null && SyncService.isSyncing()) {
                // The stop flag is raised, and syncing is checked again while holding
                // MainActivity.mSignal before waiting. The flag is lowered again after the wait
                // ends.
                SyncService.setDestroy(true);
                synchronized (MainActivity.mSignal) {
                    try {
                        if (SyncService.isSyncing())
                            MainActivity.mSignal.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                SyncService.setDestroy(false);
            }
            // Stop a running recognition and wait for it to finish
            if (MainActivity.mRecognizeService != null) {
                try {
                    // stopRecognize(true) asks the recognition service to stop, and the thread
                    // then waits on mBatchSignal. RemoteException comes from the call into the
                    // bound service and is printed.
                    if (MainActivity.mRecognizeService.isRecognize()) {
                        MainActivity.mRecognizeService.stopRecognize(true);
                        synchronized (MainActivity.mBatchSignal) {
                            try {
                                MainActivity.mBatchSignal.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // A reload in progress is waited out on mLoadingSignal before the database is closed.
            if (MainActivity.mIsReloading) {
                synchronized (MainActivity.mLoadingSignal) {
                    try {
                        MainActivity.mLoadingSignal.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The database is closed before deletion, so no open handle refers to the deleted
            // file. initDir is called before the FileManager path constants are read.
            DBManager.mCard.closeDatabase();
            FileManager.initDir(mContext);
            FileUtil.deleteFile(FileManager.TEMP_PATH + "worldcard.sqlite");
            FileUtil.deleteFile(FileManager.PRIVATE_DB_PATH + "worldcard.sqlite");
            File files = new File(FileManager.IMAGES_PATH);
            File bitmaps = new File(FileManager.BITMAPS_PATH);
            File thumbnails = new File(FileManager.THUMBNAILS_PATH);
            // Each of the three folders is emptied entry by entry and then removed. Paths that are
            // absent or not directories are skipped, and listFiles is checked for null since it
            // returns null when the folder can't be read.
            if (FileUtil.isFileExists(files) && files.isDirectory() && files.listFiles() != null) {
                File[] deletelist = files.listFiles();
                for (File entry : deletelist) {
                    FileUtil.deleteFile(entry);
                }
                FileUtil.deleteFile(files);
            }
            if (FileUtil.isFileExists(bitmaps) && bitmaps.isDirectory() && bitmaps.listFiles() != null) {
                File[] deletelist = bitmaps.listFiles();
                for (File entry : deletelist) {
                    FileUtil.deleteFile(entry);
                }
                FileUtil.deleteFile(bitmaps);
            }
            if (FileUtil.isFileExists(thumbnails) && thumbnails.isDirectory() && thumbnails.listFiles() != null) {
                File[] deletelist = thumbnails.listFiles();
                for (File entry : deletelist) {
                    FileUtil.deleteFile(entry);
                }
                FileUtil.deleteFile(thumbnails);
            }
            // Recreates the folder layout so later writes find their directories.
            FileManager.createDirs(mContext);

            // Login data is cleared for whichever server profile is active, the public URL one or
            // the other.
            if (AppPreferenceManager.getInstance().getIsPublicURL(mContext)) {
                AppPreferenceManager.getInstance().setIsAutoLoginPublic(mContext, false);
                AppPreferenceManager.getInstance().setUserPasswordPublic(mContext, "");
            } else {
                AppPreferenceManager.getInstance().setIsAutoLogin(mContext, false);
                AppPreferenceManager.getInstance().setUserPassword(mContext, "");
            }
            AppPreferenceManager.getInstance().setUserGUID(mContext, "");
            // The wiped cards come down again: the next sync asks from the start.
            AppPreferenceManager.getInstance().setServerContactLastRecTime(mContext, "");
            MainActivity.logoutApp(mContext);
            // Waits while Global.mIsClosingApp is true, so onPostExecute closes the spinner only
            // after logout has finished.
            while (Global.mIsClosingApp) {
                SystemClock.sleep(1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Fetches the server's version information, saves its version string, and accepts major
     * versions 4 through 8. The result code goes to the handler given at construction in every
     * case, and a failure also shows a toast. The same class serves both steps of the retry-sync
     * flow, depending on which handler it is given.
     */
    private class CompareVersionTask extends AsyncTask<Void, Void, Void> {
        public static final int EXECUTE_TASK_DONE = 8801;
        private Context mContext;
        private Handler mHandler;
        private ProgressDialog mProgressDialog;
        private boolean mIsSuccess;
        private volatile boolean mIsWaitingResponse;
        private int mClientVersionMajor;
        private int mClientVersionMinor;
        private int mClientVersionNumber;
        private int mServerVersionMajor;
        private int mServerVersionMinor;
        private int mServerVersionNumber;
        private int mErrorCode;

        /**
         * mIsWaitingResponse starts true here and is set true again in doInBackground just before
         * the call is enqueued.
         */
        public CompareVersionTask(Context context, Handler handler) {
            mIsSuccess = false;
            mIsWaitingResponse = true;
            mContext = context;
            mHandler = handler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mContext.getString(R.string.Tip_PleaseWait));
                try {
                    mProgressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mClientVersionMajor = 0;
            mClientVersionMinor = 0;
            mClientVersionNumber = 0;
            mServerVersionMajor = 0;
            mServerVersionMinor = 0;
            mServerVersionNumber = 0;
            try {
                // The fixed client version string is split on dots into three numbers, here 8, 0
                // and 0. A string with a different number of parts leaves all three at 0.
                String clientVersion = "8.0.0";
                String[] clientVersionParam = clientVersion.split("\\.");
                if (clientVersionParam.length == 3) {
                    mClientVersionMajor = Integer.valueOf(clientVersionParam[0]);
                    mClientVersionMinor = Integer.valueOf(clientVersionParam[1]);
                    mClientVersionNumber = Integer.valueOf(clientVersionParam[2]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mIsWaitingResponse = true;
            RestClient.getSystem()
                    .GetVersionInfo()
                    .enqueue(new retrofit2.Callback<VersionInfoResponseResult>() {
                        @Override
                        public void onResponse(Call<VersionInfoResponseResult> call, Response<VersionInfoResponseResult> response) {
                            String message;
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                message = "";
                                String s = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), message);
                                Log.i(LOG_TAG, s);
                                LogUtil.writeToLogFileBySort(mContext, s + "\n");
                            } else {
                                message = response.body().message;
                                String s = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                                Log.i(LOG_TAG, s);
                                LogUtil.writeToLogFileBySort(mContext, s + "\n");
                            }
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                    if (response.body().data != null) {
                                        String s = String.format("VersionInfo: [%s] [%s] [%s] [%s] [%s] [%s]",
                                                response.body().data.apiName,
                                                response.body().data.major,
                                                response.body().data.minor,
                                                response.body().data.number,
                                                response.body().data.release,
                                                response.body().data.version);
                                        Log.i(LOG_TAG, s);
                                        AppPreferenceManager.getInstance().setServerVersion(mContext, response.body().data.version);

                                        mServerVersionMajor = response.body().data.major;
                                        mServerVersionMinor = response.body().data.minor;
                                        // Only major versions 4 to 8 set mIsSuccess. Example: 7
                                        // passes, while 3 or 9 set -97 as the error code.
                                        int major = Integer.valueOf(mServerVersionMajor);
                                        if ((major >= 4) && (major <= 8)) {
                                            mIsSuccess = true;
                                        } else {
                                            mErrorCode = -97;
                                        }
                                    }
                                } else {
                                    // Other server codes are mapped to client codes by
                                    // ErrorCodeUtil. A missing body or a failed HTTP status gives
                                    // -2, and onFailure gives -7 for a timeout and -2 otherwise.
                                    mErrorCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                }
                            } else {
                                // Other Error
                                mErrorCode = -2;
                            }
                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<VersionInfoResponseResult> call, Throwable t) {
                            String message = t.getMessage();
                            String s = String.format(Locale.US, "onFailure: [%s] [%s]", t, message);
                            Log.i(LOG_TAG, s);
                            LogUtil.writeToLogFile(mContext, s + "\n");

                            String szTmp = t.toString();
                            if (StringUtil.isValid(szTmp) && szTmp.contains("Timeout")) {
                                mErrorCode = -7;
                            } else {
                                mErrorCode = -2;
                            }
                            mIsWaitingResponse = false;
                        }
                    });

            // Polls every millisecond until a callback clears the flag. Both callbacks clear it on
            // every branch.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // The message goes out even on failure. The handler decides by the sign of arg1
            // whether to continue.
            if (mHandler != null) {
                Message msg = new Message();
                msg.what = EXECUTE_TASK_DONE;
                msg.arg1 = mErrorCode;
                mHandler.sendMessage(msg);
            }
            // mIsSuccess is set only by the accepted-version branch. Every other outcome shows the
            // text for mErrorCode as a toast.
            if (!mIsSuccess) {
                String errorMessage = ErrorCodeUtil.queryErrorMessage(mContext, mErrorCode);
                Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * An about dialog showing the app and kernel versions. Its buttons rate the app in the store,
     * search for the publisher's other apps, and share a text ending in this package's name
     * through the system chooser.
     */
    public static class AboutPlayFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ScrollView view = (ScrollView) getActivity().getLayoutInflater().inflate(R.layout.about, null);
            String title = getResources().getString(R.string.Com_About_AppVersion_WCT);
            TextView textViewVersion = (TextView) view.findViewById(R.id.about_version);
            if (textViewVersion != null) {
                String str = DateTimeUtil.getBuildVersion(getActivity());
                // Example: title T and build version B give a line break followed by "T_B".
                String version = "\n" + title + "_" + str;
                textViewVersion.setText(version);
            }

            TextView textViewKernelVersion = (TextView) view.findViewById(R.id.kernel_version);
            // The kernel line is "Kernel_" followed by the info_KernelVersion string.
            String kernelVersion = "Kernel_" + getResources().getString(R.string.info_KernelVersion);
            textViewKernelVersion.setText(kernelVersion);

            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.Com_AppName_WorldCardTeam)
                    .setView(view)
                    .setPositiveButton(R.string.Tip_dialog_button_rating, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The store page is addressed by this app's own package name.
                            Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://market.android.com/details?id=" + getActivity().getPackageName()));
                            startActivity(myIntent);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.Ad_dialog_button_more, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://market.android.com/search?q=pub:\"Example Publisher\"&c=apps"));
                            startActivity(myIntent);
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.Ad_dialog_button_share, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A plain-text ACTION_SEND carrying the share subject and the share
                            // text followed by the package name.
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.Com_About_Button_Share_Title));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, getActivity().getString(R.string.Com_About_Button_Share_Content)
                                    + getActivity().getPackageName());
                            // createChooser makes the system ask each time which app should
                            // receive the share.
                            Intent intent = Intent.createChooser(sendIntent,
                                    getActivity().getString(R.string.Ad_dialog_button_share));
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    })
                    .setOnKeyListener(new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                d.dismiss();
                                return true;
                            } else if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                                    || (keyCode == KeyEvent.KEYCODE_MENU)) {
                                return true; //Do nothing
                            }
                            return false;
                        }
                    })
                    .create();
            return dialog;
        }
    }
}
