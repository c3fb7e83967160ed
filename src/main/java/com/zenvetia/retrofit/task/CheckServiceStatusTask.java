/*
 * Runs only the token refresh or in-app login off the main thread behind a spinner, then reports
 * the outcome to a Handler. The result code goes back as arg1 and the caller's mode as arg2 of an
 * EXECUTE_TASK_DONE message, so one handler can tell which action asked for the check. A failed
 * refresh also shows a toast before the message is sent.
 */
package com.zenvetia.retrofit.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;

public class CheckServiceStatusTask extends AsyncTask<String, Void, Void> {

    /**
     * Value used for Message.what, letting a handler tell this task's reply from other messages.
     */
    public static final int EXECUTE_TASK_DONE = 8290;
    private Context mContext;
    private Handler mHandler;
    private int mMode;
    private ProgressDialog mProgressDialog;
    private String mMessage;
    private int mErrorCode;
    private boolean mIsRefreshTokenSuccess = false;
    private boolean mIsWaitingResponse;

    public CheckServiceStatusTask(Context context, Handler handler, int Mode) {
        mContext = context;
        mHandler = handler;
        mMode = Mode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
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
        // Only this flag and mErrorCode carry the result to onPostExecute, and zero or above
        // counts as success.
        mIsRefreshTokenSuccess = (mErrorCode >= 0);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (!mIsRefreshTokenSuccess) {
            // Fail to refresh token
            mMessage = ErrorCodeUtil.queryErrorMessage(mContext, mErrorCode);
            Toast.makeText(mContext, mMessage, Toast.LENGTH_SHORT).show();
        }

        // The message is sent even when the refresh failed, so the handler must check arg1, where
        // a negative value means failure.
        if (mHandler != null) {
            Message m = new Message();
            m.what = EXECUTE_TASK_DONE;
            m.arg1 = mErrorCode;
            m.arg2 = mMode;
            mHandler.sendMessage(m);
        }
        super.onPostExecute(aVoid);
    }
}
