package com.zenvetia.bcr.worldcard.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.Global;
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
import retrofit2.Response;

/**
 * This service downloads server contacts one at a time. It reports progress through static status
 * fields that other code reads.
 */
public class SyncService extends Service {
    /**
     * 1 means carry on. Each negative value matches one server error code, -11 a transport failure
     * and -6 an unusable response.
     */
    public static int   mSyncStatus;
    /**
     * This starts true and is only ever set false here. A 404 on contact content leaves it
     * unchanged.
     */
    public static boolean mIsSyncingPerfect     = true;

    private ArrayList<SyncErrorContactInfo> mSyncErrorContactInfoList = null;
    private int mIndexOfContactAction           = 0;
    /**
     * This is static, so once a fatal code sets it, image downloads are skipped in later tasks
     * too. Nothing here sets it back to false.
     */
    private static boolean mIsDestroy           = false;
    private Activity mActivity;

    /**
     * value[0] is the contact id. The task fetches content, then front, rear and profile images in
     * turn, and then saves everything in one transaction.
     */
    private class DownloadUpdateTask extends AsyncTask<String, Void, String> {
        private SyncErrorContactInfo mErrorInfo;
        private SyncEntry mSyncEntry;
        private CardModel mCard;
        private ContactInfoExVo mContentData;
        private boolean mToUpdateContent            = false;
        private boolean mToUpdateSharedAccount      = false;
        private boolean mToUpdateCategory           = false;
        private boolean mToUpdateFrontImage         = false;
        private boolean mToUpdateRearImage          = false;
        private boolean mToUpdateProfile            = false;
        /**
         * These default to true, meaning nothing is pending. The image loop sets each one to the
         * negation of its update flag.
         */
        private boolean mIsFrontImageSuccess        = true;
        private boolean mIsRearImageSuccess         = true;
        private boolean mIsProfileSuccess           = true;
        private boolean mIsNotFound                 = false;
        private String mImageData;
        /**
         * This is passed to saveSyncFieldToDatabase. It is 0 when no card side was downloaded in
         * this run.
         */
        private int mNumberOfCardSide;
        /**
         * The callbacks clear this to release the polling loop in doInBackground.
         */
        private boolean mIsWaitingResponse;

