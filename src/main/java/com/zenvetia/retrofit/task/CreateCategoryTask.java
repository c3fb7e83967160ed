/*
 * Creates a category on the server, optionally under a parent, and hands the outcome to a Handler
 * as one Message. The Message is built in the constructor and filled in by doInBackground and the
 * Retrofit callbacks: arg1 holds a result code, and obj holds either the server's data or a
 * message string. doInBackground refreshes the token, enqueues the call and polls a volatile flag
 * until a callback clears it. onPostExecute then sets what and sends the Message. Unlike the
 * account tasks, this one shows no dialog or toast and leaves all feedback to the handler.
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
import com.zenvetia.retrofit.models.CategoryCreationMultiLayerVo;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateCategoryTask extends AsyncTask<Void, Void, Void> {

    public static final int EXECUTE_TASK_DONE = 8203;
    private Context mContext;
    private Handler mHandler;
    /**
     * Created once per task. Since an AsyncTask runs only once and onPostExecute sends this
     * Message once, it is never sent twice.
     */
    private Message mMessage;
    /**
     * Set before the call is enqueued and cleared by both callbacks. It is volatile so the polling
     * loop on the background thread sees the change.
     */
    private volatile boolean mIsWaitingResponse = false;
    private String mCategoryName;
    private String mAccountGuid;
    private String mParentGUID;

    /**
     * accountID becomes the owner GUID and parentGUID the parent category, both copied into the
     * request as given.
     */
    public CreateCategoryTask(Context context, Handler handler, String accountID, String categoryName, String parentGUID) {
        mContext = context;
        mHandler = handler;
        mCategoryName = categoryName;
        mParentGUID = parentGUID;
        mAccountGuid = accountID;

        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ZenveTia",
                String.format(
                        Locale.US,
                        "GetCategoryListTask onPreExecute: [%s] [%s]",
                        mContext,
                        mHandler
                )
        );
    }

    @Override
    protected Void doInBackground(Void ... voids) {
        // The refresh result is kept in arg1 so the failure branch can turn it into a message.
        mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mContext);
        mMessage.obj = null;

        // Zero or above means a usable token. Otherwise arg1 keeps its negative refresh code and
        // the else branch looks up its message for obj.
        if (mMessage.arg1 >= 0) {
            // -1 is the default outcome: an unsuccessful HTTP status, a missing body or a network
            // failure all leave it in place.
            mMessage.arg1 = -1;
            mIsWaitingResponse = true;
            CategoryCreationMultiLayerVo res = new CategoryCreationMultiLayerVo();
            res.name = mCategoryName;
            res.parentCategoryGuid = mParentGUID;
            res.ownerAccountGuid = mAccountGuid;

            final String token = AppPreferenceManager.getInstance().getUserToken(mContext);
            Call<MessageResponseResult> call = RestClient.getApiMultiLayerCategory().create(token, res);
            call.enqueue(new Callback<MessageResponseResult>() {
                @Override
                public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                    String logMessage;
                    if (response.body() == null) {
                        RestManager.logResponseBody(response.errorBody());
                        logMessage = String.format(
                                        Locale.US,
                                        "onResponse: [%d] [%s] [null] [%s]",
                                        response.code(),
                                        response.isSuccessful(),
                                        "");

                    } else {
                        String msg = response.body().message;
                        logMessage = String.format(
                                        Locale.US,
                                        "onResponse: [%d] [%s] [%d] [%s]",
                                        response.code(),
                                        response.isSuccessful(),
                                        response.body().errorCode,
                                        msg);

                    }
                    Log.i("ZenveTia", logMessage);
                    // Each reply line goes to the app's log file through LogUtil as well as to
                    // logcat.
                    LogUtil.writeToLogFile(mContext, logMessage + "\n");
                    // When this test fails nothing is written, so arg1 stays -1 and obj stays
                    // null.
                    if (response.isSuccessful() && response.body() != null) {
                        switch (response.body().errorCode) {
                            case RestClient.ERROR_CODE_IS_SUCCESSFUL:
                                // 0 marks success, and obj carries the body's data field for the
                                // handler.
                                mMessage.arg1 = 0;
                                mMessage.obj = response.body().data;
                                break;
                            // ERROR_CODE_REACHED_MAX_COUNT_CATEGORY, 460 and ERROR_CODE_RESOURCE_NOT_FOUND
                            // all give arg1 -2, each with its own message string.
                            case RestClient.ERROR_CODE_REACHED_MAX_COUNT_CATEGORY:
                                mMessage.arg1 = -2;
                                mMessage.obj = mContext.getString(R.string.Tip_category_hierarchy_invalid);
                                break;
                            case 460: //category name duplicated
                                mMessage.arg1 = -2;
                                mMessage.obj = mContext.getString(R.string.Tip_DuplicatedCategoryName);
                                break;
                            case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                                mMessage.arg1 = -2;
                                mMessage.obj = mContext.getString(R.string.category_createFailed);
                                break;

                            default:
                                // Other codes are converted to a client code and a message.
                                // ERROR_CODE_UNAUTHORIZED, ERROR_CODE_UNBINDING_IP_ADDRESS and
                                // ERROR_CODE_ACCOUNT_LOCK also restart the app.
                                mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, response.body().errorCode);

                                switch (response.body().errorCode) {
                                    case RestClient.ERROR_CODE_UNAUTHORIZED:
                                    case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                    case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                        MainActivity.restartApp(mContext);
                                        break;

                                    default:
                                        break;
                                }
                                break;
                        }
                    }

                    mIsWaitingResponse = false;
                }

                @Override
                public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                    String logMessage = "onFailure: [" + t + "] [" + t.getMessage() + "]";
                    Log.i("ZenveTia", logMessage);
                    LogUtil.writeToLogFile(mContext, logMessage + "\n");
                    // arg1 keeps the -1 set before the call, so the handler gets -1 together with
                    // a network message.
                    mMessage.obj = mContext.getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                    mIsWaitingResponse = false;
                }
            });

            // Polls every millisecond, with no limit of its own, until either callback clears the
            // flag.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }
        } else {
            // Fail to refresh token
            mMessage.obj = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        // what is only set here, just before sending. With no handler, the result is only logged.
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }
        Log.i("ZenveTia",
                String.format(Locale.US,
                        "GetCategoryListTask onPostExecute: [%d] [%s]",
                        mMessage.arg1,
                        mMessage.obj));
        super.onPostExecute(aVoid);
    }
}
