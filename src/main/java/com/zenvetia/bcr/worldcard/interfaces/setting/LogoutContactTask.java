/*
 * Logs the user out of the linked contact account in the background and hands a result code to a
 * Handler. setInit must run first: it keeps the Activity and handler and builds the Message.
 * doInBackground refreshes the token, enqueues the logout call, and waits on a volatile flag until
 * a callback writes arg1. onPostExecute tags the Message with the done constant and posts it. An
 * arg1 of 0 means success, after which both the stored contact account and the contact export mode
 * are emptied.
 */
package com.zenvetia.bcr.worldcard.interfaces.setting;

import android.app.Activity;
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

public class LogoutContactTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Used as Message.what so the handler can tell this result apart from other messages.
     */
    public static final int TASK_CHANGE_SETTING_LOGOUT_CONTACT_DONE = 7007;

    /**
     * Cleared by the callback and polled by doInBackground on another thread; volatile makes the
     * change visible to the loop.
     */
    private volatile boolean mIsWaitingResponse = true;

    private Activity mActivity;
    private Handler mHandler;
    private Message mMessage;

    /**
     * Fields stay null until setInit runs, and doInBackground needs mMessage from it.
     */
    public LogoutContactTask() {
        // do nothing
    }

    public void setInit(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;

        mMessage = new Message();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // A negative refresh code is the final arg1 and skips the request; zero or above moves on
        // to the logout call.
        mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mActivity);
        if (mMessage.arg1 >= 0) {
            // Default failure code, kept unless a callback replaces it.
            mMessage.arg1 = -2;
            final String token = AppPreferenceManager.getInstance().getUserToken(mActivity);
            mIsWaitingResponse = true;
            Call<MessageResponseResult> result = RestClient.getApiAccountNormalSetting().logout_Contact(token);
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

                    // Server codes 401, 485 and 469 give -3, -96 and -27 and restart the app. Code
                    // 403 gives -29 with no restart, so the user stays in place. Any other code, a
                    // non-2xx status or a missing body gives -2.
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().errorCode == 200) {
                            mMessage.arg1 = 0;
                            // Both contact preferences are emptied together, and only when the
                            // server answers 200.
                            AppPreferenceManager.getInstance().setUserContactAccount(mActivity, "");
                            AppPreferenceManager.getInstance().setUserContactExportMode(mActivity, "");

                        } else if (response.body().errorCode == 401) {
                            mMessage.arg1 = -3;
                            MainActivity.restartApp(mActivity);
                        } else if (response.body().errorCode == 403) {
                            mMessage.arg1 = -29;
                        } else if (response.body().errorCode == 485) {
                            mMessage.arg1 = -96;
                            MainActivity.restartApp(mActivity);
                        } else if (response.body().errorCode == 469) {
                            mMessage.arg1 = -27;
                            MainActivity.restartApp(mActivity);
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
                    // For example, a SocketTimeoutException has "Timeout" in its toString and maps
                    // to -7; a throwable whose text lacks it maps to -2.
                    if (StringUtil.isValid(err) && err.contains("Timeout")) {
                        mMessage.arg1 = -7;
                    } else {
                        mMessage.arg1 = -2;
                    }
                    mIsWaitingResponse = false;
                }
            });

            // Holds doInBackground until a callback has set arg1, so onPostExecute never sends the
            // -2 placeholder while a request is still pending.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The Message is dropped when no handler was given to setInit.
        if (mHandler != null) {
            mMessage.what = TASK_CHANGE_SETTING_LOGOUT_CONTACT_DONE;
            mHandler.sendMessage(mMessage);
        }
        super.onPostExecute(result);
    }
}
