/*
 * Downloads the global share rule string and saves it with
 * AppPreferenceManager.setGlobalShareRule. First comes a token refresh or login, then an enqueued
 * Retrofit call, and then a busy-wait on the volatile mIsWaitingResponse flag until a callback
 * finishes. The shared mMessage.arg1 collects the result code. onPostExecute attaches an error
 * text for every negative code, whether from login or from the request, before posting the Message
 * with what set to EXECUTE_TASK_DONE.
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
import com.zenvetia.retrofit.results.ShareRuleResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetGlobalShareRuleTask extends AsyncTask<Void, Void, Void> {
    /**
     * Placed in Message.what so the receiving Handler can recognise this task's result.
     */
    public static final int EXECUTE_TASK_DONE = 0X1b5e;       //Task's post execute code。

    private Context mContext;
    private Handler mHandler;
    /**
     * arg1 is 0 once the rule is stored and negative otherwise; obj receives the matching error
     * text in onPostExecute.
     */
    private Message mMessage;
    /**
     * Volatile because a Retrofit callback clears it while the worker thread polls it.
     */
    private volatile boolean mIsWaitingResponse;


    public GetGlobalShareRuleTask(Context context, Handler handler) {
        mHandler = handler;
        mContext = context;
        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Log.i("ZenveTia", String.format(Locale.US, "GetGlobalShareRuleTask onPreExecute: [%s] [%s]", mContext, mHandler));
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A negative login result skips the request and goes straight to onPostExecute, which
        // turns it into an error text.
        mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mContext);
        if (mMessage.arg1 >= 0) {
            // Preset failure code that stays in place after a 200 reply whose data is not a valid
            // string, because only a valid rule sets 0.
            mMessage.arg1 = -2;

            String token = AppPreferenceManager.getInstance().getUserToken(mContext);
            // Set before enqueue so that a fast callback cannot clear it before the wait loop
            // starts.
            mIsWaitingResponse = true;
            RestClient.getApiAccountNormalSetting().get_global_share_rule(token).enqueue(new Callback<ShareRuleResponseResult>() {
                @Override
                public void onResponse(Call<ShareRuleResponseResult> call, Response<ShareRuleResponseResult> response) {
                    final String tag = "onResponse";
                    final String format;
                    if (response.body() == null) {
                        RestManager.logResponseBody(response.errorBody());
                        format = String.format(Locale.US, tag + ": [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                    } else {
                        final String message = response.body().message;
                        format = String.format(Locale.US, tag + ": [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                    }
                    Log.i("ZenveTia", format);

                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().errorCode == 200) {
                            // An empty or invalid rule is not saved and leaves arg1 at -2, so the
                            // caller sees a failure even though the server answered 200.
                            if (StringUtil.isValid(response.body().data)) {
                                AppPreferenceManager.getInstance().setGlobalShareRule(mContext, response.body().data);
                                mMessage.arg1 = 0;
                            }
                        } else {
                            //SERVER回傳錯誤。
                            mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);

                            //401, 469, 485本次工作直接中斷。
                            if (response.body().errorCode == 401 || response.body().errorCode == 469 ||
                                    response.body().errorCode == 485) {
                                // The restart happens inside the callback, and the converted
                                // server code is still delivered to the Handler.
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
                public void onFailure(Call<ShareRuleResponseResult> call, Throwable t) {
                    final String tag = "onFailure";
                    final String message = t.getMessage();
                    final String format = String.format(Locale.US, tag + ": [%s] [%s]", t, message);
                    Log.i("ZenveTia", format);
                    final String errorTxt = t.toString();
                    if (StringUtil.isValid(errorTxt)) {
                        // Matches the throwable's toString, which includes its class name, so a
                        // SocketTimeoutException gives -7 and anything else gives -2.
                        if (errorTxt.contains("Timeout")) {
                            mMessage.arg1 = -7;
                        } else {
                            mMessage.arg1 = -2;
                        }
                    } else {
                        mMessage.arg1 = -2;
                    }
                    mIsWaitingResponse = false;
                }
            });

            // Blocks the worker thread, checking every millisecond, until either callback clears
            // the flag and arg1 is final.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Covers both a failed login and a failed request; for example arg1 -7 after a timeout
        // gets its text from ErrorCodeUtil.
        if (mMessage.arg1 < 0) {
            //失敗的話，附上錯誤訊息。
            mMessage.obj = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
        }

        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }

        Log.i("ZenveTia", String.format(Locale.US, "GetGlobalShareRuleTask onPostExecute: [%d]", mMessage.arg1));

        super.onPostExecute(aVoid);
    }
}
