/*
 * Refreshes the sign-in token, then makes two REST calls in order: it fetches the global share
 * rule and then the contact share targets. Results are saved to app preferences and the outcome is
 * reported to a Handler. Each Retrofit call is enqueued asynchronously, and the background thread
 * polls a volatile flag until the callback clears it, so the two calls run strictly one after the
 * other. A single Message carries the shared state: arg1 holds the status and obj holds the GUID
 * set on success. onPostExecute shows a toast for negative statuses and then sends the message.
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
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.AccountShareTargetDto;
import com.zenvetia.retrofit.results.AccountShareTargetListResponseResult;
import com.zenvetia.retrofit.results.ShareRuleResponseResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetAccountShareTargets extends AsyncTask<Void, Void, Void> {
    /**
     * Value placed in Message.what, so the receiving Handler can tell this task's completion from
     * other messages.
     */
    public static final int EXECUTE_TASK_DONE = 7006;

    private Context mContext;
    private Handler mHandler;
    /**
     * One Message is filled in across the background thread and both callbacks, then sent exactly
     * once from onPostExecute.
     */
    private Message mMessage;
    private String mToken;
    /**
     * Set true before each enqueue and set false at the end of every callback path. Being
     * volatile, the write made on the callback thread is seen by the polling loop in
     * doInBackground.
     */
    private volatile boolean mIsWaitingResponse;

    public GetAccountShareTargets(Context context, Handler handler) {
        mHandler = handler;
        mContext = context;
        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ZenveTia", String.format(Locale.US, "GetAccountShareTargets onPreExecute: [%s] [%s]", mContext, mHandler));
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // -1 means "no outcome yet". The check before the second request relies on a successful
        // first call leaving it at -1.
        mMessage.arg1 = -1;
        mMessage.obj = null;

        // A negative result is copied into arg1 as the status, and both requests are skipped.
        int returnCode = RestManager.refreshTokenOrLoginInApp(mContext);
        if (returnCode >= 0)
            mToken = AppPreferenceManager.getInstance().getUserToken(mContext);
        else {
            mMessage.arg1 = returnCode;
            return null;
        }

        // Raised before enqueue, so the polling loop cannot read false before the callback has
        // run.
        mIsWaitingResponse = true;

        retrofit2.Call<ShareRuleResponseResult> call = com.zenvetia.retrofit.RestClient.getApiAccountNormalSetting()
                .get_global_share_rule(mToken);
        call.enqueue(new Callback<ShareRuleResponseResult>() {
            @Override
            public void onResponse(retrofit2.Call<ShareRuleResponseResult> call, Response<ShareRuleResponseResult> response) {
                String successMessage;
                if (response.body() == null) {
                    RestManager.logResponseBody(response.errorBody());
                    successMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                } else {
                    String message = response.body().message;
                    successMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                }
                Log.i("ZenveTia", successMessage);

                // An HTTP failure or a missing body maps to -2, whatever the server's errorCode
                // might be.
                if (!response.isSuccessful() || response.body() == null)
                    mMessage.arg1 = -2;
                else {
                    // On errorCode 200, arg1 is left at -1 so the second request still runs. The
                    // rule is stored only when data is a valid string.
                    if (response.body().errorCode == 200) {
                        if (response.body().data != null && StringUtil.isValid(response.body().data)) {
                            AppPreferenceManager.getInstance().setGlobalShareRule(mContext, response.body().data);
                        }
                    } else if (response.body().errorCode == 401) {
                        mMessage.arg1 = -3;
                        MainActivity.restartApp(mContext);
                    } else if (response.body().errorCode == 469) {
                        mMessage.arg1 = -27;
                        MainActivity.restartApp(mContext);
                    } else if (response.body().errorCode == 485) {
                        mMessage.arg1 = -96;
                        MainActivity.restartApp(mContext);
                    } else
                        mMessage.arg1 = -2;
                }
                mIsWaitingResponse = false;
            }

            @Override
            public void onFailure(retrofit2.Call<ShareRuleResponseResult> call, Throwable t) {
                String errorMessage = t.getMessage();
                Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, errorMessage));

                String errorString = t.toString();
                // A timeout is recognised only by "Timeout" appearing in the throwable's text,
                // giving -7. Every other failure gives -2.
                if (StringUtil.isValid(errorString) && errorString.contains("Timeout"))
                    mMessage.arg1 = -7;
                else
                    mMessage.arg1 = -2;
                mIsWaitingResponse = false;
            }
        });

        // Busy-waits in 1 ms sleeps until a callback clears the flag. The loop has no limit of its
        // own, so it ends only when onResponse or onFailure runs.
        while (mIsWaitingResponse == true)
            SystemClock.sleep(1);

        // Runs only when the share-rule call left arg1 untouched. Any error code set by the first
        // call skips this request.
        if (mMessage.arg1 == -1) {
            mIsWaitingResponse = true;
            retrofit2.Call<AccountShareTargetListResponseResult> call1 = com.zenvetia.retrofit.RestClient.getApiAccountNormalSetting()
                                                                            .get_account_share_targets(mToken, "CONTACT");
            call1.enqueue(new Callback<AccountShareTargetListResponseResult>() {
                @Override
                public void onResponse(retrofit2.Call<AccountShareTargetListResponseResult> call, Response<AccountShareTargetListResponseResult> response) {
                    String successMessage;
                    if (response.body() == null) {
                        RestManager.logResponseBody(response.errorBody());
                        successMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                    } else {
                        String message = response.body().message;
                        successMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                    }
                    Log.i("ZenveTia", successMessage);

                    if (!response.isSuccessful() || response.body() == null)
                        mMessage.arg1 = -2;
                    else {
                        if (response.body().errorCode == 200) {
                            if (response.body().data != null) {
                                ArrayList<AccountShareTargetDto> dataList = response.body().data;
                                // Using HashSets drops duplicate names and GUIDs separately. Two
                                // targets with the same name but different GUIDs therefore give a
                                // name set smaller than the GUID set.
                                Set<String> set = new HashSet<String>();
                                Set<String> shareGuidSets = new HashSet<String>();
                                for (AccountShareTargetDto data : dataList) {
                                    set.add(data.accountName);
                                    shareGuidSets.add(data.accountGuid);
                                }
                                AppPreferenceManager.getInstance().setShareAccount(mContext, set);
                                AppPreferenceManager.getInstance().setShareAccountGuid(mContext, shareGuidSets);

                                // This is the only place arg1 becomes 0. If the 200 response has
                                // null data, arg1 stays at -1 and obj stays null.
                                mMessage.obj = shareGuidSets;
                                mMessage.arg1 = 0;
                            }
                        } else if (response.body().errorCode == 401) {
                            mMessage.arg1 = -3;
                            MainActivity.restartApp(mContext);
                        } else if (response.body().errorCode == 485) {
                            mMessage.arg1 = -96;
                            MainActivity.restartApp(mContext);
                        } else if (response.body().errorCode == 469) {
                            mMessage.arg1 = -27;
                            MainActivity.restartApp(mContext);
                        } else
                            mMessage.arg1 = -2;
                    }
                    mIsWaitingResponse = false;
                }

                @Override
                public void onFailure(retrofit2.Call<AccountShareTargetListResponseResult> call, Throwable t) {
                    String errorMessage = t.getMessage();
                    Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, errorMessage));

                    String errorString = t.toString();
                    if (StringUtil.isValid(errorString) && errorString.contains("Timeout"))
                        mMessage.arg1 = -7;
                    else
                        mMessage.arg1 = -2;
                    mIsWaitingResponse = false;
                }
            });

            while (mIsWaitingResponse == true)
                SystemClock.sleep(1);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Any negative status, including -1, is turned into user-facing text by ErrorCodeUtil and
        // shown as a long toast.
        if (mMessage.arg1 < 0) {
            String message = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        }

        // The Handler is optional. Without one, the outcome is only logged.
        if (null != mHandler) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }

        Log.i("ZenveTia", String.format(Locale.US, "GetAccountShareTargets onPostExecute: [%d] [%s]", mMessage.arg1, mMessage.obj));
        super.onPostExecute(result);
    }
}