        @Override
        protected String doInBackground(String... value) {
            Log.i("CardSync", "DownloadUpdateTask START: [" + value[0] + "]");

            String userToken = AppPreferenceManager.getInstance().getUserToken(SyncService.this);
            // The fields are reset so later checks see only this run's results. The status starts
            // at 1.
            mErrorInfo          = null;
            mSyncStatus         = 1;
            mSyncEntry          = null;
            mCard               = null;
            mContentData        = null;
            mNumberOfCardSide   = 0;

            //=========
            // Content
            //=========
            mIsWaitingResponse = true;

            Sync mSync = DBManager.mSync;
            // This snapshot is taken before the network call. At the save step it is compared with
            // a fresh read to tell whether the local sync row changed while the download ran.
            SyncEntry syncEntryBeforeGetContent = Sync.querySyncContact(value[0]);

            Call<ContactInfoExVoBasicResponseResult> call =
                            RestClient.getApiSyncContact().Get(
                                    userToken,
                                    value[0]);
            call.enqueue(new retrofit2.Callback<ContactInfoExVoBasicResponseResult>() {
                @Override
                public void onResponse(Call<ContactInfoExVoBasicResponseResult> call, Response<ContactInfoExVoBasicResponseResult> response) {
                    String message;
                    String logResponse;
                    if (response.body() == null) {
                        RestManager.logResponseBody(response.errorBody());

                        message = "";
                        logResponse = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), message);
                    } else {
                        message = response.body().message;
                        logResponse = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                    } // if else

                    Log.i("CardSync", logResponse);
                    LogUtil.writeToLogFile(SyncService.this, logResponse + "\n");

                    // -6 is the fallback status. Error code 200, 404, 422 and 500 reset it to 1
                    // later, so processing of the contact carries on.
                    mSyncStatus = -6;
                    if (response.isSuccessful() && response.body() != null) {
                        // errorCode is the code inside the response body. It is checked only after
                        // the HTTP status succeeded.
                        if (response.body().errorCode == 200) {
                            if (response.body() != null) {
                                mContentData = response.body().data;
                            } else {
                                mIsSyncingPerfect = false;
                            } // if else
                        } else {
                            switch (response.body().errorCode) {
                                // These codes restart the app and set the static mIsDestroy, so
                                // image downloads are skipped for this contact.
                                case 401:
                                case 469:
                                case 485:
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    MainActivity.restartApp(SyncService.this);
                                    mSyncStatus = -1;
                                    break;
                                // Not found leaves mContentData null. The images are then cleared
                                // further down and the contact is treated as finished.
                                case 404:
                                    //--
                                    // A 404 does not mark the synchronization as imperfect.
                                    //--
                                    mSyncStatus = 1;
                                    mIsNotFound = true;
                                    // Don't set mErrorInfo for this case.
                                    break;
                                // The error is kept in mErrorInfo and, once the task ends, stored
                                // in the sync table and added to mSyncErrorContactInfoList.
                                case 422:
                                case 500:
                                    mIsSyncingPerfect = false;
                                    mSyncStatus = 1;

                                    mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_CLIENT", response.body().errorCode, message);
                                    break;
                                case 423:
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    mSyncStatus = -7;
                                    break;
                                // 431 does not set mIsDestroy, unlike the other fatal codes. It
                                // only changes the status.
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
                                default:
                                    mIsSyncingPerfect = false;
                                    mSyncStatus = -12;
                                    break;
                            } // switch (response.body().errorCode)
                        } // if else (response.body().errorCode == 200)
                    } else {
                        // Reached on a non-2xx HTTP status or an empty body.
                        mIsSyncingPerfect = false;
                        mSyncStatus = -6;
                    } // if else (response.isSuccessful() && response.body() != null)

                    mIsWaitingResponse = false;
                } // onResponse(Call<ContactInfoExVoBasicResponseResult> call, Response<ContactInfoExVoBasicResponseResult> response)

                @Override
                public void onFailure(Call<ContactInfoExVoBasicResponseResult> call, Throwable t) {
                    String message = t.getMessage();
                    String logResponse =
                            String.format(Locale.US, "onFailure: [%s] [%s]", t, message) + "\n" +
                            addNetworkInfos(mActivity);

                    Log.i("CardSync", logResponse);
                    LogUtil.writeToLogFile(SyncService.this, logResponse + "\n");

                    // -11 marks a transport failure, as opposed to a server error code.
                    mSyncStatus = -11;
                    mIsSyncingPerfect = false;

                    mIsWaitingResponse = false;
                } // onFailure(Call<ContactInfoExVoBasicResponseResult> call, Throwable t)
            });

            // Retrofit's enqueue returns at once and delivers the callback on another thread, so
            // this background thread polls every millisecond until a callback clears
            // mIsWaitingResponse. If neither callback ever runs, the task never gets past this
            // loop.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            } // while (mIsWaitingResponse)

