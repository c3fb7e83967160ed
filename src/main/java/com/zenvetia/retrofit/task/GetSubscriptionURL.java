/*
 * Fetches a subscription page URL from the server while a modal spinner is shown, then either
 * opens SubscriptionActivity with that URL or shows a toast with an error text. doInBackground
 * enqueues the Retrofit call and polls a volatile flag that each callback clears as its last step,
 * so the fields the callback set are visible when onPostExecute reads mIsSuccess, mURL and
 * mMessage on the main thread.
 */
package com.zenvetia.retrofit.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.SubscriptionActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetSubscriptionURL extends AsyncTask<String, Void, Void> {

  private int mErrorCode;
  private Context mContext;
  private ProgressDialog mProgressDialog;
  /**
   * Each callback writes false here as its last step; the volatile write makes the other result
   * fields visible to the polling thread.
   */
  private volatile boolean mIsWaitingResponse;
  private boolean mIsRefreshTokenSuccess;
  private String mMessage;
  /**
   * Set true only by a 200 reply; every other path ends in a toast.
   */
  private boolean mIsSuccess = false;
  private String mURL = null;

  public GetSubscriptionURL(Context context) {
    mContext = context;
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
    mErrorCode = 0;
    mIsRefreshTokenSuccess = true;
    // These later assignments are the ones that stand, and mErrorCode keeps -1 only when no
    // successful reply with a body arrives.
    mErrorCode = -1;
    mIsRefreshTokenSuccess = false;
    mIsWaitingResponse = true;
    String token = AppPreferenceManager.getInstance().getUserToken(mContext);
    Call<MessageResponseResult> call = RestClient.getSystem().getSubscriptionURL(token);
    call.enqueue(new Callback<MessageResponseResult>() {

      @Override
      public void onResponse(Call<MessageResponseResult> call,
          Response<MessageResponseResult> response) {

        String strMessage;
        if (response.body() == null) {
          RestManager.logResponseBody(response.errorBody());
          strMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
              response.code(), response.isSuccessful(), "");
        } else {
          String serverMessage = response.body().message;
          strMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(),
              response.isSuccessful(), response.body().errorCode, serverMessage);
        }
        Log.i("ZenveTia", strMessage);

        if (response.isSuccessful() && response.body() != null) {
          // Any successful reply with a body stores the server's own code, and mMessage is filled
          // from it even for 200, although that text is shown only when mIsSuccess is false.
          mErrorCode = response.body().errorCode;
          switch (mErrorCode) {
            case 200:
              mURL = response.body().data;
              mIsSuccess = true;
              mIsRefreshTokenSuccess = true;
              break;
            // These server codes restart the app straight from the callback; since mIsSuccess
            // stays false, the toast is still shown afterwards.
            case 401:
            case 469:
            case 485:
              MainActivity.restartApp(mContext);
              break;
          }
          mMessage = ErrorCodeUtil
              .convertServerCodeToMessage(mContext, mErrorCode);
        } else {
          mErrorCode = -1;
          // With no usable body, the HTTP status code chooses the message instead.
          mMessage = ErrorCodeUtil.queryErrorMessage(mContext, response.code());
        }

        mIsWaitingResponse = false;
      }

      @Override
      public void onFailure(Call<MessageResponseResult> call, Throwable t) {

        Log.d("ZenveTia", "onFailure: [" + t + "] [" + t.getMessage() + "]");
        mErrorCode = -1;
        String error = t.toString();
        // Timeout in the exception text maps to the message for client code -7; any other failure
        // uses -2.
        if (StringUtil.isValid(error) && error.contains("Timeout")) {
          mMessage = ErrorCodeUtil.queryErrorMessage(mContext, -7);
        } else {
          mMessage = ErrorCodeUtil
              .queryErrorMessage(mContext, -2);
        }

        mIsWaitingResponse = false;
      }
    });

    // Polls every millisecond with no limit; only a callback ends the wait.
    while (mIsWaitingResponse) {
      SystemClock.sleep(1);
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    try {
      if (mProgressDialog != null && mProgressDialog.isShowing()) {
        mProgressDialog.dismiss();
      }
    } catch (Exception e) {
      e.getMessage();
    }

    if (mIsSuccess) {

      Intent mIntent = new Intent();
      // 設置意圖的附加數據
      mIntent.putExtra("extra_name_url", mURL);
      mIntent.setClass(mContext, SubscriptionActivity.class);
      mContext.startActivity(mIntent);

    } else {
      Toast.makeText(mContext, mMessage, Toast.LENGTH_SHORT).show();
    }

    super.onPostExecute(result);
  }
}
