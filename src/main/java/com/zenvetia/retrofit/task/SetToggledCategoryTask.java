/*
 * Turns the toggled state of a set of categories on or off on the server, shows a blocking spinner
 * while it runs and reports the outcome to a Handler. onPreExecute shows the dialog on the main
 * thread. doInBackground records the requested state in arg2, refreshes the token or logs in,
 * builds a CategoryToggleUsualVo with every GUID and one setAsToggled flag, enqueues the call and
 * polls a volatile flag until a Retrofit callback clears it. onPostExecute dismisses the dialog
 * and sends the Message tagged 8211. arg1 is 0 on success and negative otherwise, and for unlisted
 * server errors it holds a converted client code.
 */
package com.zenvetia.retrofit.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.CategoryToggleUsualVo;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetToggledCategoryTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;
    private Handler mHandler;
    /**
     * Created in onPreExecute and dismissed in onPostExecute; setCancelable(false) keeps the user
     * from closing it while the request runs.
     */
    private ProgressDialog mProgressDialog;
    private Message mMessage;

    private ArrayList<String> mToggledCategories;
    /**
     * The requested toggle state, sent to the server as setAsToggled and echoed to the handler in
     * arg2.
     */
    private boolean mIsToggled = false;

    public static final int EXECUTE_TASK_DONE = 8211;
    private volatile boolean mIsWaitingResponse = false;

    public SetToggledCategoryTask(Context context, Handler handler, ArrayList<String> categories,
                                  boolean isToggle) {
        mContext = context;
        mHandler = handler;
        mToggledCategories = categories;
        mMessage = new Message();
        mIsToggled = isToggle;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Log.i("ZenveTia", String.format(Locale.US, "SetToggledCategoryTask onPreExecute: [%s] [%s]"
                , mContext, mHandler));
        // onPreExecute runs on the main thread, so the dialog can be built and shown here; the
        // null check stops a second dialog from being created.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mContext.getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Tell the handler which toggle state was requested
        mMessage.arg2 = mIsToggled ? 1 : 0;

        mMessage.obj = null;
        // A negative refresh or login code ends the task with that code in arg1 and its looked-up
        // message in obj, before any request is built.
        mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mContext);
        if (mMessage.arg1 < 0) {
            mMessage.obj = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
            return null;
        }

        // Submit a toggled category list
        CategoryToggleUsualVo pro = new CategoryToggleUsualVo();
        // Copies every GUID in order into the request list; categories must be non-null, and an
        // empty list sends a request with no GUIDs.
        for (String categoryGuid : mToggledCategories) {
            pro.list.add(categoryGuid);
        }
        // One flag covers every GUID in the list, so all of them are toggled on or all of them are
        // toggled off.
        pro.setAsToggled = mIsToggled;

        // Assume failure until the response callback reports success
        mMessage.arg1 = -1;
        // Raised before enqueue so the polling loop cannot pass before a callback has run.
        mIsWaitingResponse = true;

        String token = AppPreferenceManager.getInstance().getUserToken(mContext);
        Call<MessageResponseResult> callObject = RestClient.getApiMultiLayerCategory().toggle_categories(
                token, pro);
        callObject.enqueue(new Callback<MessageResponseResult>() {
            @Override
            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {

                String msg;
                // A missing body is only logged; arg1 stays -1 and obj stays null.
                if (response.body() == null) {
                    RestManager.logResponseBody(response.errorBody());
                    msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]"
                            , response.code(), response.isSuccessful(), "");
                }
                else {
                    msg = response.body().message;
                    msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]"
                            , response.code(), response.isSuccessful(), response.body().errorCode, msg);
                }
                Log.i("ZenveTia", msg);
                LogUtil.writeToLogFile(mContext, msg + "\n");

                if (response.isSuccessful() && response.body() != null) {
                    switch (response.body().errorCode) {
                        case RestClient.ERROR_CODE_IS_SUCCESSFUL:
                            mMessage.arg1 = 0;
                            break;
                        case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
                            mMessage.obj = mContext.getString(R.string.Tip_set_toggled_category_failed);
                            break;
                        default:
                            // Unlike the rename and order tasks, unlisted server codes are turned
                            // into a client code here instead of staying -1. ERROR_CODE_RESOURCE_NOT_FOUND still leaves -1.
                            mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                            // obj is derived from the same server code as arg1, so both fields
                            // describe the same failure.
                            mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, response.body().errorCode);

                            switch (response.body().errorCode) {
                                // These three codes also restart the app from within the callback,
                                // and the result message is still delivered afterwards.
                                case RestClient.ERROR_CODE_UNAUTHORIZED:
                                case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                    MainActivity.restartApp(mContext);
                                    break;
                            }
                            break;
                    }
                }
                mIsWaitingResponse = false;
            }

            @Override
            public void onFailure(Call<MessageResponseResult> call, Throwable t) {

                String msg = "onFailure: [" + t + "] [" + t.getMessage() + "]";
                Log.i("ZenveTia", msg);
                LogUtil.writeToLogFile(mContext, msg + "\n");

                // A transport failure leaves arg1 at -1 and sets only the network hint.
                mMessage.obj = mContext.getString(R.string.Tip_FailToConnectServer_CheckNetwork);

                mIsWaitingResponse = false;
            }
        });

        // Blocks the background thread in 1 ms sleeps until onResponse or onFailure clears the
        // flag.
        while (mIsWaitingResponse) {
            SystemClock.sleep(1);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        // The isShowing check skips a dialog that is already gone, and the dialog is closed before
        // the result message is sent.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // The handler identifies this result by what 8211 and reads the success code from arg1 and
        // the requested state from arg2.
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }

        Log.i("ZenveTia", String.format(Locale.US, "SetToggledCategoryTask onPostExecute: [%d] [%s]"
                , mMessage.arg1, mMessage.obj));

        super.onPostExecute(aVoid);
    }
}
