/*
 * Synchronizes the local card database and image files with a server account, one contact at a
 * time, inside an Android bound service that keeps its bookkeeping in static fields. A run starts
 * in doSync and passes two token checks, CheckBeforeSync and then SyncTask. A chain of setup tasks
 * then reports to mSyncHandler and ends with a server-built list of ContactCompareAction entries.
 * restContact walks that list through mIndexOfContactAction: mContactSyncHandler either settles an
 * entry at once or starts an upload, download, delete or uncheck task, and the loop resumes when
 * that task finishes. The outcome is carried by the integer mSyncStatus, the flags
 * mIsSyncingPerfect and mIsDestroy, and the count of sync-error rows, and is posted to two screen
 * handlers; a five-minute timer and up to ten consecutive automatic restarts start later runs.
 */
package com.zenvetia.bcr.worldcard.services;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.interfaces.setting.GetAllSettingTask;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.sync.SyncEntry;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.ContactCompareAction;
import com.zenvetia.retrofit.models.ContactSyncInfo;
import com.zenvetia.retrofit.models.SyncErrorContactInfo;
import com.zenvetia.retrofit.task.GetCategoryListTask;
import com.zenvetia.retrofit.task.GetCustomFieldsTask;
import com.zenvetia.retrofit.task.GetIsNeedFullSyncTask;
import com.zenvetia.retrofit.task.StartSyncTask;
import java.util.ArrayList;
import java.util.Locale;
import android.content.Context;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.retrofit.models.ContactInfoExVo;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Base64;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.ContactimageInfo;
import com.zenvetia.retrofit.results.ContactInfoExVoBasicResponseResult;
import com.zenvetia.retrofit.results.MessageResponseResult;
import java.io.IOException;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;
import com.zenvetia.retrofit.models.ContactUpdateCheckVo;
import com.zenvetia.retrofit.models.ContactUpdateVo;
import com.zenvetia.retrofit.results.ContactProfileResponseResult;
import com.zenvetia.retrofit.results.UpdateCheckContactResponseResult;
import java.io.File;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.retrofit.models.ContactCreationWithImageVo;
import com.zenvetia.retrofit.results.BooleanResponseResult;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.OtherAccountListTask;
import com.zenvetia.retrofit.models.ContactCheckVo;
import com.zenvetia.retrofit.results.UpdateActionResponseResult;

/**
 * Bound service that runs a sync as a chain of async tasks reporting back to mSyncHandler. State
 * is static so activities can read it without a binding. Each task's onPostExecute calls
 * restContact on the main thread.
 */
public class SyncService extends Service {

    /**
     * restContact posts this as msg.what to mSyncHandler when the action list ends with a positive
     * status, and that handler's matching case stores the record times and reports status 2. The
     * same switch uses the done-constants of the task classes as case labels. Java rejects
     * duplicate labels, so this value must stay different from all of them.
     */
    public static final int SYNC_EXECUTE_TASK_DONE = 8202;
    /**
     * Same text that DownloadUpdateTask compares image hashes against, ignoring case, to treat a
     * server image as absent. That comparison is written as a literal, so changing this value
     * alone changes nothing there.
     */
    public static final String SERVER_NO_IMAGE = "empty";

    /**
     * Status code of the current run, which reaches the screens as msg.what. It is 1 while contact
     * actions run, and that is the only value for which refreshPercentage sends progress. 3 is
     * announced during login, 0 is set at the start of each login stage, and 2 is set when a run
     * finished well or was stopped; negative values mean failures. restContact dispatches the next
     * action only while the status is positive. Each task that sends requests sets it to 1 first,
     * and the callbacks then overwrite it.
     */
    public static int mSyncStatus;

    // To record if the sync process is completely successful
    public static boolean mIsSyncingPerfect = true;

    /**
     * One of the four flags that make doSync refuse to start a run, together with the three page
     * flags below. onBind clears it.
     */
    public static boolean mIsSharingAccount = false;

    // To record the latest sync time of local device
    public static String mLocalContactLastRecTime = "";

    // To record the latest sync time of server
    public static String mServerContactLastRecTime = "";

    // To record the contact list of current client
    public static ArrayList<SyncEntry> mLocalContactEntryList;
    // To record the group list of current client
    public static ArrayList<SyncEntry> mLocalGroupEntryList;

    // Contacts of client those action field is not "DO_NOTHING"
    public static ArrayList<ContactSyncInfo> mClientContactActionList;

    // To record the list of the contacts to determine the action with server
    public static ArrayList<ContactCompareAction> mServerContactActionList;

    // Index of the contact action being executed
    private int mIndexOfContactAction;
    /**
     * Counts automatic restarts that restContact schedules after a failed run, each a doSync(true)
     * ten seconds later, and stops at 10. It goes back to 0 when an action is dispatched, when a
     * run reaches SYNC_EXECUTE_TASK_DONE, and when one of the listed error statuses is reported.
     * The limit therefore applies to consecutive failed runs.
     */
    private int mRetryTimes = 0;

    // Main Activity
    private static Handler mMainRefresher;
    // CardHolderList Activity
    private static Handler mCardHolderRefresher;

    /**
     * Set through setActivity by the bound client. The run uses it without null checks to clear
     * the keep-screen-on flag, to name the package of the update broadcasts and as the log context
     * of the error records, so setActivity must be called before doSync. SyncTask also proceeds
     * only while this activity is non-null and not finishing.
     */
    private Activity mActivity;
    /**
     * Read from preferences in onBind. When true, the step after the category list starts
     * StartSyncTask with both arguments true instead of asking the server whether a full sync is
     * needed. SYNC_EXECUTE_TASK_DONE clears it and stores false, so it stays set until a run
     * reaches that point.
     */
    public static boolean mToResetStartSync;

    // Record if switching to another page
    private static boolean mIsDestroy;
    /**
     * Guard against a second run. doSync sets it before the login check and refuses to start while
     * it is true, and mPeriodicRunnable only reschedules while it is true. It is cleared at the
     * end of a run (SYNC_EXECUTE_TASK_DONE, the end of restContact, errorException, a failed
     * login, a stop), and also by onUnbind and onDestroy.
     */
    private static boolean mIsSyncing;

    // Periodic sync execution
    private Handler mPeriodicHandler = null;

    /**
     * Flag that asks for another pass, shared by the retry loops of UploadDeleteTask,
     * UploadUpdateTask and UploadInsertTask. A callback sets it on a busy-thread answer, and
     * UploadInsertTask also sets it when the server reports the GUID as already used. Only one
     * contact task runs at a time, because restContact starts the next one only after the previous
     * task has finished.
     */
    private boolean mIsRetry = true;
    /**
     * Attempt counter, from 0 to 9, for the same loops. The callbacks compare it with 9 to turn
     * the last busy answer into status -17 and to stop retrying.
     */
    private int mRetryIndex = 0;

    /**
     * onBind returns this binder every time; its getService hands the client this instance, which
     * the client needs for setActivity and doSync.
     */
    private final MyIBinder mIBinder = new MyIBinder();

    /**
     * Page flags set by other screens. While any of them is true, doSync does not start a run and
     * only re-arms or cancels the timer. onBind clears all three.
     */
    public static boolean mIsBackupRestorePage = false;
    public static boolean mIsImportPage = false;
    public static boolean mIsCompanyContactsPage = false;

    /**
     * Contacts the server refused during the current run. The StartSyncTask step creates the list
     * if needed and empties it before the first action, and the contact tasks append to it from
     * their pool threads. SYNC_EXECUTE_TASK_DONE only writes it to the sync log; the error table
     * decides the status.
     */
    private ArrayList<SyncErrorContactInfo> mSyncErrorContactInfoList;

    /**
     * Runnable to sync periodically
     */
    private Runnable mPeriodicRunnable = new Runnable() {
        // Fires on mPeriodicHandler five minutes after setAutoSync. Sync method 2 starts a run on
        // any connection and method 1 only on Wi-Fi; method 0 neither starts nor reschedules, so
        // the timer stops. When a run is already going, or the needed network is missing, the
        // runnable only schedules itself again. Example: method 1 with mobile data only gives
        // isWifiConnected false, so it reschedules for five minutes later.
        @Override
        public void run() {
            // The setting is read on every firing, so a change of the sync method takes effect at
            // the next tick without rescheduling anything.
            int syncMethod = AppPreferenceManager.getInstance().getSyncMethod(SyncService.this);
            String msg = "mPeriodicRunnable: [syncMethod = " + syncMethod + "] [mIsSyncing = " + mIsSyncing + "]";
            Log.i("ZenveTia", msg);
            LogUtil.writeToLogFile(getApplicationContext(), msg + "\n");

            if (!mIsSyncing) {
                boolean isConnected = NetworkUtil.isConnected(SyncService.this);
                boolean isWifiConnected = NetworkUtil.isWifiConnected(SyncService.this);
                msg = "mPeriodicRunnable: [isConnected = " + isConnected + "] [isWifiConnected = " + isWifiConnected + "]";
                Log.i("ZenveTia", msg);
                LogUtil.writeToLogFile(getApplicationContext(), msg + "\n");

                if ((syncMethod == 2 && isConnected) || (syncMethod == 1 && isWifiConnected)) {
                    Log.d("ZenveTia", "doSync[16]");
                    // doSync can still refuse because of mIsDestroy or a page flag. In that case
                    // doSync re-arms the timer itself when the method is not 0, so the periodic
                    // check is not lost.
                    doSync(true);
                } else if (syncMethod != 0) {
                    // Schedule next sync
                    setAutoSync();
                }
            } else if (syncMethod != 0) {
                // Schedule next sync
                setAutoSync();
            }
        }
    };

