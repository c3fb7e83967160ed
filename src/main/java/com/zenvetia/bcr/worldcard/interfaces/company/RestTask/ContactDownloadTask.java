/*
 * Fetches one contact by the id in params[0] on a background thread and reports to a Handler.
 * setInit must run before execute, because it creates the Message and sets the context and
 * handler. The wait uses the same pattern: enqueue, then poll a volatile flag. arg1 carries the
 * result directly: 0 with obj set to the response data, or a negative client code. Server codes go
 * through ErrorCodeUtil.convertServerCodeToClientCode, and app restarts are decided in
 * onPostExecute on the main thread.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.RestTask;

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
import com.zenvetia.retrofit.results.ContactInfoVoBasicResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactDownloadTask extends AsyncTask<String, Integer, Void> {
    private Context mContext;
    private Handler mHandler;
    private Message mMessage;
    /**
     * Set on Retrofit's callback thread and read by the polling loop, hence volatile.
     */
    private volatile boolean mIsWaitingResponse = true;

    public static final int TASK_DOWNLOAD_CONTACT_DONE = 8002;

    public void setInit(Context aContext, Handler aHandler) {
        mHandler = aHandler;
        mContext = aContext;
        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
        // Defaults to a generic failure with no data; empty params keep these defaults and make no
        // request.
        mMessage.obj = null;
        mMessage.arg1 = -2;
        if (params != null && params.length > 0) {
            // A negative login result stays in arg1 and skips the request.
            mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mContext);
            if (mMessage.arg1 >= 0) {
                mMessage.arg1 = -2;
                AppPreferenceManager appPref = AppPreferenceManager.getInstance();
                String token = appPref.getUserToken(mContext);
                mIsWaitingResponse = true;

                Call<ContactInfoVoBasicResponseResult> call = RestClient.getApiContactPrivate().get(token, params[0]);
                call.enqueue(new Callback<ContactInfoVoBasicResponseResult>() {
                    @Override
                    public void onResponse(Call<ContactInfoVoBasicResponseResult> call, Response<ContactInfoVoBasicResponseResult> response) {
                        String logInfo = "";
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            logInfo = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                        } else {
                            String msg = response.body().message;
                            logInfo = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, msg);
                        }

                        Log.i("ZenveTia", logInfo);

                        if (response.isSuccessful() && response.body() != null) {
                            int error_code = response.body().errorCode;
                            // The body's errorCode of 200 is the success case here; other values
                            // are mapped to client codes.
                            if (error_code == 200) { // REPLY STATUS CODE OK
                                if (response.body() != null) {
                                    mMessage.arg1 = 0;
                                    mMessage.obj = response.body().data;
                                }
                            } else {
                                mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(error_code);
                            }
                        }

                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<ContactInfoVoBasicResponseResult> call, Throwable t) {
                        String msg = t.getMessage();
                        Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, msg));
                        String failureMsg = t.toString();
                        // Failures whose text contains "Timeout" get -7 and all others get -2. For
                        // example, a SocketTimeoutException prints as
                        // "java.net.SocketTimeoutException: ..." and so maps to -7.
                        if (StringUtil.isValid(failureMsg) && failureMsg.contains("Timeout")) {
                            mMessage.arg1 = -7;
                        } else {
                            mMessage.arg1 = -2;
                        }
                        mIsWaitingResponse = false;
                    }
                });

                // Sleeps 1 ms between checks until a callback clears the flag; there is no
                // separate timeout.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Every negative code shows a toast. Only -3, -96 and -27, the codes the search task gives
        // for unauthorized, account lock and IP unbinding, also restart the app.
        if (mMessage.arg1 < 0) {
            String error = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
            Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
            if (mMessage.arg1 == -3 || mMessage.arg1 == -96 || mMessage.arg1 == -27) {
                MainActivity.restartApp(mContext);
            }
        }

        // The handler is optional; without it, the task only shows the toast and may restart the
        // app.
        if (mHandler != null) {
            mMessage.what = TASK_DOWNLOAD_CONTACT_DONE;
            mHandler.sendMessage(mMessage);
        }

        super.onPostExecute(aVoid);
    }
}
