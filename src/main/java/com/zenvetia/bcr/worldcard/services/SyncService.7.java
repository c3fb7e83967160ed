package com.zenvetia.bcr.worldcard.services;

import android.app.Activity;
import android.app.Service;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.sync.SyncEntry;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.ContactCreationWithImageVo;
import com.zenvetia.retrofit.models.SyncErrorContactInfo;
import com.zenvetia.retrofit.results.BooleanResponseResult;
import com.zenvetia.retrofit.results.ContactProfileResponseResult;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Background service that pushes locally stored cards to the server. Most state lives in fields
 * because the Retrofit callbacks below write it, and a local captured by an anonymous class would
 * have to be effectively final.
 */
public class SyncService extends Service {

    /**
     * Passed to addNetworkInfos() when a request fails, and to the sync log writer when a
     * per-contact error is recorded.
     */
    private Activity mActivity;
    /**
     * Once set, every later step of the running task is skipped, because each step checks it
     * first. It is static, so the flag is shared by all instances, and nothing in this task clears
     * it.
     */
    private static boolean mIsDestroy;


    /**
     * Starts true and is only ever set to false here. Any failed check, failed upload or
     * unexpected server code clears it, including cases where the pass still reports status 1.
     */
    public static boolean mIsSyncingPerfect = true;

    /**
     * Only the 443 and 490 branches of the create call set this back to true. Every other outcome
     * ends the retry loop after the current pass.
     */
    private boolean mIsRetry = true;
    /**
     * Counts passes of the retry loop in doInBackground, which allows at most 10 (indices 0 to 9).
     */
    private int mRetryIndex = 0;

    // Code for sync status
    public static int mSyncStatus;
    /**
     * Advanced once per pass that either reached the upload steps or found the card missing
     * locally.
     */
    private int mIndexOfContactAction;
    /**
     * Collects per-contact errors recorded after each pass. It must be non-null before the task
     * runs, because the task adds to it without a check.
     */
    private ArrayList<SyncErrorContactInfo> mSyncErrorContactInfoList;

    /**
     * Uploads one card: checks whether the server already has it, uploads its front, rear and
     * profile images in that order, then creates the contact. Each request is sent asynchronously
     * and then waited on, so the steps run one after another on the background thread.
     */
    private class UploadInsertTask extends AsyncTask<String, Void, String> {
        private SyncErrorContactInfo mErrorInfo;
        /**
         * Raised before each request and lowered by its callback. The background thread polls it
         * to turn each asynchronous call into a blocking one.
         */
        private boolean mIsWaitingResponse = false;
        /**
         * Written by the existence-check callback. It keeps its previous value when that check
         * returns 404 or any non-200 code, so on the first pass the card is then treated as
         * absent.
         */
        private boolean mIsExist = false;
        /**
         * Each GUID is reset to empty right before its upload. A step whose upload returns no
         * valid GUID stops every step after it.
         */
        private String frontImageGUID = null;
        private String rearImageGUID = null;
        private String profileGUID = null;
        /**
         * A field rather than a local because the 490 branch of the create callback replaces it,
         * and the next pass must use the new value.
         */
        private String targetUUID = "";

