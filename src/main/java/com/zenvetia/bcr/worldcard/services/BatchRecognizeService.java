/*
 * Runs queued business-card images through native recognition in the background for a bound client
 * and stores the results as cards. A client calls startRecognize on the binder, which launches one
 * RecognizerTask on the shared AsyncTask pool. The task repeatedly pulls pending batch entries
 * from the database and may enhance each side's image. It passes each image to the recognition
 * kernel, parses the kernel text into a CardModel, inserts the card and marks the entry with a
 * status. A small flag file holding the current card id brackets each card, so a card still
 * flagged when the loop next checks has its batch entry removed. The four boolean fields are the
 * state shared between the binder methods and the task, and progress goes out through
 * package-scoped broadcasts and a notifyAll on a signal object held by the main activity.
 */
package com.zenvetia.bcr.worldcard.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.aidl.IRecognize;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.retrofit.models.AccountInfoLess;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class BatchRecognizeService extends Service
{
    /**
     * Package signing certificates, read once in onCreate; the first entry's character form is
     * passed to every recognition call, so recognition relies on onCreate having filled it.
     */
    private Signature[] mSignature = null;
    /**
     * Application data directory with a trailing separator, handed to the native kernel as bytes.
     */
    private String mDBPath = "";
    /**
     * True from startRecognize until the task's loop ends or stopRecognize is called; it keeps a
     * second start from launching another run.
     */
    private boolean mIsRunning = false;
    /**
     * Stop request read by the task before each card and at the top of each outer pass; the task
     * clears it when it exits on it.
     */
    private boolean mIsStop = false;
    /**
     * True while a RecognizerTask exists, from BatchRecognizeThread.run until onPostExecute; this
     * is what isRecognize reports.
     */
    private boolean mIsRecognizing = false;
    /**
     * When true, the per-card and end-of-queue broadcasts are suppressed; set by stopRecognize and
     * cleared by each startRecognize.
     */
    private boolean mIsDestroy = false;

    /**
     * Name of the marker file in the data directory that holds the id of the card currently being
     * processed.
     */
    private static final String BATCH_FLAG_FILE = "wcm_batch.txt";

    public BatchRecognizeService()
    {

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The certificates are looked up only when not already loaded; on a lookup failure the
        // stack trace is printed and the field stays null.
        if (mSignature == null)
        {
            try
            {
                mSignature = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        mDBPath = getApplicationInfo().dataDir + File.separator;
    }

    /**
     * Every bind gets the same binder instance, so all clients share one set of run flags and one
     * lazily created runnable.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Start requests are only delegated; recognition is driven through the binder, not through
     * intent extras.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Binder exposed to clients; its methods run on whichever thread delivers the call and only
     * change the shared flags or start the task.
     */
    private IRecognize.Stub mBinder = new IRecognize.Stub()
    {
        // Created on the first startRecognize and reused for later starts.
        BatchRecognizeThread mThread = null;
        @Override
        public void startRecognize() throws RemoteException
        {
            Log.d("Batch", "IRecognize startRecognize mIsRunning=" + mIsRunning);

            if (mThread == null)
            {
                mThread = new BatchRecognizeThread();
            }
            mIsDestroy = false;

            // A start while a run is already in progress only clears mIsDestroy; otherwise the
            // stop request is reset before the run begins.
            if (!mIsRunning)
            {
                mIsStop = false;
                mIsRunning = true;
                // run is invoked directly on the calling thread; it returns quickly because it
                // only hands the work to an AsyncTask.
                mThread.run();
            }


        }

        // Does not interrupt the task: the task notices mIsStop before its next card or at its
        // next outer pass, so the card being processed finishes first. Passing true also
        // suppresses further broadcasts.
        @Override
        public void stopRecognize(boolean isDestroy) throws RemoteException
        {
            mIsDestroy = isDestroy;
            mIsStop = true;
            mIsRunning = false;
        }

        // Reports mIsRecognizing rather than mIsRunning, so it stays true after a stop until the
        // task's onPostExecute has run.
        @Override
        public boolean isRecognize() throws RemoteException
        {
            return mIsRecognizing;
        }
    };


    /**
     * Starts at most one RecognizerTask at a time, using mIsRecognizing as the guard; a call while
     * a task exists does nothing.
     */
    public class BatchRecognizeThread implements Runnable
    {

        @Override
        public void run()
        {
            if (!mIsRecognizing)
            {
                mIsRecognizing = true;
                RecognizerTask task = new RecognizerTask();
                // THREAD_POOL_EXECUTOR lets this task run beside other AsyncTasks instead of
                // waiting behind them in the serial default executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Background loop that drains the batch queue; it ends when the queue is empty or a stop is
     * requested, and its completion hook clears mIsRecognizing and wakes waiters on
     * MainActivity.mBatchSignal.
     */
    public class RecognizerTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // Two kernel result buffers of 1024 chars each, one per card side; they are reused for
            // every card and zeroed before each one.
            char[][] array = (char[][]) Array.newInstance(char.class, 2, 1024);

            // Becomes true once any non-empty queue was seen in this run, which decides whether
            // the final broadcast reports 0 or -1.
            boolean isIntent = false;
            ArrayList<BatchModel> menu = null;

            while (true)
            {
                // Exit on a stop request and clear it so the next run is not cancelled at once.
                if (mIsStop)
                {
                    mIsStop = false;
                    break;
                }

                // A flag file present here was written for a card whose processing did not reach
                // deleteFlag, so that card's batch entry is deleted before the file is removed.
                if(checkFlag())
                {
                    String flagcardId = readFlag();
                    if(flagcardId != null)
                    {
                        DBManager.mBatch.deleteBatchCard(flagcardId);
                    }

                    deleteFlag();
                }

                // The queue is reloaded only after the previous batch was fully walked and
                // cleared, which picks up cards added while the last batch ran.
                if ((menu == null) || (menu.size() == 0))
                {
                    menu = DBManager.mBatch.queryBatchCardCount(BatchRecognizeService.this);
                }

                if ((menu != null) && (menu.size() > 0))
                {
                    isIntent = true;
                    // Count of cards left in this batch, decremented after each card and sent as
                    // the progress figure; for a batch of 3 the broadcasts carry 2, 1 and 0.
                    int size = menu.size();
                    for (BatchModel menuData : menu)
                    {
                        Log.i("ZenveTia", "BatchRecognize Start CardID=" + menuData.mCardID);
                        Log.i("ZenveTia", "BatchRecognize mIsStop=" + mIsStop);
                        // On a stop the marker is removed and the loop breaks; the batch list is
                        // then cleared and the outer loop exits at its own stop check.
                        if (mIsStop)
                        {
                            deleteFlag();
                            break;
                        }

                        int raw_isJpeg = 0;
                        int rtn_code = 0;
                        boolean isSuccess = true;
                        byte angle;
                        int front_count = 0;
                        int rear_count = 0;
                        // index of the next kernel result buffer
                        int index = 0;
                        boolean bIsEnhance;

                        // The marker file must be written before a card is touched; if writing it
                        // fails the card is given status 2 and skipped.
                        if (generateFlag(menuData.mCardID))
                        {
                            if ((menuData.mInfos != null) && (menuData.mInfos.size() > 0))
                            {
                                for (int i = 0; i < array.length; ++i)
                                {
                                    // Without this, text left from the previous card would be
                                    // parsed into this one.
                                    Arrays.fill(array[i], 0, array[i].length, (char) 0);
                                }

                                // Longest pixel side of the front (slot 0) and rear (slot 1)
                                // image, later passed to the parser with each side's text.
                                int[] cardSize = new int[2];

                                for (ModelInfo menuInfo : menuData.mInfos)
                                {
                                    // Only the first entry for each side is processed and later
                                    // entries with the same side are skipped, so at most two
                                    // result buffers are filled per card.
                                    boolean bIsFront = (menuInfo.mCardSide == 0);
                                    if (bIsFront)
                                    {
                                        if (front_count != 0)
                                        {
                                            continue;
                                        }
                                        front_count++;
                                    }
                                    else
                                    {
                                        if (rear_count != 0)
                                        {
                                            continue;
                                        }
                                        rear_count++;
                                    }

                                    // Angle in quarter turns; for example 270 degrees gives 3 and
                                    // 90 gives 1.
                                    angle = (byte) (menuInfo.mAngle / 90);

                                    // Path of this side's color image, which becomes the stored
                                    // card image.
                                    String rgbResultCardImagePath = ImageManager.getCardImagePath(menuData.mCardID, bIsFront);
                                    // For the front, a temporary loaded image, if present,
                                    // replaces the stored card image, and the old thumbnail is
                                    // dropped first.
                                    if(menuInfo.mCardSide == 0)
                                    {
                                        String imagePath = ImageManager.getTempLoadImagePath(menuData.mCardID);
                                        if (FileUtil.isFileExists(imagePath))
                                        {
                                            // delete previous thumbnail
                                            ImageManager.deleteThumbnail(menuData.mCardID);
                                            // copy new image
                                            FileUtil.copyFileForResize(imagePath, rgbResultCardImagePath);
                                        }
                                    }

                                    // Path of an intermediate bitmap; it is the preferred
                                    // recognition input and is deleted once this side is done.
                                    String bitmapResultCardImagePath = ImageManager.getCardBitmapPath(menuData.mCardID, bIsFront);

                                    //image auto process
                                    if (menuData.mImageSource == 1)
                                    {
                                        // For image source 1 the color image bytes are
                                        // auto-processed natively, given both the bitmap path and
                                        // the color image path.
                                        byte[] rgbData = FileUtil.readBytesFromFile(rgbResultCardImagePath);
                                        if (rgbData != null)
                                        {
                                            final int resultArraySize = 8;
                                            int[] ImagePro_result  = new int[resultArraySize];
                                            final byte flag_Show_Msg_Box = 1;

                                            for(int j=0; j < resultArraySize; j++)
                                            {
                                                ImagePro_result[j] = -1;
                                            }

                                            JNISDK_ENHANCE.AutoImageProcess(
                                                    rgbData,
                                                    menuInfo.mZoomSize,
                                                    menuInfo.mImageProcessType,
                                                    ImagePro_result,
                                                    bitmapResultCardImagePath.getBytes(),
                                                    rgbResultCardImagePath.getBytes(),
                                                    flag_Show_Msg_Box);

                                        }
                                        else
                                        {
                                            // A missing color image gives the card status 2, but
                                            // the loop still goes on to read whatever file this
                                            // side has.
                                            DBManager.mBatch.updateBatchCard(menuData.mCardID, 2);
                                        }
                                    }

                                    //begin recognition
                                    byte[] raw = FileUtil.readBytesFromFile(bitmapResultCardImagePath);
                                    // Reset per side: 0 means raw holds the intermediate bitmap, 1
                                    // means it holds the color JPEG read as a fallback.
                                    raw_isJpeg = 0;

                                    // When the bitmap file is absent or empty, the color image is
                                    // used instead.
                                    if (raw == null || raw.length == 0)
                                    {
                                        raw_isJpeg = 1;
                                        raw = FileUtil.readBytesFromFile(rgbResultCardImagePath);
                                    }

                                    if (raw != null)
                                    {
                                        // Only the image bounds are needed; for a 1280x720 image
                                        // the stored size is 1280.
                                        BitmapFactory.Options options = BitmapUtil.getSizeOptions(raw);
                                        Log.d("ZenveTia", "getSizeOptions: [" + options.outWidth + "," + options.outHeight + "]");
                                        int width = options.outWidth;
                                        int height = options.outHeight;

                                        if (bIsFront)
                                        {
                                            cardSize[0] = Math.max(width, height);
                                        }
                                        else
                                        {
                                            cardSize[1] = Math.max(width, height);
                                        }

                                        // Image sources 1 and 2 count as enhanced; for them the
                                        // angle sent to the kernel becomes -1 instead of the
                                        // quarter-turn count.
                                        if (menuData.mImageSource == 1 ||
                                            menuData.mImageSource == 2)
                                        {
                                            bIsEnhance = true;
                                        }
                                        else
                                        {
                                            bIsEnhance = false;
                                        }

                                        if (bIsEnhance)
                                        {
                                            angle = -1;
                                        }
                                        Log.d("ZenveTia", "Batch Understanding_BizCard_Batch isJpeg=" + raw_isJpeg);
                                        Log.d("ZenveTia", "Batch Understanding_BizCard_Batch raw.length=" + raw.length);
                                        LogUtil.writeToLogFile(getApplicationContext(), "Understanding_BizCard_Batch=" + mIsStop + "\n");
                                        // Result text for this side goes into the next free
                                        // buffer, so the first processed entry fills array[0] and
                                        // the second array[1]; a negative return marks the card as
                                        // failed.
                                        rtn_code = JNISDK.Understanding_BizCard_Batch(mDBPath.getBytes(), raw, raw_isJpeg, menuInfo.mZoomSize, array[index++], angle,
                                                (byte) menuInfo.mRecogLang, (byte) menuData.mTransLang, mSignature[0].toCharsString().getBytes());
                                        Log.d("ZenveTia", "Batch rtn_code = " + rtn_code);

                                        // For enhanced images a positive return value is passed on
                                        // to the JPEG rotation of the color image, which uses the
                                        // same path as source and target.
                                        if (bIsEnhance && (rtn_code > 0))
                                        {
                                            Log.d("ZenveTia", "Batch JpegFileRotation start");
                                            JNISDK.JpegFileRotation(rgbResultCardImagePath.getBytes(), rtn_code, rgbResultCardImagePath.getBytes());
                                            Log.d("ZenveTia", "Batch JpegFileRotation end");
                                        }

                                        FileUtil.copyFileForResize(rgbResultCardImagePath);

                                        if (rtn_code < 0)
                                        {
                                            isSuccess = false;
                                        }
                                    }
                                    else
                                    {
                                        // No readable image for this side marks the whole card as
                                        // failed.
                                        isSuccess = false;
                                    }

                                    // The intermediate bitmap is removed after each side, whether
                                    // recognition ran or not.
                                    FileUtil.deleteFile(bitmapResultCardImagePath);
                                }

                                Log.d("ZenveTia", "Batch isSuccess = " + isSuccess);
                                //insert to db
                                ParserUtil.PARSER_PARAM param = new ParserUtil.PARSER_PARAM();
                                // Parser settings shared by both sides; mCardSide and mRecogLang
                                // are overwritten per side below.
                                param.mUILanguage = VersionManager.getUILanguage(BatchRecognizeService.this);
                                param.mCardType = 0;

                                param.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(BatchRecognizeService.this);
                                param.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(BatchRecognizeService.this);

                                // The card reuses the batch entry's id, and the current user is
                                // recorded as creator, owner and editor.
                                CardModel model = new CardModel();
                                model.mID = menuData.mCardID;
                                model.mCreatorGuid = AppPreferenceManager.getInstance().getUserGUID(BatchRecognizeService.this);
                                model.mCreatorName = AppPreferenceManager.getInstance().getUserName(BatchRecognizeService.this);
                                model.mOwnerGuid = model.mCreatorGuid;
                                model.mOwnerName = model.mCreatorName;
                                model.mEditorGuid = model.mCreatorGuid;
                                model.mEditorName = model.mCreatorName;
                                // One timestamp string serves as created, modified and recognized
                                // time, so the three always match.
                                model.mCreatedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS");
                                model.mModifiedTime = model.mCreatedTime;
                                model.mRecognizedTime = model.mCreatedTime;

                                // Every new card gets the unverified category in addition to its
                                // group.
                                CategoryModel unverified = new CategoryModel();
                                unverified.mGUID = Global.DEFAULT_UUID.UNVERIFIED;
                                model.mGroups.add(unverified);

                                LogUtil.writeToLogFile(BatchRecognizeService.this, "insertCompletedCard CardID=" + menuData.mCardID + "\n");
                                // Cards with exactly two entries are parsed as front plus rear and
                                // inserted here; one entry uses the next branch, and any other
                                // count inserts nothing but still gets a status update.
                                if (menuData.mInfos.size() == 2)
                                {
                                    model.mFrontRecognizedLang = String.valueOf(menuData.mInfos.get(0).mRecogLang);
                                    model.mRearRecognizedLang = String.valueOf(menuData.mInfos.get(1).mRecogLang);

                                    // Entry i is parsed from buffer i, with entry 0 taken as the
                                    // front and entry 1 as the rear, together with that side's
                                    // longest pixel length.
                                    for (int i = 0; i < menuData.mInfos.size(); ++i)
                                    {
                                        int value = 0;

                                        if (i == 0)
                                        {
                                            param.mCardSide = 0;
                                            value = cardSize[0];
                                        }
                                        else
                                        {
                                            param.mCardSide = 1;
                                            value = cardSize[1];
                                        }
                                        param.mRecogLang = (byte) menuData.mInfos.get(i).mRecogLang;
                                        ParserUtil.parseKernelResult(BatchRecognizeService.this, model, array[i], param, value);
                                    }

                                    // Run only in the two-side branch, after both sides' text has
                                    // been parsed into the same model.
                                    CardModelManager.filterEmptyOrDuplicateFields(model.mNormalizedFields);
                                    // A group id that no longer exists falls back to ALL, and ALL
                                    // is stored as the unfiled category rather than as a group of
                                    // its own.
                                    if(!DBManager.mCategory.queryCategoryExist(menuData.mGroupID))
                                    {
                                        menuData.mGroupID = Global.DEFAULT_UUID.ALL;
                                    }

                                    if (menuData.mGroupID.equals(Global.DEFAULT_UUID.ALL))
                                    {
                                        CategoryModel unfiled = new CategoryModel();
                                        unfiled.mGUID = Global.DEFAULT_UUID.UNFILED;
                                        model.mGroups.add(unfiled);
                                    }
                                    else
                                    {
                                        CategoryModel cm = new CategoryModel();
                                        cm.mGUID = menuData.mGroupID;
                                        model.mGroups.add(cm);
                                    }

                                    {
                                        // Add Be Shared Account List
                                        model.mBeSharedAccountList = new ArrayList<>();
                                        // Each valid guid from preferences adds the first known
                                        // account with the same guid, and guids with no match are
                                        // dropped; a null set leaves the list empty.
                                        Set<String> hasBeenSharedGuids = AppPreferenceManager.getInstance().getShareAccountGuid(BatchRecognizeService.this);
                                        if(hasBeenSharedGuids != null)
                                        {
                                            String[] guidArray = hasBeenSharedGuids.toArray(new String[hasBeenSharedGuids.size()]);
                                            ArrayList<AccountInfoLess> infoLessArrayList = DBManager.mCard.queryAllOtherAccount(true);
                                            if (infoLessArrayList != null && infoLessArrayList.size() > 0)
                                            {
                                                for (String guid : guidArray)
                                                {
                                                    if (StringUtil.isValid(guid))
                                                    {
                                                        for (AccountInfoLess aInfoLess : infoLessArrayList)
                                                        {
                                                            if (aInfoLess != null && StringUtil.isValid(aInfoLess.guid))
                                                            {
                                                                if (guid.equals(aInfoLess.guid))
                                                                {
                                                                    model.mBeSharedAccountList.add(aInfoLess);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Card row, batch record and sync contact are written in that
                                    // order, all keyed by the same card id.
                                    DBManager.mCard.insertCompletedCard(BatchRecognizeService.this, model, true, false, false);
                                    DBManager.mBatch.insertBatchCard(model);
                                    DBManager.mSync.insertContact(model.mID, model.mModifiedTime);
                                }
                                else if (menuData.mInfos.size() == 1)
                                {
                                    // One-side card: the single entry is parsed as the front,
                                    // using buffer 0 and the front size.
                                    model.mFrontRecognizedLang = String.valueOf(menuData.mInfos.get(0).mRecogLang);
                                    param.mCardSide = 0;
                                    param.mRecogLang = (byte) menuData.mInfos.get(0).mRecogLang;
                                    ParserUtil.parseKernelResult(BatchRecognizeService.this, model, array[0], param, cardSize[0]);

                                    // Same group fallback as the two-side branch.
                                    if(!DBManager.mCategory.queryCategoryExist(menuData.mGroupID))
                                    {
                                        menuData.mGroupID = Global.DEFAULT_UUID.ALL;
                                    }

                                    if (menuData.mGroupID.equals(Global.DEFAULT_UUID.ALL))
                                    {
                                        CategoryModel unfiled = new CategoryModel();
                                        unfiled.mGUID = Global.DEFAULT_UUID.UNFILED;
                                        model.mGroups.add(unfiled);
                                    }
                                    else
                                    {
                                        CategoryModel cm = new CategoryModel();
                                        cm.mGUID = menuData.mGroupID;
                                        model.mGroups.add(cm);
                                    }

                                    model.mBeSharedAccountList = new ArrayList<>();
                                    // Same shared-account matching as the two-side branch.
                                    Set<String> hasBeenSharedGuids = AppPreferenceManager.getInstance().getShareAccountGuid(BatchRecognizeService.this);
                                    if(hasBeenSharedGuids != null)
                                    {
                                        String[] guidArray = hasBeenSharedGuids.toArray(new String[hasBeenSharedGuids.size()]);
                                        ArrayList<AccountInfoLess> infoLessArrayList = DBManager.mCard.queryAllOtherAccount(true);
                                        if (infoLessArrayList != null && infoLessArrayList.size() > 0)
                                        {
                                            for (String guid : guidArray)
                                            {
                                                if (StringUtil.isValid(guid))
                                                {
                                                    for (AccountInfoLess aInfoLess : infoLessArrayList)
                                                    {
                                                        if (aInfoLess != null && StringUtil.isValid(aInfoLess.guid))
                                                        {
                                                            if (guid.equals(aInfoLess.guid))
                                                            {
                                                                model.mBeSharedAccountList.add(aInfoLess);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // insert front card
                                    DBManager.mCard.insertCompletedCard(BatchRecognizeService.this, model, true, true, false);
                                    // The only difference from the two-side insert is the second
                                    // boolean passed to insertCompletedCard.
                                    DBManager.mBatch.insertBatchCard(model);
                                    DBManager.mSync.insertContact(model.mID, model.mModifiedTime);
                                }

                                LogUtil.writeToLogFile(BatchRecognizeService.this, "updateBatchCard CardID=" + menuData.mCardID + "\n");
                                // Status 1 follows a card with no failed side and 2 one with a
                                // failure; a card with a failed side is still stored and only
                                // flagged here.
                                if (isSuccess)
                                {
                                    DBManager.mBatch.updateBatchCard(menuData.mCardID, 1);
                                }
                                else
                                {
                                    DBManager.mBatch.updateBatchCard(menuData.mCardID, 2);
                                }
                                // The temporary loaded image is no longer needed once the card is
                                // stored.
                                FileUtil.deleteFile(ImageManager.getTempLoadImagePath(menuData.mCardID));
                            }
                            // The marker is cleared only after the database writes, so a card
                            // whose processing stops before this point is caught by the flag check
                            // at the top of a later pass.
                            deleteFlag();
                        }
                        else
                        {
                            // No marker could be written, so this card is marked failed without
                            // any recognition.
                            DBManager.mBatch.updateBatchCard(menuData.mCardID, 2);
                        }

                        --size;
                        Log.d("ZenveTia", "Batch sendBroadcast = " + menuData.mCardID);

                        /// send broadcast when a card is under processing
                        if (!mIsDestroy)
                        {
                            // send broadcast
                            Intent intent = new Intent();
                            // The broadcast is limited to this app's package and carries the card
                            // id and the number of cards still left in this batch.
                            intent.setPackage(getPackageName());
                            intent.setAction("com.zenvetia.wct.update");
                            intent.putExtra("com.zenvetia.wct.card_id", menuData.mCardID);
                            intent.putExtra("com.zenvetia.wct.card_number", size);
                            sendBroadcast(intent);
                        }

                        LogUtil.writeToLogFile(BatchRecognizeService.this, "BatchRecognize End CardID=" + menuData.mCardID + "\n");
                        Log.i("ZenveTia", "BatchRecognize End CardID=" + menuData.mCardID);
                    }

                    // Clearing the list makes the next outer pass query the database again.
                    menu.clear();
                }
                else
                {
                    //queryBatchCardCount is empty
                    if (!mIsDestroy)
                    {
                        // update view
                        Intent intent = new Intent();
                        intent.setPackage(getPackageName());
                        intent.setAction("com.zenvetia.wct.update");
                        // Queue empty: a broadcast with an empty card id reports 0 when this run
                        // processed cards and -1 when the queue was empty from the start; the loop
                        // then ends.
                        intent.putExtra("com.zenvetia.wct.card_id", "");

                        if (isIntent)
                        {
                            intent.putExtra("com.zenvetia.wct.card_number", 0);
                        }
                        else
                        {
                            intent.putExtra("com.zenvetia.wct.card_number", -1);
                        }

                        sendBroadcast(intent);
                    }
                    break;
                }

            }

            // Reached on both exits, so a later startRecognize can begin a new run.
            mIsRunning = false;

            LogUtil.writeToLogFile(BatchRecognizeService.this, "RecognizerTask doInBackground End\n");
            return null;
        }

        /**
         * Runs on the main thread after the loop: it clears mIsRecognizing so a new task may
         * start, then wakes every thread waiting on the main activity's signal object.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            mIsRecognizing = false;

            synchronized (MainActivity.mBatchSignal)
            {
                Log.i("ZenveTia", "ServiceThread mSingal.notifyAll()");
                LogUtil.writeToLogFile(BatchRecognizeService.this, "mSingal.notifyAll()\n");
                MainActivity.mBatchSignal.notifyAll();
            }
        }

    }

    /**
     * Overwrites the marker file with the card id in the platform default charset; it returns
     * false only when opening or writing throws.
     */
    private boolean generateFlag(String cardId)
    {
        try
        {
            String filepath = getApplicationInfo().dataDir + File.separator + BATCH_FLAG_FILE;
            File folder = new File(filepath);
            FileOutputStream fos = new FileOutputStream(folder);
            DataOutputStream dos = new DataOutputStream(fos);
            dos.write(cardId.getBytes());
            dos.close();
            fos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();

            return false;
        }
        return true;
    }

    /**
     * Existence check only; the content is read separately by readFlag.
     */
    private boolean checkFlag()
    {
        String filepath = getApplicationInfo().dataDir + File.separator + BATCH_FLAG_FILE;
        File f = new File(filepath);
        return f.exists();
    }

    /**
     * Deleting is skipped when the file is absent, and a failed delete is ignored.
     */
    private void deleteFlag()
    {
        String filepath = getApplicationInfo().dataDir + File.separator + BATCH_FLAG_FILE;
        File f = new File(filepath);
        if (f.exists())
        {
            f.delete();
        }
    }

    /**
     * Returns the card id stored in the flag file, or null when there is no flag file or reading fails.
     */
    private String readFlag()
    {
        String cardId = null;
        try
        {
            String filepath = getApplicationInfo().dataDir + File.separator + BATCH_FLAG_FILE;
            File folder = new File(filepath);
            if(folder.exists())
            {
                FileInputStream fis = new FileInputStream(folder);
                BufferedInputStream bis = new BufferedInputStream(fis);
                DataInputStream dis = new DataInputStream(bis);
                // The buffer is sized from the file length, so readFully reads the whole marker;
                // the bytes are decoded with the default charset, the same one generateFlag used
                // to encode them.
                byte[] buf = new byte[(int) folder.length()];
                dis.readFully(buf);
                cardId = new String(buf);
                dis.close();
                bis.close();
                fis.close();
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return cardId;
    }
}
