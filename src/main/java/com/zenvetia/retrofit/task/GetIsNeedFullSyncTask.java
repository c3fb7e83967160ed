/*
 * Asks the sync API whether a full sync is needed for the value passed as the first execute
 * argument, and reports the answer through the caller's Handler. After a token refresh or login,
 * doInBackground enqueues IsNeedFullSyn and busy-waits on the volatile flag until a callback sets
 * mMessage.arg1. The code is 1 when the server asks for a full sync, 0 when it does not, and
 * negative on failure. onPostExecute then posts the Message with what set to EXECUTE_TASK_DONE.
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
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.results.BooleanResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Is need full sync to download all page use.
 */
public class GetIsNeedFullSyncTask extends AsyncTask<String, Void, Void> {
    /**
     * Placed in Message.what so the receiving Handler can tell this task's result apart.
     */
    public static final int EXECUTE_TASK_DONE = 0X2072;       //Task's post execute code。

    private Context mContext;
    private Handler mHandler;
    /**
     * arg1 carries 1, 0 or a negative code; obj gets an error text only in the else branch of
     * doInBackground.
     */
    private Message mMessage;
    /**
     * Volatile because a Retrofit callback clears it while the worker thread polls it.
     */
    private volatile boolean mIsWaitingResponse;


    public GetIsNeedFullSyncTask(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Log.i("ZenveTia", String.format(Locale.US, "GetIsNeedFullSyncTask onPreExecute: [%s] [%s]", mContext, mHandler));
    }

    @Override
    protected Void doInBackground(String... params) {
        mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mContext);
        // Needs both a successful login and a valid first parameter; for example, execute() with
        // no arguments takes the else branch and sends no request.
        if (mMessage.arg1 >= 0 && params.length >= 1 && StringUtil.isValid(params[0])) {
            mMessage.arg1 = -1;

            // This value stays in arg1 when RestClient.getApiSync() returns null, so the caller
            // gets -100 with no error text.
            mMessage.arg1 = -100;
            final RestClient.ApiSync apiSync = RestClient.getApiSync();
            if (apiSync != null) {
                String token = AppPreferenceManager.getInstance().getUserToken(mContext);
                // Set before enqueue so that a fast callback cannot clear it before the wait loop
                // begins.
                mIsWaitingResponse = true;
                apiSync.IsNeedFullSyn(token, params[0]).enqueue(new Callback<BooleanResponseResult>() {
                    @Override
                    public void onResponse(Call<BooleanResponseResult> call, Response<BooleanResponseResult> response) {
                        final String format;
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            format = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                        } else {
                            final String message = response.body().message;
                            format = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                        }
                        Log.i("ZenveTia", format);

                        if (response.isSuccessful() && response.body() != null) {
                            // Callers can test arg1 > 0 to decide on a full sync; 0 means the
                            // server answered data false.
                            if (response.body().errorCode == 200) {
                                //成功狀況，有資料的話，才開始做 full sync。
                                if (response.body().data) {
                                    //fullsync 需要大於 0
                                    mMessage.arg1 = 1;
                                } else {
                                    mMessage.arg1 = 0;
                                }

                            } else {
                                //SERVER回傳錯誤。
                                mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);

                                //401, 469, 485本次工作直接中斷。
                                if (response.body().errorCode == 401 || response.body().errorCode == 469 ||
                                        response.body().errorCode == 485) {
                                    // The app restarts from inside the callback, and the converted
                                    // code still reaches the Handler.
                                    MainActivity.restartApp(mContext);
                                }
                            }
                        } else {
                            //HTTP失敗的處理先集中統一處理。
                            mMessage.arg1 = -2;
                        }

                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<BooleanResponseResult> call, Throwable t) {
                        final String message = t.getMessage();
                        final String format = String.format("onFailure: [%s] [%s]", t, message);
                        Log.i("ZenveTia", format);
                        // Every transport failure, timeouts included, maps to -2 here, with no
                        // separate timeout code.
                        mMessage.arg1 = -2;

                        mIsWaitingResponse = false;
                    }
                });

                // Polls every millisecond until a callback clears the flag, so onPostExecute only
                // sees the final arg1.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            }
        } else {
            //尚未Login成功。
            mMessage.obj = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }

        Log.i("ZenveTia", String.format(Locale.US, "GetIsNeedFullSyncTask onPostExecute: [%d]", mMessage.arg1));

        super.onPostExecute(aVoid);
    }
}
