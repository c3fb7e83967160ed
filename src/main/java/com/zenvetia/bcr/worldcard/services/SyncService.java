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

/**
 * Bound service that runs a sync as a chain of async tasks reporting back to mSyncHandler. State
 * is static so activities can read it without a binding.
 */
public class SyncService extends Service {

    public static final int SYNC_EXECUTE_TASK_DONE = 8202;
    public static final String SERVER_NO_IMAGE = "empty";

    /**
     * Sent to both refreshers as Message.what. 0 after bind, 1 after a contact action, 2 when a
     * run ends well or is cut short, and negative values are errors.
     */
    public static int mSyncStatus;

    // To record if the sync process is completely successful
    public static boolean mIsSyncingPerfect = true;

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
    private int mRetryTimes = 0;

    // Main Activity
    private static Handler mMainRefresher;
    // CardHolderList Activity
    private static Handler mCardHolderRefresher;

    private Activity mActivity;
    /**
     * Kept in preferences so a reset sync that never finished is requested again on the next bind.
     */
    public static boolean mToResetStartSync;

    // Record if switching to another page
    private static boolean mIsDestroy;
    private static boolean mIsSyncing;

    // Periodic sync execution
    private Handler mPeriodicHandler = null;

    private boolean mIsRetry = true;
    private int mRetryIndex = 0;

    private final MyIBinder mIBinder = new MyIBinder();

    public static boolean mIsBackupRestorePage = false;
    public static boolean mIsImportPage = false;
    public static boolean mIsCompanyContactsPage = false;

    private ArrayList<SyncErrorContactInfo> mSyncErrorContactInfoList;

    /**
     * Runnable to sync periodically
     */
    private Runnable mPeriodicRunnable = new Runnable() {
        @Override
        public void run() {
            int syncMethod = AppPreferenceManager.getInstance().getSyncMethod(SyncService.this);
            String msg = "mPeriodicRunnable: [syncMethod = " + syncMethod + "] [mIsSyncing = " + mIsSyncing + "]";
            Log.i("ZenveTia", msg);
            LogUtil.writeToLogFile(getApplicationContext(), msg + "\n");

            // While a sync is running, this pass only reschedules. When it starts a sync, the next
            // run is scheduled by SYNC_EXECUTE_TASK_DONE instead.
            if (!mIsSyncing) {
                boolean isConnected = NetworkUtil.isConnected(SyncService.this);
                boolean isWifiConnected = NetworkUtil.isWifiConnected(SyncService.this);
                msg = "mPeriodicRunnable: [isConnected = " + isConnected + "] [isWifiConnected = " + isWifiConnected + "]";
                Log.i("ZenveTia", msg);
                LogUtil.writeToLogFile(getApplicationContext(), msg + "\n");

                // syncMethod 2 syncs on any connection, 1 only on Wi-Fi. With 0 nothing runs or is
                // rescheduled.
                if ((syncMethod == 2 && isConnected) || (syncMethod == 1 && isWifiConnected)) {
                    Log.d("ZenveTia", "doSync[16]");
                    doSync(true);
                }
            } else if (syncMethod != 0) {
                // Schedule next sync
                setAutoSync();
            }
        }
    };

    // Handles the results of the sync steps
    private Handler mSyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String message = String.format(Locale.US, "mSyncHandler: [%d] [%d] [%d] [%s]", msg.what, msg.arg1, msg.arg2, mIsDestroy);
            Log.i("ZenveTia", message);
            LogUtil.writeToLogFile(getApplicationContext(), message + "\n");

