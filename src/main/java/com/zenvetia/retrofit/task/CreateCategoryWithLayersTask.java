/*
 * Creates a category path for an account on the server, then resyncs the local category tables
 * from the server, all inside one AsyncTask. doInBackground runs up to three enqueued REST calls
 * in a fixed order: create_with_layers, then get_all_by_account, then get_toggled_list. After each
 * call it blocks by polling a volatile flag that the callback clears, and each later call starts
 * only when the shared Message's arg1 is 0. Results collect in that one Message: arg1 holds the
 * status code and obj holds a message string or response data. onPostExecute reports the Message
 * to the optional TaskCompleted callback as a boolean plus text and, when a Handler was given,
 * sends it with what set to EXECUTE_TASK_DONE.
 */
package com.zenvetia.retrofit.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.exchange.TaskCompleted;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.database.Category;
import com.zenvetia.bcr.worldcard.managers.database.ToggledCategory;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.CategoryCreationWithLayersVo;
import com.zenvetia.retrofit.models.CategoryInfoMultiLayer;
import com.zenvetia.retrofit.results.MessageResponseResult;
import com.zenvetia.retrofit.results.MultiLayerCategoryInfoListResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Like any AsyncTask, an instance executes only once, so build a new task for each creation
 * request.
 */
public class CreateCategoryWithLayersTask extends AsyncTask<Void, Void, Void> {

    // Event Notifier
    public static final int EXECUTE_TASK_DONE                               = 0x2011;
    /**
     * May be null; onPostExecute then skips sending the result Message.
     */
    private Handler mHandler;

    // CallBackMethod
    private TaskCompleted mCallback;

    // State
    private volatile boolean mIsWaitingResponse = false;

    // Message Content
    private Message mMessage;

    /**
     * Used on both the background thread and the callback threads for the token lookup, string
     * resources, log file writes, opening databases and restartApp.
     */
    private Context mContext;
    /**
     * Sent unchanged as the categoryPath field of the creation request.
     */
    private String mCategoryName;
    /**
     * Used both as the owner of the new category and as the account whose full category list is
     * fetched afterwards.
     */
    private String mAccountGuid;

