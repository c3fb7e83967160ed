/*
 * Lets the user pick a shared account and one of its categories, saves the pick as the secretary
 * account and category in AppPreferenceManager, and lets the user add, rename or delete categories
 * under that account. onCreateView shows a progress dialog and starts AccountListTask. Its result
 * reaches mHandler, which builds one root node whose children are the account nodes and installs
 * the adapter. If a saved account and category exist, mHandler then starts
 * LoadAccountCategoryTask, which fetches that account's category tree, grafts it under the account
 * node and rebuilds the adapter. Row events and the add, rename and delete results all rewrite the
 * shared selection fields and mNoteList, then start a reload.
 */
package com.zenvetia.bcr.worldcard.interfaces.secretary.accountpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.interfaces.cardeditor.ClearableEditText;
import com.zenvetia.bcr.worldcard.interfaces.secretary.ShareAccountComparator;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.category.AccountCategoryNode;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.models.CategoryInfoMultiLayer;
import com.zenvetia.retrofit.models.ContactNumberOfCategoriesRequest;
import com.zenvetia.retrofit.results.AccountInfoLessListResponseResult;
import com.zenvetia.retrofit.results.MultiLayerCategoryInfoListResponseResult;
import com.zenvetia.retrofit.task.CreateCategoryTask;
import com.zenvetia.retrofit.task.DeleteCategoryTask;
import com.zenvetia.retrofit.task.RenameCategoryTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class AccountSelectorFragment extends Fragment
{
    /**
     * Set in onAttach and used by every listener, dialog and task below; it is null until the
     * fragment is attached.
     */
    private Activity mActivity = null;
    private RecyclerView mListViewItemList;
    /**
     * Roots handed to the adapter. The code reads index 0 as the shared root node, whose children
     * are the account nodes, and grafts each account's categories beneath them, so every load path
     * expects exactly one root here.
     */
    private ArrayList<AccountCategoryNode> mNoteList = new ArrayList<>();
    private AccountSelectorAdapter mCategorySelectorAdapter;
    private ProgressDialog mProgressDialog;
    /**
     * Account list posted by AccountListTask; mHandler sorts it in place before building the
     * account nodes.
     */
    private ArrayList<AccountInfoLess> mSharedAccounts;
    /**
     * GUID of the account whose categories are being edited or chosen. It can also hold
     * SHARED_ALL_NODE_GUID when the root row is picked, and it is replaced by the saved secretary
     * account once the account list arrives.
     */
    private String mSelectedAccountGuid = "";
    /**
     * GUID of the selected category, or an empty string when an account or the root row is the
     * selection. Done refuses to save while it is empty, and the add button then falls back to the
     * account as the parent.
     */
    private String mSelectedCategoryGuid = "";
    /**
     * Raised by mHandler case 1 and consumed once by onResume to refetch the tree.
     */
    private boolean mIsReloadCategory = false;
    /**
     * New name typed in the rename dialog. mActionHandler reads the rename result's obj as a
     * category GUID, so the name is kept here for rebuilding the saved path after a successful
     * rename.
     */
    private String mCategoryName = "";

    /**
     * Takes no arguments; all state is loaded from the server and preferences in onCreateView.
     */
    public static synchronized AccountSelectorFragment newInstance()
    {
        return new AccountSelectorFragment();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Kept as the context for dialogs, toasts, preferences and activity results throughout the
        // fragment.
        mActivity = activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Wires the back, done, add, rename and delete controls, then sets up the list and starts
        // the first account load; the progress dialog shown here is dismissed by
        // AccountListTask.onPostExecute.
        View rootView = inflater.inflate(R.layout.fragment_secretary_account_selector, container, false);
        FrameLayout frameLayout_BackButton = rootView.findViewById(R.id.frameLayout_BackButton);
        frameLayout_BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Leaves without touching the saved secretary preferences.
                mActivity.setResult(Activity.RESULT_CANCELED);
                mActivity.finish();
            }
        });
        FrameLayout frameLayout_DoneButton = rootView.findViewById(R.id.frameLayout_DoneButton);
        frameLayout_DoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Both GUIDs must be non-empty. Picking an account row through mHandler case 0 or
                // 2 clears the category GUID, so the user must pick a category before Done saves
                // anything.
                if (StringUtil.isValid(mSelectedAccountGuid) == false || StringUtil.isValid(mSelectedCategoryGuid) == false) {
                    Toast.makeText(mActivity, getResources().getString(R.string.Tip_selector_change_category_title), Toast.LENGTH_SHORT).show();
                }
                else {
                    // The account GUID and name are written only if the adapter still holds a node
                    // for that GUID.
                    AccountCategoryNode account = mCategorySelectorAdapter.findCategoryNode(mSelectedAccountGuid);
                    if (account != null) {
                        Log.i("Dev20210901", "mSelectedAccountGuid=" + mSelectedAccountGuid);
                        AppPreferenceManager.getInstance().setSecretaryAccountGuid(mActivity, mSelectedAccountGuid);
                        AppPreferenceManager.getInstance().setSecretaryAccountName(mActivity, account.mName);
                    }
                    AccountCategoryNode category = mCategorySelectorAdapter.findCategoryNode(mSelectedCategoryGuid);
                    if (category != null) {
                        // Builds the saved name by walking parents up to, but not including, the
                        // account node. Example: for category "Sales" whose parent is "Clients"
                        // under the selected account, the path starts as "Sales", the parent
                        // "Clients" is not the account so it becomes "Clients/Sales", and the next
                        // parent is the account, so the loop stops there.
                        String fullPathName = category.mName;
                        while (category.mParent != null && category.mParent.mGUID.compareToIgnoreCase(mSelectedAccountGuid) != 0) {
                            category = category.mParent;
                            fullPathName = category.mName + "/" + fullPathName;
                        }
                        AppPreferenceManager.getInstance().setSecretaryCategoryGuid(mActivity, mSelectedCategoryGuid);
                        AppPreferenceManager.getInstance().setSecretaryCategoryName(mActivity, fullPathName);
                    }
                    // RESULT_OK is returned even if neither node was found and nothing was
                    // written.
                    mActivity.setResult(Activity.RESULT_OK);
                    mActivity.finish();
                }
            }
        });
        Button btn_add_category = (Button) rootView.findViewById(R.id.btn_add_category);
        btn_add_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountCategoryNode note = null;
                // The new category's parent is the selected category, or the account itself when
                // no category is selected.
                if (StringUtil.isValid(mSelectedCategoryGuid) == false) {
                    note = mCategorySelectorAdapter.findCategoryNode(mSelectedAccountGuid);
                } else {
                    note = mCategorySelectorAdapter.findCategoryNode(mSelectedCategoryGuid);
                }
                if (null != note) {
                    // Adding is refused under the root row (type "ALL") and under the "OTHER"
                    // category; account rows and normal categories are allowed.
                    if ((note.mType.compareToIgnoreCase("ALL") != 0) && (note.mCategoryType.compareToIgnoreCase("OTHER") != 0)) {
                        final EditText editText = new EditText(mActivity);
                        editText.setText("");
                        editText.setSingleLine(true);
                        // The filter caps typing at 40 characters; the check after trimming
                        // repeats that limit for the value actually sent.
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
                        // Both buttons get empty listeners here. The real positive action is
                        // attached to the button after show(), which keeps the dialog open when
                        // validation fails, so the user can correct the name instead of retyping
                        // it.
                        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(mActivity).setCancelable(false).setMessage(R.string.Data_AddNewGroup).setView(editText)
                                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The name is trimmed before it is validated and measured, so
                                // surrounding spaces neither count toward the 40-character limit
                                // nor reach the server.
                                String CategoryName = editText.getText().toString().trim();
                                if (StringUtil.isValid(CategoryName)) {
                                    if (CategoryName.length() <= 40) {
                                        if (mProgressDialog == null) {
                                            mProgressDialog = new ProgressDialog(mActivity);
                                        }
                                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        mProgressDialog.setCancelable(false);
                                        String msg = getResources().getString(R.string.Tip_PleaseWait);
                                        mProgressDialog.setMessage(msg);
                                        mProgressDialog.show();
                                        // The task receives the account GUID, the name and the
                                        // current category GUID, which is empty when the account
                                        // row is the parent. Its result arrives in mActionHandler
                                        // under CreateCategoryTask.EXECUTE_TASK_DONE.
                                        new CreateCategoryTask(mActivity, mActionHandler, mSelectedAccountGuid, CategoryName, mSelectedCategoryGuid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        try {
                                            // The dialog is closed only after the request has
                                            // started; a failure to dismiss is printed and
                                            // otherwise ignored.
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    else {
                                        // The length message is formatted with the same
                                        // 40-character limit used by the input filter.
                                        Toast.makeText(mActivity, String.format(getString(R.string.Tip_InvalidCategoryNameLength), 40), Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(mActivity, R.string.Tip_InvalidCategoryName, Toast.LENGTH_LONG).show();
                                }

                            }
                        });
                    }
                    else {
                        Toast.makeText(mActivity, getResources().getString(R.string.Tip_category_default_node), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mActivity, getResources().getString(R.string.Tip_selector_change_category_title), Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btn_rename_category = (Button) rootView.findViewById(R.id.btn_rename_category);
        btn_rename_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 选中了某个category;
                AccountCategoryNode note = null;
                // Same fallback as the add button: with no category selected, the node looked up
                // is the account.
                if (StringUtil.isValid(mSelectedCategoryGuid) == false) {
                    note = mCategorySelectorAdapter.findCategoryNode(mSelectedAccountGuid);
                } else {
                    note = mCategorySelectorAdapter.findCategoryNode(mSelectedCategoryGuid);
                }
                if (null != note) {
                    // Besides the root and "OTHER" nodes, rename also rejects account rows.
                    // Because the fallback above returns the account row when no category is
                    // selected, a rename can only start while mSelectedCategoryGuid holds a
                    // category GUID.
                    if ((note.mType.compareToIgnoreCase("ACCOUNT") != 0) && (note.mType.compareToIgnoreCase("ALL") != 0) && note.mCategoryType.compareToIgnoreCase("OTHER") != 0) {
                        final ClearableEditText editText = new ClearableEditText(mActivity);
                        // The field is prefilled with the current name and the cursor is placed
                        // after its last character.
                        editText.setText(note.mName);
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        editText.setSelection(note.mName.length());
                        editText.setSingleLine(true);
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
                        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(mActivity).setCancelable(false).setMessage(R.string.Com_category_rename).setView(editText)
                                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String CategoryName = editText.getText().toString().trim();
                                if (StringUtil.isValid(CategoryName)) {
                                    if (CategoryName.length() <= 40) {
                                        if (mProgressDialog == null) {
                                            mProgressDialog = new ProgressDialog(mActivity);
                                        }
                                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        mProgressDialog.setCancelable(false);
                                        String msg = getResources().getString(R.string.Tip_PleaseWait);
                                        mProgressDialog.setMessage(msg);
                                        mProgressDialog.show();
                                        // Stored before the task starts because mActionHandler
                                        // needs the new name to rebuild the saved secretary path.
                                        mCategoryName = CategoryName;
                                        // The rename targets mSelectedCategoryGuid; its result is
                                        // handled in mActionHandler under
                                        // RenameCategoryTask.EXECUTE_TASK_DONE.
                                        new RenameCategoryTask(mActivity, mActionHandler, mSelectedCategoryGuid, CategoryName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        try {
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    else {
                                        Toast.makeText(mActivity, String.format(getString(R.string.Tip_InvalidCategoryNameLength), 40), Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(mActivity, R.string.Tip_InvalidCategoryName, Toast.LENGTH_LONG).show();
                                }

                            }
                        });

                    }
                    else {
                        Toast.makeText(mActivity, getResources().getString(R.string.Tip_category_default_node), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mActivity, getResources().getString(R.string.Tip_selector_change_category_title), Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btn_delete_category = (Button) rootView.findViewById(R.id.btn_delete_category);
        btn_delete_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 选中了某个category;
                AccountCategoryNode note = null;
                if (StringUtil.isValid(mSelectedCategoryGuid) == false) {
                    note = mCategorySelectorAdapter.findCategoryNode(mSelectedAccountGuid);
                } else {
                    note = mCategorySelectorAdapter.findCategoryNode(mSelectedCategoryGuid);
                }
                // 现在选中的可能是account,不是category;
                if (null != note) {
                    // Delete applies the same exclusions as rename, so account rows, the root row
                    // and the "OTHER" category cannot be removed.
                    if ((note.mType.compareToIgnoreCase("ACCOUNT") != 0) && (note.mType.compareToIgnoreCase("ALL") != 0)&& (note.mCategoryType.compareToIgnoreCase("OTHER") != 0)) {
                        // Only leaf categories may be deleted: a node with a children list and
                        // mHasChildren set is rejected with a toast.
                        if (note.mChildren != null && note.mHasChildren) {
                            Toast.makeText(mActivity, R.string.Tip_category_not_leaf, Toast.LENGTH_LONG).show();
                        }
                        else {
                            final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(mActivity).setCancelable(false).setMessage(R.string.Data_AskDeleteGroup).setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The delete request starts only when a category GUID is
                                    // present; the dialog is dismissed whether or not it did.
                                    if (StringUtil.isValid(mSelectedCategoryGuid)) {
                                        if (mProgressDialog == null) {
                                            mProgressDialog = new ProgressDialog(mActivity);
                                        }
                                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        mProgressDialog.setCancelable(false);
                                        String msg = getResources().getString(R.string.Tip_PleaseWait);
                                        mProgressDialog.setMessage(msg);
                                        mProgressDialog.show();
                                        // The delete task takes a CategoryNode, so a bare node
                                        // carrying only the selected GUID is built for it.
                                        CategoryNode categoryNode = new CategoryNode();
                                        categoryNode.setGUID(mSelectedCategoryGuid);
                                        new DeleteCategoryTask(mActivity, mActionHandler, categoryNode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {
                        Toast.makeText(mActivity, getResources().getString(R.string.Tip_category_default_node), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mActivity, getResources().getString(R.string.Tip_selector_change_category_title), Toast.LENGTH_SHORT).show();
                }
            }
        });
        mListViewItemList = (RecyclerView) rootView.findViewById(R.id.listView_ItemList);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity);
        mListViewItemList.setLayoutManager(mLayoutManager);
        // The root GUID is selected first so that, when the account list arrives, mHandler
        // highlights and expands the root before it replaces the selection with the saved
        // preferences.
        mSelectedCategoryGuid = GroupDefs.SHARED_ALL_NODE_GUID;
        // Cleared before the task appends the root node, so recreating the view does not add a
        // second root.
        mNoteList.clear();
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
        }
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        String msg = getResources().getString(R.string.Tip_PleaseWait);
        mProgressDialog.setMessage(msg);
        mProgressDialog.show();
        new AccountListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only after the adapter exists and mHandler case 1 has raised the flag; the flag is
        // lowered first so the reload happens once per request.
        if (mCategorySelectorAdapter != null && mIsReloadCategory) {
            mIsReloadCategory = false;
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
            }
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            String msg = getResources().getString(R.string.Tip_PleaseWait);
            mProgressDialog.setMessage(msg);
            mProgressDialog.show();
            // With the root row selected the whole account list is rebuilt; otherwise only the
            // selected account's category tree is fetched again.
            if (mSelectedAccountGuid != null && mSelectedAccountGuid.compareToIgnoreCase(GroupDefs.SHARED_ALL_NODE_GUID) == 0) {
                mNoteList.clear();
                new AccountListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                new LoadAccountCategoryTask(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSelectedAccountGuid, mSelectedCategoryGuid);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    private boolean isFragmentAlive()
    {
        // False when there is no activity, the activity is finishing, or the fragment is not
        // added, is being removed or is detached. Two tasks check it before dismissing the
        // progress dialog.
        return !(mActivity == null || mActivity.isFinishing() || !isAdded() || isRemoving() || isDetached());
    }

    public void saveGroup()
    {
        // Closes the screen with RESULT_CANCELED and writes no preferences.
        mActivity.setResult(Activity.RESULT_CANCELED);
        mActivity.finish();
    }

    /**
     * Receives results from the create, rename and delete tasks. arg1 of 0 means success; any
     * other value leaves obj as the text shown in a toast. Every success shows the progress dialog
     * again and starts LoadAccountCategoryTask for the selected account, whose onPostExecute
     * dismisses it.
     */
    private Handler mActionHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case RenameCategoryTask.EXECUTE_TASK_DONE:
                if (msg.arg1 == 0) {
                    // The rename result's obj is taken as the GUID of the renamed category, which
                    // becomes the selection for the reload.
                    mSelectedCategoryGuid = (String) msg.obj;
                    // Highlights the account row while the reload is pending, since the tree still
                    // holds the old names.
                    mCategorySelectorAdapter.setCategoryGUID(mSelectedAccountGuid);
                    // 改名的category在当前秘书的路径上时，同步更新保存的路径名称;
                    String secretaryAccountGuid = AppPreferenceManager.getInstance().getSecretaryAccountGuid(mActivity);
                    // When the renamed category lies in the saved secretary account, the saved
                    // path name is rebuilt, because the tree in memory still has the old name
                    // until the reload finishes. Example: the saved category "Sales" sits under
                    // "Clients", which is renamed to "Customers"; the walk starts at "Sales",
                    // which is not the renamed node, then steps up to "Clients", gives it the new
                    // name, and saves "Customers/Sales".
                    if (mSelectedAccountGuid.compareToIgnoreCase(secretaryAccountGuid) == 0) {
                        String secretaryCategoryGuid = AppPreferenceManager.getInstance().getSecretaryCategoryGuid(mActivity);
                        AccountCategoryNode category = mCategorySelectorAdapter.findCategoryNode(secretaryCategoryGuid);
                        if (category != null) {
                            if (mSelectedCategoryGuid.compareToIgnoreCase(secretaryCategoryGuid) == 0) {
                                category.mName = mCategoryName;
                            }
                            String fullPathName = category.mName;
                            while (category.mParent != null && category.mParent.mGUID.compareToIgnoreCase(secretaryAccountGuid) != 0) {
                                category = category.mParent;
                                if (mSelectedCategoryGuid.compareToIgnoreCase(category.mGUID) == 0) {
                                    category.mName = mCategoryName;
                                }
                                fullPathName = category.mName + "/" + fullPathName;
                            }
                            // The GUID is written back unchanged; only the path name changes.
                            AppPreferenceManager.getInstance().setSecretaryCategoryGuid(mActivity, secretaryCategoryGuid);
                            AppPreferenceManager.getInstance().setSecretaryCategoryName(mActivity, fullPathName);
                        }
                    }
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(mActivity);
                    }
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setCancelable(false);
                    String msgCheck = getResources().getString(R.string.Tip_PleaseWait);
                    mProgressDialog.setMessage(msgCheck);
                    mProgressDialog.show();
                    new LoadAccountCategoryTask(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSelectedAccountGuid, mSelectedCategoryGuid);
                }
                else {
                    try {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String szMsg = (String) msg.obj;
                    Toast.makeText(mActivity, szMsg, Toast.LENGTH_LONG).show();
                }
                break;
            case CreateCategoryTask.EXECUTE_TASK_DONE:
                if (msg.arg1 == 0) {
                    // The new category's GUID from obj becomes the selection, so the reload
                    // highlights and expands it.
                    mSelectedCategoryGuid = (String) msg.obj;
                    mCategorySelectorAdapter.setCategoryGUID(mSelectedAccountGuid);
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(mActivity);
                    }
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setCancelable(false);
                    String msgCheck = getResources().getString(R.string.Tip_PleaseWait);
                    mProgressDialog.setMessage(msgCheck);
                    mProgressDialog.show();
                    new LoadAccountCategoryTask(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSelectedAccountGuid, mSelectedCategoryGuid);
                }
                else {
                    try {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String szMsg = (String) msg.obj;
                    Toast.makeText(mActivity, szMsg, Toast.LENGTH_LONG).show();
                }
                break;
            case DeleteCategoryTask.EXECUTE_TASK_DONE:
                if (msg.arg1 == 0) {
                    // The deleted category has been removed on the server, so the tree is reloaded
                    // and the selection moved.
                    mCategorySelectorAdapter.setCategoryGUID(mSelectedAccountGuid);
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(mActivity);
                    }
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setCancelable(false);
                    String msgCheck = getResources().getString(R.string.Tip_PleaseWait);
                    mProgressDialog.setMessage(msgCheck);
                    mProgressDialog.show();
                    // The selection moves to the account's "OTHER" category when that account node
                    // has one among its direct children. If the account node is missing the
                    // selection is cleared; if it has no "OTHER" child the deleted GUID stays
                    // selected and the reload treats it as a saved category it cannot find.
                    AccountCategoryNode accountCategoryNode = mCategorySelectorAdapter.findCategoryNode(mSelectedAccountGuid);
                    if (accountCategoryNode != null) {
                        for (AccountCategoryNode item : accountCategoryNode.mChildren) {
                            if (item.mCategoryType.compareToIgnoreCase("OTHER") == 0) {
                                mSelectedCategoryGuid = item.mGUID;
                                break;
                            }
                        }
                    }
                    else {
                        mSelectedCategoryGuid = "";
                    }
                    new LoadAccountCategoryTask(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSelectedAccountGuid, mSelectedCategoryGuid);
                }
                else {
                    try {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A failed delete may carry no text, so the toast appears only when obj is
                    // set.
                    if (msg.obj != null) {
                        String szMsg = (String) msg.obj;
                        Toast.makeText(mActivity, szMsg, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
        }
    };

    /**
     * Selects the clicked account or category.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked node comes from the view's tag. Clicking an account row also makes it
            // the selected account, and in every case the category GUID becomes the node's GUID,
            // so after an account click the category GUID equals the account GUID rather than
            // being empty.
            AccountCategoryNode node = (AccountCategoryNode) view.getTag();
            if (node != null) {
                if (node.mType.compareToIgnoreCase("ACCOUNT") == 0) {
                    mSelectedAccountGuid = node.getGUID();
                }
                mSelectedCategoryGuid = node.getGUID();
                mCategorySelectorAdapter.setCategoryGUID(mSelectedCategoryGuid);
                mCategorySelectorAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Walks up the parent links and returns the first ancestor typed "ACCOUNT"; the node itself is
     * not checked, and null is returned for a null node or when no such ancestor exists.
     */
    private static AccountCategoryNode findAccountTypeNode(AccountCategoryNode node) {
        AccountCategoryNode selectedNode = null;

        while (node != null && node.mParent != null) {
            if (node.mParent.mType != null && node.mParent.mType.compareToIgnoreCase("ACCOUNT") == 0) {
                selectedNode = node.mParent;
                break;
            }
            node = node.mParent;
        }
        return selectedNode;
    }

    /**
     * We don't have root node, so we have to use parent guid to find top level list.
     */
    private static ArrayList<AccountCategoryNode> getRootNodes(List<AccountCategoryNode> categoryInfoList, String parentGUID, boolean isEastLanguage) {
        // A node counts as top level when its parent GUID is null or empty, or matches parentGUID
        // ignoring case; LoadAccountCategoryTask passes the GUID of the account's "ALL" category
        // here. Nodes nested deeper are reached only through their parents' children after the
        // recursive sort.
        ArrayList<AccountCategoryNode> rootNodeList = new ArrayList<>();
        for (AccountCategoryNode categoryInfo : categoryInfoList) {
            if (categoryInfo.mParentCategoryGUID == null || categoryInfo.mParentCategoryGUID.length() == 0
                    || (categoryInfo.mParentCategoryGUID != null && categoryInfo.mParentCategoryGUID.compareToIgnoreCase(parentGUID) == 0)) {
                rootNodeList.add(categoryInfo);
            }
        }
        return sortName(rootNodeList, isEastLanguage);
    }

    private static ArrayList<AccountCategoryNode> sortName(List<AccountCategoryNode> copyRootNodeList, boolean isEastLanguage) {
        // Sorts depth-first: each child list is sorted and stored back through setChildren before
        // the list itself is ordered by sortCategory.
        for (AccountCategoryNode node : copyRootNodeList) {
            if (node.getChildren() != null && node.getChildren().size() > 0) {
                node.setChildren(sortName(node.getChildren(), isEastLanguage));
            }
        }
        return sortCategory(copyRootNodeList, isEastLanguage);
    }

    /**
     * 排序规则: all，unfiled，secretary，folder。folder可能是中文 数字 英文等语系的名称，所以将其分开排序，最后合并：
     * 中文和日文时CJK名称在前，英文和西文时CJK名称在后。
     */
    public static ArrayList<AccountCategoryNode> sortCategory(List<AccountCategoryNode> folderList, boolean isEastLanguage) {
        // Nodes with a non-empty mSecretaryAccountGUID are bucketed first, so they are treated as
        // secretary nodes even if their GUID is one of the default ones. The default GUIDs for all
        // and unfiled are kept, and the other names are split by whether they contain a CJK
        // character.
        ArrayList<AccountCategoryNode> resultFolderList = new ArrayList<>();
        ArrayList<AccountCategoryNode> nodeList = new ArrayList<>();
        ArrayList<AccountCategoryNode> foreignNodeList = new ArrayList<>();
        ArrayList<AccountCategoryNode> allList = new ArrayList<>();
        ArrayList<AccountCategoryNode> secretaryNodeList = new ArrayList<>();
        for (AccountCategoryNode node : folderList) {
            if (node.mSecretaryAccountGUID != null && node.mSecretaryAccountGUID.length() > 0) {
                secretaryNodeList.add(node);
            }
            else if (node.mGUID.equals(Global.DEFAULT_UUID.FAVORITES) || node.mGUID.equals(Global.DEFAULT_UUID.ALL)
                    || node.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED) || node.mGUID.equals(Global.DEFAULT_UUID.UNFILED)) {
                // Favorites and unverified nodes fall into this empty branch and are left out of
                // the result entirely.
                if (node.mGUID.equals(Global.DEFAULT_UUID.FAVORITES) || node.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)) {
                } else {
                    allList.add(node);
                }
            }
            else {
                // 12288 (U+3000) 以上视为CJK字符;
                boolean isHasCJK = false;
                // A name that fails isValid is never scanned, so it counts as non-CJK and goes to
                // foreignNodeList.
                if (StringUtil.isValid(node.mName)) {
                    char[] autumn = node.mName.toCharArray();
                    for (char ce : autumn) {
                        if (ce >= 12288) {
                            isHasCJK = true;
                            break;
                        }
                    }
                }
                if (isHasCJK) {
                    nodeList.add(node);
                }
                else {
                    foreignNodeList.add(node);
                }
            }
        }

        //all
        for (AccountCategoryNode node : allList) {
            // Only the first matching node is taken, so a duplicate "ALL" or "UNFILED" entry is
            // dropped from the result.
            if (node.mGUID.equals(Global.DEFAULT_UUID.ALL)) {
                resultFolderList.add(node);
                break;
            }
        }

        //UNFILED
        for (AccountCategoryNode node : allList) {
            if (node.mGUID.equals(Global.DEFAULT_UUID.UNFILED)) {
                resultFolderList.add(node);
                break;
            }
        }

        // Secretary nodes are ordered with the same case-insensitive comparator as the non-CJK
        // folders.
        Collections.sort(secretaryNodeList, new CustomNameComparator());
        for (AccountCategoryNode node : secretaryNodeList) {
            resultFolderList.add(node);
        }

        // CJK names use plain String.compareTo, that is UTF-16 code-unit order, while the other
        // names use CustomNameComparator.
        Collections.sort(nodeList, new CategoryNameComparator());
        Collections.sort(foreignNodeList, new CustomNameComparator());
        // Example: with folders "会议" and "Alpha", an East-language setting yields "会议", "Alpha";
        // any other setting yields "Alpha", "会议".
        if (isEastLanguage) {
            for (AccountCategoryNode node : nodeList) {
                resultFolderList.add(node);
            }
            for (AccountCategoryNode node : foreignNodeList) {
                resultFolderList.add(node);
            }
        }
        else {
            for (AccountCategoryNode node : foreignNodeList) {
                resultFolderList.add(node);
            }
            for (AccountCategoryNode node : nodeList) {
                resultFolderList.add(node);
            }
        }
        return resultFolderList;
    }

    /**
     * Receives the AccountListTask result and, because the adapter is given this handler through
     * setHandler, messages with what 0, 1 and 2 whose obj is an AccountCategoryNode.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            AccountCategoryNode node;
            switch (msg.what) {
            case AccountListTask.EXECUTE_TASK_DONE:
                // Success needs a non-negative arg1 and a list in obj; any other result is turned
                // into a message with ErrorCodeUtil, shown as a toast, and the activity is
                // finished with RESULT_OK.
                if (msg.arg1 >= 0 && msg.obj != null) {
                    mSharedAccounts = (ArrayList<AccountInfoLess>) msg.obj;
                    // An empty list means there is no other account to choose from, so a dialog
                    // explains this and its close button finishes the activity.
                    if (mSharedAccounts != null && mSharedAccounts.size() > 0) {
                        //共享账号根目录;
                        AccountCategoryNode rootNode = new AccountCategoryNode();
                        rootNode.mGUID = GroupDefs.SHARED_ALL_NODE_GUID;
                        rootNode.mParent = null;
                        rootNode.mName = mActivity.getResources().getString(R.string.Com_SharedCompanyContacts);
                        rootNode.mType = "ALL";
                        // Every node built here gets a contact count of -1, the same value
                        // clearNumber writes during reloads.
                        rootNode.mContactCount = -1;
                        String myAccountGuid = AppPreferenceManager.getInstance().getUserGUID(getActivity());
                        //排序;
                        Collections.sort(mSharedAccounts, new ShareAccountComparator());
                        for (AccountInfoLess shareAccount : mSharedAccounts) {
                            // An account becomes a child only when its status is neither
                            // "RESIGNED" nor "DELETED", its subscription status is not
                            // "TEMPLATE_INVALIDATE", and its GUID differs from the signed-in
                            // user's GUID.
                            if (shareAccount.status.compareToIgnoreCase("RESIGNED") != 0 && shareAccount.status.compareToIgnoreCase("DELETED") != 0) {
                                //Template_invalidate account不让选为secretery
                                if (shareAccount.accountSubscriptionStatus.equals("TEMPLATE_INVALIDATE") == false) {
                                    AccountCategoryNode accountNode = new AccountCategoryNode();
                                    accountNode.mGUID = shareAccount.guid;
                                    accountNode.mParent = rootNode;
                                    accountNode.mName = shareAccount.name;
                                    accountNode.mParentCategoryGUID = rootNode.mGUID;
                                    accountNode.mType = "ACCOUNT";
                                    accountNode.mContactCount = -1;
                                    if (accountNode.mGUID.compareToIgnoreCase(myAccountGuid) != 0) {
                                        rootNode.mChildren.add(accountNode);
                                    }
                                }
                            }
                        }
                        mNoteList.add(rootNode);
                        try {
                            // At this point mSelectedCategoryGuid still holds the root GUID set in
                            // onCreateView, so the root row is highlighted and expanded; any
                            // exception while building the adapter is printed and the list is left
                            // unchanged.
                            mCategorySelectorAdapter = new AccountSelectorAdapter(mActivity, mNoteList, 1, mOnClickListener);
                            mCategorySelectorAdapter.setHandler(mHandler);
                            mCategorySelectorAdapter.setCategoryGUID(mSelectedCategoryGuid);
                            mListViewItemList.setAdapter(mCategorySelectorAdapter);
                            mCategorySelectorAdapter.expandOrCollapse(mSelectedCategoryGuid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The selection is then replaced by the saved secretary account and
                        // category. Only when both are non-empty is that account's category tree
                        // fetched, so the saved category can be found and highlighted.
                        mSelectedAccountGuid = AppPreferenceManager.getInstance().getSecretaryAccountGuid(mActivity);
                        mSelectedCategoryGuid = AppPreferenceManager.getInstance().getSecretaryCategoryGuid(mActivity);
                        if (mSelectedAccountGuid != null && mSelectedAccountGuid.length() > 0
                                && mSelectedCategoryGuid != null && mSelectedCategoryGuid.length() > 0) {
                            new LoadAccountCategoryTask(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSelectedAccountGuid, mSelectedCategoryGuid);
                        }
                    }
                    else {
                        new android.app.AlertDialog.Builder(mActivity).setCancelable(false).setMessage(R.string.Data_Secretary_Selector_Account_Title)
                                .setPositiveButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mActivity.finish();
                                    }
                                }).show();
                    }
                }
                else {
                    String errorMsg = ErrorCodeUtil.queryErrorMessage(mActivity, msg.arg1);
                    Toast.makeText(mActivity, errorMsg, Toast.LENGTH_SHORT).show();
                    mActivity.setResult(Activity.RESULT_OK);
                    mActivity.finish();
                }
                break;
            // Changes only the highlight and selection, with no network call. Picking the root or
            // an account clears the category GUID, so Done will ask for a category until one is
            // chosen.
            case 2:
                if(msg.obj!=null){
                    node = (AccountCategoryNode) msg.obj;
                    if (node != null && node.mGUID.compareToIgnoreCase(GroupDefs.SHARED_ALL_NODE_GUID) == 0) {
                        mSelectedAccountGuid = node.mGUID;
                        mSelectedCategoryGuid = "";
                        mCategorySelectorAdapter.setCategoryGUID(mSelectedAccountGuid);
                    }
                    else if (node != null && node.mType.compareToIgnoreCase("ACCOUNT") == 0) {
                        mSelectedAccountGuid = node.mGUID;
                        mSelectedCategoryGuid = "";
                        mCategorySelectorAdapter.setCategoryGUID(mSelectedAccountGuid);
                    }
                    else {
                        mSelectedCategoryGuid = node.mGUID;
                        mCategorySelectorAdapter.setCategoryGUID(mSelectedCategoryGuid);
                    }
                    mCategorySelectorAdapter.notifyDataSetChanged();
                }
                break;
            case 1:
                if(msg.obj!=null){
                    node = (AccountCategoryNode) msg.obj;
                    // The category GUID is set to the node first so the adapter highlights it, and
                    // is then cleared when the node is the root or an account.
                    mSelectedCategoryGuid = node.mGUID;
                    mCategorySelectorAdapter.setCategoryGUID(mSelectedCategoryGuid);
                    if (node != null && node.mGUID.compareToIgnoreCase(GroupDefs.SHARED_ALL_NODE_GUID) == 0) {
                        mSelectedAccountGuid = node.mGUID;
                        mSelectedCategoryGuid = "";
                        mIsReloadCategory = true;
                    }
                    else if (node != null && node.mType.compareToIgnoreCase("ACCOUNT") == 0) {
                        mSelectedAccountGuid = node.mGUID;
                        mSelectedCategoryGuid = "";
                        mIsReloadCategory = true;
                    }
                    else {
                        // For a category row the account is taken from the nearest ancestor typed
                        // "ACCOUNT" and left as it was if there is none; every branch raises
                        // mIsReloadCategory so onResume refetches.
                        AccountCategoryNode categoryAccountNode = findAccountTypeNode(node);
                        if (categoryAccountNode != null)
                            mSelectedAccountGuid = categoryAccountNode.mGUID;
                        mIsReloadCategory = true;
                    }
                }
                break;
            // The root row triggers LoadCompanyAccountTask to rebuild the account list, and an
            // account row fetches that account's categories; both clear the category GUID first.
            // Any other node only changes the highlight.
            case 0:
                if(msg.obj!=null){
                    node = (AccountCategoryNode) msg.obj;
                    mSelectedCategoryGuid = node.mGUID;
                    mCategorySelectorAdapter.setCategoryGUID(mSelectedCategoryGuid);
                    if (node != null && node.mGUID.compareToIgnoreCase(GroupDefs.SHARED_ALL_NODE_GUID) == 0) {
                        if (mProgressDialog == null) {
                            mProgressDialog = new ProgressDialog(mActivity);
                        }
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setCancelable(false);
                        String msgCheck = getResources().getString(R.string.Tip_PleaseWait);
                        mProgressDialog.setMessage(msgCheck);
                        mProgressDialog.show();
                        mSelectedAccountGuid = node.mGUID;
                        mSelectedCategoryGuid = "";
                        new LoadCompanyAccountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else if (node != null && node.mType.compareToIgnoreCase("ACCOUNT") == 0) {
                        if (mProgressDialog == null) {
                            mProgressDialog = new ProgressDialog(mActivity);
                        }
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setCancelable(false);
                        String msgCheck = getResources().getString(R.string.Tip_PleaseWait);
                        mProgressDialog.setMessage(msgCheck);
                        mProgressDialog.show();
                        mSelectedAccountGuid = node.mGUID;
                        mSelectedCategoryGuid = "";
                        new LoadAccountCategoryTask(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSelectedAccountGuid, mSelectedCategoryGuid);
                    }
                }
                break;
            }
        }
    };

    /**
     * Refreshes the token, then fetches the other accounts and reports to mHandler with
     * EXECUTE_TASK_DONE; a 200 reply with an empty list sends an empty list. No message is sent
     * for codes 401, 469 and 485, which restart the app instead.
     */
    public class AccountListTask extends AsyncTask<Void, Integer, Void>
    {
        /**
         * The what value that mHandler switches on for this task's result; it differs from the 0,
         * 1 and 2 used by the adapter's messages.
         */
        public static final int EXECUTE_TASK_DONE = 7300;
        /**
         * Written on the callback thread and polled by doInBackground, so the task does not
         * return, and onPostExecute does not dismiss the progress dialog, until the callback has
         * finished.
         */
        private volatile boolean mIsWaitingResponse = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... aVoid) {
            // A negative refresh result skips the request and is passed straight to mHandler as
            // arg1.
            int iRet = RestManager.refreshTokenOrLoginInApp(mActivity);
            if (iRet >= 0) {
                mIsWaitingResponse = true;
                String mUserToken = AppPreferenceManager.getInstance().getUserToken(mActivity);
                Call<AccountInfoLessListResponseResult> call = RestClient.getApiUserAccount().get_other_account_list(mUserToken);
                call.enqueue(new retrofit2.Callback<AccountInfoLessListResponseResult>() {
                    @Override
                    public void onResponse(Call<AccountInfoLessListResponseResult> call, Response<AccountInfoLessListResponseResult> response) {
                        String log;
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            log = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                        }
                        else {
                            AccountInfoLessListResponseResult result = response.body();
                            String msg = result.message;
                            log = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), result.errorCode, msg);
                        }
                        Log.i("ZenveTia", log);
                        // A non-2xx reply posts the converted HTTP status; a 2xx reply with no
                        // body posts nothing, though the wait still ends.
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                int errorCode = response.body().errorCode;
                                if (errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                    ArrayList<AccountInfoLess> accountList = response.body().data;
                                    if (accountList != null && accountList.size() > 0) {
                                        for (AccountInfoLess item : accountList) {
                                            // Each returned account is written through
                                            // DBManager.mCard before the list is posted to
                                            // mHandler.
                                            DBManager.mCard.updateAccount(item);
                                        }
                                        Message msg = new Message();
                                        msg.what = EXECUTE_TASK_DONE;
                                        msg.arg1 = 0;
                                        msg.obj = accountList;
                                        mHandler.sendMessage(msg);
                                    }
                                    else {
                                        Message msg = new Message();
                                        msg.what = EXECUTE_TASK_DONE;
                                        msg.arg1 = 0;
                                        msg.obj = new ArrayList<AccountInfoLess>();
                                        mHandler.sendMessage(msg);
                                    }
                                }
                                else if (errorCode == RestClient.ERROR_CODE_UNAUTHORIZED){
                                    MainActivity.restartApp(mActivity);
                                }
                                else if (errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
                                    MainActivity.restartApp(mActivity);
                                }
                                else if (errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
                                    MainActivity.restartApp(mActivity);
                                }
                                else {
                                    Message msg = new Message();
                                    msg.what = EXECUTE_TASK_DONE;
                                    msg.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(errorCode);
                                    mHandler.sendMessage(msg);
                                }
                            }
                        }
                        else {
                            Message msg = new Message();
                            msg.what = EXECUTE_TASK_DONE;
                            msg.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(response.code());
                            mHandler.sendMessage(msg);
                        }
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<AccountInfoLessListResponseResult> call, Throwable t) {
                        String msg = t.getMessage();
                        String log = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg);
                        Log.i("ZenveTia", log);
                        mIsWaitingResponse = false;
                        Message msgAll = new Message();
                        msgAll.what = EXECUTE_TASK_DONE;
                        // A transport failure is reported as -2, which mHandler turns into text
                        // with ErrorCodeUtil.queryErrorMessage.
                        msgAll.arg1 = -2;
                        mHandler.sendMessage(msgAll);
                    }
                });
                // Sleeps 1 ms per check until the callback clears the flag.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            }
            else {
                Message msg = new Message();
                msg.what = EXECUTE_TASK_DONE;
                msg.arg1 = iRet;
                mHandler.sendMessage(msg);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                // Checks only that the activity is not finishing, unlike the other two tasks,
                // which use isFragmentAlive.
                if (mProgressDialog != null && mProgressDialog.isShowing() && !mActivity.isFinishing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(param);
        }
    }

    /**
     * Reloads the account list after the root row is picked, without refreshing the token first.
     * The callback rebuilds mNoteList itself and shows errors as toasts, and onPostExecute either
     * builds a new adapter from mNoteList or, when the list is empty, shows the dialog that closes
     * the activity. A failed or empty reply leaves mNoteList as it was, so the old tree is shown
     * again.
     */
    public class LoadCompanyAccountTask extends AsyncTask<Void, Integer, Void>
    {
        public static final int EXECUTE_TASK_DONE = 7100;
        private volatile boolean mIsWaitingResponse = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... aVoid) {
            String mUserToken = AppPreferenceManager.getInstance().getUserToken(mActivity);
            mIsWaitingResponse = true;
            Call<AccountInfoLessListResponseResult> call = RestClient.getApiUserAccount().get_other_account_list(mUserToken);
            call.enqueue(new retrofit2.Callback<AccountInfoLessListResponseResult>() {
                @Override
                public void onResponse(Call<AccountInfoLessListResponseResult> call, Response<AccountInfoLessListResponseResult> response) {
                    String log;
                    if (response.body() == null) {
                        RestManager.logResponseBody(response.errorBody());
                        log = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                    }
                    else {
                        AccountInfoLessListResponseResult result = response.body();
                        String msg = result.message;
                        log = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), result.errorCode, msg);
                    }
                    Log.i("ZenveTia", log);
                    if (response.isSuccessful()) {
                        if (response.body() != null) {
                            int errorCode = response.body().errorCode;
                            if (errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                ArrayList<AccountInfoLess> accountList = response.body().data;
                                if (accountList != null && accountList.size() > 0) {
                                    for (AccountInfoLess item : accountList) {
                                        DBManager.mCard.updateAccount(item);
                                    }

                                    // The list is cleared only once a non-empty reply is in hand,
                                    // so failures keep the previous tree.
                                    mNoteList.clear();
                                    //共享账号根目录;
                                    AccountCategoryNode rootNode = new AccountCategoryNode();
                                    rootNode.mContactCount = -1;
                                    rootNode.mGUID = GroupDefs.SHARED_ALL_NODE_GUID;
                                    rootNode.mParent = null;
                                    rootNode.mName = mActivity.getResources().getString(R.string.Com_SharedCompanyContacts);
                                    rootNode.mType = "ALL";
                                    // The same filtering as in mHandler applies: resigned, deleted
                                    // and template-invalidated accounts and the user's own account
                                    // are left out.
                                    String myAccountGuid = AppPreferenceManager.getInstance().getUserGUID(getActivity());
                                    //排序;
                                    Collections.sort(accountList, new ShareAccountComparator());
                                    for (AccountInfoLess shareAccount : accountList) {
                                        if (shareAccount.status.compareToIgnoreCase("RESIGNED") != 0 && shareAccount.status.compareToIgnoreCase("DELETED") != 0) {
                                            //"Template_invalidate" accounts can't be choose secretary;
                                            if (shareAccount.accountSubscriptionStatus.equals("TEMPLATE_INVALIDATE") == false) {
                                                AccountCategoryNode accountNode = new AccountCategoryNode();
                                                accountNode.mContactCount = -1;
                                                accountNode.mGUID = shareAccount.guid;
                                                accountNode.mParent = rootNode;
                                                accountNode.mName = shareAccount.name;
                                                accountNode.mParentCategoryGUID = rootNode.mGUID;
                                                accountNode.mType = "ACCOUNT";
                                                if (accountNode.mGUID.compareToIgnoreCase(myAccountGuid) != 0) {
                                                    rootNode.mChildren.add(accountNode);
                                                }
                                            }
                                        }
                                    }
                                    mNoteList.add(rootNode);
                                }
                            }
                            else {
                                // Every other server code is shown as a toast; three of them also
                                // restart the app.
                                Toast.makeText(mActivity, ErrorCodeUtil.convertServerCodeToMessage(mActivity, errorCode), Toast.LENGTH_SHORT).show();
                                switch (errorCode) {
                                case RestClient.ERROR_CODE_UNAUTHORIZED:
                                case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                    MainActivity.restartApp(mActivity);
                                }
                            }
                        }
                    }
                    mIsWaitingResponse = false;
                }

                @Override
                public void onFailure(Call<AccountInfoLessListResponseResult> call, Throwable t) {
                    String msg = t.getMessage();
                    String log = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg);
                    Log.i("ZenveTia", log);
                    mIsWaitingResponse = false;
                    Toast.makeText(mActivity, ErrorCodeUtil.queryErrorMessage(mActivity, -2), Toast.LENGTH_SHORT).show();
                }
            });
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mNoteList != null && mNoteList.size() > 0) {
                try {
                    mCategorySelectorAdapter = new AccountSelectorAdapter(mActivity, mNoteList, 1, mOnClickListener);
                    mCategorySelectorAdapter.setHandler(mHandler);
                    // When started from mHandler case 0 the category GUID was cleared beforehand,
                    // so the adapter receives an empty selection here.
                    mCategorySelectorAdapter.setCategoryGUID(mSelectedCategoryGuid);
                    mListViewItemList.setAdapter(mCategorySelectorAdapter);
                    mCategorySelectorAdapter.expandOrCollapse(mSelectedCategoryGuid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Scrolls to the adapter's index for the selected category GUID.
                int index = mCategorySelectorAdapter.getCategoryIndex(mSelectedCategoryGuid);
                mListViewItemList.scrollToPosition(index);
            }
            else {
                new android.app.AlertDialog.Builder(mActivity).setCancelable(false).setMessage(R.string.Data_Secretary_Selector_Account_Title)
                        .setPositiveButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mActivity.finish();
                            }
                        }).show();
            }
            super.onPostExecute(param);
        }
    }

    /**
     * Fetches the multi-layer categories of the account whose GUID is data[0] and grafts them
     * under the matching account node in mNoteList.get(0). It reports its outcome through
     * mMessage.arg1, which onPostExecute reads instead of posting a message. onPostExecute
     * rebuilds the adapter and checks that the selected category still exists under that account.
     */
    private class LoadAccountCategoryTask extends AsyncTask<String, Void, Void>
    {
        private Context mContext = null;
        /**
         * Raised just before the request and cleared by either callback, ending the polling loop.
         */
        private volatile boolean mIsWaitingResponse = false;
        /**
         * Used only as a holder for the status in arg1; the message is not sent to any handler.
         */
        private Message mMessage = new Message();
        /**
         * Filled with the account GUID and the GUID of each "OTHER" and "NORMAL" category built
         * from the reply.
         */
        private ContactNumberOfCategoriesRequest mCategories = new ContactNumberOfCategoriesRequest();
        public LoadAccountCategoryTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(String... data) {
            int iRet = RestManager.refreshTokenOrLoginInApp(mContext);
            if (iRet >= 0) {
                String mUserToken = AppPreferenceManager.getInstance().getUserToken(mContext);
                String accountGuid = data[0];
                mCategories.categoryOwnerGuid = accountGuid;
                mIsWaitingResponse = true;
                // Starts as -2 so that every path that does not reach success (a non-2xx reply, a
                // null body or an empty category list) ends in the failure branch of
                // onPostExecute.
                mMessage.arg1 = -2;
                Call<MultiLayerCategoryInfoListResponseResult> call = RestClient.getApiMultiLayerCategory().get_all_by_account(mUserToken, accountGuid);
                call.enqueue(new retrofit2.Callback<MultiLayerCategoryInfoListResponseResult>() {
                    @Override
                    public void onResponse(Call<MultiLayerCategoryInfoListResponseResult> call, Response<MultiLayerCategoryInfoListResponseResult> response) {
                        String log;
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            log = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                        }
                        else {
                            MultiLayerCategoryInfoListResponseResult result = response.body();
                            String msg = result.message;
                            log = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), result.errorCode, msg);
                        }
                        Log.i("ZenveTia", log);
                        // The same line is also appended to the log file through LogUtil.
                        LogUtil.writeToLogFile(mContext, log+"\n");
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                int errorCode = response.body().errorCode;
                                if (errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                    MultiLayerCategoryInfoListResponseResult result = response.body();
                                    if (result != null) {
                                        ArrayList<CategoryInfoMultiLayer> categoryGroups = result.data;
                                        if (categoryGroups != null && categoryGroups.size() > 0) {
                                            // Every account child of the root is visited: only the
                                            // selected account is rebuilt, while the others have
                                            // their contact counts reset to -1 throughout their
                                            // subtrees.
                                            for (AccountCategoryNode firstNode : mNoteList.get(0).mChildren) {
                                                if (firstNode.mGUID.compareToIgnoreCase(mSelectedAccountGuid) == 0) {
                                                    if (firstNode.mChildren != null) {
                                                        // Clearing first keeps a repeated load from
                                                        // appending the categories twice.
                                                        firstNode.mChildren.clear();
                                                    }
                                                    ArrayList<AccountCategoryNode> categoryNodes = new ArrayList<>();
                                                    String allCategoryGuid = "";
                                                    for(CategoryInfoMultiLayer info : categoryGroups) {
                                                        //跳过没有guid的category;
                                                        if(StringUtil.isValid(info.guid)==false){
                                                            continue;
                                                        }
                                                        // The "OTHER" category gets the localized unfiled
                                                        // name whatever the server calls it, and is attached
                                                        // directly to the account node. It is added before
                                                        // the sorted roots are appended, so it comes first
                                                        // in the account's list.
                                                        if (info.categoryType.compareToIgnoreCase("OTHER") == 0) {
                                                            AccountCategoryNode node = new AccountCategoryNode();
                                                            node.mGUID = info.guid;
                                                            String categoryName = mContext.getResources().getString(R.string.Com_DefaultCategory_UnFiled);
                                                            node.mName = categoryName;
                                                            node.mCategoryType = info.categoryType;
                                                            node.mHasChildren = info.hasChildren;
                                                            node.mParentCategoryGUID = info.parentCategoryGuid;
                                                            node.mSecretaryAccountGUID = info.secretaryAccountGuid;
                                                            node.mType = "CATEGORY";
                                                            node.mContactCount = -1;
                                                            node.mParent = firstNode;
                                                            firstNode.mChildren.add(node);
                                                            mCategories.categoryGuids.add(info.guid);
                                                        }
                                                        else if (info.categoryType.compareToIgnoreCase("NORMAL") == 0) {
                                                            AccountCategoryNode node = new AccountCategoryNode();
                                                            node.mGUID = info.guid;
                                                            node.mName = info.name;
                                                            node.mCategoryType = info.categoryType;
                                                            node.mHasChildren = info.hasChildren;
                                                            node.mParentCategoryGUID = info.parentCategoryGuid;
                                                            node.mSecretaryAccountGUID = info.secretaryAccountGuid;
                                                            node.mType = "CATEGORY";
                                                            node.mContactCount = -1;
                                                            categoryNodes.add(node);
                                                            mCategories.categoryGuids.add(info.guid);
                                                        }
                                                        else if (info.categoryType.compareToIgnoreCase("ALL") == 0) {
                                                            // The "ALL" category becomes no node; its GUID is
                                                            // kept only to recognize top-level categories, whose
                                                            // parent GUID points at it.
                                                            allCategoryGuid = info.guid;
                                                        }
                                                    }
                                                    // Every pair is compared, with case-sensitive GUID
                                                    // matching: a child joins its parent's list once,
                                                    // and contains() blocks duplicates, otherwise a node
                                                    // records the other as its parent. Example: with A
                                                    // (parent ALL) and B (parent A), the pair (A, B)
                                                    // adds B to A's children, and the pair (B, A) sets
                                                    // B.mParent to A.
                                                    for (AccountCategoryNode parentNode : categoryNodes) {
                                                        for (AccountCategoryNode childNode : categoryNodes) {
                                                            if (childNode.mParentCategoryGUID != null && (childNode.mParentCategoryGUID.compareTo(parentNode.mGUID) == 0)
                                                                    && parentNode.mChildren.contains(childNode) == false) {
                                                                parentNode.mChildren.add(childNode);
                                                            }
                                                            else if (parentNode.mParentCategoryGUID != null && (childNode.mGUID.compareTo(parentNode.mParentCategoryGUID) == 0)) {
                                                                parentNode.mParent = childNode;
                                                            }
                                                        }
                                                    }
                                                    // Top-level categories get the account node as
                                                    // parent, which makes the path walk in Done and in
                                                    // mActionHandler stop at the account.
                                                    for (AccountCategoryNode parentNode : categoryNodes) {
                                                        if (parentNode.mParentCategoryGUID != null && (parentNode.mParentCategoryGUID.compareTo(allCategoryGuid) == 0)) {
                                                            parentNode.mParent = firstNode;
                                                        }
                                                    }
                                                    // Only the top-level nodes are appended to the
                                                    // account, sorted recursively with the CJK-first
                                                    // order when the app language is East Asian.
                                                    ArrayList<AccountCategoryNode> rootNodes = getRootNodes(categoryNodes, allCategoryGuid, VersionManager.isEastLanguage(mActivity));
                                                    if (null != rootNodes && rootNodes.size() > 0) {
                                                        firstNode.mChildren.addAll(rootNodes);
                                                        firstNode.mHasChildren = true;
                                                    }
                                                }
                                                else {
                                                    firstNode.mContactCount = -1;
                                                    clearNumber(firstNode.mChildren);
                                                }
                                            }
                                            // Success is set once a non-empty category list has
                                            // been processed, even if no account child matched the
                                            // selected GUID.
                                            mMessage.arg1 = 0;
                                        }
                                    }
                                }
                                else {
                                    if (errorCode == RestClient.ERROR_CODE_UNAUTHORIZED) {
                                        // Three server errors get their own negative client codes
                                        // before the app is restarted; any other code is converted
                                        // with ErrorCodeUtil.
                                        mMessage.arg1 = -3;
                                        MainActivity.restartApp(mContext);
                                    }
                                    else if (errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
                                        mMessage.arg1 = -27;
                                        MainActivity.restartApp(mActivity);
                                    }
                                    else if (errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
                                        mMessage.arg1 = -96;
                                        MainActivity.restartApp(mActivity);
                                    }
                                    else {
                                        mMessage.arg1 = ErrorCodeUtil.convertServerCodeToClientCode(errorCode);
                                    }
                                }
                            }
                        }
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<MultiLayerCategoryInfoListResponseResult> call, Throwable t) {
                        String msg = t.getMessage();
                        String log = String.format(Locale.US, "onFailure: [%s] [%s]", t, msg);
                        Log.i("ZenveTia", log);
                        LogUtil.writeToLogFile(mContext, log+"\n");
                        // A transport failure keeps the -2 failure code.
                        mMessage.arg1 = -2;
                        mIsWaitingResponse = false;
                    }
                });
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            } else {
                // A failed token refresh skips the request and its code becomes the result.
                mMessage.arg1 = iRet;
            }
            return null;
        }

        /**
         * Resets the contact count to -1 on every node in the subtree, depth-first.
         */
        private void clearNumber(List<AccountCategoryNode> categoryNodes) {
            for (AccountCategoryNode node : categoryNodes) {
                node.mContactCount = -1;
                if (node.mChildren != null && node.mChildren.size() > 0) {
                    clearNumber(node.mChildren);
                }
            }
        }

        /**
         * Depth-first search of the node's descendants, not the node itself, for the selected
         * category GUID, ignoring case; it stops at the first match.
         */
        private boolean findCategory(AccountCategoryNode node) {
            boolean isFind = false;
            if (node.mChildren != null && node.mChildren.size() > 0) {
                for (AccountCategoryNode child : node.mChildren) {
                    if (child.mGUID.compareToIgnoreCase(mSelectedCategoryGuid) == 0) {
                        isFind = true;
                        break;
                    }
                    else {
                        if (child.mChildren != null && child.mChildren.size() > 0) {
                            isFind = findCategory(child);
                            if (isFind) {
                                break;
                            }
                        }
                    }
                }
            }
            return isFind;
        }

        @Override
        protected void onPostExecute(Void param) {
            // The dialog is dismissed only while the fragment is still attached, which avoids
            // dismissing it for a view that is gone.
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mMessage.arg1 >= 0) {
                // The selected account's contact count is reset to -1 before the adapter is
                // rebuilt.
                for (AccountCategoryNode node : mNoteList.get(0).mChildren) {
                    if (node.mGUID.compareToIgnoreCase(mSelectedAccountGuid) == 0) {
                        node.mContactCount = -1;
                        break;
                    }
                }
                boolean isFir = false;
                // The search runs only when both an account and a category are selected, so isFir
                // stays false when an account row was picked.
                if (mSelectedAccountGuid != null && mSelectedAccountGuid.length() > 0
                        && mSelectedCategoryGuid != null && mSelectedCategoryGuid.length() > 0) {
                    for (AccountCategoryNode firstNode : mNoteList.get(0).mChildren) {
                        if (firstNode.mGUID.compareToIgnoreCase(mSelectedAccountGuid) == 0) {
                            isFir = findCategory(firstNode);
                            break;
                        }
                    }
                }
                try {
                    // A new adapter is built on every load, because the tree in mNoteList has been
                    // rebuilt.
                    mCategorySelectorAdapter = new AccountSelectorAdapter(mActivity, mNoteList, 1, mOnClickListener);
                    mCategorySelectorAdapter.setHandler(mHandler);
                    // When the selected category exists under the account, it is highlighted and
                    // its branch expanded.
                    if (isFir) {
                        if (mSelectedCategoryGuid != null && mSelectedCategoryGuid.length() > 0) {
                            mCategorySelectorAdapter.setCategoryGUID(mSelectedCategoryGuid);
                        }
                        else {
                            mCategorySelectorAdapter.setCategoryGUID(mSelectedAccountGuid);
                        }
                        mListViewItemList.setAdapter(mCategorySelectorAdapter);
                        if (mSelectedCategoryGuid != null && mSelectedCategoryGuid.length() > 0) {
                            mCategorySelectorAdapter.expandOrCollapse(mSelectedCategoryGuid);
                        }
                        else {
                            mCategorySelectorAdapter.expandOrCollapse(mSelectedAccountGuid);
                        }
                    }
                    else {
                        // A saved category that is not found under the selected account falls back
                        // to the account row and clears all four saved secretary preferences. An
                        // empty category GUID also lands here, as it does after an account row is
                        // chosen, because choosing an account clears the category GUID before the
                        // load; in that case the saved preferences are left untouched.
                        boolean isSavedCategoryMissing = StringUtil.isValid(mSelectedCategoryGuid);
                        mSelectedCategoryGuid = "";
                        mCategorySelectorAdapter.setCategoryGUID(mSelectedAccountGuid);
                        mListViewItemList.setAdapter(mCategorySelectorAdapter);
                        mCategorySelectorAdapter.expandOrCollapse(mSelectedAccountGuid);
                        Log.i("Dev20210901", "111111111111");
                        if (isSavedCategoryMissing) {
                            AppPreferenceManager.getInstance().setSecretaryAccountGuid(mActivity, "");
                            AppPreferenceManager.getInstance().setSecretaryAccountName(mActivity,  "");
                            AppPreferenceManager.getInstance().setSecretaryCategoryGuid(mActivity, "");
                            AppPreferenceManager.getInstance().setSecretaryCategoryName(mActivity,  "");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The list scrolls to the account row's position, not to the category's.
                mCategorySelectorAdapter.notifyDataSetChanged();
                int index = mCategorySelectorAdapter.getCategoryIndex(mSelectedAccountGuid);
                mListViewItemList.scrollToPosition(index);
            }
            else {
                // On failure the error code is turned into text, shown, and the activity finishes
                // with RESULT_CANCELED, leaving the saved preferences untouched.
                String errorMsg = ErrorCodeUtil.queryErrorMessage(mContext, mMessage.arg1);
                Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
                mActivity.setResult(Activity.RESULT_CANCELED);
                mActivity.finish();
            }
            super.onPostExecute(param);
        }
    }

    /**
     * Custom name comparator
     */
    private static class CustomNameComparator implements Comparator<AccountCategoryNode>
    {
        @Override
        public int compare(AccountCategoryNode note1, AccountCategoryNode note2)
        {
            // A name that fails isValid sorts first; when both names fail, note1 is still reported
            // as smaller.
            if (!StringUtil.isValid(note1.mName)) {
                return -1;
            } else if (!StringUtil.isValid(note2.mName)) {
                return 1;
            }

            // Compares position by position. A case-insensitive difference decides at once. Only
            // at the last shared position, with all before it matching ignoring case, does the
            // shorter name win, and with equal lengths the case-sensitive order of the names.
            // Examples: "Zachary" comes before "Zed" at the second letter, "Zed" before "Zedd"
            // because 3 < 4, and "Ab" comes before "ab" because 'A' (65) is below 'a' (97).
            for (int i = 0; i < note1.mName.length() && i < note2.mName.length(); i++) {
                // Each character is wrapped as a String so compareToIgnoreCase can compare a
                // single position.
                String ch1 = String.valueOf(note1.mName.charAt(i));
                String ch2 = String.valueOf(note2.mName.charAt(i));
                final int compareStatus1 = ch1.compareToIgnoreCase(ch2);
                if (compareStatus1 == 0) {
                    if (i < note1.mName.length() - 1 && i < note2.mName.length() - 1) {
                        continue;
                    } else if (note1.mName.length() < note2.mName.length()) {
                        return -1;
                    } else if (note2.mName.length() < note1.mName.length()) {
                        return 1;
                    } else {
                        final int compareStatus2 = note1.mName.compareTo(note2.mName);
                        if (compareStatus2 == 0) {

                        } else {
                            return compareStatus2;
                        }
                    }
                } else {
                    return compareStatus1;
                }
            }
            // Reached when the case-sensitive comparison at the last shared position finds the
            // names equal, so identical names compare as 0.
            return 0;
        }
    }

    /**
     * Category name comparator
     */
    private static class CategoryNameComparator implements Comparator<AccountCategoryNode>
    {
        @Override
        public int compare(AccountCategoryNode note1, AccountCategoryNode note2)
        {
            // Plain code-unit order, case-sensitive; sortCategory uses it only for names
            // containing a CJK character, which are never empty.
            return note1.mName.compareTo(note2.mName);
        }
    }
}