            boolean isUnsyncedAction = false;
            // mContentData is non-null only when error code 200 came with data.
            if (mContentData != null) {
                Card mCard = DBManager.mCard;
                // If the card is not stored locally, nothing is saved and no broadcast is sent,
                // but the contact still counts as finished.
                if (Card.queryCardExist(value[0], Global.DEFAULT_UUID.ALL)) {
                    Sync mSync1 = DBManager.mSync;
                    mSyncEntry = Sync.querySyncContact(value[0]);
                    if (mSyncEntry == null) {
                        mSyncEntry = new SyncEntry();
                    } // if (mSyncEntry == null)
                    // Content is rewritten when either tag is missing or the two differ, so a
                    // first sync with no stored ETag always rewrites.
                    mToUpdateContent = !StringUtil.isValid(mSyncEntry.mETag) || !StringUtil.isValid(mContentData.contentSha1) || !mContentData.contentSha1.equals(mSyncEntry.mETag);

                    Card mCard1 = DBManager.mCard;
                    // When these two values are equal, a full content rewrite is forced even if
                    // the content tags agree.
                    if (Card.isUnVerifiedCard(value[0]) == mContentData.beCorrected) {
                        mToUpdateContent = true;
                    } // if (Card.isUnVerifiedCard(value[0]) == mContentData.beCorrected)

                    mToUpdateCategory = !StringUtil.isValid(mSyncEntry.mCategoryETag) || !StringUtil.isValid(mContentData.categorySha1) || !mContentData.categorySha1.equals(mSyncEntry.mCategoryETag);
                    mToUpdateSharedAccount = !StringUtil.isValid(mSyncEntry.mSharedAccountETag) || !StringUtil.isValid(mContentData.accountscanviewSha1) || !mContentData.accountscanviewSha1.equals(mSyncEntry.mSharedAccountETag);

                    boolean isImageDeleted = false;
                    ArrayList<ContactimageInfo> imagesInfo = mContentData.images;
                    // A null image list skips every deletion and every image download. An empty
                    // list is different and deletes every local image, as shown below.
                    if (imagesInfo != null) {
                        boolean isNeedDeleteFontCardImage = true;
                        boolean isNeedDeleteRearCardImage = true;
                        boolean isNeedDeleteProfileImage = true;

                        String filePathOfFrontCardImage = ImageManager.getCardImagePath(value[0], true);
                        String filePathOfRearCardImage = ImageManager.getCardImagePath(value[0], false);
                        String filePathOfProfileImage = ImageManager.getProfileImagePath(value[0]);

                        for (ContactimageInfo imageInfo : imagesInfo) {
                            Log.d("CardSync", "imageInfo [" + imageInfo.type + "][" + imageInfo.sha1 + "]");

                            // A hash of "empty", in any case, is treated like a missing hash. The
                            // image then counts as absent on the server, its download flag stays
                            // false and its file is marked for deletion.
                            boolean isSha1Valid = StringUtil.isValid(imageInfo.sha1) && !imageInfo.sha1.equalsIgnoreCase("empty");
                            switch (imageInfo.type) {
                                case "FRONT":
                                {
                                    boolean isFrontImageExist = FileUtil.isFileExists(filePathOfFrontCardImage);
                                    if (isSha1Valid) {
                                        // A download is needed when the local file is missing, no
                                        // tag is stored, or the stored tag differs. For example, a
                                        // stored "a1" against a server "b2" gives true.
                                        mToUpdateFrontImage = !isFrontImageExist || !StringUtil.isValid(mSyncEntry.mFrontETag) || !imageInfo.sha1.equals(mSyncEntry.mFrontETag);
                                        isNeedDeleteFontCardImage = false;
                                    }
                                    // The tag is overwritten even when it is invalid or "empty".
                                    // It reaches the database only if the save step calls
                                    // updateSyncContact.
                                    mSyncEntry.mFrontETag = imageInfo.sha1;
                                    // false means this side still has to be downloaded. When the
                                    // hash is invalid, the update flag keeps its false default, so
                                    // the side counts as done.
                                    mIsFrontImageSuccess = !mToUpdateFrontImage;
                                    break;
                                }
                                case "REAR":
                                {
                                    boolean isRearImageExist = FileUtil.isFileExists(filePathOfRearCardImage);
                                    if (isSha1Valid) {
                                        mToUpdateRearImage = !isRearImageExist || !StringUtil.isValid(mSyncEntry.mRearETag) || !imageInfo.sha1.equals(mSyncEntry.mRearETag);
                                        isNeedDeleteRearCardImage = false;
                                    }
                                    mSyncEntry.mRearETag = imageInfo.sha1;
                                    mIsRearImageSuccess = !mToUpdateRearImage;
                                    break;
                                }
                                case "LOGO":
                                {
                                    boolean isProfileImageExist = FileUtil.isFileExists(filePathOfProfileImage);
                                    if (isSha1Valid) {
                                        mToUpdateProfile = !isProfileImageExist || !StringUtil.isValid(mSyncEntry.mPhotoETag) || !imageInfo.sha1.equals(mSyncEntry.mPhotoETag);
                                        isNeedDeleteProfileImage = false;
                                    } // if (isSha1Valid)
                                    mSyncEntry.mPhotoETag = imageInfo.sha1;
                                    mIsProfileSuccess = !mToUpdateProfile;
                                    break;
                                }
                            } // switch (imageInfo.type)
                        } // for (ContactimageInfo imageInfo : imagesInfo)

                        // The front file is deleted only when the rear is deleted too. If the
                        // server lists a valid FRONT only, the rear file goes and the front stays.
                        // If it lists a valid REAR only, neither card file is deleted. If the list
                        // is empty, all three files are deleted.
                        if (isNeedDeleteRearCardImage) {
                            FileUtil.deleteFile(filePathOfRearCardImage);
                            if (isNeedDeleteFontCardImage) {
                                FileUtil.deleteFile(filePathOfFrontCardImage);
                            } // if (isNeedDeleteFontCardImage)
                            isImageDeleted = true;
                        } // if (isNeedDeleteRearCardImage)

                        if (isNeedDeleteProfileImage) {
                            FileUtil.deleteFile(filePathOfProfileImage);
                            isImageDeleted = true;
                        } // if (isNeedDeleteProfileImage)

                        Log.d("CardSync", "ToUpdate: [" + mToUpdateContent + "][" + mToUpdateCategory + "]["
                                + mToUpdateSharedAccount + "][" + mToUpdateFrontImage + "]["
                                + mToUpdateRearImage + "][" + mToUpdateProfile + "]");
                    } // if (imagesInfo != null)

                    // If anything changed, the model is built from the server data. Otherwise the
                    // stored card is reloaded, so the save step can still rewrite it unchanged.
                    if (isImageDeleted
                            || mToUpdateContent || mToUpdateCategory || mToUpdateSharedAccount
                            || mToUpdateFrontImage || mToUpdateRearImage || mToUpdateProfile) {
                        // this.mCard is the CardModel field. The local mCard declared above is a
                        // Card handle and shadows the field inside this block.
                        this.mCard = SyncUtil.convertToCardModel(SyncService.this, mContentData);
                    } else {
                        Card mCard2 = DBManager.mCard;
                        this.mCard = Card.queryCompletedCard(SyncService.this, value[0]);
                    } // if else (isImageDeleted
                          //       || mToUpdateContent || mToUpdateCategory || mToUpdateSharedAccount
                          //       || mToUpdateFrontImage || mToUpdateRearImage || mToUpdateProfile)

                    mSyncEntry.mStatus                  = 0;
                    // The entry is marked settled, and its times and tags are taken from the
                    // server so the next run compares against them.
                    mSyncEntry.mAction                  = 0;
                    mSyncEntry.mServerStatus            = 0;
                    mSyncEntry.mLocalID                 = value[0];
                    mSyncEntry.mDisplayModifiedTime     = mContentData.modifyTimeForDisplay;
                    mSyncEntry.mSyncModifiedTime        = mContentData.syncModifyTime;
                    mSyncEntry.mETag                    = mContentData.contentSha1;
                    mSyncEntry.mSharedAccountETag       = mContentData.accountscanviewSha1;
                    mSyncEntry.mCategoryETag            = mContentData.categorySha1;
                } else {
                    isUnsyncedAction = true;
                } // if else (Card.queryCardExist(value[0], Global.DEFAULT_UUID.ALL))
                // Any content from the server resets the status to 1 here. Image steps may still
                // change it afterwards.
                mSyncStatus = 1;
            } else {
                // Not found is the only content failure that leaves mIsSyncingPerfect untouched.
                if (!mIsNotFound) {
                    // A 404 does not mark the synchronization as imperfect.
                    mIsSyncingPerfect = false;
                } // if (!mIsNotFound)
            } // if else (mContentData != null)

