package com.zenvetia.bcr.worldcard.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.OtherAccountListTask;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.models.sync.SyncEntry;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.ContactCheckVo;
import com.zenvetia.retrofit.models.ContactCompareAction;
import com.zenvetia.retrofit.models.SyncErrorContactInfo;
import com.zenvetia.retrofit.results.UpdateActionResponseResult;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs a sync as a chain of AsyncTasks that share static state; each status change is sent to the
 * registered handlers as the message's what value, and each task's onPostExecute calls restContact
 * on the main thread.
 */
public class SyncService extends Service {

    private static Handler mCardHolderRefresher;
    private static boolean mIsDestroy;
    private static boolean mIsSyncing;
    public static boolean mIsSyncingPerfect = true;
    private static Handler mMainRefresher;
    public static ArrayList<ContactCompareAction> mServerContactActionList;
    public static int mSyncStatus;
    private Activity mActivity;
    private int mIndexOfContactAction;
    private ArrayList<SyncErrorContactInfo> mSyncErrorContactInfoList;
    private int mRetryTimes = 0;

    private class SyncTask extends AsyncTask<Void, Void, Boolean> {

        private int mSyncMethod;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mSyncMethod = AppPreferenceManager.getInstance().getSyncMethod(getApplicationContext());

            String strLog = "SyncTask START: [mSyncMethod = " + mSyncMethod + "]";
            Log.i("ZenveTia", strLog);
            LogUtil.writeToLogFile(getApplicationContext(), strLog + "\n");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean isSuccess = false;
            int returnCode = -1;
            // With no live activity nothing is refreshed and the task returns false. onPostExecute
            // then takes its else branch and reports status 2.
            if (mActivity != null && !mActivity.isFinishing()) {
                returnCode = RestManager.refreshTokenOrLoginInApp(SyncService.this);

                String strLog = "SyncTask: [returnCode = " + returnCode + "] [mRetryTimes = " + mRetryTimes + "]";
                Log.i("ZenveTia", strLog);
                LogUtil.writeToLogFile(getApplicationContext(), strLog + "\n");

                mSyncStatus = 0;

                if (returnCode >= 0) {
                    isSuccess = true;

                    mSyncStatus = 3;

                    if (mMainRefresher != null) {
                        // The message's what field carries the new sync status.
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }

                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                } else {
                    isSuccess = false;
                    mIsSyncing = false;
                    mSyncStatus = -1;

                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }

                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }

