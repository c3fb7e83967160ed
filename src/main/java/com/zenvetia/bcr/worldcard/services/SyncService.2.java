package com.zenvetia.bcr.worldcard.services;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.sync.SyncEntry;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.retrofit.models.ContactCompareAction;
import com.zenvetia.retrofit.models.ContactInfoExVo;
import com.zenvetia.retrofit.models.SyncErrorContactInfo;
import com.zenvetia.retrofit.task.GetCategoryListTask;
import java.util.ArrayList;
import java.util.Locale;

public class SyncService extends Service {

    public static boolean mIsSyncingPerfect = true;
    public static int mSyncStatus = 0;
    public static ArrayList<ContactCompareAction> mServerContactActionList;
    /**
     * When any of these page flags is set, doSync refuses to start a sync and only adjusts the
     * periodic schedule.
     */
    public static boolean mIsSharingAccount = false;
    public static boolean mIsBackupRestorePage = false;
    public static boolean mIsImportPage = false;
    public static boolean mIsCompanyContactsPage = false;
    /**
     * Static guard against overlapping syncs. It is set in doSync and cleared when the check
     * fails, in errorException and when restContact finishes.
     */
    private static boolean mIsSyncing = false;
    /**
     * While true, doSync starts nothing and restContact dispatches no further actions.
     * errorException sets it, as does a negative end in restContact.
     */
    private static boolean mIsDestroy = false;
    private static Handler mMainRefresher;
    private static Handler mCardHolderRefresher;
    private Handler mPeriodicHandler = null;
    private int mRetryTimes = 0;
    private Activity mActivity;
    private Handler mCategoryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };
    private int mIndexOfContactAction;
    private class DownloadUpdateTask extends AsyncTask<String, Void, String> {
        private boolean mToUpdateContent = false;
        private boolean mToUpdateSharedAccount = false;
        private boolean mToUpdateCategory = false;
        private boolean mToUpdateFrontImage = false;
        private boolean mToUpdateRearImage = false;
        private boolean mToUpdateProfile = false;
        private boolean mIsWaitingResponse;
        private SyncEntry mSyncEntry;
        private CardModel mCard;
        private ContactInfoExVo mContentData;
        private String mImageData;
        private int mNumberOfCardSide;
        private boolean mIsFrontImageSuccess = true;
        private boolean mIsRearImageSuccess = true;
        private boolean mIsProfileSuccess = true;
        private boolean mIsNotFound = false;
        private SyncErrorContactInfo mErrorInfo;
    }
    /**
     * Refreshes the token or logs in off the main thread, then either starts SyncTask or reports
     * the failure. A negative result means failure, and zero or more lets the sync proceed.
     */
    private class CheckBeforeSync extends AsyncTask<Void, Void, Integer> {
        private boolean mToShowErrorMessage;

        private CheckBeforeSync(boolean toShowErrorMessage) {
            this.mToShowErrorMessage = toShowErrorMessage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Status 3 goes out to both refreshers only when the caller asked for errors to be
            // shown.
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
            return RestManager.refreshTokenOrLoginInApp(SyncService.this);
        }

        @Override
        protected void onPostExecute(Integer errCode) {
            String strLogMessage = String.format(Locale.US, "CheckBeforeSync: [%s][%d]", mToShowErrorMessage, errCode);
            Log.i("ZenveTia", strLogMessage);
            LogUtil.writeToLogFile(getApplicationContext(), strLogMessage + "\n");

            // Zero or more counts as success. The status is reset to 0 before SyncTask starts on
            // the thread pool.
            if (errCode >= 0) {
                mIsSyncing = true;

                // Stop the periodic sync while this sync is running
                removeAutoSync();

                mSyncStatus = 0;
                new SyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mIsSyncing = false;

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
                        // default sits ahead of case -1, so any code not listed shares this block.
                        // -1 reports -3, and every other code reaching it reports -6.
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
                // Threads waiting on MainActivity.mSignal are woken only on this failure path,
                // whether or not an error was shown.
                synchronized (MainActivity.mSignal) {
                    MainActivity.mSignal.notifyAll();
                }
            }
            super.onPostExecute(errCode);
        }
    }

    public void doSync(boolean toShowErrorMessage) {
        String strLogMessage = String.format(Locale.US, "doSync: [%s][%s][%s][%s][%s]",
                mIsSyncing, mIsBackupRestorePage, mIsImportPage, mIsCompanyContactsPage, mIsSharingAccount);
        Log.i("ZenveTia", strLogMessage);
        LogUtil.writeToLogFile(getApplicationContext(), strLogMessage + "\n");

        // A sync starts only when none is running, the service is not marked destroyed, and the
        // backup/restore, import, company-contacts and sharing-account flags are all clear.
        // mIsSyncing is set before the async check so that a second call during the token refresh
        // is turned away.
        if (!mIsSyncing && !mIsDestroy && !mIsBackupRestorePage && !mIsImportPage && !mIsCompanyContactsPage && !mIsSharingAccount) {
            mIsSyncing = true;
            MainActivity.mIsForcedStopSync = false;

            new CheckBeforeSync(toShowErrorMessage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (AppPreferenceManager.getInstance().getSyncMethod(this) == 0) {
                removeAutoSync();
            } else {
                setAutoSync();
            }
        }
    }

    public void setAutoSync() {
        String strLogMessage = String.format(Locale.US, "setAutoSync: [%s][%s]", mIsSyncing, mPeriodicHandler);
        Log.i("ZenveTia", strLogMessage);
        LogUtil.writeToLogFile(getApplicationContext(), strLogMessage + "\n");

        // Cancelling before posting keeps at most one pending periodic run. 300000 ms is five
        // minutes. Nothing happens while mPeriodicHandler is null.
        if (mPeriodicHandler != null) {
            mPeriodicHandler.removeCallbacks(mPeriodicRunnable);
            mPeriodicHandler.postDelayed(mPeriodicRunnable, 300000L);
        }
    }

    public void removeAutoSync() {
        String strLogMessage = String.format(Locale.US, "removeAutoSync: [%s]", mPeriodicHandler);
        Log.i("ZenveTia", strLogMessage);
        LogUtil.writeToLogFile(getApplicationContext(), strLogMessage + "\n");

        // Only the pending periodic run is cancelled. A null mPeriodicHandler makes this a no-op.
        if (mPeriodicHandler != null) {
            mPeriodicHandler.removeCallbacks(mPeriodicRunnable);
        }
    }

    /**
     * Maps a REST error code to a sync status: -2 and -7 both become -11, -3 becomes -1, -25
     * becomes -18, -26 becomes -19, -95 becomes -21 and anything unlisted -12. It also marks the
     * run imperfect and the service destroyed, which stops restContact and later doSync calls.
     * mActivity must be non-null, because the keep-screen-on flag is cleared on its window.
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

    private void restContact() {
        // The size check keeps the division away from an empty list. Example: index 2 of 8 gives
        // 25 + 2 * 75 / 8 = 43.75. The last index, 7, gives 90.625; 100 is only sent once the loop
        // ends with a positive, perfect status.
        if (mServerContactActionList != null && mServerContactActionList.size() > 0) {
            // The contact actions fill the remaining 75% of the progress
            float fPercentage = 25.0f + (mIndexOfContactAction * 75.0f / mServerContactActionList.size());
            refreshPercentage(fPercentage);
        }
        // This handles one contact action per call and returns. mIndexOfContactAction is not
        // advanced here, so the next call works on whatever index it holds by then. The loop ends
        // when the service is marked destroyed, the status is not positive, the list is null or
        // the index is past the end.
        if (!mIsDestroy && mSyncStatus > 0 && mServerContactActionList != null && mIndexOfContactAction < mServerContactActionList.size()) {
            // The retry counter restarts whenever an action is dispatched. The limit of ten below
            // therefore only counts ends of the loop reached with no action dispatched in between.
            mRetryTimes = 0;

            ContactCompareAction action = mServerContactActionList.get(mIndexOfContactAction);

            String strLogMessage = String.format(Locale.US, "restContact: [%s][%d][%s][%s]",
                                                    mIsSyncingPerfect, mSyncStatus, action.contactGuid, action.updateAction);
            Log.i("ZenveTia", strLogMessage);
            LogUtil.writeToLogFile(this, strLogMessage + "\n");

            // The stored sync error for this contact is removed before its action is dispatched.
            // Any error counted by querySyncErrorListCount at the end then comes from this pass.
            Sync.deleteSyncError(action.contactGuid);
            Message msg = new Message();
            msg.obj = action;
            mContactSyncHandler.sendMessage(msg);
            return;
        } else {
            // Once no action is dispatched, a non-positive status marks the run imperfect. A
            // positive but imperfect run becomes -6. Only a positive, perfect run reports 100% and
            // fetches the category list, and that fetch is skipped once the service is marked
            // destroyed.
            if (mSyncStatus <= 0) {
                mIsSyncingPerfect = false;
            } else if (!mIsSyncingPerfect) {
                mSyncStatus = -6;
            } else {
                refreshPercentage(100);
                if (!mIsDestroy) {
                    new GetCategoryListTask(SyncService.this, mCategoryHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        // A -11 result is replaced by -2 when NetworkUtil reports no connection. -2 then takes the
        // report-once path in the negative branch below.
        if (mSyncStatus == -11) {
            if (!NetworkUtil.isConnected(this)) {
                mSyncStatus = -2;
            }
        }
        // Leftover sync-error rows turn a non-negative result into -13, even when every action
        // ran. A positive status then goes to mSyncHandler with what 8202, and 0 reaches the retry
        // path in the switch.
        if (mSyncStatus >= 0) {
            long nCount = Sync.querySyncErrorListCount();
            if (nCount > 0) {
                mSyncStatus = -13;
            }

            String strLogMessage = String.format(Locale.US, "restContact: END [%d][mIsSyncingPerfect = %s][mRetryTimes = %s]",
                    mSyncStatus, mIsSyncingPerfect, mRetryTimes);
            Log.i("ZenveTia", strLogMessage);
            LogUtil.writeToLogFile(this, strLogMessage + "\n");

            mIsSyncing = false;
            if (mSyncStatus > 0) {
                if (mSyncHandler != null) {
                    Message msg = new Message();
                    msg.what = 8202;
                    mSyncHandler.sendMessage(msg);
                }
            } else {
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
                    default: {
                        // Up to 10 retries, each a doSync(true) posted 10000 ms (10 s) later. new
                        // Handler() binds to the calling thread's Looper, so this must run on a
                        // thread that has one. After the tenth retry, or once destroyed, the
                        // status is reported instead (2 when destroyed) and the counter starts
                        // again at 0.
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
            }
        } else {
            // Negative status: each listed code is reported once to both refreshers and the retry
            // counter is cleared. Codes not listed go through the retry path.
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
                default: {
                    // Unlisted codes such as -1 (errorException's mapping of -3) come here. The
                    // retry limit, the 10 s delay and the Looper requirement are the same as in
                    // the branch above.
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

            // Every path through a negative status leaves the service marked destroyed and not
            // syncing. doSync and restContact both check mIsDestroy.
            mIsDestroy = true;
            mIsSyncing = false;
        }
    }

    /**
     * Progress reaches the refreshers only while the status is 1, and any other status drops it.
     * Locale.US keeps '.' as the decimal mark, so 43.75f gives "43.75". The status is the
     * message's what and the text is its obj.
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
     * Deletes the card image for both flag values, then the profile image and the thumbnail for
     * the same card GUID.
     */
    private void deleteCardImage(String cardguid) {
        ImageManager.deleteCardImage(cardguid, true);
        ImageManager.deleteCardImage(cardguid, false);
        ImageManager.deleteProfileImage(cardguid);
        ImageManager.deleteThumbnail(cardguid);
    }

    /**
     * Counts the actions by updateAction and writes a table to the sync log. Values not listed in
     * the switch are not counted. An empty list logs only the count line.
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
        if (actionList.size() > 0) {
            format = "|          || ADD OR UPDATE | UPDATE | DELETE | UNCHECK | DO NOTHING |\n";
            format += "|   UPLOAD || % 13d | % 6d | % 6d |       - |          - |\n";
            format += "| DOWNLOAD || % 13d | % 6d | % 6d |       - |          - |\n";
            format += "|          ||             - |      - |      - | % 7d | % 10d |\n";
            // The first line is already formatted and becomes part of the next format string. It
            // holds only the count, so it contains no '%' that could be read as a specifier.
            // Arguments follow row order: upload, then download, then UNCHECK and DO NOTHING.
            content += format;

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
     * Builds a three-line summary: the login URL; the user GUID and account; the IP address and
     * the MAC of wlan0. The account comes from the public-account preference when getIsPublicURL
     * is true.
     */
    public static String addNetworkInfos(Context context) {
        String loginUrl = AppPreferenceManager.getInstance().getLoginUrlVerified(context);
        String userAccount = AppPreferenceManager.getInstance().getUserAccount(context);
        String account = AppPreferenceManager.getInstance().getIsPublicURL(context)
                ? AppPreferenceManager.getInstance().getUserAccountPublic(context) : userAccount;
        String userGUID = AppPreferenceManager.getInstance().getUserGUID(context);
        String ipAddress = NetworkUtil.getIPAddress(true);
        String macAddress = NetworkUtil.getMACAddress("wlan0");
        return String.format(Locale.US, "[%s]\n[%s][%s]\n[%s][%s]", loginUrl, userGUID, account, ipAddress, macAddress);
    }

    /**
     * Local binder: a client bound in the same process gets this service instance directly.
     */
    public class MyIBinder extends Binder {
        public Service getService() {
            return SyncService.this;
        }
    }
}
