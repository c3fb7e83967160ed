/*
 * Loads one page of the contacts shared by an account and sends the converted cards to a Handler.
 * setHandler must supply the context, Handler and page index before execute. On the worker thread
 * the login is refreshed, a paged request is enqueued, and the thread polls until the Retrofit
 * callback clears mIsWaitingResponse. The callback maps server error codes to client codes
 * directly, rather than through ErrorCodeUtil, and can show a toast. onPostExecute sends mMessage
 * with what set to EXECUTE_LOAD_DONE.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.RestTask;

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
import com.zenvetia.bcr.worldcard.utilities.PublicUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.ContactGetByAccountVo;
import com.zenvetia.retrofit.models.ContactSimpleInfoDto;
import com.zenvetia.retrofit.models.PageInfo;
import com.zenvetia.retrofit.results.ContactSimpleInfoDtoPageResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactLoadTask extends AsyncTask<String, Integer, Void> {
    /**
     * Written false last by each callback; volatile, so the polling worker sees both the change
     * and the Message fields set before it.
     */
    private volatile boolean mIsWaitingResponse = true;
    /**
     * Reused for two meanings in turn: first the login outcome, then whether the response carried
     * code 200.
     */
    private boolean mIsSuccessResponse = false;
    private Handler mHandler = null;
    private int mIndexPage = 0;
    /**
     * arg1 ends as the total count or a negative code, arg2 as the total pages or -1, and obj as
     * the card list or null.
     */
    private Message mMessage = new Message();
    private Context mContext = null;

    /**
     * Message.what value that identifies completion of this account load.
     */
    public static final int EXECUTE_LOAD_DONE = 8011;

    /**
     * Must run before execute, because onPostExecute sends to mHandler without a null check.
     */
    public void setHandler(Context context, Handler handler, int indexPage) {
        mContext = context;
        mHandler = handler;
        mIndexPage = indexPage;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
        // Both start at -1, so every path that never reaches a callback still reports failure.
        mMessage.arg1 = -1;
        mMessage.arg2 = -1;

        int resultCode = RestManager.refreshTokenOrLoginInApp(mContext);

        // A negative refresh code skips the request and is returned as arg1.
        mIsSuccessResponse = resultCode >= 0 ? true : false;
        if (mIsSuccessResponse) {
            // params[0] is the account guid, and an empty string is sent as null.
            String accountGuid = params[0];

            if (accountGuid != null && accountGuid.length() == 0) {
                accountGuid = null;
            }

            // Newest contacts first by creation time, 50 per page, with the page index taken from
            // setHandler.
            PageInfo pageInfo = new PageInfo();
            pageInfo.ascendingOrder = false;
            pageInfo.fieldOrderBy = "CREATED_TIME";
            pageInfo.numberPerPage = 50;
            pageInfo.pageIndex = mIndexPage;

            ContactGetByAccountVo vo = new ContactGetByAccountVo();
            vo.accountGuid = accountGuid;
            vo.pageInfo = pageInfo;

            // From here on it reports only the server outcome, not the login.
            mIsSuccessResponse = false;

            String token = AppPreferenceManager.getInstance().getUserToken(
                    mContext);

            mIsWaitingResponse = true;
            RestClient
                    .getApiPublicContact()
                    .querySharedContactsByAccount(token, vo)
                    .enqueue(
                            new Callback<ContactSimpleInfoDtoPageResponseResult>() {
                                @Override
                                public void onResponse(
                                        Call<ContactSimpleInfoDtoPageResponseResult> call,
                                        Response<ContactSimpleInfoDtoPageResponseResult> response) {
                                    String msg = "";

                                    if (response.body() == null) {
                                        RestManager
                                                .logResponseBody(response.errorBody());
                                        msg = String
                                                .format(Locale.US,
                                                        "onResponse: [%d] [%s] [null] [%s]",
                                                        response.code(),
                                                        response.isSuccessful(),
                                                        msg);
                                    } else {
                                        msg = response.body().message;
                                        msg = String
                                                .format(Locale.US,
                                                        "onResponse: [%d] [%s] [%d] [%s]",
                                                        response.code(),
                                                        response.isSuccessful(),
                                                        response.body().errorCode,
                                                        msg);
                                    }

                                    Log.i("ZenveTia", msg);

                                    // A failed HTTP status or a missing body both give -2 before
                                    // any server error code is examined.
                                    if (!response.isSuccessful()
                                            || response.body() == null) {
                                        mMessage.arg1 = -2;
                                    } else {
                                        if (response.body().errorCode == 200) {
                                            mIsSuccessResponse = true;

                                            // Server totals are passed through unchanged; this
                                            // class does not compute them.
                                            mMessage.arg1 = response.body().totalCount;
                                            mMessage.arg2 = response.body().totalPages;

                                            ArrayList<ContactSimpleInfoDto> list = response
                                                    .body().data;
                                            // A 200 response with no data list still counts as
                                            // success, but obj stays null.
                                            if (list != null) {
                                                mMessage.obj = PublicUtil
                                                        .convertToCardModel(list);
                                            }
                                        } else {
                                            // 401 gives -3, 469 gives -27 and 485 gives -96, and
                                            // all three restart the app. 498 gives -25 plus a
                                            // toast. Any other code gives -100.
                                            if (response.body().errorCode == 401) {
                                                mMessage.arg1 = -3;
                                                MainActivity
                                                        .restartApp(mContext);
                                            } else {
                                                if (response.body().errorCode == 469) {
                                                    mMessage.arg1 = -27;
                                                    MainActivity
                                                            .restartApp(mContext);
                                                } else if (response.body().errorCode == 485) {
                                                    mMessage.arg1 = -96;
                                                    MainActivity
                                                            .restartApp(mContext);
                                                } else if (response.body().errorCode == 498) {
                                                    mMessage.arg1 = -25;
                                                    // The toast is shown from inside the callback, which
                                                    // needs a thread with a Looper; Retrofit on Android
                                                    // delivers callbacks on the main thread by default.
                                                    Toast.makeText(
                                                            mContext,
                                                            R.string.Com_Server_Restoring_Warning,
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                } else {
                                                    mMessage.arg1 = -100;
                                                }
                                            }
                                        }
                                    }

                                    mIsWaitingResponse = false;
                                }

                                @Override
                                public void onFailure(
                                        Call<ContactSimpleInfoDtoPageResponseResult> call,
                                        Throwable t) {
                                    String msg = t.getMessage();
                                    msg = String.format(Locale.US,
                                            "onFailure: [%s] [%s]", t, msg);
                                    Log.i("ZenveTia", msg);

                                    String errMsg = t.toString();
                                    // A throwable whose toString contains "Timeout" becomes -7;
                                    // anything else becomes -2.
                                    if(StringUtil.isValid(errMsg) && errMsg.contains("Timeout")) {
                                        mMessage.arg1 = -7;
                                    } else {
                                        mMessage.arg1 = -2;
                                    }

                                    // Cleared only after arg1 is set, so the worker resumes with
                                    // the code already stored.
                                    mIsWaitingResponse = false;
                                }
                            });

            // Blocks the worker thread, sleeping one millisecond per check, until either callback
            // has finished.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }

        } else {
            mMessage.arg1 = resultCode;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Forces arg2 to -1 on every failure path, including a rejected login, so only successful
        // loads carry a page count.
        if (!mIsSuccessResponse) {
            mMessage.arg2 = -1;
        }
        mMessage.what = EXECUTE_LOAD_DONE;
        mHandler.sendMessage(mMessage);
        super.onPostExecute(result);
    }

}
