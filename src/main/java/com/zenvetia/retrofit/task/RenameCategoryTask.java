/*
 * Renames one category on the server in the background and reports the outcome to a Handler
 * through one Message. doInBackground first refreshes the token or logs in, and stops early with a
 * looked-up error text if that returns a negative code. Otherwise it enqueues a Retrofit update
 * call and polls a volatile flag until onResponse or onFailure clears it, so mMessage is complete
 * when the method returns. onPostExecute then tags the Message and sends it. arg1 is 0 on success,
 * -2 for a duplicate name or missing category, and negative otherwise, and obj holds the GUID or
 * an error text.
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
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RenameCategoryTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private Handler mHandler;
    /**
     * A single Message is shared by doInBackground, the Retrofit callback and onPostExecute, and
     * is built once in the constructor, so each task instance reports exactly one result.
     */
    private Message mMessage;

    private String mCategoryGuid;
    private String mCategoryName;

    public static final int EXECUTE_TASK_DONE = 8206;
    /**
     * Volatile so that the false written by a Retrofit callback is seen by the polling loop in
     * doInBackground, which runs on a different thread.
     */
    private volatile boolean mIsWaitingResponse = false;

    public RenameCategoryTask(Context context, Handler handler, String guid, String newName) {
        mContext = context;
        mHandler = handler;
        mCategoryName = newName;
        mCategoryGuid = guid;
        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ZenveTia", String.format(Locale.US, "RenameCategoryTask onPreExecute: [%s] [%s]"
                , mContext, mHandler));
    }

    @Override
    protected Void doInBackground(Void... params) {

        mMessage.obj = null;
        // A negative return from the token refresh or login aborts before any request is made;
        // that code stays in arg1 and queryErrorMessage supplies the text in obj.
        mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mContext);
        if (mMessage.arg1 < 0) {
            mMessage.obj = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
            return null;
        }
        // Starts at -1 so every path that does not reach case ERROR_CODE_IS_SUCCESSFUL reports
        // failure: a null body, a non-2xx status, onFailure, or an unlisted server code.
        mMessage.arg1 = -1;
        // The flag is raised before enqueue so the polling loop cannot see false before a callback
        // has run; raising it after enqueue would let a fast callback clear it first, and the loop
        // would never end.
        mIsWaitingResponse = true;

        String token = AppPreferenceManager.getInstance().getUserToken(mContext);
        Call<MessageResponseResult> callObject = RestClient.getApiMultiLayerCategory().update(
                token, mCategoryGuid, mCategoryName);
        callObject.enqueue(new Callback<MessageResponseResult>() {
            @Override
            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {

                String msg;
                // A null body is logged through the error body, and obj stays null, so the handler
                // receives -1 with no message text.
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

                // Only a 2xx response with a body is decoded; from then on the server's errorCode,
                // not the HTTP status, decides the result.
                if (response.isSuccessful() && response.body() != null) {
                    switch (response.body().errorCode) {
                        case RestClient.ERROR_CODE_IS_SUCCESSFUL:
                            mMessage.arg1 = 0;
                            // Return the updated category GUID to the handler
                            mMessage.obj = mCategoryGuid;
                            break;
                        // 460 and ERROR_CODE_RESOURCE_NOT_FOUND report -2 rather than -1, which separates a known rejection
                        // from a general failure.
                        case 460:
                            mMessage.arg1 = -2;
                            mMessage.obj = mContext.getString(R.string.Tip_DuplicatedCategoryName);
                            break;
                        case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                            mMessage.arg1 = -2;
                            mMessage.obj = mContext.getString(R.string.Tip_not_exist_category_cannot_operate_hint);
                            break;
                        default:
                            mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, response.body().errorCode);

                            switch (response.body().errorCode) {
                                // For these three codes the app is restarted from inside the
                                // callback, and the task still sends its result message
                                // afterwards.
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

                // A transport failure leaves arg1 at -1 and only sets the connection hint in obj.
                mMessage.obj = mContext.getString(R.string.Tip_FailToConnectServer_CheckNetwork);

                mIsWaitingResponse = false;
            }
        });

        // Blocks this background thread, sleeping 1 ms per check, until onResponse or onFailure
        // clears the flag; only after that is mMessage ready for onPostExecute.
        while (mIsWaitingResponse) {
            SystemClock.sleep(1);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        // Runs on the main thread; what is set to 8206 so the handler can tell this task's result
        // from others, and with no handler the result is only logged.
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }

        Log.i("ZenveTia", String.format(Locale.US, "GetCategoryListTask onPostExecute: [%d] [%s]"
                , mMessage.arg1, mMessage.obj));

        super.onPostExecute(aVoid);
    }
}
