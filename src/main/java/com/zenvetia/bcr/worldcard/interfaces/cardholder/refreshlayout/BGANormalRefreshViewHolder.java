/*
 * Drives a pull-to-refresh header that starts a sync through the shared sync service and then
 * shows that service's progress, success and error messages in its status text, spinner,
 * last-sync-time line, close button and chevron. The refresh layout calls the changeTo* methods as
 * the user pulls and releases. changeToRefreshing starts a sync and registers mHandler as the
 * card-holder refresher, and messages later sent to mHandler update the same views. mSyncErrorType
 * is shared by the handler, the close button and the sync-time display: a negative value hides the
 * last-sync time, and the close button sets it back to 0. getRefreshHeaderView has to run before
 * the other methods or the handler touch the header, because it is what finds the views they use
 * without null checks.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder.refreshlayout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.SyncErrorActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.Locale;

public class BGANormalRefreshViewHolder extends BGARefreshViewHolder {
    /**
     * Frame animation taken from the spinner image's drawable in getRefreshHeaderView. It is
     * started while a sync is shown as running and stopped by the pull-down, release and end
     * states and by each error branch of the handler.
     */
    private AnimationDrawable mHeaderChrysanthemumAd;
    private TextView mHeaderStatusTv;
    private ImageView mHeaderArrowIv;
    private ImageView mHeaderChrysanthemumIv;
    private RotateAnimation mUpAnim;
    private RotateAnimation mDownAnim;
    private String mPullDownRefreshText = "";
    private String mReleaseRefreshText = "";
    private String mRefreshingText = "";
    /**
     * Format string with one placeholder, filled with the converted setting date wherever the
     * last-sync time is shown.
     */
    private String mLastSyncTimeText = "";
    private FrameLayout mSyncStatusLayout;
    private FrameLayout mSyncButtonLayout;
    private FrameLayout mChevronLayout;
    private Button mSyncStatusButton;
    private TextView mSyncTimeTv;
    /**
     * Holds 0 after success, pull-down or a close on a listed error, 3 after a 9102 restart, and
     * the message code after an error (-1 for a failed 9102). A value below zero hides the
     * last-sync time in getRefreshHeaderView and changeToRefreshing.
     */
    private int mSyncErrorType = 0;

    public BGANormalRefreshViewHolder(Context context) {
        super(context);

        // Built without a Looper argument, so this handler is bound to the looper of the thread
        // that constructs the holder, and every message is handled there. Each message code below
        // returns after its own branch, and codes not listed are only logged and stored.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg1) {
                // The framework recycles a Message once handleMessage returns, so a field-by-field
                // copy is made before it is kept beyond this call. A stored reference to msg1
                // could later show cleared or reused fields.
                Message msg = new Message();
                msg.what = msg1.what;
                msg.obj = msg1.obj;
                msg.arg1 = msg1.arg1;
                msg.arg2 = msg1.arg2;

                // Kept as the latest sync message for other code to read. The close button sets it
                // back to null.
                MainActivity.mLastSyncMessage = msg;

                Log.i("ZenveTia", String.format(Locale.US, "BGANormalRefreshViewHolder mHandler: [%d][%d][%d][%s]",
                        msg.what, msg.arg1, msg.arg2, msg.obj));

                LogUtil.writeToLogFile(mContext, String.format(Locale.US, "BGANormalRefreshViewHolder mHandler: [%d][%d][%d][%s]",
                        msg.what, msg.arg1, msg.arg2, msg.obj) + "\n");

                // Code 100 only resets the header through onEndRefreshing. It leaves
                // mSyncErrorType, the close button and the chevron as they were.
                if (msg.what == 100) {
                    onEndRefreshing();
                    return;
                }

                // Code 9102 with arg1 0 restarts a sync at once. Any other arg1 shows the generic
                // failure text with a close button, much like the error branches further down, but
                // it does not hide the status layout or the sync time.
                if (msg.what == 9102) {
                    if (msg.arg1 == 0) {
                        // mContext is cast to MainActivity, so the holder must be built with that
                        // activity as its context, or this cast throws ClassCastException.
                        SyncService.setMainRefresher(((MainActivity) mContext).mSyncHandler);
                        SyncService.setCardHolderRefresher(mHandler);

                        Log.d("ZenveTia", "doSync[7]");
                        MainActivity.mSyncService.doSync(true);
                        // Setting 3 is not negative, so a later changeToRefreshing still shows the
                        // last-sync time. The close button does not reset this value.
                        mSyncErrorType = 3;
                        mRefreshLayout.setRefreshStatus(BGARefreshLayout.RefreshStatus.REFRESHING);

                        mHeaderArrowIv.clearAnimation();
                        mHeaderArrowIv.setVisibility(View.GONE);

                        mSyncStatusButton.setVisibility(View.GONE);
                        if (mSyncButtonLayout != null) {
                            mSyncButtonLayout.setVisibility(View.GONE);
                        }

                        if (mChevronLayout != null) {
                            mChevronLayout.setVisibility(View.GONE);
                        }

                        mHeaderStatusTv.setText(mRefreshingText);

                        mHeaderChrysanthemumIv.setVisibility(View.VISIBLE);
                        mHeaderChrysanthemumAd.start();

                        if (mSyncStatusLayout != null) {
                            mSyncStatusLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mHeaderStatusTv.setText(R.string.Sync_refresh_message_sync_failed);

                        mSyncStatusButton.setText(R.string.Sync_Close);

                        mSyncStatusButton.setVisibility(View.VISIBLE);
                        if (mSyncButtonLayout != null) {
                            mSyncButtonLayout.setVisibility(View.VISIBLE);
                        }

                        // The ERROR status and the -1 type are set only when the service reference
                        // exists. Otherwise mSyncErrorType keeps its earlier value, so a 0 there
                        // still shows the sync time later.
                        if (MainActivity.mSyncService != null) {
                            mSyncErrorType = -1;
                            mRefreshLayout.setRefreshStatus(BGARefreshLayout.RefreshStatus.ERROR);
                        }

                        mHeaderArrowIv.clearAnimation();
                        mHeaderArrowIv.setVisibility(View.GONE);

                        mHeaderChrysanthemumIv.setVisibility(View.INVISIBLE);
                        mHeaderChrysanthemumAd.stop();
                    }
                    return;
                }

                // Code 3 hides the close button and the chevron but leaves mSyncButtonLayout and
                // the status text untouched.
                if (msg.what == 3) {
                    mSyncStatusButton.setVisibility(View.GONE);

                    if (mChevronLayout != null) {
                        mChevronLayout.setVisibility(View.GONE);
                    }
                    return;
                }

                // SYNC_TASK_PROGRESS
                if (msg.what == 1) {
                    // Progress is written only while the close button is hidden, so a progress
                    // message that arrives late cannot overwrite an error text already on screen.
                    if ((mSyncStatusButton.getVisibility()) == View.GONE) {
                        // msg.obj must be a String, or the cast throws. For example, obj "42"
                        // gives the progress resource formatted with "42", followed by " %".
                        String percent = String.format(mContext.getResources().getString(R.string.Sync_refresh_message_sync_progress), (String) msg.obj) + " %";
                        mHeaderStatusTv.setText(percent);
                    }
                    return;
                }

                // SYNC_TASK_SUCCESS
                if (msg.what == 2) {
                    // On success the button and chevron are hidden and the type goes back to 0,
                    // then the layout is asked to end refreshing.
                    mSyncStatusButton.setVisibility(View.GONE);
                    if (mSyncButtonLayout != null) {
                        mSyncButtonLayout.setVisibility(View.GONE);
                    }

                    if (mChevronLayout != null) {
                        mChevronLayout.setVisibility(View.GONE);
                    }

                    mSyncErrorType = 0;
                    mRefreshLayout.endRefreshing();
                    return;
                }

                // SYNC_SERVER_IS_NOT_REACHABLE
                if (msg.what == -3) {
                    // Code -3 is handled apart from the error list below. It shows the network tip
                    // and, like that list, hides the spinner, status layout and sync time, but it
                    // never touches the chevron.
                    mSyncErrorType = -3;
                    mHeaderStatusTv.setText(R.string.Tip_FailToConnectServer_CheckNetwork);

                    mSyncStatusButton.setText(R.string.Sync_Close);

                    mSyncStatusButton.setVisibility(View.VISIBLE);
                    if (mSyncButtonLayout != null) {
                        mSyncButtonLayout.setVisibility(View.VISIBLE);
                    }

                    // The ERROR status is requested only while the service reference is set. The
                    // views below change either way.
                    if (MainActivity.mSyncService != null) {
                        mRefreshLayout.setRefreshStatus(BGARefreshLayout.RefreshStatus.ERROR);
                    }

                    mHeaderArrowIv.clearAnimation();
                    mHeaderArrowIv.setVisibility(View.GONE);

                    mHeaderChrysanthemumIv.setVisibility(View.INVISIBLE);
                    mHeaderChrysanthemumAd.stop();

                    if (mSyncStatusLayout != null) {
                        mSyncStatusLayout.setVisibility(View.GONE);
                    }

                    mSyncTimeTv.setVisibility(View.GONE);
                    return;
                }

                // Twenty error codes share this branch. Each one stores its code as
                // mSyncErrorType, picks a text in the switch, and then runs the common tail after
                // it.
                if ((msg.what == -2) ||
                        (msg.what == -1) ||
                        (msg.what == -4) ||
                        (msg.what == -5) ||
                        (msg.what == -11) ||
                        (msg.what == -13) ||
                        (msg.what == -9) ||
                        (msg.what == -10) ||
                        (msg.what == -7) ||
                        (msg.what == -8) ||
                        (msg.what == -16) ||
                        (msg.what == -14) ||
                        (msg.what == -15) ||
                        (msg.what == -12) ||
                        (msg.what == -6) ||
                        (msg.what == -17) ||
                        (msg.what == -18) ||
                        (msg.what == -19) ||
                        (msg.what == -20) ||
                        (msg.what == -21)) {

                    mSyncErrorType = msg.what;
                    // Java matches a case label wherever it appears, so default only catches the
                    // listed codes with no case of their own: -1, -2, -4, -5 and -6. These get the
                    // generic failure text and a chevron that sends a question report.
                    switch (msg.what) {
                        default:
                            mHeaderStatusTv.setText(R.string.Sync_refresh_message_sync_failed);
                            if (mChevronLayout != null) {
                                mChevronLayout.setVisibility(View.VISIBLE);
                                // Each error that sets a listener replaces the previous one. Cases
                                // that leave the chevron alone keep whatever visibility and
                                // listener an earlier message gave it.
                                mChevronLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ((MainActivity) mContext).sendQuestionReport();
                                    }
                                });
                            }
                            break;
                        case -20:
                            mHeaderStatusTv.setText(R.string.Tip_PleaseUpdateServerVersion);
                            break;

                        case -11:
                            mHeaderStatusTv.setText(R.string.Tip_FailToConnectServer_CheckNetwork);
                            break;

                        case -9:
                            mHeaderStatusTv.setText(R.string.Tip_SyncMessage_ClientStorageNotEnough);
                            break;
                        case -10:
                            mHeaderStatusTv.setText(R.string.Tip_SyncMessage_ServerStorageNotEnough);
                            break;

                        case -12:
                            mHeaderStatusTv.setText(R.string.Com_Operate_Failed);
                            break;

                        case -8:
                            // The user name and the private maximum come from the preferences
                            // singleton and fill the resource's placeholders. Codes -14 and -15
                            // below do the same with their own limits.
                            mHeaderStatusTv.setText(mContext.getString(R.string.Tip_SyncMessage_ReachedMaxCount_Private,
                                    AppPreferenceManager.getInstance().getUserName(mContext),
                                    AppPreferenceManager.getInstance().getMaxContactCountPrivate(mContext))
                            );
                            break;
                        case -14:
                            mHeaderStatusTv.setText(mContext.getString(R.string.Tip_SyncMessage_ReachedMaxCount_Owning,
                                    AppPreferenceManager.getInstance().getUserName(mContext),
                                    AppPreferenceManager.getInstance().getMaxContactCountPublic(mContext))
                            );
                            break;
                        case -15:
                            mHeaderStatusTv.setText(mContext.getString(R.string.Tip_SyncMessage_ReachedMaxCount_Database,
                                    AppPreferenceManager.getInstance().getMaxContactCountServer(mContext))
                            );
                            break;

                        case -13:
                            // The count of sync error rows is read from the database when the
                            // message arrives. The chevron then opens SyncErrorActivity rather
                            // than the question report.
                            long invalidCount = DBManager.mSync.querySyncErrorListCount();
                            mHeaderStatusTv.setText(mContext.getString(R.string.Tip_SyncMessage_InvalidData, invalidCount));

                            if (mChevronLayout != null) {
                                mChevronLayout.setVisibility(View.VISIBLE);
                                mChevronLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        mContext.startActivity(new Intent(mContext, SyncErrorActivity.class));
                                    }
                                });
                            }
                            break;

                        // Codes -18 and -19 fall through to one text and a question-report
                        // chevron.
                        case -18:
                        case -19:
                            mHeaderStatusTv.setText(R.string.Com_Server_Restoring_Warning);

                            if (mChevronLayout != null) {
                                mChevronLayout.setVisibility(View.VISIBLE);
                                mChevronLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ((MainActivity) mContext).sendQuestionReport();
                                    }
                                });
                            }
                            break;

                        case -16:
                            mHeaderStatusTv.setText(R.string.Tip_FailToConnectServer_ServerIsBusy);
                            break;
                        case -17:
                            mHeaderStatusTv.setText(R.string.Tip_FailToConnectServer_ServerIsBusy);
                            break;
                        case -7:
                            mHeaderStatusTv.setText(R.string.Tip_SyncMessage_AccountIsInheriting);
                            break;

                        case -21:
                            mHeaderStatusTv.setText(R.string.Tip_AccountTemplate_warning);
                            break;
                    }

                    // Common tail for every listed code: show the close button, request ERROR
                    // status if the service is set, and hide the arrow, spinner, status layout and
                    // sync time.
                    mSyncStatusButton.setText(R.string.Sync_Close);

                    mSyncStatusButton.setVisibility(View.VISIBLE);
                    if (mSyncButtonLayout != null) {
                        mSyncButtonLayout.setVisibility(View.VISIBLE);
                    }

                    if (MainActivity.mSyncService != null) {
                        mRefreshLayout.setRefreshStatus(BGARefreshLayout.RefreshStatus.ERROR);
                    }

                    mHeaderArrowIv.clearAnimation();
                    mHeaderArrowIv.setVisibility(View.GONE);

                    mHeaderChrysanthemumIv.setVisibility(View.INVISIBLE);
                    mHeaderChrysanthemumAd.stop();

                    if (mSyncStatusLayout != null) {
                        mSyncStatusLayout.setVisibility(View.GONE);
                    }

                    mSyncTimeTv.setVisibility(View.GONE);
                    return;
                }
            }
        };

        // The texts are loaded after the handler is created. The handler only reads them when a
        // message arrives, which happens after construction.
        mRefreshingText = context.getResources().getString(R.string.Sync_refresh_message_syncing);
        // 下拉刷新
        mPullDownRefreshText = context.getResources().getString(R.string.Sync_refresh_message_pulling);
        // 释放刷新
        mReleaseRefreshText = context.getResources().getString(R.string.Sync_refresh_message_release);
        mLastSyncTimeText = context.getResources().getString(R.string.Sync_refresh_message_last_sync_time);
        initAnimation();
    }

    private void initAnimation() {
        // Both rotations pivot at the arrow's centre (0.5 of its own width and height). fillAfter
        // keeps the final angle once the animation ends.
        mUpAnim = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mUpAnim.setDuration(150);
        mUpAnim.setFillAfter(true);
        // No duration is set here. changeToPullDown sets 150 ms before each start.
        mDownAnim = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mDownAnim.setFillAfter(true);
    }

    /**
     * Inflates the header only once and returns the same view on later calls. It also finds every
     * view field the other methods use.
     */
    @Override
    public View getRefreshHeaderView() {

        if (mRefreshHeaderView == null) {
            mRefreshHeaderView = View.inflate(mContext, R.layout.view_refresh_header_normal, null);
            mRefreshHeaderView.setBackgroundColor(Color.TRANSPARENT);
            // A value of -1 means "not set". When both resources are set, the drawable is applied
            // last and replaces the colour.
            if (mRefreshViewBackgroundColorRes != -1) {
                mRefreshHeaderView.setBackgroundResource(mRefreshViewBackgroundColorRes);
            }
            if (mRefreshViewBackgroundDrawableRes != -1) {
                mRefreshHeaderView.setBackgroundResource(mRefreshViewBackgroundDrawableRes);
            }
            mHeaderArrowIv = (ImageView) mRefreshHeaderView.findViewById(R.id.iv_normal_refresh_header_arrow);
            mHeaderChrysanthemumIv = (ImageView) mRefreshHeaderView.findViewById(R.id.iv_normal_refresh_header_chrysanthemum);
            // The spinner image in this layout is expected to carry an AnimationDrawable. Any
            // other drawable makes this cast throw.
            mHeaderChrysanthemumAd = (AnimationDrawable) mHeaderChrysanthemumIv.getDrawable();
            mHeaderStatusTv = (TextView) mRefreshHeaderView.findViewById(R.id.tv_normal_refresh_status);
            // This is the same resource that the release and end states put back, so the header
            // starts in its resting text.
            mHeaderStatusTv.setText(mContext.getResources().getString(R.string.Tip_title_leftdrawer_gmail_login));
            mHeaderArrowIv.setVisibility(View.GONE);

            mSyncStatusLayout = (FrameLayout) mRefreshHeaderView.findViewById(R.id.header_status_layout);
            if (mSyncStatusLayout != null) {
                mSyncStatusLayout.setVisibility(View.VISIBLE);
            }

            mSyncButtonLayout = (FrameLayout) mRefreshHeaderView.findViewById(R.id.header_button_layout);
            if (mSyncButtonLayout != null) {
                mSyncButtonLayout.setVisibility(View.GONE);

                // The button is looked up inside the button layout. The handler calls
                // mSyncStatusButton without a null check, so the layout is expected to hold both.
                mSyncStatusButton = (Button) mSyncButtonLayout.findViewById(R.id.btn_sync_status);
                if (mSyncStatusButton != null) {
                    mSyncStatusButton.setVisibility(View.GONE);
                    if (mSyncButtonLayout != null) {
                        mSyncButtonLayout.setVisibility(View.GONE);
                    }
                    if (mSyncStatusLayout != null) {
                        mSyncStatusLayout.setVisibility(View.VISIBLE);
                    }
                    if (mChevronLayout != null) {
                        mChevronLayout.setVisibility(View.GONE);
                    }
                    // Close-button click. It re-enables the service, re-arms auto sync if a sync
                    // method is set, clears the stored message, resets the error type, ends
                    // refreshing, and restores the resting visibility.
                    mSyncStatusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SyncService.setDestroy(false);

                            // A sync method of 0 skips re-arming. Any other value calls
                            // setAutoSync, but only when the service reference is set.
                            int getMethod = AppPreferenceManager.getInstance().getSyncMethod(mContext);
                            LogUtil.writeToLogFile(mContext, "autoSync getMethod=" + getMethod + "\n");
                            if (getMethod != 0) {
                                LogUtil.writeToLogFile(mContext, "autoSync isSyncingxx=" + SyncService.isSyncing() + "\n");
                                if (MainActivity.mSyncService != null) {
                                    MainActivity.mSyncService.setAutoSync();
                                }
                            }

                            MainActivity.mLastSyncMessage = null;

                            // The type is reset to 0 only for -3 and the listed error codes. For
                            // example, a 3 left by a 9102 restart survives the close, so the sync
                            // time stays visible.
                            if (mSyncErrorType == -3) {
                                mSyncErrorType = 0;
                            } else if ((mSyncErrorType == -2) ||
                                    (mSyncErrorType == -1) ||
                                    (mSyncErrorType == -4) ||
                                    (mSyncErrorType == -5) ||
                                    (mSyncErrorType == -11) ||
                                    (mSyncErrorType == -13) ||
                                    (mSyncErrorType == -9) ||
                                    (mSyncErrorType == -10) ||
                                    (mSyncErrorType == -7) ||
                                    (mSyncErrorType == -8) ||
                                    (mSyncErrorType == -16) ||
                                    (mSyncErrorType == -14) ||
                                    (mSyncErrorType == -15) ||
                                    (mSyncErrorType == -12) ||
                                    (mSyncErrorType == -18) ||
                                    (mSyncErrorType == -19) ||
                                    (mSyncErrorType == -17) ||
                                    (mSyncErrorType == -20) ||
                                    (mSyncErrorType == -21) ||
                                    (mSyncErrorType == -6)) {

                                mSyncErrorType = 0;
                            }

                            // Refreshing is ended before the views are reset. The view changes
                            // below run after that call returns.
                            mRefreshLayout.endRefreshing();

                            mSyncStatusButton.setVisibility(View.GONE);
                            if (mSyncButtonLayout != null) {
                                mSyncButtonLayout.setVisibility(View.GONE);
                            }
                            if (mSyncStatusLayout != null) {
                                mSyncStatusLayout.setVisibility(View.VISIBLE);
                            }
                            if (mChevronLayout != null) {
                                mChevronLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }

            // 初始化header中显示最近一次更新时间的控件
            mSyncTimeTv = (TextView) mRefreshHeaderView.findViewById(R.id.tv_normal_sync_time);
            // 获取最近一次更新时间，如果有数据则显示
            String lastSyncDate = MySetting.queryData(101);
            // The setting value is formatted only when StringUtil accepts it and no error is
            // pending. For example, after a -3 the type is -3, so the time stays hidden.
            if (StringUtil.isValid(lastSyncDate) && (mSyncErrorType >= 0)){
                String lastSyncTimeString = String.format(mLastSyncTimeText, DateTimeUtil.convertSSSDateToString(lastSyncDate));
                mSyncTimeTv.setText(lastSyncTimeString);
                mSyncTimeTv.setVisibility(View.VISIBLE);
            } else {
                mSyncTimeTv.setVisibility(View.GONE);
            }

            // The chevron is found last, so on first inflation the chevron checks in the button
            // setup above still see null.
            mChevronLayout = (FrameLayout) mRefreshHeaderView.findViewById(R.id.frameLayout_Chevron);
            if (mChevronLayout != null) {
                mChevronLayout.setVisibility(View.GONE);
            }
        }
        return mRefreshHeaderView;
    }

    /**
     * Pull distance is ignored, so the header does not scale or move its views while it is
     * dragged.
     */
    @Override
    public void handleScale(float scale, int moveYDistance) {
    }

    /**
     * Entering idle changes no view. Any reset is left to onEndRefreshing and the handler.
     */
    @Override
    public void changeToIdle() {
        return;
    }

    /**
     * Pull-down clears the error type first, so a sync started after it shows the last-sync time
     * again.
     */
    @Override
    public void changeToPullDown() {
        mSyncErrorType = 0;

        // 下拉刷新
        mHeaderStatusTv.setText(mPullDownRefreshText);
        mHeaderArrowIv.setVisibility(View.VISIBLE);
        // The duration is set before each start, because initAnimation gives mDownAnim none.
        mDownAnim.setDuration(150);
        mHeaderArrowIv.startAnimation(mDownAnim);
        // 获取最近一次更新时间，如果有数据则显示
        String lastSyncDate = MySetting.queryData(101);
        // Unlike the other two checks, this one tests only for null and empty text and ignores the
        // error type, which was just reset to 0.
        if(lastSyncDate != null && lastSyncDate.length() > 0){
            String lastSyncTimeString = String.format(mLastSyncTimeText, DateTimeUtil.convertSSSDateToString(lastSyncDate));;
            mSyncTimeTv.setText(lastSyncTimeString);
            mSyncTimeTv.setVisibility(View.VISIBLE);
        } else {
            mSyncTimeTv.setVisibility(View.GONE);
        }

        if (mSyncStatusLayout != null) {
            mSyncStatusLayout.setVisibility(View.VISIBLE);
        }

        mHeaderChrysanthemumIv.setVisibility(View.INVISIBLE);
        mHeaderChrysanthemumAd.stop();
    }

    /**
     * Release hides the arrow, sync time, status layout and spinner, and puts back the resting
     * text before the refresh starts.
     */
    @Override
    public void changeToReleaseRefresh() {
        Log.i("ZenveTia", "changeToReleaseRefresh");

        mHeaderStatusTv.setText(mContext.getResources().getString(R.string.Tip_title_leftdrawer_gmail_login));

        mHeaderArrowIv.clearAnimation();
        mHeaderArrowIv.setVisibility(View.INVISIBLE);

        mSyncTimeTv.setVisibility(View.GONE);

        if (mSyncStatusLayout != null) {
            mSyncStatusLayout.setVisibility(View.GONE);
        }

        mHeaderChrysanthemumIv.setVisibility(View.INVISIBLE);
        mHeaderChrysanthemumAd.stop();
    }

    /**
     * Shows the running state, starts a sync if the service is bound and idle, and registers both
     * refreshers so later service messages reach mHandler.
     */
    @Override
    public void changeToRefreshing() {
        Log.i("ZenveTia", "changeToRefreshing: [" + SyncService.isSyncing() + "][" + MainActivity.mSyncService + "]");

        mHeaderStatusTv.setText(mRefreshingText);
        mHeaderChrysanthemumIv.setVisibility(View.VISIBLE);
        mHeaderChrysanthemumAd.start();
        // 获取最近一次更新时间，如果有数据则显示
        String lastSyncDate = MySetting.queryData(101);
        if (StringUtil.isValid(lastSyncDate) && (mSyncErrorType >= 0)) {
            String lastSyncTimeString = String.format(mLastSyncTimeText, DateTimeUtil.convertSSSDateToString(lastSyncDate));;
            mSyncTimeTv.setText(lastSyncTimeString);
            mSyncTimeTv.setVisibility(View.VISIBLE);
        } else {
            mSyncTimeTv.setVisibility(View.GONE);
        }

        if (mSyncStatusLayout != null) {
            mSyncStatusLayout.setVisibility(View.VISIBLE);
        }

        // 发起同步
        if (MainActivity.mSyncService == null) {
            ((MainActivity) mContext).doBindService();
        }

        // The service reference is read again after the bind attempt, so a sync starts here only
        // if it is set by then. An ongoing sync is not started a second time.
        if ((MainActivity.mSyncService != null) && (!SyncService.isSyncing())) {
            if (mSyncStatusButton != null) {
                mSyncStatusButton.setVisibility(View.GONE);
            }
            if (mChevronLayout != null) {
                mChevronLayout.setVisibility(View.GONE);
            }
            Log.d("ZenveTia", "doSync[8]");
            SyncService.setDestroy(false);
            MainActivity.mSyncService.doSync(true);
        }

        // Both refreshers are registered in every case, including when a sync was already running,
        // so that sync's messages still reach this header.
        SyncService.setMainRefresher(((MainActivity) mContext).mSyncHandler);
        SyncService.setCardHolderRefresher(mHandler);

        mHeaderArrowIv.clearAnimation();
        mHeaderArrowIv.setVisibility(View.GONE);
    }

    /**
     * Resets the text and hides the arrow, spinner and status layout. It leaves the close button,
     * chevron, sync time and mSyncErrorType unchanged, so an error's close button stays on screen.
     */
    @Override
    public void onEndRefreshing() {
        Log.i("ZenveTia", "onEndRefreshing");

        mHeaderStatusTv.setText(mContext.getResources().getString(R.string.Tip_title_leftdrawer_gmail_login));

        mHeaderArrowIv.setVisibility(View.GONE);

        mHeaderChrysanthemumIv.setVisibility(View.INVISIBLE);
        mHeaderChrysanthemumAd.stop();

        if (mSyncStatusLayout != null) {
            mSyncStatusLayout.setVisibility(View.GONE);
        }
    }
}
