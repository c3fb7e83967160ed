/*
 * Lets the user pick one category from a tree and returns its GUID to the calling activity.
 * onCreateView reads the mode and starting GUID from the intent, may show a blocking spinner, and
 * starts one of two loads: in mode 1 LoadGroupListTask fetches categories from the server,
 * otherwise GetCategoryListTask runs first and its EXECUTE_TASK_DONE message to mHandler starts
 * LoadCategoryListTask, which reads the local database. Both loads fill the static mNoteList and
 * then build a CategorySelectorAdapter on the UI thread. Row clicks and handler message 0 update
 * the static mCurrentCategoryGUID, which the Done button returns as SELECT_CATEGORY_GUID.
 */
package com.zenvetia.bcr.worldcard.interfaces.groupeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.CategoryInfoMultiLayer;
import com.zenvetia.retrofit.results.MultiLayerCategoryInfoListResponseResult;
import com.zenvetia.retrofit.task.GetCategoryListTask;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategorySelectorFragment extends Fragment {
    /**
     * The database count must exceed this, so 51 categories show the spinner and 50 do not.
     */
    private static final int NUMBER_OF_CATEGORIES_TO_SHOW_PROGRESS_DIALOG = 50;

    /**
     * Node list handed to the adapter; static, so it is shared by every instance of this fragment
     * and outlives it. Both load tasks replace or clear it.
     */
    public static ArrayList<CategoryNode> mNoteList = new ArrayList<>();

    // UI
    private RecyclerView mListViewItemList;

    // Adapter
    private CategorySelectorAdapter mCategorySelectorAdapter;

    // Progress Dialog
    private ProgressDialog mProgressDialog;

    // Id
    private String mSelectedCategoryGuid;

    private Activity mActivity;

    /**
     * GUIDs passed to the database load outside mode 1; stays null in mode 1.
     */
    private String mUnEditableGroupIDs[] = null;

    /**
     * From the SELECT_CATEGORY_MODE extra: 1 loads from the server, while 0, 2 and any other value
     * load locally and differ only in the title.
     */
    private int mMode = 0;

    /**
     * GUID returned by Done; static, and reset to the All category on each onCreateView.
     */
    public static String mCurrentCategoryGUID = "";

    /**
     * Node the adapter returns for mCurrentCategoryGUID, refreshed whenever the selection changes.
     */
    public static CategoryNode mCurrentCategory = null;

    public static synchronized CategorySelectorFragment newInstance() {
        CategorySelectorFragment fragment = new CategorySelectorFragment();

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept for the click listeners and tasks, which need the activity after onCreateView
        // returns; isFragmentAlive treats null as not alive.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_selector, container, false);

        // Without extras the GUID stays null and the mode stays 0; getInt also yields 0 when only
        // the mode key is missing.
        if (getActivity().getIntent() != null &&
                getActivity().getIntent().getExtras() != null) {
            mSelectedCategoryGuid = getActivity().getIntent().getExtras().getString("INTENT_CATEGORY_GUID");
            mMode = getActivity().getIntent().getExtras().getInt("SELECT_CATEGORY_MODE");
        }

        //Back
        FrameLayout frameLayout_BackButton = view.findViewById(R.id.frameLayout_BackButton);
        frameLayout_BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels so the caller receives no GUID.
                mActivity.setResult(android.app.Activity.RESULT_CANCELED);
                mActivity.finish();
            }
        });

        // Done
        frameLayout_BackButton = view.findViewById(R.id.frameLayout_DoneButton);
        // The reused variable now holds the Done button.
        frameLayout_BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Sends whatever is selected now; with no click this is the All GUID set below.
                intent.putExtra("SELECT_CATEGORY_GUID", mCurrentCategoryGUID);
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
            }
        });

        TextView textView_GroupName = view.findViewById(R.id.textView_GroupName);
        // Any other mode keeps the title from the layout.
        if (mMode == 1) {
            textView_GroupName.setText(R.string.Com_category_change_path);
        } else if (mMode == 2) {
            textView_GroupName.setText(R.string.Tip_selector_toggled_category_title);
        } else if (mMode == 0) {
            textView_GroupName.setText(R.string.Tip_selector_change_category_title);
        }

        // List
        mListViewItemList = (RecyclerView) view.findViewById(R.id.listView_ItemList);
        mListViewItemList.setLayoutManager(new LinearLayoutManager(mActivity));

        // Counts the local database even in mode 1, where the categories come from the server.
        if (DBManager.mCategory.queryAllCategoryCount() > NUMBER_OF_CATEGORIES_TO_SHOW_PROGRESS_DIALOG) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
            }
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The user cannot dismiss it; the load tasks dismiss it in onPostExecute.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        // Starts each visit at the All category, clearing any GUID left in the static field by an
        // earlier instance.
        mCurrentCategoryGUID = Global.DEFAULT_UUID.ALL;
        // GetCategoryListTask is given mHandler. The database load starts only when message EXECUTE_TASK_DONE
        // arrives there.
        if (mMode == 1) {
            LoadGroupListTask loadGroupListTask = new LoadGroupListTask(mActivity);
            // Runs on the thread pool so it does not queue behind other AsyncTasks, which run one
            // at a time under plain execute.
            loadGroupListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // These two default GUIDs are passed to loadCategoryList as its second argument.
            mUnEditableGroupIDs = new String[]{Global.DEFAULT_UUID.FAVORITES,
                    Global.DEFAULT_UUID.UNVERIFIED};

            GetCategoryListTask getCategoryListTask = new GetCategoryListTask(mActivity, mHandler);
            getCategoryListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // Fragment life cycle behavior
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean isFragmentAlive() {
        // True only while the activity exists and is not finishing and the fragment is attached
        // and not being removed; used to skip dismissing the dialog on a dying window.
        return mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving()
                && !isDetached();
    }

    /**
     * Closes the screen without returning a selection.
     */
    public void saveGroup() {
        mActivity.setResult(android.app.Activity.RESULT_CANCELED);
        mActivity.finish();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Rows carry their CategoryNode as the view tag; a click on a view with no tag is
            // ignored.
            CategoryNode categoryNode = (CategoryNode) view.getTag();
            if (categoryNode != null) {
                mCurrentCategoryGUID = categoryNode.getGUID();
                // The adapter is told the new GUID and returns the matching node.
                mCurrentCategory = mCategorySelectorAdapter.setCategoryGUID(mCurrentCategoryGUID);
                // Rebinds every row so both the old and the new selection redraw.
                mCategorySelectorAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Created with no looper argument, so it runs on the looper of the thread that builds the
     * fragment, normally the main thread. It is given to GetCategoryListTask and, through
     * setHandler, to the adapter.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message EXECUTE_TASK_DONE starts the local database load.
                case GetCategoryListTask.EXECUTE_TASK_DONE:
                    // The database load waits for this message, so it starts only after
                    // GetCategoryListTask has finished its own work.
                    LoadCategoryListTask loadCommentModeListener = new LoadCategoryListTask();
                    loadCommentModeListener.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;

                // Message 0 sets the selection from a GUID string in obj without calling
                // notifyDataSetChanged; a null obj leaves the selection unchanged.
                case 0:
                    if (msg.obj != null) {
                        mCurrentCategoryGUID = (String) msg.obj;
                        mCurrentCategory = mCategorySelectorAdapter.setCategoryGUID(mCurrentCategoryGUID);
                    }
                    break;
            }
        }

    };

    /**
     * Local load path used outside mode 1: reads the tree from the database in the background,
     * then builds the adapter on the UI thread.
     */
    private class LoadCategoryListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... none) {
            // Replaces the static list with the database result, passing the two default GUIDs and
            // the VersionManager.isEastLanguage flag.
            mNoteList = DBManager.mCategory.loadCategoryList(mActivity, mUnEditableGroupIDs,
                    VersionManager.isEastLanguage(mActivity));
            return null;
        }

        @Override
        protected void onPostExecute(final Void none) {
            try {
                // Dismiss only when showing and the fragment is alive; an exception here is
                // printed so the list still gets built.
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Mode 0 is passed to the adapter whatever mMode is. A failing constructor is
                // caught and printed, leaving the list without an adapter.
                mCategorySelectorAdapter = new CategorySelectorAdapter(mActivity, mNoteList, 0,
                        mOnClickListener);
                mCategorySelectorAdapter.setHandler(mHandler);
                // The selection is set from mCurrentCategoryGUID before the adapter is attached,
                // and expandOrCollapse is then called with the same GUID.
                mCurrentCategory = mCategorySelectorAdapter.setCategoryGUID(mCurrentCategoryGUID);
                mListViewItemList.setAdapter(mCategorySelectorAdapter);
                mCategorySelectorAdapter.expandOrCollapse(mCurrentCategoryGUID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(none);
        }
    }

    /**
     * Server load for mode 1. doInBackground logs in or refreshes the token, enqueues a Retrofit
     * call and spins until its callback clears mIsWaitingResponse, then onPostExecute shows the
     * list or the error.
     */
    private class LoadGroupListTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set before the first enqueue and cleared last in each callback; being volatile, its
         * clearing also makes the callback's earlier writes to mMessage and mNoteList visible to
         * the waiting thread.
         */
        private volatile boolean mIsWaitingResponse = false;
        /**
         * Result holder, not sent anywhere: arg1 is the status, negative meaning failure, and obj
         * is the text shown on failure.
         */
        private Message mMessage = new Message();
        private Context mContext;
        /**
         * Models collected from the first response; the toggled-list step builds the hierarchy
         * from these too.
         */
        private ArrayList<CategoryModel> mCategoryModels = new ArrayList<>();
        /**
         * True when the all-by-account request is used; building the hierarchy is then left to the
         * second request.
         */
        private boolean mIsGetToggledCategory = false;

        public LoadGroupListTask(Context context) {
            mContext = context;
        }

        // Handles a long-running task.
        @Override
        protected Void doInBackground(Void... none) {
            // Negative means login or token refresh failed; the else branch below turns that code
            // into the message.
            mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mContext);

            if (mMessage.arg1 >= 0) {
                // Treated as a failure until a response succeeds.
                mMessage.arg1 = -1;

                String token = AppPreferenceManager.getInstance().getUserToken(mContext);
                String accountGuid = AppPreferenceManager.getInstance().getUserGUID(mContext);
                // Set before enqueue so the wait loop cannot pass before the callback runs.
                mIsWaitingResponse = true;
                Call<MultiLayerCategoryInfoListResponseResult> getMultilayerCategoryCall = null;
                // Mode 1 requests the move list for the GUID from the intent; any other mode
                // requests all categories of the account and turns on the toggled step.
                if (mMode == 1) {
                    getMultilayerCategoryCall = RestClient.getApiMultiLayerCategory().get_list_for_move(token,
                            accountGuid, mSelectedCategoryGuid);
                } else {
                    mIsGetToggledCategory = true;
                    getMultilayerCategoryCall = RestClient.getApiMultiLayerCategory().get_all_by_account(token,
                            accountGuid);
                }

                // enqueue returns at once; Retrofit on Android runs the callback on the main
                // thread while this background thread waits below.
                getMultilayerCategoryCall.enqueue(new Callback<MultiLayerCategoryInfoListResponseResult>() {
                    @Override
                    public void onResponse(Call<MultiLayerCategoryInfoListResponseResult> call, Response<MultiLayerCategoryInfoListResponseResult> response) {
                        String log;
                        // A null body still logs the status code, and the error body is passed to
                        // RestManager for logging.
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            log = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                        } else {
                            log = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message);
                        }
                        Log.i("InkLeaf", log);

                        LogUtil.writeToLogFile(mContext, log + "\n");

                        // Only a successful body with errorCode ERROR_CODE_IS_SUCCESSFUL and a non-empty list can set
                        // arg1 to 0. Every other path leaves -1 or a server-mapped code.
                        if (response.isSuccessful() && response.body() != null) {
                            switch (response.body().errorCode) {
                                case RestClient.ERROR_CODE_IS_SUCCESSFUL:
                                    ArrayList<CategoryInfoMultiLayer> listCategoryInfoMultiLayers = response.body().data;

                                    if (listCategoryInfoMultiLayers != null && listCategoryInfoMultiLayers.size() > 0) {
                                        // The shared static list is emptied as soon as a non-empty
                                        // reply arrives, before the new tree is built.
                                        mNoteList.clear();
                                        for (CategoryInfoMultiLayer categoryInfoMultiLayer : listCategoryInfoMultiLayers) {
                                            // Entries whose GUID fails StringUtil.isValid are
                                            // skipped.
                                            if (StringUtil.isValid(categoryInfoMultiLayer.guid)) {
                                                CategoryModel categoryModel = new CategoryModel();
                                                categoryModel.mGUID = categoryInfoMultiLayer.guid;
                                                // The All category gets the local
                                                // Com_DefaultCategory_All text instead of the
                                                // server's name when its GUID equals
                                                // Global.DEFAULT_UUID.ALL.
                                                if (categoryInfoMultiLayer.guid.compareTo(Global.DEFAULT_UUID.ALL) != 0) {
                                                    categoryModel.mName = categoryInfoMultiLayer.name;
                                                } else {
                                                    categoryModel.mName = mContext.getResources().getString(R.string.Com_DefaultCategory_All);
                                                }
                                                categoryModel.mType = categoryInfoMultiLayer.categoryType;
                                                categoryModel.mUpdateTime = categoryInfoMultiLayer.updateTime;
                                                categoryModel.mHasChildren = categoryInfoMultiLayer.hasChildren;
                                                categoryModel.mHasToggled = categoryInfoMultiLayer.isToggled;
                                                categoryModel.mParentCategoryGUID = categoryInfoMultiLayer.parentCategoryGuid;
                                                categoryModel.mSecretaryAccountGUID = categoryInfoMultiLayer.secretaryAccountGuid;

                                                mCategoryModels.add(categoryModel);
                                            }
                                        }

                                        if (!mIsGetToggledCategory) {
                                            // bindCategoryHierarchy turns the flat models into the
                                            // node list, with a null second argument.
                                            mNoteList = DBManager.mCategory.bindCategoryHierarchy(mCategoryModels, null, VersionManager.isEastLanguage(mActivity));

                                            mMessage.arg1 = 0;
                                        }
                                    } else {
                                        // An empty or missing list keeps arg1 at -1 and sets a
                                        // message, so the screen shows a toast and closes.
                                        mMessage.obj = mContext.getString(R.string.Sync_sentence_LoginFailed);
                                    }
                                    break;

                                case RestClient.ERROR_CODE_UNAUTHORIZED:
                                case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                    mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                    mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, response.body().errorCode);
                                    // After mapping the code and text, these three errors also
                                    // restart the app.
                                    MainActivity.restartApp(mContext);
                                    break;

                                default:
                                    mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                    mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, response.body().errorCode);
                                    break;
                            }
                        }

                        // Cleared last on every path so the waiting thread reads final mMessage
                        // values.
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<MultiLayerCategoryInfoListResponseResult> call, Throwable t) {
                        String log = "onFailure: [" + t + "] [" + t.getMessage() + "]";
                        Log.i("InkLeaf", log);

                        LogUtil.writeToLogFile(mContext, log + "\n");

                        // Network failure: arg1 keeps -1, so onPostExecute shows this text and
                        // finishes the activity.
                        mMessage.obj = mContext.getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                        mIsWaitingResponse = false;
                    }
                });

                // Busy-wait in 1 ms sleeps with no timeout, so the task ends only when a callback
                // runs.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1L);
                }

                // Second request, only after all-by-account; on success it rebuilds mNoteList from
                // the models of the first reply and sets arg1 to 0.
                if (mIsGetToggledCategory) {
                    RestClient.getApiMultiLayerCategory().get_toggled_list(token)
                            .enqueue(new Callback<MultiLayerCategoryInfoListResponseResult>() {
                                @Override
                                public void onResponse(Call<MultiLayerCategoryInfoListResponseResult> call, Response<MultiLayerCategoryInfoListResponseResult> response) {
                                    String log;
                                    if (response.body() == null) {
                                        RestManager.logResponseBody(response.errorBody());
                                        log = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                                    } else {
                                        log = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message);
                                    }
                                    Log.i("InkLeaf", log);

                                    LogUtil.writeToLogFile(mContext, log + "\n");

                                    if (response.isSuccessful() && response.body() != null) {
                                        switch (response.body().errorCode) {
                                            case RestClient.ERROR_CODE_IS_SUCCESSFUL:
                                                ArrayList<CategoryInfoMultiLayer> listCategoryInfoMultiLayers = response.body().data;

                                                if (listCategoryInfoMultiLayers != null && listCategoryInfoMultiLayers.size() > 0) {
                                                    mNoteList = DBManager.mCategory.bindCategoryHierarchy(mCategoryModels, null, VersionManager.isEastLanguage(mActivity));

                                                    mMessage.arg1 = 0;
                                                } else {
                                                    mMessage.obj = mContext.getString(R.string.Sync_sentence_LoginFailed);
                                                }
                                                break;

                                            case RestClient.ERROR_CODE_UNAUTHORIZED:
                                            case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                            case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                                mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                                mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, response.body().errorCode);
                                                MainActivity.restartApp(mContext);
                                                break;

                                            default:
                                                mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                                mMessage.obj = ErrorCodeUtil.convertServerCodeToMessage(mContext, response.body().errorCode);
                                                break;
                                        }
                                    }

                                    mIsWaitingResponse = false;
                                }

                                @Override
                                public void onFailure(Call<MultiLayerCategoryInfoListResponseResult> call, Throwable t) {
                                    String log = "onFailure: [" + t + "] [" + t.getMessage() + "]";
                                    Log.i("InkLeaf", log);

                                    LogUtil.writeToLogFile(mContext, log + "\n");

                                    mMessage.obj = mContext.getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                                    mIsWaitingResponse = false;
                                }
                            });

                    while (mIsWaitingResponse) {
                        SystemClock.sleep(1L);
                    }
                }
            } else {
                // Login failed: arg1 keeps the failure code and obj gets its message for the
                // toast.
                mMessage.obj = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
            }

            return null;
        }

        // Shows the loaded categories, or the error and closes the screen.
        @Override
        protected void onPostExecute(Void none) {
            try {
                // Same guarded dismiss as in the local task.
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Any non-negative arg1 counts as success and shows the list.
            if (mMessage.arg1 >= 0) {
                try {
                    mCategorySelectorAdapter = new CategorySelectorAdapter(mActivity, mNoteList, 0,
                            mOnClickListener);
                    mCategorySelectorAdapter.setHandler(mHandler);
                    mCurrentCategory = mCategorySelectorAdapter.setCategoryGUID(mCurrentCategoryGUID);
                    mListViewItemList.setAdapter(mCategorySelectorAdapter);
                    mCategorySelectorAdapter.expandOrCollapse(mCurrentCategoryGUID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (mMessage.obj != null) {
                // With arg1 negative and obj set, the error is toasted and the activity finishes.
                // A non-2xx reply or a null body leaves obj null, so the screen stays open with no
                // list.
                Toast.makeText(mActivity, (String) mMessage.obj, Toast.LENGTH_SHORT).show();

                mActivity.finish();
            }

            super.onPostExecute(none);
        }
    }
}
