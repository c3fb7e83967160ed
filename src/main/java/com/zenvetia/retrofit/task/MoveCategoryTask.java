/*
 * Asks the server to move one category under another and hands the outcome to a Handler as a
 * Message built in the constructor. doInBackground refreshes the token or logs in, enqueues the
 * move request, and polls a volatile flag until a callback clears it. arg1 carries the status, and
 * obj carries a display string or the reply's data. Replies and failures go both to Logcat and to
 * a log file through LogUtil. onPostExecute only sets what to EXECUTE_TASK_DONE and sends, so arg1
 * arrives exactly as doInBackground left it.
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
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MoveCategoryTask extends AsyncTask<Void, Void, Void> {

  public static final int EXECUTE_TASK_DONE = 8208;
  private Handler mHandler;
  private Context mContext;
  /**
   * Both threads fill this: the background thread sets the defaults and the callbacks set the
   * outcome.
   */
  private Message mMessage;
  private String mMovedCategoryGUID; /** move GUID **/
  private String mTargetCategoryGUID; /** move to GUID **/
  private String mOwnerCategoryGUID;
  /**
   * Each callback clears this as its last step, so the volatile write makes arg1 and obj visible
   * to the polling thread.
   */
  private volatile boolean mIsWaitingResponse = false;

  public MoveCategoryTask(Context context, Handler handler, String movedCategoryGUID, String targetCategoryGUID, String OwnerCategoryGUID){
    mContext = context;
    mHandler = handler;
    mTargetCategoryGUID = targetCategoryGUID;
    mMovedCategoryGUID = movedCategoryGUID;
    mOwnerCategoryGUID = OwnerCategoryGUID;
    mMessage = new Message();
  }

  @Override
  protected void onPreExecute(){
    super.onPreExecute();
    Log.i("ZenveTia", String.format(Locale.US, "GetCategoryListTask onPreExecute: [%s] [%s]",
        mContext, mHandler));
  }

  @Override
  protected Void doInBackground(Void... voids){
    // Clearing obj first means a reply that is not successful or has no body reaches the handler
    // with obj null.
    mMessage.obj = null;
    mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mContext);
    if (mMessage.arg1 < 0) {
      // On a negative token result, obj gets the matching error text and arg1 keeps that negative
      // code, which onPostExecute sends unchanged.
      mMessage.obj = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
      return null;
    }

    // This -1 remains for unlisted server codes, non-2xx replies, empty bodies and network
    // failures. Only the ERROR_CODE_IS_SUCCESSFUL, ERROR_CODE_RESOURCE_NOT_FOUND,
    // ERROR_CODE_CATEGORY_MOVE_EXIST and ERROR_CODE_REACHED_MAX_COUNT_CATEGORY cases overwrite it.
    mMessage.arg1 = -1;
    mIsWaitingResponse = true;
    String token = AppPreferenceManager.getInstance().getUserToken(mContext);

    // The request passes the moved, target and owner GUIDs exactly as the constructor received
    // them.
    RestClient.getApiMultiLayerCategory().move(token, mMovedCategoryGUID, mTargetCategoryGUID,
        mOwnerCategoryGUID).enqueue(new Callback<MessageResponseResult>() {

      @Override
      public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response){
        String strMessage;
        if (response.body() == null) {
          RestManager.logResponseBody(response.errorBody());
          strMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
              response.code(), response.isSuccessful(), "");
        } else {
          String serverMessage = response.body().message;
          strMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
              response.code(), response.isSuccessful(), response.body().errorCode, serverMessage);
        }
        Log.i("ZenveTia", strMessage);
        LogUtil.writeToLogFile(mContext, strMessage + "\n");

        // A reply that fails this test sets nothing, so the handler gets arg1 -1 and obj null.
        if (response.isSuccessful() && response.body() != null) {
          switch(response.body().errorCode){
            case RestClient.ERROR_CODE_IS_SUCCESSFUL:
              mMessage.arg1 = 0;
              // On success obj carries the server's data field rather than a display string.
              mMessage.obj = response.body().data;
              break;
            // The three known rejections all set arg1 to -2 and differ only in the message text.
            case RestClient.ERROR_CODE_RESOURCE_NOT_FOUND:
              mMessage.arg1 = -2;
              mMessage.obj = mContext.getString(R.string.Tip_category_move_not_found_failed);
              break;
            case RestClient.ERROR_CODE_CATEGORY_MOVE_EXIST:
              mMessage.arg1 = -2;
              mMessage.obj = mContext.getString(R.string.Tip_DuplicatedCategoryName);
              break;
            case RestClient.ERROR_CODE_REACHED_MAX_COUNT_CATEGORY:
              mMessage.arg1 = -2;
              mMessage.obj = mContext.getString(R.string.Tip_category_hierarchy_invalid);
              break;
            // Unlisted codes keep arg1 -1 with a generic message. ERROR_CODE_UNAUTHORIZED,
            // ERROR_CODE_UNBINDING_IP_ADDRESS and ERROR_CODE_ACCOUNT_LOCK also restart the app.
            default:
              mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, response.body().errorCode);
              switch (response.body().errorCode){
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
      public void onFailure(Call<MessageResponseResult> call, Throwable t){
        String strMessage = "onFailure: [" + t + "] [" + t.getMessage() + "]";
        Log.i("ZenveTia", strMessage);
        LogUtil.writeToLogFile(mContext, strMessage + "\n");
        // arg1 stays at the -1 default; only obj changes, to a check-the-network message.
        mMessage.obj = mContext.getString(R.string.Tip_FailToConnectServer_CheckNetwork);
        mIsWaitingResponse = false;

      }
    });

    // No time limit: the wait ends only when a callback clears the flag, checked every
    // millisecond.
    while (mIsWaitingResponse){
      SystemClock.sleep(1);
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid){
    // Without a handler the outcome is only logged.
    if(mHandler != null){
      mMessage.what = EXECUTE_TASK_DONE;
      mHandler.sendMessage(mMessage);
    }

    Log.i("ZenveTia", String.format(Locale.US, "GetCategoryListTask onPostExecute: [%d] [%s]", mMessage.arg1, mMessage.obj));
    super.onPostExecute(aVoid);
  }
}
