/*
 * Refreshes the user's token or logs in again in the background and reports the result to a
 * Handler as a FETCH_OAUTH_FINISH message. doInBackground turns the refresh result into a STATUS
 * value, and onPostExecute packs mToken and mEmail into the message's Bundle with that status in
 * arg1.
 */
package com.zenvetia.retrofit.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;

public class OAuthTask extends AsyncTask<Integer, Void, Void> {

  protected int mRequestCode;
  public static final int OAUTH_REQUEST_CODE = 9101;
  public static final int FETCH_OAUTH_FINISH = 9102;
  public static final String TOKEN_NAME = "token_key";
  public static final String ACCOUNT_NAME = "account_key";
  public static final String OLD_ACCOUNT_NAME = "old_account_key";
  protected String mEmail;
  protected String mOldEmail;
  protected String mToken;
  private Activity mActivity;
  /**
   * Starts at SUCCESS, and doInBackground replaces it with SUCCESS or FAILED; no other STATUS
   * value is ever assigned to this private field.
   */
  private int mExceptionStatus = 0;
  private Handler mHandler;

  public static final class STATUS {

    public static final int SUCCESS = 0;
    public static final int FAILED = -1;
    public static final int NOT_PLUS = -2;
    public static final int RETRY = -3;
    public static final int NO_PERMISSION = -4;
  }

  public OAuthTask(Activity activity, Handler handler, String oldAccountName, String accountName,
      int requestCode) {
    mActivity = activity;
    this.mEmail = accountName;
    this.mOldEmail = oldAccountName;
    this.mRequestCode = requestCode;
    LogUtil.writeToLogFile(mActivity,
        "OAuthTask Context=" + mActivity + "\n");
    this.mHandler = handler;
    Log.i("ZenveTia", "OAuthTask usingOAuth2");
  }

  @Override
  protected Void doInBackground(Integer... params) {
    // The token is read before and after the refresh only so the log line can say whether it
    // changed.
    String prev = AppPreferenceManager.getInstance().getUserToken(mActivity);
    // A non-negative refresh result counts as success. It sets the status posted to the handler.
    boolean isSuccess = RestManager.refreshTokenOrLoginInApp(mActivity) >= 0;
    mExceptionStatus = isSuccess ? STATUS.SUCCESS : STATUS.FAILED;
    String now = AppPreferenceManager.getInstance().getUserToken(mActivity);
    // Only log whether the token changed, never the token itself
    Log.i("ZenveTia", "refreshToken: [" + mExceptionStatus + "][" + isSuccess + "][" + !TextUtils.equals(prev, now) + "]");
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    // The Bundle carries mToken and mEmail under TOKEN_NAME and ACCOUNT_NAME; the OLD_ACCOUNT_NAME
    // key is not filled here.
    Bundle data = new Bundle();
    data.putString(TOKEN_NAME, mToken);
    data.putString(ACCOUNT_NAME, mEmail);
    // Message.obtain takes a Message from the shared pool instead of allocating a new one.
    Message msg = Message.obtain();
    msg.what = FETCH_OAUTH_FINISH;
    msg.setData(data);
    msg.arg1 = mExceptionStatus;
    // Without a handler the result is dropped.
    if (mHandler != null) {
      mHandler.sendMessage(msg);
    }
  }
}