                    // Only the failure path wakes threads waiting on MainActivity.mSignal here, so
                    // they can continue once the token refresh or login has failed.
                    synchronized (MainActivity.mSignal) {
                        MainActivity.mSignal.notifyAll();
                    }
                }
            }
            return Boolean.valueOf(isSuccess);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (mActivity != null && !mActivity.isFinishing()) {
                // mIsDestroy is set by the stop codes in UnCheckTask. A set flag ends the sync
                // with status 2 instead of starting the account list task.
                if (mIsDestroy) {
                    mIsSyncing = false;
                    mSyncStatus = 2;

                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }

                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                } else {
                    if (result) {
                        // This runs on the main thread, so the window can be touched here. The
                        // screen is kept on only once the login or refresh has succeeded.
                        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        DBManager.mSync.deleteSyncErrorList();
                        mSyncStatus = 1;
                        // Progress is reset to zero before the account list task starts.
                        refreshPercentage(0.0f);
                        OtherAccountListTask task = new OtherAccountListTask();
                        task.setInit(mActivity, mSyncHandler, null, null, false, "");
                        task.execute(new Integer[]{Integer.valueOf(3)});
                    } else {
                        // A failed refresh reschedules through setAutoSync only when the sync
                        // method is not 0.
                        if (mSyncMethod != 0) {
                            setAutoSync();
                        }
                    }
                }
            } else {
                mIsSyncing = false;
                mSyncStatus = 2;

                if (mMainRefresher != null) {
                    mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                }

                if (mCardHolderRefresher != null) {
                    mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                }
            }

            String strLog = "SyncTask END: [" + result + "]";
            Log.i("ZenveTia", strLog);
            LogUtil.writeToLogFile(getApplicationContext(), strLog + "\n");

            super.onPostExecute(result);
        }
    }

    /**
     * This task does no background work and only hands control back to restContact on the main
     * thread.
     */
    private class UploadInsertTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... guids) {
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            restContact();

            super.onPostExecute(s);
        }
    }

    private class UnCheckTask extends AsyncTask<String, Void, String> {
        private SyncErrorContactInfo mErrorInfo;

        private boolean mIsWaitingResponse = false;
        private ContactCompareAction mContactCompareAction = null;

        @Override
        protected String doInBackground(String... guids) {
            // Only guids[0] is used, so callers must pass at least one guid.
            String strLog = "UnCheckTask START: " + guids[0];
            Log.i("ZenveTia", strLog);

            String access_token = AppPreferenceManager.getInstance().getUserToken(SyncService.this);
            String accountID = AppPreferenceManager.getInstance().getUserGUID(SyncService.this);

            mErrorInfo = null;
            mSyncStatus = 1;
            SyncEntry entry = DBManager.mSync.querySyncContact(guids[0]);

            strLog = "UnCheckTask entry: " + entry;
            Log.i("ZenveTia", strLog);

            if (entry != null) {
                ContactCheckVo contactCheckVo = new ContactCheckVo();
                contactCheckVo.accountID = accountID;

                // Local action codes 2, 3 and 1 map to the server action names. Any other code is
                // sent as AT_ADD.
                switch (entry.mAction) {
                    case 2:
                        contactCheckVo.actionType = "AT_ADD";
                        break;

                    case 3:
                        contactCheckVo.actionType = "AT_DEL";
                        break;

                    case 1:
                        contactCheckVo.actionType = "AT_MODIFY";
                        break;

                    default:
                        contactCheckVo.actionType = "AT_ADD";
                        break;
                }

                contactCheckVo.contactID = guids[0];
                contactCheckVo.modifyTime = entry.mSyncModifiedTime;
                
                strLog = "contactCheckVo: ["
                        + contactCheckVo.accountID + "] ["
                        + contactCheckVo.actionType + "] ["
                        + contactCheckVo.contactID + "] ["
                        + contactCheckVo.modifyTime + "]";
                Log.d("ZenveTia", strLog);
                LogUtil.writeToLogFileBySync(mActivity, strLog + "\n");

                mIsWaitingResponse = true;
                RestClient.getApiSyncContact().CheckStatus(access_token, contactCheckVo).enqueue(new Callback<UpdateActionResponseResult>() {
                    @Override
                    public void onResponse(Call<UpdateActionResponseResult> call, Response<UpdateActionResponseResult> response) {
                        String strLog;
                        String message = "";
                        if (response.body() != null) {
                            message = response.body().message;
                            // Locale.US keeps the digits in the log independent of the device
                            // locale.
                            strLog =  String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                    response.code(), response.isSuccessful(), response.body().errorCode, response.body().message);
                        } else {
                            RestManager.logResponseBody(response.errorBody());
                            strLog =  String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
                                    response.code(), response.isSuccessful(), "");
                        }
                        Log.i("ZenveTia", strLog);
                        LogUtil.writeToLogFileBySync(SyncService.this, strLog + "\n");

                        // This is the default status before the errorCode switch, and every branch
                        // overwrites it.
                        mSyncStatus = -6;

                        if (response.isSuccessful() && response.body() != null) {
                            switch (response.body().errorCode) {
                                case 200:
                                    if (response.body() != null) {
                                        // mContactCompareAction is set only on errorCode 200. For
                                        // any other outcome it stays null, which makes the check
                                        // after the wait advance the index.
                                        mContactCompareAction = mServerContactActionList.get(mIndexOfContactAction);
                                        mContactCompareAction.updateAction = response.body().data;
                                        mSyncStatus = 1;
                                    } else {
                                        mIsSyncingPerfect = false;
                                    }
                                    break;

                                // These codes restart the app and set mIsDestroy, so the pending
                                // SyncTask completion stops instead of continuing.
                                case 401:
                                case 469:
                                case 485:
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    MainActivity.restartApp(SyncService.this);
                                    mSyncStatus = -1;
                                    break;

                                // These codes keep status 1 so the sync goes on. The contact is
                                // recorded as an error, which is stored and listed after the wait.
                                case 422:
                                case 500:
                                    mIsSyncingPerfect = false;
                                    mSyncStatus = 1;
                                    mErrorInfo = new SyncErrorContactInfo(guids[0], "UNCHECK", response.body().errorCode, message);
                                    break;

                                // 404 keeps status 1 and, unlike the other non-200 codes, leaves
                                // mIsSyncingPerfect untouched.
                                case 404:
                                    mSyncStatus = 1;
                                    break;

                                case 423:
                                	mIsSyncingPerfect = false;
                                	mIsDestroy = true;
                                	mSyncStatus = -7;
                                	break;

                                case 431:
                                    mIsSyncingPerfect = false;
                                    mSyncStatus = -10;
                                    break;
                                    
                                case 486:
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    mSyncStatus = -21;
                                    break;
                                    
                                case 498:
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    mSyncStatus = -18;
                                    break;

                                case 499:
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    mSyncStatus = -19;
                                    break;

                                // Any errorCode not listed above ends with status -12 and marks
                                // the sync as imperfect.
                                default:
                                    mIsSyncingPerfect = false;
                                    mSyncStatus = -12;
                                    break;
                            }
                        } else {
                            mIsSyncingPerfect = false;
                            mSyncStatus = -6;
                        }
                        // Clearing this flag last releases the waiting loop only after mSyncStatus
                        // and mContactCompareAction have been set.
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<UpdateActionResponseResult> call, Throwable t) {
                        // Transport failures such as timeouts or no connection arrive here rather
                        // than in onResponse. Network details are appended to the log to help
                        // diagnose them.
                        String strLog = String.format(Locale.US, "onFailure: [%s] [%s]", t, t.getMessage()) + "\n" + addNetworkInfos(mActivity);
                        Log.i("ZenveTia", strLog);
                        LogUtil.writeToLogFile(SyncService.this, strLog + "\n");

                        mSyncStatus = -11;
                        mIsSyncingPerfect = false;
                        mIsWaitingResponse = false;
                    }
                });
                // Block this background thread until the callback has delivered a result
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
                
                // The index is left unchanged only when the server returned a usable action other
                // than "UNCHECK", so the same list entry, now carrying that action, stays current.
                // In every other case the entry is skipped by advancing the index.
                if (mContactCompareAction == null || !StringUtil.isValid(mContactCompareAction.updateAction)
                		|| mContactCompareAction.updateAction.equals("UNCHECK")) {
                    mIsSyncingPerfect = false;
                    mIndexOfContactAction++;
                }
            } else {
                // With no local sync entry for this guid, no server check is made and the action
                // is skipped.
                mIndexOfContactAction++;
            }

            if (mContactCompareAction == null) {
                strLog = "UnCheckTask END: [entry = " + entry + "] [mContactCompareAction = " + mContactCompareAction + "]";
            } else {
                strLog = "UnCheckTask END: [entry = " + entry + "] [updateAction = " + mContactCompareAction.updateAction + "]";
            }
            Log.i("ZenveTia", strLog);
            LogUtil.writeToLogFileBySync(mActivity, "UnCheckTask=" + strLog + "\n");

            // The error is written to the database and to the in-memory list only after the
            // response has arrived, on this background thread.
            if (mErrorInfo != null) {
            	LogUtil.writeToLogFileBySync(mActivity, "0 mGuid=" + mErrorInfo.mGuid + "mErrorCode="
            			+ mErrorInfo.mErrorCode + "mDateTime=" + mErrorInfo.mDateTime + "mMessage=" + mErrorInfo.mMessage + "\n");
            	DBManager.mSync.updateSyncError(mErrorInfo.mGuid, mErrorInfo.mErrorCode, mErrorInfo.mDateTime, mErrorInfo.mMessage);
            	mSyncErrorContactInfoList.add(mErrorInfo);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            restContact();

            super.onPostExecute(s);
        }
    }

    private class DownloadDeleteTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... guids) {
            Log.i("ZenveTia", "DownloadDeleteTask START: [" + guids[0] + "]");

            SQLiteDatabase db = DBManager.mCard.openDatabase(SyncService.this);
            // The card, its image, its sync entry and its sync error are removed in one
            // transaction. Any exception skips setTransactionSuccessful, so endTransaction rolls
            // back the database changes.
            db.beginTransaction();

            try {
                DBManager.mCard.deleteCompletedCard(guids[0]);
                deleteCardImage(guids[0]);
                DBManager.mSync.deleteSyncContact(guids[0]);
                DBManager.mSync.deleteSyncError(guids[0]);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

            // The broadcast goes out whether or not the deletion committed.
            String[] deletedGuids = new String[] { guids[0] };
            Intent updateIntent = new Intent();
            // setPackage limits delivery to receivers in this app's own package.
            updateIntent.setPackage(mActivity.getPackageName());
            updateIntent.setAction("com.zenvetia.wct.update");
            updateIntent.putExtra("com.zenvetia.wct.card_deleted", deletedGuids);
            sendBroadcast(updateIntent);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Unlike UnCheckTask, this task always advances the index and sets status 1 on the
            // main thread before continuing.
            mIndexOfContactAction++;
            mSyncStatus = 1;

            restContact();

            super.onPostExecute(s);
        }
    }

}
