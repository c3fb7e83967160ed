/*
 * Loads one page of contacts shared under a category of an owner account, then passes the
 * converted cards to a Handler. setHandler supplies the context, the Handler and the page index,
 * and must be called before execute. The worker thread refreshes the login, sends one paged
 * request, and spins until the Retrofit callback clears mIsWaitingResponse. The callback fills
 * mMessage, and onPostExecute sends it with what set to EXECUTE_LOAD_DONE.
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
import com.zenvetia.retrofit.models.ContactGetByCategoryAndOwnerVo;
import com.zenvetia.retrofit.models.ContactSimpleInfoDto;
import com.zenvetia.retrofit.models.PageInfo;
import com.zenvetia.retrofit.results.ContactSimpleInfoDtoPageResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactLoadByCategoryTask extends AsyncTask<String, Integer, Void> {
    /**
     * Volatile so that the polling worker sees the callback clear it, along with the fields the
     * callback wrote before clearing it.
     */
    private volatile boolean mIsWaitingResponse = true;
    /**
     * After the request it is true only when the server answered with code 200; onPostExecute uses
     * it to decide whether to force arg2 to -1.
     */
    private boolean mIsSuccessResponse = false;
    private Handler mHandler = null;
    private int mIndexPage = 0;
    /**
     * On success arg1 carries totalCount, arg2 totalPages and obj the converted cards. On failure
     * arg1 carries a negative code and arg2 is -1.
     */
    private Message mMessage = new Message();
    private Context mContext = null;

    public static final int EXECUTE_LOAD_DONE = 8021;

    /**
     * Must be called before execute; onPostExecute sends to mHandler without checking it for null.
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
        mMessage.arg1 = -1;
        mMessage.arg2 = -1;
        int resultCode = RestManager.refreshTokenOrLoginInApp(mContext);

        // A negative refresh code skips the request and is passed to the caller unchanged in arg1.
        mIsSuccessResponse = resultCode >= 0 ? true : false;
        if (mIsSuccessResponse) {
            // params must hold the owner account guid first and the category guid second.
            String ownerAccountGuid = params[0];
            String categoryGuid = params[1];
            // An empty category guid is sent as null; a null guid stays null.
            if (categoryGuid != null && categoryGuid.length() == 0) {
                categoryGuid = null;
            }
            // Newest first by creation time, 50 contacts per page, with the page chosen by
            // setHandler.
            PageInfo pageInfo = new PageInfo();
            pageInfo.ascendingOrder = false;
            pageInfo.fieldOrderBy = "CREATED_TIME";
            pageInfo.numberPerPage = 50;
            pageInfo.pageIndex = mIndexPage;

            ContactGetByCategoryAndOwnerVo vo = new ContactGetByCategoryAndOwnerVo();
            vo.categoryOwnerAccountGuid = ownerAccountGuid;
            vo.categoryGuid = categoryGuid;
            vo.pageInfo = pageInfo;

            // Reused after the login check; from here on it becomes true only on a code 200
            // response.
            mIsSuccessResponse = false;

            String token = AppPreferenceManager.getInstance().getUserToken(
                    mContext);

            mIsWaitingResponse = true;

            RestClient.getApiPublicContact()
                    .get_contacts_shared_by_category(token, vo)
                    .enqueue(new Callback<ContactSimpleInfoDtoPageResponseResult>() {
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

                            if (!response.isSuccessful() || response.body() == null) {
                                mMessage.arg1 = -2;
                            } else {
                                if (response.body().errorCode == 200) {
                                    mIsSuccessResponse = true;

                                    mMessage.arg1 = response.body().totalCount;
                                    mMessage.arg2 = response.body().totalPages;

                                    ArrayList<ContactSimpleInfoDto> list = response.body().data;
                                    if (list != null) {
                                        // obj stays null when the body has no data list, even
                                        // though the request succeeded.
                                        mMessage.obj = PublicUtil.convertToCardModel(list);
                                    }
                                } else {
                                    // Non-200 server codes are translated by ErrorCodeUtil; 401,
                                    // 485 and 469 also restart the app.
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

                            // Every transport failure, timeouts included, is reported as -2.
                            mMessage.arg1 = -2;

                            mIsWaitingResponse = false;
                        }
                    });

            // Blocks the worker thread, polling each millisecond, until either callback has stored
            // its result.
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
        // Covers every failure path, including a failed login, so a receiver can check arg2 to
        // tell a page result from an error.
        if (!mIsSuccessResponse) {
            mMessage.arg2 = -1;
        }
        mMessage.what = EXECUTE_LOAD_DONE;
        mHandler.sendMessage(mMessage);
        super.onPostExecute(result);
    }

}
