/*
 * Sends the chosen identification-result setting to the server in the background and reports the
 * requested and confirmed values to a Handler. doInBackground records the current time as the
 * setting sync time and refreshes the token. It then maps the integer parameter to a setting
 * string, enqueues the call, and polls a volatile flag until a callback writes arg2. onPostExecute
 * posts the Message with the done constant as what. arg1 always holds the requested value, and
 * arg2 holds the same value on success or a negative code otherwise.
 */
package com.zenvetia.bcr.worldcard.interfaces.setting;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetIdentificationResultTask extends AsyncTask<Integer, Void, Void> {

    /**
     * Message.what value the handler uses to recognise this task's result.
     */
    public static final int EXECUTE_TASK_DONE = 7005;

    /**
     * Cleared by the callback thread and polled in doInBackground; volatile makes that write
     * visible to the loop.
     */
    private volatile boolean mIsWaitingResponse;

    private Context mContext;
    private Handler mHandler;
    private Message mMessage;
    private String mToken;

    /**
     * The Message is created here, so the task is ready once constructed and needs no separate
     * init call.
     */
    public SetIdentificationResultTask(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;

        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ZenveTia", String.format(Locale.US, "SetIdentificationResultTask onPreExecute: [%s] [%s]", mContext, mHandler));
    }

    @Override
    protected Void doInBackground(Integer... params) {
        // params must hold at least one non-null Integer, because it is unboxed here. arg1 keeps
        // the request so the handler can compare it with arg2.
        mMessage.arg1 = params[0];

        // The sync time is stored before the refresh and the request, so it changes even when
        // either of them fails.
        String datetime = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
        AppPreferenceManager.getInstance().setSettingSyncTime(mContext, StringUtil.filterNull(datetime));
        int refreshResult = RestManager.refreshTokenOrLoginInApp(mContext);
        if (refreshResult >= 0) {
            mToken = AppPreferenceManager.getInstance().getUserToken(mContext);
            String setting;
            // For example, 1 sends "GB" and 2 sends "BIG5"; 0, negative values and anything above
            // 2 all send "CONTACT_CONTENT".
            switch (params[0]) {
                case 1:
                    setting = "GB";
                    break;

                case 2:
                    setting = "BIG5";
                    break;

                default:
                    setting = "CONTACT_CONTENT";
                    break;
            }

            mIsWaitingResponse = true;
            Call<MessageResponseResult> api = RestClient.getApiAccountNormalSetting().set_identification_result_setting(mToken, setting);
            api.enqueue(new Callback<MessageResponseResult>() {
                @Override
                public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                    String message;
                    String debugMsg;
                    if (response.body() == null) {
                        RestManager.logResponseBody(response.errorBody());
                        message = "";

                        debugMsg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), message);
                    } else {
                        message = response.body().message;

                        debugMsg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(),
                                response.body().errorCode, message);
                    }
                    Log.i("ZenveTia", debugMsg);

                    // On server code 200, arg2 copies the request, so a successful request of 2
                    // ends with arg1 2 and arg2 2. Server codes 401, 469 and 485 give -3, -27 and
                    // -96 and restart the app, 431 gives -13, and everything else, including a
                    // non-2xx status or a missing body, gives -2.
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().errorCode == 200) {
                            mMessage.arg2 = params[0];
                        } else if (response.body().errorCode == 401) {
                            mMessage.arg2 = -3;
                            MainActivity.restartApp(mContext);
                        } else if (response.body().errorCode == 469) {
                            mMessage.arg2 = -27;
                            MainActivity.restartApp(mContext);
                        } else if (response.body().errorCode == 485) {
                            mMessage.arg2 = -96;
                            MainActivity.restartApp(mContext);
                        } else if (response.body().errorCode == 431) {
                            mMessage.arg2 = -13;
                        } else {
                            mMessage.arg2 = -2;
                        }
                    } else {
                        mMessage.arg2 = -2;
                    }
                    mIsWaitingResponse = false;
                }

                @Override
                public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                    String message = t.getMessage();
                    String debugMsg = String.format(Locale.US, "onFailure: [%s] [%s]", t, message);
                    Log.i("ZenveTia", debugMsg);

                    String err = t.toString();
                    // A throwable whose text contains "Timeout" maps to -7; others map to -2.
                    if (StringUtil.isValid(err) && err.contains("Timeout")) {
                        mMessage.arg2 = -7;
                    } else {
                        mMessage.arg2 = -2;
                    }
                    mIsWaitingResponse = false;
                }
            });
            // Holds doInBackground until the callback has written arg2, so onPostExecute always
            // sends a final code.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }
        } else {
            // A failed refresh sends no request, and its own negative code becomes the outcome in
            // arg2.
            mMessage.arg2 = refreshResult;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Without a handler the result is not delivered, but the log line below still runs.
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }
        // Only arg1, the requested value, is logged; the outcome in arg2 is not part of this line.
        Log.i("ZenveTia", String.format(Locale.US, "SetIdentificationResultTask onPostExecute: [%d]", mMessage.arg1));
        super.onPostExecute(result);
    }
}
