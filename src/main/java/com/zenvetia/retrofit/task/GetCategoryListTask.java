/*
 * Downloads the account's category tree and its toggled-category list, stores each in a local
 * table, then reports one combined result to a Handler. doInBackground runs the two requests in
 * sequence. Each is enqueued through Retrofit and waited on by polling a volatile flag, and the
 * second starts only when the first has set arg1 to 0. Each received list is mapped to
 * CategoryModel objects, with the built-in ALL, OTHER and (in the first list) FAVORITE types given
 * localized names. The models are written by clearing the table and inserting them inside a
 * transaction. The shared Message keeps arg1 and obj from the last step that ran and is posted
 * with EXECUTE_TASK_DONE in onPostExecute.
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
import com.zenvetia.retrofit.models.CategoryInfoMultiLayer;
import com.zenvetia.retrofit.results.MultiLayerCategoryInfoListResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetCategoryListTask extends AsyncTask<Void, Void, Void> {

    /**
     * Stamped into Message.what before the reply is posted, so the handler can recognize this
     * task's result.
     */
    public final static int EXECUTE_TASK_DONE = 8249;

    /**
     * Guards both waits: it is set before each enqueue and cleared by that call's callback.
     * Because it is volatile, the callback's writes to mMessage are visible to the polling worker
     * thread once the flag reads false.
     */
    private volatile boolean mIsWaitingResponse = false;

    private Context mContext = null;

    private Handler mHandler = null;

    /**
     * Written by the worker thread and by both pairs of callbacks, then posted once from
     * onPostExecute. arg1 is 0 when both phases succeeded; obj holds a user message or stays null.
     */
    private Message mMessage = null;

    /**
     * No request is made here. The context is later used for preferences, string resources,
     * logging and the databases.
     */
    public GetCategoryListTask(Context content, Handler handler) {
        mContext = content;
        mHandler = handler;
        mMessage = new Message();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ZenveTia", String.format(Locale.US, "GetCategoryListTask onPreExecute: [%s] [%s]", mContext, mHandler));
    }

    @Override
    protected Void doInBackground(Void... params) {

        mMessage.obj = null;
        // The token step runs first. A negative result ends the task at once with the matching
        // message. Any other result is replaced by -2, so phase one counts as failed until its
        // callback proves otherwise.
        mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mContext);
        if (mMessage.arg1 >= 0) {
            mMessage.arg1 = -2;
        } else {
            mMessage.obj = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
            return null;
        }

        // Raised before enqueue so a callback that returns very fast cannot clear it first and
        // leave the loop below spinning.
        mIsWaitingResponse = true;
        String accountGUID = AppPreferenceManager.getInstance().getUserGUID(mContext);
        String token = AppPreferenceManager.getInstance().getUserToken(mContext);
        // The first request asks for every category of the stored account GUID, using the
        // refreshed token.
        Call<MultiLayerCategoryInfoListResponseResult> call = RestClient.getApiMultiLayerCategory().get_all_by_account(token, accountGUID);
        call.enqueue(new Callback<MultiLayerCategoryInfoListResponseResult>() {
            @Override
            public void onResponse(Call<MultiLayerCategoryInfoListResponseResult> call, Response<MultiLayerCategoryInfoListResponseResult> response) {

                String log = "";
                if (response.body() == null) {
                    RestManager.logResponseBody(response.errorBody());
                    log = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                } else {
                    String message = response.body().message;
                    log = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                }
                Log.i("ZenveTia", log);
                LogUtil.writeToLogFile(mContext, log + "\n");

                // A non-2xx status or a missing body leaves arg1 at -2 and obj null, which stops
                // the task at the check after this wait.
                if (response.isSuccessful() && response.body() != null) {

                    if (response.body().errorCode != 200) // different error code has different information.
                    {
                        mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                        mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, response.body().errorCode);
                        // Besides mapping the code to a client code and message, these three
                        // server codes restart the app through MainActivity.
                        if (response.body().errorCode == 401 || response.body().errorCode == 469 || response.body().errorCode == 485) {
                            MainActivity.restartApp(mContext);
                        }
                    } else // success
                    {
                        ArrayList<CategoryInfoMultiLayer> list = response.body().data;
                        // A null or empty list counts as a failure with the generic operate-failed
                        // tip, and the local table is left untouched.
                        if (list != null && list.size() > 0) {
                            ArrayList<CategoryModel> categoryModelList = new ArrayList<>();

                            // One object per built-in type is created up front and reused. If the
                            // server sent two ALL entries, the same object would be added twice,
                            // and both slots would hold the later entry's values.
                            CategoryModel modelAll = new CategoryModel();
                            CategoryModel modelFavorites = new CategoryModel();
                            CategoryModel modelOther = new CategoryModel();

                            // Models keep the server's order. For example, ALL(a), FAVORITE(b), a
                            // custom "Clients"(c) and an entry whose type fails StringUtil.isValid
                            // give three models: the All resource name, the Favorites resource
                            // name and "Clients". The fourth entry is dropped.
                            for (CategoryInfoMultiLayer categoryInfoMultiLayer : list) {
                                if (StringUtil.isValid(categoryInfoMultiLayer.categoryType) == true) {
                                    switch (categoryInfoMultiLayer.categoryType) {
                                        // Built-in types ignore the server's name and use a
                                        // localized string resource; only the default branch keeps
                                        // categoryInfoMultiLayer.name.
                                        case "FAVORITE": {
                                            if (StringUtil.isValid(categoryInfoMultiLayer.guid)) {
                                                modelFavorites.mGUID = categoryInfoMultiLayer.guid;
                                                modelFavorites.mName = mContext.getResources().getString(R.string.Com_DefaultGroup_Favorites);
                                                modelFavorites.mType = categoryInfoMultiLayer.categoryType;
                                                modelFavorites.mUpdateTime = categoryInfoMultiLayer.updateTime;
                                                modelFavorites.mHasChildren = categoryInfoMultiLayer.hasChildren;
                                                modelFavorites.mParentCategoryGUID = categoryInfoMultiLayer.parentCategoryGuid;
                                                modelFavorites.mSecretaryAccountGUID = categoryInfoMultiLayer.secretaryAccountGuid;
                                                modelFavorites.mHasToggled = categoryInfoMultiLayer.isToggled;
                                                categoryModelList.add(modelFavorites);
                                            }
                                        }
                                        break;
                                        case "ALL": {
                                            if (StringUtil.isValid(categoryInfoMultiLayer.guid)) {
                                                modelAll.mGUID = categoryInfoMultiLayer.guid;
                                                modelAll.mName = mContext.getResources().getString(R.string.Com_DefaultCategory_All);
                                                modelAll.mType = categoryInfoMultiLayer.categoryType;
                                                modelAll.mUpdateTime = categoryInfoMultiLayer.updateTime;
                                                modelAll.mHasChildren = categoryInfoMultiLayer.hasChildren;
                                                modelAll.mParentCategoryGUID = categoryInfoMultiLayer.parentCategoryGuid;
                                                modelAll.mSecretaryAccountGUID = categoryInfoMultiLayer.secretaryAccountGuid;
                                                modelAll.mHasToggled = categoryInfoMultiLayer.isToggled;
                                                categoryModelList.add(modelAll);
                                            }
                                        }
                                        break;
                                        case "OTHER": {
                                            if (StringUtil.isValid(categoryInfoMultiLayer.guid)) {
                                                modelOther.mGUID = categoryInfoMultiLayer.guid;
                                                modelOther.mName = mContext.getResources().getString(R.string.Com_DefaultCategory_UnFiled);
                                                modelOther.mType = categoryInfoMultiLayer.categoryType;
                                                modelOther.mUpdateTime = categoryInfoMultiLayer.updateTime;
                                                modelOther.mHasChildren = categoryInfoMultiLayer.hasChildren;
                                                modelOther.mParentCategoryGUID = categoryInfoMultiLayer.parentCategoryGuid;
                                                modelOther.mSecretaryAccountGUID = categoryInfoMultiLayer.secretaryAccountGuid;
                                                modelOther.mHasToggled = categoryInfoMultiLayer.isToggled;
                                                categoryModelList.add(modelOther);
                                            }
                                        }
                                        break;
                                        // Any other type gets a fresh CategoryModel, so several
                                        // such entries never share an object.
                                        default: {
                                            if (StringUtil.isValid(categoryInfoMultiLayer.guid)) {
                                                CategoryModel category = new CategoryModel();
                                                category.mGUID = categoryInfoMultiLayer.guid;
                                                category.mName = categoryInfoMultiLayer.name;
                                                category.mType = categoryInfoMultiLayer.categoryType;
                                                category.mUpdateTime = categoryInfoMultiLayer.updateTime;
                                                category.mHasChildren = categoryInfoMultiLayer.hasChildren;
                                                category.mParentCategoryGUID = categoryInfoMultiLayer.parentCategoryGuid;
                                                category.mSecretaryAccountGUID = categoryInfoMultiLayer.secretaryAccountGuid;
                                                category.mHasToggled = categoryInfoMultiLayer.isToggled;
                                                categoryModelList.add(category);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }

                            // Called with the new model list before the category table is cleared
                            // and refilled below.
                            Category.updateCategoryOfCardByCategoryID(mContext, categoryModelList);

                            boolean result = false;

                            // The clear and the reinsert share one transaction on the database
                            // from Category.openDatabase. An exception from either skips
                            // setTransactionSuccessful, leaves result false, and makes
                            // endTransaction roll the transaction back.
                            SQLiteDatabase sqLiteDatabase = Category.openDatabase(mContext);
                            sqLiteDatabase.beginTransaction();
                            try {
                                Category.deleteCategoryTable();
                                result = Category.insertCategories(categoryModelList);
                                sqLiteDatabase.setTransactionSuccessful();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                // endTransaction sits in finally so the transaction is closed on
                                // every path, including after an exception.
                                sqLiteDatabase.endTransaction();
                            }

                            // A false from insertCategories does not throw, so the transaction is
                            // still committed while the task reports operate-failed.
                            if (result == true) {
                                //檢查預設的Category是否存在(本地資料初始和local switch 狀態)
                                if (Category.initDefaultCategory()) {
                                    // The preference flag is set only when the default-category
                                    // check succeeds, and arg1 0 is what lets the toggled-list
                                    // phase run.
                                    AppPreferenceManager.getInstance().setIsUpdateDefaultCategoryID(mContext, true);
                                    mMessage.arg1 = 0;
                                } else {
                                    // A failed default-category check after a good insert reports
                                    // operate-failed with arg1 still -2, which also skips the
                                    // toggled-list phase.
                                    mMessage.obj = mContext.getString(R.string.Com_Operate_Failed);
                                }
                            } else {
                                mMessage.obj = mContext.getString(R.string.Com_Operate_Failed);
                            }
                        } else {
                            mMessage.obj = mContext.getString(R.string.Com_Operate_Failed);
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
                // obj gets the connection tip so the handler has a message to show, and arg1 -2
                // makes the check after the wait end the task.
                mMessage.arg1 = -2;
                mMessage.obj = mContext.getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                mIsWaitingResponse = false;
            }
        });

        // The worker thread blocks here, waking every millisecond, until one callback clears the
        // flag; nothing else ends this wait.
        while (mIsWaitingResponse == true) {
            SystemClock.sleep(1);
        }

        if (mMessage.arg1 != 0) //沒有拿到category list，不去安排得到 toggeld category
        {
            // Returns with phase one's arg1 and obj unchanged, so the handler sees why the
            // category list failed.
            return null;
        }
        mIsWaitingResponse = true;
        // Preset to -2 again so a non-2xx response or an empty body is not reported as success.
        mMessage.arg1 = -2;

        // The same call variable is reused for the toggled-list request, which needs only the
        // token.
        call = RestClient.getApiMultiLayerCategory().get_toggled_list(token);
        call.enqueue(new Callback<MultiLayerCategoryInfoListResponseResult>() {
            @Override
            public void onResponse(Call<MultiLayerCategoryInfoListResponseResult> call, Response<MultiLayerCategoryInfoListResponseResult> response) {

                String log = "";
                if (response.body() == null) {
                    RestManager.logResponseBody(response.errorBody());
                    log = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                } else {
                    String message = response.body().message;
                    log = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                }
                Log.i("ZenveTia", log);
                LogUtil.writeToLogFile(mContext, log + "\n");

                // As in phase one, a non-2xx status or a missing body leaves arg1 at -2. obj keeps
                // what phase one left, which is null after its success path.
                if (response.isSuccessful() && response.body() != null) {

                    if (response.body().errorCode != 200) // different error code has different information.
                    {
                        mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                        mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, response.body().errorCode);
                        if (response.body().errorCode == 401 || response.body().errorCode == 469 || response.body().errorCode == 485) {
                            MainActivity.restartApp(mContext);
                        }
                    } else // success
                    {
                        ArrayList<CategoryInfoMultiLayer> list = response.body().data;
                        // Unlike phase one, an empty or missing list here is accepted: the else
                        // branch clears the toggled table and reports success.
                        if (list != null && list.size() > 0) {
                            ArrayList<CategoryModel> categoryModelList = new ArrayList<>();

                            // This mapping has no FAVORITE case, so a FAVORITE entry goes to
                            // default and keeps the server's name. No branch here copies
                            // isToggled.
                            CategoryModel modelAll = new CategoryModel();
                            CategoryModel modelOther = new CategoryModel();

                            for (CategoryInfoMultiLayer categoryInfoMultiLayer : list) {
                                if (StringUtil.isValid(categoryInfoMultiLayer.categoryType) == true) {
                                    switch (categoryInfoMultiLayer.categoryType) {
                                        case "ALL": {
                                            if (StringUtil.isValid(categoryInfoMultiLayer.guid)) {
                                                modelAll.mGUID = categoryInfoMultiLayer.guid;
                                                modelAll.mName = mContext.getResources().getString(R.string.Com_DefaultCategory_All);
                                                modelAll.mType = categoryInfoMultiLayer.categoryType;
                                                modelAll.mUpdateTime = categoryInfoMultiLayer.updateTime;
                                                modelAll.mHasChildren = categoryInfoMultiLayer.hasChildren;
                                                modelAll.mParentCategoryGUID = categoryInfoMultiLayer.parentCategoryGuid;
                                                modelAll.mSecretaryAccountGUID = categoryInfoMultiLayer.secretaryAccountGuid;
                                                categoryModelList.add(modelAll);
                                            }
                                        }
                                        break;
                                        case "OTHER": {
                                            if (StringUtil.isValid(categoryInfoMultiLayer.guid)) {
                                                modelOther.mGUID = categoryInfoMultiLayer.guid;
                                                modelOther.mName = mContext.getResources().getString(R.string.Com_DefaultCategory_UnFiled);
                                                modelOther.mType = categoryInfoMultiLayer.categoryType;
                                                modelOther.mUpdateTime = categoryInfoMultiLayer.updateTime;
                                                modelOther.mHasChildren = categoryInfoMultiLayer.hasChildren;
                                                modelOther.mParentCategoryGUID = categoryInfoMultiLayer.parentCategoryGuid;
                                                modelOther.mSecretaryAccountGUID = categoryInfoMultiLayer.secretaryAccountGuid;
                                                categoryModelList.add(modelOther);
                                            }
                                        }
                                        break;
                                        default: {
                                            if (StringUtil.isValid(categoryInfoMultiLayer.guid)) {
                                                CategoryModel category = new CategoryModel();
                                                category.mGUID = categoryInfoMultiLayer.guid;
                                                category.mName = categoryInfoMultiLayer.name;
                                                category.mType = categoryInfoMultiLayer.categoryType;
                                                category.mUpdateTime = categoryInfoMultiLayer.updateTime;
                                                category.mHasChildren = categoryInfoMultiLayer.hasChildren;
                                                category.mParentCategoryGUID = categoryInfoMultiLayer.parentCategoryGuid;
                                                category.mSecretaryAccountGUID = categoryInfoMultiLayer.secretaryAccountGuid;
                                                categoryModelList.add(category);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }

                            // Same clear-and-insert transaction as phase one, applied through
                            // ToggledCategory.openDatabase and the toggled table.
                            boolean result = false;

                            SQLiteDatabase sqLiteDatabase = ToggledCategory.openDatabase(mContext);
                            sqLiteDatabase.beginTransaction();
                            try {
                                ToggledCategory.deleteToggledCategoryTable();
                                result = ToggledCategory.insertCategories(categoryModelList);
                                sqLiteDatabase.setTransactionSuccessful();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                sqLiteDatabase.endTransaction();
                            }

                            if (result == true) {
                                // arg1 0 here is the task's final success value, and obj is still
                                // null from phase one.
                                mMessage.arg1 = 0;
                            } else {
                                mMessage.obj = mContext.getString(R.string.Com_Operate_Failed);
                            }
                        } else {
                            // Called without the transaction used above; the stored toggled
                            // categories are removed and the empty answer counts as success.
                            ToggledCategory.deleteToggledCategoryTable();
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
                // arg1 is set to -2 here as well to report the network failure.
                mMessage.arg1 = -2;
                mMessage.obj = mContext.getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                mIsWaitingResponse = false;
            }
        });

        // Second wait, identical to the first; after it, mMessage holds the final combined result.
        while (mIsWaitingResponse == true) {
            SystemClock.sleep(1);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after both phases; without a handler the outcome is only written
        // to the log.
        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(mMessage);
        }
        Log.i("ZenveTia", String.format(Locale.US, "GetCategoryListTask onPostExecute: [%d] [%s]", mMessage.arg1, mMessage.obj));

        super.onPostExecute(result);
    }
}
