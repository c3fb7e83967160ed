/*
 * Runs a paged keyword search of public contacts on an AsyncTask thread and reports the outcome to
 * the caller's Handler. doInBackground checks the keyword, refreshes the token or logs in, and
 * enqueues a Retrofit call. It then blocks that thread until one of the callbacks fills the shared
 * mMessage and mReturnCode and clears mIsWaitingResponse. onPostExecute shows a toast for negative
 * codes and always sends mMessage with what set to FIND_SEARCH_FINISH. On success arg1 and arg2
 * hold the server's total count and total pages and obj holds the CardModel list; on failure arg1
 * holds the negative code.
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
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.PublicUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.ContactSimpleInfoDto;
import com.zenvetia.retrofit.results.ContactSimpleInfoDtoPageResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactSearchTask extends AsyncTask<String, Void, Void> {
    /**
     * Value placed in Message.what so the receiving Handler can tell this result apart from other
     * messages.
     */
    public static final int FIND_SEARCH_FINISH = 8100;

    private Handler mHandler;
    private Context mContext;

    /**
     * Built once in the constructor, filled by the callback, and sent once in onPostExecute.
     */
    private Message mMessage;
    /**
     * 0 means success. -100 is the generic failure default, and other negative values pick a toast
     * in onPostExecute.
     */
    private int mReturnCode;

    /**
     * Volatile because the Retrofit callback writes it and the background loop in doInBackground
     * reads it.
     */
    private volatile boolean mIsWaitingResponse = true;

    /**
     * Passed unchanged to the server as the page index; the page size is fixed at 50 in the
     * request.
     */
    private int mIndexPage;

    private ArrayList<CardModel> mSearchContacts;

    public ContactSearchTask(Context c, Handler h, int indexPage) {
        this.mContext = c;
        this.mHandler = h;
        this.mIndexPage = indexPage;

        mMessage = new Message();
        mSearchContacts = new ArrayList<>();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... tag_name) {

        // Preset so the early returns below reach onPostExecute as -100 and show the generic
        // failure toast.
        mReturnCode = -100;
        if(tag_name == null || tag_name.length <= 0 || tag_name[0] == null){
            return null;
        }

        // Null becomes a string and surrounding spaces are removed, so " Lee " is searched as
        // "Lee". A keyword that StringUtil.isValid rejects ends the task with -100.
        String queryContentWithoutOperators = StringUtil.filterNull(tag_name[0]).trim();
        if (!StringUtil.isValid(queryContentWithoutOperators)) {
            return null;
        }

        // A negative result is kept and shown in onPostExecute, which has toasts for -1 and -95;
        // other values fall to its default branch.
        mReturnCode = RestManager.refreshTokenOrLoginInApp(mContext);
        if( mReturnCode < 0){
            return null;
        }

        final String userToken = AppPreferenceManager.getInstance().getUserToken(mContext);
        Log.i("ZenveTia", String.format("keyword: [%s]", queryContentWithoutOperators));

        // Reset after a successful login so the non-negative login result is not mistaken for a
        // search result. The flag is reset before enqueue so the loop below waits for this call.
        mReturnCode = -100;
        mIsWaitingResponse = true;
        // Sends the token, keyword, page index, 50 results per page, sorted by NAME ascending.
        RestClient.getApiSearchNormal().search_public_contact_by_keyword_sorted(
                userToken,
                queryContentWithoutOperators,
                mIndexPage,
                50,
                "NAME",
                "ASC"
        ).enqueue(new Callback<ContactSimpleInfoDtoPageResponseResult>() {
            @Override
            public void onResponse(Call<ContactSimpleInfoDtoPageResponseResult> call, Response<ContactSimpleInfoDtoPageResponseResult> response) {
                String msg;
                if (response.body() == null) {
                    RestManager.logResponseBody(response.errorBody());
                    msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                } else {
                    msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message);
                }
                Log.i("ZenveTia", msg);

                mReturnCode = -100;
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                        mReturnCode = 0;
                        ArrayList<ContactSimpleInfoDto> serverSearchContacts = response.body().data;

                        // Totals are set only when the server reports success, so failed searches
                        // leave arg2 at 0.
                        mMessage.arg1 = response.body().totalCount;
                        mMessage.arg2 = response.body().totalPages;

                        // If data is null the code is still 0, and the handler gets totals with a
                        // null obj.
                        if (serverSearchContacts != null) {
                            mSearchContacts = PublicUtil.convertToCardModel(serverSearchContacts);
                            mMessage.obj = mSearchContacts;
                        }

                    } else {
                        int serverEC = response.body().errorCode;
                        // map the server error code to the client return code
                        switch (serverEC) {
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
                            // ERROR_CODE_ACCOUNT_LOCK, ERROR_CODE_UNAUTHORIZED and
                            // ERROR_CODE_UNBINDING_IP_ADDRESS map to a return code and also restart
                            // the app.
                            case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                // The restart is requested here, before onPostExecute. -96, -3 and
                                // -27 have no case there, so no toast is shown and only the
                                // message is sent.
                                mReturnCode = -96;
                                MainActivity.restartApp(mContext);
                                break;
                            case RestClient.ERROR_CODE_UNAUTHORIZED:
                                mReturnCode = -3;
                                MainActivity.restartApp(mContext);
                                break;
                            case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                mReturnCode = -27;
                                MainActivity.restartApp(mContext);
                                break;
                            default:
                                // Any other server error code gets the same toast as a connection
                                // failure.
                                mReturnCode = -2;
                                break;
                        }
                    }
                } else {
                    // An HTTP failure or a missing body counts as a connection failure.
                    mReturnCode = -2;
                }
                // Cleared last because this volatile write makes every field write above visible
                // to the waiting loop before it exits.
                mIsWaitingResponse = false;
            }

            @Override
            public void onFailure(Call<ContactSimpleInfoDtoPageResponseResult> call, Throwable t) {
                String errorMessage = t.getMessage();
                Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, errorMessage));

                String tString = t.toString();

                // For example, a java.net.SocketTimeoutException has "Timeout" in its toString and
                // gives -7. Both -7 and -2 share one toast.
                if (StringUtil.isValid(tString) && tString.contains("Timeout")) {
                    mReturnCode = -7;
                } else {
                    mReturnCode = -2;
                }

                mIsWaitingResponse = false;
            }
        });

        // Polls every millisecond and returns only after a callback clears the flag.
        while (mIsWaitingResponse) {
            SystemClock.sleep(1);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        // notify outside that search task is finished
        if (mReturnCode < 0) {
            // arg1 now carries the negative code instead of a total count, so the receiver can
            // tell failure by its sign.
            mMessage.arg1 = mReturnCode;

            switch (mReturnCode){
                case -100:
                    Toast.makeText(mContext,R.string.Com_Operate_Failed,Toast.LENGTH_LONG).show();
                    break;
                case -1:
                    Toast.makeText(mContext,R.string.Net_network_error_unavailable,Toast.LENGTH_LONG).show();
                    break;
                case -95:
                    Toast.makeText(mContext,R.string.Tip_AccountTemplate_warning,Toast.LENGTH_LONG).show();
                    break;
                case -7:
                case -2:
                    Toast.makeText(mContext,R.string.Tip_FailToConnectServer_CheckNetwork,Toast.LENGTH_LONG).show();
                    break;
                case -25:
                    Toast.makeText(mContext, R.string.Com_Server_Restoring_Warning, Toast.LENGTH_LONG).show();
                    break;
                case -20:
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.Com_search_engine_initialization),
                            Toast.LENGTH_LONG).show();
                    break;
                case -21:
                    // Each search-engine failure puts a fixed number into the same message: -21
                    // gives 492, -22 gives 493, -24 gives 494 and -23 gives 495.
                    Toast.makeText(mContext,
                            String.format(mContext.getResources().getString(R.string.Com_search_engine_fail), 492),
                            Toast.LENGTH_LONG).show();
                    break;
                case -22:
                    Toast.makeText(mContext,
                            String.format(mContext.getResources().getString(R.string.Com_search_engine_fail), 493),
                            Toast.LENGTH_LONG).show();
                    break;
                case -24:
                    Toast.makeText(mContext,
                            String.format(mContext.getResources().getString(R.string.Com_search_engine_fail), 494),
                            Toast.LENGTH_LONG).show();
                    break;
                case -23:
                    Toast.makeText(mContext,
                            String.format(mContext.getResources().getString(R.string.Com_search_engine_fail), 495),
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }

        // Reached for every outcome, including the early returns, so the caller always gets
        // exactly one finish message.
        mMessage.what = FIND_SEARCH_FINISH;
        mHandler.sendMessage(mMessage);
        super.onPostExecute(result);
    }
}
