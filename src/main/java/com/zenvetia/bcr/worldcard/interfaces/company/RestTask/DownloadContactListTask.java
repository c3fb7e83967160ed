/*
 * Adds a list of contact GUIDs to a set of categories on the server from a background task. It
 * sends them in batches of at most fifty and blocks on each asynchronous Retrofit call before
 * sending the next. One shared Message collects the outcome: arg1 holds 0 or a negative error
 * code, arg2 the total count and obj the GUIDs that were not added. A progress message goes to the
 * caller's Handler after every batch, and at the end a toast reports the outcome and the shared
 * Message goes to the same Handler.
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
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.ContactSetCategoriesVo;
import com.zenvetia.retrofit.models.GuidWithData;
import com.zenvetia.retrofit.results.ListResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The first execute argument is the list of contact GUIDs; the categories come from setCategories,
 * which must be called before execute.
 */
public class DownloadContactListTask extends AsyncTask<ArrayList<String>, Integer, Void> {
    /**
     * Batch size: 120 contacts go out as requests of 50, 50 and 20.
     */
    public static final int MAX_NUMBER_OF_CONTACTS = 50;

    /**
     * Values of Message.what for the final result and for each progress update.
     */
    public static final int EXECUTE_TASK_DONE = 8000;
    public static final int EXECUTE_TASK_PERCENTAGE = 8002;

    private String mToken;
    /**
     * Written by doInBackground and by the Retrofit callbacks, then read and sent in
     * onPostExecute; it is only created in setInit.
     */
    private Message mMessage;
    private Handler mHandler;
    /**
     * Set before each request and cleared by either callback; volatile so the polling loop sees
     * the change, along with the arg1 and obj values written before it.
     */
    private volatile boolean mIsWaitingResponse;
    private Context mContext;
    private ArrayList<String> mCategories = null;

    /**
     * Must run before execute, since it creates the result Message.
     */
    public void setInit(Context context, Handler handler) {
        mHandler = handler;
        mContext = context;
        mMessage = new Message();
    }

