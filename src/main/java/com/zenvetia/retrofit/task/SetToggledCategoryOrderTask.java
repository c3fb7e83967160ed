/*
 * Saves a new order for a list of toggled categories on the server and reports the outcome to a
 * Handler through one Message. doInBackground refreshes the token or logs in, and stops early with
 * an error text on a negative code. Otherwise it copies the GUIDs into a ListRequestVo, enqueues
 * the request and polls a volatile flag until a Retrofit callback clears it. onPostExecute tags
 * the Message with 8210 and sends it. arg1 is 0 on success and negative otherwise, and obj carries
 * an error text or stays null.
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
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.ListRequestVo;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetToggledCategoryOrderTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private Handler mHandler;
    private Message mMessage;

    /**
     * Category GUIDs in the order to be saved; this must be non-null, because doInBackground
     * iterates over it directly.
     */
    private ArrayList<String> mToggledCategories;

    public static final int EXECUTE_TASK_DONE = 8210;
    private volatile boolean mIsWaitingResponse = false;

    public SetToggledCategoryOrderTask(Context context, Handler handler, ArrayList<String> categories) {
        mContext = context;
        mHandler = handler;
        mToggledCategories = categories;
        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ZenveTia", String.format(Locale.US, "GetCategoryListTask onPreExecute: [%s] [%s]"
                , mContext, mHandler));
    }

    @Override
    protected Void doInBackground(Void... params) {

        mMessage.obj = null;
        // A negative refresh or login result aborts before the request is built, keeping that code
        // in arg1 and its message in obj.
        mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mContext);
        if (mMessage.arg1 < 0) {
            mMessage.obj = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
            return null;
        }
        // Starts at -1, so only case ERROR_CODE_IS_SUCCESSFUL turns the result into success. Every
        // other outcome, including ERROR_CODE_RESOURCE_NOT_FOUND, leaves -1.
        mMessage.arg1 = -1;
        // Raised before enqueue so that a callback cannot clear it before the polling loop starts.
        mIsWaitingResponse = true;

        // Submit a new order list
        ListRequestVo pro = new ListRequestVo();
        // Copies the GUIDs in their given order, so ["x", "y"] is sent as list ["x", "y"]; an
        // empty list sends an empty order list.
        for (String categoryGuid : mToggledCategories) {
            pro.list.add(categoryGuid);
        }
        String token = AppPreferenceManager.getInstance().getUserToken(mContext);
        Call<MessageResponseResult> callObject = RestClient.getApiMultiLayerCategory().set_order_for_toggled_categories(
                token, pro);
        callObject.enqueue(new Callback<MessageResponseResult>() {
            @Override
            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {

                String msg;
                // With no body the error body is only logged, and obj stays null, so the handler
                // gets -1 with no text.
                if (response.body() == null) {
                    RestManager.logResponseBody(response.errorBody());
                    msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]"
                            , response.code(), response.isSuccessful(), "");
                }
                else {
                    msg = response.body().message;
                    msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]"
                            , response.code(), response.isSuccessful(), response.body().errorCode, msg);
                }
                Log.i("ZenveTia", msg);
                LogUtil.writeToLogFile(mContext, msg + "\n");

                if (response.isSuccessful() && response.body() != null) {
                    switch (response.body().errorCode) {
                        case RestClient.ERROR_CODE_IS_SUCCESSFUL:
                            // Success sets arg1 to 0 and leaves obj null, so unlike the rename
                            // task no payload goes back to the handler.
                            mMessage.arg1 = 0;
                            break;
                        // ERROR_CODE_RESOURCE_NOT_FOUND keeps arg1 at -1 and only swaps in a task-specific message.
                        case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                            mMessage.obj = mContext.getString(R.string.Tip_reset_order_toggled_category_failed);
                            break;
                        default:
                            // Unlisted codes keep arg1 at -1 and take their text from the server
                            // code.
                            mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, response.body().errorCode);

                            switch (response.body().errorCode) {
                                // These three codes also restart the app from the callback, and
                                // the result message is still sent afterwards.
                                case RestClient.ERROR_CODE_UNAUTHORIZED:
                                case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                    MainActivity.restartApp(mContext);
                                    break;
                            }
                            break;
                    }
                }
                mIsWaitingResponse = false;
            }

            @Override
            public void onFailure(Call<MessageResponseResult> call, Throwable t) {

                String msg = "onFailure: [" + t + "] [" + t.getMessage() + "]";
                Log.i("ZenveTia", msg);
                LogUtil.writeToLogFile(mContext, msg + "\n");

                // A transport failure keeps arg1 at -1, the value set before enqueue, and only
                // adds the network hint.
                mMessage.obj = mContext.getString(R.string.Tip_FailToConnectServer_CheckNetwork);

                mIsWaitingResponse = false;
            }
        });

        // Waits on the background thread in 1 ms steps until a callback has finished writing
        // mMessage.
        while (mIsWaitingResponse) {
            SystemClock.sleep(1);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        // Runs on the main thread; the handler recognises the result by what 8210, and with a null
        // handler the outcome is only logged.
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }

        Log.i("ZenveTia", String.format(Locale.US, "GetCategoryListTask onPostExecute: [%d] [%s]"
                , mMessage.arg1, mMessage.obj));

        super.onPostExecute(aVoid);
    }
}
