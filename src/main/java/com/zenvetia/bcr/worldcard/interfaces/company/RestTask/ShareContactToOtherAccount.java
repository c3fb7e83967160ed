/*
 * Shares the contacts checked in CompanySelectingActivity with a list of accounts, then sends the
 * recipients a notice naming those contacts. The activity given to setInit must be a
 * CompanySelectingActivity, because its check flags are read, and setInit must run before execute,
 * because it creates mMessage. doInBackground refreshes the token and then posts the contact guids
 * in chunks of 100. Each Retrofit call is enqueued and polled until its callback writes the result
 * code into mMessage.arg1 and moves the shared chunk index. Only if every chunk succeeds is one
 * notice request sent, and onPostExecute forwards the final message to the handler without any UI
 * of its own.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.RestTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.CompanySelectingActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.models.ContactShareAccountVo;
import com.zenvetia.retrofit.models.NoticeSendVo;
import com.zenvetia.retrofit.results.MessageResponseResult;
import com.zenvetia.retrofit.results.SharedContactsResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShareContactToOtherAccount extends AsyncTask<ArrayList<AccountInfoLess>, Integer, Void> {
    /**
     * Value put in Message.what so the handler can recognise this task's completion.
     */
    public static final int EXECUTE_TASK_DONE = 0x2009;

    private Activity mActivity = null;
    private Handler mHandler = null;
    /**
     * Volatile because each callback clears it on the callback thread while the polling loops read
     * it on the background thread.
     */
    private volatile boolean mIsWaitingResponse = true;
    private Message mMessage;
    private int mIndexOfContactGuidList = 0;
    /**
     * Exclusive end of the chunk in flight, set before the call so onResponse can copy it into
     * mIndexOfContactGuidList.
     */
    private int mNextIndex;

    public void setInit(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        // mMessage is created here rather than in a constructor, so without this call it is null
        // when doInBackground writes to it.
        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(ArrayList<AccountInfoLess>... params) {
        int token_status = RestManager.refreshTokenOrLoginInApp(mActivity);
        // Storing the status first means a negative value is returned as the task result with no
        // request made.
        mMessage.arg1 = token_status;
        if (token_status >= 0) {
            String userToken = AppPreferenceManager.getInstance().getUserToken(mActivity);

            ContactShareAccountVo rVo = new ContactShareAccountVo();
            {
                rVo.shareBehavior = "ADD";

                ArrayList<String> accountIDList = new ArrayList<>();
                // Every account guid is added as given, with no filtering of null or empty guids.
                for (AccountInfoLess account : params[0]) {
                    accountIDList.add(account.guid);
                }

                rVo.accountGuids = accountIDList;

                ArrayList<String> contactIDList = new ArrayList<>();
                // mSelectingCardList and the activity's mCheckedList are read as parallel lists by
                // index; for example, five cards checked at positions 1 and 3 yield two contact
                // IDs.
                for (int i = 0; i < CompanySelectingActivity.mSelectingCardList.size(); i++) {
                    if (((CompanySelectingActivity) mActivity).mCheckedList.get(i)) {
                        contactIDList.add(CompanySelectingActivity.mSelectingCardList.get(i).mID);
                    }
                }
                String tmpMessage = String.format(Locale.US, "ContactShareAccountVo: [%s] [%s] [%s]",
                        rVo.shareBehavior, rVo.accountGuids.size(), contactIDList.size());
                Log.i("ZenveTia", tmpMessage);
                // With no accounts nothing is sent and arg1 keeps the non-negative token status.
                if (accountIDList.size() > 0) {
                    mMessage.arg1 = 0;
                    // Share the selected contacts in batches of 100 until done or an error occurs
                    while (mMessage.arg1 >= 0 && mIndexOfContactGuidList < contactIDList.size()) {
                        mNextIndex = Math.min(mIndexOfContactGuidList + 100, contactIDList.size());
                        Log.i("ZenveTia", "subList: [" + mIndexOfContactGuidList + " ~ " + mNextIndex + "]");
                        // Copies the subList view into its own list, so each request holds only
                        // the guids of its chunk.
                        rVo.contactGuids = new ArrayList<>(contactIDList.subList(mIndexOfContactGuidList, mNextIndex));

                        // Set again before every enqueue so the wait loop below blocks for this
                        // chunk's reply.
                        mIsWaitingResponse = true;
                        Call<SharedContactsResponseResult> shareContactCall = RestClient.getApiPublicContact().shareContactToAccounts(userToken, rVo);
                        shareContactCall.enqueue(new Callback<SharedContactsResponseResult>() {
                            @Override
                            public void onResponse(
                                    Call<SharedContactsResponseResult> call,
                                    Response<SharedContactsResponseResult> response
                            ) {
                                {
                                    String format;
                                    if (response.body() == null) {
                                        RestManager.logResponseBody(response.errorBody());
                                        format = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
                                                response.code(), response.isSuccessful(), "");
                                    } else {
                                        String msg = response.body().message;
                                        format = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                                response.code(), response.isSuccessful(), response.body().errorCode, msg);
                                    }
                                    Log.i("ZenveTia", format);
                                }
                                // Server codes map to client codes; 401, 469 and 485 also restart
                                // the app at once from the callback, and any unlisted code or a
                                // failed HTTP reply becomes -2.
                                if (response.isSuccessful() && response.body() != null) {
                                    if (response.body().errorCode == 200) {
                                        mMessage.arg1 = 0;
                                    } else if (response.body().errorCode == 401) {
                                        mMessage.arg1 = -3;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == 469) {
                                        mMessage.arg1 = -27;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == 485) {
                                        mMessage.arg1 = -96;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == 431) {
                                        mMessage.arg1 = -13;
                                    } else if (response.body().errorCode == 498) {
                                        mMessage.arg1 = -25;
                                    } else if (response.body().errorCode == 499) {
                                        mMessage.arg1 = -26;
                                    } else {
                                        mMessage.arg1 = -2;
                                    }
                                } else {
                                    mMessage.arg1 = -2;
                                }
                                // The index moves forward even on an error reply; the negative
                                // arg1 then stops the chunk loop.
                                mIndexOfContactGuidList = mNextIndex;
                                mIsWaitingResponse = false;
                            }

                            @Override
                            public void onFailure(Call<SharedContactsResponseResult> call, Throwable t) {
                                String errorMsg = t.getMessage();
                                String format = String.format(Locale.US, "onFailure: [%s] [%s]",
                                        t, errorMsg);
                                Log.i("ZenveTia", format);

                                // onFailure leaves the index where it is, and the -2 ends the loop
                                // so that chunk is not retried.
                                mMessage.arg1 = -2;
                                mIsWaitingResponse = false;
                            }
                        });

                        // Block the background thread until the callback has answered
                        while (mIsWaitingResponse) {
                            // Polls every 1 ms with no time limit, returning only after a callback
                            // clears the flag.
                            SystemClock.sleep(1);
                        }
                    }
                    // The notice goes out only when every chunk succeeded and at least one contact
                    // was shared.
                    if(mMessage.arg1>=0 && contactIDList.size()>0) {
                        NoticeSendVo sndVo = new NoticeSendVo();
                        // Shallow copies, so the notice request holds list objects separate from
                        // the ones used for the chunks.
                        sndVo.receiverAccountGuids = (ArrayList<String>) accountIDList.clone();
                        sndVo.sharedContactGuids = (ArrayList<String>) contactIDList.clone();
                        {
                            mIsWaitingResponse = true;
                            Call<MessageResponseResult> purchaseNoticeCall = RestClient.getNotice().send_contacts_shared_notice(userToken, sndVo);
                            purchaseNoticeCall.enqueue(new Callback<MessageResponseResult>() {
                                @Override
                                public void onResponse(
                                        Call<MessageResponseResult> call,
                                        Response<MessageResponseResult> response
                                ) {
                                    {
                                        String format;
                                        if (response.body() == null) {
                                            RestManager.logResponseBody(response.errorBody());
                                            format = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
                                                    response.code(), response.isSuccessful(), "");
                                        } else {
                                            String msg = response.body().message;
                                            format = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                                    response.code(), response.isSuccessful(), response.body().errorCode, msg);
                                        }
                                        Log.i("ZenveTia", format);
                                    }
                                    // Same mapping as the share call except that 431 has no case
                                    // here and falls through to -2.
                                    if (response.isSuccessful() && response.body() != null) {
                                        if (response.body().errorCode == 200) {
                                            mMessage.arg1 = 0;
                                        } else if (response.body().errorCode == 401) {
                                            mMessage.arg1 = -3;
                                            MainActivity.restartApp(mActivity);
                                        } else if (response.body().errorCode == 469) {
                                            mMessage.arg1 = -27;
                                            MainActivity.restartApp(mActivity);
                                        } else if (response.body().errorCode == 485) {
                                            mMessage.arg1 = -96;
                                            MainActivity.restartApp(mActivity);
                                        } else if (response.body().errorCode == 498) {
                                            mMessage.arg1 = -25;
                                        } else if (response.body().errorCode == 499) {
                                            mMessage.arg1 = -26;
                                        } else {
                                            mMessage.arg1 = -2;
                                        }
                                    } else {
                                        mMessage.arg1 = -2;
                                    }
                                    mIsWaitingResponse = false;
                                }

                                @Override
                                public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                                    String errorMsg = t.getMessage();
                                    String format = String.format(Locale.US, "onFailure: [%s] [%s]",
                                            t, errorMsg);
                                    Log.i("ZenveTia", format);
                                    String tmpStr = t.toString();
                                    // A throwable whose text contains "Timeout", such as a
                                    // java.net.SocketTimeoutException, gives -7; any other failure
                                    // gives -2.
                                    if (StringUtil.isValid(tmpStr) && tmpStr.contains("Timeout")) {
                                        mMessage.arg1 = -7;
                                    } else {
                                        mMessage.arg1 = -2;
                                    }
                                    mIsWaitingResponse = false;
                                }
                            });

                            while (mIsWaitingResponse) {
                                SystemClock.sleep(1);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The handler receives the final arg1, which is either the token status, 0, or the first
        // negative code.
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }
        super.onPostExecute(result);
    }
}