    public void setCategories(ArrayList<String> categories) {
        mCategories = categories;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs off the main thread and returns nothing; the outcome is left in mMessage for
     * onPostExecute.
     */
    @Override
    protected Void doInBackground(final ArrayList<String>... params) {
        int i;
        int cnt;

        // Default error code, kept if the input list is missing.
        mMessage.arg1 = -100;

        if (params == null || params.length <= 0 || params[0] == null)
            return null;

        // A negative result from the token refresh or login becomes the task's error code and no
        // request is sent.
        mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mContext);
        if (mMessage.arg1 < 0)
            return null;
        mToken = AppPreferenceManager.getInstance().getUserToken(mContext);

        final ContactSetCategoriesVo vo = new ContactSetCategoriesVo();

        for (String category : mCategories) {
            vo.categoryGuids.add(category);
        }

        vo.setBehavior = "ADD";

        mMessage.arg1 = 0;
        // Total count, carried into every progress message and the final message.
        mMessage.arg2 = (params[0] == null) ?
                0 : params[0].size();

        for (int index = 0; index < params[0].size(); index += cnt) {
            cnt = Math.min(MAX_NUMBER_OF_CONTACTS, params[0].size() - index);

            vo.contactGuids.clear();
            vo.contactGuids.addAll(params[0].subList(index, index + cnt));

            // Once any batch has failed, later batches are not sent and go straight to the failed
            // list below.
            if (mMessage.arg1 == 0) {
                mIsWaitingResponse = true;

                Call<ListResponseResult> call = RestClient.getApiContactPrivate()
                        .add_or_set_categories(mToken, vo);

                // enqueue returns at once; a callback reports by writing arg1, and sometimes obj,
                // before clearing the wait flag.
                call.enqueue(new Callback<ListResponseResult>() {
                    @Override
                    public void onResponse(Call<ListResponseResult> call, Response<ListResponseResult> response) {
                        String message = "";
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                        } else {
                            message = response.body().message;
                        }

                        Log.i("CardSync", (response.body() == null)
                                ? String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), message)
                                : String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message));
                        // Only a successful HTTP response with a body is examined; anything else
                        // becomes -2.
                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().errorCode == 200) {
                                // A missing or empty data list means the whole batch was accepted.
                                if (response.body().data == null ||
                                        response.body().data.size() == 0) {
                                    mMessage.arg1 = 0;
                                } else {
                                    ArrayList<String> guids = new ArrayList<String>();
                                    for (GuidWithData guidWithData : response.body().data) {
                                        // Every returned GUID is collected; a case-insensitive
                                        // "425" in any entry's data gives -9, otherwise a
                                        // non-empty data list gives -100.
                                        if (guidWithData.data != null &&
                                                guidWithData.data.compareToIgnoreCase("425") == 0) {
                                            mMessage.arg1 = -9;
                                        }
                                        guids.add(guidWithData.guid);
                                    }

                                    if (mMessage.arg1 == 0) {
                                        mMessage.arg1 = -100;
                                    }

                                    // These returned GUIDs start the failed list; the loop then
                                    // appends the whole batch as well.
                                    mMessage.obj = guids;
                                }
                            } else if (response.body().errorCode == 401) {
                                // For this and the next two server codes the app is also
                                // restarted; the remaining codes only set arg1.
                                mMessage.arg1 = -3;
                                MainActivity.restartApp(mContext);
                            } else if (response.body().errorCode == 469) {
                                mMessage.arg1 = -27;
                                MainActivity.restartApp(mContext);
                            } else if (response.body().errorCode == 485) {
                                mMessage.arg1 = -96;
                                MainActivity.restartApp(mContext);
                            } else if (response.body().errorCode == 431) {
                                mMessage.arg1 = -13;
                            } else if (response.body().errorCode == 498) {
                                mMessage.arg1 = -25;
                            } else if (response.body().errorCode == 499) {
                                mMessage.arg1 = -26;
                            } else
                                mMessage.arg1 = -100;
                        } else {
                            mMessage.arg1 = -2;
                        }

                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<ListResponseResult> call, Throwable t) {
                        String message = t.getMessage();
                        Log.i("CardSync", String.format(Locale.US, "onFailure: [%s] [%s]", t, message));
                        String tag = t.toString();
                        // A throwable whose text contains "Timeout" gives -7; every other failure
                        // gives -2.
                        if (StringUtil.isValid(tag) && tag.contains("Timeout"))
                            mMessage.arg1 = -7;
                        else
                            mMessage.arg1 = -2;

                        mIsWaitingResponse = false;
                    }
                });
            }

            // block until the asynchronous request has finished
            while (mIsWaitingResponse) {
                // Polls every millisecond, holding the background thread until a callback clears
                // the flag.
                SystemClock.sleep(1);
            }

            // On error the current batch's GUIDs are appended to the list in obj, created if
            // absent. Since arg1 then stays negative, every later batch is appended too, so obj
            // holds all contacts not sent or not added.
            if (mMessage.arg1 < 0) {
                ArrayList<String> guids = new ArrayList<String>();
                if (mMessage.obj != null)
                    guids = (ArrayList<String>) mMessage.obj;

                cnt = Math.min(MAX_NUMBER_OF_CONTACTS, params[0].size() - index);
                guids.addAll(params[0].subList(index, index + cnt));

                mMessage.obj = guids;
            }

            Message msgItem = new Message();
            msgItem.what = EXECUTE_TASK_PERCENTAGE;
            // Contacts handled so far out of the total, e.g. 100 of 120 after the second batch,
            // sent whether or not the batch succeeded.
            msgItem.arg1 = index + cnt;
            msgItem.arg2 = mMessage.arg2;

            mHandler.sendMessage(msgItem);
        }

        return null;
    }

    /**
     * Runs on the main thread after doInBackground; nothing is shown or sent if no Handler was
     * supplied.
     */
    @Override
    protected void onPostExecute(Void result) {
        if (mHandler != null) {
            if (mMessage.arg1 == 0) {
                // Success count is the total minus the GUIDs in obj; with 120 contacts and no obj
                // list the toast shows 120.
                int errcount = mMessage.obj == null ? 0 : ((ArrayList<String>) mMessage.obj).size();
                int total = mMessage.arg2 - errcount;

                Toast.makeText(
                        mContext,
                        String.format(mContext.getString(R.string.Com_Download_Link), total), Toast.LENGTH_SHORT
                ).show();
            } else {
                // -9 and -13 get their own messages; any other code is looked up through
                // ErrorCodeUtil.
                switch (mMessage.arg1) {
                    case -9: {
                        Toast.makeText(
                                mContext,
                                mContext.getString(R.string.Tip_SyncMessage_ReachedMaxCount_Private,
                                        AppPreferenceManager.getInstance().getUserName(mContext),
                                        AppPreferenceManager.getInstance().getMaxContactCountPrivate(mContext)),
                                Toast.LENGTH_SHORT
                        ).show();
                        break;
                    }
                    case -13: {
                        Toast.makeText(
                                mContext,
                                mContext.getString(R.string.Tip_SyncMessage_ServerStorageNotEnough),
                                Toast.LENGTH_SHORT
                        ).show();
                        break;
                    }
                    default:
                        Toast.makeText(
                                mContext,
                                ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1),
                                Toast.LENGTH_SHORT
                        ).show();
                }
            }
            // The same Message is sent on success and on error, so the Handler reads arg1 for the
            // result, arg2 for the total and obj for the failed GUIDs.
            mMessage.what = EXECUTE_TASK_DONE;

            mHandler.sendMessage(mMessage);
        }

        super.onPostExecute(result);
    }
}
