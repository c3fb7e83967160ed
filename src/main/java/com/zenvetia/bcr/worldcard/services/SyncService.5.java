package com.zenvetia.bcr.worldcard.services;

import android.app.Activity;
import android.app.Service;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.SyncErrorContactInfo;
import com.zenvetia.retrofit.results.MessageResponseResult;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SyncService extends Service {
    private Activity mActivity;
    private boolean mIsRetry = true;
    private int mRetryIndex = 0;
    /**
     * This is static and set by the fatal response codes. It outlives this service instance.
     */
    private static boolean mIsDestroy = false;
    private int mIndexOfContactAction;
    private ArrayList<SyncErrorContactInfo> mSyncErrorContactInfoList;

    /**
     * This is shared across the app. 1 means the current step succeeded or was accepted, and
     * negative values identify the failure kind.
     */
    public static int mSyncStatus = 0;
    public static boolean mIsSyncingPerfect = true;

    /*
     * DownloadInsertTask
     */
    private class DownloadInsertTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPostExecute(String aVoid) {
            // Runs on the UI thread after the background work and hands control back to
            // restContact.
            restContact();
            super.onPostExecute(aVoid);
        }

        /**
         * This casts the throwable to an unchecked type parameter, which lets a checked exception
         * be thrown without declaring it. The return type lets a caller write "throw rethrow(e)".
         */
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /*
     * UploadDeleteTask
     */
    private class UploadDeleteTask extends AsyncTask<String, Void, String> {

        private SyncErrorContactInfo mErrorInfo;
        private boolean mIsWaitingResponse = false;

        @Override
        protected String doInBackground(final String... params) {
            Log.i("ZenveTia", "UploadDeleteTask START: " + params[0]);
            String guid = AppPreferenceManager.getInstance().getUserGUID(SyncService.this);
            String userToken = AppPreferenceManager.getInstance().getUserToken(SyncService.this);
            // Retry state lives on the service, so it is reset for each contact before the loop
            // reads it.
            mErrorInfo = null;
            mSyncStatus = 1;
            mIsRetry = true;
            mRetryIndex = 0;

            // The loop always runs ten passes, numbered 0 to 9, but a request is sent only on
            // passes where mIsRetry is set. After a final answer the remaining passes just count
            // up, so one delete makes at most ten attempts.
            while (mRetryIndex < 10) {
                // This is set before the request is queued so that the wait below cannot end
                // before this attempt's callback has run.
                mIsWaitingResponse = true;

                if (mIsRetry) {
                    mIsRetry = false;
                    Call<MessageResponseResult> call = RestClient.getApiSyncContact().Delete(userToken, params[0], guid);

                    call.enqueue(new Callback<MessageResponseResult>() {
                        @Override
                        public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                            String message = "";
                            String log;
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                log = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), message);
                            } else {
                                message = response.body().message;
                                log = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                            }
                            Log.i("ZenveTia", log);
                            LogUtil.writeToLogFile(SyncService.this, log + "\n");

                            // This default is replaced by every branch below, so only an unlisted
                            // case keeps -6.
                            mSyncStatus = -6;
                            if (response.isSuccessful() && (response.body() != null)) {
                                if (response.body().errorCode == 200) {
                                    // A 200 removes both the pending sync row and any earlier
                                    // error row for this contact.
                                    DBManager.mSync.deleteSyncContact(params[0]);
                                    DBManager.mSync.deleteSyncError(params[0]);

                                    mSyncStatus = 1;
                                } else if (response.body().errorCode == 443) {
                                    // retried until the last attempt
                                    mIsRetry = true;
                                    // On the last pass (index 9) a 443 stops retrying and ends
                                    // with status -17 instead of asking for another attempt.
                                    if (mRetryIndex == 9) {
                                        mIsRetry = false;
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -17;
                                    }
                                } else if (response.body().errorCode == 498) {
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;

                                    mSyncStatus = -18;
                                } else if (response.body().errorCode == 486) {
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;

                                    mSyncStatus = -21;
                                } else if (response.body().errorCode == 462) {
                                    // A 462 counts as done, like 404 below, and leaves the local
                                    // rows unchanged.
                                    mSyncStatus = 1;
                                } else if (response.body().errorCode == 499) {
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    mSyncStatus = -19;
                                } else if (response.body().errorCode == 404) {
                                    mSyncStatus = 1;
                                } else if (response.body().errorCode == 401 || response.body().errorCode == 469
                                        || response.body().errorCode == 485) {
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;

                                    MainActivity.restartApp(SyncService.this);
                                    mSyncStatus = -1;
                                } else if (response.body().errorCode == 423) {
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;

                                    mSyncStatus = -7;
                                } else if (response.body().errorCode == 422 || response.body().errorCode == 500) {
                                    // kept as a sync error for this contact
                                    mIsSyncingPerfect = false;

                                    mSyncStatus = 1;
                                    // The error is only stored here and is written to the database
                                    // after the loop. A later attempt can replace it.
                                    mErrorInfo = new SyncErrorContactInfo(params[0], "DEL_SERVER", response.body().errorCode, message);
                                } else if (response.body().errorCode == 431) {
                                    mIsSyncingPerfect = false;

                                    mSyncStatus = -10;
                                } else if (response.body().errorCode == 432) {
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;

                                    mSyncStatus = -16;
                                } else {
                                    mIsSyncingPerfect = false;
                                    mSyncStatus = -12;
                                }
                            } else {
                                mIsSyncingPerfect = false;
                                mSyncStatus = -6;
                            }
                            // This is cleared only after the status and flags are set, so the
                            // waiting thread sees the final values.
                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<MessageResponseResult> call, Throwable error) {
                            String message = error.getMessage();
                            String log = String.format(Locale.US, "onFailure: [%s] [%s]", error, message);
                            log += "\n" + addNetworkInfos(mActivity);
                            Log.i("ZenveTia", log);
                            LogUtil.writeToLogFile(SyncService.this, log + "\n");

                            mSyncStatus = -11;
                            mIsSyncingPerfect = false;
                            mIsWaitingResponse = false;
                        }
                    });

                    // wait until the callback has handled the response
                    while (mIsWaitingResponse) {
                        // Polls every millisecond while the Retrofit callback runs on another
                        // thread. Without this wait, the code after the loop would read mErrorInfo
                        // and the retry flag before the response had set them.
                        SystemClock.sleep(1);
                    }
                }

                mRetryIndex++;
            }

            Log.i("ZenveTia", "UploadDeleteTask END");
            // Advances once per contact, whether the delete succeeded, failed or ran out of
            // retries.
            mIndexOfContactAction++;

            if (mErrorInfo != null) {
                LogUtil.writeToLogFileBySync(mActivity, "1 mGuid=" + mErrorInfo.mGuid + "mErrorCode=" + mErrorInfo.mErrorCode +
                        "mDateTime=" + mErrorInfo.mDateTime + "mMessage=" + mErrorInfo.mMessage + "\n");
                // Saves the last recorded error for this contact and also keeps it in the
                // in-memory list.
                DBManager.mSync.updateSyncError(mErrorInfo.mGuid, mErrorInfo.mErrorCode, mErrorInfo.mDateTime, mErrorInfo.mMessage);
                mSyncErrorContactInfoList.add(mErrorInfo);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String aVoid) {
            // Runs on the UI thread after the delete attempts finish, so restContact sees the
            // updated index and error list.
            restContact();
            super.onPostExecute(aVoid);
        }
    }

    /*
     * Class: UploadUpdateTask
     */
    private class UploadUpdateTask extends AsyncTask<String, Void, String> {
        private SyncErrorContactInfo mErrorInfo;
        private String mContactStatus = "";
        private boolean mIsWaitingResponse = false;

        private boolean mToUpdate = false;
        private boolean mToUpdateContent = false;
        private boolean mToUpdateCategory = false;
        private boolean mToUpdateFrontImage = false;
        private boolean mToUpdateRearImage = false;
        private boolean mToUpdateProfile = false;
        private boolean mToUpdateShareAccount = false;
        private String frontImageGUID = null;
        private String rearImageGUID = null;
        private String profileGUID = null;
    }
}