            // Once destroyed, any step result ends the sync instead of continuing it. The
            // screen-on flag is released, the status is set to 2 and both refreshers are told.
            // mActivity must already be set by this point, because its window is used.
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
                // Each case starts the next network task with this handler as its callback. A
                // negative arg1 is an error code, and the chain stops in errorException.
                switch (msg.what) {
                    // Get custom fields
                    case 7002:
                        GetCustomFieldsTask getCustomFieldsTask = new GetCustomFieldsTask(SyncService.this, this);
                        getCustomFieldsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case 8249:
                        if (msg.arg1 >= 0) {
                            refreshPercentage(10f);

                            mServerContactLastRecTime = AppPreferenceManager.getInstance().getServerContactLastRecTime(SyncService.this);
                            // If switch to reset sync
                            if (mToResetStartSync) {
                                StartSyncTask startSyncTask = new StartSyncTask(SyncService.this, this);
                                // A reset sync skips the full-sync query and always starts a full
                                // sync, passing the reset flag to the server.
                                startSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true, mToResetStartSync);
                            } else {
                                // Ask the server whether a full sync is needed
                                GetIsNeedFullSyncTask getIsNeedFullSyncTask = new GetIsNeedFullSyncTask(SyncService.this, this);
                                // The server decides from the last saved server receive time,
                                // which was reloaded just above.
                                getIsNeedFullSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerContactLastRecTime);
                            }
                        } else
                            errorException(msg.arg1);
                        break;
                    case 8200:
                        if (msg.arg1 >= 0) {
                            GetAllSettingTask getAllSettingTask = new GetAllSettingTask();
                            getAllSettingTask.setInit(SyncService.this, this);
                            getAllSettingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else
                            errorException(msg.arg1);
                        break;
                    case 8201:
                        if (msg.arg1 >= 0) {
                            refreshPercentage(5f);
                            GetCategoryListTask getContactTask = new GetCategoryListTask(SyncService.this, this);
                            getContactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else
                            errorException(msg.arg1);
                        break;
                    case 8204:
                        if (msg.arg1 >= 0 && mServerContactActionList != null) {
                            logContactActionList(mServerContactActionList);
                        }

                        // Errors are collected for this run only and are logged when the sync
                        // ends.
                        if (mSyncErrorContactInfoList == null) {
                            mSyncErrorContactInfoList = new ArrayList<>();
                        }
                        mSyncErrorContactInfoList.clear();

                        // Start to execute the contact actions from the first one
                        mIndexOfContactAction = 0;

                        // Each action that finishes locally advances mIndexOfContactAction before
                        // calling restContact again.
                        restContact();
                        break;
                    case SYNC_EXECUTE_TASK_DONE:
                        // Clearing the flag here is what lets mPeriodicRunnable start the next
                        // sync.
                        mIsSyncing = false;
                        // Release lock
                        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        mRetryTimes = 0;

                        int syncMethod = AppPreferenceManager.getInstance().getSyncMethod(SyncService.this.getApplicationContext());
                        String msg2 = "restContact: [syncMethod = " + syncMethod + "]";
                        Log.i("ZenveTia", msg2);
                        LogUtil.writeToLogFileBySync(SyncService.this.getApplicationContext(), msg2 + "\n");
                        if (syncMethod != 0) {
                            // Schedule next sync
                            setAutoSync();
                        }


                        Log.i("ZenveTia", "SYNC END: FINISH");
                        LogUtil.writeToLogFileBySync(SyncService.this.getApplicationContext(), "SYNC END: FINISH\n");

                        // The new receive times are stored only when the page is still open and no
                        // step failed. Otherwise the saved times stay as they were, so the next
                        // sync asks the server for the same range again.
                        if (!mIsDestroy && mIsSyncingPerfect) {
                            String successMsg = "======== SUCCESS ========\n" +
                                    "mServerContactLastRecTime=" + mServerContactLastRecTime + "\n";

                            Log.i("ZenveTia", successMsg);
                            LogUtil.writeToLogFileBySync(SyncService.this.getApplicationContext(), successMsg + "\n");

                            // The server time goes to preferences and the local and finish times
                            // go to MySetting. The stored sync errors are cleared only on success.
                            AppPreferenceManager.getInstance().setServerContactLastRecTime(SyncService.this, mServerContactLastRecTime);
                            // Stores the local receive time together with the server time so both
                            // sides start from matching points next time.
                            MySetting.updateData(105, mLocalContactLastRecTime);
                            MySetting.updateData(101, DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS"));
                            DBManager.mSync.deleteSyncErrorList();

                            mSyncStatus = 2;
                        } else {
                            Log.i("ZenveTia", "======== FAILURE ========");
                            LogUtil.writeToLogFileBySync(SyncService.this.getApplicationContext(), "======== FAILURE ========\n");
                            // A negative status from a failed step is kept as the specific error,
                            // and only a non-negative one becomes the general -6. A -11 turns into
                            // -2, the same code the contact handler sets when the device is
                            // offline.
                            if (mSyncStatus >= 0)
                                mSyncStatus = -6;
                            if (mSyncStatus == -11) {
                                if (!NetworkUtil.isConnected(SyncService.this)) {
                                    mSyncStatus = -2;
                                }
                            }
                        }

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
                                // Errors are written to the sync log before the refreshers are
                                // told the result.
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

                        // The reset request is cleared and saved after every finished run, success
                        // or failure, so the next sync is an ordinary one.
                        mToResetStartSync = false;
                        AppPreferenceManager.getInstance().setIsResetSync(mActivity, mToResetStartSync);
                        break;
                    case 8306:
                        // if returned data is downloaded successfully
                        if (msg.arg1 >= 0) {
                            // arg1 1 means the server asked for a full sync, 0 an incremental one.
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
        @Override
        public void handleMessage(Message msg) {
            // Offline: the status becomes -2 and restContact is called without moving
            // mIndexOfContactAction.
            if (!NetworkUtil.isConnected(mActivity)) {
                mSyncStatus = -2;
                restContact();
            } else {
                ContactCompareAction contactAction = (ContactCompareAction) msg.obj;
                SyncEntry syncEntry = Sync.querySyncContact(contactAction.contactGuid);
                // UNCHECK and DO_NOTHING count as client actions, so a newer local edit also skips
                // them.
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

                // The local edit wins: the server's client-side action is dropped for this contact
                // and the walk moves to the next action.
                if (isClientAction && isLocalNewer) {
                    Log.i("ZenveTia", String.format(Locale.US, "Skip action: [currentTime: %s] > [startSyncTime: %s]",
                            syncEntry.mSyncModifiedTime, contactAction.lastModifyTime));
                    // Status 1 marks this action as handled without an error.
                    mIndexOfContactAction++;
                    mSyncStatus = 1;
                    restContact();
                } else {
                    switch (contactAction.updateAction) {
                        case "ADD_SERVER":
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
                            // Downloads need room for card images. With too little storage, the
                            // action is skipped with status -9 and the remaining actions still
                            // run.
                            if (FileManager.checkAvailableStorageSize(FileManager.IMAGES_PATH)) {
                                if (Card.queryCardExist(contactAction.contactGuid, Global.DEFAULT_UUID.ALL)) {
                                    SyncEntry localEntry = Sync.querySyncContact(contactAction.contactGuid);
                                    // Equal modification times mean the local copy already matches
                                    // the server. The entry is marked clean without downloading.
                                    if (localEntry != null && localEntry.mSyncModifiedTime != null
                                            && contactAction.lastModifyTime != null
                                            && localEntry.mSyncModifiedTime.compareToIgnoreCase(contactAction.lastModifyTime) == 0) {
                                        // Already in sync with the server
                                        String timeMsg = String.format(Locale.US, "Time matched: [%s]", localEntry.mSyncModifiedTime);
                                        Log.i("ZenveTia", timeMsg);
                                        LogUtil.writeToLogFile(SyncService.this, timeMsg + "\n");
                                        localEntry.mStatus = 0;
                                        localEntry.mAction = 0;
                                        localEntry.mServerStatus = 0;
                                        Sync.updateSyncContact(localEntry);
                                        mIndexOfContactAction++;
                                        mSyncStatus = 1;
                                        restContact();
                                    } else {
                                        new DownloadUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactAction.contactGuid);
                                    }
                                } else {
                                    new DownloadInsertTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactAction.contactGuid);
                                }
                            } else {
                                // Not enough storage for the card images
                                mIndexOfContactAction++;
                                mSyncStatus = -9;
                                restContact();
                            }
                            break;
                        case "DEL_CLIENT":
                            // With no local card, the download task is skipped. Leftover card
                            // rows, images, sync rows and sync errors for the GUID are removed
                            // here, and the walk moves on.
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
                            new UnCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactAction.contactGuid);
                            break;
                        default:
                            // Any other action, including DO_NOTHING, only marks the local sync
                            // entry as clean.
                            SyncEntry localEntry = Sync.querySyncContact(contactAction.contactGuid);
                            localEntry.mStatus = 0;
                            localEntry.mAction = 0;
                            localEntry.mServerStatus = 0;
                            Sync.updateSyncContact(localEntry);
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

    private Handler mCategoryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Gives clients in the same process direct access to this service object.
     */
    public class MyIBinder extends Binder {
        public Service getService() {
            return SyncService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("ZenveTia", "SyncService onBind()");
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
        // Every bind starts a new session: all static sync state is cleared, and the reset request
        // is reloaded from preferences.
        mToResetStartSync = AppPreferenceManager.getInstance().getIsResetSync(mActivity);
        mIsBackupRestorePage = false;
        mIsImportPage = false;
        mIsCompanyContactsPage = false;
        mIsSharingAccount = false;

        // The periodic handler is recreated on each bind on the binding thread's looper.
        mPeriodicHandler = new Handler();

        return mIBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("ZenveTia", "SyncService onUnbind()");
        // Clearing the flag lets a later bind start syncing even if a run was cut off.
        mIsSyncing = false;
        // true will cause onRebind() to be called
        return false;
    }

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
        return mIsSyncing;
    }

    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public Activity getActivity() {
        return this.mActivity;
    }

    /**
     * Set when the user leaves the page; the next sync result then ends the run.
     */
    public static void setDestroy(boolean flag) {
        mIsDestroy = flag;
    }

    public static boolean isDestroy() {
        return mIsDestroy;
    }

    // To make activity main activity update itself. ex: sync animation.
    public static void setMainRefresher(Handler mMainRefresher) {
        SyncService.mMainRefresher = mMainRefresher;
    }

    // To make activity CardHolderList activity update itself. ex: sync animation.
    public static void setCardHolderRefresher(Handler mRefresher) {
        mCardHolderRefresher = mRefresher;
    }
}
