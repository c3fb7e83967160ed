/*
 * Asks the server, off the main thread, for the other accounts under the signed-in user and tells
 * a caller's Handler whether any usable one exists. setInit must run before execute, because it
 * supplies the Activity, the Handler and the Message that doInBackground fills; onPreExecute may
 * then show a spinner. doInBackground refreshes the token or logs in, enqueues the Retrofit call,
 * then spins until a callback clears mIsWaitingResponse. onPostExecute posts the Message with what
 * set to EXECUTE_TASK_DONE, arg1 set to mReturnCode and arg2 holding the account verdict, and
 * restarts the app on a few codes.
 */
package com.zenvetia.retrofit.task;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.results.AccountInfoLessListResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetOtherAccountTask extends AsyncTask<Integer, Integer, Void> {
  public static final int EXECUTE_TASK_DONE = 9900;
  private Activity mActivity;
  private Handler mHandler;
  private Message mMessage;
  private ProgressDialog mProgressDialog;
  private String mToken;
  /**
   * Each callback clears this flag as its last step; because it is volatile, that write also makes
   * the callback's earlier writes to mReturnCode and mMessage visible to the polling background
   * thread.
   */
  private volatile boolean mIsWaitingResponse = true;
  /**
   * Stays -1 unless a callback sets it, which is what the handler receives when the token step
   * fails, no API object is available, or the reply is not a successful one with a body.
   */
  private int mReturnCode = -1;
  private boolean mIsShowDialog = false;

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    Log.i("ZenveTia", String.format(Locale.US, "GetOtherAccountTask onPreExecute: [%s] [%s]",
        mActivity, mHandler));
    // The dialog is built at most once per task and only when setInit asked for it; it cannot be
    // cancelled, so it stays up until onPostExecute dismisses it.
    if (mIsShowDialog && mProgressDialog == null) {
      this.mProgressDialog = new ProgressDialog(this.mActivity);
      this.mProgressDialog.setCancelable(false);
      this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      this.mProgressDialog.setMessage(mActivity.getString(R.string.Tip_PleaseWait));
      this.mProgressDialog.show();
    }
  }

  public void setInit(Activity activity, Handler handler, boolean isShowDialog) {
    this.mActivity = activity;
    this.mHandler = handler;
    mMessage = new Message();
    mIsShowDialog = isShowDialog;
  }

  @Override
  protected Void doInBackground(Integer... integers) {
    // A negative result skips the request entirely; onPostExecute later replaces arg1 with
    // mReturnCode, so the handler then sees -1.
    mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mActivity);
    if (mMessage.arg1 < 0) {
      return null;
    }

    mMessage.arg1 = -2;  //set default error code
    // arg2 stays -1 unless a 200 reply carries a non-null data list.
    mMessage.arg2 = -1;
    RestClient.ApiUserAccount apiUserAccount = RestClient.getApiUserAccount();
    if (apiUserAccount != null) {
      mToken = AppPreferenceManager.getInstance().getUserToken(mActivity);
      mIsWaitingResponse = true;
      Call<AccountInfoLessListResponseResult> call = apiUserAccount.get_other_account_list(mToken);
      call.enqueue(new Callback<AccountInfoLessListResponseResult>() {
        @Override
        public void onResponse(Call<AccountInfoLessListResponseResult> call,
            Response<AccountInfoLessListResponseResult> response) {
          String strMessage;
          if (response.body() == null) {
            RestManager.logResponseBody(response.errorBody());
            strMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
                response.code(), response.isSuccessful(), "");
          } else {
            String serverMessage = response.body().message;
            strMessage = String
                .format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(),
                    response.isSuccessful(), response.body().errorCode, serverMessage);
          }
          Log.i("ZenveTia", strMessage);

          if (response.isSuccessful() && response.body() != null) {
            if (response.body().errorCode == 200) {
              mReturnCode = 0;
              ArrayList<AccountInfoLess> data = response.body().data;
              Log.i("ZenveTia", "data=" + data);
              if (data != null) {
                // Counts accounts that are neither RESIGNED nor DELETED and whose subscription
                // status is not TEMPLATE_INVALIDATE. For example, a list with one RESIGNED account
                // and one other whose subscription status is TEMPLATE_INVALIDATE gives nums 0, so
                // arg2 becomes 1; any counted account makes it 0.
                int nums = 0;
                for (AccountInfoLess acountInfo : data) {
                  if (!acountInfo.status.equals("RESIGNED") && !acountInfo.status
                      .equals("DELETED")) {
                    if (!acountInfo.accountSubscriptionStatus
                        .equals("TEMPLATE_INVALIDATE")) {
                      nums += 1;
                    }
                  }

                }
                if (nums == 0)
                  mMessage.arg2 = 1;
                else
                  mMessage.arg2 = 0;
              }
            } else {
              mReturnCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
            }
          } else {
            // This arg1 value never reaches the handler, since onPostExecute overwrites arg1 with
            // mReturnCode.
            mMessage.arg1 = -2;
          }
          mIsWaitingResponse = false;
        }

        @Override
        public void onFailure(Call<AccountInfoLessListResponseResult> call, Throwable t) {
          String message = t.getMessage();
          Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, message));
          String error = t.toString();
          // The exception's string form is searched for the text Timeout; a match gives -7,
          // anything else -2.
          if (StringUtil.isValid(error) && error.contains("Timeout")) {
            mReturnCode = -7;
          } else {
            mReturnCode = -2;
          }
          mIsWaitingResponse = false;
        }
      });

      // There is no time limit: the loop ends only when one of the callbacks clears the flag,
      // checking every millisecond.
      while (mIsWaitingResponse) {
        SystemClock.sleep(1);
      }
    }
    return null;
  }


  @Override
  protected void onPostExecute(Void result) {
    try {
      if (mProgressDialog != null && mProgressDialog.isShowing()) {
        this.mProgressDialog.dismiss();
      }
    } catch (Exception ex) {
      ex.getMessage();
    }

    if (mHandler != null) {
      mMessage.what = EXECUTE_TASK_DONE;
      // This overwrites whatever arg1 held, so the handler reads the outcome from mReturnCode and
      // the account verdict from arg2.
      mMessage.arg1 = mReturnCode;
      mHandler.sendMessage(mMessage);
    }

    // These client codes cause an app restart after the handler has already been sent the message.
    if (mReturnCode == -3 || mReturnCode == -96 || mReturnCode == -27) {
      MainActivity.restartApp(mActivity);
    }

    Log.i("ZenveTia",
        String.format(Locale.US, "GetOtherAccountTask onPostExecute: [%d] [%d]", mMessage.arg1,
            mMessage.arg2));
    super.onPostExecute(result);
  }

}
