/*
 * Shows the signed-in user's notifications fetched from the server, filtered by a category the
 * user picks from the action bar menu and listed newest first. A fetch runs in getNoticeTask: its
 * background step refreshes the login, sends the request and waits for the Retrofit callback, then
 * onPostExecute passes a result code in a Message to mNotificationHandler, which fills the list,
 * updates the title, reverts an empty category choice or closes the screen. The last successful
 * response is kept in the static mPageResponseNoticeDtoResult, which the handler, the list adapter
 * and the item click listener all read. The chosen category is saved in preferences on each
 * change, so a reopened screen keeps the filter. Tapping a row marks it viewed and opens
 * NotificationViewerActivity with the list size, the tapped position and, for CONTACT and SYSTEM
 * rows, its guid and category.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.interfaces.notification.main.NotificationMainAdapter;
import com.zenvetia.bcr.worldcard.interfaces.notification.viewer.NotificationViewerActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.NoticeDto;
import com.zenvetia.retrofit.results.PageResponseNoticeDtoResult;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 跳转 从服务器 获取通知 的页面
 * <p/>
 * From server Notification details classes
 *
 */
public class NotificationActivity extends Activity {
    /**
     * Holds the last response whose errorCode was 200 and whose data list was present, with data
     * sorted newest first; it is only replaced by a later successful fetch.
     */
    public static PageResponseNoticeDtoResult mPageResponseNoticeDtoResult;

    /**
     * Keys for the extras put in the Bundle handed to NotificationViewerActivity when a row is
     * tapped.
     */
    public static final String GUID = "GUID";
    public static final String CATEGORY = "CATEGORY";
    public static final String NOTIFY_SUM = "NOTIFY_SUM";
    public static final String NOTIFY_CHOOSE_POSITION = "NOTIFY_CHOOSE_POSITION";
    public static final String TYPE = "TYPE";

