/*
 * Shows the user's toggled categories in a drag-sortable list, where a new category can be added
 * through the category selector and the order changed by dragging. Every network task reports back
 * through mHandler by its EXECUTE_TASK_DONE code. A successful add or reorder starts
 * GetCategoryListTask, and its success starts LoadToggledListTask, which rereads the local
 * database into the static mEditableToggledList and refreshes the adapter. One shared progress
 * dialog is shown before each chain and dismissed on an error or when the reload ends.
 * mIsEditOrder records that a reorder was sent, so Back can reload before finishing.
 */
package com.zenvetia.bcr.worldcard.interfaces.togglededitor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.activities.CategorySelectorActivity;
import com.zenvetia.bcr.worldcard.interfaces.normals.dragsort.DragSortItemView;
import com.zenvetia.bcr.worldcard.interfaces.normals.dragsort.DragSortListView;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.database.ToggledCategory;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.retrofit.task.CheckServiceStatusTask;
import com.zenvetia.retrofit.task.GetCategoryListTask;
import com.zenvetia.retrofit.task.SetToggledCategoryOrderTask;
import com.zenvetia.retrofit.task.SetToggledCategoryTask;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;

import java.util.ArrayList;

/**
 * Fragment of the category editor.
 */
public class ToggledEditorFragment extends Fragment {

    private DragSortListView mListViewItemList;
    // Category list used by the toggled editor.
    public static ArrayList<CategoryModel> mEditableToggledList = new ArrayList<>();

    private Activity mActivity;
    /**
     * Shared spinner, created lazily and reused by onCreateView, the drop listener and
     * onActivityResult; mHandler dismisses it on errors and LoadToggledListTask dismisses it on
     * success.
     */
    private ProgressDialog mProgressDialog;
    private TextView mNoItemTextViewTip;

    // ListView Adapter
    private ToggledEditorAdapter mToggledEditorAdapter;
    /**
     * Set to true after a drop sends a new order and cleared by LoadToggledListTask; Back reads it
     * to choose between DragSortTask and finishing at once.
     */
    private boolean mIsEditOrder = false;

    /**
     * Kept in a field so the listener can pass itself to the remove call once the list has laid
     * out its first row.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = null;

    public static synchronized ToggledEditorFragment newInstance() {
        ToggledEditorFragment fragment = new ToggledEditorFragment();
        return fragment;
    }

    /**
     * Keeps the activity for dialogs, tasks, results and finishing; isFragmentAlive treats a null
     * reference as not alive.
     */
    @Override
    public void onAttach(Activity aActivity) {
        super.onAttach(aActivity);
        mActivity = aActivity;
    }