    /**
     * Only stores its arguments; nothing runs until the task is executed.
     */
    public CreateCategoryWithLayersTask(Context context, Handler handler, TaskCompleted callBack, String accountGuid, String categoryName) {
        mContext = context;
        mHandler = handler;
        mCategoryName = categoryName;
        mAccountGuid = accountGuid;
        // This single Message is shared by every step and callback, and the same instance is
        // finally sent to the Handler.
        mMessage = new Message();

        // The field is already null by default, so a null callBack simply means onPostExecute
        // reports only through the Handler.
        if (callBack != null) {
            mCallback = callBack;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ZenveTia", String.format(Locale.US, "GetCategoryListTask onPreExecute: [%s] [%s]", mContext, mHandler));
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // A negative code skips all network steps and goes to the else branch at the end, which
        // turns that code into a message.
        mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mContext);
        mMessage.obj = null;
        if (mMessage.arg1 >= 0) {
            // Preset to -1 so that a network failure, a non-2xx response or a null body, none of
            // which touch arg1, still counts as failure and stops the later steps.
            mMessage.arg1 = -1;
            // Set before enqueue so the polling loop below cannot pass before the callback has
            // run.
            mIsWaitingResponse = true;

            // 建立多層次類別
            CategoryCreationWithLayersVo categoryCreationWithLayersVo = new CategoryCreationWithLayersVo();
            categoryCreationWithLayersVo.categoryPath = mCategoryName;
            categoryCreationWithLayersVo.ownerAccountGuid = mAccountGuid;
            // Read once and reused for all three calls in this task.
            String token = AppPreferenceManager.getInstance().getUserToken(mContext);

            // enqueue returns at once and the callback runs on another thread; the loop after this
            // call is what makes the steps sequential.
            RestClient.getApiMultiLayerCategory().create_with_layers(token, categoryCreationWithLayersVo).enqueue(new Callback<MessageResponseResult>() {
                @Override
                public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                    String log;

                    // Without a body only the error body is logged; arg1 stays -1 and obj stays
                    // null.
                    if (response.body() == null) {
                        RestManager.logResponseBody(response.errorBody());
                        log = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                    } else {
                        String body = response.body().message;
                        log = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, body);
                    }

                    Log.i("ZenveTia", log);
                    LogUtil.writeToLogFile(mContext, log + "\n");

                    // When the HTTP status is not successful or the body is missing, no mapping
                    // happens, so onPostExecute reports false with an empty message.
                    if (response.isSuccessful() && response.body() != null) {
                        // The mapped client code decides whether the later steps run. Server code
                        // ERROR_CODE_REACHED_MAX_COUNT_CATEGORY is replaced with -14 and a
                        // layer-specific message. For ERROR_CODE_IS_SUCCESSFUL, obj carries the
                        // response data.
                        mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);

                        switch (response.body().errorCode) {
                            case RestClient.ERROR_CODE_IS_SUCCESSFUL:
                                // None of the later success paths assign obj, so this data is what
                                // onPostExecute receives when all steps succeed.
                                mMessage.obj = response.body().data;
                                break;

                            case RestClient.ERROR_CODE_REACHED_MAX_COUNT_CATEGORY:
                                // Overrides whatever the mapping returned; being nonzero, it also
                                // stops the refresh steps.
                                mMessage.arg1 = -14;
                                mMessage.obj = mContext.getString(R.string.category_layers_createFailed);
                                break;

                            case RestClient.ERROR_CODE_UNAUTHORIZED:
                            case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                            case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, response.body().errorCode);
                                // These three codes store their message and restart the app.
                                // The task still finishes and reports through onPostExecute.
                                MainActivity.restartApp(mContext);
                                break;

                            default:
                                mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, response.body().errorCode);
                                break;
                        }
                    }
                    // Cleared last, after all writes to mMessage, so the volatile write makes arg1
                    // and obj visible to the polling thread once it reads false.
                    mIsWaitingResponse = false;
                }

                @Override
                public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                    String log = "onFailure: [" + t + "] [" + t.getMessage() + "]";
                    Log.i("ZenveTia", log);
                    LogUtil.writeToLogFile(mContext, log + "\n");

                    // arg1 keeps the -1 preset before the call, so the task reports failure with
                    // this network message.
                    mMessage.obj = mContext.getString(R.string.Tip_FailToConnectServer_CheckNetwork);

                    mIsWaitingResponse = false;
                }
            });

            // Busy-waits in 1 ms sleeps with no timeout; the loop ends only when one of the
            // callbacks clears the flag.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }

            // 正常的話就再取一次資料
            if (mMessage.arg1 == 0) {
                // Reset from the 0 left by the create step, so that any outcome except a full
                // successful sync counts as failure.
                mMessage.arg1 = -1;
                mIsWaitingResponse = true;

                // Fetches the account's whole category list so the local table can be rebuilt
                // after the creation.
                RestClient.getApiMultiLayerCategory().get_all_by_account(token, mAccountGuid).enqueue(new Callback<MultiLayerCategoryInfoListResponseResult>() {
                    @Override
                    public void onResponse(Call<MultiLayerCategoryInfoListResponseResult> call, Response<MultiLayerCategoryInfoListResponseResult> response) {
                        String log;

                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            log = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                        } else {
                            String body = response.body().message;
                            log = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, body);
                        }

                        Log.i("ZenveTia", log);
                        LogUtil.writeToLogFile(mContext, log + "\n");

                        // A non-success server code sets arg1 to its mapped client code and obj to
                        // its message; the three session-related codes also restart the app.
                        if (response.isSuccessful() && response.body() != null) {
                            int errorCode = response.body().errorCode;
                            if (errorCode != RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(errorCode);
                                mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, errorCode);

                                switch (errorCode) {
                                    case RestClient.ERROR_CODE_UNAUTHORIZED:
                                    case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                    case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                        MainActivity.restartApp(mContext);
                                        break;
                                }
                            } else {
                                // On the success code arg1 is still -1 and becomes 0 only after
                                // both the database rewrite and initDefaultCategory succeed.
                                ArrayList<CategoryInfoMultiLayer> mCategories = response.body().data;

                                // A null or empty list is treated as a failed creation (the final
                                // else sets the createFailed message).
                                if (mCategories != null && mCategories.size() > 0) {
                                    // 將類別寫入DB
                                    ArrayList<CategoryModel> mCategoryInfos = new ArrayList<CategoryModel>();
                                    // Each default type gets exactly one preallocated model,
                                    // filled in the switch below; every custom category gets its
                                    // own new model.
                                    CategoryModel groupFavorite = new CategoryModel();
                                    CategoryModel groupOther = new CategoryModel();
                                    CategoryModel groupAll = new CategoryModel();

                                    // For example, a list of ALL (guid g1), OTHER (g2) and a
                                    // custom "Work" (g3) yields three models: the first two take
                                    // localized names and the third keeps "Work". Entries whose
                                    // type or guid fail StringUtil.isValid are dropped.
                                    for (CategoryInfoMultiLayer category : mCategories) {
                                        if (StringUtil.isValid(category.categoryType)) {
                                            switch (category.categoryType) {
                                                case "OTHER":
                                                    if (StringUtil.isValid(category.guid)) {
                                                        groupOther.mGUID = category.guid;
                                                        // Default categories take a localized name instead
                                                        // of the server's name; custom categories keep
                                                        // category.name.
                                                        groupOther.mName = mContext.getResources().getString(R.string.Com_DefaultCategory_UnFiled);
                                                        groupOther.mType = category.categoryType;
                                                        groupOther.mUpdateTime = category.updateTime;
                                                        groupOther.mHasChildren = category.hasChildren;
                                                        groupOther.mParentCategoryGUID = category.parentCategoryGuid;
                                                        groupOther.mSecretaryAccountGUID = category.secretaryAccountGuid;
                                                        groupOther.mHasToggled = category.isToggled;
                                                        mCategoryInfos.add(groupOther); // 添加至Category List
                                                    }
                                                    break;
                                                case "ALL":
                                                    if (StringUtil.isValid(category.guid)) {
                                                        groupAll.mGUID = category.guid;
                                                        groupAll.mName = mContext.getResources().getString(R.string.Com_DefaultCategory_All);
                                                        groupAll.mType = category.categoryType;
                                                        groupAll.mUpdateTime = category.updateTime;
                                                        groupAll.mHasChildren = category.hasChildren;
                                                        groupAll.mParentCategoryGUID = category.parentCategoryGuid;
                                                        groupAll.mSecretaryAccountGUID = category.secretaryAccountGuid;
                                                        groupAll.mHasToggled = category.isToggled;
                                                        mCategoryInfos.add(groupAll); // 添加至Category List
                                                    }
                                                    break;
                                                case "FAVORITE":
                                                    if (StringUtil.isValid(category.guid)) {
                                                        groupFavorite.mGUID = category.guid;
                                                        groupFavorite.mName = mContext.getResources().getString(R.string.Com_DefaultGroup_Favorites);
                                                        groupFavorite.mType = category.categoryType;
                                                        groupFavorite.mUpdateTime = category.updateTime;
                                                        groupFavorite.mHasChildren = category.hasChildren;
                                                        groupFavorite.mParentCategoryGUID = category.parentCategoryGuid;
                                                        groupFavorite.mSecretaryAccountGUID = category.secretaryAccountGuid;
                                                        groupFavorite.mHasToggled = category.isToggled;
                                                        mCategoryInfos.add(groupFavorite); // 添加至Category List
                                                    }
                                                    break;
                                                default:
                                                    if (StringUtil.isValid(category.guid)) {
                                                        // A fresh model for each custom category, so several
                                                        // of them can coexist in the list.
                                                        CategoryModel tempCC = new CategoryModel();
                                                        tempCC.mGUID = category.guid;
                                                        tempCC.mName = category.name;
                                                        tempCC.mType = category.categoryType;
                                                        tempCC.mUpdateTime = category.updateTime;
                                                        tempCC.mHasChildren = category.hasChildren;
                                                        tempCC.mParentCategoryGUID = category.parentCategoryGuid;
                                                        tempCC.mSecretaryAccountGUID = category.secretaryAccountGuid;
                                                        tempCC.mHasToggled = category.isToggled;

                                                        mCategoryInfos.add(tempCC);
                                                    }
                                                    break;
                                            }
                                        }
                                    }

                                    // Update Category DB
                                    boolean isSuccess = false;
                                    // The card links are updated with the new list while the old
                                    // rows still exist, and then the table is cleared and
                                    // refilled. All three operations are inside one transaction on
                                    // this handle.
                                    SQLiteDatabase db = DBManager.mCategory.openDatabase(mContext);
                                    db.beginTransaction();
                                    try {
                                        DBManager.mCategory.updateCategoryOfCardByCategoryID(mContext, mCategoryInfos);
                                        DBManager.mCategory.deleteCategoryTable();
                                        // isSuccess comes only from the insert; an exception in
                                        // any of the three steps leaves it false.
                                        isSuccess = DBManager.mCategory.insertCategories(mCategoryInfos);
                                        // Without this call, endTransaction in finally rolls the
                                        // transaction back, for example after an exception from
                                        // the delete.
                                        db.setTransactionSuccessful();
                                    } catch (Exception e) {
                                        // The exception is only printed; the isSuccess check below
                                        // turns it into the createFailed message.
                                        e.printStackTrace();
                                    } finally {
                                        db.endTransaction();
                                    }

                                    if (isSuccess) {
                                        // Runs only after the rewrite has committed; only when it
                                        // succeeds is the preference flag set and arg1 set to 0.
                                        if (DBManager.mCategory.initDefaultCategory()) {
                                            AppPreferenceManager.getInstance().setIsUpdateDefaultCategoryID(mContext, true);
                                            mMessage.arg1 = 0;
                                        } else {
                                            mMessage.obj = mContext.getString(R.string.category_createFailed);
                                        }
                                    } else {
                                        mMessage.obj = mContext.getString(R.string.category_createFailed);
                                    }
                                } else {
                                    mMessage.obj = mContext.getString(R.string.category_createFailed);
                                }
                            }
                        }
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<MultiLayerCategoryInfoListResponseResult> call, Throwable t) {
                        String log = "onFailure: [" + t + "] [" + t.getMessage() + "]";
                        Log.i("ZenveTia", log);
                        LogUtil.writeToLogFile(mContext, log + "\n");

                        mMessage.obj = mContext.getString(R.string.Tip_FailToConnectServer_CheckNetwork);

                        mIsWaitingResponse = false;
                    }
                });

                // Same blocking wait as after the create call, ending only when this step's
                // callback clears the flag.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }

                // 如果收益更新Category資料，就繼續更新Toggled
                if (mMessage.arg1 == 0) {
                    // arg1 is not reset here; it still holds 0 from the refresh step when this
                    // call starts.
                    mIsWaitingResponse = true;

                    // Fetches the toggled categories, which are stored in a separate table from
                    // the full list.
                    RestClient.getApiMultiLayerCategory().get_toggled_list(token).enqueue(new Callback<MultiLayerCategoryInfoListResponseResult>() {

                        @Override
                        public void onResponse(Call<MultiLayerCategoryInfoListResponseResult> call, Response<MultiLayerCategoryInfoListResponseResult> response) {
                            String log;

                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                log = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                            } else {
                                String body = response.body().message;
                                log = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, body);
                            }

                            Log.i("ZenveTia", log);
                            LogUtil.writeToLogFile(mContext, log + "\n");

                            if (response.isSuccessful() && response.body() != null) {
                                int errorCode = response.body().errorCode;
                                // Mirrors the refresh step: the mapped code and message replace
                                // arg1 and obj, and the three session-related codes restart the
                                // app.
                                if (errorCode != RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                    mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(errorCode);
                                    mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, errorCode);

                                    switch (errorCode) {
                                        case RestClient.ERROR_CODE_UNAUTHORIZED:
                                        case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                        case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                            MainActivity.restartApp(mContext);
                                            break;
                                    }
                                } else {
                                    ArrayList<CategoryInfoMultiLayer> mCategories = response.body().data;

                                    if (mCategories != null && mCategories.size() > 0) {
                                        // 將類別寫入DB
                                        ArrayList<CategoryModel> mCategoryInfos = new ArrayList<CategoryModel>();
                                        // This mapping has no FAVORITE case, so favorite entries
                                        // fall into the default branch with their server name, and
                                        // isToggled is not copied for any entry.
                                        CategoryModel groupOther = new CategoryModel();
                                        CategoryModel groupAll = new CategoryModel();

                                        // Uses the same filtering as the full list: entries whose
                                        // type or guid fail StringUtil.isValid are skipped.
                                        for (CategoryInfoMultiLayer category : mCategories) {
                                            if (StringUtil.isValid(category.categoryType)) {
                                                switch (category.categoryType) {
                                                    case "OTHER":
                                                        if (StringUtil.isValid(category.guid)) {
                                                            groupOther.mGUID = category.guid;
                                                            groupOther.mName = mContext.getResources().getString(R.string.Com_DefaultCategory_UnFiled);
                                                            groupOther.mType = category.categoryType;
                                                            groupOther.mUpdateTime = category.updateTime;
                                                            groupOther.mHasChildren = category.hasChildren;
                                                            groupOther.mParentCategoryGUID = category.parentCategoryGuid;
                                                            groupOther.mSecretaryAccountGUID = category.secretaryAccountGuid;
                                                            mCategoryInfos.add(groupOther); // 添加至Category List
                                                        }
                                                        break;
                                                    case "ALL":
                                                        if (StringUtil.isValid(category.guid)) {
                                                            groupAll.mGUID = category.guid;
                                                            groupAll.mName = mContext.getResources().getString(R.string.Com_DefaultCategory_All);
                                                            groupAll.mType = category.categoryType;
                                                            groupAll.mUpdateTime = category.updateTime;
                                                            groupAll.mHasChildren = category.hasChildren;
                                                            groupAll.mParentCategoryGUID = category.parentCategoryGuid;
                                                            groupAll.mSecretaryAccountGUID = category.secretaryAccountGuid;
                                                            mCategoryInfos.add(groupAll); // 添加至Category List
                                                        }
                                                        break;
                                                    default:
                                                        if (StringUtil.isValid(category.guid)) {
                                                            CategoryModel tempCC = new CategoryModel();
                                                            tempCC.mGUID = category.guid;
                                                            tempCC.mName = category.name;
                                                            tempCC.mType = category.categoryType;
                                                            tempCC.mUpdateTime = category.updateTime;
                                                            tempCC.mHasChildren = category.hasChildren;
                                                            tempCC.mParentCategoryGUID = category.parentCategoryGuid;
                                                            tempCC.mSecretaryAccountGUID = category.secretaryAccountGuid;

                                                            mCategoryInfos.add(tempCC);
                                                        }
                                                        break;
                                                }
                                            }
                                        }

                                        // Update Category Selected DB.
                                        boolean isSuccess = false;
                                        // The toggled table is cleared and refilled in one
                                        // transaction; an exception leaves isSuccess false and
                                        // rolls back the delete.
                                        SQLiteDatabase db = DBManager.mToggledCategory.openDatabase(mContext);
                                        db.beginTransaction();
                                        try {
                                            DBManager.mToggledCategory.deleteToggledCategoryTable();
                                            isSuccess = DBManager.mToggledCategory.insertCategories(mCategoryInfos);
                                            db.setTransactionSuccessful();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            db.endTransaction();
                                        }

                                        if (isSuccess) {
                                            // Sets arg1 to 0 again; on a failed insert only obj
                                            // changes to the createFailed message.
                                            mMessage.arg1 = 0;
                                        } else {
                                            mMessage.obj = mContext.getString(R.string.category_createFailed);
                                        }
                                    } else {
                                        // 沒有任何Toggled類別，清空資料表
                                        DBManager.mToggledCategory.deleteToggledCategoryTable();
                                        mMessage.arg1 = 0;
                                    }
                                }
                            }

                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<MultiLayerCategoryInfoListResponseResult> call, Throwable t) {
                            String log = "onFailure: [" + t + "] [" + t.getMessage() + "]";
                            Log.i("ZenveTia", log);
                            LogUtil.writeToLogFile(mContext, log + "\n");

                            mMessage.obj = mContext.getString(R.string.Tip_FailToConnectServer_CheckNetwork);

                            mIsWaitingResponse = false;
                        }
                    });

                    // Final blocking wait; after it doInBackground returns and onPostExecute reads
                    // the Message.
                    while (mIsWaitingResponse) {
                        SystemClock.sleep(1);
                    }
                }
            }

        } else {
            // arg1 keeps the negative code from the token refresh, and obj gets the matching
            // message.
            mMessage.obj = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
        }

        return null;
    }

    /**
     * Runs on the UI thread after doInBackground returns, so it reads the final arg1 and obj.
     */
    @Override
    protected void onPostExecute(Void result) {

        String errorMsg = "";
        // obj is cast to String, so it is passed on as the message text; a null obj becomes the
        // empty string.
        if (mMessage.obj != null) {
            errorMsg = (String)mMessage.obj;
        }
        if(mCallback != null){
            // Only arg1 equal to 0 counts as success; -1, -14 or any mapped server code is
            // reported as false.
            if(mMessage.arg1 == 0) {
                mCallback.onTaskComplete(true, errorMsg);
            } else {
                mCallback.onTaskComplete(false, errorMsg);
            }
        }

        // Event Notifier
        if (mHandler != null) {
            // what is set only now, just before sending; arg1 and obj already carry the status and
            // message for the receiver.
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }

        Log.i("ZenveTia", String.format(Locale.US, "GetCategoryListTask onPostExecute: [%d] [%s]", mMessage.arg1, mMessage.obj));
        super.onPostExecute(result);
    }

}