        /**
         * Only uUIDs[0] is read. An empty argument list throws before any request is sent.
         */
        @Override
        protected String doInBackground(String... uUIDs) {
            Log.i("ZenveTia", "UploadInsertTask START: " + uUIDs[0]);

            String userToken = AppPreferenceManager.getInstance().getUserToken(SyncService.this);
            String userGuid = AppPreferenceManager.getInstance().getUserGUID(SyncService.this);

            mErrorInfo = null;
            // Status 1 is the non-failure value throughout this task. Negative values are written
            // on failure and are left for whoever reads the field.
            SyncService.mSyncStatus = 1;

            targetUUID = uUIDs[0];
            mIsRetry = true;
            mRetryIndex = 0;
            // Runs once in the normal case. Passes 2 to 10 happen only when the create call
            // answers 443 or 490.
            while (mRetryIndex < 10 && mIsRetry) {
                mIsRetry = false;
                // A card that no longer exists locally skips all requests. Its pending sync row
                // and sync error are deleted in the else branch below.
                if (DBManager.mCard.queryCardExist(targetUUID, Global.DEFAULT_UUID.ALL)) {
                    boolean isDone = false;
                    {
                        // Must be raised before enqueue(). If the callback ran first and lowered
                        // the flag, raising it afterwards would leave the wait loop below spinning
                        // forever.
                        mIsWaitingResponse = true;
                        RestClient.getApiSyncContact().IsExist(userToken, targetUUID, userGuid).enqueue(new Callback<BooleanResponseResult>() {
                            @Override
                            public void onResponse(Call<BooleanResponseResult> call, Response<BooleanResponseResult> response) {
                                String message = "";
                                String logMessage;
                                if (response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                    // Locale.US keeps the %d fields in ASCII digits in the log
                                    // file whatever the device locale is.
                                    logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                                } else {
                                    message = response.body().message;
                                    logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                                }
                                Log.i("ZenveTia", logMessage);
                                LogUtil.writeToLogFile(SyncService.this, logMessage + "\n");

                                // Preset so that any path below that assigns no status of its own
                                // reports this value.
                                mSyncStatus = -6;
                                if (response.isSuccessful() && response.body() != null) {
                                    if (response.body().errorCode == 200) {
                                        if (response.body() != null) {
                                            mIsExist = response.body().data;
                                            mSyncStatus = 1;
                                        } else {
                                            mIsSyncingPerfect = false;
                                        }
                                    }else {
                                        switch (response.body().errorCode) {
                                            // 404 here is not a failure. mIsExist is left as it
                                            // was, so the card is uploaded.
                                            case 404:
                                                mSyncStatus = 1;
                                                break;

                                            // These three codes restart the app through
                                            // MainActivity and stop the rest of this task.
                                            case 401:
                                            case 469:
                                            case 485:
                                                mIsSyncingPerfect = false;
                                                mIsDestroy = true;
                                                MainActivity.restartApp(SyncService.this);
                                                mSyncStatus = -1;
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

                                            case 432:
                                                mIsSyncingPerfect = false;
                                                mIsDestroy = true;
                                                mSyncStatus = -16;
                                                break;

                                            case 486:
                                                mIsSyncingPerfect = false;
                                                mIsDestroy = true;
                                                mSyncStatus = -21;
                                                break;

                                            // These codes let the task continue with status 1, but
                                            // an error entry is kept so the sync error table and
                                            // list record this contact after the pass.
                                            case 422:
                                            case 500:
                                                mIsSyncingPerfect = false;
                                                mSyncStatus = 1;
                                                mErrorInfo = new SyncErrorContactInfo(targetUUID, "ADD_SERVER", response.body().errorCode, message);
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

                                            // Any code not listed is a failure, but it does not
                                            // stop the task. Only the branches that set mIsDestroy
                                            // do that.
                                            default:
                                                mIsSyncingPerfect = false;
                                                mSyncStatus = -12;
                                                break;
                                        }
                                    }
                                } else {
                                    mIsSyncingPerfect = false;
                                    mSyncStatus = -6;
                                }
                                mIsWaitingResponse = false;
                            }
                            @Override
                            public void onFailure(Call<BooleanResponseResult> call, Throwable t) {
                                String message = t.getMessage();
                                // The network details are appended only to failure logs, so a
                                // dropped connection can be told apart from a server error.
                                String logMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, message) + "\n" + addNetworkInfos(mActivity);
                                Log.i("ZenveTia", logMessage);
                                LogUtil.writeToLogFile(SyncService.this, logMessage + "\n");
                                mSyncStatus = -11;
                                mIsSyncingPerfect = false;
                                mIsWaitingResponse = false;
                            }
                        });
                    }
                    // Blocks this background thread until the callback lowers the flag. The
                    // callback is delivered on another thread (the main thread under Retrofit's
                    // Android default), so this wait must never run on that thread or the flag
                    // would never be lowered.
                    while (mIsWaitingResponse) {
                        SystemClock.sleep(1);
                    }
                    // Reaching this line always means the check has answered, so isDone is true
                    // here whatever the response was.
                    isDone = true;

                    // The upload runs only when the server reported that the card is absent and no
                    // earlier response has stopped the task.
                    if (!mIsDestroy && isDone && !mIsExist) {
                        isDone = false;
                        CardModel cardModel = DBManager.mCard.queryCompletedCard(getApplicationContext(), targetUUID);
                        // Read before any upload so that it can be compared with the entry as it
                        // stands when the create call answers.
                        SyncEntry beforeSyncEntry = DBManager.mSync.querySyncContact(targetUUID);
                        if (!mIsDestroy && cardModel != null) {
                            // Upload front image
                            String filePath = ImageManager.getCardImagePath(cardModel.mID, true);
                            frontImageGUID = "";
                            // A missing image file is not an error. The step counts as done and
                            // its GUID stays as set above.
                            if (FileUtil.isFileExists(filePath)) {
                                {
                                    mIsWaitingResponse = true;
                                    // The whole file is sent as the request body under the
                                    // multipart/form-data media type.
                                    RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), new File(filePath));
                                    RestClient.getApiContactPrivate().upload_image(userToken, requestFile).enqueue(new Callback<MessageResponseResult>() {
                                        @Override
                                        public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                            String message = "";
                                            String logMessage;
                                            if (response.body() == null) {
                                                RestManager.logResponseBody(response.errorBody());
                                                logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                                            } else {
                                                message = response.body().message;
                                                logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                                            }
                                            Log.i("ZenveTia", logMessage);
                                            LogUtil.writeToLogFile(SyncService.this, logMessage + "\n");

                                            if (response.isSuccessful() && response.body() != null) {
                                                if (response.body().errorCode == 200) {
                                                    if (response.body() != null) {
                                                        frontImageGUID = response.body().data;
                                                    } else {
                                                        mIsSyncingPerfect = false;
                                                    }
                                                }else {
                                                    switch (response.body().errorCode) {
                                                        // 404 sets no status and leaves the GUID empty, so
                                                        // the isValid check below still stops the rear,
                                                        // profile and create steps.
                                                        case 404:
                                                            break;

                                                        case 401:
                                                        case 469:
                                                        case 485:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            MainActivity.restartApp(SyncService.this);
                                                            mSyncStatus = -1;
                                                            break;

                                                        case 431:
                                                            mIsSyncingPerfect = false;
                                                            mSyncStatus = -10;
                                                            break;

                                                        case 423:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            mSyncStatus = -7;
                                                            break;

                                                        case 486:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            mSyncStatus = -21;
                                                            break;

                                                        // Unlike the existence check, these codes leave
                                                        // mSyncStatus unchanged here. Only the error entry
                                                        // is recorded.
                                                        case 422:
                                                        case 500:
                                                            mIsSyncingPerfect = false;
                                                            mErrorInfo = new SyncErrorContactInfo(targetUUID, "ADD_SERVER", response.body().errorCode, message);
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

                                                        default:
                                                            mIsSyncingPerfect = false;
                                                            mSyncStatus = -12;
                                                            break;
                                                    }
                                                }
                                            } else {
                                                mIsSyncingPerfect = false;
                                                mSyncStatus = -12;
                                            }
                                            mIsWaitingResponse = false;
                                        }
                                        @Override
                                        public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                                            String message = t.getMessage();
                                            String logMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, message) + "\n" + addNetworkInfos(mActivity);
                                            Log.i("ZenveTia", logMessage);
                                            LogUtil.writeToLogFile(SyncService.this, logMessage + "\n");
                                            mSyncStatus = -11;
                                            mIsSyncingPerfect = false;
                                            mIsWaitingResponse = false;
                                        }
                                    });
                                }
                                while (mIsWaitingResponse) {
                                    SystemClock.sleep(1);
                                }
                                // Done only when the server returned a usable GUID. Any error or
                                // empty answer leaves isDone false and blocks the later steps.
                                isDone = StringUtil.isValid(frontImageGUID);
                            } else {
                                isDone = true;
                            }
                        }

                        // Snapshotted because isDone is reused by each following step. The create
                        // step needs all three results.
                        boolean isFrontImageDone = isDone;
                        isDone = false;
                        // Runs only if the front image step succeeded or had no file to upload.
                        if (!mIsDestroy && cardModel != null && isFrontImageDone) {
                            // Upload rear image
                            String filePath = ImageManager.getCardImagePath(cardModel.mID, false);
                            rearImageGUID = "";
                            if (FileUtil.isFileExists(filePath)) {
                                {
                                    mIsWaitingResponse = true;
                                    RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), new File(filePath));
                                    RestClient.getApiContactPrivate().upload_image(userToken, requestFile).enqueue(new Callback<MessageResponseResult>() {
                                        @Override
                                        public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                            String message = "";
                                            String logMessage;
                                            if (response.body() == null) {
                                                RestManager.logResponseBody(response.errorBody());
                                                logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                                            } else {
                                                message = response.body().message;
                                                logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                                            }
                                            Log.i("ZenveTia", logMessage);
                                            LogUtil.writeToLogFile(SyncService.this, logMessage + "\n");

                                            if (response.isSuccessful() && response.body() != null) {
                                                if (response.body().errorCode == 200) {
                                                    if (response.body() != null) {
                                                        rearImageGUID = response.body().data;
                                                    } else {
                                                        mIsSyncingPerfect = false;
                                                    }
                                                }else {
                                                    switch (response.body().errorCode) {
                                                        case 404:
                                                            break;

                                                        case 401:
                                                        case 469:
                                                        case 485:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            MainActivity.restartApp(SyncService.this);
                                                            mSyncStatus = -1;
                                                            break;

                                                        case 431:
                                                            mIsSyncingPerfect = false;
                                                            mSyncStatus = -10;
                                                            break;

                                                        case 423:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            mSyncStatus = -7;
                                                            break;

                                                        case 486:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            mSyncStatus = -21;
                                                            break;

                                                        case 422:
                                                        case 500:
                                                            mIsSyncingPerfect = false;
                                                            mErrorInfo = new SyncErrorContactInfo(targetUUID, "ADD_SERVER", response.body().errorCode, message);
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

                                                        default:
                                                            mIsSyncingPerfect = false;
                                                            mSyncStatus = -12;
                                                            break;
                                                    }
                                                }
                                            } else {
                                                mIsSyncingPerfect = false;
                                                mSyncStatus = -12;
                                            }
                                            mIsWaitingResponse = false;
                                        }
                                        @Override
                                        public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                                            String message = t.getMessage();
                                            String logMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, message) + "\n" + addNetworkInfos(mActivity);
                                            Log.i("ZenveTia", logMessage);
                                            LogUtil.writeToLogFile(SyncService.this, logMessage + "\n");
                                            mSyncStatus = -11;
                                            mIsSyncingPerfect = false;
                                            mIsWaitingResponse = false;
                                        }
                                    });
                                }
                                while (mIsWaitingResponse) {
                                    SystemClock.sleep(1);
                                }
                                isDone = StringUtil.isValid(rearImageGUID);
                            } else {
                                isDone = true;
                            }
                        }

                        boolean isRearImageDone = isDone;
                        isDone = false;
                        // Runs only when both card images are done, so the profile image is never
                        // uploaded on its own.
                        if (!mIsDestroy && cardModel != null && isFrontImageDone && isRearImageDone) {
                            // Upload profile image
                            String filePath = ImageManager.getProfileImagePath(cardModel.mID);
                            profileGUID = "";
                            if (FileUtil.isFileExists(filePath)) {
                                {
                                    mIsWaitingResponse = true;
                                    RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), new File(filePath));
                                    RestClient.getApiContactPrivate().upload_image(userToken, requestFile).enqueue(new Callback<MessageResponseResult>() {
                                        @Override
                                        public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                            String message = "";
                                            String logMessage;
                                            if (response.body() == null) {
                                                RestManager.logResponseBody(response.errorBody());
                                                logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                                            } else {
                                                message = response.body().message;
                                                logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                                            }
                                            Log.i("ZenveTia", logMessage);
                                            LogUtil.writeToLogFile(SyncService.this, logMessage + "\n");

                                            if (response.isSuccessful() && response.body() != null) {
                                                if (response.body().errorCode == 200) {
                                                    if (response.body() != null) {
                                                        profileGUID = response.body().data;
                                                    } else {
                                                        mIsSyncingPerfect = false;
                                                    }
                                                }else {
                                                    switch (response.body().errorCode) {
                                                        case 404:
                                                            break;

                                                        case 401:
                                                        case 469:
                                                        case 485:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            MainActivity.restartApp(SyncService.this);
                                                            mSyncStatus = -1;
                                                            break;

                                                        case 431:
                                                            mIsSyncingPerfect = false;
                                                            mSyncStatus = -10;
                                                            break;

                                                        case 423:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            mSyncStatus = -7;
                                                            break;

                                                        case 486:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            mSyncStatus = -21;
                                                            break;

                                                        case 422:
                                                        case 500:
                                                            mIsSyncingPerfect = false;
                                                            mErrorInfo = new SyncErrorContactInfo(targetUUID, "ADD_SERVER", response.body().errorCode, message);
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

                                                        default:
                                                            mIsSyncingPerfect = false;
                                                            mSyncStatus = -12;
                                                            break;
                                                    }
                                                }
                                            } else {
                                                mIsSyncingPerfect = false;
                                                mSyncStatus = -12;
                                            }
                                            mIsWaitingResponse = false;
                                        }
                                        @Override
                                        public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                                            String message = t.getMessage();
                                            String logMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, message) + "\n" + addNetworkInfos(mActivity);
                                            Log.i("ZenveTia", logMessage);
                                            LogUtil.writeToLogFile(SyncService.this, logMessage + "\n");
                                            mSyncStatus = -11;
                                            mIsSyncingPerfect = false;
                                            mIsWaitingResponse = false;
                                        }
                                    });
                                }
                                while (mIsWaitingResponse) {
                                    SystemClock.sleep(1);
                                }
                                isDone = StringUtil.isValid(profileGUID);
                            } else {
                                isDone = true;
                            }
                        }

                        boolean isProfileImageDone = isDone;
                        // The contact is created only when all three image steps are done. Their
                        // GUIDs are passed even when empty because a file was missing.
                        if (!mIsDestroy && cardModel != null && isFrontImageDone && isRearImageDone && isProfileImageDone) {
                            // Upload insert
                            ContactCreationWithImageVo requestBodyData = SyncUtil.createUploadInsertDataFromCard(SyncService.this, cardModel, frontImageGUID, rearImageGUID, profileGUID, false);
                            {
                                mIsWaitingResponse = true;
                                RestClient.getApiSyncContact().Create(userToken, requestBodyData).enqueue(new Callback<ContactProfileResponseResult>() {
                                    @Override
                                    public void onResponse(Call<ContactProfileResponseResult> call, Response<ContactProfileResponseResult> response) {
                                        String message = "";
                                        String logMessage;
                                        if (response.body() == null) {
                                            RestManager.logResponseBody(response.errorBody());
                                            logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                                        } else {
                                            message = response.body().message;
                                            logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                                        }
                                        Log.i("ZenveTia", logMessage);
                                        LogUtil.writeToLogFile(SyncService.this, logMessage + "\n");

                                        // Read once here. The checks below still go through
                                        // response.body().
                                        ContactProfileResponseResult result = response.body();
                                        mSyncStatus = -6;

                                        // The local sync record is updated only when its
                                        // sync-modified time matches the value read before the
                                        // uploads began, compared case-insensitively. This keeps a
                                        // record that changed while the upload was in flight from
                                        // being overwritten with the server's tags.
                                        if (response.isSuccessful() && response.body() != null) {
                                            if (response.body().errorCode == 200) {
                                                if (result !=  null) {
                                                    SyncEntry afterSyncEntry = DBManager.mSync.querySyncContact(targetUUID);
                                                    if (beforeSyncEntry != null && StringUtil.isValid(beforeSyncEntry.mSyncModifiedTime)
                                                            && afterSyncEntry != null && StringUtil.isValid(afterSyncEntry.mSyncModifiedTime)
                                                            && beforeSyncEntry.mSyncModifiedTime.compareToIgnoreCase(afterSyncEntry.mSyncModifiedTime) == 0) {
                                                        SyncEntry syncEntry = new SyncEntry();
                                                        syncEntry.mStatus = 0;
                                                        syncEntry.mAction = 2;
                                                        syncEntry.mServerStatus = 1;
                                                        syncEntry.mLocalID = targetUUID;
                                                        // These timestamps and hashes come from the server's
                                                        // answer, so the next sync compares against what the
                                                        // server actually stored.
                                                        syncEntry.mDisplayModifiedTime = result.data.modifyTime;
                                                        syncEntry.mSyncModifiedTime = result.data.syncModifyTime;
                                                        syncEntry.mETag = result.data.textSha1;
                                                        syncEntry.mCategoryETag = result.data.categorySha1;
                                                        syncEntry.mPhotoETag = result.data.logoImageSha1;
                                                        syncEntry.mFrontETag = result.data.frontImageSha1;
                                                        syncEntry.mRearETag = result.data.rearImageSha1;
                                                        syncEntry.mSharedAccountETag = result.data.accountcanviewSha1;
                                                        DBManager.mSync.updateSyncContact(syncEntry);
                                                    } else if (beforeSyncEntry != null && afterSyncEntry != null) {
                                                        String skipMessage = String.format(Locale.US, "Skip action: [beforeTime: %s] != [afterTime: %s]", beforeSyncEntry.mSyncModifiedTime, afterSyncEntry.mSyncModifiedTime);
                                                        Log.i("ZenveTia", skipMessage);
                                                    } else {
                                                        Log.i("ZenveTia", "Skip action");
                                                    }
                                                    mSyncStatus = 1;
                                                } else  {
                                                    mIsSyncingPerfect = false;
                                                }
                                            } else {
                                                switch (response.body().errorCode) {
                                                    // Asks for another pass. On the last allowed pass
                                                    // (mRetryIndex 9 of 0 to 9) it gives up with -17
                                                    // instead.
                                                    case 443:
                                                        mIsRetry = true;
                                                        if (mRetryIndex == 9) {
                                                            mIsRetry = false;
                                                            mIsSyncingPerfect = false;
                                                            mSyncStatus = -17;
                                                        }
                                                        break;

                                                    // These three codes occur only on the create call.
                                                    // Each one stops the task.
                                                    case 425:
                                                        mIsSyncingPerfect = false;
                                                        mIsDestroy = true;
                                                        mSyncStatus = -8;
                                                        break;
                                                    case 426:
                                                        mIsSyncingPerfect = false;
                                                        mIsDestroy = true;
                                                        mSyncStatus = -14;
                                                        break;

                                                    case 427:
                                                        mIsSyncingPerfect = false;
                                                        mIsDestroy = true;
                                                        mSyncStatus = -15;
                                                        break;

                                                    case 404:
                                                        mSyncStatus = 1;
                                                        break;

                                                    case 401:
                                                    case 469:
                                                    case 485:
                                                        mIsSyncingPerfect = false;
                                                        mIsDestroy = true;
                                                        MainActivity.restartApp(SyncService.this);
                                                        mSyncStatus = -1;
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

                                                    case 432:
                                                        mIsSyncingPerfect = false;
                                                        mIsDestroy = true;
                                                        mSyncStatus = -16;
                                                        break;

                                                    case 486:
                                                        mIsSyncingPerfect = false;
                                                        mIsDestroy = true;
                                                        mSyncStatus = -21;
                                                        break;

                                                    case 422:
                                                    case 500:
                                                        mIsSyncingPerfect = false;
                                                        mSyncStatus = 1;
                                                        mErrorInfo = new SyncErrorContactInfo(targetUUID, "ADD_SERVER", response.body().errorCode, message);
                                                        break;

                                                    // targetUUID changes only if the local replacement
                                                    // succeeds. Otherwise the next pass retries under
                                                    // the old UUID.
                                                    case 490:
                                                        // The UUID is taken on the server: retry under a new one
                                                        mIsRetry = true;
                                                        String newUuid = CardModelManager.createUniqueID(18);
                                                        // The next pass first looks the card up under
                                                        // targetUUID again, so it is found only if
                                                        // replaceUUID moved the local records to the new ID.
                                                        boolean isReplaceUUIDSuccess = SyncUtil.replaceUUID(targetUUID, newUuid);
                                                        if (isReplaceUUIDSuccess) {
                                                            targetUUID = newUuid;
                                                        }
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

                                                    default:
                                                        mIsSyncingPerfect = false;
                                                        mSyncStatus = -12;
                                                        break;
                                                }
                                            }
                                        } else {
                                            mIsSyncingPerfect = false;
                                            mSyncStatus = -6;
                                        }
                                        mIsWaitingResponse = false;
                                    }
                                    @Override
                                    public void onFailure(Call<ContactProfileResponseResult> call, Throwable t) {
                                        String message = t.getMessage();
                                        String logMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, message) + "\n" + addNetworkInfos(mActivity);
                                        Log.i("ZenveTia", logMessage);
                                        LogUtil.writeToLogFile(SyncService.this, logMessage + "\n");
                                        mSyncStatus = -11;
                                        mIsSyncingPerfect = false;
                                        mIsWaitingResponse = false;
                                    }
                                });
                            }
                            while (mIsWaitingResponse) {
                                SystemClock.sleep(1);
                            }
                        } else {
                            // Reached when the card could not be loaded or an image step failed.
                            // No create request is sent.
                            mIsSyncingPerfect = false;
                        }
                        Log.i("ZenveTia", "[" + cardModel + "][" + isFrontImageDone + "][" + isRearImageDone + "][" + isProfileImageDone + "]");
                        Log.i("ZenveTia", "UploadInsertTask END: [" + frontImageGUID + "][" + rearImageGUID + "][" + profileGUID + "]");

                        // Counted on every pass that reached the upload, including passes that go
                        // on to retry.
                        mIndexOfContactAction++;
                    }

                    // mErrorInfo is cleared only when the task starts, not on each pass, so an
                    // entry set on one pass is still present when a later pass reaches this check.
                    if (mErrorInfo != null) {
                        LogUtil.writeToLogFileBySync(mActivity, "5 mGuid="+mErrorInfo.mGuid+"mErrorCode="+mErrorInfo.mErrorCode+"mDateTime="+mErrorInfo.mDateTime+"mMessage="+mErrorInfo.mMessage + "\n");
                        // The error is written to the sync table and also kept in memory in the
                        // list.
                        DBManager.mSync.updateSyncError(mErrorInfo.mGuid, mErrorInfo.mErrorCode, mErrorInfo.mDateTime, mErrorInfo.mMessage);
                        mSyncErrorContactInfoList.add(mErrorInfo);
                    }
                } else {
                    mIndexOfContactAction++;
                    DBManager.mSync.deleteSyncContact(targetUUID);
                    DBManager.mSync.deleteSyncError(targetUUID);
                }
                // Counted whether or not the pass asked for a retry, so the loop ends after 10
                // passes at most.
                mRetryIndex++;
            }
            // The task's result is always null. Outcomes are reported only through the static
            // status fields, the sync tables and the error list.
            return null;
        }
    }


}