            //=============
            // Front Image
            //=============
            if (!isUnsyncedAction && !mIsDestroy && mSyncEntry != null && mCard != null && !mIsFrontImageSuccess) {
                // The image steps form a chain. Rear runs only after front succeeds, and profile
                // runs only after both succeed, so a failed front leaves rear and profile pending
                // and the contact unfinished.
                mImageData = null;

                // The id comes from the model, which is built from server data or loaded locally,
                // not from value[0].
                final String filePathOfFrontCardImage = ImageManager.getCardImagePath(mCard.mID, true);
                mIsWaitingResponse = true;

                Call<MessageResponseResult> call2 =
                        RestClient.getApiContactPrivate().get_contact_image_base64(
                                userToken,
                                mCard.mID,
                                "FRONT");
                call2.enqueue(new retrofit2.Callback<MessageResponseResult>() {
                    @Override
                    public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                        String message;
                        String logResponse;
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());

                            message = "";
                            logResponse = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), message);
                        } else {
                            message = response.body().message;
                            logResponse = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                        } // if else

                        Log.i("CardSync", logResponse);
                        LogUtil.writeToLogFile(SyncService.this, logResponse + "\n");

                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().errorCode == 200) {
                                if (response.body() != null) {
                                    mImageData = response.body().data;
                                } // if (response.body() != null)
                            } else {
                                // Any non-200 code keeps this side pending. With 404 the contact
                                // is still unfinished, and that clears mIsSyncingPerfect at the
                                // end.
                                mIsFrontImageSuccess = false;

                                switch (response.body().errorCode) {
                                    case 401:
                                    case 469:
                                    case 485:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        MainActivity.restartApp(SyncService.this);
                                        mSyncStatus = -1;
                                        break;
                                    case 404:
                                        //--
                                        // A 404 does not mark the synchronization as imperfect.
                                        //--
                                        break;
                                    case 422:
                                    case 500:
                                        mIsSyncingPerfect = false;
                                        mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_CLIENT", response.body().errorCode, message);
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
                                    default:
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -12;
                                        break;
                                } // switch (response.body().errorCode)
                            } // if else (response.body().errorCode == 200)
                        } else {
                            mIsSyncingPerfect = false;
                            mSyncStatus = -12;
                        } // if else (response.isSuccessful() && response.body() != null)

                        mIsWaitingResponse = false;
                    } // onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response)

                    @Override
                    public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                        String message = t.getMessage();
                        String logResponse =
                                String.format(Locale.US, "onFailure: [%s] [%s]", t, message) + "\n" +
                                        addNetworkInfos(mActivity);

                        Log.i("CardSync", logResponse);
                        LogUtil.writeToLogFile(SyncService.this, logResponse + "\n");

                        mSyncStatus = -11;
                        mIsSyncingPerfect = false;

                        mIsWaitingResponse = false;
                    } // onFailure(Call<MessageResponseResult> call, Throwable t)
                });

                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                } // while (mIsWaitingResponse)

                // mImageData stays null on any non-200 code or failure. In that case the success
                // flag keeps the false value set before the call.
                if (mImageData != null) {
                    byte[] data = Base64.decode(mImageData, Base64.DEFAULT);
                    if (data != null && data.length > 0) {
                        // The old file is removed before writing. If the write then fails, the
                        // file is gone and the side stays failed, so the next sync sees the file
                        // missing and downloads it again.
                        FileUtil.deleteFile(filePathOfFrontCardImage);

                        try {
                            FileUtil.writeBytesToFile(filePathOfFrontCardImage, data);
                            FileUtil.copyFileForResize(filePathOfFrontCardImage);
                            mIsFrontImageSuccess = true;
                            // This is set only when the front is actually downloaded in this run.
                            // If only the rear is downloaded the value becomes 2, and if nothing
                            // is downloaded it stays 0.
                            mNumberOfCardSide = 1;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } // try catch
                    } else {
                        // Empty decoded data counts as a failed download of this side.
                        mIsFrontImageSuccess = false;
                    } // if else(data != null && data.length > 0)
                } // if (mImageData != null)
            } // if (!isUnsyncedAction && !mIsDestroy && mSyncEntry != null && mCard != null && !mIsFrontImageSuccess)

            //============
            // Rear Image
            //============
            if (!isUnsyncedAction && !mIsDestroy && mSyncEntry != null && mCard != null && mIsFrontImageSuccess && !mIsRearImageSuccess) {
                mImageData = null;

                final String filePathOfRearCardImage = ImageManager.getCardImagePath(mCard.mID, false);
                mIsWaitingResponse = true;

                Call<MessageResponseResult> call3 =
                        RestClient.getApiContactPrivate().get_contact_image_base64(
                                userToken,
                                mCard.mID,
                                "REAR");
                call3.enqueue(new retrofit2.Callback<MessageResponseResult>() {
                    @Override
                    public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                        String message;
                        String logResponse;
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());

                            message = "";
                            logResponse = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), message);
                        } else {
                            message = response.body().message;
                            logResponse = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                        } // if else

                        Log.i("CardSync", logResponse);
                        LogUtil.writeToLogFile(SyncService.this, logResponse + "\n");

                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().errorCode == 200) {
                                if (response.body() != null) {
                                    mImageData = response.body().data;
                                } // if (response.body() != null)
                            } else {
                                mIsRearImageSuccess = false;
                                
                                switch (response.body().errorCode) {
                                    case 401:
                                    case 469:
                                    case 485:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        MainActivity.restartApp(SyncService.this);
                                        mSyncStatus = -1;
                                        break;
                                    case 404:
                                        //--
                                        // A 404 does not mark the synchronization as imperfect.
                                        //--
                                        break;
                                    case 422:
                                    case 500:
                                        mIsSyncingPerfect = false;
                                        mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_CLIENT", response.body().errorCode, message);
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
                                    default:
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -12;
                                        break;
                                } // switch (response.body().errorCode)
                            } // if else (response.body().errorCode == 200)
                        } else {
                            mIsSyncingPerfect = false;
                            mSyncStatus = -12;
                        } // if else (response.isSuccessful() && response.body() != null)

                        mIsWaitingResponse = false;
                    } // onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response)

                    @Override
                    public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                        String message = t.getMessage();
                        String logResponse =
                                String.format(Locale.US, "onFailure: [%s] [%s]", t, message) + "\n" +
                                        addNetworkInfos(mActivity);

                        Log.i("CardSync", logResponse);
                        LogUtil.writeToLogFile(SyncService.this, logResponse + "\n");

                        mSyncStatus = -11;
                        mIsSyncingPerfect = false;

                        mIsWaitingResponse = false;
                    } // onFailure(Call<MessageResponseResult> call, Throwable t)
                });

                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                } // while(mIsWaitingResponse)

                if (mImageData != null) {
                    byte[] data = Base64.decode(mImageData, Base64.DEFAULT);
                    if (data != null && data.length > 0) {
                        FileUtil.deleteFile(filePathOfRearCardImage);

                        try {
                            FileUtil.writeBytesToFile(filePathOfRearCardImage, data);
                            FileUtil.copyFileForResize(filePathOfRearCardImage);
                            mIsRearImageSuccess = true;
                            mNumberOfCardSide = 2;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } // try catch
                    } else {
                        mIsRearImageSuccess = false;
                    } // if else(data != null && data.length > 0)
                } // if (mImageData != null)
            } // if (!isUnsyncedAction && !mIsDestroy && mSyncEntry != null && mCard != null && mIsFrontImageSuccess && !mIsRearImageSuccess)


            //=================
            // Profile Picture
            //=================
            if (!isUnsyncedAction && !mIsDestroy && mSyncEntry != null && mCard != null && mIsFrontImageSuccess && mIsRearImageSuccess && !mIsProfileSuccess) {
                mImageData = null;

                final String filePathOfPhotoImage = ImageManager.getProfileImagePath(mCard.mID);
                mIsWaitingResponse = true;

                Call<MessageResponseResult> call4 =
                        RestClient.getApiContactPrivate().get_contact_image_base64(
                                userToken,
                                mCard.mID,
                                "LOGO");
                call4.enqueue(new retrofit2.Callback<MessageResponseResult>() {
                    @Override
                    public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                        String message;
                        String logResponse;
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());

                            message = "";
                            logResponse = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), message);
                        } else {
                            message = response.body().message;
                            logResponse = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                        } // if else

                        Log.i("CardSync", logResponse);
                        LogUtil.writeToLogFile(SyncService.this, logResponse + "\n");

                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().errorCode == 200) {
                                if (response.body() != null) {
                                    mImageData = response.body().data;
                                } // if (response.body() != null)
                            } else {
                                mIsProfileSuccess = false;
                                
                                switch (response.body().errorCode) {
                                    case 401:
                                    case 469:
                                    case 485:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        MainActivity.restartApp(SyncService.this);
                                        mSyncStatus = -1;
                                        break;
                                    case 404:
                                        //--
                                        // A 404 does not mark the synchronization as imperfect.
                                        //--
                                        break;
                                    case 422:
                                    case 500:
                                        mIsSyncingPerfect = false;
                                        mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_CLIENT", response.body().errorCode, message);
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
                                    default:
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -12;
                                        break;
                                } // switch (response.body().errorCode)
                            } // if else (response.body().errorCode == 200)
                        } else {
                            mIsSyncingPerfect = false;
                            mSyncStatus = -12;
                        } // if else (response.isSuccessful() && response.body() != null)

                        mIsWaitingResponse = false;
                    } // onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response)

                    @Override
                    public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                        String message = t.getMessage();
                        String logResponse =
                                String.format(Locale.US, "onFailure: [%s] [%s]", t, message) + "\n" +
                                        addNetworkInfos(mActivity);

                        Log.i("CardSync", logResponse);
                        LogUtil.writeToLogFile(SyncService.this, logResponse + "\n");

                        mSyncStatus = -11;
                        mIsSyncingPerfect = false;

                        mIsWaitingResponse = false;
                    } // onFailure(Call<MessageResponseResult> call, Throwable t)
                });

                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                } // while (mIsWaitingResponse)

                if (mImageData != null) {
                    byte[] data = Base64.decode(mImageData, Base64.DEFAULT);
                    if (data != null && data.length > 0) {
                        FileUtil.deleteFile(filePathOfPhotoImage);

                        try {
                            FileUtil.writeBytesToFile(filePathOfPhotoImage, data);
                            FileUtil.copyFileForResize(filePathOfPhotoImage);
                            mIsProfileSuccess = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } // try catch
                    } else {
                        mIsProfileSuccess = false;
                    } // if else(data != null && data.length > 0)

                } // if (mImageData != null)
            } // if (!isUnsyncedAction && !mIsDestroy && mSyncEntry != null && mCard != null && mIsFrontImageSuccess && mIsRearImageSuccess && !mIsProfileSuccess)


            //----------------------------------------------------
            // Save the downloaded contact in one transaction
            //----------------------------------------------------
            boolean isSyncFinished = isUnsyncedAction;
            if (!isUnsyncedAction) {
                // This local Card shadows the mCard field inside the if block, so this.mCard is
                // used below. After the block closes, mCard means the field again.
                Card mCard = DBManager.mCard;
                SQLiteDatabase db = Card.openDatabase(SyncService.this);
                db.beginTransaction();
                try {
                    // If any part is missing or any image side is still pending, nothing is
                    // written and the contact counts as unfinished. The transaction is still
                    // marked successful, but it holds no changes.
                    if (mSyncEntry == null || this.mCard == null || !mIsFrontImageSuccess || !mIsRearImageSuccess || !mIsProfileSuccess) {
                        isSyncFinished = false;
                    } else {
                        Sync mSync1 = DBManager.mSync;
                        SyncEntry syncEntryForCheck = Sync.querySyncContact(value[0]);
                        // The card is replaced only when both modified times exist and match,
                        // ignoring case. Missing or differing times, including a contact with no
                        // sync row before the download, skip the write but still count as
                        // finished.
                        if (syncEntryBeforeGetContent != null && StringUtil.isValid(syncEntryBeforeGetContent.mSyncModifiedTime)
                                && syncEntryForCheck != null && StringUtil.isValid(syncEntryForCheck.mSyncModifiedTime)
                                && syncEntryBeforeGetContent.mSyncModifiedTime.compareToIgnoreCase(syncEntryForCheck.mSyncModifiedTime) == 0) {
                            Card mCard2 = DBManager.mCard;
                            // Delete and save run inside the open transaction. An exception skips
                            // setTransactionSuccessful, so endTransaction rolls back whatever ran
                            // on db.
                            Card.deleteCompletedCard(value[0]);
                            Sync mSync2 = DBManager.mSync;
                            long mID = Sync.saveSyncFieldToDatabase(getApplicationContext(), this.mCard, mNumberOfCardSide);
                            // A negative id means the row was not saved.
                            isSyncFinished = mID >= 0;
                            if (isSyncFinished) {
                                Sync mSync3 = DBManager.mSync;
                                isSyncFinished = Sync.updateSyncContact(mSyncEntry) >= 0;
                                if (syncEntryBeforeGetContent != null && syncEntryForCheck != null) {
                                    Log.i("CardSync", String.format(Locale.US, "Skip action: [beforeTime: %s] != [afterTime: %s]", syncEntryBeforeGetContent.mSyncModifiedTime, syncEntryForCheck.mSyncModifiedTime));
                                } else {
                                    Log.i("CardSync", "Skip action");
                                } // if else
                            } // if (isSyncFinished)
                        } else {
                            // Nothing is saved when the modified times are missing or differ.
                            isSyncFinished = true;
                        } // if else
                    } // if else
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                } // try catch finally
            } // if (!isUnsyncedAction)

            //------------------------------------------------------
            // Delete the card images when get a 404 status
            //------------------------------------------------------
            if (mIsNotFound) {
                ImageManager.deleteCardAllImage(value[0]);
                isSyncFinished = true;
            } // if (mIsNotFound)

            // The broadcast lists one modified id so listeners can refresh. It needs mActivity to
            // be non-null.
            if (isSyncFinished) {
                if (!isUnsyncedAction) {
                    String[] cardModifiedIdList = new String[1];
                    // mCard here is the CardModel field again. Its mID is preferred, and the
                    // requested id is the fallback when no model was built.
                    if (mCard != null) {
                        cardModifiedIdList[0] = mCard.mID;
                    } else {
                        cardModifiedIdList[0] = value[0];
                    } // if else (mCard != null)
                    Intent saveCardBroadcast = new Intent();
                    saveCardBroadcast.setPackage(mActivity.getPackageName());
                    saveCardBroadcast.setAction("com.zenvetia.wct.update");
                    saveCardBroadcast.putExtra("com.zenvetia.wct.card_modified", cardModifiedIdList);
                    sendBroadcast(saveCardBroadcast);
                } // if (!isUnsyncedAction)
            } else {
                // Any unfinished contact, including one with a pending image side, marks the whole
                // sync as imperfect.
                mIsSyncingPerfect = false;
            } // if else (isSyncFinished)

            Log.i("CardSync", "DownloadUpdateTask END: [" + mSyncEntry + "][" + mCard + "]["
                    + mIsFrontImageSuccess + "][" + mIsRearImageSuccess + "]["
                    + mIsProfileSuccess + "][" + isSyncFinished + "]");

            // The counter advances once per contact, whether the sync succeeded or not.
            ++mIndexOfContactAction;

            // mSyncErrorContactInfoList must be assigned before a task reaches this point, because
            // it starts out null.
            if (mErrorInfo != null) {
                LogUtil.writeToLogFileBySync(mActivity, "3 mGuid=" + mErrorInfo.mGuid
                        + "mErrorCode=" + mErrorInfo.mErrorCode
                        + "mDateTime=" + mErrorInfo.mDateTime
                        + "mMessage=" + mErrorInfo.mMessage + "\n");

                Sync mSync1 = DBManager.mSync;
                Sync.updateSyncError(mErrorInfo.mGuid, mErrorInfo.mErrorCode,
                        mErrorInfo.mDateTime, mErrorInfo.mMessage);
                mSyncErrorContactInfoList.add(mErrorInfo);

            }

            return null;
        } // doInBackground(String... value)

        @Override
        protected void onPostExecute(String result) {
            // This runs on the main thread after doInBackground on every outcome, and passes
            // control back to the service.
            restContact();
            super.onPostExecute(result);
        }
    } // private class

    /**
     * This declares the same per-contact state as the update task, but its image success flags
     * start false instead of true.
     */
    private class DownloadInsertTask extends AsyncTask<String, Void, String> {
        private SyncErrorContactInfo mErrorInfo;
        private SyncEntry mSyncEntry;
        private CardModel mCard;
        private ContactInfoExVo mContentData;
        private boolean mIsFrontImageSuccess;
        private boolean mIsRearImageSuccess;
        private boolean mIsProfileSuccess;
        private boolean mIsNotFound                 = false;
        private String mImageData;
        private int mNumberOfCardSide;
        private boolean mIsWaitingResponse;

    } // private class

}
