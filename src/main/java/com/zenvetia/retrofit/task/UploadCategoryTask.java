/*
 * Uploads pending category changes from the local sync table to the server in the background and
 * reports one combined result. doInBackground keeps sync rows whose action is 1 or 2 and checks
 * the network, token and GUID. It then sends the rows one at a time: action 2 as a
 * create_with_layers request and action 1 as an update. Each request is enqueued through Retrofit,
 * and the background thread polls a volatile flag until the callback clears it, so requests never
 * overlap. Callbacks write the outcome into the shared mMessage and update local sync and card
 * rows; onPostExecute sets a preference on success and posts mMessage to the handler.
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
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.sync.SyncEntry;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.CategoryCreationWithLayersVo;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadCategoryTask extends AsyncTask<Void, Void, Void> {
    /**
     * Stored in Message.what just before the message is sent in onPostExecute, so a receiving
     * Handler can tell this task's result apart from other messages.
     */
    public static final int EXECUTE_TASK_DONE = 8209;
    private Context mContext;
    private Handler mHandler;
    /**
     * One Message is shared by the whole run and every callback writes arg1 and obj into it. After
     * a multi-entry run, arg1 reflects the last answered request, while obj may still hold a value
     * written for an earlier entry.
     */
    private Message mMessage;
    /**
     * Set true on the background thread before each enqueue and cleared by the Retrofit callback,
     * which on Android runs on the main thread; volatile makes that clear visible to the polling
     * loop in doInBackground.
     */
    private volatile boolean mIsWaitingResponse = false;
    /**
     * Read inside the callbacks rather than captured per entry; this works because the loop waits
     * for each callback before reassigning it for the next entry.
     */
    private String mCurrentCategoryID = "";

    public UploadCategoryTask(Context context, Handler handler) {

        this.mContext = context;
        this.mHandler = handler;

        this.mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ZenveTia", String.format(Locale.US, "UploadCategoryTask onPreExecute: [%s] [%s]", this.mContext, this.mHandler));
    }

    @Override
    protected Void doInBackground(Void... arg0) {

        // Start from failure, with arg1 -1 and no obj, so the path that never assigns arg1
        // (missing network, token or GUID) reports failure.
        this.mMessage.arg1 = -1;
        this.mMessage.obj = null;

        ArrayList<SyncEntry> uploadCategories = new ArrayList<>();
        ArrayList<SyncEntry> syncCategoriesList = Sync.querySyncCategoryListByUpload(mContext);
        LogUtil.writeToLogFile(mContext, "UploadCategoryTask syncCategoriesList.size()=" + syncCategoriesList.size() + "\n");
        // Only actions 2 and 1 are uploaded; rows with any other action are counted in the first
        // log line but skipped here.
        for (SyncEntry entry : syncCategoriesList) {
            if (entry.mAction == 2 || entry.mAction == 1) {
                uploadCategories.add(entry);
            }
        }

        LogUtil.writeToLogFile(mContext, "UploadCategoryTask uploadCategories.size()=" + uploadCategories.size() + "\n");
        // With nothing to upload, the else branch sets arg1 to 0, so an empty queue counts as
        // success and onPostExecute still sets the multi-layer flag.
        if (uploadCategories.size() > 0) {
            boolean isConnected = NetworkUtil.isConnected(this.mContext);
            String token = AppPreferenceManager.getInstance().getUserToken(mContext);
            String guid = AppPreferenceManager.getInstance().getUserGUID(mContext);
            String ids = String.format("[isConnected = %s] [token = %s] [guid = %s]", isConnected, StringUtil.isValid(token) ? "***" : token, guid);
            Log.i("ZenveTia", ids);
            LogUtil.writeToLogFile(mContext, ids + "\n");

            // All three must hold. If any fails, no request is sent, arg1 stays -1 and obj gets
            // the ask-admin tip, even when only the network is down.
            if (isConnected && StringUtil.isValid(token) && StringUtil.isValid(guid)) {

                for (SyncEntry entry : uploadCategories) {
                    // Set before enqueue because the callbacks read this field, not the entry, to
                    // know which local category they answer for.
                    this.mCurrentCategoryID = entry.mLocalID;
                    if (entry.mAction == 2) {
                        this.mIsWaitingResponse = true;
                        // The request body carries the entry's name as the category path and the
                        // signed-in user's GUID as owner.
                        CategoryCreationWithLayersVo vo = new CategoryCreationWithLayersVo();
                        vo.categoryPath = entry.mName;
                        vo.ownerAccountGuid = guid;
                        Call<MessageResponseResult> request = RestClient.getApiMultiLayerCategory().create_with_layers(token, vo);
                        // enqueue returns at once; the outcome arrives later in onResponse or
                        // onFailure, and the while loop below holds this thread until then.
                        request.enqueue(new Callback<MessageResponseResult>() {
                            @Override
                            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                String ids;
                                // Retrofit leaves body null when the HTTP status is not successful
                                // and puts the payload in errorBody instead; the log line then
                                // shows null in place of the server code.
                                if (response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                    ids = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]"
                                            , response.code()
                                            , response.isSuccessful()
                                            , ""
                                    );
                                } else {
                                    String message = response.body().message;
                                    ids = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]"
                                            , response.code()
                                            , response.isSuccessful()
                                            , response.body().errorCode
                                            , message
                                    );
                                }
                                Log.i("ZenveTia", ids);
                                LogUtil.writeToLogFile(mContext, ids + "\n");
                                // Reset to failure for this entry before classifying; only the
                                // success and 460 branches set it back to 0.
                                mMessage.arg1 = -1;
                                if (response.isSuccessful()) {
                                    if (response.body() != null) {
                                        // Any errorCode other than ERROR_CODE_IS_SUCCESSFUL or 460 is mapped to a
                                        // client code and message. Some codes also restart the
                                        // app.
                                        switch (response.body().errorCode) {
                                            // The server returns the new category ID in data. The
                                            // sync row keyed by the local ID is replaced by one
                                            // keyed by the new ID, and cards under the local ID
                                            // are re-pointed to it; for example, local ID L with
                                            // data S leaves a sync row S and
                                            // updateCardCategoryGuidByGuid(L, S) moves L's cards.
                                            case RestClient.ERROR_CODE_IS_SUCCESSFUL: {
                                                mMessage.arg1 = 0;
                                                mMessage.obj = response.body().data;
                                                Sync.deleteSyncCategory(mCurrentCategoryID);
                                                Sync.InsertSyncCategory(response.body().data, 0, 0);
                                                Card.updateCardCategoryGuidByGuid(mCurrentCategoryID, response.body().data);
                                            }
                                            break;
                                            case 460: {
                                                mMessage.arg1 = 0;
                                                mMessage.obj = response.body().data;

                                                // Unlike ERROR_CODE_IS_SUCCESSFUL, cards are re-pointed only when some
                                                // exist under the local ID. The sync row is then
                                                // rewritten to the returned ID.
                                                if (Card.queryCardExistOnCategory(mCurrentCategoryID)) {
                                                    Card.updateCardCategoryGuidByGuid(mCurrentCategoryID, response.body().data);
                                                }
                                                Sync.updateCategoryGuid(mCurrentCategoryID, response.body().data, 0, 0);
                                                Sync.deleteSyncCategory(mCurrentCategoryID);

                                            }
                                            break;
                                            default: {
                                                // arg1 becomes the translated client code and obj
                                                // its message; onPostExecute treats any arg1 other
                                                // than 0 as failure.
                                                mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                                mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, response.body().errorCode);
                                                switch (response.body().errorCode) {
                                                    // These three codes also restart the app, after arg1
                                                    // and obj have already been set.
                                                    case RestClient.ERROR_CODE_UNAUTHORIZED:
                                                    case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                                    case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                                        MainActivity.restartApp(UploadCategoryTask.this.mContext);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Cleared on every path, including unsuccessful HTTP codes and a
                                // null body. In those cases arg1 is -1 and obj keeps its earlier
                                // value.
                                mIsWaitingResponse = false;
                            }

                            @Override
                            public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                                // Called when no usable response arrived, such as a network error
                                // or a body that could not be read; the throwable is logged and
                                // obj gets the connect-failure tip.
                                String ids = "onFailure: [" + t + "] [" + t.getMessage() + "]";
                                Log.i("ZenveTia", ids);
                                LogUtil.writeToLogFile(mContext, ids + "\n");
                                mMessage.obj = mContext.getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                                mIsWaitingResponse = false;
                                mMessage.arg1 = -1;
                            }
                        });
                        // block until the callback clears the flag
                        while (mIsWaitingResponse) {
                            // Sleeps 1 ms per check. The wait ends only when one of the two
                            // callbacks clears the flag, which works because the callbacks run on
                            // the main thread while this loop runs on the AsyncTask worker.
                            SystemClock.sleep(1);
                        }
                    } else {
                        // Only action 1 reaches here; it updates the existing category, sending
                        // its local ID and name as they are.
                        this.mIsWaitingResponse = true;
                        Call<MessageResponseResult> request = RestClient.getApiMultiLayerCategory().update(token, entry.mLocalID, entry.mName);
                        request.enqueue(new Callback<MessageResponseResult>() {
                            @Override
                            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                String ids;
                                if (response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                    ids = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]"
                                            , response.code()
                                            , response.isSuccessful()
                                            , ""
                                    );
                                } else {
                                    String message = response.body().message;
                                    ids = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]"
                                            , response.code()
                                            , response.isSuccessful()
                                            , response.body().errorCode
                                            , message
                                    );
                                }
                                Log.i("ZenveTia", ids);
                                LogUtil.writeToLogFile(mContext, ids + "\n");
                                mMessage.arg1 = -1;
                                if (response.isSuccessful()) {
                                    if (response.body() != null) {
                                        // Unlike the create branch there is no 460 case, so any
                                        // code other than ERROR_CODE_IS_SUCCESSFUL, 460 included,
                                        // goes through the error mapping.
                                        if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                            mMessage.arg1 = 0;
                                            mMessage.obj = response.body().data;

                                            // The returned data keys the sync row, which is
                                            // updated or inserted with the same two zero arguments
                                            // the create branch uses.
                                            Sync.updateOrInsertSyncCategory(response.body().data, 0, 0);
                                        } else {
                                            mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                            mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, response.body().errorCode);
                                            switch (response.body().errorCode) {
                                                case RestClient.ERROR_CODE_UNAUTHORIZED:
                                                case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                                case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                                    MainActivity.restartApp(UploadCategoryTask.this.mContext);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                                // Cleared last so the polling loop moves on only once arg1 and obj
                                // are final for this entry.
                                mIsWaitingResponse = false;
                            }

                            @Override
                            public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                                String ids = "onFailure: [" + t + "] [" + t.getMessage() + "]";
                                Log.i("ZenveTia", ids);
                                LogUtil.writeToLogFile(mContext, ids + "\n");

                                mMessage.obj = mContext.getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                                mIsWaitingResponse = false;
                                mMessage.arg1 = -1;
                            }
                        });
                        // block until the callback clears the flag
                        while (mIsWaitingResponse) {
                            SystemClock.sleep(1);
                        }
                    }
                }
            } else {
                this.mMessage.obj = this.mContext.getString(R.string.Tip_FailToConnectServer_AskAdmin);
            }
        } else {
            this.mMessage.arg1 = 0;
        }
        // The result travels in mMessage, not in the return value.
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after doInBackground returns, so mMessage is final by now.
        LogUtil.writeToLogFile(mContext, "UploadCategoryTask mMessage.arg1=" + mMessage.arg1 + "\n");
        // Only arg1 of 0 sets the multi-layer category flag; any failure leaves the stored
        // preference as it was.
        if (this.mMessage.arg1 == 0) {
            AppPreferenceManager.getInstance().setUpdateCategoryByMultiLayer(this.mContext, true);
        }
        // Without a handler the result is only logged and mMessage is not sent.
        if (this.mHandler != null) {
            this.mMessage.what = EXECUTE_TASK_DONE;
            this.mHandler.sendMessage(mMessage);
        }

        Log.i("ZenveTia", String.format(Locale.US, "GetCategoryListTask onPostExecute: [%d] [%s]", this.mMessage.arg1, this.mMessage.obj));
        super.onPostExecute(result);
    }
}