    /**
     * Builds the UI and wires the Back, Add and drop handlers, then shows the spinner and starts
     * GetCategoryListTask; the list fills only after mHandler receives that task's result.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_togglededitor, container, false);

        FrameLayout buttonBack = (FrameLayout) rootView.findViewById(R.id.frameLayout_BackButton);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a sent reorder has not yet been reloaded, DragSortTask rereads the
                // database and then finishes with RESULT_OK; otherwise the activity finishes
                // straight away.
                if (mIsEditOrder) {
                    new DragSortTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    mActivity.setResult(Activity.RESULT_OK);
                    mActivity.finish();
                }
            }
        });

        // mHandler opens the selector only when CheckServiceStatusTask reports arg1 0 and arg2 1;
        // any other result does nothing and shows no message.
        FrameLayout buttonAdd = (FrameLayout) rootView.findViewById(R.id.frameLayout_AddButton);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check service status before opening the category selector.
                new CheckServiceStatusTask(getActivity(), mHandler, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        mNoItemTextViewTip = (TextView) rootView.findViewById(R.id.textView_tipForNoItemList);

        //  Initial adapter object which manages each item in the list view.
        mToggledEditorAdapter = new ToggledEditorAdapter(mActivity, mHandler);
        // Initial list view to add each item and layout settings.
        mListViewItemList = (DragSortListView) rootView.findViewById(R.id.listView_ItemList);
        // Set list view adapter
        mListViewItemList.setAdapter(mToggledEditorAdapter);

        if (mListViewItemList != null) {
            mListViewItemList.setDropListener(new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Set item order
                    if (from < to) {
                        // Moving down, the copy is inserted past the target before the original is
                        // removed, so index from still points at the original. Example: [A,B,C,D]
                        // with from 0 and to 2 gives [A,B,C,A,D], then [B,C,A,D], and A lands at
                        // index 2.
                        CategoryModel newGroup = mEditableToggledList.get(from);
                        mEditableToggledList.add(to + 1, newGroup);
                        mEditableToggledList.remove(from);
                    } else {
                        // Moving up, the item is removed first, which leaves the lower target
                        // index unchanged. Example: [A,B,C,D] with from 3 and to 1 gives [A,B,C],
                        // then [A,D,B,C]; when from equals to the list is left unchanged.
                        CategoryModel newGroup = mEditableToggledList.get(from);
                        mEditableToggledList.remove(from);
                        mEditableToggledList.add(to, newGroup);
                    }

                    // Collect the category GUIDs in the new order.
                    ArrayList<String> toggledCategories = new ArrayList<>();
                    // The full list of GUIDs is sent in order, not just the moved item, so the
                    // server receives the whole new ordering.
                    for (CategoryModel group : mEditableToggledList) {
                        toggledCategories.add(group.mGUID);
                    }

                    // Reuses the shared dialog so that the handler or LoadToggledListTask can
                    // dismiss it later.
                    if (mProgressDialog == null)
                        mProgressDialog = new ProgressDialog(mActivity);

                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
                    mProgressDialog.show();

                    // Call set toggled-category order task.
                    new SetToggledCategoryOrderTask(mActivity, mHandler, toggledCategories).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Set after the task starts, so a Back press before the reload ends goes
                    // through DragSortTask.
                    mIsEditOrder = true;
                }
            });
        }

        mListViewItemList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Dismissed by LoadToggledListTask after a successful load, or by the GetCategoryListTask
        // error branch in mHandler.
        if (mProgressDialog == null)
            mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
        mProgressDialog.show();

        // Get category list.
        new GetCategoryListTask(mActivity, mHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    /**
     * Branches on resultCode alone, without checking requestCode. Any RESULT_OK that carries a
     * SELECT_CATEGORY_GUID extra adds that category.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_OK:
                String selectCategoryGuid = data.getExtras().getString("SELECT_CATEGORY_GUID");
                if (selectCategoryGuid != null) {
                    if (mProgressDialog == null)
                        mProgressDialog = new ProgressDialog(mActivity);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
                    mProgressDialog.show();

                    // A one-element list carrying only the newly selected category; success
                    // reloads the list through mHandler.
                    ArrayList<String> arrayList = new ArrayList<>();
                    arrayList.add(selectCategoryGuid);
                    // Call set toggled-category list task
                    new SetToggledCategoryTask(mActivity, mHandler, arrayList, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Blocking database read through DBManager's toggled-category table. It is static so both
     * background tasks can call it off the main thread.
     */
    public static ArrayList<CategoryModel> loadEditableToggledList(Context aContext) {
        ArrayList<CategoryModel> groupList = DBManager.mToggledCategory.queryCategoryNoCount(aContext);
        return groupList;
    }

