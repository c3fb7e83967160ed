package com.zenvetia.bcr.worldcard.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.sync.SyncEntry;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.ContactInfoExVo;
import com.zenvetia.retrofit.models.ContactimageInfo;
import com.zenvetia.retrofit.models.SyncErrorContactInfo;
import com.zenvetia.retrofit.results.ContactInfoExVoBasicResponseResult;
import com.zenvetia.retrofit.results.MessageResponseResult;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Background service that downloads a contact and its card images from the server and stores them
 * locally. The static status fields are shared by every task run and by the network callbacks.
 */
public class SyncService extends Service {

    private Activity mActivity;

    private ArrayList<SyncErrorContactInfo> mSyncErrorContactInfoList;

    /**
     * Set to 1 at the start of each task run and to a negative code for each server error handled
     * below. Several callbacks may write it during one run, so the last one to write wins.
     */
    public static int mSyncStatus = 0;
    /**
     * Starts true. The code shown only ever sets it to false, on any error or on a failed save.
     */
    public static boolean mIsSyncingPerfect = true;

    /**
     * Once true, the front, rear and profile download steps are skipped. Nothing in this task sets
     * it back to false.
     */
    private static boolean mIsDestroy = false;

    /**
     * Incremented exactly once per DownloadInsertTask run, whether the run succeeded or not.
     */
    private int mIndexOfContactAction;

    /**
     * Downloads one contact and stores it. values[0] is the contact key: it is sent to the server
     * Get call, used when deleting local images, and used as the broadcast ID when no card was
     * built. The task always returns null.
     */
    private class DownloadInsertTask extends AsyncTask<String, Void, String> {
        private SyncErrorContactInfo mErrorInfo;

        private SyncEntry mSyncEntry;

        private CardModel mCard;
        private ContactInfoExVo mContentData;
        private String mImageData;

        private int mNumberOfCardSide;

        private boolean mIsFrontImageSuccess;
        private boolean mIsRearImageSuccess;
        private boolean mIsProfileSuccess;
        private boolean mIsNotFound = false;

        /**
         * Set just before each enqueue and cleared by every callback path. doInBackground polls it
         * to wait for each call to finish.
         */
        private boolean mIsWaitingResponse;

