/*
 * Changes the signed-in user's display name on the server and reports the result to a
 * RestResponseListener and as a toast. onPreExecute shows a spinner. doInBackground first gets a
 * valid token through RestManager, then enqueues the Retrofit call and polls a volatile flag until
 * a callback clears it, so the background thread stays blocked for the whole request. The
 * callbacks write mIsSuccess, mErrorCode and mMessage, which onPostExecute reads after the wait
 * ends to close both dialogs and pick the toast text.
 */
package com.zenvetia.retrofit.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.RestResponseListener;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangeDisplayNameTask extends AsyncTask<String, Void, Void> {

    private Context mContext;
    private AlertDialog mAlertDialog;
    private ProgressDialog mProgressDialog;
    private boolean mIsSuccess = false;
    private String mMessage;
    private int mErrorCode;
    private boolean mIsRefreshTokenSuccess;
    private RestResponseListener mRestResponseListener;
    /**
     * Set true just before the call is enqueued and cleared as the last step of each callback. It
     * is volatile so the polling loop in doInBackground sees the write made on the callback's
     * thread.
     */
    private volatile boolean mIsWaitingResponse;

    public ChangeDisplayNameTask(final Context context,
                                 final AlertDialog dialog,
                                 final RestResponseListener restResponseListener) {
        mContext = context;
        mAlertDialog = dialog;
        mRestResponseListener = restResponseListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // setCancelable(false) keeps the spinner up until onPostExecute dismisses it, so the user
        // can't act while the request runs.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mContext.getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        // A return value of zero or above counts as success. A negative value stays in mErrorCode
        // and is later turned into the toast text.
        mErrorCode = RestManager.refreshTokenOrLoginInApp(mContext);
        mIsRefreshTokenSuccess = (mErrorCode >= 0);

        if (mIsRefreshTokenSuccess) {
            // Resetting to -1 means any path that gets no usable reply leaves a negative code
            // rather than the earlier refresh result.
            mErrorCode = -1;
            mIsRefreshTokenSuccess = false;
            mIsWaitingResponse = true;

            final String token = AppPreferenceManager.getInstance().getUserToken(mContext);
            // params[0] is the new display name and the only argument read. It is also the value
            // saved and passed to the listener on success.
            Call<MessageResponseResult> call = RestClient.getApiUserAccount().change_display_name(token, params[0]);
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
                    // A server error code is only trusted when the HTTP status is successful and a
                    // body was parsed. Otherwise the HTTP status goes to the listener instead.
                    if (response.isSuccessful() && response.body() != null) {

                        mErrorCode = response.body().errorCode;
                        switch (mErrorCode) {
                            case RestClient.ERROR_CODE_IS_SUCCESSFUL:
                                mIsSuccess = true;
                                mIsRefreshTokenSuccess = true;
                                // The new name is stored locally only after the server confirms
                                // the change.
                                AppPreferenceManager.getInstance().setUserName(mContext, params[0]);
                                mRestResponseListener.onResponse(true, response.body().errorCode, params[0]);
                                break;
                            case RestClient.ERROR_CODE_UNAUTHORIZED:
                            case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                            case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                mRestResponseListener.onResponse(false, response.body().errorCode, null);
                                // These three codes mean the session can't continue, so the
                                // listener is told of the failure before the app is restarted.
                                MainActivity.restartApp(mContext);
                                break;
                            default:
                                mRestResponseListener.onResponse(false, response.body().errorCode, null);
                                break;
                        }
                        // Set even on success, but onPostExecute shows it only when mIsSuccess is
                        // false.
                        mMessage = ErrorCodeUtil.convertServerCodeToMessage(mContext, mErrorCode);
                    } else {
                        mRestResponseListener.onResponse(false, response.code(), null);
                        mErrorCode = -1;
                        // Here the HTTP status, not a server code, is looked up for the message,
                        // while mErrorCode becomes -1.
                        mMessage = ErrorCodeUtil.queryErrorMessage(mContext, response.code());
                    }
                    // Clearing the flag last lets the waiting loop end only after the fields above
                    // are written.
                    mIsWaitingResponse = false;
                }

                @Override
                public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                    Log.d("ZenveTia", "onFailure: [" + t + "] [" + t.getMessage() + "]");
                    mRestResponseListener.onResponse(false, -1, null);
                    mErrorCode = -1;
                    String errorMessage = t.toString();
                    // Example: a SocketTimeoutException's toString() starts with its class name,
                    // which contains "Timeout", so the message for -7 is chosen. Any other failure
                    // uses -2.
                    if (StringUtil.isValid(errorMessage) && errorMessage.contains("Timeout")) {
                        mMessage = ErrorCodeUtil.queryErrorMessage(mContext, -7);
                    } else {
                        mMessage = ErrorCodeUtil.queryErrorMessage(mContext, -2);
                    }
                    mIsWaitingResponse = false;
                }
            });

            // The loop has no limit of its own. It checks every millisecond and ends only when
            // onResponse or onFailure clears the flag.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }
        } else {
            // Fail to refresh token
            mRestResponseListener.onResponse(false, -1, null);
            // mErrorCode still holds the negative refresh result, so the message reflects why the
            // token step failed. The listener above was called on the background thread, not from
            // a callback.
            mMessage = ErrorCodeUtil.queryErrorMessage(mContext, mErrorCode);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Both dialogs are dismissed whether the change worked or not. The isShowing() checks skip
        // dialogs that are already closed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        // On success a fixed confirmation string is shown. Otherwise the toast shows the message
        // chosen by a callback or by the refresh-failure branch.
        if (mIsSuccess) {
            Toast.makeText(mContext, R.string.Com_Setting_Change_Success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, mMessage, Toast.LENGTH_SHORT).show();
        }
        super.onPostExecute(aVoid);
    }
}
