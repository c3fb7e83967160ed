/*
 * Runs one contact synchronisation with the server on an AsyncTask worker thread and hands the
 * outcome to SyncService. doInBackground refreshes the login and fetches the custom-field
 * settings. It then turns the local sync table into a sorted, de-duplicated list of client actions
 * and calls StartSync repeatedly while the server asks to continue, collecting the server's
 * compare actions. Each network call is enqueued, and the worker thread polls a volatile flag
 * until a callback clears it, so the callbacks and the loop share mToContinue, mSyncStatus,
 * mIsSyncingPerfect and mMessage. The collected server actions are then reduced to one per contact
 * GUID and reordered by action type. onPostExecute copies the results into SyncService's static
 * fields and sends a done message to the handler.
 */
package com.zenvetia.retrofit.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.sync.SyncEntry;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.ContactGuidComparator;
import com.zenvetia.retrofit.ContactModifiedTimeComparator;
import com.zenvetia.retrofit.ContactSyncInfoComparator;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.ContactCompareAction;
import com.zenvetia.retrofit.models.ContactSyncInfo;
import com.zenvetia.retrofit.models.CustomFieldDto;
import com.zenvetia.retrofit.models.SyncInfo;
import com.zenvetia.retrofit.results.CustomFieldDtoListResponseResult;
import com.zenvetia.retrofit.results.StartSyncResponseResult;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callers pass two Booleans: params[0] turns unflagged local entries into AT_ADD actions and
 * forces a first sync, and params[1] also forces a first sync. Both elements are read on the main
 * path.
 */
public class StartSyncTask extends AsyncTask<Boolean, Void, Void>
{
    /**
     * Progress value reported before the first StartSync round, and the base that each finished
     * round adds to.
     */
    public static final float SYNC_TABLE_PERCENTAGE = 15.0f;

    /**
     * Value put in Message.what by onPostExecute, so the handler can tell this task's completion
     * from its other messages.
     */
    public static final int EXECUTE_TASK_DONE = 8204;

    /**
     * Placeholder timestamp used wherever no real value exists: for a contact's lastModifyTime
     * when its times are missing or unparseable, for contactLastRecTime on a first sync, and for
     * the seek and first-sync times when none are stored.
     */
    public static final String DEFAULT_TIME = "1970-01-01 00:00:00.000";

    private Context mContext = null;
    private Handler mHandler = null;
    /**
     * Created once and sent once in onPostExecute. arg1 stays -1 unless a round succeeds (0) or
     * the server returns ERROR_CODE_SERVER_MAINTAIN_RESTORE, ERROR_CODE_SERVER_MAINTAIN_BACKUP or 486
     * (-18, -19, -21).
     */
    private Message mMessage = null;

    // ----------------------------
    // for SyncService access
    // ・mIsSyncingPerfect
    // ・mServerContactLastRecTime
    // ・mSyncStatus
    // ----------------------------
    private boolean mIsSyncingPerfect = false;

    /**
     * Volatile because the Retrofit callbacks write it and the worker thread's polling loop reads
     * it. Clearing it is the signal that a response has been handled.
     */
    private volatile boolean mIsWaitingResponse = false;

    /**
     * Holds the stored server timestamp until the first-sync decision is made. It is then emptied,
     * and at the end it holds contactLastRecTimeResult from the newest successful response, or
     * stays empty if no round succeeded.
     */
    private String mServerContactLastRecTime = "";
    /**
     * Local clock reading taken just before the contact exchange starts, passed to SyncService
     * unchanged.
     */
    private String mLocalContactLastRecTime = "";

    /**
     * Stays at -6 when the task returns before any StartSync call. The callbacks overwrite it with
     * 1 after a successful round or with a negative code on an error.
     */
    private int mSyncStatus = -6;

    // ---------------------------------
    // for internal self transmission
    // ・mContactContinueSeekTime
    // ・mToContinue
    // ---------------------------------
    private String mContactContinueSeekTime = "";
    /**
     * Guards the StartSync loop. A failed custom-field fetch clears it so that no round runs, and
     * each StartSync response replaces it with the server's continue flag or with false on an
     * error.
     */
    private boolean mToContinue = true;

