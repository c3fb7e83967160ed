/*
 * Deletes one category on the server from a background thread and reports the outcome to a
 * Handler. doInBackground first obtains a usable token through RestManager. It then enqueues the
 * Retrofit delete call and polls a volatile flag until a callback clears it, so the asynchronous
 * call runs like a blocking one inside the AsyncTask. The worker thread and the callback both
 * write into one Message: arg1 holds 0 on success and another code otherwise, and obj holds the
 * parent GUID, a user message or null. onPostExecute stamps the message with EXECUTE_TASK_DONE and
 * posts it.
 */
package com.zenvetia.retrofit.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeleteCategoryTask extends AsyncTask<Void, Void, Void> {

    /**
     * Set as Message.what in onPostExecute so the receiving handler can tell this task's reply
     * from others.
     */
    public final static int EXECUTE_TASK_DONE = 8205;

    /**
     * Raised on the worker thread before the call is enqueued and cleared by either callback.
     * Because it is volatile, the arg1/obj writes made before the clear are visible to the polling
     * loop.
     */
    private volatile boolean mIsWaitingResponse = false;

    private Handler mHandler = null;

    private CategoryNode mNode = null;

    /**
     * Single reply object shared by doInBackground and the Retrofit callback, then handed to
     * mHandler. An AsyncTask instance runs only once, so it is sent at most once.
     */
    private Message mMessage = null;

    private Context mContext = null;

    /**
     * node must be non-null: its GUID is sent in the request, and its mParentCategoryGUID becomes
     * obj after a successful delete.
     */
    public DeleteCategoryTask(Context content, Handler handler, CategoryNode node) {
        mContext = content;
        mHandler = handler;
        mNode = node;
        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ZenveTia", String.format(Locale.US, "DeleteCategoryTask onPreExecute: [%s] [%s]", mContext, mHandler));
    }

    @Override
    protected Void doInBackground(Void... params) {

        // A negative result means no usable token, so the request is skipped and the code is
        // turned into a message for the handler.
        mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mContext);
        mMessage.obj = null;

        if (mMessage.arg1 >= 0) {
            // Preset to -2 so that any path that never sets arg1 is still reported as failure: a
            // non-2xx response, an empty body, ERROR_CODE_HAS_CHILD_CATEGORY, or a network failure.
            mMessage.arg1 = -2;
        } else {
            mMessage.obj = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
            return null;
        }

        String token = AppPreferenceManager.getInstance().getUserToken(mContext);
        // Raised before enqueue so a callback that finishes very fast cannot clear the flag before
        // it is set, which would leave the loop below spinning forever.
        mIsWaitingResponse = true;
        Call<MessageResponseResult> call = RestClient.getApiMultiLayerCategory().delete(token, mNode.getGUID());
        call.enqueue(new Callback<MessageResponseResult>() {
            @Override
            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {

                String log = "";
                if (response.body() == null) {
                    RestManager.logResponseBody(response.errorBody());
                    log = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                } else {
                    String message = response.body().message;
                    log = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                }
                Log.i("ZenveTia", log);
                LogUtil.writeToLogFile(mContext, log + "\n");

                // A non-2xx status or a missing body falls through with arg1 still -2 and obj
                // null.
                if (response.isSuccessful() && response.body() != null) {
                    switch (response.body().errorCode) {
                        case RestClient.ERROR_CODE_IS_SUCCESSFUL://200、ok、刪除成功
                            Log.i("Debug20210901", "33333333333");
                            String mSecretaryCategoryGuid = "";
                            // After a successful delete, the four stored secretary category and
                            // account values are reset to empty strings.
                            AppPreferenceManager.getInstance().setSecretaryCategoryGuid(mContext, mSecretaryCategoryGuid);
                            String mSecretaryCategoryName = "";
                            AppPreferenceManager.getInstance().setSecretaryCategoryName(mContext, mSecretaryCategoryName);
                            String mSecretaryAccountGuid = "";
                            AppPreferenceManager.getInstance().setSecretaryAccountGuid(mContext, mSecretaryAccountGuid);
                            String mSecretaryAccountName = "";
                            AppPreferenceManager.getInstance().setSecretaryAccountName(mContext, mSecretaryAccountName);
                            mMessage.arg1 = 0;
                            // Returning the parent GUID lets the handler tell a real delete from
                            // the not-found case, which also reports 0 but with obj null.
                            mMessage.obj = mNode.mParentCategoryGUID;
                            break;
                        case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND://404、fail、該分類已被刪除
                            mMessage.arg1 = 0;
                            mMessage.obj = null;
                            break;
                        case RestClient.ERROR_CODE_HAS_CHILD_CATEGORY://480、fail、分類非葉子，不得刪除
                            mMessage.obj = mContext.getString(R.string.Tip_category_not_leaf);
                            break;
                        default:
                            mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                            mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, response.body().errorCode);
                            // Besides the mapped code and message, these three server codes
                            // restart the app through MainActivity.
                            if (response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED || response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS || response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
                                MainActivity.restartApp(mContext);
                            }
                            break;
                    }
                }

                mIsWaitingResponse = false;
            }

            @Override
            public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                String log = "onFailure: [" + t + "] [" + t.getMessage() + "]";
                Log.i("ZenveTia", log);
                LogUtil.writeToLogFile(mContext, log + "\n");
                mMessage.obj = mContext.getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                mIsWaitingResponse = false;
            }
        });

        // The worker thread waits here, waking every millisecond, until one of the callbacks
        // clears the flag; nothing else ends the wait.
        while (mIsWaitingResponse == true) {
            SystemClock.sleep(1);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground returns; without a handler the result is only
        // written to the log.
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }
        Log.i("ZenveTia", String.format(Locale.US, "GetCategoryListTask onPostExecute: [%d] [%s]", mMessage.arg1, mMessage.obj));

        super.onPostExecute(result);
    }
}
