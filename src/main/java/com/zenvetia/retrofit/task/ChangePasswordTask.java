/*
 * Changes the user's password on the server and reports failures through a RestResponseListener
 * and a toast. Once the server accepts the change, the new password is saved locally in encoded
 * form. onPreExecute shows a spinner. doInBackground refreshes the token, enqueues the Retrofit
 * call and blocks on a volatile flag until a callback clears it. onPostExecute then reads the
 * fields the callback wrote. Three password-rule replies get dedicated messages, and
 * session-ending codes restart the app.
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

public class ChangePasswordTask extends AsyncTask<String, Void, Void> {

    private Context mContext;
    private AlertDialog mAlertDialog;
    private ProgressDialog mProgressDialog;
    private boolean mIsSuccess = false;
    private String mMessage;
    private int mErrorCode;
    private boolean mIsRefreshTokenSuccess;
    private RestResponseListener mRestResponseListener;
    /**
     * Raised before the call is enqueued and lowered in both callbacks. It is volatile so the
     * sleeping loop in doInBackground sees the callback's write.
     */
    private volatile boolean mIsWaitingResponse;
    /**
     * This is the server major version passed in by the caller. It only selects which
     * password-rule text is shown for RestClient.ERROR_CODE_PASSWORD_LENGTH_INCORRECT.
     */
    private int mServerVersionMajor;

    public ChangePasswordTask(final Context context,
                              final AlertDialog dialog,
                              final RestResponseListener restResponseListener,
                              final int major) {
        mContext = context;
        mAlertDialog = dialog;
        mRestResponseListener = restResponseListener;
        mServerVersionMajor = major;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // setCancelable(false) keeps the spinner up until onPostExecute dismisses it.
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
        mErrorCode = RestManager.refreshTokenOrLoginInApp(mContext);
        // A non-negative result from the token step counts as success. A negative one stays in
        // mErrorCode for the message in the else branch.
        mIsRefreshTokenSuccess = (mErrorCode >= 0);
        if (mIsRefreshTokenSuccess) {
            // Reset so that a reply with no recognized code leaves -1 rather than the refresh
            // result.
            mErrorCode = -1;
            mIsRefreshTokenSuccess = false;
            final String token = AppPreferenceManager.getInstance().getUserToken(mContext);
            mIsWaitingResponse = true;
            // Only params[2] and params[3] are read, so callers must pass at least four strings.
            // params[3] is the new password, since it is the value encoded and saved on success.
            Call<MessageResponseResult> call = RestClient.getApiUserAccount().change_password(token, params[2], params[3]);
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
                    // A server code is only read when the HTTP status is successful and a body was
                    // parsed. Any other reply falls to the else branch below.
                    if (response.isSuccessful() && response.body() != null) {
                        mErrorCode = response.body().errorCode;
                        switch (mErrorCode) {
                            case RestClient.ERROR_CODE_IS_SUCCESSFUL:
                                mIsSuccess = true;
                                mIsRefreshTokenSuccess = true;
                                // The encoded password goes to one of two preference slots, chosen
                                // by whether the public-URL setting is on.
                                if (AppPreferenceManager.getInstance().getIsPublicURL(mContext)) {
                                    AppPreferenceManager.getInstance().setUserPasswordPublic(mContext, RestManager.encodePassword(params[3]));
                                } else {
                                    AppPreferenceManager.getInstance().setUserPassword(mContext, RestManager.encodePassword(params[3]));
                                }
                                // Unlike the display-name task, the listener gets the formatted
                                // log line as its third argument rather than the new value.
                                mRestResponseListener.onResponse(true,
                                        response.body().errorCode,
                                        logMessage);
                                break;
                            // For ERROR_CODE_OLD_PASSWORD_INCORRECT, ERROR_CODE_PASSWORD_LENGTH_INCORRECT
                            // and ERROR_CODE_PASSWORD_SAME_WITH_OLD, only mMessage is set. The
                            // listener is not called for these replies.
                            case RestClient.ERROR_CODE_OLD_PASSWORD_INCORRECT:
                                mMessage = mContext.getResources().getString(R.string.Tip_Login_IncorrectAccountOrPassword);
                                break;
                            case RestClient.ERROR_CODE_PASSWORD_LENGTH_INCORRECT:
                                // Example: a major version of 7 or higher selects
                                // Tip_PasswordRemark_v6, while 6 or lower selects
                                // Tip_PasswordRemark.
                                if (mServerVersionMajor >= 7)
                                    mMessage = mContext.getResources().getString(R.string.Tip_PasswordRemark_v6);
                                else
                                    mMessage = mContext.getResources().getString(R.string.Tip_PasswordRemark);
                                break;
                            case RestClient.ERROR_CODE_PASSWORD_SAME_WITH_OLD:
                                mMessage = mContext.getResources().getString(R.string.Tip_PasswordRule_SameAsOldPassword);
                                break;
                            default:
                                // Every remaining server code is reported to the listener. The
                                // three codes tested below also end the session, so the app is
                                // restarted after the listener runs.
                                mMessage = ErrorCodeUtil.convertServerCodeToMessage(mContext, mErrorCode);
                                mRestResponseListener.onResponse(false, response.body().errorCode, logMessage);
                                if (mErrorCode == RestClient.ERROR_CODE_UNAUTHORIZED || mErrorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS || mErrorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
                                    MainActivity.restartApp(mContext);
                                }
                                break;
                        }
                    } else {
                        // Here the HTTP status itself becomes mErrorCode and is converted to a
                        // message. The display-name task instead uses -1 and queryErrorMessage.
                        mRestResponseListener.onResponse(false, response.code(), logMessage);
                        mErrorCode = response.code();
                        mMessage = ErrorCodeUtil.convertServerCodeToMessage(mContext, mErrorCode);
                    }
                    mIsWaitingResponse = false;
                }

                @Override
                public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                    String logMessage = "onFailure: [" + t + "] [" + t.getMessage() + "]";
                    Log.d("ZenveTia", logMessage);
                    // The listener gets -1 and the failure text, and mMessage is then picked by
                    // the timeout check below.
                    mRestResponseListener.onResponse(false, -1, logMessage);
                    mErrorCode = -1;
                    mIsWaitingResponse = false;
                    String errorMessage = t.toString();
                    // Example: a SocketTimeoutException's toString() includes its class name,
                    // which contains "Timeout", so the message for -7 is used. Other failures use
                    // -2.
                    if (StringUtil.isValid(errorMessage) && errorMessage.contains("Timeout")) {
                        mMessage = ErrorCodeUtil.queryErrorMessage(mContext, -7);
                    } else {
                        mMessage = ErrorCodeUtil.queryErrorMessage(mContext, -2);
                    }
                }
            });

            // The loop has no limit of its own. It checks once per millisecond until a callback
            // clears the flag.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }
        } else {
            // Fail to refresh token
            mRestResponseListener.onResponse(false, -1, null);
            // mErrorCode still holds the negative refresh result, so the message explains the
            // token failure. The listener above was called on the background thread.
            mMessage = ErrorCodeUtil.queryErrorMessage(mContext, mErrorCode);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        // On success no toast is shown here, so the listener call in onResponse is this task's
        // only success report.
        if (!mIsSuccess) {
            Toast.makeText(mContext, mMessage, Toast.LENGTH_SHORT).show();
        }
        super.onPostExecute(aVoid);
    }
}