    /**
     * The first successful StartSync response is kept in the first field, and each later
     * successful one replaces the second. The final last-received time comes from the second if
     * present, otherwise from the first.
     */
    private StartSyncResponseResult mFirstStartSyncResult = null, mLastStartSyncResult = null;

    /**
     * The handler may be null, in which case onPostExecute sends no message. The Message is
     * created here and dispatched once, when the task finishes.
     */
    public StartSyncTask(Context ctx, Handler handler) {
        mContext = ctx;
        mHandler = handler;
        mMessage = new Message();

        // for SyncService access
        mIsSyncingPerfect = false;
        mServerContactLastRecTime = "";
        mLocalContactLastRecTime = "";
        mSyncStatus = -6;

        // for internal self transmission
        mContactContinueSeekTime = "";
        mToContinue = true;

        mFirstStartSyncResult = null;
        mLastStartSyncResult = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground and only records which context and handler
        // the task was given.
        String str = String.format(Locale.US, "StartSyncTask onPreExecute: [%s] [%s]", mContext, mHandler);
        Log.i("ZenveTia", str);
        LogUtil.writeToLogFile(mContext, str + "\n");
    }

    // collects each distinct entry once
    private Set<ContactSyncInfo> findDistinct(List<ContactSyncInfo> listContainingDuplicates){
        // Equality comes from ContactSyncInfo's equals and hashCode, as with any HashSet. For
        // input [x, y, x2] where x equals x2, the result is {x, y}. The set keeps no order, which
        // is why the caller sorts the list again afterwards.
        final Set<ContactSyncInfo> setToReturn = new HashSet<ContactSyncInfo>();
        final Set<ContactSyncInfo> seen = new HashSet<ContactSyncInfo>();

        for (ContactSyncInfo info : listContainingDuplicates)
        {
            if (seen.add(info))
            {
                setToReturn.add(info);
            }
        }
        return setToReturn;
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        // Set first so that every early return below still reports -1 to the handler.
        mMessage.arg1 = -1;

        // A negative result ends the task before any sync work. mIsSyncingPerfect then stays false
        // and mSyncStatus stays -6.
        if (RestManager.refreshTokenOrLoginInApp(mContext) < 0) {
            return null;
        }

        if(params != null && params.length > 0) {
            // Runs before the sync table is queried below, so the entries read there reflect the
            // normalised table.
            Card.normalizeDirtyTable();

            String userToken = AppPreferenceManager.getInstance().getUserToken(mContext);
            String accountGUID = AppPreferenceManager.getInstance().getUserGUID(mContext);

            // A valid token is written to the log as a placeholder; an invalid one is written as
            // it is.
            String str = String.format(Locale.US, "[isAllDownload = %s] [%s] [%s]", params[0], StringUtil.isValid(userToken) ? "<hidden>" : userToken, accountGUID);
            Log.i("ZenveTia", str);
            LogUtil.writeToLogFile(mContext, str + "\n");

            if(StringUtil.isValid(userToken) && StringUtil.isValid(accountGUID)) {
                // Starts as true and is cleared only by the StartSync error paths, not by the
                // custom-field outcomes.
                mIsSyncingPerfect = true;

                // Raised before enqueue so that a callback arriving quickly cannot clear it before
                // the wait loop starts. Setting it afterwards could overwrite the cleared value
                // and leave the loop spinning.
                mIsWaitingResponse = true;
                // Custom field settings for contacts are fetched and stored before any contact
                // data is exchanged. Error codes ERROR_CODE_UNAUTHORIZED, ERROR_CODE_ACCOUNT_LOCK and
                // ERROR_CODE_UNBINDING_IP_ADDRESS restart the app.
                RestClient.getApiAccountNormalSetting().get_all_custom_fields_by_category(userToken, "CONTACT").enqueue(new Callback<CustomFieldDtoListResponseResult>() {
                    @Override
                    public void onResponse(Call<CustomFieldDtoListResponseResult> call, Response<CustomFieldDtoListResponseResult> response) {
                        String str = "";

                        if(response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            str = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                        } else {
                            String message = response.body().message;
                            str = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                        }
                        Log.i("ZenveTia", str);
                        LogUtil.writeToLogFile(mContext, str + "\n");

                        // Only a successful HTTP response with a body has its error code examined;
                        // anything else stops the contact rounds.
                        if(response.isSuccessful() && response.body() != null) {

                            if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                ArrayList<CustomFieldDto> resultList = null;
                                if (response.body() != null)
                                    resultList = response.body().data;

                                if(resultList != null) {
                                    // Settings are stored only for the success code. A null data
                                    // list is skipped, and syncing still proceeds.
                                    Sync.updateCustomFieldSetting(resultList);
                                }
                            } else if(response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED) {
                                mSyncStatus = -1;
                                Log.i("ZenveTia", "StartSyncTask 111");
                                MainActivity.restartApp(mContext);
                                mToContinue = false;
                            } else if(response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
                                mSyncStatus = -1;
                                MainActivity.restartApp(mContext);
                                mToContinue = false;
                            } else if(response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
                                mSyncStatus = -1;
                                mToContinue = false;
                                MainActivity.restartApp(mContext);
                            } else if(response.body().errorCode == RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE) {
                                mToContinue = false;
                                mSyncStatus = -18;
                            } else if(response.body().errorCode == RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP) {
                                mToContinue = false;
                                mSyncStatus = -19;
                            } else if(response.body().errorCode == 486) {
                                mToContinue = false;
                                mSyncStatus = -21;
                            } else {
                                mToContinue = false;
                            }
                        } else {
                            mToContinue = false;
                        }

                        // Cleared last, so every field written above is visible to the worker
                        // thread once the volatile flag reads false.
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<CustomFieldDtoListResponseResult> call, Throwable throwable) {
                        String message = throwable.getMessage();
                        String str = String.format(Locale.US, "onFailure: [%s] [%s]", throwable, message);
                        str += "\n" + SyncService.addNetworkInfos(mContext);

                        Log.i("ZenveTia", str);
                        LogUtil.writeToLogFile(mContext, str + "\n");

                        mIsWaitingResponse = false;

                        // A transport failure stops the contact rounds, but this path leaves
                        // mSyncStatus and mIsSyncingPerfect unchanged.
                        mToContinue = false;
                    }
                });

                // Busy-waits in one-millisecond sleeps with no timeout, so the worker thread only
                // moves on after one of the callbacks runs.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }

                LogUtil.writeToLogFileBySync(mContext, "params[0]=" + params[0] + "\n");

                // Formatted with the same pattern used for all the sync timestamps in this class.
                mLocalContactLastRecTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
                mServerContactLastRecTime = AppPreferenceManager.getInstance().getServerContactLastRecTime(mContext);

                ////////////////////////  Start Sync Contact ////////////////////////////////////
                if (SyncService.mLocalContactEntryList != null)
                    SyncService.mLocalContactEntryList.clear();
                // The previous list object held by SyncService is cleared just before the field is
                // pointed at the fresh query result.
                SyncService.mLocalContactEntryList = Sync.querySyncContactList();
                LogUtil.writeToLogFileBySync(mContext, "mLocalContactEntryList.size()=" + SyncService.mLocalContactEntryList.size() + "\n");

                ArrayList<ContactSyncInfo> clientContactActionArrayList = new ArrayList<>();
                ContactSyncInfo contactSyncInfo;
                for (SyncEntry syncEntry : SyncService.mLocalContactEntryList) {
                    contactSyncInfo = new ContactSyncInfo();

                    // Sync-table action 1 maps to AT_MODIFY, 2 to AT_ADD and 3 to AT_DEL. Any
                    // other value depends on params[0].
                    switch (syncEntry.mAction)
                    {
                        case 1:
                            contactSyncInfo.action = "AT_MODIFY";
                            break;
                        case 3:
                            contactSyncInfo.action = "AT_DEL";
                            break;
                        case 2:
                            contactSyncInfo.action = "AT_ADD";
                            break;
                        default:
                            // With params[0] true, an unflagged entry is uploaded as AT_ADD.
                            // Otherwise its action is null, and the validity check below drops it.
                            if(params[0])
                            {
                                contactSyncInfo.action = "AT_ADD";
                            } else {
                                contactSyncInfo.action = null;
                            }
                            break;
                    }

                    contactSyncInfo.contactGuid = syncEntry.mLocalID;

                    // The later of the display and sync modified times is sent. If the display
                    // time parses later, its string wins; an equal or earlier one sends the sync
                    // time. When either string is invalid, or parsing throws before the
                    // assignment, DEFAULT_TIME is kept.
                    String modifiedTime = DEFAULT_TIME;

                    if (StringUtil.isValid(syncEntry.mDisplayModifiedTime)
                            && StringUtil.isValid(syncEntry.mSyncModifiedTime)) {

                        try {
                            Long syncModifiedTime_unixTime = DateTimeUtil.convertStringToUnixTime(syncEntry.mSyncModifiedTime
                                    , "yyyy-MM-dd HH:mm:ss.SSS");

                            Long displayModifiedTime_unixTime = DateTimeUtil.convertStringToUnixTime(syncEntry.mDisplayModifiedTime
                                    , "yyyy-MM-dd HH:mm:ss.SSS");

                            modifiedTime = displayModifiedTime_unixTime > syncModifiedTime_unixTime ? syncEntry.mDisplayModifiedTime
                                    : syncEntry.mSyncModifiedTime;
                        }
                        catch (ParseException e) {
                            Log.d("ZenveTia", "ParseException: " + e.getMessage());
                            e.printStackTrace();
                        } catch (Exception e) {
                            Log.d("ZenveTia", "Exception: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    contactSyncInfo.lastModifyTime = modifiedTime;

                    // Entries without a valid action or a valid local ID are not sent to the
                    // server.
                    if(StringUtil.isValid(contactSyncInfo.action) && StringUtil.isValid(contactSyncInfo.contactGuid)) {
                        clientContactActionArrayList.add(contactSyncInfo);
                    }
                }

                // The list is refilled from the de-duplicated set and then put in
                // ContactSyncInfoComparator order, because the set's iteration order is arbitrary.
                Set<ContactSyncInfo> uniqueDataSet = findDistinct(clientContactActionArrayList);
                clientContactActionArrayList.clear();
                for(ContactSyncInfo p : uniqueDataSet) {
                    clientContactActionArrayList.add(p);
                }

                Collections.sort(clientContactActionArrayList, new ContactSyncInfoComparator());

                str = String.format(Locale.US, "Local Sync Contact: [%d] / [%d]", clientContactActionArrayList.size(), SyncService.mLocalContactEntryList.size());
                Log.i("ZenveTia", str);
                LogUtil.writeToLogFileBySync(mContext, str + "\n");

                // Any of the two flags, or the absence of a stored server timestamp, makes this a
                // first sync.
                boolean isContactFirstSync = params[0] || params[1] || !StringUtil.isValid(mServerContactLastRecTime);
                str = "IsFirstSync: [isContactFirstSync: " + isContactFirstSync + "]";
                Log.i("ZenveTia", str);
                LogUtil.writeToLogFileBySync(mContext, str + "\n");
                float percentage = SYNC_TABLE_PERCENTAGE;
                // Progress starts at 15 and is raised after each StartSync round below.
                SyncService.refreshPercentage(SYNC_TABLE_PERCENTAGE);

                SyncInfo syncInfo = new SyncInfo();
                syncInfo.accountGuid = accountGUID;
                // On a first sync the stored server timestamp is replaced with DEFAULT_TIME in the
                // request.
                syncInfo.contactLastRecTime = isContactFirstSync ? DEFAULT_TIME : mServerContactLastRecTime;
                syncInfo.contactSyncInfoList = clientContactActionArrayList;
                syncInfo.isContactFirstSync = isContactFirstSync;

                if (SyncService.mClientContactActionList != null) {
                    SyncService.mClientContactActionList.clear();
                }

                // ArrayList.clone is a shallow copy. SyncService gets its own list holding the
                // same ContactSyncInfo objects, while syncInfo keeps referencing the original
                // list.
                SyncService.mClientContactActionList = (ArrayList<ContactSyncInfo>) clientContactActionArrayList.clone();

                if (SyncService.mServerContactActionList != null) {
                    SyncService.mServerContactActionList.clear();
                }
                // Fresh accumulator; every successful round appends the server's compare actions
                // to it.
                SyncService.mServerContactActionList = new ArrayList<ContactCompareAction>();

                // Emptied so the value reported at the end comes only from StartSync responses,
                // never from the stored timestamp.
                mServerContactLastRecTime = "";
                mContactContinueSeekTime = "";

                // Counts finished rounds, successful or not, for the log written after the loop.
                int continueTimes = 0;
                while(mToContinue) {
                    // Re-read every round because a successful response may have stored the
                    // server's firstSyncTimeResult in preferences during the previous round.
                    String firstSyncTime = AppPreferenceManager.getInstance().getFirstSyncTime(mContext);
                    if (!StringUtil.isValid(firstSyncTime)) {
                        firstSyncTime = DEFAULT_TIME;
                    }

                    syncInfo.firstSyncTime = firstSyncTime;
                    Log.i("ZenveTia", "Client firstSyncTime = " + firstSyncTime);
                    LogUtil.writeToLogFileBySync(mContext, "Client firstSyncTime = " + firstSyncTime + "\n");

                    // After a round that asked to continue, the server's seek time is sent back
                    // with the continue flag set. Otherwise DEFAULT_TIME goes with the flag false.
                    if (StringUtil.isValid(mContactContinueSeekTime)) {
                        syncInfo.contactContinueSeekTime = mContactContinueSeekTime;
                        syncInfo.isContactContinueSeek = true;
                    } else {
                        syncInfo.contactContinueSeekTime = DEFAULT_TIME;
                        syncInfo.isContactContinueSeek = false;
                    }

                    LogUtil.writeToLogFileBySync(mContext, "Client contactLastRecTime = " + syncInfo.contactLastRecTime + "\n");

                    String syncInfos = "\naccountGuid=" + syncInfo.accountGuid + "\n";
                    syncInfos += "contactContinueSeekTime=" + syncInfo.contactContinueSeekTime + "\n";
                    syncInfos += "contactLastRecTime=" + syncInfo.contactLastRecTime + "\n";
                    syncInfos += "firstSyncTime=" + syncInfo.firstSyncTime + "\n";
                    syncInfos += "isContactContinueSeek=" + syncInfo.isContactContinueSeek + "\n";
                    syncInfos += "isContactFirstSync=" + syncInfo.isContactFirstSync + "\n";
                    LogUtil.writeToLogFileBySync(mContext, syncInfos);

                    // Raised before enqueue for the same reason as with the custom-field request.
                    mIsWaitingResponse = true;
                    RestClient.getApiSync().StartSync(userToken,syncInfo).enqueue(new Callback<StartSyncResponseResult>() {
                        @Override
                        public void onResponse(Call<StartSyncResponseResult> call, Response<StartSyncResponseResult> response) {
                            String str = "";
                            if(response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                str = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                            } else {
                                String message = response.body().message;
                                str = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                            }

                            Log.i("ZenveTia", str);
                            LogUtil.writeToLogFileBySync(mContext, str + "\n");

                            if(response.isSuccessful() && response.body() != null) {

                                switch (response.body().errorCode)
                                {
                                    case RestClient.ERROR_CODE_IS_SUCCESSFUL:
                                        if (response.body() != null && response.body().data != null) {
                                            // The first success fills mFirstStartSyncResult. Each
                                            // later one overwrites mLastStartSyncResult, so after
                                            // three successful rounds it holds the third response.
                                            if (mFirstStartSyncResult == null)
                                                mFirstStartSyncResult = response.body();
                                            else
                                                mLastStartSyncResult = response.body();

                                            Log.i("ZenveTia", "SyncTime: [contactLastRecTimeResult = " + response.body().data.contactLastRecTimeResult + "]");
                                            LogUtil.writeToLogFileBySync(mContext, str + "SyncTime: [contactLastRecTimeResult = " + response.body().data.contactLastRecTimeResult + "]\n");

                                            ArrayList<ContactCompareAction> contactCompareActionList = response.body().data.contactCompareActionList;

                                            if (contactCompareActionList == null) {
                                                str = String.format(Locale.US, "ActionListSize: [Contact: %s]", "");
                                            } else {
                                                str = String.format(Locale.US, "ActionListSize: [Contact: %s]", contactCompareActionList.size());
                                            }
                                            Log.i("ZenveTia", str);
                                            LogUtil.writeToLogFileBySync(mContext, str + "\n");

                                            if (contactCompareActionList != null && contactCompareActionList.size() > 0) {
                                                // Actions from every round are appended, so a
                                                // continued exchange builds one combined list in
                                                // SyncService.
                                                SyncService.mServerContactActionList.addAll(contactCompareActionList);
                                            }

                                            String firstSyncTime = AppPreferenceManager.getInstance().getFirstSyncTime(mContext);
                                            String t = StringUtil.filterNull(response.body().data.firstSyncTimeResult);

                                            Log.i("ZenveTia", "Server firstSyncTime = " + t);

                                            // The server's first-sync time is stored only while
                                            // preferences hold no valid value, so the first one
                                            // received is kept from then on.
                                            if (!StringUtil.isValid(firstSyncTime)) {
                                                AppPreferenceManager.getInstance().setFirstSyncTime(mContext, t);
                                            }

                                            // The server decides whether another round follows.
                                            // The seek time is only replaced when it does, and
                                            // otherwise keeps its previous value.
                                            mToContinue = response.body().data.isNeedContactContinueSeek;
                                            if (mToContinue) {
                                                mContactContinueSeekTime = response.body().data.contactContinueSeekTimeResult;
                                            }

                                            Log.i("ZenveTia", "ToContinueSync: [mToContinue = " + mToContinue + "] [mContactContinueSeekTime = " + mContactContinueSeekTime + "]");

                                            // Set on each successful round; an error in a later
                                            // round overwrites it with that error's status.
                                            mSyncStatus = 1;

                                            // arg1 0 marks that at least one round succeeded. A
                                            // later failure with a code other than
                                            // ERROR_CODE_SERVER_MAINTAIN_RESTORE,
                                            // ERROR_CODE_SERVER_MAINTAIN_BACKUP or 486 leaves it at 0.
                                            mMessage.arg1 = 0;
                                        }
                                        break;

                                    // The session-related codes ERROR_CODE_UNAUTHORIZED,
                                    // ERROR_CODE_ACCOUNT_LOCK and ERROR_CODE_UNBINDING_IP_ADDRESS stop
                                    // syncing and restart the app. The other codes below only set
                                    // a status.
                                    case RestClient.ERROR_CODE_UNAUTHORIZED:
                                        mToContinue = false;
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -1;

                                        Log.i("ZenveTia", "StartSyncTask 112");
                                        MainActivity.restartApp(mContext);
                                        break;

                                    case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                        mToContinue = false;
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -7;
                                        break;

                                    case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                        mToContinue = false;
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -10;
                                        break;

                                    case RestClient.ERROR_CODE_BACKGROUND_IS_BUSY_FOR_PURGE:
                                        mToContinue = false;
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -16;
                                        break;

                                    case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                        mToContinue = false;
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -18;
                                        mMessage.arg1 = -18;
                                        break;

                                    case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
                                        mToContinue = false;
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -19;
                                        mMessage.arg1 = -19;
                                        break;

                                    case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                    case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                        mToContinue = false;
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -1;

                                        Log.i("ZenveTia", "StartSyncTask 112");
                                        MainActivity.restartApp(mContext);
                                        break;

                                    case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
                                        mToContinue = false;
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -12;
                                        break;

                                    case 486:
                                        mToContinue = false;
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -21;
                                        mMessage.arg1 = -21;
                                        break;

                                    default:
                                        mToContinue = false;
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -6;
                                        break;
                                }
                            }
                            else {
                                // A non-successful HTTP status or a missing body ends the rounds
                                // with status -6.
                                mToContinue = false;
                                mIsSyncingPerfect = false;
                                mSyncStatus = -6;
                            }

                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<StartSyncResponseResult> call, Throwable throwable) {
                            String message = throwable.getMessage();
                            String str = String.format(Locale.US, "onFailure: [%s] [%s]", throwable, message);
                            str += "\n" + SyncService.addNetworkInfos(mContext);

                            Log.i("ZenveTia", str);
                            LogUtil.writeToLogFile(mContext, str + "\n");

                            // A transport failure ends the rounds with status -11 and marks the
                            // sync as not perfect.
                            mToContinue = false;
                            mIsSyncingPerfect = false;
                            mSyncStatus = -11;
                            mIsWaitingResponse = false;
                        }
                    });


                    // Blocks until this round's callback has cleared the flag, so the loop
                    // condition reads that round's mToContinue.
                    while (mIsWaitingResponse) {
                        SystemClock.sleep(1);
                    }

                    // refresh display percentage
                    if (percentage < 20) {
                        percentage += 1;
                    }
                    else {
                        percentage = Math.min(24.9f, percentage + 0.1f);
                    }
                    SyncService.refreshPercentage(percentage);

                    continueTimes++;
                    // Once the service reports it is destroyed, no further round is started,
                    // although the current round has already completed.
                    if (SyncService.isDestroy())
                        mToContinue = false;
                }

                str = "continueTimes = " + continueTimes;
                Log.i("ZenveTia", str);
                LogUtil.writeToLogFileBySync(mContext, str + "\n");
                ////////////////////////  End Sync Contact ////////////////////////////////////


                if (mIsSyncingPerfect) {
                    // Sorting by GUID makes the actions for one contact adjacent. Each run of
                    // equal GUIDs is collapsed to one entry: its first UNCHECK after sorting by
                    // modified time, otherwise its last element. For sorted [A:ADD_SERVER,
                    // A:UNCHECK, B:DEL_SERVER], A's run yields A:UNCHECK and B is kept, giving
                    // [A:UNCHECK, B:DEL_SERVER].
                    Collections.sort(SyncService.mServerContactActionList, new ContactGuidComparator());
                    ArrayList<ContactCompareAction> contactCompareActions = new ArrayList<>();
                    int startIndex = -1;
                    for (int i = 0; i < SyncService.mServerContactActionList.size(); i++) {

                        ContactCompareAction a = SyncService.mServerContactActionList.get(i);
                        // The last element either closes an open run or, when no run is open, is
                        // kept as a single.
                        if (i == SyncService.mServerContactActionList.size() - 1) {
                            if (startIndex != -1) {
                                // sort the group by modified time.
                                Collections.sort(SyncService.mServerContactActionList.subList(startIndex, i + 1), new ContactModifiedTimeComparator());
                                boolean find = false;
                                for (int j = 0; j < SyncService.mServerContactActionList.subList(startIndex, i + 1).size(); j++) {
                                    ContactCompareAction c = SyncService.mServerContactActionList.subList(startIndex, i + 1).get(j);
                                    if (c.updateAction.compareToIgnoreCase("UNCHECK") == 0) {
                                        contactCompareActions.add(c);
                                        find = true;
                                        break;
                                    }
                                }
                                if (!find)
                                    contactCompareActions.add(SyncService.mServerContactActionList.get(i));
                                startIndex = -1;
                            } else {
                                contactCompareActions.add(a);
                            }
                        } else {
                            ContactCompareAction b = SyncService.mServerContactActionList.get(i + 1);
                            // Adjacent GUIDs are compared case-insensitively. The first equal pair
                            // records where the run begins, and later equal pairs leave that start
                            // unchanged.
                            if (a.contactGuid.compareToIgnoreCase(b.contactGuid) == 0) {
                                // enter sort queue.
                                if (startIndex == -1)
                                    startIndex = i;
                            } else {
                                // A differing neighbour ends the run that includes index i, which
                                // is resolved the same way as at the end of the list.
                                if (startIndex != -1) {
                                    // sort the group by modified time.
                                    Collections.sort(SyncService.mServerContactActionList.subList(startIndex, i + 1), new ContactModifiedTimeComparator());
                                    boolean find = false;
                                    for (int j = 0; j < SyncService.mServerContactActionList.subList(startIndex, i + 1).size(); j++) {
                                        ContactCompareAction c = SyncService.mServerContactActionList.subList(startIndex, i + 1).get(j);
                                        if (c.updateAction.compareToIgnoreCase("UNCHECK") == 0) {
                                            contactCompareActions.add(c);
                                            find = true;
                                            break;
                                        }
                                    }
                                    if (!find)
                                        contactCompareActions.add(SyncService.mServerContactActionList.get(i));
                                    startIndex = -1;
                                } else {
                                    contactCompareActions.add(a);
                                }
                            }
                        }
                    }

                    // Buckets use case-sensitive equals, so an action spelled in other letter case
                    // falls into otherList even though the UNCHECK search above ignores case.
                    ArrayList<ContactCompareAction> addServerList = new ArrayList<>();
                    ArrayList<ContactCompareAction> delServerList = new ArrayList<>();
                    ArrayList<ContactCompareAction> uncheckList = new ArrayList<>();
                    ArrayList<ContactCompareAction> otherList = new ArrayList<>();

                    for (ContactCompareAction c : contactCompareActions) {
                        if (c.updateAction.equals("ADD_SERVER")) {
                            addServerList.add(c);
                        } else if (c.updateAction.equals("DEL_SERVER")) {
                            delServerList.add(c);
                        } else if (c.updateAction.equals("UNCHECK")) {
                            uncheckList.add(c);
                        } else {
                            otherList.add(c);
                        }
                    }

                    // The list is rebuilt in the order DEL_SERVER, other actions, UNCHECK,
                    // ADD_SERVER, keeping the order within each bucket from the merged list.
                    SyncService.mServerContactActionList.clear();

                    SyncService.mServerContactActionList.addAll(delServerList);
                    SyncService.mServerContactActionList.addAll(otherList);
                    SyncService.mServerContactActionList.addAll(uncheckList);
                    SyncService.mServerContactActionList.addAll(addServerList);
                }

                // The newest successful response supplies the timestamp. When no round succeeded,
                // both results are null and the value stays empty.
                mServerContactLastRecTime = "";
                if (mLastStartSyncResult != null) {
                    mServerContactLastRecTime = mLastStartSyncResult.data.contactLastRecTimeResult;
                } else if (mFirstStartSyncResult != null) {
                    mServerContactLastRecTime = mFirstStartSyncResult.data.contactLastRecTimeResult;
                }

                str = "LastRecTime: [mServerContactLastRecTime = " + mServerContactLastRecTime + "]";
                Log.i("ZenveTia", str);
                LogUtil.writeToLogFileBySync(mContext, str + "\n");
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // return result to SyncService
        SyncService.mIsSyncingPerfect = mIsSyncingPerfect;
        SyncService.mServerContactLastRecTime = mServerContactLastRecTime;
        SyncService.mLocalContactLastRecTime = mLocalContactLastRecTime;
        SyncService.mSyncStatus = mSyncStatus;

        // With no handler, the results reach SyncService only through the static fields above.
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }

        // arg1 is -1 if no round succeeded, 0 after a success, or the maintenance or 486 code set
        // by the callbacks.
        String str = String.format(Locale.US, "StartSyncTask onPostExecute: [%d]", mMessage.arg1);
        Log.i("ZenveTia", str);
        LogUtil.writeToLogFile(mContext, str + "\n");

        super.onPostExecute(aVoid);
    }
}
