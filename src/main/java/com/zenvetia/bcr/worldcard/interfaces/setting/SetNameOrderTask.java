/*
 * Sends the user's chosen name order to the server on a background thread and reports the outcome
 * to a Handler. doInBackground refreshes the login token, maps the requested order to a server
 * string and picks one of two endpoints. It then enqueues the call and waits until the callback
 * has written a status code into the shared Message and cleared the waiting flag. onPostExecute
 * shows a success toast or stamps the settings sync time, then sends that same Message to the
 * Handler. The Message is built once per instance, which fits AsyncTask's rule that an instance
 * executes only once.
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

/**
 * Title: SetNameOrderTask.
 * <p>
 * Description: Set Name Order - East or West
 */
public class SetNameOrderTask extends AsyncTask<Integer, Void, Integer> {
    public static final int WEST_NAME = 0;
    public static final int EAST_NAME = 1;
    public static final int EXECUTE_TASK_DONE = 7001;
    /**
     * Set true before the call is enqueued and cleared by either callback; volatile so the polling
     * loop in doInBackground sees a write made on another thread.
     */
    private volatile boolean mIsWaitingResponse = true;
    private Context mContext;
    private Handler mHandler;
    /**
     * Shared by doInBackground, the callbacks and onPostExecute: arg1 carries the status code
     * until onPostExecute replaces it, and arg2 carries the second parameter.
     */
    private Message mMessage;
    private String mToken;


    public SetNameOrderTask(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ZenveTia", String.format(Locale.US, "SetNameOrderTask onPreExecute: [%s] [%s]", mContext, mHandler));
    }

    @Override
    protected Integer doInBackground(final Integer... params) {
        // Both start at -1, so a call with fewer than two parameters leaves a negative status and
        // onPostExecute takes the failure branch.
        mMessage.arg1 = -1;
        mMessage.arg2 = -1;
        if (params != null && params.length >= 2) {
            mMessage.arg2 = params[1];

            // Check if token is expire.
            int result = RestManager.refreshTokenOrLoginInApp(mContext);
            // A negative result from the refresh is copied straight into arg1 and no request is
            // made.
            if (result >= 0) {
                mToken = AppPreferenceManager.getInstance().getUserToken(mContext);

                // Set order
                Call<MessageResponseResult> call;
                String nameOrder;
                // Any value other than EAST_NAME, unknown ones included, falls back to
                // first-name-first; e.g. params {1, 1} gives "LASTNAME_FIRSTNAME".
                switch (params[0]) {
                    case EAST_NAME:
                        nameOrder = "LASTNAME_FIRSTNAME";
                        break;
                    case WEST_NAME:
                    default:
                        nameOrder = "FIRSTNAME_LASTNAME";
                        break;
                }

                // Get the call object I need.
                mIsWaitingResponse = true;
                // The second parameter chooses the endpoint: exactly 1 targets the Asian setting,
                // and any other value targets the Western one.
                if (params[1] == 1) {
                    call = RestClient.getApiAccountNormalSetting().set_asian_surname_order_setting(mToken, nameOrder);
                } else {
                    call = RestClient.getApiAccountNormalSetting().set_western_surname_order_setting(mToken, nameOrder);
                }

                call.enqueue(new Callback<MessageResponseResult>() {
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

                        // A non-2xx status or an empty body counts as a generic failure (-2),
                        // whatever error code the body might hold.
                        if (!response.isSuccessful() || response.body() == null) {
                            mMessage.arg1 = -2;
                        } else {
                            // Server error codes map to negative status codes, and 485, 401 and
                            // 469 also restart the app. On 200, arg1 becomes the requested order,
                            // so a {1, 1} request ends with arg1 = 1.
                            if (response.body().errorCode == 200) {
                                mMessage.arg1 = params[0];
                            } else if (response.body().errorCode == 485) {
                                mMessage.arg1 = -96;
                                MainActivity.restartApp(mContext);
                            } else if (response.body().errorCode == 401) {
                                mMessage.arg1 = -3;
                                MainActivity.restartApp(mContext);
                            } else if (response.body().errorCode == 485) {
                                // May not enter to here.
                                mMessage.arg1 = -96;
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

                        // Cleared only after arg1 is set, so the waiting loop never reads a status
                        // that is not yet written.
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                        String errorMsg = t.getMessage();
                        Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, errorMsg));

                        errorMsg = t.toString();
                        // t.toString() includes the exception class name, so e.g. a
                        // SocketTimeoutException matches "Timeout" and yields -7.
                        if (StringUtil.isValid(errorMsg) && errorMsg.contains("Timeout")) {
                            mMessage.arg1 = -7;
                        } else {
                            mMessage.arg1 = -2;
                        }
                        mIsWaitingResponse = false;
                    }
                });

                // Blocks the background thread, polling every millisecond, until a callback clears
                // the flag; this keeps onPostExecute from running before the result is known.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            } else {
                mMessage.arg1 = result;
            }
        }
        return params[0];
    }

    @Override
    protected void onPostExecute(Integer result) {
        Log.i("ZenveTia", String.format(Locale.US, "SetNameOrderTask onPostExecute: [%d] [%d]", mMessage.arg1, mMessage.arg2));
        // Success needs both a non-negative status and a supplied second parameter. Any failure
        // instead records the current time as the settings sync time.
        if (mMessage.arg1 >= 0 && mMessage.arg2 >= 0) {
            Toast.makeText(mContext, R.string.Com_Setting_Change_Success, Toast.LENGTH_LONG).show();
        } else {
            // Set setting sync time
            String time = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
            AppPreferenceManager.getInstance().setSettingSyncTime(mContext, StringUtil.filterNull(time));
        }
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            // arg1 is overwritten with the requested order before sending, so the Handler receives
            // the order and arg2 rather than the status code.
            mMessage.arg1 = result;
            mHandler.sendMessage(mMessage);
        }
        super.onPostExecute(result);
    }
}
