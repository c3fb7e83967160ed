/*
 * Turns automatic sharing on or off on the server, then reloads the account's share targets, and
 * reports both outcomes in one Message. doInBackground runs two asynchronous calls one after the
 * other and polls a volatile flag after each. The first call writes its code to arg1. The second
 * runs only when arg1 is not negative, writes its code to arg2 and puts the set of target names in
 * obj. The token fetched for the first call is reused by the second. onPostExecute posts the
 * Message, then shows a success toast or one error toast per failed step, restarting the app for
 * some codes.
 */
package com.zenvetia.bcr.worldcard.interfaces.setting;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.AccountShareTargetDto;
import com.zenvetia.retrofit.results.AccountShareTargetListResponseResult;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetAutoShareTask extends AsyncTask<Boolean, Void, Void> {

    /**
     * Message.what value that marks this task's result for the handler.
     */
    public static final int EXECUTE_TASK_DONE = 7000;

    /**
     * Set before each enqueue and cleared by that call's callback; the polling loops read it from
     * the background thread.
     */
    private volatile boolean mIsWaitingResponse;

    private Context mContext;
    private Handler mHandler;
    private Message mMessage;
    /**
     * Set only after a successful token refresh in the first step. The second step runs only when
     * arg1 is not negative, which needs that refresh to have succeeded, so the token is present by
     * then.
     */
    private String mToken;

    /**
     * Builds the Message up front, so arg2 starts at the Message default of 0 until the second
     * step sets it.
     */
    public SetAutoShareTask(Context context, Handler handler) {
        this.mHandler = handler;
        this.mContext = context;
        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ZenveTia", String.format(Locale.US, "SetAutoShareTask onPreExecute: [%s] [%s]", mContext, mHandler));
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        // Reset so that with no connection, or no parameter, arg1 stays -1 and the share-target
        // step is skipped. In that case arg2 keeps 0, so onPostExecute shows only the error text
        // for -1.
        mMessage.arg1 = -1;
        mMessage.obj = null;

        if (!NetworkUtil.isConnected(mContext)) {
            // Internet is unavailable
        } else {
            // params[0] is the requested on or off state; without it no set call is made.
            if (params != null && params.length >= 1) {
                int result = RestManager.refreshTokenOrLoginInApp(mContext);
                if (result >= 0) {
                    mToken = AppPreferenceManager.getInstance().getUserToken(mContext);
                    mIsWaitingResponse = true;
                    Call<MessageResponseResult> api = RestClient.getApiAccountNormalSetting().set_auto_share_setting(mToken, params[0]);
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

                            // On server code 200, arg1 records the new state as 1 for on and 0 for
                            // off, so a non-negative arg1 marks success and also tells the handler
                            // which state took effect. Other server codes go through
                            // ErrorCodeUtil, and a non-2xx status or a missing body gives -2.
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().errorCode == 200) {
                                    mMessage.arg1 = params[0] ? 1 : 0;
                                } else {
                                    mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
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
                            // A throwable whose text contains "Timeout", such as
                            // SocketTimeoutException, gives -7; anything else gives -2.
                            if (StringUtil.isValid(err) && err.contains("Timeout")) {
                                mMessage.arg1 = -7;
                            } else {
                                mMessage.arg1 = -2;
                            }
                            mIsWaitingResponse = false;
                        }
                    });
                    // Waits until the set call has reported, because the next check reads arg1.
                    while (mIsWaitingResponse) {
                        SystemClock.sleep(1);
                    }
                } else {
                    // A failed refresh passes its own negative code through as arg1, which also
                    // skips the share-target step.
                    mMessage.arg1 = result;
                }
            }

            // Reached only when the first step succeeded. arg2 is first set to -1 and stays there
            // if the server answers 200 without data, which also leaves obj null and blocks the
            // success toast.
            if (mMessage.arg1 >= 0) {
                // Get the account's share target list

                mMessage.arg2 = -1;
                mIsWaitingResponse = true;
                Call<AccountShareTargetListResponseResult> api = RestClient.getApiAccountNormalSetting().get_account_share_targets(mToken, "CONTACT");
                api.enqueue(new Callback<AccountShareTargetListResponseResult>() {
                    @Override
                    public void onResponse(Call<AccountShareTargetListResponseResult> call, Response<AccountShareTargetListResponseResult> response) {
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

                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().errorCode == 200) {
                                // The body is already known to be non-null here, so only the data
                                // list decides whether the sets are built.
                                if ((response.body() != null) && (response.body().data != null)) {
                                    ArrayList<AccountShareTargetDto> serverList = response.body().data;
                                    // Both sets come from the same list, but HashSet drops
                                    // duplicates separately: two targets that share one
                                    // accountName but have different guids give one name and two
                                    // guids.
                                    Set<String> sharedNameSet = new HashSet<>();
                                    Set<String> sharedGuidSet = new HashSet<>();
                                    for (AccountShareTargetDto accountShareTargetDto : serverList) {
                                        sharedNameSet.add(accountShareTargetDto.accountName);
                                        sharedGuidSet.add(accountShareTargetDto.accountGuid);
                                    }
                                    // Both sets are saved to preferences before obj is set, so the
                                    // handler and the stored values hold the same names.
                                    AppPreferenceManager.getInstance().setShareAccount(mContext, sharedNameSet);
                                    AppPreferenceManager.getInstance().setShareAccountGuid(mContext, sharedGuidSet);
                                    mMessage.obj = sharedNameSet;
                                    mMessage.arg2 = 0;
                                }
                            } else {
                                // Failures in this step go to arg2, keeping arg1 as the set call's
                                // success code.
                                mMessage.arg2 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                            }
                        } else {
                            mMessage.arg2 = -2;
                        }
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<AccountShareTargetListResponseResult> call, Throwable t) {
                        String message = t.getMessage();
                        String debugMsg = String.format(Locale.US, "onFailure: [%s] [%s]", t, message);
                        Log.i("ZenveTia", debugMsg);

                        String err = t.toString();
                        // Timeout detection matches the first step, but it writes -7 or -2 to
                        // arg2.
                        if (StringUtil.isValid(err) && err.contains("Timeout")) {
                            mMessage.arg2 = -7;
                        } else {
                            mMessage.arg2 = -2;
                        }
                        mIsWaitingResponse = false;
                    }
                });
                // Waits for the share-target call so that arg2 and obj are final when
                // doInBackground returns.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The Message is posted before any toast, so the handler receives arg1, arg2 and obj
        // whichever branch follows.
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }
        Log.i("ZenveTia", String.format(Locale.US, "SetAutoShareTask onPostExecute: [%d] [%d] [%s]", mMessage.arg1, mMessage.arg2, mMessage.obj));
        // Success needs all three values. For example, arg1 1, arg2 0 and a name set give the
        // success toast. arg1 0 with arg2 -1, from a 200 without data, shows only the arg2 error.
        if ((mMessage.arg1 >= 0) && (mMessage.arg2 >= 0) && (mMessage.obj != null)) {
            Toast.makeText(mContext, R.string.Com_Setting_Change_Success, Toast.LENGTH_LONG).show();
        } else {
            // The two checks are independent, so when both steps have negative codes the user sees
            // two error toasts.
            if (mMessage.arg1 < 0) {
                String err = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
                Toast.makeText(mContext, err, Toast.LENGTH_LONG).show();

                // These are the same client codes on which the other setting tasks restart the
                // app; here the restart follows the error toast.
                if (mMessage.arg1 == -3 || mMessage.arg1 == -96 || mMessage.arg1 == -27) {
                    MainActivity.restartApp(mContext);
                }
            }
            if (mMessage.arg2 < 0) {
                String err = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg2);
                Toast.makeText(mContext, err, Toast.LENGTH_LONG).show();

                // The share-target step uses the same three restart codes as the first step.
                if (mMessage.arg2 == -3 || mMessage.arg2 == -96 || mMessage.arg2 == -27) {
                    MainActivity.restartApp(mContext);
                }
            }
        }

        super.onPostExecute(result);
    }
}