    // Handles the results of the sync steps
    private Handler mSyncHandler = new Handler() {
        // Runs on the main thread, because the handler is created with the service, and drives the
        // setup chain one message at a time. Any negative arg1 stops the chain through
        // errorException. Once mIsDestroy is set, every message, SYNC_EXECUTE_TASK_DONE included,
        // takes the stopped branch and ends the run with status 2 instead of going to the next
        // step.
        @Override
        public void handleMessage(Message msg) {
            // Every step result is logged with what, arg1, arg2 and the stop flag, which is how a
            // run can be followed in the log file.
            String message = String.format(Locale.US, "mSyncHandler: [%d] [%d] [%d] [%s]", msg.what, msg.arg1, msg.arg2, mIsDestroy);
            Log.i("ZenveTia", message);
            LogUtil.writeToLogFile(getApplicationContext(), message + "\n");

            // Checked before the switch, so a late task result after errorException or a fatal
            // server answer cannot start the next step. On this path the success bookkeeping is
            // skipped as well, and mActivity must still be set for the window flag.
            if (mIsDestroy) {
                mIsSyncing = false;
                mSyncStatus = 2;
                // Release lock
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // To make main activity update itself. ex: sync animation.
                if (mMainRefresher != null)
                    mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();

                // To make CardHolderList activity be able to sync
                if (mCardHolderRefresher != null)
                    mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
            } else {
                // Order of the steps at run time: OtherAccountListTask, GetAllSettingTask,
                // GetCustomFieldsTask, GetCategoryListTask, then GetIsNeedFullSyncTask (or
                // straight to StartSyncTask on a reset), StartSyncTask, and finally
                // SYNC_EXECUTE_TASK_DONE from restContact. The case order in the source is
                // different.
                switch (msg.what) {
                    // Get custom fields
                    case GetAllSettingTask.TASK_GET_SETTING_AUTO_SHARE_DONE:
                        // The settings step moves on without looking at arg1, unlike the other
                        // steps. Each step creates a fresh task, passes this handler so its result
                        // comes back here as the next message, and runs on AsyncTask's shared pool
                        // executor.
                        GetCustomFieldsTask getCustomFieldsTask = new GetCustomFieldsTask(SyncService.this, this);
                        getCustomFieldsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case GetCategoryListTask.EXECUTE_TASK_DONE:
                        if (msg.arg1 >= 0) {
                            // Progress points are fixed: 0% after login, 5% after custom fields,
                            // 10% here, and the contact loop then fills 25% to 100%. They reach
                            // the screens only while mSyncStatus is 1.
                            refreshPercentage(10f);

                            // The base time comes from preferences, and only a perfect run stores
                            // a new value there, so after a failed run the next one starts from
                            // the same point.
                            mServerContactLastRecTime = AppPreferenceManager.getInstance().getServerContactLastRecTime(SyncService.this);
                            // If switch to reset sync
                            if (mToResetStartSync) {
                                // A pending reset skips the full-sync question; StartSyncTask
                                // receives true for both of its arguments.
                                StartSyncTask startSyncTask = new StartSyncTask(SyncService.this, this);
                                startSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true, mToResetStartSync);
                            } else {
                                // Ask the server whether a full sync is needed
                                GetIsNeedFullSyncTask getIsNeedFullSyncTask = new GetIsNeedFullSyncTask(SyncService.this, this);
                                getIsNeedFullSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerContactLastRecTime);
                            }
                        } else
                            errorException(msg.arg1);
                        break;
                    // First step of the chain, started by SyncTask.onPostExecute. A non-negative
                    // result moves on to the settings download.
                    case OtherAccountListTask.EXECUTE_TASK_DONE:
                        if (msg.arg1 >= 0) {
                            // The settings task is configured through setInit instead of
                            // constructor arguments, but it still reports to this handler.
                            GetAllSettingTask getAllSettingTask = new GetAllSettingTask();
                            getAllSettingTask.setInit(SyncService.this, this);
                            getAllSettingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else
                            errorException(msg.arg1);
                        break;
                    case GetCustomFieldsTask.EXECUTE_TASK_DONE:
                        // Only a non-negative arg1 continues. The 5% mark is sent before the
                        // category list is requested.
                        if (msg.arg1 >= 0) {
                            refreshPercentage(5f);
                            GetCategoryListTask getContactTask = new GetCategoryListTask(SyncService.this, this);
                            getContactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else
                            errorException(msg.arg1);
                        break;
                    case StartSyncTask.EXECUTE_TASK_DONE:
                        // The action list is only logged when arg1 is non-negative. The contact
                        // loop starts either way, and restContact then decides from mSyncStatus
                        // and the list whether anything is dispatched.
                        if (msg.arg1 >= 0 && mServerContactActionList != null) {
                            logContactActionList(mServerContactActionList);
                        }

                        // The list object is reused across runs, so it is emptied here. The tasks
                        // add refused contacts to it without a null check, which relies on this
                        // creation step.
                        if (mSyncErrorContactInfoList == null) {
                            mSyncErrorContactInfoList = new ArrayList<>();
                        }
                        mSyncErrorContactInfoList.clear();

                        // Start to execute the contact actions from the first one
                        mIndexOfContactAction = 0;

                        // From here on, progress and the end of the run are decided in
                        // restContact; this handler only sees SYNC_EXECUTE_TASK_DONE again.
                        restContact();
                        break;
                    // Posted only when the action loop ended with a positive status. This case
                    // releases the keep-screen-on flag, resets the restart counter and re-arms the
                    // timer before it decides between success and failure.
                    case SYNC_EXECUTE_TASK_DONE:
                        mIsSyncing = false;
                        // Release lock
                        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        // The consecutive-restart count starts over because this run reached its
                        // end.
                        mRetryTimes = 0;

                        // The method is read again here, not taken from the start of the run, so
                        // the timer follows the current setting.
                        int syncMethod = AppPreferenceManager.getInstance().getSyncMethod(SyncService.this.getApplicationContext());
                        String msg2 = "restContact: [syncMethod = " + syncMethod + "]";
                        Log.i("ZenveTia", msg2);
                        LogUtil.writeToLogFileBySync(SyncService.this.getApplicationContext(), msg2 + "\n");
                        // With method 0 the timer stays off after the run.
                        if (syncMethod != 0) {
                            // Schedule next sync
                            setAutoSync();
                        }


                        Log.i("ZenveTia", "SYNC END: FINISH");
                        LogUtil.writeToLogFileBySync(SyncService.this.getApplicationContext(), "SYNC END: FINISH\n");

                        // Success needs both conditions. A run that was stopped or had any failure
                        // does not store the new record times, so the next run compares against
                        // the old ones.
                        if (!mIsDestroy && mIsSyncingPerfect) {
                            String successMsg = "======== SUCCESS ========\n" +
                                    "mServerContactLastRecTime=" + mServerContactLastRecTime + "\n";

                            Log.i("ZenveTia", successMsg);
                            LogUtil.writeToLogFileBySync(SyncService.this.getApplicationContext(), successMsg + "\n");

                            // The server record time goes to preferences, and the local time and
                            // the finish time go to settings rows. The error table is emptied
                            // because nothing failed in a perfect run.
                            AppPreferenceManager.getInstance().setServerContactLastRecTime(SyncService.this, mServerContactLastRecTime);
                            MySetting.updateData(105, mLocalContactLastRecTime);
                            MySetting.updateData(101, DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS"));
                            DBManager.mSync.deleteSyncErrorList();

                            // Status 2 is also what the stopped branch reports, so the screens see
                            // the same end code in both cases.
                            mSyncStatus = 2;
                        } else {
                            Log.i("ZenveTia", "======== FAILURE ========");
                            LogUtil.writeToLogFileBySync(SyncService.this.getApplicationContext(), "======== FAILURE ========\n");
                            // A non-negative status becomes -6, so the screens always receive a
                            // failure code on this branch.
                            if (mSyncStatus >= 0)
                                mSyncStatus = -6;
                            // Same rule as in restContact: -11 is reported as -2 when the device
                            // has no connection at this moment.
                            if (mSyncStatus == -11) {
                                if (!NetworkUtil.isConnected(SyncService.this)) {
                                    mSyncStatus = -2;
                                }
                            }
                        }

                        // Summary block in the sync log: the local and server record times, then
                        // one line per refused contact with its key, time, action, code and
                        // message.
                        Log.i("ZenveTia", "|                 ||                CATEGORY |                 CONTACT |");
                        LogUtil.writeToLogFileBySync(SyncService.this.getApplicationContext(), "|                 ||                CATEGORY |                 CONTACT |\n");
                        String msg3 = String.format("|  LOCAL REC TIME || %s |", mLocalContactLastRecTime);
                        Log.i("ZenveTia", msg3);
                        LogUtil.writeToLogFileBySync(SyncService.this.getApplicationContext(), msg3 + "\n");
                        String msg4 = String.format("| SERVER REC TIME || %s |", mServerContactLastRecTime);
                        Log.i("ZenveTia", msg4);
                        LogUtil.writeToLogFileBySync(SyncService.this.getApplicationContext(), msg4 + "\n");

                        String msg5;
                        if (mSyncErrorContactInfoList != null) {
                            for (SyncErrorContactInfo info: mSyncErrorContactInfoList) {
                                msg5 = String.format(Locale.US, "ErrorInfo: [%s] [%s] [%s] [%d] [%s]", info.mGuid, info.mDateTime, info.mUpdateAction, info.mErrorCode, info.mMessage);
                                Log.i("ZenveTia", msg5);
                                LogUtil.writeToLogFileBySync(SyncService.this.getApplicationContext(), msg5 + "\n");
                            }
                        }

                        // To make main activity update itself. ex: sync animation.
                        if (mMainRefresher != null)
                            mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();

                        // To make CardHolderList activity be able to sync
                        if (mCardHolderRefresher != null)
                            mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();

                        // Any run that gets here consumes the reset request, whether it succeeded
                        // or not, and the cleared value is stored so a later start does not repeat
                        // the reset.
                        mToResetStartSync = false;
                        AppPreferenceManager.getInstance().setIsResetSync(mActivity, mToResetStartSync);
                        break;
                    // arg1 equal to 1 makes StartSyncTask's first argument true, and any other
                    // non-negative value makes it false. The second argument is false because the
                    // reset case never reaches this step.
                    case GetIsNeedFullSyncTask.EXECUTE_TASK_DONE:
                        // if returned data is downloaded successfully
                        if (msg.arg1 >= 0) {
                            boolean isNeedFullSync = msg.arg1 == 1;
                            StartSyncTask startSyncTask = new StartSyncTask(SyncService.this, this);
                            startSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isNeedFullSync, false);
                        } else
                            errorException(msg.arg1);
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    // Executes one contact compare action
    private Handler mContactSyncHandler = new Handler() {
        // Receives one ContactCompareAction from restContact in msg.obj, on the main thread. It
        // either starts the task that handles the action or settles the action at once. A settled
        // action advances mIndexOfContactAction, sets status 1 and calls restContact, which queues
        // the next action as a new message; a started task does the advancing itself.
        @Override
        public void handleMessage(Message msg) {
            // Without a connection the action is not attempted. Status -2 makes the next
            // restContact call end the run instead of dispatching.
            if (!NetworkUtil.isConnected(mActivity)) {
                mSyncStatus = -2;
                restContact();
            } else {
                ContactCompareAction contactAction = (ContactCompareAction) msg.obj;
                SyncEntry syncEntry = Sync.querySyncContact(contactAction.contactGuid);
                // These are the actions that would overwrite or delete local data. Only they may
                // be skipped in favour of a newer local edit; server-side actions are never
                // skipped here.
                boolean isClientAction = contactAction.updateAction.equals("ADD_OR_UPDATE_CLIENT")
                        || contactAction.updateAction.equals("UPDATE_CLIENT")
                        || contactAction.updateAction.equals("DEL_CLIENT")
                        || contactAction.updateAction.equals("UNCHECK")
                        || contactAction.updateAction.equals("DO_NOTHING");
                // The local contact was changed after the server's action time
                boolean isLocalNewer = isClientAction && syncEntry != null && syncEntry.mAction != 0
                        && StringUtil.isValid(syncEntry.mSyncModifiedTime)
                        && StringUtil.isValid(contactAction.lastModifyTime)
                        && syncEntry.mSyncModifiedTime.compareToIgnoreCase(contactAction.lastModifyTime) > 0;
                Log.i("ZenveTia", "contactAction.updateAction=" + contactAction.updateAction);

                // The test needs a local row with a pending change (mAction not 0) and both times
                // present. It compares the times as strings, ignoring case, so it orders times
                // only while both sides use one fixed layout. With either time missing, nothing is
                // skipped.
                if (isClientAction && isLocalNewer) {
                    Log.i("ZenveTia", String.format(Locale.US, "Skip action: [currentTime: %s] > [startSyncTime: %s]",
                            syncEntry.mSyncModifiedTime, contactAction.lastModifyTime));
                    // The skipped action counts as done. Status 1 is set before restContact
                    // because restContact dispatches only while the status is positive.
                    mIndexOfContactAction++;
                    mSyncStatus = 1;
                    restContact();
                } else {
                    // Each branch that starts a task leaves the index alone; the task advances it
                    // and returns to restContact when it finishes.
                    switch (contactAction.updateAction) {
                        case "ADD_SERVER":
                            // Server-side actions always go to a task, which reads the local card
                            // and sync row itself on a pool thread.
                            new UploadInsertTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactAction.contactGuid);
                            break;
                        case "UPDATE_SERVER":
                            new UploadUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactAction.contactGuid);
                            break;
                        case "DEL_SERVER":
                            new UploadDeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactAction.contactGuid);
                            break;
                        case "UPDATE_CLIENT":
                        case "ADD_OR_UPDATE_CLIENT":
                            // Free space on the images path is checked before any download. If it
                            // fails, the action is counted, and status -9 ends the loop at the
                            // next restContact.
                            if (FileManager.checkAvailableStorageSize(FileManager.IMAGES_PATH)) {
                                // An existing local card is updated and a missing one is inserted,
                                // whichever of the two client action names the server sent.
                                if (Card.queryCardExist(contactAction.contactGuid, Global.DEFAULT_UUID.ALL)) {
                                    SyncEntry localEntry = Sync.querySyncContact(contactAction.contactGuid);
                                    // Equal sync times are taken to mean that the contents already
                                    // match, so the row's pending flags are cleared and no
                                    // download is made. Example: two time strings that differ only
                                    // in letter case still match, because compareToIgnoreCase
                                    // returns 0.
                                    if (localEntry != null && localEntry.mSyncModifiedTime != null
                                            && contactAction.lastModifyTime != null
                                            && localEntry.mSyncModifiedTime.compareToIgnoreCase(contactAction.lastModifyTime) == 0) {
                                        // Already in sync with the server
                                        String timeMsg = String.format(Locale.US, "Time matched: [%s]", localEntry.mSyncModifiedTime);
                                        Log.i("ZenveTia", timeMsg);
                                        LogUtil.writeToLogFile(SyncService.this, timeMsg + "\n");
                                        // Zero for mStatus, mAction and mServerStatus is what the
                                        // download tasks also write after saving a contact.
                                        localEntry.mStatus = 0;
                                        localEntry.mAction = 0;
                                        localEntry.mServerStatus = 0;
                                        Sync.updateSyncContact(localEntry);
                                        mIndexOfContactAction++;
                                        mSyncStatus = 1;
                                        restContact();
                                    } else {
                                        // The times differ or one is missing, so the full update
                                        // with hash comparison runs.
                                        new DownloadUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactAction.contactGuid);
                                    }
                                } else {
                                    new DownloadInsertTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactAction.contactGuid);
                                }
                            } else {
                                // Not enough storage for the card images
                                mIndexOfContactAction++;
                                // -9 is not positive, so the restContact call below ends the run
                                // instead of dispatching the next action.
                                mSyncStatus = -9;
                                restContact();
                            }
                            break;
                        case "DEL_CLIENT":
                            // If the card still exists, the delete runs as a task inside a
                            // database transaction. Otherwise the leftovers (images, sync row,
                            // error row) are removed here on the main thread without a
                            // transaction, and the loop continues.
                            if (Card.queryCardExist(contactAction.contactGuid, Global.DEFAULT_UUID.ALL)) {
                                new DownloadDeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactAction.contactGuid);
                            } else {
                                Card.deleteCompletedCard(contactAction.contactGuid);
                                deleteCardImage(contactAction.contactGuid);
                                Sync.deleteSyncContact(contactAction.contactGuid);
                                Sync.deleteSyncError(contactAction.contactGuid);
                                mIndexOfContactAction++;
                                mSyncStatus = 1;
                                restContact();
                            }
                            break;
                        case "UNCHECK":
                            // UnCheckTask may replace this entry's action name in the list and
                            // leave the index unchanged, so the same contact comes back here with
                            // its new action.
                            new UnCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactAction.contactGuid);
                            break;
                        default:
                            // DO_NOTHING and any unknown action land here. The row's pending flags
                            // are cleared if a row exists, and the loop moves on.
                            SyncEntry localEntry = Sync.querySyncContact(contactAction.contactGuid);
                            if (localEntry != null) {
                                localEntry.mStatus = 0;
                                localEntry.mAction = 0;
                                localEntry.mServerStatus = 0;
                                Sync.updateSyncContact(localEntry);
                            }
                            mIndexOfContactAction++;
                            mSyncStatus = 1;
                            restContact();
                            break;
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Receives the completion of the category refresh that restContact starts at the end of a
     * perfect run, and ignores it. Because that refresh reports here and not to mSyncHandler, it
     * cannot re-enter the setup chain at the GetCategoryListTask case.
     */
    private Handler mCategoryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * getService returns this running instance, so a bound client can call setActivity and doSync
     * directly.
     */
    public class MyIBinder extends Binder {
        public Service getService() {
            return SyncService.this;
        }
    }

    /**
     * Resets the static run state on every bind, because static fields outlive a service instance
     * within the process. mToResetStartSync is the one value read back from preferences. The
     * periodic handler is created here, so setAutoSync and removeAutoSync do nothing before the
     * first bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("ZenveTia", "SyncService onBind()");
        // A stop requested during an earlier binding does not carry over; the new binding starts
        // in the running state.
        mIsDestroy = false;

        mIsSyncing = false;
        mIsSyncingPerfect = true;
        mSyncStatus = 0;
        mLocalContactLastRecTime = "";
        mServerContactLastRecTime = "";
        mLocalGroupEntryList = null;
        mLocalContactEntryList = null;
        mClientContactActionList = null;
        mServerContactActionList = null;
        // A reset request that was stored but not yet carried out survives the rebind through
        // preferences.
        mToResetStartSync = AppPreferenceManager.getInstance().getIsResetSync(SyncService.this);
        mIsBackupRestorePage = false;
        mIsImportPage = false;
        mIsCompanyContactsPage = false;
        mIsSharingAccount = false;

        mPeriodicHandler = new Handler();

        return mIBinder;
    }

    /**
     * Clears mIsSyncing but cancels nothing: tasks that are already running keep going and still
     * report through the handlers.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("ZenveTia", "SyncService onUnbind()");
        mIsSyncing = false;
        // true will cause onRebind() to be called
        return false;
    }

    /**
     * Only clears mIsSyncing before the framework teardown runs.
     */
    @Override
    public void onDestroy() {
        Log.i("ZenveTia", "SyncService onDestroy()");
        mIsSyncing = false;
        super.onDestroy();
    }

    /**
     * used to determine is syncing or not
     *
     * @return a boolean indicating on the syncing status
     */
    public static boolean isSyncing() {
        // Reads the static flag, so callers need no binding. It turns true in doSync before the
        // login check has even started.
        return mIsSyncing;
    }

    /**
     * Must be called before doSync, because the run uses this activity for window flags, for the
     * package of the update broadcasts and for logging.
     */
    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public Activity getActivity() {
        return this.mActivity;
    }

    /**
     * Screens use this to stop a running sync. With true, restContact dispatches no further
     * action, mSyncHandler ends the run with status 2 on its next message, and the image downloads
     * are skipped. doSync refuses to start until the flag is set back to false; onBind also clears
     * it.
     */
    public static void setDestroy(boolean flag) {
        mIsDestroy = flag;
    }

    public static boolean isDestroy() {
        return mIsDestroy;
    }

    // To make activity main activity update itself. ex: sync animation.
    public static void setMainRefresher(Handler mMainRefresher) {
        // The handler receives status codes as msg.what and, while the status is 1, the progress
        // text in msg.obj. Passing null stops the updates, since the senders check for null before
        // posting.
        SyncService.mMainRefresher = mMainRefresher;
    }

    // To make activity CardHolderList activity update itself. ex: sync animation.
    public static void setCardHolderRefresher(Handler mRefresher) {
        // Receives the same status and progress messages as the main refresher.
        mCardHolderRefresher = mRefresher;
    }

    /**
     * First stage of a run: refreshes the token or logs in on a pool thread. On success it arms
     * the run (mIsSyncing, timer cancelled, status 0) and starts SyncTask. On failure it clears
     * mIsSyncing and, if asked to show errors, turns the login code into a screen status. A
     * failure always wakes the threads waiting on MainActivity.mSignal.
     */
    private class CheckBeforeSync extends AsyncTask<Void, Void, Integer> {
        private boolean mToShowErrorMessage;

        private CheckBeforeSync(boolean toShowErrorMessage) {
            this.mToShowErrorMessage = toShowErrorMessage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Status 3 is announced only for callers that passed true.
            if (mToShowErrorMessage) {
                mSyncStatus = 3;

                if (mMainRefresher != null) {
                    mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                }
                if (mCardHolderRefresher != null) {
                    mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                }
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // SyncTask repeats the same call. A negative result counts as failure and drives the
            // mapping in onPostExecute.
            return RestManager.refreshTokenOrLoginInApp(SyncService.this);
        }

        @Override
        protected void onPostExecute(Integer errCode) {
            String strLogMessage = String.format(Locale.US, "CheckBeforeSync: [%s][%d]", mToShowErrorMessage, errCode);
            Log.i("ZenveTia", strLogMessage);
            LogUtil.writeToLogFile(getApplicationContext(), strLogMessage + "\n");

            // The timer is cancelled while the run is active; SYNC_EXECUTE_TASK_DONE or a failed
            // SyncTask re-arms it.
            if (errCode >= 0) {
                mIsSyncing = true;

                // Stop the periodic sync while this sync is running
                removeAutoSync();

                mSyncStatus = 0;
                // SyncTask also runs on the pool and refreshes the token again before it starts
                // the setup chain.
                new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mIsSyncing = false;

                // Login codes become screen statuses: -1 to -3, -25 to -18, -26 to -19, -95 to
                // -21, -97 to -20, and any code not listed to -6. Without the show-errors flag
                // nothing is posted.
                if (mToShowErrorMessage) {
                    switch (errCode) {
                        case -7:
                        case -2: {
                            mSyncStatus = -11;
                            if (mMainRefresher != null) {
                                mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                            }
                            if (mCardHolderRefresher != null) {
                                mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                            }
                        }
                        default:
                        case -1: {
                            if (errCode == -1) {
                                mSyncStatus = -3;
                                if (mMainRefresher != null) {
                                    mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                                }
                                if (mCardHolderRefresher != null) {
                                    mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                                }
                                break;
                            }

                            mSyncStatus = -6;
                            if (mMainRefresher != null) {
                                mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                            }
                            if (mCardHolderRefresher != null) {
                                mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                            }
                            break;
                        }
                        case -25: {
                            mSyncStatus = -18;
                            if (mMainRefresher != null) {
                                mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                            }
                            if (mCardHolderRefresher != null) {
                                mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                            }
                            break;
                        }
                        case -26: {
                            mSyncStatus = -19;
                            if (mMainRefresher != null) {
                                mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                            }
                            if (mCardHolderRefresher != null) {
                                mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                            }
                            break;
                        }
                        case -95: {
                            mSyncStatus = -21;
                            if (mMainRefresher != null) {
                                mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                            }
                            if (mCardHolderRefresher != null) {
                                mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                            }
                            break;
                        }
                        case -97: {
                            mSyncStatus = -20;
                            if (mMainRefresher != null) {
                                mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                            }
                            if (mCardHolderRefresher != null) {
                                mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                            }
                            break;
                        }
                    }
                }
                // Only the failure path notifies here. On success the run goes on to SyncTask,
                // which notifies only if its own token refresh fails.
                synchronized (MainActivity.mSignal) {
                    MainActivity.mSignal.notifyAll();
                }
            }
            super.onPostExecute(errCode);
        }
    }

    /**
     * Entry point for starting a run. It starts only when no run is active, the service is not
     * stopped, and none of the three page flags or the sharing flag is set; mIsSyncing is set
     * before the task starts, so a second call is refused. A refused call keeps the timer in line
     * with the stored method: method 0 cancels it, and any other value re-arms it.
     */
    public void doSync(boolean toShowErrorMessage) {
        String strLogMessage = String.format(Locale.US, "doSync: [%s][%s][%s][%s][%s]",
                mIsSyncing, mIsBackupRestorePage, mIsImportPage, mIsCompanyContactsPage, mIsSharingAccount);
        Log.i("ZenveTia", strLogMessage);
        LogUtil.writeToLogFile(getApplicationContext(), strLogMessage + "\n");

        if (!mIsSyncing && !mIsDestroy && !mIsBackupRestorePage && !mIsImportPage && !mIsCompanyContactsPage && !mIsSharingAccount) {
            mIsSyncing = true;
            MainActivity.mIsForcedStopSync = false;

            // The network work happens in CheckBeforeSync on a pool thread; doSync itself returns
            // at once.
            new CheckBeforeSync(toShowErrorMessage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (AppPreferenceManager.getInstance().getSyncMethod(this) == 0) {
                removeAutoSync();
            } else {
                setAutoSync();
            }
        }
    }

    /**
     * Removing the callback first keeps at most one pending mPeriodicRunnable, so repeated calls
     * push the next check back instead of stacking runs. 300000 ms is five minutes. Before onBind
     * the handler is null and nothing is scheduled.
     */
    public void setAutoSync() {
        String strLogMessage = String.format(Locale.US, "setAutoSync: [%s][%s]", mIsSyncing, mPeriodicHandler);
        Log.i("ZenveTia", strLogMessage);
        LogUtil.writeToLogFile(getApplicationContext(), strLogMessage + "\n");

        if (mPeriodicHandler != null) {
            mPeriodicHandler.removeCallbacks(mPeriodicRunnable);
            mPeriodicHandler.postDelayed(mPeriodicRunnable, 300000L);
        }
    }

    /**
     * Cancels the pending periodic check; it does nothing before onBind, because the handler is
     * still null.
     */
    public void removeAutoSync() {
        String strLogMessage = String.format(Locale.US, "removeAutoSync: [%s]", mPeriodicHandler);
        Log.i("ZenveTia", strLogMessage);
        LogUtil.writeToLogFile(getApplicationContext(), strLogMessage + "\n");

        if (mPeriodicHandler != null) {
            mPeriodicHandler.removeCallbacks(mPeriodicRunnable);
        }
    }

    /**
     * Ends the run after a failed setup step. Codes map as follows: -2 and -7 to -11, -3 to -1,
     * -25 to -18, -26 to -19, -95 to -21, and any other code to -12. Example: GetCustomFieldsTask
     * reporting -3 leaves the screens showing -1. mActivity must be set, because the window flag
     * is cleared without a check.
     */
    private void errorException(int errCode) {
        switch (errCode) {
            case -2: {
                mSyncStatus = -11;
                break;
            }
            case -3: {
                mSyncStatus = -1;
                break;
            }
            case -25: {
                mSyncStatus = -18;
                break;
            }
            case -26: {
                mSyncStatus = -19;
                break;
            }
            case -7: {
                mSyncStatus = -11;
                break;
            }
            case -95: {
                mSyncStatus = -21;
                break;
            }
            default: {
                mSyncStatus = -12;
                break;
            }
        }

        // After these lines every later step stops: restContact will not dispatch, and
        // mSyncHandler takes its stopped branch.
        mIsSyncingPerfect = false;
        mIsDestroy = true;
        mIsSyncing = false;
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mMainRefresher != null) {
            mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
        }
        if (mCardHolderRefresher != null) {
            mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
        }
    }

    /**
     * Called on the main thread after setup and after each contact action. It reports progress
     * first. It then either hands the entry at mIndexOfContactAction to mContactSyncHandler, or
     * decides the final status when the list is done, the status is not positive or the run was
     * stopped. A positive final status goes on as SYNC_EXECUTE_TASK_DONE; other statuses go
     * straight to the screens, and some lead to an automatic doSync(true) ten seconds later.
     */
    private void restContact() {
        if (mServerContactActionList != null && mServerContactActionList.size() > 0) {
            // The contact actions fill the remaining 75% of the progress
            float fPercentage = 25.0f + (mIndexOfContactAction * 75.0f / mServerContactActionList.size());
            refreshPercentage(fPercentage);
        }
        // All four conditions must hold for a dispatch. A non-positive status left by the last
        // task, a stop, or the end of the list all lead to the final part below.
        if (!mIsDestroy && mSyncStatus > 0 && mServerContactActionList != null && mIndexOfContactAction < mServerContactActionList.size()) {
            // Reaching an action resets the restart counter, so the limit of ten counts only runs
            // that failed before any action was reached.
            mRetryTimes = 0;

            ContactCompareAction action = mServerContactActionList.get(mIndexOfContactAction);

            String strLogMessage = String.format(Locale.US, "restContact: [%s][%d][%s][%s]",
                                                    mIsSyncingPerfect, mSyncStatus, action.contactGuid, action.updateAction);
            Log.i("ZenveTia", strLogMessage);
            LogUtil.writeToLogFile(this, strLogMessage + "\n");

            // The contact's old error row is removed before the attempt. Together with the table
            // being cleared when the run starts, the error count at the end covers only refusals
            // from this run.
            Sync.deleteSyncError(action.contactGuid);
            // The action goes through the handler's queue instead of a direct call, so this method
            // returns and the main thread can handle other messages in between.
            Message msg = new Message();
            msg.obj = action;
            mContactSyncHandler.sendMessage(msg);
            // The return keeps the final part from running while an action is pending.
            return;
        } else {
            // Once no action is dispatched, a non-positive status marks the run imperfect. A
            // positive but imperfect run becomes -13 when it left sync-error rows (refused
            // contacts), else -6. Only a positive, perfect run reports 100% and fetches the
            // category list, and that fetch is skipped once the service is marked destroyed.
            if (mSyncStatus <= 0) {
                // A non-positive end status always marks the run imperfect, so
                // SYNC_EXECUTE_TASK_DONE can only follow a positive, perfect run.
                mIsSyncingPerfect = false;
            } else if (!mIsSyncingPerfect) {
                mSyncStatus = Sync.querySyncErrorListCount() > 0 ? -13 : -6;
            } else {
                refreshPercentage(100);
                if (!mIsDestroy) {
                    new GetCategoryListTask(SyncService.this, mCategoryHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        // -11 comes from transport failures in the callbacks. If the device is offline at this
        // point, it is reported as -2 instead.
        if (mSyncStatus == -11) {
            if (!NetworkUtil.isConnected(this)) {
                mSyncStatus = -2;
            }
        }
        // Leftover sync-error rows turn a non-negative result into -13, even when every action
        // ran. A positive status then goes to mSyncHandler with what SYNC_EXECUTE_TASK_DONE, and 0
        // reaches the retry path in the switch.
        if (mSyncStatus >= 0) {
            long nCount = Sync.querySyncErrorListCount();
            if (nCount > 0) {
                mSyncStatus = -13;
            }

            String strLogMessage = String.format(Locale.US, "restContact: END [%d][mIsSyncingPerfect = %s][mRetryTimes = %s]",
                    mSyncStatus, mIsSyncingPerfect, mRetryTimes);
            Log.i("ZenveTia", strLogMessage);
            LogUtil.writeToLogFile(this, strLogMessage + "\n");

            // mIsSyncing is cleared before the final message, so the periodic check or a restart
            // can pass doSync's guard.
            mIsSyncing = false;
            // Only a positive status reaches mSyncHandler's success handling; every other value is
            // posted to the screens from the switches below.
            if (mSyncStatus > 0) {
                if (mSyncHandler != null) {
                    Message msg = new Message();
                    msg.what = SYNC_EXECUTE_TASK_DONE;
                    mSyncHandler.sendMessage(msg);
                }
            } else {
                // -13 from the error-row check is reported without a restart. A status of 0 falls
                // to the default case and may restart the run.
                switch (mSyncStatus) {
                    case -21: {
                        if (mMainRefresher != null) {
                            mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        if (mCardHolderRefresher != null) {
                            mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        mRetryTimes = 0;
                        break;
                    }
                    case -19: {
                        if (mMainRefresher != null) {
                            mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        if (mCardHolderRefresher != null) {
                            mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        mRetryTimes = 0;
                        break;
                    }
                    case -18: {
                        if (mMainRefresher != null) {
                            mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        if (mCardHolderRefresher != null) {
                            mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        mRetryTimes = 0;
                        break;
                    }
                    case -17: {
                        if (mMainRefresher != null) {
                            mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        if (mCardHolderRefresher != null) {
                            mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        mRetryTimes = 0;
                        break;
                    }
                    case -15: {
                        if (mMainRefresher != null) {
                            mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        if (mCardHolderRefresher != null) {
                            mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        mRetryTimes = 0;
                        break;
                    }
                    case -14: {
                        if (mMainRefresher != null) {
                            mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        if (mCardHolderRefresher != null) {
                            mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        mRetryTimes = 0;
                        break;
                    }
                    case -13: {
                        if (mMainRefresher != null) {
                            mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        if (mCardHolderRefresher != null) {
                            mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        mRetryTimes = 0;
                        break;
                    }
                    case -12: {
                        if (mMainRefresher != null) {
                            mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        if (mCardHolderRefresher != null) {
                            mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        mRetryTimes = 0;
                        break;
                    }
                    case -11: {
                        if (mMainRefresher != null) {
                            mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        if (mCardHolderRefresher != null) {
                            mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        mRetryTimes = 0;
                        break;
                    }
                    case -10: {
                        if (mMainRefresher != null) {
                            mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        if (mCardHolderRefresher != null) {
                            mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        mRetryTimes = 0;
                        break;
                    }
                    case -9: {
                        if (mMainRefresher != null) {
                            mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        if (mCardHolderRefresher != null) {
                            mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        mRetryTimes = 0;
                        break;
                    }
                    case -8: {
                        if (mMainRefresher != null) {
                            mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        if (mCardHolderRefresher != null) {
                            mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        mRetryTimes = 0;
                        break;
                    }
                    case -7: {
                        if (mMainRefresher != null) {
                            mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        if (mCardHolderRefresher != null) {
                            mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        mRetryTimes = 0;
                        break;
                    }
                    // Schedules a restart ten seconds later through doSync(true), which checks its
                    // guards again at that time. After ten restarts, or once stopped (then
                    // reported as 2), the status is posted to the screens and the counter resets.
                    // Example: the eleventh consecutive end with status 0 is posted as 0.
                    default: {
                        if (mRetryTimes < 10 && !mIsDestroy) {
                            mRetryTimes++;
                            // The new Handler belongs to the calling thread's looper, which is the
                            // main thread here, so doSync runs there.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    Log.d("ZenveTia", "doSync[15]");
                                    doSync(true);
                                }
                            }, 10000);
                        } else {
                            // A stopped run reports 2 instead of its failure code when the restart
                            // path is not taken.
                            if (mIsDestroy) {
                                mSyncStatus = 2;
                            }
                            if (mMainRefresher != null) {
                                mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                            }
                            if (mCardHolderRefresher != null) {
                                mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                            }

                            mRetryTimes = 0;
                        }
                        break;
                    }
                }
            }
        } else {
            // Negative end statuses. The listed codes are posted once, with the restart counter
            // reset and no restart. Any other negative code, such as -1 after an authorization
            // failure or -16, gets up to ten restarts.
            switch (mSyncStatus) {
                case -21: {
                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    mRetryTimes = 0;
                    break;
                }
                case -19: {
                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    mRetryTimes = 0;
                    break;
                }
                case -18: {
                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    mRetryTimes = 0;
                    break;
                }
                case -17: {
                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    mRetryTimes = 0;
                    break;
                }
                case -15: {
                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    mRetryTimes = 0;
                    break;
                }
                case -14: {
                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    mRetryTimes = 0;
                    break;
                }
                case -13: {
                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    mRetryTimes = 0;
                    break;
                }
                case -12: {
                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    mRetryTimes = 0;
                    break;
                }
                case -11: {
                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    mRetryTimes = 0;
                    break;
                }
                case -10: {
                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    mRetryTimes = 0;
                    break;
                }
                case -9: {
                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    mRetryTimes = 0;
                    break;
                }
                case -8: {
                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    mRetryTimes = 0;
                    break;
                }
                // -6, the end code of a positive but imperfect run without error rows, appears
                // only in this switch, because the branch above never sees a negative value other
                // than -13.
                case -6: {
                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    mRetryTimes = 0;
                    break;
                }
                case -7: {
                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    mRetryTimes = 0;
                    break;
                }
                // -2, the offline code set above, is posted without a restart.
                case -2: {
                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                    mRetryTimes = 0;
                    break;
                }
                // Same restart rule as in the branch above: up to ten delayed doSync(true) calls
                // unless the run was stopped.
                default: {
                    if (mRetryTimes < 10 && !mIsDestroy) {
                        mRetryTimes++;
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                Log.d("ZenveTia", "doSync[15]");
                                doSync(true);
                            }
                        }, 10000);
                    } else {
                        if (mIsDestroy) {
                            mSyncStatus = 2;
                        }
                        if (mMainRefresher != null) {
                            mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }
                        if (mCardHolderRefresher != null) {
                            mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                        }

                        mRetryTimes = 0;
                    }
                    break;
                }
            }

            // After any negative end the service counts as stopped. doSync refuses to start while
            // this flag is set; onBind and setDestroy(false) clear it.
            mIsDestroy = true;
            mIsSyncing = false;
        }
    }

    /**
     * Formats the value with two decimals in US locale, so 12.5 becomes "12.50", and posts status
     * 1 with that text as msg.obj to both screens. With any other status nothing is sent, so
     * progress only goes out while setup or the action loop is running.
     */
    public static void refreshPercentage(float fPercentage) {
        String percentage = String.format(Locale.US, "%.2f", fPercentage);

        Log.d("ZenveTia", "refreshPercentage: [" + mSyncStatus + "][" + percentage + "%][" + fPercentage + "]");

        if (mSyncStatus == 1) {
            if (mMainRefresher != null) {
                mMainRefresher.obtainMessage(mSyncStatus, percentage).sendToTarget();
            }
            if (mCardHolderRefresher != null) {
                mCardHolderRefresher.obtainMessage(mSyncStatus, percentage).sendToTarget();
            }
        }
    }

    /**
     * Removes every image file kept for a card: the front side (true) and rear side (false), the
     * profile picture and the thumbnail.
     */
    private void deleteCardImage(String cardguid) {
        ImageManager.deleteCardImage(cardguid, true);
        ImageManager.deleteCardImage(cardguid, false);
        ImageManager.deleteProfileImage(cardguid);
        ImageManager.deleteThumbnail(cardguid);
    }

    /**
     * Counts the actions in the server's list by name and writes a small table to the sync log:
     * upload and download columns for add, update and delete, plus uncheck and do-nothing counts.
     */
    private void logContactActionList(ArrayList<ContactCompareAction> actionList) {
        int uploadAdded = 0;
        int downloadAdded = 0;
        int uploadUpdated = 0;
        int downloadUpdated = 0;
        int uploadDeleted = 0;
        int downloadDeleted = 0;
        int unchecked = 0;
        int doNothingAction = 0;

        // Action names other than the eight listed are counted only in the total on the header
        // line.
        for (ContactCompareAction action : actionList) {
            switch (action.updateAction) {
                case "ADD_SERVER" : {
                    ++uploadAdded;
                    break;
                }
                case "UPDATE_SERVER" : {
                    ++uploadUpdated;
                    break;
                }
                case "DEL_SERVER" : {
                    ++uploadDeleted;
                    break;
                }
                case "ADD_OR_UPDATE_CLIENT" : {
                    ++downloadAdded;
                    break;
                }
                case "UPDATE_CLIENT" : {
                    ++downloadUpdated;
                    break;
                }
                case "DEL_CLIENT" : {
                    ++downloadDeleted;
                    break;
                }
                case "UNCHECK" : {
                    ++unchecked;
                    break;
                }
                case "DO_NOTHING" : {
                    ++doNothingAction;
                    break;
                }
            }
        }

        String format = "Server Sync Contact: %d\n";
        String content = String.format(Locale.US, format, actionList.size());
        // An empty list logs only the header line with 0.
        if (actionList.size() > 0) {
            format = "|          || ADD OR UPDATE | UPDATE | DELETE | UNCHECK | DO NOTHING |\n";
            format += "|   UPLOAD || % 13d | % 6d | % 6d |       - |          - |\n";
            format += "| DOWNLOAD || % 13d | % 6d | % 6d |       - |          - |\n";
            format += "|          ||             - |      - |      - | % 7d | % 10d |\n";
            content += format;

            // The header was already formatted, and the table template is appended and the whole
            // string is formatted a second time with the eight counts. This works because the
            // formatted header has no '%' left in it. The space flag in patterns such as "% 13d"
            // pads each number to its column width.
            content = String.format(Locale.US, content,
                    uploadAdded, uploadUpdated, uploadDeleted,
                    downloadAdded, downloadUpdated, downloadDeleted,
                    unchecked, doNothingAction
            );
        }
        Log.i("ZenveTia", content);
        LogUtil.writeToLogFileBySync(SyncService.this, content);
    }

    /**
     * Builds the diagnostic block appended to the onFailure logs of the contact tasks: the
     * verified login URL, the user GUID and account on the second line, and the device IP and
     * wlan0 MAC addresses on the third.
     */
    public static String addNetworkInfos(Context context) {
        String loginUrl = AppPreferenceManager.getInstance().getLoginUrlVerified(context);
        String userAccount = AppPreferenceManager.getInstance().getUserAccount(context);
        // getIsPublicURL decides which of the two stored account names is logged.
        String account = AppPreferenceManager.getInstance().getIsPublicURL(context)
                ? AppPreferenceManager.getInstance().getUserAccountPublic(context) : userAccount;
        String userGUID = AppPreferenceManager.getInstance().getUserGUID(context);
        String ipAddress = NetworkUtil.getIPAddress(true);
        String macAddress = NetworkUtil.getMACAddress("wlan0");
        return String.format(Locale.US, "[%s]\n[%s][%s]\n[%s][%s]", loginUrl, userGUID, account, ipAddress, macAddress);
    }

    /**
     * Brings one existing local card in line with the server copy. It fetches the contact,
     * compares the server hashes with the stored ETags to find changed parts, downloads changed
     * images in the order front, rear, profile, and writes the card and sync row in one
     * transaction. The write happens only if the local sync time did not change during the
     * download. A 404 removes the local images and counts as done.
     */
    private class DownloadUpdateTask extends AsyncTask<String, Void, String> {
        private SyncErrorContactInfo mErrorInfo;
        private SyncEntry mSyncEntry;
        private CardModel mCard;
        private ContactInfoExVo mContentData;
        /**
         * Change flags for each part, set from the hash comparisons. Any of them makes the task
         * rebuild the card from the server data instead of reusing the local one.
         */
        private boolean mToUpdateContent            = false;
        private boolean mToUpdateSharedAccount      = false;
        private boolean mToUpdateCategory           = false;
        private boolean mToUpdateFrontImage         = false;
        private boolean mToUpdateRearImage          = false;
        private boolean mToUpdateProfile            = false;
        /**
         * Image success flags start true, so a side that is absent from the server list needs no
         * download. A side that does need one gets false until its file has been written.
         */
        private boolean mIsFrontImageSuccess        = true;
        private boolean mIsRearImageSuccess         = true;
        private boolean mIsProfileSuccess           = true;
        /**
         * Set on a 404 for the contact. It makes the outcome count as done and removes the local
         * images at the end.
         */
        private boolean mIsNotFound                 = false;
        private String mImageData;
        /**
         * Number of card sides written in this run: 1 after the front, 2 whenever the rear is
         * written. It stays 0 when no side was downloaded and is passed to
         * saveSyncFieldToDatabase.
         */
        private int mNumberOfCardSide;
        /**
         * Handshake between the Retrofit callback and the waiting pool thread. volatile makes the
         * callback's write of false visible to the polling loop.
         */
        private volatile boolean mIsWaitingResponse;

        @Override
        protected String doInBackground(String... value) {
            Log.i("CardSync", "DownloadUpdateTask START: [" + value[0] + "]");

            // The token is read once and reused for the content request and all image requests.
            String userToken = AppPreferenceManager.getInstance().getUserToken(SyncService.this);
            mErrorInfo          = null;
            // Status 1 lets restContact continue unless a callback replaces it with an error code.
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
            // Snapshot of the local sync row taken before the server read. It is compared with a
            // fresh read before saving, to detect a local edit made in the meantime.
            SyncEntry syncEntryBeforeGetContent = Sync.querySyncContact(value[0]);

            // Retrofit call for the contact by key. enqueue runs it off this thread, and the loop
            // below polls the flag every millisecond until one of the two callback methods clears
            // it.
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

                    // -6 is a default that every branch below overrides, except success: there it
                    // stays until the content has been processed further down, where it becomes 1.
                    mSyncStatus = -6;
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                            if (response.body() != null) {
                                mContentData = response.body().data;
                            } else {
                                mIsSyncingPerfect = false;
                            } // if else
                        } else {
                            switch (response.body().errorCode) {
                                // These three codes stop the whole run: mIsDestroy blocks further
                                // dispatch, and MainActivity.restartApp is called.
                                case RestClient.ERROR_CODE_UNAUTHORIZED:
                                case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    MainActivity.restartApp(SyncService.this);
                                    mSyncStatus = -1;
                                    break;
                                case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                                    //--
                                    // A 404 does not mark the synchronization as imperfect.
                                    //--
                                    mSyncStatus = 1;
                                    mIsNotFound = true;
                                    // Don't set mErrorInfo for this case.
                                    break;
                                // The contact is recorded as refused under UPDATE_CLIENT, but
                                // status 1 lets the loop go on with the next contact.
                                case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
                                    mIsSyncingPerfect = false;
                                    mSyncStatus = 1;

                                    mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_CLIENT", response.body().errorCode, message);
                                    break;
                                // The remaining codes either stop the run (mIsDestroy with -7,
                                // -16, -21, -18 or -19) or only fail it (-10, or -12 for unknown
                                // codes). None of them creates an error row.
                                case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    mSyncStatus = -7;
                                    break;
                                case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                    mIsSyncingPerfect = false;
                                    mSyncStatus = -10;
                                    break;
                                case RestClient.ERROR_CODE_BACKGROUND_IS_BUSY_FOR_PURGE:
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    mSyncStatus = -16;
                                    break;
                                case 486:
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    mSyncStatus = -21;
                                    break;
                                case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    mSyncStatus = -18;
                                    break;
                                case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    mSyncStatus = -19;
                                    break;
                                default:
                                    mIsSyncingPerfect = false;
                                    mSyncStatus = -12;
                                    break;
                            } // switch (response.body().errorCode)
                        } // if else (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL)
                    } else {
                        // A non-2xx answer or a missing body fails the run with -6.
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

                    // A transport failure leaves -11, which restContact reports as -2 when the
                    // device is offline at the end.
                    mSyncStatus = -11;
                    mIsSyncingPerfect = false;

                    mIsWaitingResponse = false;
                } // onFailure(Call<ContactInfoExVoBasicResponseResult> call, Throwable t)
            });

            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            } // while (mIsWaitingResponse)

            // Becomes true when the local card is gone. The image downloads, the save and the
            // broadcast are then skipped, and the action only counts as done.
            boolean isUnsyncedAction = false;
            if (mContentData != null) {
                Card mCard = DBManager.mCard;
                // The local card may have been deleted since the action list was built; that case
                // is checked again here on the pool thread.
                if (Card.queryCardExist(value[0], Global.DEFAULT_UUID.ALL)) {
                    Sync mSync1 = DBManager.mSync;
                    mSyncEntry = Sync.querySyncContact(value[0]);
                    // A card without a sync row gets a fresh entry. Its ETags are then empty, so
                    // every part the server lists counts as changed.
                    if (mSyncEntry == null) {
                        mSyncEntry = new SyncEntry();
                    } // if (mSyncEntry == null)
                    // Content needs updating when either hash is missing or the two differ.
                    // Example: stored ETag "a1" and server contentSha1 "a1" give false, while an
                    // empty stored ETag gives true.
                    mToUpdateContent = !StringUtil.isValid(mSyncEntry.mETag) || !StringUtil.isValid(mContentData.contentSha1) || !mContentData.contentSha1.equals(mSyncEntry.mETag);

                    Card mCard1 = DBManager.mCard;
                    // Content is also rebuilt whenever Card.isUnVerifiedCard returns the same
                    // boolean as the server's beCorrected, whatever the hashes say.
                    if (Card.isUnVerifiedCard(value[0]) == mContentData.beCorrected) {
                        mToUpdateContent = true;
                    } // if (Card.isUnVerifiedCard(value[0]) == mContentData.beCorrected)

                    // The category and sharing hashes follow the same rule as the content hash.
                    mToUpdateCategory = !StringUtil.isValid(mSyncEntry.mCategoryETag) || !StringUtil.isValid(mContentData.categorySha1) || !mContentData.categorySha1.equals(mSyncEntry.mCategoryETag);
                    mToUpdateSharedAccount = !StringUtil.isValid(mSyncEntry.mSharedAccountETag) || !StringUtil.isValid(mContentData.accountscanviewSha1) || !mContentData.accountscanviewSha1.equals(mSyncEntry.mSharedAccountETag);

                    // Set when a local image file is removed; it also forces the card model to be
                    // rebuilt from the server data.
                    boolean isImageDeleted = false;
                    ArrayList<ContactimageInfo> imagesInfo = mContentData.images;
                    // Without an image list no file is deleted and no image is downloaded, because
                    // all success flags keep their initial true.
                    if (imagesInfo != null) {
                        boolean isNeedDeleteFontCardImage = true;
                        boolean isNeedDeleteRearCardImage = true;
                        boolean isNeedDeleteProfileImage = true;

                        // These paths are built from the action key; the downloads further down
                        // use the card model's mID.
                        String filePathOfFrontCardImage = ImageManager.getCardImagePath(value[0], true);
                        String filePathOfRearCardImage = ImageManager.getCardImagePath(value[0], false);
                        String filePathOfProfileImage = ImageManager.getProfileImagePath(value[0]);

                        for (ContactimageInfo imageInfo : imagesInfo) {
                            Log.d("CardSync", "imageInfo [" + imageInfo.type + "][" + imageInfo.sha1 + "]");

                            // A hash counts only when it is non-empty and is not the text "empty"
                            // in any letter case. An image without a valid hash is treated as
                            // missing on the server, and its local file may be deleted below.
                            boolean isSha1Valid = StringUtil.isValid(imageInfo.sha1) && !imageInfo.sha1.equalsIgnoreCase("empty");
                            switch (imageInfo.type) {
                                case "FRONT":
                                {
                                    boolean isFrontImageExist = FileUtil.isFileExists(filePathOfFrontCardImage);
                                    if (isSha1Valid) {
                                        // Download when the local file is missing or the stored
                                        // ETag is missing or different; a valid hash also protects
                                        // the file from deletion.
                                        mToUpdateFrontImage = !isFrontImageExist || !StringUtil.isValid(mSyncEntry.mFrontETag) || !imageInfo.sha1.equals(mSyncEntry.mFrontETag);
                                        isNeedDeleteFontCardImage = false;
                                    }
                                    // The server's hash becomes the new ETag in every case, even
                                    // when it is not valid, so the next run compares against it.
                                    mSyncEntry.mFrontETag = imageInfo.sha1;
                                    // The success flag is the inverse of the update need, so a
                                    // side that needs a download starts as not done.
                                    mIsFrontImageSuccess = !mToUpdateFrontImage;
                                    break;
                                }
                                case "REAR":
                                {
                                    // The rear side follows the same rules as the front; the logo
                                    // below does too.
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

                        // The rear file is deleted when the server lists no valid rear image. The
                        // front file is deleted only when the rear was deleted too and there is no
                        // valid front either. Example: FRONT with a valid hash and REAR "empty"
                        // delete only the rear file.
                        if (isNeedDeleteRearCardImage) {
                            FileUtil.deleteFile(filePathOfRearCardImage);
                            if (isNeedDeleteFontCardImage) {
                                FileUtil.deleteFile(filePathOfFrontCardImage);
                            } // if (isNeedDeleteFontCardImage)
                            isImageDeleted = true;
                        } // if (isNeedDeleteRearCardImage)

                        // The profile picture is judged on its own, independently of the card
                        // sides.
                        if (isNeedDeleteProfileImage) {
                            FileUtil.deleteFile(filePathOfProfileImage);
                            isImageDeleted = true;
                        } // if (isNeedDeleteProfileImage)

                        Log.d("CardSync", "ToUpdate: [" + mToUpdateContent + "][" + mToUpdateCategory + "]["
                                + mToUpdateSharedAccount + "][" + mToUpdateFrontImage + "]["
                                + mToUpdateRearImage + "][" + mToUpdateProfile + "]");
                    } // if (imagesInfo != null)

                    // Any change or any deleted image rebuilds the card model from the server
                    // data. Otherwise the stored card is reloaded, and the save below writes it
                    // back together with the new sync row.
                    if (isImageDeleted
                            || mToUpdateContent || mToUpdateCategory || mToUpdateSharedAccount
                            || mToUpdateFrontImage || mToUpdateRearImage || mToUpdateProfile) {
                        this.mCard = SyncUtil.convertToCardModel(SyncService.this, mContentData);
                    } else {
                        Card mCard2 = DBManager.mCard;
                        this.mCard = Card.queryCompletedCard(SyncService.this, value[0]);
                    } // if else (isImageDeleted
                          //       || mToUpdateContent || mToUpdateCategory || mToUpdateSharedAccount
                          //       || mToUpdateFrontImage || mToUpdateRearImage || mToUpdateProfile)

                    mSyncEntry.mStatus                  = 0;
                    // Together with mStatus above, mAction and mServerStatus at 0 mark the row as
                    // in step with the server.
                    mSyncEntry.mAction                  = 0;
                    mSyncEntry.mServerStatus            = 0;
                    // mLocalID takes the action key, not the rebuilt card's mID.
                    mSyncEntry.mLocalID                 = value[0];
                    // The displayed time comes from modifyTimeForDisplay here, while
                    // DownloadInsertTask uses modifyTime.
                    mSyncEntry.mDisplayModifiedTime     = mContentData.modifyTimeForDisplay;
                    mSyncEntry.mSyncModifiedTime        = mContentData.syncModifyTime;
                    mSyncEntry.mETag                    = mContentData.contentSha1;
                    mSyncEntry.mSharedAccountETag       = mContentData.accountscanviewSha1;
                    mSyncEntry.mCategoryETag            = mContentData.categorySha1;
                } else {
                    // The action counts as done without anything being written.
                    isUnsyncedAction = true;
                } // if else (Card.queryCardExist(value[0], Global.DEFAULT_UUID.ALL))
                // Content was received, so the -6 default set in onResponse is replaced by 1.
                mSyncStatus = 1;
            } else {
                // A missing body after a 404 is accepted; missing content for any other reason
                // fails the run.
                if (!mIsNotFound) {
                    // A 404 does not mark the synchronization as imperfect.
                    mIsSyncingPerfect = false;
                } // if (!mIsNotFound)
            } // if else (mContentData != null)

            //=============
            // Front Image
            //=============
            if (!isUnsyncedAction && !mIsDestroy && mSyncEntry != null && mCard != null && !mIsFrontImageSuccess) {
                // The front download runs only for a front side that is not done, while the
                // service is not stopped and the entry and card exist. The image is requested by
                // the card model's mID.
                mImageData = null;

                final String filePathOfFrontCardImage = ImageManager.getCardImagePath(mCard.mID, true);
                mIsWaitingResponse = true;

                // The image comes back as base64 text in the data field of the answer.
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
                            if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                if (response.body() != null) {
                                    mImageData = response.body().data;
                                } // if (response.body() != null)
                            } else {
                                // Any error code leaves the front not done, which also skips the
                                // rear and profile steps below.
                                mIsFrontImageSuccess = false;

                                switch (response.body().errorCode) {
                                    case RestClient.ERROR_CODE_UNAUTHORIZED:
                                    case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                    case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        MainActivity.restartApp(SyncService.this);
                                        mSyncStatus = -1;
                                        break;
                                    case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                                        //--
                                        // A 404 does not mark the synchronization as imperfect.
                                        //--
                                        break;
                                    // Refusals are recorded under UPDATE_CLIENT, like the content
                                    // refusal, but they leave the status as it was.
                                    case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                    case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
                                        mIsSyncingPerfect = false;
                                        mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_CLIENT", response.body().errorCode, message);
                                        break;
                                    case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -7;
                                        break;
                                    case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -10;
                                        break;
                                    case 486:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -21;
                                        break;
                                    case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -18;
                                        break;
                                    case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -19;
                                        break;
                                    default:
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -12;
                                        break;
                                } // switch (response.body().errorCode)
                            } // if else (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL)
                        } else {
                            // For images, a non-2xx answer or a missing body counts as -12, while
                            // the content request uses -6 for the same case.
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

                        // A transport failure gives -11 and leaves the side not done.
                        mSyncStatus = -11;
                        mIsSyncingPerfect = false;

                        mIsWaitingResponse = false;
                    } // onFailure(Call<MessageResponseResult> call, Throwable t)
                });

                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                } // while (mIsWaitingResponse)

                // An empty decoded payload keeps the side not done. On an IOException the flag
                // also stays false, because it was already false on entry.
                if (mImageData != null) {
                    byte[] data = Base64.decode(mImageData, Base64.DEFAULT);
                    if (data != null && data.length > 0) {
                        FileUtil.deleteFile(filePathOfFrontCardImage);

                        try {
                            FileUtil.writeBytesToFile(filePathOfFrontCardImage, data);
                            // copyFileForResize runs after the original has been written. The side
                            // count becomes 1 only when both steps finish without an exception.
                            FileUtil.copyFileForResize(filePathOfFrontCardImage);
                            mIsFrontImageSuccess = true;
                            mNumberOfCardSide = 1;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } // try catch
                    } else {
                        mIsFrontImageSuccess = false;
                    } // if else(data != null && data.length > 0)
                } // if (mImageData != null)
            } // if (!isUnsyncedAction && !mIsDestroy && mSyncEntry != null && mCard != null && !mIsFrontImageSuccess)

            //============
            // Rear Image
            //============
            if (!isUnsyncedAction && !mIsDestroy && mSyncEntry != null && mCard != null && mIsFrontImageSuccess && !mIsRearImageSuccess) {
                // The rear is fetched only after the front is done, so a failed front leaves both
                // sides for a later attempt.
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
                            if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                if (response.body() != null) {
                                    mImageData = response.body().data;
                                } // if (response.body() != null)
                            } else {
                                // Any error code leaves the rear not done, which also blocks the
                                // profile step.
                                mIsRearImageSuccess = false;
                                
                                switch (response.body().errorCode) {
                                    case RestClient.ERROR_CODE_UNAUTHORIZED:
                                    case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                    case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        MainActivity.restartApp(SyncService.this);
                                        mSyncStatus = -1;
                                        break;
                                    case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                                        //--
                                        // A 404 does not mark the synchronization as imperfect.
                                        //--
                                        break;
                                    case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                    case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
                                        mIsSyncingPerfect = false;
                                        mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_CLIENT", response.body().errorCode, message);
                                        break;
                                    case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -7;
                                        break;
                                    case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -10;
                                        break;
                                    case 486:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -21;
                                        break;
                                    case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -18;
                                        break;
                                    case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -19;
                                        break;
                                    default:
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -12;
                                        break;
                                } // switch (response.body().errorCode)
                            } // if else (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL)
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
                            // Set to 2 whenever the rear is written, even when the front was not
                            // downloaded in this run.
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
                // The profile picture is fetched only when both card sides are done.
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
                            if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                if (response.body() != null) {
                                    mImageData = response.body().data;
                                } // if (response.body() != null)
                            } else {
                                mIsProfileSuccess = false;
                                
                                switch (response.body().errorCode) {
                                    case RestClient.ERROR_CODE_UNAUTHORIZED:
                                    case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                    case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        MainActivity.restartApp(SyncService.this);
                                        mSyncStatus = -1;
                                        break;
                                    case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                                        //--
                                        // A 404 does not mark the synchronization as imperfect.
                                        //--
                                        break;
                                    case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                    case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
                                        mIsSyncingPerfect = false;
                                        mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_CLIENT", response.body().errorCode, message);
                                        break;
                                    case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -7;
                                        break;
                                    case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -10;
                                        break;
                                    case 486:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -21;
                                        break;
                                    case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -18;
                                        break;
                                    case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -19;
                                        break;
                                    default:
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -12;
                                        break;
                                } // switch (response.body().errorCode)
                            } // if else (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL)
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

                // As with the card sides, only a non-empty decode is written to disk.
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
            // The save runs in one transaction on the card database. setTransactionSuccessful is
            // reached whenever no exception is thrown, even when nothing was written, and an
            // exception rolls back whatever was done.
            if (!isUnsyncedAction) {
                Card mCard = DBManager.mCard;
                SQLiteDatabase db = Card.openDatabase(SyncService.this);
                db.beginTransaction();
                try {
                    // A missing entry or model, or any image not done, leaves the contact unsaved;
                    // the run then becomes imperfect below.
                    if (mSyncEntry == null || this.mCard == null || !mIsFrontImageSuccess || !mIsRearImageSuccess || !mIsProfileSuccess) {
                        isSyncFinished = false;
                    } else {
                        Sync mSync1 = DBManager.mSync;
                        SyncEntry syncEntryForCheck = Sync.querySyncContact(value[0]);
                        // The write happens only if the sync time read before the download still
                        // equals a fresh read. A local edit in between changes that time, and the
                        // local edit is kept.
                        if (syncEntryBeforeGetContent != null && StringUtil.isValid(syncEntryBeforeGetContent.mSyncModifiedTime)
                                && syncEntryForCheck != null && StringUtil.isValid(syncEntryForCheck.mSyncModifiedTime)
                                && syncEntryBeforeGetContent.mSyncModifiedTime.compareToIgnoreCase(syncEntryForCheck.mSyncModifiedTime) == 0) {
                            Card mCard2 = DBManager.mCard;
                            // The old card is deleted first, then the rebuilt one is saved, and
                            // then the sync row is replaced. A negative id or row result marks the
                            // contact as not finished.
                            Card.deleteCompletedCard(value[0]);
                            Sync mSync2 = DBManager.mSync;
                            long mID = Sync.saveSyncFieldToDatabase(getApplicationContext(), this.mCard, mNumberOfCardSide);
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
                    // endTransaction in finally commits when setTransactionSuccessful was reached
                    // and rolls back otherwise.
                    db.endTransaction();
                } // try catch finally
            } // if (!isUnsyncedAction)

            //------------------------------------------------------
            // Delete the card images when get a 404 status
            //------------------------------------------------------
            if (mIsNotFound) {
                // A 404 for the contact removes all of its local image files and counts the action
                // as done; the card row is not touched here.
                ImageManager.deleteCardAllImage(value[0]);
                isSyncFinished = true;
            } // if (mIsNotFound)

            // A contact that is not finished only clears mIsSyncingPerfect; the action still
            // counts as done below.
            if (isSyncFinished) {
                if (!isUnsyncedAction) {
                    String[] cardModifiedIdList = new String[1];
                    if (mCard != null) {
                        cardModifiedIdList[0] = mCard.mID;
                    } else {
                        cardModifiedIdList[0] = value[0];
                    } // if else (mCard != null)
                    // Tells the app's own receivers which card changed; setPackage limits the
                    // broadcast to mActivity's package. The action key is used when no card model
                    // was built, for example after a 404.
                    Intent saveCardBroadcast = new Intent();
                    saveCardBroadcast.setPackage(mActivity.getPackageName());
                    saveCardBroadcast.setAction("com.zenvetia.wct.update");
                    saveCardBroadcast.putExtra("com.zenvetia.wct.card_modified", cardModifiedIdList);
                    sendBroadcast(saveCardBroadcast);
                } // if (!isUnsyncedAction)
            } else {
                mIsSyncingPerfect = false;
            } // if else (isSyncFinished)

            Log.i("CardSync", "DownloadUpdateTask END: [" + mSyncEntry + "][" + mCard + "]["
                    + mIsFrontImageSuccess + "][" + mIsRearImageSuccess + "]["
                    + mIsProfileSuccess + "][" + isSyncFinished + "]");

            // Advanced on the pool thread before onPostExecute calls restContact, which reads the
            // index on the main thread; AsyncTask orders the two.
            ++mIndexOfContactAction;

            // A refusal is stored as an error row and added to the run's list. The row makes
            // restContact end the run with -13.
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
            // Back on the main thread; restContact reads the index and status written in
            // doInBackground.
            restContact();
            super.onPostExecute(result);
        }
    }

    /**
     * Downloads one contact and stores it. values[0] is the contact key: it is sent to the server
     * Get call, used when deleting local images, and used as the broadcast ID when no card was
     * built. The task always returns null. It declares the same per-contact state as the update
     * task, but its image success flags start false instead of true.
     */
    private class DownloadInsertTask extends AsyncTask<String, Void, String> {
        private SyncErrorContactInfo mErrorInfo;

        /**
         * Built only when the server content converts to a card model; the save needs it together
         * with mCard.
         */
        private SyncEntry mSyncEntry;

        private CardModel mCard;
        private ContactInfoExVo mContentData;
        private String mImageData;

        private int mNumberOfCardSide;

        /**
         * These flags are set again at the start of doInBackground, so their field defaults never
         * matter.
         */
        private boolean mIsFrontImageSuccess;
        private boolean mIsRearImageSuccess;
        private boolean mIsProfileSuccess;
        /**
         * Set on a 404 for the contact. The run stays perfect in that case, and the local images
         * for the key are removed.
         */
        private boolean mIsNotFound = false;

        /**
         * Handshake with the Retrofit callbacks; volatile makes the callback's write visible to
         * the polling loop.
         */
        private volatile boolean mIsWaitingResponse;

        @Override
        protected String doInBackground(String... values) {
            try {
                Log.i("ZenveTia", "DownloadInsertTask START: [" + values[0] + "]");

                final String token = AppPreferenceManager.getInstance().getUserToken(SyncService.this);

                // Init. value
                mErrorInfo = null;
                mSyncStatus = 1;
                mSyncEntry = null;
                mCard = null;
                mContentData = null;
                mNumberOfCardSide = 0;
                // All three image flags are set true here. The image list below turns a flag false
                // only for an image type whose guid is valid, and that is what marks the side for
                // download.
                mIsFrontImageSuccess = true;
                mIsRearImageSuccess = true;
                mIsProfileSuccess = true;
                mIsNotFound = false;

                // Get contact info.
                mIsWaitingResponse = true;

                // Callback for the contact request. Unlike the update task it does not start from
                // -6, so a successful answer leaves the status at 1.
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

                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL && response.body() != null) {
                                mContentData = response.body().data;
                            }
                            else {
                                switch (response.body().errorCode) {
                                    // The contact is gone on the server. The action counts as
                                    // done, and the local images are removed near the end.
                                    case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                                        mSyncStatus = 1;
                                        mIsNotFound = true;
                                        break;
                                    // These codes stop the run and call MainActivity.restartApp,
                                    // as in the other tasks.
                                    case RestClient.ERROR_CODE_UNAUTHORIZED:
                                    case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                    case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        MainActivity.restartApp(SyncService.this);
                                        mSyncStatus = -1;
                                        break;
                                    case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -7;
                                        break;
                                    case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -10;
                                        break;
                                    case RestClient.ERROR_CODE_BACKGROUND_IS_BUSY_FOR_PURGE:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -16;
                                        break;
                                    case 486:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -21;
                                        break;
                                    case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -18;
                                        break;
                                    case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
                                        mIsSyncingPerfect = false;
                                        mIsDestroy = true;
                                        mSyncStatus = -19;
                                        break;
                                    // Refusals are recorded as ADD_OR_UPDATE_CLIENT errors and
                                    // leave the status unchanged, so the loop goes on.
                                    case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                    case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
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
                            // A non-2xx answer or a missing body counts as -6.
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
                RestClient.getApiSyncContact().Get(token, values[0]).enqueue(contactCallback);
                // The pool thread polls every millisecond until the callback clears the flag.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }

                // Without content neither a model nor a sync row is built, so every image step and
                // the save are skipped.
                if (mContentData != null) {
                    // The card model is built from the server data and carries its own mID, which
                    // the sync row and the image paths use.
                    mCard = SyncUtil.convertToCardModel(SyncService.this, mContentData);
                    if (mCard != null) {
                        mSyncEntry = new SyncEntry();
                        mSyncEntry.mStatus = 0;
                        mSyncEntry.mAction = 0;
                        mSyncEntry.mServerStatus = 0;
                        mSyncEntry.mLocalID = mCard.mID;
                        // The displayed time comes from modifyTime here.
                        mSyncEntry.mDisplayModifiedTime = mContentData.modifyTime;
                        mSyncEntry.mSyncModifiedTime = mContentData.syncModifyTime;
                        mSyncEntry.mETag = mContentData.contentSha1;
                        mSyncEntry.mSharedAccountETag = mContentData.accountscanviewSha1;
                        mSyncEntry.mCategoryETag = mContentData.categorySha1;

                        // Each image ETag is taken from the server list before the file is
                        // fetched. Without a list, all sides stay done and the ETags stay null.
                        if (mContentData.images != null) {
                            for (ContactimageInfo image : mContentData.images) {
                                switch (image.type) {
                                    case "LOGO":
                                        mSyncEntry.mPhotoETag = image.sha1;
                                        // A valid guid means the server holds a file to fetch;
                                        // without a guid the side counts as done.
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
                        // When no model can be built, the run is imperfect unless the server
                        // answered 404.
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
                    // Same front, rear and profile order as the update task, and each later side
                    // needs the earlier ones done.
                    mImageData = null;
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
                                if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                    mImageData = response.body().data;
                                }
                                else {
                                    // An error code leaves the front not done; a 404 does so
                                    // without marking the run imperfect.
                                    mIsFrontImageSuccess = false;
                                    switch (response.body().errorCode) {
                                        case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                                            break;
                                        case RestClient.ERROR_CODE_UNAUTHORIZED:
                                        case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                        case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                            mIsSyncingPerfect = false;
                                            mIsDestroy = true;
                                            MainActivity.restartApp(SyncService.this);
                                            mSyncStatus = -1;
                                            break;
                                        case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                            mIsSyncingPerfect = false;
                                            mIsDestroy = true;
                                            mSyncStatus = -7;
                                            break;
                                        case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                            mIsSyncingPerfect = false;
                                            mSyncStatus = -10;
                                            break;
                                        case 486:
                                            mIsSyncingPerfect = false;
                                            mIsDestroy = true;
                                            mSyncStatus = -21;
                                            break;
                                        case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                            mIsSyncingPerfect = false;
                                            mIsDestroy = true;
                                            mSyncStatus = -18;
                                            break;
                                        case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
                                            mIsSyncingPerfect = false;
                                            mIsDestroy = true;
                                            mSyncStatus = -19;
                                            break;
                                        case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                        case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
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
                                // For images, a non-2xx answer or a missing body counts as -12.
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
                        // Flag 0 is Base64.DEFAULT, the same decoding the update task uses.
                        byte[] dataBytes = Base64.decode(mImageData, 0);
                        if (dataBytes == null || dataBytes.length <= 0) {
                            mIsFrontImageSuccess = false;
                        }
                        else {
                            // The old file, if there is one, is deleted before writing. Success
                            // also sets the side count to 1.
                            FileUtil.deleteFile(imagePath);
                            try {
                                FileUtil.writeBytesToFile(imagePath, dataBytes);
                                FileUtil.copyFileForResize(imagePath);
                                mIsFrontImageSuccess = true;
                                mNumberOfCardSide = 1;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Get rear image data
                if (!mIsDestroy && mSyncEntry != null && mCard != null && mIsFrontImageSuccess && !mIsRearImageSuccess) {
                    // The rear download waits for a done front, exactly as in the update task.
                    mImageData = null;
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
                                if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL && response.body() != null) {
                                    mImageData = response.body().data;
                                }
                                else {
                                    mIsRearImageSuccess = false;
                                    switch (response.body().errorCode) {
                                        case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                                            break;
                                        case RestClient.ERROR_CODE_UNAUTHORIZED:
                                        case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                        case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                            mIsSyncingPerfect = false;
                                            mIsDestroy = true;
                                            MainActivity.restartApp(SyncService.this);
                                            mSyncStatus = -1;
                                            break;
                                        case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                            mIsSyncingPerfect = false;
                                            mIsDestroy = true;
                                            mSyncStatus = -7;
                                            break;
                                        case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                            mIsSyncingPerfect = false;
                                            mSyncStatus = -10;
                                            break;
                                        case 486:
                                            mIsSyncingPerfect = false;
                                            mIsDestroy = true;
                                            mSyncStatus = -21;
                                            break;
                                        case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                            mIsSyncingPerfect = false;
                                            mIsDestroy = true;
                                            mSyncStatus = -18;
                                            break;
                                        case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
                                            mIsSyncingPerfect = false;
                                            mIsDestroy = true;
                                            mSyncStatus = -19;
                                            break;
                                        case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                        case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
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
                                // Set to 2 whenever the rear is written.
                                mNumberOfCardSide = 2;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Get profile image data
                if (!mIsDestroy && mSyncEntry != null && mCard != null && mIsFrontImageSuccess && mIsRearImageSuccess && !mIsProfileSuccess) {
                    // The profile picture needs both card sides done.
                    mImageData = null;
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
                                if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                    mImageData = response.body().data;
                                }
                                else {
                                    mIsProfileSuccess = false;
                                    switch (response.body().errorCode) {
                                        case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                                            break;
                                        case RestClient.ERROR_CODE_UNAUTHORIZED:
                                        case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                        case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                            mIsSyncingPerfect = false;
                                            mIsDestroy = true;
                                            MainActivity.restartApp(SyncService.this);
                                            mSyncStatus = -1;
                                            break;
                                        case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                            mIsSyncingPerfect = false;
                                            mIsDestroy = true;
                                            mSyncStatus = -7;
                                            break;
                                        case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                            mIsSyncingPerfect = false;
                                            mSyncStatus = -10;
                                            break;
                                        case 486:
                                            mIsSyncingPerfect = false;
                                            mIsDestroy = true;
                                            mSyncStatus = -21;
                                            break;
                                        case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                            mIsSyncingPerfect = false;
                                            mIsDestroy = true;
                                            mSyncStatus = -18;
                                            break;
                                        case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
                                            mIsSyncingPerfect = false;
                                            mIsDestroy = true;
                                            mSyncStatus = -19;
                                            break;
                                        case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                        case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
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

                // Unlike the update task, no old card is deleted and no sync-time check is made,
                // because this task runs only when no local card exists.
                boolean isSuccess = false;
                Card card = DBManager.mCard;
                SQLiteDatabase db = card.openDatabase(SyncService.this);

                // Start transaction
                db.beginTransaction();

                try {
                    // All parts must be present and all three images done; otherwise isSuccess
                    // stays false and nothing is written.
                    if (mSyncEntry != null && mCard != null &&
                            mIsFrontImageSuccess && mIsRearImageSuccess && mIsProfileSuccess) {
                        // Client's field
                        Sync sync = DBManager.mSync;
                        long result = sync.saveSyncFieldToDatabase(getApplicationContext(), mCard, mNumberOfCardSide);
                        // A negative result id means the card insert failed, and the sync row is
                        // then not written.
                        isSuccess = (result < 0) ? false : true;
                        if (isSuccess) {
                            // Server's field
                            result = sync.updateSyncContact(mSyncEntry);
                            isSuccess = (result < 0) ? false : true;
                        }
                    }
                    // The commit happens whenever no exception was thrown, including the case
                    // where nothing was written.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }

                // A 404 removes any local images for the key and counts as success, so the
                // broadcast below still goes out.
                if (mIsNotFound) {
                    ImageManager.deleteCardAllImage(values[0]);
                    isSuccess = true;
                }

                // On success the card's id, or the key when no model exists, is broadcast to the
                // app's own receivers.
                if (isSuccess) {
                    String[] cardID = new String[1];
                    if (mCard != null) {
                        cardID[0] = mCard.mID;
                    }
                    else {
                        cardID[0] = values[0];
                    }

                    Intent intent = new Intent();
                    intent.setPackage(mActivity.getPackageName());
                    intent.setAction("com.zenvetia.wct.update");
                    intent.putExtra("com.zenvetia.wct.card_modified", cardID);
                    sendBroadcast(intent);
                }
                else {
                    // On failure, the images already written for this key are removed.
                    mIsSyncingPerfect = false;
                    ImageManager.deleteCardAllImage(values[0]);
                }

                Log.i("ZenveTia", "DownloadInsertTask END: [" + mSyncEntry + "][" + mCard + "][" + mIsFrontImageSuccess + "][" + mIsRearImageSuccess + "][" + mIsProfileSuccess + "][" + isSuccess + "]");

                // Advanced once per contact, whatever the outcome.
                mIndexOfContactAction++;

                // Refusals become error rows, so restContact ends the run with -13.
                if (mErrorInfo != null) {
                    LogUtil.writeToLogFileBySync(mActivity, "2 mGuid=" + mErrorInfo.mGuid + "mErrorCode=" + mErrorInfo.mErrorCode + "mDateTime=" + mErrorInfo.mDateTime + "mMessage=" + mErrorInfo.mMessage + "\n");
                    Sync sync = DBManager.mSync;
                    sync.updateSyncError(mErrorInfo.mGuid, mErrorInfo.mErrorCode, mErrorInfo.mDateTime, mErrorInfo.mMessage);
                    mSyncErrorContactInfoList.add(mErrorInfo);
                }

                return null;
            } catch (Throwable thrown) {
                // Any Throwable, checked or not, is passed on unchanged through rethrow.
                throw rethrow(thrown);
            }
        }

        @Override
        protected void onPostExecute(String aVoid) {
            // Runs on the main thread after doInBackground and continues the loop.
            restContact();
            super.onPostExecute(aVoid);
        }

        /**
         * The unchecked cast to T is erased at run time, so any Throwable leaves as it is, without
         * being wrapped. The RuntimeException return type only lets the caller write throw.
         */
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /*
     * UploadDeleteTask
     */
    private class UploadDeleteTask extends AsyncTask<String, Void, String> {

        /**
         * Refusal from the server, recorded as an error row after the loop.
         */
        private SyncErrorContactInfo mErrorInfo;
        /**
         * Handshake flag with the callback; volatile makes the callback's write visible to the
         * waiting pool thread.
         */
        private volatile boolean mIsWaitingResponse = false;

        /**
         * Sends Delete with the contact key and the account GUID, retrying at once, up to ten
         * attempts, while the server answers busy. The last busy answer gives -17. A success
         * removes the local sync and error rows; a 404 or code 462 counts as done without touching
         * them. Example: busy, busy, success sends three requests, and the remaining passes send
         * nothing.
         */
        @Override
        protected String doInBackground(final String... params) {
            Log.i("ZenveTia", "UploadDeleteTask START: " + params[0]);
            String guid = AppPreferenceManager.getInstance().getUserGUID(SyncService.this);
            String userToken = AppPreferenceManager.getInstance().getUserToken(SyncService.this);
            mErrorInfo = null;
            mSyncStatus = 1;
            // mIsRetry true makes the first pass send. It and mRetryIndex are service fields
            // shared with the other upload tasks.
            mIsRetry = true;
            mRetryIndex = 0;

            // All ten passes run; only passes with mIsRetry set send a request.
            while (mRetryIndex < 10) {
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

                            // -6 is the default that each answer below replaces.
                            mSyncStatus = -6;
                            if (response.isSuccessful() && (response.body() != null)) {
                                // Success removes the local sync and error rows, so the contact
                                // leaves local bookkeeping.
                                if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                    DBManager.mSync.deleteSyncContact(params[0]);
                                    DBManager.mSync.deleteSyncError(params[0]);

                                    mSyncStatus = 1;
                                } else if (response.body().errorCode == RestClient.ERROR_CODE_THREAD_IS_BUSY) {
                                    // retried until the last attempt
                                    mIsRetry = true;
                                    // mRetryIndex still holds the current attempt, because the
                                    // loop increments it only after the wait, so 9 is the tenth
                                    // attempt.
                                    if (mRetryIndex == 9) {
                                        mIsRetry = false;
                                        mIsSyncingPerfect = false;
                                        mSyncStatus = -17;
                                    }
                                } else if (response.body().errorCode == RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE) {
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;

                                    mSyncStatus = -18;
                                } else if (response.body().errorCode == 486) {
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;

                                    mSyncStatus = -21;
                                } else if (response.body().errorCode == 462) {
                                    mSyncStatus = 1;
                                } else if (response.body().errorCode == RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP) {
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    mSyncStatus = -19;
                                } else if (response.body().errorCode == RestClient.ERROR_CODE_RESOURCE_NOT_FOUND) {
                                    mSyncStatus = 1;
                                } else if (response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED || response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS
                                        || response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;

                                    MainActivity.restartApp(SyncService.this);
                                    mSyncStatus = -1;
                                } else if (response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING) {
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;

                                    mSyncStatus = -7;
                                } else if (response.body().errorCode == RestClient.ERROR_CODE_REQUEST_NOT_VALID || response.body().errorCode == RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR) {
                                    // kept as a sync error for this contact
                                    mIsSyncingPerfect = false;

                                    // A refused delete is recorded as DEL_SERVER with status 1, so
                                    // the loop goes on to the next contact.
                                    mSyncStatus = 1;
                                    mErrorInfo = new SyncErrorContactInfo(params[0], "DEL_SERVER", response.body().errorCode, message);
                                } else if (response.body().errorCode == RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED) {
                                    mIsSyncingPerfect = false;

                                    mSyncStatus = -10;
                                } else if (response.body().errorCode == RestClient.ERROR_CODE_BACKGROUND_IS_BUSY_FOR_PURGE) {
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
                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<MessageResponseResult> call, Throwable error) {
                            String message = error.getMessage();
                            String log = String.format(Locale.US, "onFailure: [%s] [%s]", error, message);
                            log += "\n" + addNetworkInfos(mActivity);
                            Log.i("ZenveTia", log);
                            LogUtil.writeToLogFile(SyncService.this, log + "\n");

                            // A transport failure gives -11. mIsRetry stays false, so no further
                            // request is sent.
                            mSyncStatus = -11;
                            mIsSyncingPerfect = false;
                            mIsWaitingResponse = false;
                        }
                    });

                    // wait until the callback has handled the response
                    while (mIsWaitingResponse) {
                        SystemClock.sleep(1);
                    }
                }

                // Counted after every pass, whether a request was sent or not.
                mRetryIndex++;
            }

            Log.i("ZenveTia", "UploadDeleteTask END");
            // Advanced once, after all passes.
            mIndexOfContactAction++;

            // A refusal becomes an error row and a list entry for the end-of-run log.
            if (mErrorInfo != null) {
                LogUtil.writeToLogFileBySync(mActivity, "1 mGuid=" + mErrorInfo.mGuid + "mErrorCode=" + mErrorInfo.mErrorCode +
                        "mDateTime=" + mErrorInfo.mDateTime + "mMessage=" + mErrorInfo.mMessage + "\n");
                DBManager.mSync.updateSyncError(mErrorInfo.mGuid, mErrorInfo.mErrorCode, mErrorInfo.mDateTime, mErrorInfo.mMessage);
                mSyncErrorContactInfoList.add(mErrorInfo);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String aVoid) {
            restContact();
            super.onPostExecute(aVoid);
        }
    }

	/**
	 * Pushes a local change of an existing server contact. It first asks the server (UpdateCheck)
	 * which parts differ, then uploads the needed images in the order front, rear, profile to get
	 * their server GUIDs, and finally sends one Update naming the changed components, retried
	 * while the server is busy. Each stage needs the previous one done; otherwise the run is
	 * marked imperfect and the action still counts as done.
	 */
	private class UploadUpdateTask extends AsyncTask<String, Void, String> {
		private SyncErrorContactInfo mErrorInfo;
		/**
		 * Status word from UpdateCheck, kept for the switch and the log.
		 */
		private String mContactStatus = "";
		private volatile boolean mIsWaitingResponse = false;
		/**
		 * Set only for the four known contact statuses. Without it no stage runs, and the run is
		 * marked imperfect at the end.
		 */
		private boolean mToUpdate = false;
		private boolean mToUpdateContent = false;
		private boolean mToUpdateCategory = false;
		private boolean mToUpdateFrontImage = false;
		private boolean mToUpdateRearImage = false;
		private boolean mToUpdateProfile = false;
		private boolean mToUpdateShareAccount = false;

		/**
		 * Server GUIDs of uploaded images. A GUID is "" after an attempt that got none, and null
		 * when that side was not part of this update.
		 */
		private String frontImageGUID = null;
		private String rearImageGUID = null;
		private String profileGUID = null;

		@Override
		protected String doInBackground(final String... value) {
			Log.i("ZenveTia", "UploadUpdateTask START: " + value[0]);
			String token = AppPreferenceManager.getInstance().getUserToken(SyncService.this);
			String userguid = AppPreferenceManager.getInstance().getUserGUID(SyncService.this);

			mErrorInfo = null;
			mSyncStatus = 1;
			// Without a sync row nothing is checked or sent, and the run is marked imperfect at
			// the end.
			final SyncEntry entry = Sync.querySyncContact(value[0]);

			// *************************************************************************************************************
			// ask the server which parts of the contact have to be uploaded
			// *************************************************************************************************************
			if (!mIsDestroy && entry != null) {
				// The check carries every stored hash plus the last sync time, so the server can
				// name the components that differ.
				ContactUpdateCheckVo checkVo = new ContactUpdateCheckVo();
				checkVo.accountGuid = userguid;
				checkVo.backImageSHA1 = entry.mRearETag;
				checkVo.categorySHA1 = entry.mCategoryETag;
				checkVo.contactGuid = entry.mLocalID;
				checkVo.contentSHA1 = entry.mETag;
				checkVo.frontImageSHA1 = entry.mFrontETag;
				checkVo.lastModifyTime = entry.mSyncModifiedTime;
				checkVo.logoSHA1 = entry.mPhotoETag;
				checkVo.accountcanviewSHA1 = entry.mSharedAccountETag;

				Call<UpdateCheckContactResponseResult> checkCall = RestClient.getApiSyncContact().UpdateCheck(token, checkVo);
				// The flag is set before enqueue, so the wait loop below cannot miss an answer
				// that arrives quickly.
				mIsWaitingResponse = true;
				checkCall.enqueue(new Callback<UpdateCheckContactResponseResult>() {
					@Override
					public void onResponse(Call<UpdateCheckContactResponseResult> call, Response<UpdateCheckContactResponseResult> response) {
						String msg = "", resultMsg;

						if (response.body() == null) {
							RestManager.logResponseBody(response.errorBody());

							resultMsg = String.format(
								Locale.US,
								"onResponse: [%d] [%s] [null] [%s]",
								response.code(),
								response.isSuccessful(),
								msg
							);
						} else {
							msg = response.body().message;

							resultMsg = String.format(
								Locale.US,
								"onResponse: [%d] [%s] [%d] [%s]",
								response.code(),
								response.isSuccessful(),
								response.body().errorCode,
								msg
							);
						}
						Log.i("ZenveTia", resultMsg);
						LogUtil.writeToLogFile(
							SyncService.this,
							resultMsg + "\n"
						);

						// -6 is the default that an answer carrying data replaces with 1.
						mSyncStatus = -6;

						String statusMsg = "No data";
						if (
							response.isSuccessful() &&
							(response.body() != null)
						) {
							if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
								if (response.body().data != null) {
									mContactStatus = response.body().data.contactStatus;
									statusMsg = mContactStatus;
									// CONTACT_NO_EXIST, SERVER_IS_NEWER and SAME_WITH_SERVER set
									// mToUpdate without any components, so the later stages only
									// clear the row's pending flags and send nothing.
									// CLIENT_IS_NEWER maps each UC_ name to its flag; unknown
									// names are only logged.
									switch (mContactStatus) {
									case "CONTACT_NO_EXIST":
									case "SERVER_IS_NEWER":
									case "SAME_WITH_SERVER":
										mToUpdate = true;
										break;
									case "CLIENT_IS_NEWER":
										mToUpdate = true;
										if (
											response.body().data.updateComponents != null &&
											response.body().data.updateComponents.size() > 0
										) {
											String componentsMsg = statusMsg + ": [";
											for (String component : response.body().data.updateComponents) {
												switch (component) {
												case "UC_CATEGORY":
													mToUpdateCategory = true;
													break;
												case "UC_FRONT_IMAGE":
													mToUpdateFrontImage = true;
													break;
												case "UC_CONTENT":
													mToUpdateContent = true;
													break;
												case "UC_LOGO":
													mToUpdateProfile = true;
													break;
												case "UC_SHARE_ACCOUNT":
													mToUpdateShareAccount = true;
													break;
												case "UC_BACK_IMAGE":
													mToUpdateRearImage = true;
													break;
												default:
													break;
												}
												componentsMsg = componentsMsg + component + " ";
											}
											statusMsg = componentsMsg + "]";
										}
										break;
									default:
										break;
									}
									// Status 1 only when data was present. A successful answer
									// without data keeps -6 and clears mIsSyncingPerfect.
									mSyncStatus = 1;
								} else {
									mIsSyncingPerfect = false;
								}
							} else {
								switch (response.body().errorCode) {
								case RestClient.ERROR_CODE_UNAUTHORIZED:
								case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
								case RestClient.ERROR_CODE_ACCOUNT_LOCK:
									mIsSyncingPerfect = false;
									mIsDestroy = true;
									MainActivity.restartApp(SyncService.this);
									mSyncStatus = -1;
									break;
								// 404 and server-is-newer count as done for the loop. mToUpdate
								// stays false, so the final stage marks the run imperfect.
								case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
								case RestClient.ERROR_CODE_UPDATE_FAILED_SERVER_IS_NEWER:
									mSyncStatus = 1;
									break;
								// A refused check is recorded as UPDATE_SERVER with status 1;
								// nothing is uploaded.
								case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
								case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
									mIsSyncingPerfect = false;
									mSyncStatus = 1;
									mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_SERVER", response.body().errorCode, msg);
									break;
								case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
									mIsSyncingPerfect = false;
									mIsDestroy = true;
									mSyncStatus = -7;
									break;
								case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
									mIsSyncingPerfect = false;
									mSyncStatus = -10;
									break;
								case RestClient.ERROR_CODE_BACKGROUND_IS_BUSY_FOR_PURGE:
									mIsSyncingPerfect = false;
									mIsDestroy = true;
									mSyncStatus = -16;
									break;
								case 486:
									mIsSyncingPerfect = false;
									mIsDestroy = true;
									mSyncStatus = -21;
									break;
								case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
									mIsSyncingPerfect = false;
									mIsDestroy = true;
									mSyncStatus = -18;
									break;
								case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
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
							// A non-2xx answer or a missing body counts as -6.
							mIsSyncingPerfect = false;
							mSyncStatus = -6;
						}
						Log.i("ZenveTia", statusMsg);
						LogUtil.writeToLogFile(
							SyncService.this,
							statusMsg + "\n"
						);
						mIsWaitingResponse = false;
					}

					@Override
					public void onFailure(Call<UpdateCheckContactResponseResult> call, Throwable t) {
						String msg = t.getMessage();
						String tWithMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg) + "\n" + addNetworkInfos(mActivity);

						Log.i("ZenveTia", tWithMessage);
						LogUtil.writeToLogFile(
							SyncService.this,
							tWithMessage + "\n"
						);

						// A transport failure gives -11 and leaves mToUpdate false, so no stage
						// runs.
						mSyncStatus = -11;
						mIsSyncingPerfect = false;
						mIsWaitingResponse = false;
					}
				});
				// wait for the asynchronous response
				while (mIsWaitingResponse) {
					SystemClock.sleep(1);
				}
			}

			// Component names for the Update request. Image components are added only when a GUID
			// was obtained, or when a side with no file and no stored ETag is sent with an empty
			// GUID.
			ArrayList<String> updateComponents = new ArrayList<>();

			// *************************************************************************************************************
			// upload front image
			// *************************************************************************************************************
			boolean isFrontImageDone;
			// Images are handled only when the check asked for an update. A stopped service or a
			// missing row skips every stage.
			if (!mIsDestroy && entry != null && mToUpdate) {
				String imagePath = ImageManager.getCardImagePath(value[0], true);
				// For a front image that needs updating: an existing file is uploaded and its GUID
				// kept. A missing file with a stored ETag leaves the side not done. A missing file
				// with no ETag is sent as UC_FRONT_IMAGE with an empty GUID. When the front needs
				// no update it counts as done.
				if (mToUpdateFrontImage) {
					// The GUID is reset to "" so that a failed upload is seen as not done.
					frontImageGUID = "";
					if (FileUtil.isFileExists(imagePath)) {
						mIsWaitingResponse = true;
						RequestBody file = RequestBody.create(MediaType.parse("multipart/form-data"), new File(imagePath));
						RestClient.getApiContactPrivate().upload_image(token, file).enqueue(new Callback<MessageResponseResult>() {
							@Override
							public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
								String msg = "", resultMsg;

								if (response.body() == null) {
									RestManager.logResponseBody(response.errorBody());

									resultMsg = String.format(
										Locale.US,
										"onResponse: [%d] [%s] [null] [%s]",
										response.code(),
										response.isSuccessful(),
										msg
									);
								} else {
									msg = response.body().message;

									resultMsg = String.format(
										Locale.US,
										"onResponse: [%d] [%s] [%d] [%s]",
										response.code(),
										response.isSuccessful(),
										response.body().errorCode,
										msg
									);
								}
								Log.i("ZenveTia", resultMsg);
								LogUtil.writeToLogFile(
									SyncService.this,
									resultMsg + "\n"
								);

								if (
									response.isSuccessful() &&
									(response.body() != null)
								) {
									switch (response.body().errorCode) {
									case RestClient.ERROR_CODE_IS_SUCCESSFUL:
										frontImageGUID = response.body().data;
										break;
									case RestClient.ERROR_CODE_UNAUTHORIZED:
									case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
									case RestClient.ERROR_CODE_ACCOUNT_LOCK:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										MainActivity.restartApp(SyncService.this);
										mSyncStatus = -1;
										break;
									// 404 and 462 leave the GUID empty without marking the run
									// imperfect, so the side is simply not done.
									case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
									case 462:
										break;
									case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
										mIsSyncingPerfect = false;
										mSyncStatus = -10;
										break;
									case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
									case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
										mIsSyncingPerfect = false;
										mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_SERVER", response.body().errorCode, msg);
										break;
									case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -7;
										break;
									case 486:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -21;
										break;
									case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -18;
										break;
									case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -19;
										break;
									default:
										mIsSyncingPerfect = false;
										mSyncStatus = -12;
										break;
									}
								} else {
									mIsSyncingPerfect = false;
									mSyncStatus = -12;
								}

								mIsWaitingResponse = false;
							}

							@Override
							public void onFailure(Call<MessageResponseResult> call, Throwable t) {
								String msg = t.getMessage();
								String tWithMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg) + "\n" + addNetworkInfos(mActivity);

								Log.i("ZenveTia", tWithMessage);
								LogUtil.writeToLogFile(
									SyncService.this,
									tWithMessage + "\n"
								);

								mSyncStatus = -11;
								mIsSyncingPerfect = false;
								mIsWaitingResponse = false;
							}
						});
						while (mIsWaitingResponse) {
							SystemClock.sleep(1);
						}
						// Done only when the server returned a non-empty GUID.
						if (StringUtil.isValid(frontImageGUID)) {
							updateComponents.add("UC_FRONT_IMAGE");
							isFrontImageDone = true;
						} else {
							isFrontImageDone = false;
						}
					} else if (StringUtil.isValid(entry.mFrontETag)) {
						isFrontImageDone = false;
					} else {
						updateComponents.add("UC_FRONT_IMAGE");
						isFrontImageDone = true;
					}
				} else {
					isFrontImageDone = true;
				}
			} else {
				isFrontImageDone = false;
			}

			// *************************************************************************************************************
			// upload rear image
			// *************************************************************************************************************
			boolean isRearImageDone;
			// The rear stage runs only after the front is done.
			if (!mIsDestroy && entry != null && mToUpdate && isFrontImageDone) {
				String imagePath = ImageManager.getCardImagePath(value[0], false);
				// Same rules as the front, with UC_BACK_IMAGE as the component name.
				if (mToUpdateRearImage) {
					rearImageGUID = "";
					if (FileUtil.isFileExists(imagePath)) {
						mIsWaitingResponse = true;
						RequestBody file = RequestBody.create(MediaType.parse("multipart/form-data"), new File(imagePath));
						RestClient.getApiContactPrivate().upload_image(token, file).enqueue(new Callback<MessageResponseResult>() {
							@Override
							public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
								String msg = "", resultMsg;

								if (response.body() == null) {
									RestManager.logResponseBody(response.errorBody());

									resultMsg = String.format(
										Locale.US,
										"onResponse: [%d] [%s] [null] [%s]",
										response.code(),
										response.isSuccessful(),
										msg
									);
								} else {
									msg = response.body().message;

									resultMsg = String.format(
										Locale.US,
										"onResponse: [%d] [%s] [%d] [%s]",
										response.code(),
										response.isSuccessful(),
										response.body().errorCode,
										msg
									);
								}
								Log.i("ZenveTia", resultMsg);
								LogUtil.writeToLogFile(
									SyncService.this,
									resultMsg + "\n"
								);

								if (
									response.isSuccessful() &&
									(response.body() != null)
								) {
									switch (response.body().errorCode) {
									case RestClient.ERROR_CODE_IS_SUCCESSFUL:
										rearImageGUID = response.body().data;
										break;
									case RestClient.ERROR_CODE_UNAUTHORIZED:
									case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
									case RestClient.ERROR_CODE_ACCOUNT_LOCK:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										MainActivity.restartApp(SyncService.this);
										mSyncStatus = -1;
										break;
									case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
									case 462:
										break;
									case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
										mIsSyncingPerfect = false;
										mSyncStatus = -10;
										break;
									case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
									case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
										mIsSyncingPerfect = false;
										mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_SERVER", response.body().errorCode, msg);
										break;
									case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -7;
										break;
									case 486:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -21;
										break;
									case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -18;
										break;
									case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -19;
										break;
									default:
										mIsSyncingPerfect = false;
										mSyncStatus = -12;
										break;
									}
								} else {
									mIsSyncingPerfect = false;
									mSyncStatus = -12;
								}

								mIsWaitingResponse = false;
							}

							@Override
							public void onFailure(Call<MessageResponseResult> call, Throwable t) {
								String msg = t.getMessage();
								String tWithMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg) + "\n" + addNetworkInfos(mActivity);

								Log.i("ZenveTia", tWithMessage);
								LogUtil.writeToLogFile(
									SyncService.this,
									tWithMessage + "\n"
								);

								mSyncStatus = -11;
								mIsSyncingPerfect = false;
								mIsWaitingResponse = false;
							}
						});
						while (mIsWaitingResponse) {
							SystemClock.sleep(1);
						}
						if (StringUtil.isValid(rearImageGUID)) {
							updateComponents.add("UC_BACK_IMAGE");
							isRearImageDone = true;
						} else {
							isRearImageDone = false;
						}
					} else if (StringUtil.isValid(entry.mRearETag)) {
						isRearImageDone = false;
					} else {
						updateComponents.add("UC_BACK_IMAGE");
						isRearImageDone = true;
					}
				} else {
					isRearImageDone = true;
				}
			} else {
				isRearImageDone = false;
			}

			// *************************************************************************************************************
			// upload profile image
			// *************************************************************************************************************
			boolean isProfileImageDone;
			// The profile stage needs both card sides done.
			if (!mIsDestroy && entry != null && mToUpdate && isFrontImageDone && isRearImageDone) {
				String imagePath = ImageManager.getProfileImagePath(value[0]);
				// Same rules again, with the profile image path and UC_LOGO.
				if (mToUpdateProfile) {
					profileGUID = "";
					if (FileUtil.isFileExists(imagePath)) {
						mIsWaitingResponse = true;
						RequestBody file = RequestBody.create(MediaType.parse("multipart/form-data"), new File(imagePath));
						RestClient.getApiContactPrivate().upload_image(token, file).enqueue(new Callback<MessageResponseResult>() {
							@Override
							public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
								String msg = "", resultMsg;

								if (response.body() == null) {
									RestManager.logResponseBody(response.errorBody());

									resultMsg = String.format(
										Locale.US,
										"onResponse: [%d] [%s] [null] [%s]",
										response.code(),
										response.isSuccessful(),
										msg
									);
								} else {
									msg = response.body().message;

									resultMsg = String.format(
										Locale.US,
										"onResponse: [%d] [%s] [%d] [%s]",
										response.code(),
										response.isSuccessful(),
										response.body().errorCode,
										msg
									);
								}
								Log.i("ZenveTia", resultMsg);
								LogUtil.writeToLogFile(
									SyncService.this,
									resultMsg + "\n"
								);

								if (
									response.isSuccessful() &&
									(response.body() != null)
								) {
									switch (response.body().errorCode) {
									case RestClient.ERROR_CODE_IS_SUCCESSFUL:
										profileGUID = response.body().data;
										break;
									case RestClient.ERROR_CODE_UNAUTHORIZED:
									case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
									case RestClient.ERROR_CODE_ACCOUNT_LOCK:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										MainActivity.restartApp(SyncService.this);
										mSyncStatus = -1;
										break;
									case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
									case 462:
										break;
									case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
										mIsSyncingPerfect = false;
										mSyncStatus = -10;
										break;
									case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
									case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
										mIsSyncingPerfect = false;
										mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_SERVER", response.body().errorCode, msg);
										break;
									case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -7;
										break;
									case 486:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -21;
										break;
									case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -18;
										break;
									case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
										mIsSyncingPerfect = false;
										mIsDestroy = true;
										mSyncStatus = -19;
										break;
									default:
										mIsSyncingPerfect = false;
										mSyncStatus = -12;
										break;
									}
								} else {
									mIsSyncingPerfect = false;
									mSyncStatus = -12;
								}

								mIsWaitingResponse = false;
							}

							@Override
							public void onFailure(Call<MessageResponseResult> call, Throwable t) {
								String msg = t.getMessage();
								String tWithMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg) + "\n" + addNetworkInfos(mActivity);

								Log.i("ZenveTia", tWithMessage);
								LogUtil.writeToLogFile(
									SyncService.this,
									tWithMessage + "\n"
								);

								mSyncStatus = -11;
								mIsSyncingPerfect = false;
								mIsWaitingResponse = false;
							}
						});
						while (mIsWaitingResponse) {
							SystemClock.sleep(1);
						}
						if (StringUtil.isValid(profileGUID)) {
							updateComponents.add("UC_LOGO");
							isProfileImageDone = true;
						} else {
							isProfileImageDone = false;
						}
					} else if (StringUtil.isValid(entry.mPhotoETag)) {
						isProfileImageDone = false;
					} else {
						updateComponents.add("UC_LOGO");
						isProfileImageDone = true;
					}
				} else {
					isProfileImageDone = true;
				}
			} else {
				isProfileImageDone = false;
			}

			// *************************************************************************************************************
			// upload text
			// *************************************************************************************************************
			CardModel card;
			// The text stage needs all three image stages done. With no content, category or
			// sharing change, only the local row's pending flags are cleared and no Update is
			// sent.
			if (!mIsDestroy && entry != null && mToUpdate && isFrontImageDone && isRearImageDone && isProfileImageDone) {
				if (!mToUpdateContent && !mToUpdateCategory && !mToUpdateShareAccount) {
					// only images changed, nothing more to send
					entry.mStatus = 0;
					entry.mAction = 0;
					entry.mServerStatus = 0;
					// Clearing the flags marks the contact as in step with the server, without any
					// server call.
					Sync.updateSyncContact(entry);
					card = null;
				} else if (
					Card.queryCardExist(
						value[0],
						Global.DEFAULT_UUID.ALL
					)
				) {
					// The card is read from the database here, so the upload carries the current
					// local content.
					card =
						Card.queryCompletedCard(
							SyncService.this.getApplicationContext(),
							value[0]
						);
					if (
						card != null
					) {
						// Only the changed text components are added; image components were added
						// by the stages above.
						if (mToUpdateContent) {
							updateComponents.add("UC_CONTENT");
						}
						if (mToUpdateCategory) {
							updateComponents.add("UC_CATEGORY");
						}
						if (mToUpdateShareAccount) {
							updateComponents.add("UC_SHARE_ACCOUNT");
						}

						// *****************************************************************************************************
						// create vo data
						// *****************************************************************************************************
						ContactUpdateVo upVo =
							SyncUtil.createUploadUpdateDataFromCard(
								SyncService.this,
								entry,
								card,
								frontImageGUID,
								rearImageGUID,
								profileGUID,
								updateComponents
							);

						// *****************************************************************************************************
						// reply
						// *****************************************************************************************************
						mIsRetry = true;
						// Same busy-retry scheme as UploadDeleteTask, but this loop breaks as soon
						// as no retry is asked for. The same upVo is sent each time.
						mRetryIndex = 0;
						while (mRetryIndex < 10) {
							mIsWaitingResponse = true;

							// Checked at the top, so the pass after a non-busy answer ends the
							// loop without sending.
							if (!mIsRetry) {
								break;
							}
							mIsRetry = false;
							RestClient.getApiSyncContact().Update(token, upVo).enqueue(new Callback<ContactProfileResponseResult>() {
								@Override
								public void onResponse(Call<ContactProfileResponseResult> call, Response<ContactProfileResponseResult> response) {
									String msg = "", resultMsg;

									if (response.body() == null) {
										RestManager.logResponseBody(response.errorBody());

										resultMsg = String.format(
											Locale.US,
											"onResponse: [%d] [%s] [null] [%s]",
											response.code(),
											response.isSuccessful(),
											msg
										);
									} else {
										msg = response.body().message;

										resultMsg = String.format(
											Locale.US,
											"onResponse: [%d] [%s] [%d] [%s]",
											response.code(),
											response.isSuccessful(),
											response.body().errorCode,
											msg
										);
									}
									Log.i("ZenveTia", resultMsg);
									LogUtil.writeToLogFile(
										SyncService.this,
										resultMsg + "\n"
									);

									ContactProfileResponseResult result = response.body();
									// -6 is the default that each case below replaces.
									mSyncStatus = -6;

									if (
										response.isSuccessful() &&
										(response.body() != null)
									) {
										switch (response.body().errorCode) {
										case RestClient.ERROR_CODE_IS_SUCCESSFUL:
											if (result != null) {
												SyncEntry currentEntry = Sync.querySyncContact(value[0]);
												// the contact must not have been modified locally while uploading
												if (
													currentEntry != null &&
													StringUtil.isValid(currentEntry.mSyncModifiedTime) &&
													StringUtil.isValid(entry.mSyncModifiedTime) &&
													entry.mSyncModifiedTime.compareToIgnoreCase(currentEntry.mSyncModifiedTime) == 0
												) {
													// The new row marks the contact as in step, with the
													// server's new times and hashes. mAction 1 and
													// mServerStatus 1 are what this task writes after an
													// update; the insert task writes mAction 2.
													SyncEntry newEntry = new SyncEntry();
													newEntry.mStatus = 0;
													newEntry.mAction = 1;
													newEntry.mServerStatus = 1;
													newEntry.mLocalID = value[0];
													newEntry.mDisplayModifiedTime = result.data.modifyTime;
													newEntry.mSyncModifiedTime = result.data.syncModifyTime;
													newEntry.mETag = result.data.textSha1;
													newEntry.mCategoryETag = result.data.categorySha1;
													newEntry.mPhotoETag = result.data.logoImageSha1;
													newEntry.mFrontETag = result.data.frontImageSha1;
													newEntry.mRearETag = result.data.rearImageSha1;
													Sync.updateSyncContact(newEntry);
												} else if (currentEntry != null && entry != null) {
													// A local edit during the upload keeps the old row;
													// only this log line is written, and the status
													// still becomes 1.
													Log.i(
														"ZenveTia",
														String.format(
															Locale.US,
															"Skip action: [currentTime: %s] != [entryTime: %s]",
															currentEntry.mSyncModifiedTime,
															entry.mSyncModifiedTime
														)
													);
												} else {
													Log.i("ZenveTia", "Skip action");
												}
												mSyncStatus = 1;
											} else {
												mIsSyncingPerfect = false;
											}
											break;
										// These codes stop the run and call
										// MainActivity.restartApp.
										case RestClient.ERROR_CODE_UNAUTHORIZED:
										case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
										case RestClient.ERROR_CODE_ACCOUNT_LOCK:
											mIsSyncingPerfect = false;
											mIsDestroy = true;
											MainActivity.restartApp(SyncService.this);
											mSyncStatus = -1;
											break;
										// 404 and server-is-newer count as done, and nothing local
										// changes.
										case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
										case RestClient.ERROR_CODE_UPDATE_FAILED_SERVER_IS_NEWER:
											mSyncStatus = 1;
											break;
										// ERROR_CODE_REACHED_MAX_COUNT_PRIVATE stops the run with
										// -8.
										case RestClient.ERROR_CODE_REACHED_MAX_COUNT_PRIVATE:
											mIsSyncingPerfect = false;
											mIsDestroy = true;
											mSyncStatus = -8;
											break;
										// Busy answers send again at once; the tenth attempt gives
										// -17 and stops.
										case RestClient.ERROR_CODE_THREAD_IS_BUSY:
											// retry until the last attempt
											mIsRetry = true;
											if (mRetryIndex == 9) {
												mIsRetry = false;
												mIsSyncingPerfect = false;
												mSyncStatus = -17;
											}
											break;
										// A refused update is recorded as UPDATE_SERVER with
										// status 1, and the loop goes on.
										case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
										case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
											mIsSyncingPerfect = false;
											mSyncStatus = 1;
											mErrorInfo = new SyncErrorContactInfo(value[0], "UPDATE_SERVER", response.body().errorCode, msg);
											break;
										case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
											mIsSyncingPerfect = false;
											mIsDestroy = true;
											mSyncStatus = -7;
											break;
										case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
											mIsSyncingPerfect = false;
											mSyncStatus = -10;
											break;
										case RestClient.ERROR_CODE_BACKGROUND_IS_BUSY_FOR_PURGE:
											mIsSyncingPerfect = false;
											mIsDestroy = true;
											mSyncStatus = -16;
											break;
										case 486:
											mIsSyncingPerfect = false;
											mIsDestroy = true;
											mSyncStatus = -21;
											break;
										case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
											mIsSyncingPerfect = false;
											mIsDestroy = true;
											mSyncStatus = -18;
											break;
										case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
											mIsSyncingPerfect = false;
											mIsDestroy = true;
											mSyncStatus = -19;
											break;
										default:
											mIsSyncingPerfect = false;
											mSyncStatus = -12;
											break;
										}
									} else {
										mIsSyncingPerfect = false;
										mSyncStatus = -6;
									}

									mIsWaitingResponse = false;
								}

								@Override
								public void onFailure(Call<ContactProfileResponseResult> call, Throwable t) {
									String msg = t.getMessage();
									String tWithMessage = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg) + "\n" + addNetworkInfos(mActivity);

									Log.i("ZenveTia", tWithMessage);
									LogUtil.writeToLogFile(
										SyncService.this,
										tWithMessage + "\n"
									);

									mSyncStatus = -11;
									mIsSyncingPerfect = false;
									mIsWaitingResponse = false;
								}
							});
							while (mIsWaitingResponse) {
								SystemClock.sleep(1);
							}
							// Counted after each sent request; the loop ends at ten or at the
							// first pass without a retry request.
							mRetryIndex++;
						}
					} else {
						// No completed card could be loaded, so nothing is sent and the run is
						// imperfect.
						mIsSyncingPerfect = false;
					}
				} else {
					// data not exist on local
					mIsSyncingPerfect = false;
					// The sync row is removed because no local card is left to upload from.
					Sync.deleteSyncContact(entry.mLocalID);
					card = null;
				}
			} else {
				// Reached when the check did not ask for an update, an image stage was not done,
				// the service was stopped, or there was no row.
				mIsSyncingPerfect = false;
				card = null;
			}

			Log.i("ZenveTia", "[" + entry + "][" + mToUpdate + "][" + card + "][" + isFrontImageDone + "][" + isRearImageDone + "][" + isProfileImageDone + "]");
			Log.i("ZenveTia", "UploadUpdateTask END: [" + frontImageGUID + "][" + rearImageGUID + "][" + profileGUID + "]");

			// Advanced once, after every stage.
			mIndexOfContactAction++;

			// A refusal from any stage becomes one error row; only the last one recorded is kept.
			if (mErrorInfo != null) {
				LogUtil.writeToLogFileBySync(mActivity, "7 mGuid=" + mErrorInfo.mGuid + "mErrorCode=" + mErrorInfo.mErrorCode + "mDateTime=" + mErrorInfo.mDateTime + "mMessage=" + mErrorInfo.mMessage + "\n");
				Sync.updateSyncError(mErrorInfo.mGuid, mErrorInfo.mErrorCode, mErrorInfo.mDateTime, mErrorInfo.mMessage);
				mSyncErrorContactInfoList.add(mErrorInfo);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String mReturn) {
			restContact();
			super.onPostExecute(mReturn);
		}
	}

    /**
     * Creates a local card on the server. Each pass asks IsExist; when the server does not have
     * the contact, the three images are uploaded in order and a Create request is sent. Passes
     * repeat, up to ten, while the server is busy or reports the GUID as used. In the second case
     * the card gets a new id from CardModelManager.createUniqueID(18), and the next pass works
     * under it.
     */
    private class UploadInsertTask extends AsyncTask<String, Void, String> {
        private SyncErrorContactInfo mErrorInfo;
        private volatile boolean mIsWaitingResponse = false;
        /**
         * Answer to IsExist. When it is true nothing is uploaded, and the action counts as done
         * without changing the row. Its value carries over between passes.
         */
        private boolean mIsExist = false;
        private String frontImageGUID = null;
        private String rearImageGUID = null;
        private String profileGUID = null;
        /**
         * Key of the card being created. It changes when the server reports the GUID as used and
         * SyncUtil.replaceUUID succeeds, and every later request and row then uses the new value.
         */
        private String targetUUID = "";

        @Override
        protected String doInBackground(String... uUIDs) {
            Log.i("ZenveTia", "UploadInsertTask START: " + uUIDs[0]);

            String userToken = AppPreferenceManager.getInstance().getUserToken(SyncService.this);
            String userGuid = AppPreferenceManager.getInstance().getUserGUID(SyncService.this);

            mErrorInfo = null;
            // Status 1 lets the loop continue unless a callback sets an error.
            SyncService.mSyncStatus = 1;

            targetUUID = uUIDs[0];
            // The shared retry fields are reset for this contact.
            mIsRetry = true;
            mRetryIndex = 0;
            // The loop runs while a callback asks for another pass. Example: a GUID clash on pass
            // 0 sets mIsRetry, the card is renamed, and pass 1 checks and uploads again under the
            // new key.
            while (mRetryIndex < 10 && mIsRetry) {
                mIsRetry = false;
                // A local card must exist; otherwise the contact is dropped by the else branch at
                // the bottom.
                if (DBManager.mCard.queryCardExist(targetUUID, Global.DEFAULT_UUID.ALL)) {
                    boolean isDone = false;
                    {
                        mIsWaitingResponse = true;
                        // Asks whether the server already has a contact with this key for the
                        // account.
                        RestClient.getApiSyncContact().IsExist(userToken, targetUUID, userGuid).enqueue(new Callback<BooleanResponseResult>() {
                            @Override
                            public void onResponse(Call<BooleanResponseResult> call, Response<BooleanResponseResult> response) {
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

                                mSyncStatus = -6;
                                if (response.isSuccessful() && response.body() != null) {
                                    if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                        if (response.body() != null) {
                                            // true means the server already has the contact, so
                                            // nothing is created.
                                            mIsExist = response.body().data;
                                            mSyncStatus = 1;
                                        } else {
                                            mIsSyncingPerfect = false;
                                        }
                                    }else {
                                        switch (response.body().errorCode) {
                                            // A 404 leaves mIsExist false, so the upload goes
                                            // ahead.
                                            case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                                                mSyncStatus = 1;
                                                break;

                                            case RestClient.ERROR_CODE_UNAUTHORIZED:
                                            case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                            case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                                mIsSyncingPerfect = false;
                                                mIsDestroy = true;
                                                MainActivity.restartApp(SyncService.this);
                                                mSyncStatus = -1;
                                                break;

                                            case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                                mIsSyncingPerfect = false;
                                                mIsDestroy = true;
                                                mSyncStatus = -7;
                                                break;

                                            case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                                mIsSyncingPerfect = false;
                                                mSyncStatus = -10;
                                                break;

                                            case RestClient.ERROR_CODE_BACKGROUND_IS_BUSY_FOR_PURGE:
                                                mIsSyncingPerfect = false;
                                                mIsDestroy = true;
                                                mSyncStatus = -16;
                                                break;

                                            case 486:
                                                mIsSyncingPerfect = false;
                                                mIsDestroy = true;
                                                mSyncStatus = -21;
                                                break;

                                            // A refused check is recorded as ADD_SERVER with
                                            // status 1.
                                            case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                            case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
                                                mIsSyncingPerfect = false;
                                                mSyncStatus = 1;
                                                mErrorInfo = new SyncErrorContactInfo(targetUUID, "ADD_SERVER", response.body().errorCode, message);
                                                break;

                                            case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                                mIsSyncingPerfect = false;
                                                mIsDestroy = true;
                                                mSyncStatus = -18;
                                                break;

                                            case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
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
                            public void onFailure(Call<BooleanResponseResult> call, Throwable t) {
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
                    // isDone only records that the check returned; the outcome is in mIsExist and
                    // mSyncStatus.
                    isDone = true;

                    // The upload stages run only when the service is not stopped and the server
                    // does not have the contact.
                    if (!mIsDestroy && isDone && !mIsExist) {
                        isDone = false;
                        CardModel cardModel = DBManager.mCard.queryCompletedCard(getApplicationContext(), targetUUID);
                        // Sync row before uploading. It is compared after Create to detect a local
                        // edit made in the meantime.
                        SyncEntry beforeSyncEntry = DBManager.mSync.querySyncContact(targetUUID);
                        if (!mIsDestroy && cardModel != null) {
                            // Upload front image
                            String filePath = ImageManager.getCardImagePath(cardModel.mID, true);
                            // A missing image file counts as done with an empty GUID, so a card
                            // without that side can still be created.
                            frontImageGUID = "";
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
                                                if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                                    if (response.body() != null) {
                                                        frontImageGUID = response.body().data;
                                                    } else {
                                                        mIsSyncingPerfect = false;
                                                    }
                                                }else {
                                                    switch (response.body().errorCode) {
                                                        // A 404 on upload leaves the GUID empty, so the side
                                                        // is not done, without marking the run imperfect.
                                                        case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                                                            break;

                                                        case RestClient.ERROR_CODE_UNAUTHORIZED:
                                                        case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                                        case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            MainActivity.restartApp(SyncService.this);
                                                            mSyncStatus = -1;
                                                            break;

                                                        case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                                            mIsSyncingPerfect = false;
                                                            mSyncStatus = -10;
                                                            break;

                                                        case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            mSyncStatus = -7;
                                                            break;

                                                        case 486:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            mSyncStatus = -21;
                                                            break;

                                                        case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                                        case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
                                                            mIsSyncingPerfect = false;
                                                            mErrorInfo = new SyncErrorContactInfo(targetUUID, "ADD_SERVER", response.body().errorCode, message);
                                                            break;

                                                        case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            mSyncStatus = -18;
                                                            break;

                                                        case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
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
                                // Done only with a non-empty GUID from the server.
                                isDone = StringUtil.isValid(frontImageGUID);
                            } else {
                                isDone = true;
                            }
                        }

                        // isDone is reused for each stage, so its value is copied out and reset
                        // before the next stage.
                        boolean isFrontImageDone = isDone;
                        isDone = false;
                        if (!mIsDestroy && cardModel != null && isFrontImageDone) {
                            // Upload rear image
                            String filePath = ImageManager.getCardImagePath(cardModel.mID, false);
                            // The rear is uploaded only after the front is done, following the
                            // same rules.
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
                                                if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                                    if (response.body() != null) {
                                                        rearImageGUID = response.body().data;
                                                    } else {
                                                        mIsSyncingPerfect = false;
                                                    }
                                                }else {
                                                    switch (response.body().errorCode) {
                                                        case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                                                            break;

                                                        case RestClient.ERROR_CODE_UNAUTHORIZED:
                                                        case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                                        case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            MainActivity.restartApp(SyncService.this);
                                                            mSyncStatus = -1;
                                                            break;

                                                        case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                                            mIsSyncingPerfect = false;
                                                            mSyncStatus = -10;
                                                            break;

                                                        case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            mSyncStatus = -7;
                                                            break;

                                                        case 486:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            mSyncStatus = -21;
                                                            break;

                                                        case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                                        case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
                                                            mIsSyncingPerfect = false;
                                                            mErrorInfo = new SyncErrorContactInfo(targetUUID, "ADD_SERVER", response.body().errorCode, message);
                                                            break;

                                                        case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            mSyncStatus = -18;
                                                            break;

                                                        case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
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
                        if (!mIsDestroy && cardModel != null && isFrontImageDone && isRearImageDone) {
                            // Upload profile image
                            String filePath = ImageManager.getProfileImagePath(cardModel.mID);
                            // The profile image needs both sides done and follows the same rules.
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
                                                if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                                    if (response.body() != null) {
                                                        profileGUID = response.body().data;
                                                    } else {
                                                        mIsSyncingPerfect = false;
                                                    }
                                                }else {
                                                    switch (response.body().errorCode) {
                                                        case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                                                            break;

                                                        case RestClient.ERROR_CODE_UNAUTHORIZED:
                                                        case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                                        case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            MainActivity.restartApp(SyncService.this);
                                                            mSyncStatus = -1;
                                                            break;

                                                        case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                                            mIsSyncingPerfect = false;
                                                            mSyncStatus = -10;
                                                            break;

                                                        case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            mSyncStatus = -7;
                                                            break;

                                                        case 486:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            mSyncStatus = -21;
                                                            break;

                                                        case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                                        case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
                                                            mIsSyncingPerfect = false;
                                                            mErrorInfo = new SyncErrorContactInfo(targetUUID, "ADD_SERVER", response.body().errorCode, message);
                                                            break;

                                                        case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                                            mIsSyncingPerfect = false;
                                                            mIsDestroy = true;
                                                            mSyncStatus = -18;
                                                            break;

                                                        case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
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
                        // Create is sent only with all three image stages done; any gap marks the
                        // run imperfect.
                        if (!mIsDestroy && cardModel != null && isFrontImageDone && isRearImageDone && isProfileImageDone) {
                            // Upload insert
                            ContactCreationWithImageVo requestBodyData = SyncUtil.createUploadInsertDataFromCard(SyncService.this, cardModel, frontImageGUID, rearImageGUID, profileGUID, false);
                            {
                                // The request carries the card and the three GUIDs; an empty GUID
                                // is passed for each side that had no file.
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

                                        ContactProfileResponseResult result = response.body();
                                        mSyncStatus = -6;

                                        if (response.isSuccessful() && response.body() != null) {
                                            if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                                if (result !=  null) {
                                                    SyncEntry afterSyncEntry = DBManager.mSync.querySyncContact(targetUUID);
                                                    // The new row, with mAction 2 and the server's times
                                                    // and hashes including the sharing hash, is written
                                                    // only if the local sync time did not change during
                                                    // the upload. Otherwise only a log line is written.
                                                    if (beforeSyncEntry != null && StringUtil.isValid(beforeSyncEntry.mSyncModifiedTime)
                                                            && afterSyncEntry != null && StringUtil.isValid(afterSyncEntry.mSyncModifiedTime)
                                                            && beforeSyncEntry.mSyncModifiedTime.compareToIgnoreCase(afterSyncEntry.mSyncModifiedTime) == 0) {
                                                        SyncEntry syncEntry = new SyncEntry();
                                                        syncEntry.mStatus = 0;
                                                        syncEntry.mAction = 2;
                                                        syncEntry.mServerStatus = 1;
                                                        syncEntry.mLocalID = targetUUID;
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
                                                    // Status 1 is set even when the row was not
                                                    // replaced.
                                                    mSyncStatus = 1;
                                                } else  {
                                                    mIsSyncingPerfect = false;
                                                }
                                            } else {
                                                switch (response.body().errorCode) {
                                                    // A busy answer asks for another pass; on the tenth
                                                    // the status becomes -17.
                                                    case RestClient.ERROR_CODE_THREAD_IS_BUSY:
                                                        mIsRetry = true;
                                                        if (mRetryIndex == 9) {
                                                            mIsRetry = false;
                                                            mIsSyncingPerfect = false;
                                                            mSyncStatus = -17;
                                                        }
                                                        break;

                                                    // These three quota codes stop the run with -8, -14
                                                    // and -15.
                                                    case RestClient.ERROR_CODE_REACHED_MAX_COUNT_PRIVATE:
                                                        mIsSyncingPerfect = false;
                                                        mIsDestroy = true;
                                                        mSyncStatus = -8;
                                                        break;
                                                    case RestClient.ERROR_CODE_REACHED_MAX_COUNT_OWNING:
                                                        mIsSyncingPerfect = false;
                                                        mIsDestroy = true;
                                                        mSyncStatus = -14;
                                                        break;

                                                    case RestClient.ERROR_CODE_REACHED_MAX_COUNT_DB:
                                                        mIsSyncingPerfect = false;
                                                        mIsDestroy = true;
                                                        mSyncStatus = -15;
                                                        break;

                                                    // A 404 counts as done with no local change.
                                                    case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                                                        mSyncStatus = 1;
                                                        break;

                                                    case RestClient.ERROR_CODE_UNAUTHORIZED:
                                                    case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                                    case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                                        mIsSyncingPerfect = false;
                                                        mIsDestroy = true;
                                                        MainActivity.restartApp(SyncService.this);
                                                        mSyncStatus = -1;
                                                        break;

                                                    case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                                        mIsSyncingPerfect = false;
                                                        mIsDestroy = true;
                                                        mSyncStatus = -7;
                                                        break;

                                                    case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                                        mIsSyncingPerfect = false;
                                                        mSyncStatus = -10;
                                                        break;

                                                    case RestClient.ERROR_CODE_BACKGROUND_IS_BUSY_FOR_PURGE:
                                                        mIsSyncingPerfect = false;
                                                        mIsDestroy = true;
                                                        mSyncStatus = -16;
                                                        break;

                                                    case 486:
                                                        mIsSyncingPerfect = false;
                                                        mIsDestroy = true;
                                                        mSyncStatus = -21;
                                                        break;

                                                    // A refused create is recorded as ADD_SERVER with
                                                    // status 1.
                                                    case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                                    case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
                                                        mIsSyncingPerfect = false;
                                                        mSyncStatus = 1;
                                                        mErrorInfo = new SyncErrorContactInfo(targetUUID, "ADD_SERVER", response.body().errorCode, message);
                                                        break;

                                                    case RestClient.ERROR_CODE_SPECIFIED_GUID_HAS_BEEN_USED:
                                                        // The UUID is taken on the server: retry under a new one
                                                        mIsRetry = true;
                                                        // If the rename fails, targetUUID stays the same,
                                                        // and the next pass sends the same key again.
                                                        String newUuid = CardModelManager.createUniqueID(18);
                                                        boolean isReplaceUUIDSuccess = SyncUtil.replaceUUID(targetUUID, newUuid);
                                                        if (isReplaceUUIDSuccess) {
                                                            targetUUID = newUuid;
                                                        }
                                                        break;

                                                    case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                                        mIsSyncingPerfect = false;
                                                        mIsDestroy = true;
                                                        mSyncStatus = -18;
                                                        break;

                                                    case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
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
                            // Some image stage was not done, so no Create is sent.
                            mIsSyncingPerfect = false;
                        }
                        Log.i("ZenveTia", "[" + cardModel + "][" + isFrontImageDone + "][" + isRearImageDone + "][" + isProfileImageDone + "]");
                        Log.i("ZenveTia", "UploadInsertTask END: [" + frontImageGUID + "][" + rearImageGUID + "][" + profileGUID + "]");

                        // Counted once per contact: on the pass that asks for no retry, or on the
                        // last allowed pass.
                        if (!mIsRetry || mRetryIndex == 9) {
                            mIndexOfContactAction++;
                        }
                    } else {
                        mIndexOfContactAction++;
                    }

                    // Error rows use targetUUID as it was at the time of the refusal.
                    if (mErrorInfo != null) {
                        LogUtil.writeToLogFileBySync(mActivity, "5 mGuid="+mErrorInfo.mGuid+"mErrorCode="+mErrorInfo.mErrorCode+"mDateTime="+mErrorInfo.mDateTime+"mMessage="+mErrorInfo.mMessage + "\n");
                        DBManager.mSync.updateSyncError(mErrorInfo.mGuid, mErrorInfo.mErrorCode, mErrorInfo.mDateTime, mErrorInfo.mMessage);
                        mSyncErrorContactInfoList.add(mErrorInfo);
                    }
                } else {
                    // No local card: the action counts as done, and the contact's sync and error
                    // rows are deleted.
                    mIndexOfContactAction++;
                    DBManager.mSync.deleteSyncContact(targetUUID);
                    DBManager.mSync.deleteSyncError(targetUUID);
                }
                // Incremented after each pass, so a callback on pass 9 sees 9 and gives up.
                mRetryIndex++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Continues the loop on the main thread with the index and status set above.
            restContact();

            super.onPostExecute(s);
        }
    }

    /**
     * Second stage, started by CheckBeforeSync. It refreshes the token again on a pool thread,
     * provided mActivity is set and not finishing. On success it keeps the screen on, clears the
     * error table, shows 0% and starts OtherAccountListTask with mSyncHandler, the head of the
     * setup chain. A stopped service or a missing activity ends the run with status 2; a failed
     * refresh reports -1 and re-arms the timer.
     */
    private class SyncTask extends AsyncTask<Void, Void, Boolean> {

        private int mSyncMethod;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The method is read before the run, so onPostExecute can re-arm the timer after a
            // failure.
            mSyncMethod = AppPreferenceManager.getInstance().getSyncMethod(getApplicationContext());

            String strLog = "SyncTask START: [mSyncMethod = " + mSyncMethod + "]";
            Log.i("ZenveTia", strLog);
            LogUtil.writeToLogFile(getApplicationContext(), strLog + "\n");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean isSuccess = false;
            int returnCode = -1;
            // With no usable activity the refresh is skipped and the result stays false.
            if (mActivity != null && !mActivity.isFinishing()) {
                returnCode = RestManager.refreshTokenOrLoginInApp(SyncService.this);

                String strLog = "SyncTask: [returnCode = " + returnCode + "] [mRetryTimes = " + mRetryTimes + "]";
                Log.i("ZenveTia", strLog);
                LogUtil.writeToLogFile(getApplicationContext(), strLog + "\n");

                // The status is set to 0 first, then to 3 or -1 depending on the refresh.
                mSyncStatus = 0;

                if (returnCode >= 0) {
                    isSuccess = true;

                    mSyncStatus = 3;

                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }

                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }
                } else {
                    // A failed refresh clears mIsSyncing here, on the pool thread, and reports -1
                    // to both screens.
                    isSuccess = false;
                    mIsSyncing = false;
                    mSyncStatus = -1;

                    if (mMainRefresher != null) {
                        mMainRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }

                    if (mCardHolderRefresher != null) {
                        mCardHolderRefresher.obtainMessage(mSyncStatus).sendToTarget();
                    }

                    // The failure wakes the threads waiting on MainActivity.mSignal, as
                    // CheckBeforeSync does.
                    synchronized (MainActivity.mSignal) {
                        MainActivity.mSignal.notifyAll();
                    }
                }
            }
            return Boolean.valueOf(isSuccess);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Any activity problem takes precedence and ends the run with status 2.
            if (mActivity != null && !mActivity.isFinishing()) {
                // A stop requested meanwhile takes precedence over a successful refresh.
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
                        // The keep-screen-on flag stays set for the whole run; the end paths clear
                        // it.
                        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // Clearing the table here makes the final error count refer to this run
                        // only.
                        DBManager.mSync.deleteSyncErrorList();
                        // Status 1 is set before refreshPercentage(0), which sends only while the
                        // status is 1.
                        mSyncStatus = 1;
                        refreshPercentage(0.0f);
                        OtherAccountListTask task = new OtherAccountListTask();
                        // setInit takes the activity and mSyncHandler, so the task's result comes
                        // back as the first message of the chain.
                        task.setInit(mActivity, mSyncHandler, null, null, false, "");
                        // execute uses AsyncTask's default serial executor, unlike the pool
                        // executor the other tasks use.
                        task.execute(new Integer[]{Integer.valueOf(OtherAccountListTask.SYNC)});
                    } else {
                        // Without a successful refresh, the timer is re-armed when the method is
                        // not 0.
                        if (mSyncMethod != 0) {
                            setAutoSync();
                        }
                    }
                }
            } else {
                // Without an activity the run cannot continue, so it is closed with status 2.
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
     * Asks the server to settle an UNCHECK action. The local row's mAction picks the action type:
     * 2 add, 3 delete, 1 modify, and anything else add. The answer is a new action name written
     * into the current entry of mServerContactActionList. When that name is valid and not UNCHECK,
     * the index stays, so restContact dispatches the same entry again with its new action.
     */
    private class UnCheckTask extends AsyncTask<String, Void, String> {
        private SyncErrorContactInfo mErrorInfo;

        private volatile boolean mIsWaitingResponse = false;
        /**
         * Set only on a successful answer. It is the list entry itself, not a copy, so its new
         * name is what the next dispatch sees.
         */
        private ContactCompareAction mContactCompareAction = null;

        @Override
        protected String doInBackground(String... guids) {
            String strLog = "UnCheckTask START: " + guids[0];
            Log.i("ZenveTia", strLog);

            String access_token = AppPreferenceManager.getInstance().getUserToken(SyncService.this);
            String accountID = AppPreferenceManager.getInstance().getUserGUID(SyncService.this);

            mErrorInfo = null;
            mSyncStatus = 1;
            // Without a sync row nothing is sent, and the action counts as done.
            SyncEntry entry = DBManager.mSync.querySyncContact(guids[0]);

            strLog = "UnCheckTask entry: " + entry;
            Log.i("ZenveTia", strLog);

            if (entry != null) {
                ContactCheckVo contactCheckVo = new ContactCheckVo();
                contactCheckVo.accountID = accountID;

                // The action type sent to the server comes from the row's pending action code.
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
                // The row's sync time goes with the request.
                contactCheckVo.modifyTime = entry.mSyncModifiedTime;
                
                strLog = "contactCheckVo: ["
                        + contactCheckVo.accountID + "] ["
                        + contactCheckVo.actionType + "] ["
                        + contactCheckVo.contactID + "] ["
                        + contactCheckVo.modifyTime + "]";
                Log.d("ZenveTia", strLog);
                LogUtil.writeToLogFileBySync(mActivity, strLog + "\n");

                // The flag is set before enqueue, so a fast answer cannot be missed by the wait
                // loop.
                mIsWaitingResponse = true;
                RestClient.getApiSyncContact().CheckStatus(access_token, contactCheckVo).enqueue(new Callback<UpdateActionResponseResult>() {
                    @Override
                    public void onResponse(Call<UpdateActionResponseResult> call, Response<UpdateActionResponseResult> response) {
                        String strLog;
                        String message = "";
                        if (response.body() != null) {
                            message = response.body().message;
                            strLog =  String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                    response.code(), response.isSuccessful(), response.body().errorCode, response.body().message);
                        } else {
                            RestManager.logResponseBody(response.errorBody());
                            strLog =  String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
                                    response.code(), response.isSuccessful(), "");
                        }
                        Log.i("ZenveTia", strLog);
                        LogUtil.writeToLogFileBySync(SyncService.this, strLog + "\n");

                        mSyncStatus = -6;

                        if (response.isSuccessful() && response.body() != null) {
                            switch (response.body().errorCode) {
                                case RestClient.ERROR_CODE_IS_SUCCESSFUL:
                                    if (response.body() != null) {
                                        // Runs in the callback while doInBackground waits.
                                        // mIndexOfContactAction still points at this contact,
                                        // because nothing advances it before the wait ends.
                                        mContactCompareAction = mServerContactActionList.get(mIndexOfContactAction);
                                        mContactCompareAction.updateAction = response.body().data;
                                        mSyncStatus = 1;
                                    } else {
                                        mIsSyncingPerfect = false;
                                    }
                                    break;

                                case RestClient.ERROR_CODE_UNAUTHORIZED:
                                case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    MainActivity.restartApp(SyncService.this);
                                    mSyncStatus = -1;
                                    break;

                                case RestClient.ERROR_CODE_REQUEST_NOT_VALID:
                                case RestClient.ERROR_CODE_INTERNAL_SERVER_ERROR:
                                    mIsSyncingPerfect = false;
                                    mSyncStatus = 1;
                                    // A refused check is recorded as UNCHECK with status 1, and
                                    // the action counts as done below.
                                    mErrorInfo = new SyncErrorContactInfo(guids[0], "UNCHECK", response.body().errorCode, message);
                                    break;

                                // A 404 leaves the entry unresolved, so the contact counts as done
                                // below without marking the run imperfect beyond that step.
                                case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                                    mSyncStatus = 1;
                                    break;

                                case RestClient.ERROR_CODE_ACCOUNT_IS_INHERITING:
                                	mIsSyncingPerfect = false;
                                	mIsDestroy = true;
                                	mSyncStatus = -7;
                                	break;

                                case RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED:
                                    mIsSyncingPerfect = false;
                                    mSyncStatus = -10;
                                    break;
                                    
                                case 486:
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    mSyncStatus = -21;
                                    break;
                                    
                                case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    mSyncStatus = -18;
                                    break;

                                case RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP:
                                    mIsSyncingPerfect = false;
                                    mIsDestroy = true;
                                    mSyncStatus = -19;
                                    break;

                                default:
                                    mIsSyncingPerfect = false;
                                    mSyncStatus = -12;
                                    break;
                            }
                        } else {
                            mIsSyncingPerfect = false;
                            mSyncStatus = -6;
                        }
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<UpdateActionResponseResult> call, Throwable t) {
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
                
                // A null, empty or still-UNCHECK answer, which covers every error case, advances
                // past the contact and marks the run imperfect.
                if (mContactCompareAction == null || !StringUtil.isValid(mContactCompareAction.updateAction)
                		|| mContactCompareAction.updateAction.equals("UNCHECK")) {
                    mIsSyncingPerfect = false;
                    mIndexOfContactAction++;
                }
            } else {
                // No sync row: the action counts as done without a request.
                mIndexOfContactAction++;
            }

            if (mContactCompareAction == null) {
                strLog = "UnCheckTask END: [entry = " + entry + "] [mContactCompareAction = " + mContactCompareAction + "]";
            } else {
                strLog = "UnCheckTask END: [entry = " + entry + "] [updateAction = " + mContactCompareAction.updateAction + "]";
            }
            Log.i("ZenveTia", strLog);
            LogUtil.writeToLogFileBySync(mActivity, "UnCheckTask=" + strLog + "\n");

            // A refusal becomes an error row and a list entry, as in the other tasks.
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
            // Continues the loop on the main thread; the same entry is dispatched again when its
            // action was replaced.
            restContact();

            super.onPostExecute(s);
        }
    }

    /**
     * Removes a contact the server deleted while the local card still exists: card row, images,
     * sync row and error row in one card-database transaction, followed by a card_deleted
     * broadcast. No network call is made. Unlike the other tasks it advances the index and sets
     * status 1 in onPostExecute.
     */
    private class DownloadDeleteTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... guids) {
            Log.i("ZenveTia", "DownloadDeleteTask START: [" + guids[0] + "]");

            // The card database is opened here so that the card and sync deletions commit or roll
            // back together.
            SQLiteDatabase db = DBManager.mCard.openDatabase(SyncService.this);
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

            // The broadcast uses the card_deleted extra, while the download tasks use
            // card_modified, and it goes only to mActivity's package.
            String[] deletedGuids = new String[] { guids[0] };
            Intent updateIntent = new Intent();
            updateIntent.setPackage(mActivity.getPackageName());
            updateIntent.setAction("com.zenvetia.wct.update");
            updateIntent.putExtra("com.zenvetia.wct.card_deleted", deletedGuids);
            sendBroadcast(updateIntent);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The index and status are set on the main thread just before restContact reads them;
            // status 1 keeps the loop going.
            mIndexOfContactAction++;
            mSyncStatus = 1;

            restContact();

            super.onPostExecute(s);
        }
    }
}