    /**
     * Holds the screen in its current orientation family, allowing either way up, while the
     * first-run tips play; unlockOrientation releases it when the dismiss message arrives.
     */
    private void lockOrientation() {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    private void unlockOrientation() {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * True only if the activity is set and not finishing and the fragment is added, not being
     * removed and not detached. It guards dialog dismissals that run after async callbacks.
     */
    private boolean isFragmentAlive() {
        return (mActivity != null && !mActivity.isFinishing()) ? isAdded() && !isRemoving() && !isDetached() : false;
    }

    /**
     * Receives the completion messages from every task and chains the next step. In the save
     * branches, a failure needs both a negative arg1 and a non-null obj.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // If the reorder save fails, the dialog closes and obj is shown. Any other result
                // reloads the list, including a negative arg1 with a null obj, and
                // LoadToggledListTask then closes the dialog.
                case SetToggledCategoryOrderTask.EXECUTE_TASK_DONE:

                    if (msg.arg1 < 0 && msg.obj != null) {
                        if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                            mProgressDialog.dismiss();
                        }
                        Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_LONG).show();
                    } else {
                        // Reload category list.
                        new GetCategoryListTask(mActivity, mHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
                // Same handling as the order save, but for adding a category from the selector.
                case SetToggledCategoryTask.EXECUTE_TASK_DONE:

                    if (msg.arg1 < 0 && msg.obj != null) {
                        if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                            mProgressDialog.dismiss();
                        }
                        Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_LONG).show();
                    } else {
                        // Reload category list.
                        new GetCategoryListTask(mActivity, mHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
                case CheckServiceStatusTask.EXECUTE_TASK_DONE:
                    // Service status checked: open the category selector.
                    int serviceType = msg.arg2;

                    // Only arg1 0 together with arg2 1 opens the selector.
                    if (msg.arg1 == 0 &&
                            serviceType == 1) {
                        // Started through the fragment's startActivityForResult, so the chosen
                        // GUID comes back to onActivityResult here.
                        Intent intent = new Intent(mActivity, CategorySelectorActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("SELECT_CATEGORY_MODE", 2);
                        startActivityForResult(intent, CategorySelectorActivity.REQUEST_CODE_SELECTOR);
                    }
                    break;
                // Here arg1 0 means the category list fetch succeeded, and the local database is
                // then reread. Any other code dismisses the dialog, shows obj or the message
                // looked up for arg1, and closes the activity, so a failed load exits the editor.
                case GetCategoryListTask.EXECUTE_TASK_DONE:
                    // Toggled categories saved: reload the list or report the error.
                    if (msg.arg1 == 0) {
                        new LoadToggledListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                            mProgressDialog.dismiss();
                        }

                        if (msg.obj != null) {
                            Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        } else {
                            // Fallback text when the task supplies no message of its own.
                            String messageString = ErrorCodeUtil.queryErrorMessage(mActivity, msg.arg1);
                            Toast.makeText(mActivity, messageString, Toast.LENGTH_SHORT).show();
                        }

                        // RESULT_OK is still returned even though the load failed.
                        mActivity.setResult(Activity.RESULT_OK);
                        mActivity.finish();
                    }
                    break;
            }
        }

    };

    /**
     * Reload the toggled list and close the editor.
     */
    private class DragSortTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Its own dialog, separate from the fragment's shared one, so onPostExecute dismisses only
         * the one this task showed.
         */
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Skips the dialog if the fragment is no longer attached or its activity is finishing.
            if (isFragmentAlive()) {
                // Create progress dialog
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Replaces the static list reference with a fresh database read.
            mEditableToggledList = loadEditableToggledList(mActivity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                mProgressDialog.dismiss();
            }

            // Update category list view.
            if (mEditableToggledList.size() <= 0) {
                // An empty list shows the no-item tip instead of leaving the screen blank.
                mNoItemTextViewTip.setVisibility(View.VISIBLE);
            } else {
                mNoItemTextViewTip.setVisibility(View.GONE);
            }

            mToggledEditorAdapter.notifyDataSetChanged();

            // Always closes the editor after the reload; this task exists only for Back presses
            // that follow a reorder.
            mActivity.setResult(Activity.RESULT_OK);
            mActivity.finish();

            super.onPostExecute(result);
        }
    }

    /**
     * Load Category list from data source onto UI.
     */
    public class LoadToggledListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread because loadEditableToggledList queries the database.
            mEditableToggledList = loadEditableToggledList(mActivity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The list now reflects the saved order, so Back can finish directly.
            mIsEditOrder = false;
            // Ends the spinner that was shown before the chain of tasks that led here.
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                mProgressDialog.dismiss();
            }

            // Update category list view.
            mToggledEditorAdapter.notifyDataSetChanged();

            // Size zero shows the no-item tip; any other size hides it.
            if (mEditableToggledList.size() <= 0) {
                mNoItemTextViewTip.setVisibility(View.VISIBLE);
            } else {
                mNoItemTextViewTip.setVisibility(View.GONE);
            }

            // The flag is switched off before the tips are set up, so later loads skip this block.
            if (AppPreferenceManager.getInstance().getIsFirstOpenCategoryEditor(mActivity)) {
                AppPreferenceManager.getInstance().setIsFirstOpenCategoryEditor(mActivity, false);
                // Layout global listener for Tips.
                mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Runs on each layout pass until the list has a size and at least one row,
                    // because the second tip targets a view inside the first row.
                    @Override
                    public void onGlobalLayout() {
                        // Waiting for layout ready.
                        if (mListViewItemList.getHeight() > 0 && mListViewItemList.getWidth() > 0 && mListViewItemList.getChildCount() > 0) {
                            // removeOnGlobalLayoutListener exists from API 16; older releases use
                            // the older method name.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                mListViewItemList.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
                            } else {
                                mListViewItemList.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
                            }
                            // Locks only once the tips are ready to be built, so orientation is
                            // never held when the list has no rows.
                            lockOrientation();

                            // This local handler unlocks orientation when it receives
                            // R.id.click_tips, the message for the dismiss button click.
                            TipsManager mTipsManager = new TipsManager(new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    // Click dismiss button
                                    if (msg.what == R.id.click_tips) {
                                        unlockOrientation();
                                    }
                                    super.handleMessage(msg);
                                }
                            });

                            // Set the tips title
                            String[] title = {
                                    getString(R.string.Tip_title_categoryeditor_add_category),
                                    getString(R.string.Tip_title_categoryeditor_change_category_order)};

                            // Set the tips contents
                            String[] value = {
                                    getString(R.string.Tip_content_categoryeditor_add_category),
                                    getString(R.string.Tip_content_categoryeditor_change_category_order)};

                            // Walks the first visible row from DragSortItemView to RelativeLayout
                            // to LinearLayout to that layout's second child. The casts depend on
                            // the row layout structure, so changing that layout breaks this code.
                            DragSortItemView dragSortItemView = (DragSortItemView) mListViewItemList.getChildAt(0);
                            RelativeLayout relativeLayout = (RelativeLayout) dragSortItemView.getChildAt(0);
                            LinearLayout linearLayout = (LinearLayout) relativeLayout.getChildAt(0);
                            FrameLayout frameLayout = (FrameLayout) linearLayout.getChildAt(1);

                            // Paired by index with title and value: tip 0 targets the Add button
                            // and tip 1 the frame found in the first row.
                            int[] id = {R.id.frameLayout_AddButton, frameLayout.getId()};

                            // Builds one window per title, each with a dismiss button, and queues
                            // them in order on the manager.
                            for (int i = 0; i < title.length; i++) {
                                TipsWindow mTipsWindow = new TipsWindow(mActivity);
                                mTipsWindow.setTitle(title[i]);
                                mTipsWindow.setDescription(value[i]);
                                mTipsWindow.setMainTarget(new ViewTarget(id[i], mActivity));
                                mTipsWindow.setMainTargetVisible(true);
                                mTipsWindow.setButtonDismiss(true);
                                mTipsManager.add(mTipsWindow);
                            }
                            // Starts the queued tips only after both windows have been added.
                            mTipsManager.play();
                        }
                    }
                };

                // Waiting for layout ready and then default point to tips position.
                mListViewItemList.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
            }

            super.onPostExecute(aVoid);
        }
    }
}
