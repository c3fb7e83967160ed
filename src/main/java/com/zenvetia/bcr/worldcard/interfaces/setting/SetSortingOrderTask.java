/*
 * Sends the chosen sorting order to the server on a background thread and reports the result to a
 * Handler. doInBackground refreshes the token, maps the sort type to a server string and enqueues
 * the request. It then polls until the callback writes a status code into the shared Message and
 * clears the waiting flag. onPostExecute shows a success toast or records the settings sync time,
 * then sends the Message with the status in arg1 and the sort type in arg2.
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
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetSortingOrderTask extends AsyncTask<Integer, Void, Void> {
    public static final int EXECUTE_TASK_DONE = 7004;
    /**
     * Starts false, is set true just before the request and is cleared by either callback;
     * volatile so the polling loop sees the write from the callback thread.
     */
    private volatile boolean mIsWaitingResponse;
    private Context mContext;
    private Handler mHandler;
    /**
     * Created once per instance; arg1 holds the status code and arg2 the requested sort type, and
     * both reach the Handler unchanged.
     */
    private Message mMessage;
    private String mToken;

    public SetSortingOrderTask(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ZenveTia", String.format(Locale.US, "SetSortingOrderTask onPreExecute: [%s] [%s]", mContext, mHandler));
    }

    @Override
    protected Void doInBackground(Integer... params) {
        mMessage.arg1 = -1;
        // The sort type is kept in arg2 so the Handler can tell which order was requested; a
        // negative type also blocks the success toast later.
        mMessage.arg2 = params[0];

        // Check if token is expire.
        int result = RestManager.refreshTokenOrLoginInApp(mContext);
        // On a negative refresh result that value becomes the status and no request is sent.
        if (result >= 0) {
            mToken = AppPreferenceManager.getInstance().getUserToken(mContext);

            // Map the sort type to the server value.
            String nameOrder;
            // Only 1, 4 and 5 have their own server values; 0, 2, 3 and any other input are sent
            // as "NAME", while e.g. 4 gives "CREATE_TIME".
            switch (params[0]) {
                case 1:
                    nameOrder = "COMPANY";
                    break;
                case 4:
                    nameOrder = "CREATE_TIME";
                    break;
                case 5:
                    nameOrder = "MODIFY_TIME";
                    break;
                default:
                    nameOrder = "NAME";
                    break;
            }

            mIsWaitingResponse = true;
            RestClient.getApiAccountNormalSetting().set_sorting_order_setting(mToken, nameOrder).enqueue(
                    new Callback<MessageResponseResult>() {
                @Override
                public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                    String msg;
                    if (response.body() == null) {
                        RestManager.logResponseBody(response.errorBody());
                        msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                    } else {
                        msg = response.body().message;
                        msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, msg);
                    }
                    Log.i("ZenveTia", msg);

                    // An unsuccessful HTTP status or an empty body is treated as a generic failure
                    // (-2).
                    if (!response.isSuccessful() || response.body() == null) {
                        mMessage.arg1 = -2;
                    } else {
                        // Unlike the name-order task, success stores 0 rather than the requested
                        // value; 485, 401 and 469 also restart the app.
                        if (response.body().errorCode == 200) {
                            mMessage.arg1 = 0;
                        } else if (response.body().errorCode == 485) {
                            mMessage.arg1 = -96;
                            MainActivity.restartApp(mContext);
                        } else if (response.body().errorCode == 401) {
                            mMessage.arg1 = -3;
                            MainActivity.restartApp(mContext);
                        } else if (response.body().errorCode == 469) {
                            mMessage.arg1 = -27;
                            MainActivity.restartApp(mContext);
                        } else if (response.body().errorCode == 431) {
                            mMessage.arg1 = -13;
                        } else if (response.body().errorCode == 498) {
                            mMessage.arg1 = -25;
                        } else {
                            mMessage.arg1 = -2;
                        }
                    }

                    // Cleared only after arg1 is written, so the waiting loop reads the final
                    // status.
                    mIsWaitingResponse = false;
                }

                @Override
                public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                    String errorMsg = t.getMessage();
                    Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, errorMsg));

                    errorMsg = t.toString();
                    // Exception text such as SocketTimeoutException contains "Timeout" and gives
                    // -7; every other failure gives -2.
                    if (StringUtil.isValid(errorMsg) && errorMsg.contains("Timeout")) {
                        mMessage.arg1 = -7;
                    } else {
                        mMessage.arg1 = -2;
                    }
                    mIsWaitingResponse = false;
                }
            });

            // Polls every millisecond until a callback finishes, so onPostExecute runs with the
            // status already set.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }
        } else {
            mMessage.arg1 = result;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void V) {
        // Any failure, a negative sort type included, records the current time as the settings
        // sync time instead of showing the toast.
        if (mMessage.arg1 >= 0 && mMessage.arg2 >= 0) {
            Toast.makeText(mContext, R.string.Com_Setting_Change_Success, Toast.LENGTH_LONG).show();
        } else {
            // Set setting sync time
            String time = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
            AppPreferenceManager.getInstance().setSettingSyncTime(mContext, StringUtil.filterNull(time));
        }
        // With no Handler the result is only logged.
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }
        Log.i("ZenveTia", String.format(Locale.US, "SetSortingOrderTask onPostExecute: [%d]", mMessage.arg1));
        super.onPostExecute(V);
    }
}
