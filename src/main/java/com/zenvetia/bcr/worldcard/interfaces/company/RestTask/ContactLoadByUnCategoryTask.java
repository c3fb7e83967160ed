/*
 * Loads one page of an account's shared contacts that belong to no category, then hands the
 * converted cards to a Handler. The caller sets the context, the Handler and the page index
 * through setHandler before execute. The worker refreshes the login and sends one paged request.
 * It then busy-waits until the Retrofit callback has written the outcome into mMessage and cleared
 * mIsWaitingResponse. onPostExecute delivers the Message with what set to EXECUTE_LOAD_DONE.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.RestTask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.PublicUtil;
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

public class ContactLoadByUnCategoryTask extends AsyncTask<String, Integer, Void> {
    /**
     * Cleared as the final step of either callback; being volatile, it also publishes the Message
     * fields written just before.
     */
    private volatile boolean mIsWaitingResponse = true;
    /**
     * Holds the login outcome first, then is reset so it reports only whether the server returned
     * code 200.
     */
    private boolean mIsSuccessResponse = false;
    private Handler mHandler = null;
    private int mIndexPage = 0;
    /**
     * Created once per task object. arg1 is the total count or a negative code, arg2 is the total
     * pages or -1, and obj is the card list.
     */
    private Message mMessage = new Message();
    private Context mContext = null;

    /**
     * Message.what value identifying completion of this uncategorized load.
     */
    public static final int EXECUTE_LOAD_DONE = 8031;

    /**
     * Required before execute; mHandler is used in onPostExecute with no null check.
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
        // Both arguments start at -1, so any path that never reaches a callback still reports
        // failure.
        mMessage.arg1 = -1;
        mMessage.arg2 = -1;
        int resultCode = RestManager.refreshTokenOrLoginInApp(mContext);

        // Only a non-negative refresh code lets the request go ahead; otherwise that code becomes
        // arg1.
        mIsSuccessResponse = resultCode >= 0 ? true : false;
        if (mIsSuccessResponse) {
            // params[0] is the account guid, and an empty string is sent as null.
            String accountGuid = params[0];

            if (accountGuid != null && accountGuid.length() == 0) {
                accountGuid = null;
            }

            // Descending by creation time, 50 per page; pageIndex comes straight from setHandler.
            PageInfo pageInfo = new PageInfo();
            pageInfo.ascendingOrder = false;
            pageInfo.fieldOrderBy = "CREATED_TIME";
            pageInfo.numberPerPage = 50;
            pageInfo.pageIndex = mIndexPage;

            ContactGetByAccountVo vo = new ContactGetByAccountVo();
            vo.accountGuid = accountGuid;
            vo.pageInfo = pageInfo;

            // Reset here so that it no longer reflects the login, only the server response.
            mIsSuccessResponse = false;

            String token = AppPreferenceManager.getInstance().getUserToken(
                    mContext);

            mIsWaitingResponse = true;
            RestClient.getApiPublicContact()
                    .get_contacts_shared_by_account_uncategory(token, vo)
                    .enqueue(
                            new Callback<ContactSimpleInfoDtoPageResponseResult>() {
                                @Override
                                public void onResponse(Call<ContactSimpleInfoDtoPageResponseResult> call, Response<ContactSimpleInfoDtoPageResponseResult> response) {
                                    String msg = "";

                                    if (response.body() == null) {
                                        RestManager.logResponseBody(response.errorBody());
                                        msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), msg);
                                    } else {
                                        msg = response.body().message;
                                        msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, msg);
                                    }

                                    Log.i("ZenveTia", msg);

                                    // An unsuccessful HTTP status or an empty body yields -2
                                    // without looking at any server error code.
                                    if (!response.isSuccessful() || response.body() == null) {
                                        mMessage.arg1 = -2;
                                    } else {
                                        if (response.body().errorCode == 200) {
                                            mIsSuccessResponse = true;

                                            mMessage.arg1 = response.body().totalCount;
                                            mMessage.arg2 = response.body().totalPages;

                                            ArrayList<ContactSimpleInfoDto> list = response.body().data;
                                            if (list != null) {
                                                // Conversion happens on the callback thread, and obj
                                                // is left null when the body has no list.
                                                mMessage.obj = PublicUtil
                                                        .convertToCardModel(list);
                                            }
                                        } else {
                                            // ErrorCodeUtil maps the server code to a client code;
                                            // 401, 485 and 469 additionally restart the app.
                                            mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                            if (response.body().errorCode == 401 || response.body().errorCode == 485 || response.body().errorCode == 469) {
                                                MainActivity.restartApp(mContext);
                                            }
                                        }
                                    }

                                    mIsWaitingResponse = false;
                                }

                                @Override
                                public void onFailure(Call<ContactSimpleInfoDtoPageResponseResult> call, Throwable t) {
                                    String msg = t.getMessage();
                                    msg = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg);
                                    Log.i("ZenveTia", msg);

                                    // All transport failures give -2; no timeout code is separated
                                    // out.
                                    mMessage.arg1 = -2;

                                    mIsWaitingResponse = false;
                                }
                            });

            // Keeps the worker thread alive, sleeping one millisecond per check, until a callback
            // has stored the outcome.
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
        // Makes arg2 -1 on every failure, including a rejected login.
        if (!mIsSuccessResponse) {
            mMessage.arg2 = -1;
        }
        mMessage.what = EXECUTE_LOAD_DONE;
        mHandler.sendMessage(mMessage);
        super.onPostExecute(result);
    }
}