        /**
         * Steps run in a fixed order: contact data, front image, rear image, profile image, then
         * the database save and a broadcast. Each image step needs every earlier step to have
         * succeeded and no fatal error to have been seen.
         */
        @Override
        protected String doInBackground(String... values) {
            try {
                Log.i("ZenveTia", "DownloadInsertTask START: [" + values[0] + "]");

                final String token = AppPreferenceManager.getInstance().getUserToken(SyncService.this);

                // Init. value
                mErrorInfo = null;
                // The image flags start true, meaning nothing to fetch. A flag turns false only
                // when the server lists that image with a valid guid further down.
                mSyncStatus = 1;
                mSyncEntry = null;
                mCard = null;
                mContentData = null;
                mNumberOfCardSide = 0;
                mIsFrontImageSuccess = true;
                mIsRearImageSuccess = true;
                mIsProfileSuccess = true;
                mIsNotFound = false;

                // Get contact info.
                mIsWaitingResponse = true;

                // Every path through onResponse and onFailure must clear mIsWaitingResponse.
                // Otherwise the polling loop after the enqueue never exits.
                final Callback<ContactInfoExVoBasicResponseResult> contactCallback = new Callback<ContactInfoExVoBasicResponseResult>() {
                    @Override
                    public void onResponse(Call<ContactInfoExVoBasicResponseResult> call, Response<ContactInfoExVoBasicResponseResult> response) {
                        String message = "";
                        String detailMessage = "";

                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            detailMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), detailMessage);
                        } else {
                            message = response.body().message;
                            detailMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                        }
                        Log.i("ZenveTia", detailMessage);

                        // Only an HTTP success that has a body gets its errorCode mapped. Any
                        // other response sets status -6.
                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().errorCode == 200 && response.body() != null) {
                                mContentData = response.body().data;
                            }
                            else {
                                switch (response.body().errorCode) {
                                    // A 404 means the contact is gone on the server. It is not
                                    // counted as imperfect. At the end of the run the local images
                                    // for values[0] are deleted and the run is reported as a
                                    // success.
                                    case 404:
                                        mSyncStatus = 1;
                                        mIsNotFound = true;
                                        break;
                                    // These codes restart the app and set mIsDestroy, so no image
                                    // download follows in this run.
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
                                    // Unlike most codes, 431 does not set mIsDestroy, so image
                                    // downloads may still run.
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
                                    // 422 and 500 leave mSyncStatus unchanged. They record a
                                    // per-contact error that is written to the database and to the
                                    // error list at the end of the run.
                                    case 422:
                                    case 500:
                                        mIsSyncingPerfect = false;
                                        mErrorInfo = new SyncErrorContactInfo(values[0], "ADD_OR_UPDATE_CLIENT", response.body().errorCode, message);
                                        break;
                                    default:
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -12;
                                        break;
                                }
                            }
                        }
                        else {
                            mIsSyncingPerfect = false;
                            mSyncStatus = -6;
                        }

                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<ContactInfoExVoBasicResponseResult> call, Throwable t) {

                        final String message = t.getMessage();
                        String detailMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, message) + "\n" + addNetworkInfos(mActivity);
                        Log.i("ZenveTia", detailMessage);

                        mSyncStatus = -11;
                        mIsSyncingPerfect = false;
                        mIsWaitingResponse = false;
                    }
                };
                // The call is asynchronous, so this background thread polls the flag every 1 ms
                // until a callback runs. There is no timeout.
                RestClient.getApiSyncContact().Get(token, values[0]).enqueue(contactCallback);
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }

                // mContentData is non-null only when errorCode was 200. It also needs the body's
                // data to be present.
                if (mContentData != null) {
                    mCard = SyncUtil.convertToCardModel(SyncService.this, mContentData);
                    if (mCard != null) {
                        mSyncEntry = new SyncEntry();
                        mSyncEntry.mStatus = 0;
                        mSyncEntry.mAction = 0;
                        mSyncEntry.mServerStatus = 0;
                        mSyncEntry.mLocalID = mCard.mID;
                        mSyncEntry.mDisplayModifiedTime = mContentData.modifyTime;
                        mSyncEntry.mSyncModifiedTime = mContentData.syncModifyTime;
                        mSyncEntry.mETag = mContentData.contentSha1;
                        mSyncEntry.mSharedAccountETag = mContentData.accountscanviewSha1;
                        mSyncEntry.mCategoryETag = mContentData.categorySha1;

                        // With no image list, all three flags stay true. No image is downloaded,
                        // and the save goes ahead with mNumberOfCardSide still 0.
                        if (mContentData.images != null) {
                            for (ContactimageInfo image : mContentData.images) {
                                // Types other than LOGO, FRONT and REAR are ignored. When
                                // StringUtil.isValid accepts the guid, the flag becomes false and
                                // that image must be downloaded. Otherwise there is nothing to
                                // fetch and the flag stays true.
                                switch (image.type) {
                                    case "LOGO":
                                        mSyncEntry.mPhotoETag = image.sha1;
                                        mIsProfileSuccess = !StringUtil.isValid(image.guid);
                                        break;
                                    case "FRONT":
                                        mSyncEntry.mFrontETag = image.sha1;
                                        mIsFrontImageSuccess = !StringUtil.isValid(image.guid);
                                        break;
                                    case "REAR":
                                        mSyncEntry.mRearETag = image.sha1;
                                        mIsRearImageSuccess = !StringUtil.isValid(image.guid);
                                        break;
                                }
                            }
                        }
                    }
                    else {
                        // A 404 also leaves no card, but it must not mark the sync imperfect.
                        if (!mIsNotFound) {
                            mIsSyncingPerfect = false;
                        }
                    }
                }
                else {
                    if (!mIsNotFound) {
                        mIsSyncingPerfect = false;
                    }
                }

                // Get front image data
                if (!mIsDestroy && mSyncEntry != null && mCard != null && !mIsFrontImageSuccess) {
                    mImageData = null;
                    // This step runs only when a front image is pending, a card and entry exist,
                    // and no earlier response set mIsDestroy.
                    String imagePath = ImageManager.getCardImagePath(mCard.mID, true);
                    mIsWaitingResponse = true;
                    RestClient.getApiContactPrivate().get_contact_image_base64(token, mCard.mID, "FRONT").enqueue(new Callback<MessageResponseResult>() {
                        @Override
                        public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                            String message = "";
                            String detailMessage = "";
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                detailMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), detailMessage);
                            } else {
                                message = response.body().message;
                                detailMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                            }
                            Log.i("ZenveTia", detailMessage);

                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().errorCode == 200) {
                                    mImageData = response.body().data;
                                }
                                else {
                                    mIsFrontImageSuccess = false;
                                    // Here a 404 only keeps the flag false and leaves the status
                                    // alone. That still skips the database save and deletes the
                                    // card images at the end. 432 is not listed in the image
                                    // callbacks, so it falls to default and sets -12.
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
                                        case 422:
                                        case 500:
                                            mIsSyncingPerfect = false;
                                            mErrorInfo = new SyncErrorContactInfo(values[0], "ADD_OR_UPDATE_CLIENT", response.body().errorCode, message);
                                            break;
                                        default:
                                            mIsSyncingPerfect = false;
                                            mSyncStatus = -12;
                                            break;
                                    }
                                }
                            }
                            else {
                                mIsSyncingPerfect = false;
                                mSyncStatus = -12;
                            }

                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                            String message = t.getMessage();
                            String detailMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, message) + "\n" + addNetworkInfos(mActivity);
                            Log.i("ZenveTia", detailMessage);

                            mSyncStatus = -11;
                            mIsSyncingPerfect = false;
                            mIsWaitingResponse = false;
                        }
                    });

                    while (mIsWaitingResponse) {
                        SystemClock.sleep(1);
                    }

                    if (mImageData != null) {
                        // Flag 0 is Base64.DEFAULT. Malformed input makes Base64.decode throw
                        // IllegalArgumentException, which the IOException handler below does not
                        // catch.
                        byte[] dataBytes = Base64.decode(mImageData, 0);
                        if (dataBytes == null || dataBytes.length <= 0) {
                            mIsFrontImageSuccess = false;
                        }
                        else {
                            // The old file is deleted before the write. If the write throws, the
                            // flag stays false, so the save is skipped and the card images are
                            // removed at the end.
                            FileUtil.deleteFile(imagePath);
                            try {
                                FileUtil.writeBytesToFile(imagePath, dataBytes);
                                FileUtil.copyFileForResize(imagePath);
                                mIsFrontImageSuccess = true;
                                // Records one side written. This is passed to
                                // saveSyncFieldToDatabase.
                                mNumberOfCardSide = 1;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Get rear image data
                if (!mIsDestroy && mSyncEntry != null && mCard != null && mIsFrontImageSuccess && !mIsRearImageSuccess) {
                    mImageData = null;
                    // The rear image is fetched only when the front succeeded or was not needed. A
                    // front failure ends the image chain here.
                    String imagePath = ImageManager.getCardImagePath(mCard.mID, false);
                    mIsWaitingResponse = true;
                    RestClient.getApiContactPrivate().get_contact_image_base64(token, mCard.mID, "REAR").enqueue(new Callback<MessageResponseResult>() {
                        @Override
                        public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                            String message = "";
                            String detailMessage = "";
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                detailMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), detailMessage);
                            } else {
                                message = response.body().message;
                                detailMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                            }
                            Log.i("ZenveTia", detailMessage);

                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().errorCode == 200 && response.body() != null) {
                                    mImageData = response.body().data;
                                }
                                else {
                                    mIsRearImageSuccess = false;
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
                                        case 422:
                                        case 500:
                                            mIsSyncingPerfect = false;
                                            mErrorInfo = new SyncErrorContactInfo(values[0], "ADD_OR_UPDATE_CLIENT", response.body().errorCode, message);
                                            break;
                                        default:
                                            mIsSyncingPerfect = false;
                                            mSyncStatus = -12;
                                            break;
                                    }
                                }
                            }
                            else {
                                mIsSyncingPerfect = false;
                                mSyncStatus = -12;
                            }

                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                            String message = t.getMessage();
                            String detailMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, message) + "\n" + addNetworkInfos(mActivity);
                            Log.i("ZenveTia", detailMessage);

                            mSyncStatus = -11;
                            mIsSyncingPerfect = false;
                            mIsWaitingResponse = false;
                        }
                    });

                    while (mIsWaitingResponse) {
                        SystemClock.sleep(1);
                    }

                    if (mImageData != null) {
                        byte[] dataBytes = Base64.decode(mImageData, 0);
                        if (dataBytes == null || dataBytes.length <= 0) {
                            mIsRearImageSuccess = false;
                        }
                        else {
                            FileUtil.deleteFile(imagePath);
                            try {
                                FileUtil.writeBytesToFile(imagePath, dataBytes);
                                FileUtil.copyFileForResize(imagePath);
                                mIsRearImageSuccess = true;
                                // Becomes 2 once the rear is written, even if the front needed no
                                // download in this run.
                                mNumberOfCardSide = 2;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Get profile image data
                if (!mIsDestroy && mSyncEntry != null && mCard != null && mIsFrontImageSuccess && mIsRearImageSuccess && !mIsProfileSuccess) {
                    mImageData = null;
                    // The profile image is fetched only after both card sides succeeded. It does
                    // not change mNumberOfCardSide.
                    String imagePath = ImageManager.getProfileImagePath(mCard.mID);
                    mIsWaitingResponse = true;
                    RestClient.getApiContactPrivate().get_contact_image_base64(token, mCard.mID, "LOGO").enqueue(new Callback<MessageResponseResult>() {
                        @Override
                        public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                            String message = "";
                            String detailMessage = "";
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                detailMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), detailMessage);
                            } else {
                                message = response.body().message;
                                detailMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                            }
                            Log.i("ZenveTia", detailMessage);

                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().errorCode == 200) {
                                    mImageData = response.body().data;
                                }
                                else {
                                    mIsProfileSuccess = false;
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
                                        case 422:
                                        case 500:
                                            mIsSyncingPerfect = false;
                                            mErrorInfo = new SyncErrorContactInfo(values[0], "ADD_OR_UPDATE_CLIENT", response.body().errorCode, message);
                                            break;
                                        default:
                                            mIsSyncingPerfect = false;
                                            mSyncStatus = -12;
                                            break;
                                    }
                                }
                            }
                            else {
                                mIsSyncingPerfect = false;
                                mSyncStatus = -12;
                            }

                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                            String message = t.getMessage();
                            String detailMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, message) + "\n" + addNetworkInfos(mActivity);
                            Log.i("ZenveTia", detailMessage);
                            mSyncStatus = -11;
                            mIsSyncingPerfect = false;
                            mIsWaitingResponse = false;
                        }
                    });

                    while (mIsWaitingResponse) {
                        SystemClock.sleep(1);
                    }

                    if (mImageData != null) {
                        byte[] dataBytes = Base64.decode(mImageData, 0);
                        if (dataBytes == null || dataBytes.length <= 0) {
                            mIsProfileSuccess = false;
                        }
                        else {
                            FileUtil.deleteFile(imagePath);
                            try {
                                FileUtil.writeBytesToFile(imagePath, dataBytes);
                                FileUtil.copyFileForResize(imagePath);
                                mIsProfileSuccess = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                boolean isSuccess = false;
                Card card = DBManager.mCard;
                // The client-field save and the server-field update share this transaction.
                SQLiteDatabase db = card.openDatabase(SyncService.this);

                // Start transaction
                db.beginTransaction();

                // Only an exception skips setTransactionSuccessful, which makes endTransaction
                // roll back both writes. A negative result does not throw, so the transaction is
                // still committed; isSuccess alone reports that failure.
                try {
                    if (mSyncEntry != null && mCard != null &&
                            mIsFrontImageSuccess && mIsRearImageSuccess && mIsProfileSuccess) {
                        // Client's field
                        Sync sync = DBManager.mSync;
                        // Client fields are saved first. The server fields are written only if
                        // this returns a result of 0 or more.
                        long result = sync.saveSyncFieldToDatabase(getApplicationContext(), mCard, mNumberOfCardSide);
                        isSuccess = (result < 0) ? false : true;
                        if (isSuccess) {
                            // Server's field
                            result = sync.updateSyncContact(mSyncEntry);
                            isSuccess = (result < 0) ? false : true;
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }

                // A 404 deletes the local images for values[0] and forces success, whatever the
                // database step did, so a broadcast is still sent.
                if (mIsNotFound) {
                    ImageManager.deleteCardAllImage(values[0]);
                    isSuccess = true;
                }

                if (isSuccess) {
                    // The broadcast carries mCard.mID when a card was built. Otherwise, as on the
                    // 404 path, it carries values[0].
                    String[] cardID = new String[1];
                    if (mCard != null) {
                        cardID[0] = mCard.mID;
                    }
                    else {
                        cardID[0] = values[0];
                    }

                    Intent intent = new Intent();
                    // setPackage limits delivery to this app's own package. mActivity must be
                    // non-null here, and it is also used by addNetworkInfos in the failure
                    // callbacks.
                    intent.setPackage(mActivity.getPackageName());
                    intent.setAction("com.zenvetia.wct.update");
                    intent.putExtra("com.zenvetia.wct.card_modified", cardID);
                    sendBroadcast(intent);
                }
                else {
                    // On failure, all images for this contact are removed, including any
                    // downloaded earlier in this run.
                    mIsSyncingPerfect = false;
                    ImageManager.deleteCardAllImage(values[0]);
                }

                Log.i("ZenveTia", "DownloadInsertTask END: [" + mSyncEntry + "][" + mCard + "][" + mIsFrontImageSuccess + "][" + mIsRearImageSuccess + "][" + mIsProfileSuccess + "][" + isSuccess + "]");

                mIndexOfContactAction++;

                // mErrorInfo holds only the last 422 or 500 seen in this run, because a later
                // callback overwrites an earlier one. mSyncErrorContactInfoList must already be
                // created before the task runs.
                if (mErrorInfo != null) {
                    LogUtil.writeToLogFileBySync(mActivity, "2 mGuid=" + mErrorInfo.mGuid + "mErrorCode=" + mErrorInfo.mErrorCode + "mDateTime=" + mErrorInfo.mDateTime + "mMessage=" + mErrorInfo.mMessage + "\n");
                    Sync sync = DBManager.mSync;
                    sync.updateSyncError(mErrorInfo.mGuid, mErrorInfo.mErrorCode, mErrorInfo.mDateTime, mErrorInfo.mMessage);
                    mSyncErrorContactInfoList.add(mErrorInfo);
                }

                return null;
            } catch (Throwable thrown) {
                throw rethrow$(thrown);
            }
        }
    }
}
