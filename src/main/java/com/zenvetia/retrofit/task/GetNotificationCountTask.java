/*
 * Reads the number of unviewed notices from the server and returns it directly in mMessage.arg1:
 * any value of 0 or more is a count, and a negative value is a failure code. doInBackground first
 * makes sure RestClient has a base URL. It then requires a Retrofit instance and a successful
 * token refresh or login before enqueueing get_unviewed_notice_count for ALL. It busy-waits on the
 * volatile mIsWaitingResponse flag until a callback sets the result, and onPostExecute posts the
 * Message. The constructor flag stored in mIsGone401 decides whether server errors 401, 469 and
 * 485 restart the app.
 */
package com.zenvetia.retrofit.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.results.NotificationLongResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetNotificationCountTask extends AsyncTask<Void, Void, Void> {
    /**
     * Placed in Message.what so the receiving Handler can recognise this task's result.
     */
    public static final int EXECUTE_TASK_DONE = 0X200B;       //Task's post execute code。

    private Context mContext;
    private Handler mHandler;
    /**
     * arg1 holds the count itself, so 7 unviewed notices arrive as arg1 = 7; obj is never set by
     * this task.
     */
    private Message mMessage;
    /**
     * Volatile because a Retrofit callback clears it while the worker thread polls it.
     */
    private volatile boolean mIsWaitingResponse;
    /**
     * Token used for this request; only its presence is logged, never its value.
     */
    private String mToken;
    private boolean mIsGone401 = false;


    /**
     *  Get Notice count
     * @param isNeedToSkipAll403 when true, server errors 401, 469 and 485 do not restart the app
     */
    public GetNotificationCountTask(Context context, Handler handler, boolean isNeedToSkipAll403) {
        mContext = context;
        mHandler = handler;
        mMessage = new Message();
        mIsGone401 = isNeedToSkipAll403;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Log.i("ZenveTia", String.format(Locale.US, "GetNotificationCountTask onPreExecute: [%s] [%s]", mContext, mHandler));
    }

    /**
     * Sends a request to the server to get notice count
     */
    @Override
    protected Void doInBackground(Void... params) {
        // If RestClient has no valid base URL yet, this stored verified login URL is installed
        // first, so the Retrofit instance checked below has an address to use.
        final String loginUrlVerified = AppPreferenceManager.getInstance().getLoginUrlVerified(mContext);
        if (!StringUtil.isValid(RestClient.getBassUrl())) {
            //Base URL 尚未設定時，使用已驗證的登入網址。
            RestClient.setBaseUrl(loginUrlVerified);
        }
        // -100 is reported when there is no Retrofit instance or no Notice API, because neither
        // case sends a request.
        mMessage.arg1 = -100;
        if (RestClient.getRetrofit() != null) {
            // A negative login result is kept as it is in arg1 and skips the request.
            mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mContext, false);
            if (mMessage.arg1 >= 0) {

                mMessage.arg1 = -100;
                final RestClient.Notice apiNotice = RestClient.getNotice();
                if (apiNotice != null) {
                    mToken = AppPreferenceManager.getInstance().getUserToken(mContext);
                    Log.i("ZenveTia", "getUserToken=" + (mToken != null ? "[hidden]" : "null"));
                    // Set before enqueue so that a fast callback cannot clear it before the wait
                    // loop starts.
                    mIsWaitingResponse = true;

                    final Call<NotificationLongResponseResult> call = apiNotice.get_unviewed_notice_count(mToken, "ALL");
                    call.enqueue(new Callback<NotificationLongResponseResult>() {
                        @Override
                        public void onResponse(Call<NotificationLongResponseResult> call,
                                               Response<NotificationLongResponseResult> response) {
                            final String format;
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                format = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                            } else {
                                final String message = response.body().message;
                                format = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                            }
                            Log.i("ZenveTia", format);

                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().errorCode == 200) {
                                    final int count = response.body().data;
                                    // A negative count from the server is ignored, and arg1 keeps
                                    // the preset -100.
                                    if (count >= 0) {
                                        //注意，未設定預設值之前，一旦有合法的狀況回傳值就設定，這個值可能是0或是>0。
                                        mMessage.arg1 = count;
                                    }
                                } else {
                                    //SERVER回傳錯誤。
                                    mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);

                                    //401, 469, 485本次工作直接中斷。
                                    if ((response.body().errorCode == 401 || response.body().errorCode == 469 ||
                                            response.body().errorCode == 485) && !mIsGone401) {
                                        // Skipped when the constructor flag is true; the converted
                                        // code is still reported either way.
                                        MainActivity.restartApp(mContext);
                                    }
                                }

                            } else {
                                //HTTP失敗的處理先集中統一處理。
                                mMessage.arg1 = -100;
                            }

                            // Cleared on every onResponse path, so the worker thread's wait loop
                            // can end.
                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<NotificationLongResponseResult> call, Throwable t) {
                            final String message = t.getMessage();
                            final String format = String.format("onFailure: [%s] [%s]", t, message);
                            Log.i("ZenveTia", format);
                            // Transport failures give -2, while an HTTP error response gives -100,
                            // so callers can tell the two apart.
                            mMessage.arg1 = -2;

                            mIsWaitingResponse = false;
                        }
                    });

                    // Polls every millisecond until a callback clears the flag, keeping the worker
                    // thread blocked until arg1 is final.
                    while (mIsWaitingResponse) {
                        SystemClock.sleep(1);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Sends the result to the handler, if one was given.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        // The receiver must read arg1 as a count when it is 0 or more and as an error code when it
        // is negative.
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }

        Log.i("ZenveTia", String.format(Locale.US, "GetNotificationCountTask onPostExecute: [%d]", mMessage.arg1));

        super.onPostExecute(aVoid);
    }
}
