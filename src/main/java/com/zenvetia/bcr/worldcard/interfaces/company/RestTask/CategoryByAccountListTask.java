/*
 * Fetches the category list for the signed-in account and hands it to a Handler as a message whose
 * what is TASK_QUERY_CATEGORY_DONE. setInit is the only place the activity and handler are set.
 * doInBackground first makes sure a token exists, then enqueues an asynchronous Retrofit call. It
 * then spins on a volatile flag until one of the callbacks clears it, so the background thread
 * stays alive until the reply has been handled. On success the message's obj holds the list;
 * otherwise arg1 carries -3 or -2, or the message is empty.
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
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.results.CategoryInfoListResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoryByAccountListTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Value of Message.what that tells the handler this task has finished, whatever the outcome.
     */
    public static final int TASK_QUERY_CATEGORY_DONE = 8001;

    private Activity mActivity;
    private Handler mHandler;
    /**
     * Cleared by either callback and read by the polling loop in doInBackground; volatile so the
     * loop sees a write made on another thread.
     */
    private volatile boolean mIsWaitingResponse = true;

    public void setInit(Activity aActivity, Handler aHandler) {
        mActivity = aActivity;
        mHandler = aHandler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ZenveTia", String.format(Locale.US, "CategoryByAccountListTask onPreExecute: [%s] [%s]", mActivity, mHandler));
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A negative result from the token refresh or login skips the request and sends an empty
        // done message instead.
        if (RestManager.refreshTokenOrLoginInApp(mActivity) >= 0) {
            String token = AppPreferenceManager.getInstance().getUserToken(mActivity);
            String accountGuid = AppPreferenceManager.getInstance().getUserGUID(mActivity);

            // Reset just before enqueueing so the loop below waits for this call's callback.
            mIsWaitingResponse = true;
            Call<CategoryInfoListResponseResult> call = RestClient.getApiContactCategory().get_list_by_account(token, accountGuid);
            call.enqueue(new Callback<CategoryInfoListResponseResult>() {

                @Override
                public void onResponse(Call<CategoryInfoListResponseResult> call,
                                       Response<CategoryInfoListResponseResult> response) {
                    // Stays empty when there is no body, so the log shows a blank message field.
                    String logMessage = "";
                    String logString;
                    if (response.body() == null)
                    {
                        RestManager.logResponseBody(response.errorBody());
                        logString = String.format(Locale.US,
                                "onResponse: [%d] [%s] [null] [%s]",
                                response.code(),
                                response.isSuccessful(),
                                logMessage);
                    }
                    else
                    {
                        logMessage = response.body().message;
                        logString = String.format(Locale.US,
                                "onResponse: [%d] [%s] [%d] [%s]",
                                response.code(),
                                response.isSuccessful(),
                                response.body().errorCode,
                                logMessage);
                    }
                    Log.i("ZenveTia", logString);

                    // A new Message starts with arg1 0 and obj null, so a receiver can tell
                    // success by a non-null obj.
                    Message msg = new Message();
                    if (response.isSuccessful() && response.body() != null)
                    {
                        // This is the errorCode field inside the body, not the HTTP status: an
                        // HTTP success can still carry 401 (restart the app, arg1 -3) or any other
                        // code (toast, arg1 -2).
                        if (response.body().errorCode == 200)
                        {
                            msg.obj = response.body().data; // Category List
                        }
                        else if (response.body().errorCode == 401) {
                            msg.arg1 = -3;
                            MainActivity.restartApp(mActivity);
                        }
                        else
                        {
                            msg.arg1 = -2;
                            Toast.makeText(mActivity, R.string.Com_Public_DownloadFailed, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                        msg.arg1 = -2;

                    if (mHandler != null) {
                        msg.what = TASK_QUERY_CATEGORY_DONE;
                        mHandler.sendMessage(msg);
                    }

                    // Cleared only after the message is sent, so the handler is posted before the
                    // background thread can return.
                    mIsWaitingResponse = false;
                }

                @Override
                public void onFailure(Call<CategoryInfoListResponseResult> call, Throwable t) {
                    // An empty message has arg1 0 and obj null, the same shape as a token failure
                    // at 122.
                    if (mHandler != null)
                        mHandler.sendEmptyMessage(TASK_QUERY_CATEGORY_DONE);
                    mIsWaitingResponse = false;

                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                }
            });

            // Polls every millisecond and returns only after onResponse or onFailure has cleared
            // the flag.
            while (mIsWaitingResponse)
                SystemClock.sleep(1);
        }
        else {
            if (mHandler != null)
                mHandler.sendEmptyMessage(TASK_QUERY_CATEGORY_DONE);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.i("ZenveTia", String.format(Locale.US, "CategoryByAccountListTask onPostExecute"));
        super.onPostExecute(aVoid);
    }

}
