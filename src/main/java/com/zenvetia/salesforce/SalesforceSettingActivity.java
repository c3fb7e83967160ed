/*
 * Shows a screen where the user picks how cards go to Salesforce: auto-sync to contacts, or manual
 * export. When an assignment mode arrives in the launch intent, manual export also offers a choice
 * between manual and auto assignment. The intent extras fill mExportMode and mAssignmentMode, and
 * the row click listeners change them. Done starts GetCRMSettingTask, which fetches the user's CRM
 * account. On success it starts SetCRMExportModeTask, which checks that the CRM system is
 * Salesforce, posts the two mode strings, and on success saves them to preferences and finishes.
 * Each task blocks its worker thread by polling a volatile flag until its Retrofit callback clears
 * it.
 */
package com.zenvetia.salesforce;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.results.CRMSettingsResponseResult;
import com.zenvetia.retrofit.results.MessageResponseResult;
import com.zenvetia.retrofit.results.SupportCRMResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SalesforceSettingActivity extends Activity
{
    /**
     * Public request code for callers that start this activity for a result; nothing in this class
     * reads it.
     */
    public static final int REQUEST_CODE_SALESFORCE_SETTING = 9050;

    /**
     * Intent extra keys read in onCreate. The export mode is expected to be "AUTO_SYNC_CONTACT" or
     * "MANUAL_EXPORT". An absent or empty assign mode hides the assignment sub-options for the
     * whole launch.
     */
    public static final String KEY_EXPORT_MODE = "KEY_EXPORT_MODE";
    public static final String KEY_SF_ACCOUNT = "KEY_SF_ACCOUNT";
    public static final String KEY_ASSIGN_MODE = "KEY_ASSIGN_MODE";

    /**
     * The radio buttons only show state; the surrounding FrameLayout rows carry the click
     * listeners that set them.
     */
    private RadioButton mRadioButtonAutoContacts;
    private RadioButton mRadioButtonManually;
    private RadioButton mRadioButtonManuallyAssign;
    private RadioButton mRadioButtonManuallyAuto;

    /**
     * Clickable rows. The three ManuallyExport title, assign and auto rows are shown only while
     * manual export is selected in assignment mode.
     */
    private FrameLayout mFrameLayoutAutoContacts;
    private FrameLayout mFrameLayoutManually;
    private FrameLayout mFrameLayoutButtonDone;
    private FrameLayout mFrameLayoutManuallyTitle;
    private FrameLayout mFrameLayoutManuallyAssign;
    private FrameLayout mFrameLayoutManuallyAuto;

    /**
     * Created on first use by showProgressDialog and reused. It stays up across both chained
     * tasks.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Current selection, first taken from the intent and then overwritten by the click listeners.
     * SetCRMExportModeTask reads these fields when it sends the request and when it saves the
     * result, not when Done is tapped.
     */
    private String mExportMode;
    private String mAssignmentMode;
    /**
     * Checked only for presence in the assignment branch of onCreate. The account saved on success
     * is the one the server returns, held in the task's own field of the same name.
     */
    private String mStrSfAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salesforce_setting);
        Log.d("ZenveTia", "onCreate()");

        mRadioButtonAutoContacts = (RadioButton) findViewById(R.id.radioButton_auto_contacts);
        mRadioButtonManually = (RadioButton) findViewById(R.id.radioButton_manually);

        mFrameLayoutAutoContacts = (FrameLayout) findViewById(R.id.frameLayout_AutoExportToContacts);
        mFrameLayoutManually = (FrameLayout) findViewById(R.id.frameLayout_ManuallyExport);
        mFrameLayoutButtonDone = (FrameLayout) findViewById(R.id.frameLayout_DoneButton);

        mFrameLayoutManuallyTitle = (FrameLayout) findViewById(R.id.frameLayout_ManuallyExport_title);
        mFrameLayoutManuallyAssign = (FrameLayout) findViewById(R.id.frameLayout_ManuallyExport_assign);
        mRadioButtonManuallyAssign = (RadioButton) findViewById(R.id.radioButton_manually_assign);
        mFrameLayoutManuallyAuto = (FrameLayout) findViewById(R.id.frameLayout_ManuallyExport_auto);
        mRadioButtonManuallyAuto = (RadioButton) findViewById(R.id.radioButton_manually_auto);

        FrameLayout frameLayoutBack = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
        frameLayoutBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Back leaves without contacting the server or saving anything.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mExportMode = getIntent().getStringExtra(KEY_EXPORT_MODE);
        mStrSfAccount = getIntent().getStringExtra(KEY_SF_ACCOUNT);
        mAssignmentMode = getIntent().getStringExtra(KEY_ASSIGN_MODE);

        Log.d("DevLog", "mAssignmentMode=" + mAssignmentMode);

        // No assignment mode: hide the sub-rows and only reflect the export mode. mExportMode must
        // be non-null here, because a switch on a null String throws NullPointerException.
        if((mAssignmentMode == null) || (mAssignmentMode.length() == 0)) {
            mFrameLayoutManuallyTitle.setVisibility(View.GONE);
            mFrameLayoutManuallyAssign.setVisibility(View.GONE);
            mFrameLayoutManuallyAuto.setVisibility(View.GONE);

            // Select the export sf mode.
            unCheckAllRadioButton();
            switch(mExportMode)
            {
                case "AUTO_SYNC_CONTACT":
                    mRadioButtonAutoContacts.setChecked(true);
                    break;

                case "MANUAL_EXPORT":
                    mRadioButtonManually.setChecked(true);
                    break;
                // An unrecognised export mode leaves both radios unchecked.
                default:
                    break;
            }
        } else {
            Log.d("ZenveTia", "mExportMode=" + mExportMode);
            Log.d("ZenveTia", "mStrSfAccount=" + mStrSfAccount);
            Log.d("ZenveTia", "mAssignmentMode=" + mAssignmentMode);

            // In assignment mode, the activity gives up when there is no Salesforce account or the
            // export mode is not one of the two known strings. finish() does not return, so the
            // listeners below are still attached before the activity closes.
            if(mStrSfAccount == null || (mStrSfAccount.length() == 0) || (!mExportMode.equals("AUTO_SYNC_CONTACT") && !mExportMode.equals("MANUAL_EXPORT"))) {
                Toast.makeText(SalesforceSettingActivity.this, R.string.Tip_Salesforce_service_not_found, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
            else {

                unCheckAllRadioButton();
                switch(mExportMode)
                {
                    case "AUTO_SYNC_CONTACT":
                        mRadioButtonAutoContacts.setChecked(true);
                        mFrameLayoutManuallyTitle.setVisibility(View.GONE);
                        mFrameLayoutManuallyAssign.setVisibility(View.GONE);
                        mFrameLayoutManuallyAuto.setVisibility(View.GONE);
                        break;

                    case "MANUAL_EXPORT":
                        mRadioButtonManually.setChecked(true);

                        // Only "MANUAL", compared case-insensitively, selects the manual-assign
                        // row. Any other value, such as "AUTO" or "NONE", selects the auto row.
                        if(mAssignmentMode.compareToIgnoreCase("MANUAL") == 0) {
                            mRadioButtonManuallyAssign.setChecked(true);
                            mRadioButtonManuallyAuto.setChecked(false);
                        }
                        else {
                            mRadioButtonManuallyAssign.setChecked(false);
                            mRadioButtonManuallyAuto.setChecked(true);
                        }

                        mFrameLayoutManuallyTitle.setVisibility(View.VISIBLE);
                        mFrameLayoutManuallyAssign.setVisibility(View.VISIBLE);
                        mFrameLayoutManuallyAuto.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
            }
        }

        // Choosing auto-sync hides the assignment sub-rows.
        mFrameLayoutAutoContacts.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("ZenveTia", "mFrameLayoutAutoContacts");
                unCheckAllRadioButton();
                mRadioButtonAutoContacts.setChecked(true);

                mFrameLayoutManuallyTitle.setVisibility(View.GONE);
                mFrameLayoutManuallyAssign.setVisibility(View.GONE);
                mFrameLayoutManuallyAuto.setVisibility(View.GONE);

                mExportMode = "AUTO_SYNC_CONTACT";
                // The assignment becomes "NONE" only when the sub-choice is in use. A null or
                // empty value stays that way, so the sub-rows never appear in this launch.
                if((mAssignmentMode != null) && (mAssignmentMode.length() > 0)) {
                    mAssignmentMode = "NONE";
                }
            }
        });

        mFrameLayoutManually.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("ZenveTia", "mFrameLayoutManually");
                unCheckAllRadioButton();
                mRadioButtonManually.setChecked(true);

                // Each tap on the manual row resets the sub-choice to auto, even if manual assign
                // was chosen earlier.
                if((mAssignmentMode != null) && (mAssignmentMode.length() > 0)) {
                    mFrameLayoutManuallyTitle.setVisibility(View.VISIBLE);

                    mRadioButtonManuallyAssign.setChecked(false);
                    mFrameLayoutManuallyAssign.setVisibility(View.VISIBLE);

                    mRadioButtonManuallyAuto.setChecked(true);
                    mFrameLayoutManuallyAuto.setVisibility(View.VISIBLE);

                    mAssignmentMode = "AUTO";
                }

                mExportMode = "MANUAL_EXPORT";
            }
        });

        // This row and the next are reachable only while visible, that is in assignment mode under
        // manual export. Each also forces the export mode to MANUAL_EXPORT.
        mFrameLayoutManuallyAssign.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("ZenveTia", "mFrameLayoutManuallyAssign");
                mRadioButtonManuallyAuto.setChecked(false);
                mRadioButtonManuallyAssign.setChecked(true);
                mExportMode = "MANUAL_EXPORT";
                mAssignmentMode = "MANUAL";
            }
        });

        mFrameLayoutManuallyAuto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("ZenveTia", "mFrameLayoutManuallyAuto");
                mRadioButtonManuallyAuto.setChecked(true);
                mRadioButtonManuallyAssign.setChecked(false);
                mExportMode = "MANUAL_EXPORT";
                mAssignmentMode = "AUTO";
            }
        });

        mFrameLayoutButtonDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The progress dialog opened here is hidden by GetCRMSettingTask on failure, or by
                // SetCRMExportModeTask once the whole chain ends.
                if(NetworkUtil.isConnected(SalesforceSettingActivity.this)) {
                    showProgressDialog();
                    new GetCRMSettingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    Toast.makeText(SalesforceSettingActivity.this, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                }


            }
        });

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


    /**
     * Clears only the two top-level radios. The assign and auto radios are set explicitly by the
     * listeners.
     */
    private void unCheckAllRadioButton()
    {
        mRadioButtonAutoContacts.setChecked(false);
        mRadioButtonManually.setChecked(false);
    }

    /**
     * Not cancelable, so the user cannot change the selection while the tasks read the mode
     * fields.
     */
    private void showProgressDialog()
    {
        if(mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(SalesforceSettingActivity.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(R.string.Tip_PleaseWait));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        mProgressDialog.show();
    }

    /**
     * Skipped while the activity is finishing. Any exception from dismiss is logged, not thrown.
     */
    private void hideProgressDialog()
    {
        try {
            if(mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                mProgressDialog.dismiss();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * First step of Done. Returns 0 and fills mUserCRMAccount on success, or a negative client
     * error code. The String parameters are ignored.
     */
    private class GetCRMSettingTask extends AsyncTask<String, Void, Integer>
    {
        /**
         * volatile so the worker thread's polling loop sees the write made on the callback thread.
         */
        private volatile boolean mIsWaitingResponse;
        private int mReturnCode;
        private String mUserCRMAccount;

        @Override
        protected Integer doInBackground(String... strings)
        {
            // Refreshes the token or logs in again first. A negative code goes straight to
            // onPostExecute with no network call.
            if((mReturnCode = RestManager.refreshTokenOrLoginInApp(SalesforceSettingActivity.this)) < 0)
            {
                return mReturnCode;
            }

            // Fallback result if the callback does not overwrite it.
            mReturnCode = -2;

            String strToken = AppPreferenceManager.getInstance().getUserToken(SalesforceSettingActivity.this);

            // Set before enqueue so the loop below cannot read false before the callback has run.
            mIsWaitingResponse = true;
            RestClient.getApiAccountNormalSetting().get_CRM_settings(strToken).enqueue(new Callback<CRMSettingsResponseResult>() {
                @Override
                public void onResponse(Call<CRMSettingsResponseResult> call, Response<CRMSettingsResponseResult> response) {
                    String info;
                    // With no body, the error body is logged instead.
                    if (response.body() == null) { // 回傳 Response body 為 null 時，就不要用 .toString()，否則會 crash
                        RestManager.logResponseBody(response.errorBody());
                        info = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                    } else {
                        String message = response.body().message;
                        info = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                    }
                    Log.i("ZenveTia", info);

                    if (response.isSuccessful() && (response.body() != null)) {
                        // Success needs body errorCode 200 plus a non-null data.userCRMAccount;
                        // HTTP success alone is not enough. For example, HTTP 200 with errorCode
                        // 200 but null data falls through to ErrorCodeUtil's mapping of 200.
                        if ((response.body().errorCode == 200) && (response.body().data != null) && (response.body().data.userCRMAccount != null)) {
                            mReturnCode = 0;
                            mUserCRMAccount = response.body().data.userCRMAccount;
                        } else if (response.body().errorCode == 401) {
                            mReturnCode = -3;      // 語彙 token 無效，回復成 Login 的狀態
                            MainActivity.restartApp(SalesforceSettingActivity.this);

                        } else if (response.body().errorCode == 469) {
                            mReturnCode = -27;
                            MainActivity.restartApp(SalesforceSettingActivity.this);

                        } else if (response.body().errorCode == 485) {
                            mReturnCode = -96;
                            MainActivity.restartApp(SalesforceSettingActivity.this);
                        }
                        else if (response.body().errorCode == 404) {
                            // A server 404 becomes -202 and empties the stored CRM account.
                            // onPostExecute turns -202 into a prompt to set up the account.
                            mReturnCode = -202;
                            //清掉本地端的帳號 UserCRMAccount.
                            AppPreferenceManager.getInstance().setUserCRMAccount(SalesforceSettingActivity.this, "");
                        }
                        else {
                            // Codes without a dedicated branch are translated by ErrorCodeUtil.
                            mReturnCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                        }
                    } else {
                        mReturnCode = -2;
                    }

                    mIsWaitingResponse = false;
                }

                @Override
                public void onFailure(Call<CRMSettingsResponseResult> call, Throwable t) {
                    String info = t.getMessage();
                    Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, info));

                    String exception = t.toString();
                    // Timeouts are detected by the substring "Timeout" in the exception text. For
                    // example, "java.net.SocketTimeoutException: timeout" gives -7, and any other
                    // failure gives -2.
                    if (StringUtil.isValid(exception) && exception.contains("Timeout")) {
                        mReturnCode = -7;
                    } else {
                        mReturnCode = -2;
                    }
                    mIsWaitingResponse = false;
                }
            });

            // Wait for the callback to finish.
            while(mIsWaitingResponse)
            {
                SystemClock.sleep(1);
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer resultCode)
        {
            // On success the dialog stays up and the account from the server is handed to the
            // second task. It must be passed through setInit before execution.
            if(resultCode >= 0)
            {
                SetCRMExportModeTask setCRMExportModeTask = new SetCRMExportModeTask();
                setCRMExportModeTask.setInit(mUserCRMAccount);
                setCRMExportModeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                hideProgressDialog();
                // -202, a server 404 with the local account cleared, gets a setup prompt. Every
                // other negative code gets ErrorCodeUtil's message.
                if(resultCode != -202) {
                    String errorMessage = ErrorCodeUtil.queryErrorMessage(SalesforceSettingActivity.this, resultCode);
                    Toast.makeText(SalesforceSettingActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(SalesforceSettingActivity.this, R.string.Tip_PleaseSetupSalesforceAccount, Toast.LENGTH_SHORT).show();
                }
            }

            super.onPostExecute(resultCode);
        }
    }

    /**
     * Second step of Done: confirms the CRM system is Salesforce, then posts the export and
     * assignment modes. It returns 0 only if both calls succeed.
     */
    private class SetCRMExportModeTask extends AsyncTask<String, Void, Integer>
    {
        private volatile boolean mIsWaitingResponse;
        private int mReturnCode;
        /**
         * Shadows the activity's mStrSfAccount. Holds the server account from setInit and is what
         * gets saved on success.
         */
        private String mStrSfAccount;

        public void setInit(String strAccount)
        {
            mStrSfAccount = strAccount;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... strings)
        {
            // Same token refresh as the first task. A negative code skips both network calls.
            if((mReturnCode = RestManager.refreshTokenOrLoginInApp(SalesforceSettingActivity.this)) < 0)
            {
                return mReturnCode;
            }
            String strToken = AppPreferenceManager.getInstance().getUserToken(SalesforceSettingActivity.this);

            // Fallback result for the system check if the callback does not overwrite it.
            mReturnCode = -100;
            mIsWaitingResponse = true;
            RestClient.getApiAccountNormalSetting().get_CRM_system(strToken).enqueue(new Callback<SupportCRMResponseResult>() {
                @Override
                public void onResponse(Call<SupportCRMResponseResult> call, Response<SupportCRMResponseResult> response) {
                    String info;
                    if (response.body() == null) { // 回傳 Response body 為 null 時，就不要用 .toString()，否則會 crash
                        RestManager.logResponseBody(response.errorBody());
                        info = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                    } else {
                        String message = response.body().message;
                        info = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                    }

                    Log.i("ZenveTia", info);

                    if (response.isSuccessful() && (response.body() != null)) {
                        if (response.body().errorCode == 200) {
                            Log.d("ZenveTia", "response.body().data = " + response.body().data);
                            // data must equal "SALESFORCE". Null or any other system name gives
                            // -200 and empties the stored CRM account.
                            if((response.body().data != null) && (response.body().data.equals("SALESFORCE"))) {
                                mReturnCode = 0;
                            }
                            else {
                                mReturnCode = -200;

                                Log.i("ZenveTia", "Clean UserCRMAccount.");
                                AppPreferenceManager.getInstance().setUserCRMAccount(SalesforceSettingActivity.this, "");
                            }
                        } else if (response.body().errorCode == 469) {
                            mReturnCode = -27;

                            MainActivity.restartApp(SalesforceSettingActivity.this);
                        } else if (response.body().errorCode == 401) {
                            mReturnCode = -3;      // 語彙 token 無效，回復成 Login 的狀態

                            MainActivity.restartApp(SalesforceSettingActivity.this);
                        } else if (response.body().errorCode == 485) {
                            mReturnCode = -96;

                            MainActivity.restartApp(SalesforceSettingActivity.this);
                        }
                        else if (response.body().errorCode == 404) {
                            mReturnCode = -202;

                            Log.i("ZenveTia", "Clean UserCRMAccount.");
                            AppPreferenceManager.getInstance().setUserCRMAccount(SalesforceSettingActivity.this, "");
                        }
                        else {
                            mReturnCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                        }
                    } else {
                        mReturnCode = -2;
                    }

                    mIsWaitingResponse = false;
                }

                @Override
                public void onFailure(Call<SupportCRMResponseResult> call, Throwable t) {
                    String info = t.getMessage();
                    Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, info));

                    String exception = t.toString();
                    // Same timeout rule: "Timeout" in the exception text gives -7, anything else
                    // -2.
                    if (StringUtil.isValid(exception) && exception.contains("Timeout")) {
                        mReturnCode = -7;
                    } else {
                        mReturnCode = -2;
                    }
                    mIsWaitingResponse = false;

                }
            });

            // Waits for the system-check callback before deciding whether to post the mode.
            while(mIsWaitingResponse)
            {
                SystemClock.sleep(1);
            }

            // The mode is posted only when the check returned 0. Otherwise the check's code is
            // returned unchanged.
            if(mReturnCode >= 0)
            {
                // Reset to -2 so a missing callback outcome reads as a generic failure, not the
                // check's 0.
                mReturnCode = -2;
                mIsWaitingResponse = true;
                // Sends "SALESFORCE" with the activity's current mExportMode and mAssignmentMode,
                // as they are when this line runs.
                RestClient.getApiAccountNormalSetting().set_CRM_export_mode(strToken, "SALESFORCE", mExportMode, mAssignmentMode).enqueue(new Callback<MessageResponseResult>() {
                    @Override
                    public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                        String info;
                        if (response.body() == null) { // 回傳 Response body 為 null 時，就不要用 .toString()，否則會 crash
                            RestManager.logResponseBody(response.errorBody());
                            info = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                        } else {
                            String message = response.body().message;
                            info = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                        }

                        Log.i("ZenveTia", info);

                        if (response.isSuccessful() && (response.body() != null)) {
                            if (response.body().errorCode == 200) {
                                mReturnCode = 0;
                            } else if (response.body().errorCode == 401) {
                                mReturnCode = -3;      // 語彙 token 無效，回復成 Login 的狀態

                                MainActivity.restartApp(SalesforceSettingActivity.this);
                            } else if (response.body().errorCode == 485) {
                                mReturnCode = -96;

                                MainActivity.restartApp(SalesforceSettingActivity.this);
                            }
                            else if (response.body().errorCode == 431) {
                                mReturnCode = -13;
                            }
                            else {
                                mReturnCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                            }
                        } else {
                            mReturnCode = -2;
                        }

                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                        String info = t.getMessage();
                        Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, info));

                        String exception = t.toString();
                        // Same timeout rule as the other two calls.
                        if (StringUtil.isValid(exception) && exception.contains("Timeout")) {
                            mReturnCode = -7;
                        } else {
                            mReturnCode = -2;
                        }
                        mIsWaitingResponse = false;
                    }
                });

                // Blocks until the export-mode callback clears the flag.
                while(mIsWaitingResponse)
                {
                    SystemClock.sleep(1);
                }
            }
            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer resultCode)
        {
            // Hidden first, on success and on failure alike.
            hideProgressDialog();

            if(resultCode >= 0)
            {
                // On success the assignment mode, the server-side account and the export mode are
                // saved to preferences.
                AppPreferenceManager.getInstance().setSFCRMAssignMode(SalesforceSettingActivity.this, mAssignmentMode);
                AppPreferenceManager.getInstance().setUserCRMAccount(SalesforceSettingActivity.this, mStrSfAccount);

                switch (mExportMode)
                {
                    // Any export mode other than AUTO_SYNC_CONTACT, including an unknown string,
                    // is saved as MANUAL_EXPORT.
                    case "AUTO_SYNC_CONTACT":
                        AppPreferenceManager.getInstance().setUserCRMExportMode(SalesforceSettingActivity.this, "AUTO_SYNC_CONTACT");
                        break;

                    case "MANUAL_EXPORT":
                    default:
                        AppPreferenceManager.getInstance().setUserCRMExportMode(SalesforceSettingActivity.this, "MANUAL_EXPORT");
                        break;
                }

                finish();
            }
            else
            {
                // On failure the activity stays open with the selection kept, so Done can be
                // tapped again.
                String errorMessage = ErrorCodeUtil.queryErrorMessage(SalesforceSettingActivity.this, resultCode);
                Toast.makeText(SalesforceSettingActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(resultCode);
        }
    }

}
