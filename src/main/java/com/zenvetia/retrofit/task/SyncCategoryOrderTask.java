/*
 * Keeps the user's category order in step with the server in two phases. If a modified time was
 * stored earlier, the local group order is pushed with that time (set_order), and the body's
 * errorCode decides whether the server's order must then be fetched (get_order). A fetched order
 * is written into the local Group table, the stored modified time is replaced, and a broadcast
 * tells listeners the categories changed. Each call is enqueued and the background thread polls a
 * volatile flag until its callback finishes. Both phases write one result code into a shared
 * Message that onPostExecute sends with EXECUTE_TASK_DONE.
 */
package com.zenvetia.retrofit.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.CategoryOrderInfo;
import com.zenvetia.retrofit.models.CategoryOrderInfoEx;
import com.zenvetia.retrofit.results.CategoryOrderInfoResponseResult;
import com.zenvetia.retrofit.results.DateTimeResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SyncCategoryOrderTask extends AsyncTask<Void, Void, Void> {
    public static final int EXECUTE_TASK_DONE = 8203;

    private Context mContext;
    private Handler mHandler;
    /**
     * Set before each enqueue and cleared by that call's callbacks; volatile because the polling
     * loop runs on a different thread.
     */
    private volatile boolean mIsWaitingResponse;
    /**
     * One Message for the whole task, filled in by both phases and sent once in onPostExecute; a
     * later phase can overwrite what an earlier one set.
     */
    private Message mMessage;
    /**
     * Only the push phase reads this, on a 409 reply, to decide whether to fetch anyway.
     */
    private boolean mIsForcedUpdate = false;
    /**
     * Decides whether the fetch phase runs after the push phase.
     */
    private boolean mToGetOrder;

    public SyncCategoryOrderTask(Context context, Handler handler, boolean aIsForcedUpdate) {
        mContext = context;
        mHandler = handler;
        mMessage = new Message();
        mIsForcedUpdate = aIsForcedUpdate;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ZenveTia", String.format(Locale.US, "SyncCategoryOrderTask onPreExecute: [%s] [%s]", mContext, mHandler));
    }

    @Override
    protected Void doInBackground(Void... params) {
        // -1 survives when the token step fails, on a 401 push reply, or when nothing later writes
        // a result.
        mMessage.arg1 = -1;
        if (RestManager.refreshTokenOrLoginInApp(mContext) >= 0) {
            String token = AppPreferenceManager.getInstance().getUserToken(mContext);
            String clientModifiedTime = AppPreferenceManager.getInstance().getCategoryOrderModifiedTime(mContext);

            // True by default, so with no stored modified time the push is skipped and the order
            // is fetched directly.
            mToGetOrder = true;
            if (StringUtil.isValid(clientModifiedTime)) {
                final CategoryOrderInfoEx infoEx = new CategoryOrderInfoEx();
                infoEx.categoryOrderModifyTime = clientModifiedTime;
                // The request always sends false here; the local forced-update flag only changes
                // how a 409 reply is handled.
                infoEx.isForceUpdate = false;
                infoEx.orderedCategoryGuids = new ArrayList<String>();

                Group mGroup = DBManager.mGroup;
                // The GUID list follows the row order returned by queryGroupsNoCount, which is the
                // order sent to the server.
                ArrayList<GroupModel> categoryList = Group.queryGroupsNoCount(mContext);
                for (GroupModel category: categoryList)
                    infoEx.orderedCategoryGuids.add(category.mID);

                mIsWaitingResponse = true;
                Call<DateTimeResponseResult> callSetOrder = RestClient.getApiContactCategory().set_order(token, infoEx);
                callSetOrder.enqueue(new Callback<DateTimeResponseResult>() {
                    @Override
                    public void onResponse(Call<DateTimeResponseResult> call, Response<DateTimeResponseResult> response) {
                        String logMessage = "";
                        String logString;
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            logString = String.format(Locale.US,
                                    "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), logMessage);
                        } else {
                            logMessage = response.body().message;
                            logString = String.format(Locale.US,
                                    "onResponse: [%d] [%s] [%d] [%s]",
                                    response.code(), response.isSuccessful(), response.body().errorCode, logMessage);
                        }
                        Log.i("ZenveTia", logString);

                        if (response.isSuccessful() && response.body() != null) {
                            // 409 with forced update set fetches the server order; without it
                            // nothing is fetched. Both cases set arg1 to 0, which a successful
                            // fetch may later confirm.
                            if (response.body().errorCode == 409) {
                                if (mIsForcedUpdate) {
                                    mIsForcedUpdate = false;
                                    mToGetOrder = true;
                                }
                                else
                                    mToGetOrder = false;
                                mMessage.arg1 = 0;
                            }
                            else if (response.body().errorCode == 462) {
                                mToGetOrder = true;
                                mIsForcedUpdate = false;
                            }
                            else if (response.body().errorCode == 200) {
                                mIsForcedUpdate = false;
                                String serverModifiedTime = response.body().data;
                                Log.i("ZenveTia", String.format("CategoryOrderModifiedTime: [%s] [%s]", clientModifiedTime, serverModifiedTime));
                                if (StringUtil.isValid(serverModifiedTime)) {
                                    AppPreferenceManager.getInstance().setCategoryOrderModifiedTime(mContext, serverModifiedTime);
                                    mToGetOrder = false;
                                    mMessage.arg1 = 0;
                                }
                            }
                            else if (response.body().errorCode == 401) {
                                mToGetOrder = false;
                                MainActivity.restartApp(mContext);
                            }
                            else
                                mMessage.arg1 = -100;
                        }
                        else
                            mMessage.arg1 = -2;

                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<DateTimeResponseResult> call, Throwable t) {
                        String logMessage = t.getMessage();
                        String logString = String.format(Locale.US, "onFailure: [%s] [%s]", t, logMessage);
                        Log.i("ZenveTia", logString);
                        String throwable = t.toString();
                        // A throwable whose text contains "Timeout" gives -7, any other failure
                        // gives -2. mToGetOrder is left true, so a fetch is still tried.
                        if (StringUtil.isValid(throwable) && throwable.contains("Timeout"))
                            mMessage.arg1 = -7;
                        else
                            mMessage.arg1 = -2;
                        mIsWaitingResponse = false;
                    }
                });

                // Blocks until a callback clears the flag; only then are mToGetOrder and arg1
                // final for this phase.
                while (mIsWaitingResponse)
                    SystemClock.sleep(1);
            }

            // Reached with true when no time was stored, or after a push reply of 409 with forced
            // update, 462, other codes, an invalid 200 time, or a failure.
            if (mToGetOrder) {
                mIsForcedUpdate = false;
                mIsWaitingResponse = true;
                Call<CategoryOrderInfoResponseResult> callGetOrder = RestClient.getApiContactCategory().get_order(token);
                callGetOrder.enqueue(new Callback<CategoryOrderInfoResponseResult>() {
                    @Override
                    public void onResponse(Call<CategoryOrderInfoResponseResult> call, Response<CategoryOrderInfoResponseResult> response) {
                        String logMessage = "";
                        String logString;
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            logString = String.format(Locale.US,
                                    "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), logMessage);
                        } else {
                            logMessage = response.body().message;
                            logString = String.format(Locale.US,
                                    "onResponse: [%d] [%s] [%d] [%s]",
                                    response.code(), response.isSuccessful(), response.body().errorCode, logMessage);
                        }
                        Log.i("ZenveTia", logString);

                        if (response.isSuccessful() && response.body() != null) {
                            // A 200 without data falls to the -100 branch below.
                            if (response.body().errorCode == 200 && response.body().data != null) {
                                CategoryOrderInfo data = response.body().data;

                                String serverModifiedTime = data.categoryOrderModifyTime;
                                Log.i("ZenveTia", String.format("CategoryOrderModifiedTime: [%s] [%s]", clientModifiedTime, serverModifiedTime));
                                // The new time is stored before the GUID list is checked. If the
                                // list is null the time still changes but arg1 keeps its earlier
                                // value.
                                if (StringUtil.isValid(serverModifiedTime)) {
                                    AppPreferenceManager.getInstance().setCategoryOrderModifiedTime(mContext, serverModifiedTime);

                                    if (data.orderedCategoryGuids != null) {
                                        Group mGroup = DBManager.mGroup;
                                        // The server's GUID order is applied to the local groups
                                        // before the broadcast, so listeners read the new order.
                                        Group.updateGroupsOrderByIdList(data.orderedCategoryGuids);

                                        Intent intent = new Intent();
                                        intent.setAction("com.zenvetia.wct.update");
                                        intent.putExtra("com.zenvetia.wct.update_category", true);
                                        mContext.sendBroadcast(intent);

                                        mMessage.arg1 = 0;
                                    }
                                }
                            }
                            else if (response.body().errorCode == 401) {
                                mMessage.arg1 = -3;
                                MainActivity.restartApp(mContext);
                            }
                            else
                                mMessage.arg1 = -100;
                        }
                        else
                            mMessage.arg1 = -2;

                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<CategoryOrderInfoResponseResult> call, Throwable t) {
                        // Only logs, so arg1 keeps whatever the push phase set, or -1 if no push
                        // was made.
                        Log.i("ZenveTia",  String.format("onFailure: [%s] [%s]", t, t.getMessage()));
                        mIsWaitingResponse = false;
                    }
                });

                while (mIsWaitingResponse)
                    SystemClock.sleep(1);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        // onPostExecute runs on the UI thread after doInBackground returns, so the handler gets
        // the final code from both phases; with no handler the result is only logged.
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }
        Log.i("ZenveTia", String.format(Locale.US, "SyncCategoryOrderTask onPostExecute: [%d]", mMessage.arg1));
        super.onPostExecute(aVoid);
    }
}
