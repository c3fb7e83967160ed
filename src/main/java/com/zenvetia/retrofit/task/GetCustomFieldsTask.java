/*
 * Fetches the server's CONTACT custom-field definitions on an AsyncTask worker thread, stores them
 * through DBManager.mSync and reports the outcome to the caller's Handler. doInBackground first
 * refreshes the token or logs in. It then enqueues the Retrofit call and busy-waits on the
 * volatile mIsWaitingResponse flag until onResponse or onFailure clears it, so the asynchronous
 * call finishes inside the background step. Both callbacks write the result code into the shared
 * mMessage.arg1, where 0 means stored and a negative value means failure, and onPostExecute posts
 * that Message with what set to EXECUTE_TASK_DONE.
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
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.CustomFieldDto;
import com.zenvetia.retrofit.results.CustomFieldDtoListResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetCustomFieldsTask extends AsyncTask<Void, Void, Void> {
    /**
     * Receivers compare Message.what against this value to recognise this task's result among
     * other messages on the same Handler.
     */
    public static final int EXECUTE_TASK_DONE = 0X2009;       //Task's post execute code。

    private Context mContext;
    private Handler mHandler;
    /**
     * One Message is filled during the whole run and sent once from onPostExecute; arg1 holds the
     * result code, and obj gets an error text only when login fails.
     */
    private Message mMessage;
    /**
     * Volatile because a Retrofit callback clears it while doInBackground polls it on the worker
     * thread; without it the polling loop might never see the change.
     */
    private volatile boolean mIsWaitingResponse = false;

    public GetCustomFieldsTask(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Log.i("ZenveTia", String.format(Locale.US, "GetCustomFieldsTask onPreExecute: [%s] [%s]", mContext, mHandler));
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A negative result means token refresh and login both failed; that code stays in arg1 and
        // is turned into an error text in the else branch, with no request made.
        mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mContext);
        if (mMessage.arg1 >= 0) {
            // Overwrites the non-negative login result so that it cannot be read as success; each
            // callback path then writes its own code.
            mMessage.arg1 = -1;

            String token = AppPreferenceManager.getInstance().getUserToken(mContext);
            String category = "CONTACT";

            // Must be set before enqueue, otherwise a fast callback could clear it first and the
            // loop below would then keep spinning.
            mIsWaitingResponse = true;
            RestClient.getApiAccountNormalSetting().get_all_custom_fields_by_category(token, category)
                    .enqueue(new Callback<CustomFieldDtoListResponseResult>() {
                        @Override
                        public void onResponse(Call<CustomFieldDtoListResponseResult> call, Response<CustomFieldDtoListResponseResult> response) {
                            final String format;
                            // Retrofit leaves body() null for non-2xx responses, so the error body
                            // is logged instead of a server message.
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                format = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                            } else {
                                final String message = response.body().message;
                                format = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                            }
                            Log.i("ZenveTia", format);

                            if (response.isSuccessful() && response.body() != null) {
                                // HTTP success alone is not enough: the body's own errorCode must
                                // be 200 before the list is used.
                                if (response.body().errorCode == 200) {
                                    mMessage.arg1 = 0;

                                    final ArrayList<CustomFieldDto> list = response.body().data;
                                    // A null list still counts as success, with arg1 staying 0,
                                    // but leaves the stored custom-field settings unchanged.
                                    if (list != null) {
                                        //更新customfield setting DB。
                                        DBManager.mSync.updateCustomFieldSetting(list);
                                    }

                                } else {
                                    //SERVER回傳錯誤。
                                    mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);

                                    //401, 469, 485本次工作直接中斷。
                                    if (response.body().errorCode == 401 || response.body().errorCode == 469 ||
                                            response.body().errorCode == 485) {
                                        // The restart happens inside the callback, and arg1 keeps
                                        // the converted code, so the Handler still receives the
                                        // failure afterwards.
                                        MainActivity.restartApp(mContext);
                                    }
                                }
                            } else {
                                //HTTP失敗的處理先集中統一處理。
                                mMessage.arg1 = -2;
                            }

                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<CustomFieldDtoListResponseResult> call, Throwable t) {
                            final String message = t.getMessage();
                            final String format = String.format(Locale.US, "onFailure: [%s] [%s]", t, message);
                            Log.i("ZenveTia", format);
                            final String errorTxt = t.toString();
                            if (StringUtil.isValid(errorTxt)) {
                                // A timeout is recognised only by the text in toString, which
                                // includes the class name; for example a
                                // java.net.SocketTimeoutException gives -7, and any other
                                // throwable gives -2.
                                if (errorTxt.contains("Timeout")) {
                                    mMessage.arg1 = -7;
                                } else {
                                    mMessage.arg1 = -2;
                                }
                            } else {
                                mMessage.arg1 = -2;
                            }
                            mIsWaitingResponse = false;
                        }
                    });

            // Polls every millisecond until a callback clears the flag, which keeps onPostExecute
            // from running before arg1 holds the final code.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }
        } else {
            //尚未Login成功。
            mMessage.obj = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Without a Handler the result is only written to the log.
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }

        Log.i("ZenveTia", String.format(Locale.US, "GetCustomFieldsTask onPostExecute: [%d]", mMessage.arg1));

        super.onPostExecute(aVoid);
    }
}
