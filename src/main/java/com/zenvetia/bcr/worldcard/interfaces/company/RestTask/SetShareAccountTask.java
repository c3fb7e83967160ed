/*
 * Sends a chosen list of accounts to the server as the user's contact-share targets and, on
 * success, stores their names and guids in app preferences. setInit must be called before execute,
 * because doInBackground uses the activity for the token refresh, the preferences and the toasts.
 * doInBackground refreshes the token and enqueues one Retrofit call, then polls a volatile flag
 * until a callback has written the result code into the shared mMessage. onPostExecute hands that
 * message to the handler and shows a success or error toast, restarting the app for three specific
 * codes.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.RestTask;

import android.app.Activity;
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
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.models.AccountShareTargetUpdateListVo;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetShareAccountTask extends AsyncTask<ArrayList<AccountInfoLess>, Integer, Void> {
    /**
     * Value put in Message.what so the receiving handler can tell this task's completion message
     * apart from others.
     */
    public static final int EXECUTE_TASK_DONE = 0x200B;

    private Activity mActivity = null;
    private Handler mHandler = null;
    /**
     * Volatile because it is cleared on the thread that runs the Retrofit callbacks and read by
     * the polling loop on the background thread.
     */
    private volatile boolean mIsWaitingResponse = true;

    /**
     * Created once per task; arg1 carries the result, 0 for success and negative for an error, and
     * onPostExecute sends this same object.
     */
    private Message mMessage;

    public SetShareAccountTask() {
        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * A null handler is allowed and only skips the completion message; the activity must be
     * non-null for the toasts and preference calls.
     */
    public void setInit(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    @Override
    protected Void doInBackground(ArrayList<AccountInfoLess>... params) {
        mMessage.arg1 = -1;
        if (params[0] != null) {
            int token_status = RestManager.refreshTokenOrLoginInApp(mActivity);
            if (token_status >= 0) {
                mIsWaitingResponse = true;
                String userToken = AppPreferenceManager.getInstance().getUserToken(mActivity);
                ArrayList<AccountInfoLess> targetList = params[0];
                AccountShareTargetUpdateListVo targetVo = new AccountShareTargetUpdateListVo();
                for (AccountInfoLess targetAccount : targetList) {
                    // Entries with a null or empty guid are left out of the request; for example,
                    // three accounts where one guid is "" send two guids.
                    if (targetAccount.guid != null && targetAccount.guid.length() > 0) {
                        targetVo.accountGuids.add(targetAccount.guid);
                    }
                }
                targetVo.shareItem = "CONTACT";
                Call<MessageResponseResult> accountShareTargetListCall = RestClient.getApiAccountNormalSetting()
                        .update_account_share_target_list(userToken, targetVo);
                accountShareTargetListCall.enqueue(new Callback<MessageResponseResult>() {
                    @Override
                    public void onResponse(
                            Call<MessageResponseResult> call,
                            Response<MessageResponseResult> response
                    ) {
                        {
                            String format;
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                format = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
                                        response.code(), response.isSuccessful(), "");
                            } else {
                                String msg = response.body().message;
                                format = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                        response.code(), response.isSuccessful(), response.body().errorCode, msg);
                            }
                            Log.i("ZenveTia", format);
                        }
                        // A 2xx reply with a body whose errorCode is 200 counts as success; any
                        // other errorCode goes through ErrorCodeUtil, and a non-2xx reply or a
                        // missing body gives -100.
                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().errorCode == 200) {
                                Set<String> tmpNameAry = new HashSet<>();
                                Set<String> tmpGuidAry = new HashSet<>();
                                // The saved sets come from the whole input list, including entries
                                // whose guid was left out of the request, and duplicate names or
                                // guids collapse into one.
                                for (AccountInfoLess accountObj : params[0]) {
                                    tmpNameAry.add(accountObj.name);
                                    tmpGuidAry.add(accountObj.guid);
                                }
                                AppPreferenceManager.getInstance().setShareAccount(mActivity, tmpNameAry);
                                AppPreferenceManager.getInstance().setShareAccountGuid(mActivity, tmpGuidAry);

                                mMessage.arg1 = 0;
                            } else {
                                mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                            }
                        } else {
                            mMessage.arg1 = -100;
                        }
                        // Cleared only after arg1 is written, so once the polling loop sees false
                        // it also sees the final result through the volatile write.
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                        Log.i("ZenveTia", "onFailure: [" + t + "] [" + t.getMessage() + "]");

                        mIsWaitingResponse = false;
                        mMessage.arg1 = -2;
                    }
                });
                // Block the background thread until the callback has answered
                while (mIsWaitingResponse) {
                    // Polls every 10 ms with no time limit, so the task ends only after onResponse
                    // or onFailure clears the flag.
                    SystemClock.sleep(10);
                }
            } else {
                mMessage.arg1 = token_status;
            }
        } else {
            mActivity.runOnUiThread(() -> Toast.makeText(mActivity, R.string.Com_Setting_Change_Failed, Toast.LENGTH_LONG).show());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }
        // Negative codes show the ErrorCodeUtil message; -96, -27 and -3 also restart the app, the
        // codes that ShareContactToOtherAccount assigns to server codes 485, 469 and 401.
        if (mMessage.arg1 < 0) {
            Toast.makeText(mActivity, ErrorCodeUtil.queryErrorMessage(mActivity, mMessage.arg1), Toast.LENGTH_SHORT).show();
            if (mMessage.arg1 == -96 || mMessage.arg1 == -27 || mMessage.arg1 == -3) {
                MainActivity.restartApp(mActivity);
            }
        } else {
            Toast.makeText(mActivity, R.string.Com_Setting_Change_Success, Toast.LENGTH_LONG).show();
        }
        super.onPostExecute(result);
    }
}
