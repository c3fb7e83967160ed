/*
 * Runs an advanced contact search on a background thread and reports the result to a Handler.
 * doInBackground refreshes the token or logs in, enqueues the Retrofit call, and then polls a
 * volatile flag every millisecond until a callback clears it. As a result, the callback's writes
 * to the code, message and contact list are finished before the method goes on. onPostExecute
 * sends one Message with what = FIND_SEARCH_FINISH. On success, arg1 and arg2 hold totalCount and
 * totalPages and obj holds the converted CardModel list. On failure, arg1 is replaced by the
 * negative code and a toast is shown.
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
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.PublicUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.AdvancedSearchVo;
import com.zenvetia.retrofit.models.ContactSimpleInfoDto;
import com.zenvetia.retrofit.results.ContactSimpleInfoDtoPageResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactAdvancedSearchTask extends AsyncTask<AdvancedSearchVo, Void, Void> {
    private Context mContext;
    /**
     * Written on Retrofit's callback thread and read in the polling loop; volatile makes the
     * clearing visible there.
     */
    private volatile boolean mIsWaitingResponse = true;
    private ArrayList<CardModel> mSearchContacts;
    private Message mMessage;
    private Handler mHandler;
    /**
     * 0 means success; negative values are client error codes, with -2 as the generic failure.
     */
    private int mReturnCode;
    public static final int FIND_SEARCH_FINISH = 8101;

    public ContactAdvancedSearchTask(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        mMessage = new Message();
        mSearchContacts = new ArrayList<>();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(AdvancedSearchVo... params) {
        // A missing or null search object leaves -2 and makes no network call; obj is still set to
        // the empty list.
        mReturnCode = -2;
        if (params != null && params.length > 0 && params[0] != null) {
            // A negative result from the login step skips the search and becomes the code that is
            // reported.
            mReturnCode = RestManager.refreshTokenOrLoginInApp(mContext);
            if (mReturnCode >= 0) {
                AppPreferenceManager appPref = AppPreferenceManager.getInstance();
                String token = appPref.getUserToken(mContext);
                // Reset to -2, so that an unsuccessful or bodiless response ends as a generic
                // failure.
                mReturnCode = -2;
                mIsWaitingResponse = true;
                Call<ContactSimpleInfoDtoPageResponseResult> call = RestClient.getApiSearchNormal().advanced_search_contact(token, params[0]);
                call.enqueue(new Callback<ContactSimpleInfoDtoPageResponseResult>() {
                    @Override
                    public void onResponse(Call<ContactSimpleInfoDtoPageResponseResult> call, Response<ContactSimpleInfoDtoPageResponseResult> response) {
                        String logInfo = "";
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            logInfo = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                        } else {
                            String msg = response.body().message;
                            logInfo = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, msg);
                        }

                        Log.i("ZenveTia", logInfo);

                        if (response.isSuccessful() && response.body() != null) {
                            // Server codes map to negative client codes, and any code not listed
                            // gives -2. For ERROR_CODE_UNAUTHORIZED, ERROR_CODE_ACCOUNT_LOCK and
                            // ERROR_CODE_UNBINDING_IP_ADDRESS the app is also restarted from inside
                            // the callback.
                            switch (response.body().errorCode) {
                                case RestClient.ERROR_CODE_IS_SUCCESSFUL:
                                    mReturnCode = 0;
                                    ArrayList<ContactSimpleInfoDto> contactSimpleInfoDtos = response.body().data;
                                    // A real total can be 0 but never negative, so a negative arg1
                                    // marks failure, because onPostExecute overwrites it then.
                                    mMessage.arg1 = response.body().totalCount;
                                    mMessage.arg2 = response.body().totalPages;
                                    if (contactSimpleInfoDtos != null) {
                                        // When data is null, the empty list from the constructor
                                        // stays, so obj is not null in that case.
                                        mSearchContacts = PublicUtil.convertToCardModel(contactSimpleInfoDtos);
                                    }
                                    break;
                                case RestClient.ERROR_CODE_UNAUTHORIZED:
                                    mReturnCode = -3;
                                    MainActivity.restartApp(mContext);
                                    break;
                                case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                    mReturnCode = -96;
                                    MainActivity.restartApp(mContext);
                                    break;
                                case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                    mReturnCode = -27;
                                    MainActivity.restartApp(mContext);
                                    break;
                                case RestClient.ERROR_CODE_SEARCH_ENGINE_INITIALIZATION:
                                    mReturnCode = -20;
                                    break;
                                case RestClient.ERROR_CODE_SEARCH_ENGINE_NOT_RUNNING:
                                    mReturnCode = -21;
                                    break;
                                case RestClient.ERROR_CODE_SEARCH_ENGINE_INDEXING_MISSING:
                                    mReturnCode = -22;
                                    break;
                                case RestClient.ERROR_CODE_SEARCH_ENGINE_UNKNOW_EXCEPTION:
                                    mReturnCode = -24;
                                    break;
                                case RestClient.ERROR_CODE_SEARCH_ENGINE_INSUFFICIENT_DISK_SPACE:
                                    mReturnCode = -23;
                                    break;
                                case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                    mReturnCode = -25;
                                    break;
                                default:
                                    mReturnCode = -2;
                                    break;
                            }
                        }

                        // Cleared last, so the polling loop cannot resume before the fields above
                        // are written.
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<ContactSimpleInfoDtoPageResponseResult> call, Throwable t) {
                        String msg = t.getMessage();
                        Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, msg));
                        mReturnCode = -2;
                        mIsWaitingResponse = false;
                    }
                });

                // There is no timeout here; the loop ends only when Retrofit calls onResponse or
                // onFailure.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1L);
                }
            }
        }

        mMessage.obj = mSearchContacts;
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // ErrorCodeUtil turns the code into the toast text; success codes show no toast.
        if (mReturnCode < 0) {
            mMessage.arg1 = mReturnCode;

            String error = ErrorCodeUtil.queryErrorMessage(mContext, mReturnCode);
            Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
        }

        mMessage.what = FIND_SEARCH_FINISH;
        // The constructor's handler is used without a check, so it must not be null.
        mHandler.sendMessage(mMessage);

        super.onPostExecute(aVoid);
    }
}