    private Handler mNotificationHandler;
    private ProgressDialog mNotificationProgressDialog;
    private TextView mSortTypeTitle;
    private RelativeLayout mContentRL;
    private ListView mNotificationListView;
    private NotificationMainAdapter mNotificationMainAdapter;
    private ActionBar mActionBar;
    /**
     * Current filter; every value this class assigns is ALL, CONTACT, SYSTEM or UNVIEWED, and each
     * change is written to preferences before refetching.
     */
    private String mSelectType;
    private final String NOTIFY_TYPE = "notifytype";
    private final String NOTIFY_CATEGORY = "notifycategory";
    /**
     * Sort field sent with every list request, used together with DESC.
     */
    private final String NOTIFY_TIME = "notifytime";
    private final String ASC = "ASC", DESC = "DESC";
    /**
     * Filter that was active before the last menu choice; empty means there is nothing to revert
     * to if the new choice comes back empty.
     */
    private String mLastTimeSelectType = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_from_server_layout);
        // Restores the filter saved by an earlier visit so the first fetch uses it.
        mSelectType = AppPreferenceManager.getInstance().getNotifyCategory(this);

        // Created on the main thread, so messages sent from onPostExecute are handled there and
        // may touch the views.
        mNotificationHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == R.id.get_notice_content_list_finish) {
                    if (msg.arg1 >= 0 && mPageResponseNoticeDtoResult != null) {
                        // True only when the fetch just made for a newly chosen filter returned an
                        // empty list. Example: on CONTACT the user picks SYSTEM, the server
                        // returns no SYSTEM items, so the filter goes back to CONTACT and is
                        // fetched again.
                        boolean isEmpty = mPageResponseNoticeDtoResult.data != null && mPageResponseNoticeDtoResult.data.isEmpty() && StringUtil.isValid(mLastTimeSelectType);

                        if (isEmpty) {
                            Toast.makeText(NotificationActivity.this, getString(R.string.Com_notification_menu_sort_category_empty), Toast.LENGTH_SHORT).show();
                            mSelectType = mLastTimeSelectType;
                            // Clearing the previous filter before refetching means a second empty
                            // result is shown as is instead of reverting again.
                            mLastTimeSelectType = "";
                            AppPreferenceManager.getInstance().setNotifyCategory(NotificationActivity.this, mSelectType);
                            new getNoticeTask().execute();
                        }

                        else {
                            // With no items the content area is hidden; otherwise a new adapter is
                            // built around the current shared result.
                            if (mPageResponseNoticeDtoResult.totalCount == 0) {//没有数据
                                mContentRL.setVisibility(View.GONE);
                            }

                            else {
                                mContentRL.setVisibility(View.VISIBLE);
                                mNotificationMainAdapter = new NotificationMainAdapter(NotificationActivity.this,mPageResponseNoticeDtoResult);
                                mNotificationListView.setAdapter(mNotificationMainAdapter);
                            }
                            setSortTypeTitle();
                        }
                    }
                    else {
                        // Any failure code other than -26, or a non-negative code with no stored
                        // result, closes the screen; -26 leaves it open showing its current
                        // content.
                        if (msg.arg1 != -26) {
                            finish();
                        }
                    }
                }
                super.handleMessage(msg);
            }
        };
        // init starts the first fetch, but its result is handled by the Handler only after
        // onCreate returns, so setActionBar has set mSortTypeTitle by then.
        init();
        setActionBar();
    }


    private void init() {
        // The dialog is built once and made non-cancelable, so it stays up until onPostExecute
        // dismisses it.
        if (mNotificationProgressDialog == null) {
            mNotificationProgressDialog = new ProgressDialog(this);
            mNotificationProgressDialog.setCancelable(false);
            mNotificationProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mNotificationProgressDialog.setMessage(getString(R.string.Tip_PleaseWait));
        }
        mContentRL = findViewById(R.id.relativeLayout_content);
        mNotificationListView = findViewById(R.id.listview_content);

        mNotificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the tapped item viewed in the shared result and redraws the list at once,
                // without a server call here.
                mPageResponseNoticeDtoResult.data.get(position).viewed = true;
                mNotificationMainAdapter.notifyDataSetChanged();
                Intent intent = new Intent();
                intent.setPackage(getPackageName());
                Bundle bundle = new Bundle();
                bundle.putInt(NOTIFY_SUM, mPageResponseNoticeDtoResult.data.size());
                bundle.putInt(NOTIFY_CHOOSE_POSITION, position);
                // Only CONTACT and SYSTEM rows add GUID and CATEGORY; a row of any other category
                // opens the viewer with just the count and position.
                switch (mPageResponseNoticeDtoResult.data.get(position).notifyCategory) {
                    case "CONTACT":
                        bundle.putString(GUID, mPageResponseNoticeDtoResult.data.get(position).guid);
                        bundle.putString(CATEGORY, mPageResponseNoticeDtoResult.data.get(position).notifyCategory);
                        break;
                    case "SYSTEM":
                        bundle.putString(GUID, mPageResponseNoticeDtoResult.data.get(position).guid);
                        bundle.putString(CATEGORY, mPageResponseNoticeDtoResult.data.get(position).notifyCategory);
                        break;
                    default:
                        break;
                }
                intent.setClass(NotificationActivity.this, NotificationViewerActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // Without a connection no fetch is attempted and the screen closes after a toast.
        if (NetworkUtil.isConnected(this)) {
            new getNoticeTask().execute();
        } else {
            Toast.makeText(this, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    protected void onResume() {
        super.onResume();
        // Redraws the rows when returning to this screen, so changes to the shared items, such as
        // viewed flags, appear; the adapter is null until the first successful non-empty fetch.
        if (mNotificationMainAdapter != null) mNotificationMainAdapter.notifyDataSetChanged();
    }

    /**
     * 设置排序类别标题
     */
    private void setSortTypeTitle() {
        // A value outside the four known filters leaves the title text unchanged.
        switch (mSelectType) {
            case "ALL":
                mSortTypeTitle.setText("(" + getResources().getString(R.string.Com_notification_all) + ")");
                break;
            case "CONTACT":
                mSortTypeTitle.setText("(" + getResources().getString(R.string.Com_notification_contact) + ")");
                break;
            case "SYSTEM":
                mSortTypeTitle.setText("(" + getResources().getString(R.string.Com_notification_system) + ")");
                break;
            case "UNVIEWED":
                mSortTypeTitle.setText("(" + getResources().getString(R.string.Com_notification_unviewed_notify) + ")");
                break;
        }
    }



    private void setActionBar() {
        mActionBar = getActionBar();
        // The action bar is replaced by an inflated layout holding a back button, the filter title
        // and a button that opens the filter menu.
        LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.notification_from_server_actiober_layout, null);
        FrameLayout previous = (FrameLayout) view.findViewById(R.id.frameLayout_notification_previous);
        LinearLayout more = (LinearLayout) view.findViewById(R.id.linearlayout_notification_more);
        mSortTypeTitle = (TextView) view.findViewById(R.id.textview_sort_type);
        setSortTypeTitle();
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationActivity.this.finish();
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item order fixes the meaning of which below: 0 ALL, 1 CONTACT, 2 SYSTEM, 3
                // UNVIEWED.
                String[] items = {getResources().getString(R.string.Com_notification_all), getResources().getString(R.string.Com_notification_contact), getResources().getString(R.string.Com_notification_system), getResources().getString(R.string.Com_notification_unviewed_notify)};
                new AlertDialog.Builder(NotificationActivity.this).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Switching is refused while "ALL" is selected and the list is empty.
                        // With no stored result yet, switching is allowed.
                        boolean isEmpty = mPageResponseNoticeDtoResult != null && mPageResponseNoticeDtoResult.data.isEmpty() && mSelectType.equals("ALL");
                        if (!isEmpty){
                            // Remembers the filter being left so the handler can restore it if the
                            // new one returns an empty list.
                            mLastTimeSelectType = mSelectType;
                            switch (which) {
                                case 1:
                                    mSelectType = "CONTACT";
                                    break;
                                case 2:
                                    mSelectType = "SYSTEM";
                                    break;
                                case 3:
                                    mSelectType = "UNVIEWED";
                                    break;
                                default:
                                    mSelectType = "ALL";
                                    break;
                            }
                            // Saved before fetching, so the choice persists even if the fetch
                            // fails and the screen closes.
                            AppPreferenceManager.getInstance().setNotifyCategory(NotificationActivity.this, mSelectType);
                            new getNoticeTask().execute();
                        }
                        else {
                            Toast.makeText(NotificationActivity.this, getString(R.string.Com_notification_menu_sort_category_empty), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
            }
        });
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            // A transparent icon, with home and title display turned off, leaves only the custom
            // view visible.
            mActionBar.setIcon(new ColorDrawable(0));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }

    }

    //从服务器获取通知的 AsyncTask
    private class getNoticeTask extends AsyncTask<Void, Void, Void> {
        /**
         * Carries the result code in arg1 from the background step to the handler; it is created
         * in onPreExecute for each run.
         */
        private Message mMessage;
        /**
         * Set before the request is queued and cleared by either callback; the background thread
         * polls it, and volatile makes the callback's write visible to that thread.
         */
        private volatile boolean mIsWaitingResponse;
        private String mToken;

        protected void onPreExecute() {
            super.onPreExecute();
            mMessage = new Message();
            // Showing a dialog on a finishing or destroyed activity would fail, so it is skipped
            // then.
            if (!isFinishing() && !isDestroyed()) mNotificationProgressDialog.show();

        }

        protected Void doInBackground(Void... arg0) {
            try {
                // A negative result from the login refresh skips the request and is passed on
                // unchanged as the result code.
                mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(NotificationActivity.this);
                if (mMessage.arg1 >= 0) {
                    // Preset failure code: it stays -2 if the API object is null, the HTTP call
                    // fails, or the body is null.
                    mMessage.arg1 = -2;
                    RestClient.Notice noticeAPI = RestClient.getNotice();
                    if (noticeAPI != null) {
                        mToken = AppPreferenceManager.getInstance().getUserToken(NotificationActivity.this);
                        mIsWaitingResponse = true;
                        Call<PageResponseNoticeDtoResult> call;
                        Log.i("ZenveTia", "mSelectType = " + mSelectType);
                        // UNVIEWED is not a category to the server: it is sent as the second
                        // filter with category ALL, while other choices send the category with ALL
                        // as the second filter. Each request asks for page 0 with up to 500 items,
                        // newest first.
                        if(mSelectType.equals("UNVIEWED")) {
                           call = noticeAPI.get_notice_list_pageable(mToken, "ALL", "UNVIEWED", 0, 500, NOTIFY_TIME, DESC);
                        }else{
                           call = noticeAPI.get_notice_list_pageable(mToken, mSelectType, "ALL", 0, 500, NOTIFY_TIME, DESC);
                        }
                        call.enqueue(new Callback<PageResponseNoticeDtoResult>() {
                            @Override
                            public void onResponse(Call<PageResponseNoticeDtoResult> call, Response<PageResponseNoticeDtoResult> response) {
                                String strMsg = "";
                                // Logs the error body when there is no parsed body, so the log
                                // line has no server errorCode or message.
                                if (response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                    strMsg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), strMsg);
                                } else {
                                    strMsg = response.body().message;
                                    strMsg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, strMsg);
                                }
                                Log.i("ZenveTia", strMsg);
                                if (response.isSuccessful()) {
                                    if (response.body() != null) {
                                        // Success here means the body's own errorCode is 200, not
                                        // just a 2xx HTTP status; other body codes are mapped to
                                        // client codes by ErrorCodeUtil.
                                        if (response.body().errorCode == HttpURLConnection.HTTP_OK) {
                                            PageResponseNoticeDtoResult pageResponseNoticeDtoResult = response.body();
                                            if (pageResponseNoticeDtoResult != null) {
                                                if (pageResponseNoticeDtoResult.data != null) {
                                                    mPageResponseNoticeDtoResult = null;
                                                    mPageResponseNoticeDtoResult = pageResponseNoticeDtoResult;
                                                    TimeSort timeSort = new TimeSort();
                                                    Collections.sort(mPageResponseNoticeDtoResult.data,timeSort);
                                                }
                                            }
                                            // Reports success even when data was null, in which
                                            // case the shared result keeps its earlier contents.
                                            mMessage.arg1 = 0;
                                        }
                                        else
                                            mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                    }
                                }
                                mIsWaitingResponse = false;
                            }

                            @Override
                            public void onFailure(Call<PageResponseNoticeDtoResult> call, Throwable t) {
                                Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, t.getMessage()));
                                mMessage.arg1 = -2;
                                mIsWaitingResponse = false;
                            }
                        });
                        // Blocks the background thread, polling every millisecond, until a
                        // callback runs, so onPostExecute sees the final code.
                        while (mIsWaitingResponse) {
                            SystemClock.sleep(1);
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("ZenveTia", "Exception of login: " + e.getMessage());
                e.printStackTrace();
                mMessage.arg1 = -2;
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            if (mNotificationProgressDialog != null && mNotificationProgressDialog.isShowing()) {
                if (!isFinishing() && !isDestroyed()) mNotificationProgressDialog.dismiss();
            }
            // Negative codes show their message as a toast; codes -27 and -3 also restart the app
            // through MainActivity.
            if (mMessage.arg1 < 0) {
                String strErrorMessage = ErrorCodeUtil.queryErrorMessage(NotificationActivity.this, mMessage.arg1);
                Toast toast = Toast.makeText(NotificationActivity.this, strErrorMessage, Toast.LENGTH_SHORT);
                toast.show();
                if (mMessage.arg1 == -27 || mMessage.arg1 == -3) {
                    MainActivity.restartApp(NotificationActivity.this);
                }
            }
           // The message is sent on success and failure alike; the handler decides whether to
           // show, revert or close.
           mMessage.what = R.id.get_notice_content_list_finish;
           mNotificationHandler.sendMessage(mMessage);
            super.onPostExecute(result);
        }
    }

    /**
     * Orders notices by notifyTime in reverse, so later times come first. Example: if the first
     * notice's time compares greater than the second's, compare returns -1 and the first sorts
     * ahead; equal times return 0.
     */
    public class TimeSort implements Comparator<NoticeDto> {
        @Override
        public int compare(NoticeDto noticeContentDtos1, NoticeDto noticeContentDtos2) {
            if(noticeContentDtos1.notifyTime.compareTo(noticeContentDtos2.notifyTime)>0){
                return -1;
            }else if(noticeContentDtos1.notifyTime.compareTo(noticeContentDtos2.notifyTime)<0){
                return 1;
            }
            return 0;
        }
    }
}
