/*
 * Logs the user out of the linked CRM account in the background and reports a result code to a
 * Handler. setInit stores the context and handler and creates the Message, and it must run before
 * execute. doInBackground refreshes the token, enqueues the logout call, and then waits on a
 * volatile flag until a callback writes the outcome into arg1. onPostExecute sets the done
 * constant as what and posts that same Message. An arg1 of 0 means the server accepted the logout
 * and the stored CRM account was emptied.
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
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogoutCRMTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Used as Message.what so the receiving handler can tell this task's result apart from other
     * messages.
     */
    public static final int TASK_CHANGE_SETTING_LOGOUT_CRM_DONE = 7003;

    /**
     * Written by the Retrofit callback and read by the polling loop on the background thread;
     * volatile lets the loop see the callback's false.
     */
    private volatile boolean mIsWaitingResponse = true;

    private Context mContext;
    private Handler mHandler;
    private Message mMessage;

    /**
     * Leaves every field null; setInit must be called before execute because doInBackground writes
     * to mMessage straight away.
     */
    public LogoutCRMTask() {
        // do nothing
    }

    public void setInit(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;

        mMessage = new Message();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // A negative refresh result stays in arg1 as the final code, and the logout request is not
        // sent.
        mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mContext);
        if (mMessage.arg1 >= 0) {
            // Preset to -2 so the generic failure code stands until a callback overwrites it.
            mMessage.arg1 = -2;
            final String token = AppPreferenceManager.getInstance().getUserToken(mContext);
            final String source = AppPreferenceManager.getInstance().getUserCRMType(mContext);
            mIsWaitingResponse = true;
            Call<MessageResponseResult> result = RestClient.getApiAccountNormalSetting().logout_CRM(token, source);
            result.enqueue(new Callback<MessageResponseResult>() {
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

                    // For example, a 2xx response whose body has errorCode 469 ends with arg1 -27
                    // and an app restart, while a 2xx response with no body falls to the outer
                    // else and gives -2.
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().errorCode == 200) {
                            mMessage.arg1 = 0;
                            // The stored CRM account is emptied only on server code 200; every
                            // other outcome keeps it.
                            AppPreferenceManager.getInstance().setUserCRMAccount(mContext, "");

                        } else if (response.body().errorCode == 401) {
                            mMessage.arg1 = -3;
                            MainActivity.restartApp(mContext);
                        } else if (response.body().errorCode == 485) {
                            mMessage.arg1 = -96;
                            MainActivity.restartApp(mContext);
                        } else if (response.body().errorCode == 469) {
                            mMessage.arg1 = -27;
                            MainActivity.restartApp(mContext);
                        } else if (response.body().errorCode == 431) {
                            mMessage.arg1 = -13;
                        } else if (response.body().errorCode == 498) {
                            mMessage.arg1 = -25;
                        } else {
                            mMessage.arg1 = -2;
                        }
                    } else {
                        mMessage.arg1 = -2;
                    }
                    mIsWaitingResponse = false;
                }

                @Override
                public void onFailure(Call<MessageResponseResult> call, Throwable t) {

                    String message = t.getMessage();
                    String debugMsg = String.format(Locale.US, "onFailure: [%s] [%s]", t, message);
                    Log.i("ZenveTia", debugMsg);

                    String err = t.toString();
                    // Timeouts are found by text: a java.net.SocketTimeoutException prints its
                    // class name, which contains "Timeout", so arg1 becomes -7; any other
                    // throwable gives -2.
                    if (StringUtil.isValid(err) && err.contains("Timeout")) {
                        mMessage.arg1 = -7;
                    } else {
                        mMessage.arg1 = -2;
                    }
                    mIsWaitingResponse = false;
                }
            });

            // Checks every millisecond until onResponse or onFailure clears the flag, so
            // doInBackground returns only once arg1 holds its final code.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // With a null handler the result is not delivered; otherwise the Message from setInit goes
        // out with arg1 as left by doInBackground.
        if (mHandler != null) {
            mMessage.what = TASK_CHANGE_SETTING_LOGOUT_CRM_DONE;
            mHandler.sendMessage(mMessage);
        }
        super.onPostExecute(result);
    }
}
