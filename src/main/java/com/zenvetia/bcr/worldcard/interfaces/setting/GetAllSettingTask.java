/*
 * Synchronizes account settings between the server and local preferences on an AsyncTask
 * background thread. It reads three contact-count limits and checks the account's CRM system. It
 * then downloads the full settings record and either applies it locally or, when the local copy
 * was modified later, uploads four local settings back. Every request is enqueued, and the
 * background thread polls mIsWaitingResponse until that request's callback clears it, so the calls
 * run strictly one after another. mToContinue is shared by all steps: any failed step clears it
 * and every later step is skipped. onPostExecute reports the outcome to the handler given to
 * setInit.
 */
package com.zenvetia.bcr.worldcard.interfaces.setting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.AccountPrivateSettingDto;
import com.zenvetia.retrofit.models.AccountShareTargetDto;
import com.zenvetia.retrofit.results.AllUserSettingResponseResult;
import com.zenvetia.retrofit.results.MessageResponseResult;
import com.zenvetia.retrofit.results.SupportCRMResponseResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs once per instance, as AsyncTask allows. Results leave the task only through preference
 * writes, the optional update broadcast and one handler message.
 */
public class GetAllSettingTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Value of Message.what sent in onPostExecute. arg1 is 0 when every attempted step succeeded
     * and -1 otherwise, including when the token refresh or login step fails and no request is
     * made at all.
     */
    public static final int TASK_GET_SETTING_AUTO_SHARE_DONE = 7002;
    private Context mContext;
    private Handler mHandler;
    /**
     * Set when a downloaded name order or sort order differs from the local value it replaces.
     * Once true it stays true for the run and makes onPostExecute send the update broadcast.
     */
    private boolean mToRefreshUI;
    /**
     * Starts false as a field default, so a failed token step is reported as -1. doInBackground
     * sets it true before the first request, and any callback can clear it to stop the remaining
     * steps.
     */
    private boolean mToContinue;
    /**
     * True only when both parsed timestamps are nonzero and the local one is later. For example,
     * client 1500 and server 1000 gives true. It selects the upload path instead of applying the
     * server settings.
     */
    private boolean mToDownloadAgain;
    /**
     * Becomes true only when the CRM-system request succeeds with the expected system name. If it
     * is still false at the end of doInBackground, the stored CRM account is cleared.
     */
    private boolean mIsCrmEnabled;

    /**
     * Handshake between a request's callback and the background thread that spins on it. It is
     * volatile so the callback's write is seen by the polling loop on the other thread. Each step
     * sets it true before enqueueing, and every callback path sets it false as its last action.
     */
    private volatile boolean mIsWaitingResponse = true;

    /**
     * Must be called before execute, because doInBackground and onPostExecute read the context and
     * handler stored here. It also resets the refresh flag for the coming run.
     */
    public void setInit(Context context, Handler handler) {
        mHandler = handler;
        mContext = context;
        mToRefreshUI = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Logs the context and handler, so a run started without setInit shows nulls here.
        Log.i("ZenveTia", String.format(Locale.US, "GetAllSettingTask onPreExecute: [%s] [%s]", mContext, mHandler));
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A negative result from the token refresh or in-app login skips every request below,
        // leaving mToContinue at its default false.
        if (RestManager.refreshTokenOrLoginInApp(mContext) >= 0) {

            // The token is read once after the refresh, so every request in this run sends the
            // same value.
            final String userToken = AppPreferenceManager.getInstance().getUserToken(mContext);

            // Retrieve MAX_CONTACT_COUNT_IN_PRIVATE
            mToContinue = true;
            // Set before enqueue so the wait loop cannot pick up a stale false left by an earlier
            // step.
            mIsWaitingResponse = true;
            Call<MessageResponseResult> callGetPrivateMax = RestClient.getApiAccountNormalSetting()
                    .GetProperty(userToken, "MAX_CONTACT_COUNT_IN_PRIVATE");
            callGetPrivateMax.enqueue(new Callback<MessageResponseResult>() {
                @Override
                public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                    // The error body is logged only when Retrofit produced no parsed body.
                    if (response.body() == null) {
                        RestManager.logResponseBody(response.errorBody());
                    }
                    Log.i("ZenveTia", response.body() == null
                            ? String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "")
                            : String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message));

                    // Decision chain shared by every request in this task. A non-successful
                    // response or a missing body stops the run, and errorCode 200 stores the data.
                    // errorCode 401, 485 or 469 stops the run and restarts the app through
                    // MainActivity, and any other code also stops the run.
                    if (!(response.isSuccessful() && response.body() != null)) { mToContinue = false; }
                    else if (response.body().errorCode == 200) {
                        Log.i("ZenveTia", "MAX_CONTACT_COUNT_IN_PRIVATE = " + response.body().data);
                        if (StringUtil.isValid(response.body().data)) {
                            int maxCount = 0;
                            // A value Integer.valueOf cannot parse, such as "12a", is logged and
                            // stored as 0, while "250" is stored as 250.
                            try { maxCount = Integer.valueOf(response.body().data); } catch (Exception e) { e.printStackTrace(); }
                            AppPreferenceManager.getInstance().setMaxContactCountPrivate(mContext, maxCount);
                        }
                    }
                    else if (response.body().errorCode == 401 || response.body().errorCode == 485 || response.body().errorCode == 469) {
                        mToContinue = false;
                        MainActivity.restartApp(mContext);
                    }
                    else { mToContinue = false; }

                    // Cleared last, after the preference write, so the background thread resumes
                    // only once this step's result is stored.
                    mIsWaitingResponse = false;
                }
                @Override
                public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                    // Network or conversion failures end the run the same way a bad response does.
                    Log.i("ZenveTia", String.format("onFailure: [%s] [%s]", t, t.getMessage()));
                    mToContinue = false;
                    mIsWaitingResponse = false;
                }
            });
            // Polls every millisecond until the callback clears the flag. There is no timeout, so
            // the task stays blocked until Retrofit delivers onResponse or onFailure.
            while (mIsWaitingResponse) { SystemClock.sleep(1); }
            Log.i("ZenveTia", "GetAllSettingTask mToContinue=" + mToContinue);

            // Retrieve MAX_CONTACT_COUNT_IN_PUBLIC
            if (mToContinue) {
                mIsWaitingResponse = true;
                Call<MessageResponseResult> callGetPublicMax = RestClient.getApiAccountNormalSetting()
                        .GetProperty(userToken, "MAX_CONTACT_COUNT_IN_PUBLIC");
                callGetPublicMax.enqueue(new Callback<MessageResponseResult>() {
                    @Override
                    public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                        }
                        Log.i("ZenveTia", response.body() == null
                                ? String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "")
                                : String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message));

                        if (!(response.isSuccessful() && response.body() != null)) { mToContinue = false; }
                        else if (response.body().errorCode == 200) {
                            Log.i("ZenveTia", "MAX_CONTACT_COUNT_IN_PUBLIC = " + response.body().data);
                            if (StringUtil.isValid(response.body().data)) {
                                int maxCount = 0;
                                // Same parse rule as the private limit: an unparsable string
                                // stores 0.
                                try { maxCount = Integer.valueOf(response.body().data); } catch (Exception e) { e.printStackTrace(); }
                                AppPreferenceManager.getInstance().setMaxContactCountPublic(mContext, maxCount);
                            }
                        }
                        else if (response.body().errorCode == 401 || response.body().errorCode == 485 || response.body().errorCode == 469) {
                            mToContinue = false;
                            MainActivity.restartApp(mContext);
                        }
                        else { mToContinue = false; }

                        mIsWaitingResponse = false;
                    }
                    @Override
                    public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                        Log.i("ZenveTia", String.format("onFailure: [%s] [%s]", t, t.getMessage()));
                        mToContinue = false;
                        mIsWaitingResponse = false;
                    }
                });
                while (mIsWaitingResponse) { SystemClock.sleep(1); }
            }
            Log.i("ZenveTia", "GetAllSettingTask mToContinue2=" + mToContinue);

            // Retrieve MAX_CONTACT_COUNT_IN_SERVER
            if (mToContinue) {
                mIsWaitingResponse = true;
                Call<MessageResponseResult> callGetServerMax = RestClient.getApiAccountNormalSetting()
                        .GetProperty(userToken, "MAX_CONTACT_COUNT_IN_SERVER");
                callGetServerMax.enqueue(new Callback<MessageResponseResult>() {
                    @Override
                    public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                        }
                        Log.i("ZenveTia", response.body() == null
                                ? String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "")
                                : String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message));

                        if (!(response.isSuccessful() && response.body() != null)) { mToContinue = false; }
                        else if (response.body().errorCode == 200) {
                            Log.i("ZenveTia", "MAX_CONTACT_COUNT_IN_PRIVATE = " + response.body().data);
                            if (StringUtil.isValid(response.body().data)) {
                                int maxCount = 0;
                                try { maxCount = Integer.valueOf(response.body().data); } catch (Exception e) { e.printStackTrace(); }
                                AppPreferenceManager.getInstance().setMaxContactCountServer(mContext, maxCount);
                            }
                        }
                        else if (response.body().errorCode == 401 || response.body().errorCode == 485 || response.body().errorCode == 469) {
                            mToContinue = false;
                            MainActivity.restartApp(mContext);
                        }
                        else { mToContinue = false; }

                        mIsWaitingResponse = false;
                    }
                    @Override
                    public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                        Log.i("ZenveTia", String.format("onFailure: [%s] [%s]", t, t.getMessage()));
                        mToContinue = false;
                        mIsWaitingResponse = false;
                    }
                });
                while (mIsWaitingResponse) { SystemClock.sleep(1); }
            }
            Log.i("ZenveTia", "GetAllSettingTask mToContinue3=" + mToContinue);

            // CRM System
            mIsCrmEnabled = false;
            if (mToContinue) {
                mIsWaitingResponse = true;
                Call<SupportCRMResponseResult> callGetCRMSystem = RestClient.getApiAccountNormalSetting()
                        .get_CRM_system(userToken);
                callGetCRMSystem.enqueue(new Callback<SupportCRMResponseResult>() {
                    @Override
                    public void onResponse(Call<SupportCRMResponseResult> call, Response<SupportCRMResponseResult> response) {
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                        }
                        Log.i("ZenveTia", response.body() == null
                                ? String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "")
                                : String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message));

                        if (!(response.isSuccessful() && response.body() != null)) { mToContinue = false; }
                        else if (response.body().errorCode == 200) {
                            Log.d("ZenveTia", "response.body().data = " + response.body().data);
                            // Only an exact match of the data string enables CRM. Any other value,
                            // or null, keeps the flag false but still lets the run continue.
                            if (response.body().data != null && response.body().data.equals("SALESFORCE")) {
                                mIsCrmEnabled = true;
                            }
                        }
                        else if (response.body().errorCode == 401 || response.body().errorCode == 485 || response.body().errorCode == 469) {
                            mToContinue = false;
                            MainActivity.restartApp(mContext);
                        }
                        else if (response.body().errorCode == 404) {
                            mIsCrmEnabled = false;
                            Log.i("ZenveTia", "Clean UserCRMAccount.");
                            AppPreferenceManager.getInstance().setUserCRMAccount(mContext, "");
                        }
                        else { mToContinue = false; }

                        mIsWaitingResponse = false;
                    }
                    @Override
                    public void onFailure(Call<SupportCRMResponseResult> call, Throwable t) {
                        Log.i("ZenveTia", String.format("onFailure: [%s] [%s]", t, t.getMessage()));
                        mToContinue = false;
                        mIsWaitingResponse = false;
                    }
                });
                while (mIsWaitingResponse) { SystemClock.sleep(1); }
            }
            Log.i("ZenveTia", "GetAllSettingTask mToContinue4=" + mToContinue);

            // Retrieve settings
            if (mToContinue) {
                // Reset so the upload path runs only when this response sets it.
                mToDownloadAgain = false;
                mIsWaitingResponse = true;
                Call<AllUserSettingResponseResult> callGetAllUserSetting = RestClient.getApiAccountNormalSetting()
                        .get_all_user_settings(userToken);
                callGetAllUserSetting.enqueue(new Callback<AllUserSettingResponseResult>() {
                    @Override
                    public void onResponse(Call<AllUserSettingResponseResult> call, Response<AllUserSettingResponseResult> response) {
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                        }
                        Log.i("ZenveTia", response.body() == null
                                ? String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "")
                                : String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message));

                        if (!(response.isSuccessful() && response.body() != null)) { mToContinue = false; }
                        else if (response.body().errorCode == 200) {
                            // A 200 response with null data changes nothing and still counts as
                            // success.
                            final AccountPrivateSettingDto settingDto = response.body().data;
                            if (settingDto != null) {
                                // Both timestamps are parsed with the same millisecond pattern. If
                                // either parse throws, any value set before the throw is kept and
                                // the rest stay 0, and a 0 on either side rules out the upload
                                // path.
                                final String myModifyTime = AppPreferenceManager.getInstance().getSettingSyncTime(mContext);
                                long clientTime = 0, serverTime = 0;
                                try {
                                    clientTime = DateTimeUtil.convertStringToUnixTime(StringUtil.filterNull(myModifyTime), "yyyy-MM-dd HH:mm:ss.SSS");
                                    serverTime = DateTimeUtil.convertStringToUnixTime(StringUtil.filterNull(settingDto.modifytime), "yyyy-MM-dd HH:mm:ss.SSS");
                                } catch (Exception e) { e.printStackTrace(); }

                                // crmCompanyAssignmentOption
                                Log.d("Debug20200617", "settingDto.crmCompanyAssignmentOption=" + settingDto.crmCompanyAssignmentOption);
                                // The CRM assignment mode is written from every settings response,
                                // before the time comparison, so it applies even when local
                                // settings are uploaded instead. An invalid value is stored as an
                                // empty string.
                                if (StringUtil.isValid(settingDto.crmCompanyAssignmentOption)) {
                                    AppPreferenceManager.getInstance().setSFCRMAssignMode(mContext, settingDto.crmCompanyAssignmentOption);
                                } else {
                                    AppPreferenceManager.getInstance().setSFCRMAssignMode(mContext, "");
                                }

                                // Example: client 1500 and server 1000 gives true and the upload
                                // path runs. Client 1000 and server 1500, or either one 0, gives
                                // false and the server values are applied.
                                mToDownloadAgain = clientTime != 0 && serverTime != 0 && clientTime > serverTime;
                                Log.i("ZenveTia", "modifytime: [" + mToDownloadAgain + "][Client: " + myModifyTime + "][Server: " + settingDto.modifytime + "]");

                                // Server settings are applied only when the local copy is not
                                // newer.
                                if (!mToDownloadAgain) {
                                    String myAnswer;
                                    // msg only collects the received values for one log line at
                                    // the end.
                                    String msg = "Setting Info:\n";

                                    // westernSurnameOrder [FIRSTNAME_LASTNAME|LASTNAME_FIRSTNAME]
                                    myAnswer = AppPreferenceManager.getInstance().getWesternNameOrder(mContext) == 1 ? "LASTNAME_FIRSTNAME" : "FIRSTNAME_LASTNAME";
                                    msg += "westernSurnameOrder: " + settingDto.westernSurnameOrder + "\n";
                                    if (settingDto.westernSurnameOrder != null) {
                                        // Any server value other than LASTNAME_FIRSTNAME is stored
                                        // as 0. For example, local 0 and server LASTNAME_FIRSTNAME
                                        // gives myAnswer FIRSTNAME_LASTNAME, stores 1 and sets the
                                        // refresh flag.
                                        switch (settingDto.westernSurnameOrder) {
                                            case "LASTNAME_FIRSTNAME":  AppPreferenceManager.getInstance().setWesternNameOrder(mContext, 1);  break;
                                            default:  AppPreferenceManager.getInstance().setWesternNameOrder(mContext, 0);  break;
                                        }
                                        // The flag is only ever turned on here, never off, so one
                                        // changed setting is enough to trigger the refresh
                                        // broadcast.
                                        if (!mToRefreshUI) { mToRefreshUI = !myAnswer.equals(settingDto.westernSurnameOrder); }
                                    }

                                    // asianSurnameOrder [FIRSTNAME_LASTNAME|LASTNAME_FIRSTNAME]
                                    myAnswer = AppPreferenceManager.getInstance().getEasternNameOrder(mContext) == 0 ? "FIRSTNAME_LASTNAME" : "LASTNAME_FIRSTNAME";
                                    msg += "asianSurnameOrder: " + settingDto.asianSurnameOrder + "\n";
                                    if (settingDto.asianSurnameOrder != null) {
                                        switch (settingDto.asianSurnameOrder) {
                                            case "FIRSTNAME_LASTNAME":  AppPreferenceManager.getInstance().setEasternNameOrder(mContext, 0);  break;
                                            default:  AppPreferenceManager.getInstance().setEasternNameOrder(mContext, 1);  break;
                                        }
                                        if (!mToRefreshUI) { mToRefreshUI = !myAnswer.equals(settingDto.asianSurnameOrder); }
                                    }

                                    // sortingOrder [NAME|COMPANY|MODIFY_TIME|CREATE_TIME]
                                    switch (AppPreferenceManager.getSortField(mContext)) {
                                        case 1:  myAnswer = "COMPANY";  break;
                                        case 5:  myAnswer = "MODIFY_TIME";  break;
                                        case 4:  myAnswer = "CREATE_TIME";  break;
                                        default:  myAnswer = "NAME";  break;
                                    }
                                    msg += "sortingOrder: " + settingDto.sortingOrder + "\n";
                                    if (settingDto.sortingOrder != null) {
                                        // An unrecognized server value stores 0, which reads back
                                        // as NAME. The refresh check then compares the raw server
                                        // string against the old local name.
                                        switch (settingDto.sortingOrder) {
                                            case "COMPANY":
                                                AppPreferenceManager.setSortField(mContext, 1);
                                                break;
                                            case "MODIFY_TIME":
                                                AppPreferenceManager.setSortField(mContext, 5);
                                                break;
                                            case "CREATE_TIME":
                                                AppPreferenceManager.setSortField(mContext, 4);
                                                break;
                                            default:
                                                AppPreferenceManager.setSortField(mContext, 0);
                                                break;
                                        }
                                        if (!mToRefreshUI) { mToRefreshUI = !myAnswer.equals(settingDto.sortingOrder); }
                                    }

                                    // autoShare
                                    msg += "autoShare: " + settingDto.autoShare + "\n";
                                    // autoShare is written as received whenever the server
                                    // settings are applied.
                                    AppPreferenceManager.setAutoShareContact(mContext, settingDto.autoShare);

                                    // identificationResult [CONTACT_CONTENT|GB|BIG5]
                                    msg += "identificationResult: " + settingDto.identificationResult + "\n";
                                    if (settingDto.identificationResult != null) {
                                        // Only the three known values change the export language,
                                        // to 0, 1 or 2. Any other value, or null, leaves the
                                        // stored one.
                                        switch (settingDto.identificationResult) {
                                            case "CONTACT_CONTENT":
                                                AppPreferenceManager.getInstance().setExportLang(mContext, 0);
                                                break;
                                            case "GB":
                                                AppPreferenceManager.getInstance().setExportLang(mContext, 1);
                                                break;
                                            case "BIG5":
                                                AppPreferenceManager.getInstance().setExportLang(mContext, 2);
                                                break;
                                        }
                                    }

                                    // userCRMAccount
                                    msg += "userCRMAccount: " + settingDto.userCRMAccount + "\n";
                                    // This value can still be cleared at the end of doInBackground
                                    // when the CRM check did not enable CRM.
                                    AppPreferenceManager.getInstance().setUserCRMAccount(mContext, settingDto.userCRMAccount);

                                    // userCRMExportMode
                                    msg += "userCRMExportMode: " + settingDto.userCRMExportMode + "\n";
                                    AppPreferenceManager.getInstance().setUserCRMExportMode(mContext, settingDto.userCRMExportMode);

                                    // userStoredCRMType
                                    msg += "userStoredCRMType: " + settingDto.userStoredCRMType + "\n";
                                    AppPreferenceManager.getInstance().setUserCRMType(mContext, settingDto.userStoredCRMType);

                                    // globalShareRule
                                    msg += "globalShareRule: " + settingDto.globalShareRule + "\n";
                                    AppPreferenceManager.getInstance().setGlobalShareRule(mContext, settingDto.globalShareRule);

                                    // userContactServerAccount
                                    msg += "userContactAccount: " + settingDto.userContactServerAccount + "\n";
                                    AppPreferenceManager.getInstance().setUserContactAccount(mContext, settingDto.userContactServerAccount);

                                    // userContactServerExportMode
                                    msg += "userContactExportMode: " + settingDto.userContactServerExportMode + "\n";
                                    AppPreferenceManager.getInstance().setUserContactExportMode(mContext, settingDto.userContactServerExportMode);

                                    // userStoredContactServerType
                                    msg += "userStoredContactType: " + settingDto.userStoredContactServerType + "\n";
                                    AppPreferenceManager.getInstance().setUserContactType(mContext, settingDto.userStoredContactServerType);

                                    // crmUrl
                                    AppPreferenceManager.getInstance().setCrmUrl(mContext, settingDto.crmUrl);
                                    msg += "crmUrl: " + settingDto.crmUrl + "\n";

                                    // contactShareTargets
                                    msg += "contactShareTargets: " + settingDto.contactShareTargets + "\n";
                                    // Account names and GUIDs go into two separate sets, so
                                    // duplicates collapse and the pairing between a name and its
                                    // GUID is not kept. A null list leaves the previously stored
                                    // sets.
                                    if (settingDto.contactShareTargets != null) {
                                        final ArrayList<AccountShareTargetDto> target = settingDto.contactShareTargets;
                                        Set<String> accountSet = new HashSet<>();
                                        Set<String> idSet = new HashSet<>();
                                        for (AccountShareTargetDto dto : target) {
                                            accountSet.add(dto.accountName);
                                            idSet.add(dto.accountGuid);
                                        }
                                        AppPreferenceManager.getInstance().setShareAccount(mContext, accountSet);
                                        AppPreferenceManager.getInstance().setShareAccountGuid(mContext, idSet);
                                    }

                                    Log.i("ZenveTia", msg);

                                    // Stores the server's modification time under the same
                                    // sync-time preference that is read at the start of this
                                    // comparison.
                                    AppPreferenceManager.getInstance().setSettingSyncTime(mContext, StringUtil.filterNull(settingDto.modifytime));
                                    int serverMajorVersion = AppPreferenceManager.getInstance().getServerMajorVersion(mContext);
                                    Log.i("ZenveTia", "GetAllSettingTask serverVersionMajor=" + serverMajorVersion);
                                    // The editor and note flags are applied only when the stored
                                    // server major version is above 6. For 6 or below, the local
                                    // values stay.
                                    if (serverMajorVersion > 6) {
                                        AppPreferenceManager.getInstance().setShowEditor(mContext, settingDto.editAfterRecog);
                                        AppPreferenceManager.getInstance().setShowNote(mContext, settingDto.addnoteinfoAfterRecog);
                                    }
                                }
                            }
                        }
                        else if (response.body().errorCode == 401 || response.body().errorCode == 485 || response.body().errorCode == 469) {
                            mToContinue = false;
                            MainActivity.restartApp(mContext);
                        }
                        else { mToContinue = false; }

                        mIsWaitingResponse = false;
                    }
                    @Override
                    public void onFailure(Call<AllUserSettingResponseResult> call, Throwable t) {
                        Log.i("ZenveTia", String.format("onFailure: [%s] [%s]", t, t.getMessage()));
                        mToContinue = false;
                        mIsWaitingResponse = false;
                    }
                });
                // Waits for the settings response; mToDownloadAgain and mToContinue are final for
                // this step only after this loop exits.
                while (mIsWaitingResponse) { SystemClock.sleep(1); }

                // Update the settings if the client modification time is later than the server's
                if (mToDownloadAgain && mToContinue) {

                    // Sorting order to upload
                    String mySortBy;
                    // Uses the same code-to-string table as the download, so the stored local sort
                    // order is sent back unchanged.
                    switch (AppPreferenceManager.getSortField(mContext)) {
                        case 1:  mySortBy = "COMPANY";  break;
                        case 5:  mySortBy = "MODIFY_TIME";  break;
                        case 4:  mySortBy = "CREATE_TIME";  break;
                        default:  mySortBy = "NAME";  break;
                    }

                    // Update the setting of the sorting order
                    mIsWaitingResponse = true;
                    Call<MessageResponseResult> callUpdateSortingOrder = RestClient.getApiAccountNormalSetting()
                            .set_sorting_order_setting(userToken, mySortBy);
                    callUpdateSortingOrder.enqueue(new Callback<MessageResponseResult>() {
                        @Override
                        public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                            }
                            Log.i("ZenveTia", response.body() == null
                                    ? String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "")
                                    : String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message));
                            // Same chain as the downloads, except that a 200 reply stores nothing.
                            if (!(response.isSuccessful() && response.body() != null)) { mToContinue = false; }
                            else if (response.body().errorCode == 200) { }
                            else if (response.body().errorCode == 401 || response.body().errorCode == 485 || response.body().errorCode == 469) {
                                mToContinue = false;
                                MainActivity.restartApp(mContext);
                            }
                            else { mToContinue = false; }
                            mIsWaitingResponse = false;
                        }
                        @Override
                        public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                            Log.i("ZenveTia", String.format("onFailure: [%s] [%s]", t, t.getMessage()));
                            mToContinue = false;
                            mIsWaitingResponse = false;
                        }
                    });
                    while (mIsWaitingResponse) { SystemClock.sleep(1); }

                    // Update the setting of the identification result
                    if (mToContinue) {
                        String myIRLang;
                        // Export language 2 uploads BIG5, 1 uploads GB and anything else
                        // CONTACT_CONTENT, the reverse of the download mapping.
                        switch (AppPreferenceManager.getInstance().getExportLang(mContext)) {
                            case 2:  myIRLang = "BIG5";  break;
                            case 1:  myIRLang = "GB";  break;
                            default:  myIRLang = "CONTACT_CONTENT";  break;
                        }
                        mIsWaitingResponse = true;
                        Call<MessageResponseResult> callUpdateExportLang = RestClient.getApiAccountNormalSetting()
                                .set_identification_result_setting(userToken, myIRLang);
                        callUpdateExportLang.enqueue(new Callback<MessageResponseResult>() {
                            @Override
                            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                if (response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                }
                                Log.i("ZenveTia", response.body() == null
                                        ? String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "")
                                        : String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message));
                                if (!(response.isSuccessful() && response.body() != null)) { mToContinue = false; }
                                else if (response.body().errorCode == 200) { }
                                else if (response.body().errorCode == 401 || response.body().errorCode == 485 || response.body().errorCode == 469) {
                                    mToContinue = false;
                                    MainActivity.restartApp(mContext);
                                }
                                else { mToContinue = false; }
                                mIsWaitingResponse = false;
                            }
                            @Override
                            public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                                Log.i("ZenveTia", String.format("onFailure: [%s] [%s]", t, t.getMessage()));
                                mToContinue = false;
                                mIsWaitingResponse = false;
                            }
                        });
                        while (mIsWaitingResponse) { SystemClock.sleep(1); }
                    }

                    // Update the setting of the eastern surname order
                    if (mToContinue) {
                        String myEasternOrder;
                        // Only a stored 1 uploads LASTNAME_FIRSTNAME; every other stored value
                        // uploads FIRSTNAME_LASTNAME.
                        if (AppPreferenceManager.getInstance().getEasternNameOrder(mContext) == 1) {
                            myEasternOrder = "LASTNAME_FIRSTNAME";
                        }
                        else {  myEasternOrder = "FIRSTNAME_LASTNAME";  }
                        mIsWaitingResponse = true;
                        Call<MessageResponseResult> callEasternOrder = RestClient.getApiAccountNormalSetting()
                                .set_asian_surname_order_setting(userToken, myEasternOrder);
                        callEasternOrder.enqueue(new Callback<MessageResponseResult>() {
                            @Override
                            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                if (response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                }
                                Log.i("ZenveTia", response.body() == null
                                        ? String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "")
                                        : String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message));
                                if (!(response.isSuccessful() && response.body() != null)) { mToContinue = false; }
                                else if (response.body().errorCode == 200) { }
                                else if (response.body().errorCode == 401 || response.body().errorCode == 485 || response.body().errorCode == 469) {
                                    mToContinue = false;
                                    MainActivity.restartApp(mContext);
                                }
                                else { mToContinue = false; }
                                mIsWaitingResponse = false;
                            }
                            @Override
                            public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                                Log.i("ZenveTia", String.format("onFailure: [%s] [%s]", t, t.getMessage()));
                                mToContinue = false;
                                mIsWaitingResponse = false;
                            }
                        });
                        while (mIsWaitingResponse) { SystemClock.sleep(1); }
                    }

                    // Update the setting of the western surname order
                    if (mToContinue) {
                        String myWesternOrder;
                        // Same rule as the eastern order: only 1 uploads LASTNAME_FIRSTNAME.
                        if (AppPreferenceManager.getInstance().getWesternNameOrder(mContext) == 1) {
                            myWesternOrder = "LASTNAME_FIRSTNAME";
                        }
                        else {  myWesternOrder = "FIRSTNAME_LASTNAME";  }
                        mIsWaitingResponse = true;
                        Call<MessageResponseResult> callWesternOrder = RestClient.getApiAccountNormalSetting()
                                .set_western_surname_order_setting(userToken, myWesternOrder);
                        callWesternOrder.enqueue(new Callback<MessageResponseResult>() {
                            @Override
                            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                if (response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                }
                                Log.i("ZenveTia", response.body() == null
                                        ? String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "")
                                        : String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message));
                                if (!(response.isSuccessful() && response.body() != null)) { mToContinue = false; }
                                else if (response.body().errorCode == 200) { }
                                else if (response.body().errorCode == 401 || response.body().errorCode == 485 || response.body().errorCode == 469) {
                                    mToContinue = false;
                                    MainActivity.restartApp(mContext);
                                }
                                else { mToContinue = false; }
                                mIsWaitingResponse = false;
                            }
                            @Override
                            public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                                Log.i("ZenveTia", String.format("onFailure: [%s] [%s]", t, t.getMessage()));
                                mToContinue = false;
                                mIsWaitingResponse = false;
                            }
                        });
                        // After this wait, a success clears the stored sync time. That happens
                        // only when all four uploads succeeded; if any failed, the time is kept.
                        while (mIsWaitingResponse) { SystemClock.sleep(1); }

                        // Clean up mechanism for updating the settings
                        if (mToContinue) { AppPreferenceManager.getInstance().setSettingSyncTime(mContext, ""); }
                    }
                }
            }
            Log.i("ZenveTia", "mIsCrmEnabled = "+mIsCrmEnabled);
            // Runs once the token step succeeded, including runs that stopped early. Any run
            // without a confirmed CRM system therefore ends with an empty CRM account, overriding
            // the value stored from the settings.
            if (!mIsCrmEnabled) {
                Log.i("ZenveTia", "Clean UserCRMAccount.");
                AppPreferenceManager.getInstance().setUserCRMAccount(mContext, "");
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Without a handler nothing is broadcast or reported, and only the log line below runs.
        if (mHandler != null) {
            if (mToRefreshUI) {
                Intent broadcast = new Intent();
                // Restricting the broadcast to this package limits it to this app's own receivers.
                broadcast.setPackage(mContext.getPackageName());
                // Sent only when a name or sort order changed, with an extra asking receivers to
                // update everything now.
                broadcast.setAction("com.zenvetia.wct.update");
                broadcast.putExtra("com.zenvetia.wct.update_all_now", true);
                mContext.sendBroadcast(broadcast);
            }
            // arg1 reflects mToContinue as it stood at the end of doInBackground.
            Message msg = new Message();
            msg.what = TASK_GET_SETTING_AUTO_SHARE_DONE;
            if (mToContinue) { msg.arg1 = 0; }
            else { msg.arg1 = -1; }
            mHandler.sendMessage(msg);
        }
        Log.i("ZenveTia", "GetAllSettingTask onPostExecute [mToRefreshUI = "+mToRefreshUI+"]");
        super.onPostExecute(aVoid);
    }
}
