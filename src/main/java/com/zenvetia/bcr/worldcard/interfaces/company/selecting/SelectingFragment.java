/*
 * Shows the company card list held in static fields of CompanySelectingActivity, lets the user
 * check cards, and runs bulk actions on the checked ones: download into chosen categories, share
 * to other company accounts, change owner (admins only) and delete. mSelectingCardList and
 * mCheckedList are parallel lists, so index i of one always describes the same card as index i of
 * the other, and every step that adds or removes cards must keep them the same length. Each action
 * follows the same path: a button starts a task, the task's result arrives as a Message on one of
 * three Handlers, and the handler either starts the next task, updates the list and dialogs, or
 * finishes the activity with a result. Scrolling to the end of the list asks for another page
 * through mOnLoadMoreListener, guarded by mIsLoading and the paging counters mIndexPage and
 * mTotalPage.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.selecting;

import static android.os.AsyncTask.THREAD_POOL_EXECUTOR;
import static com.zenvetia.bcr.worldcard.activities.CompanySelectingActivity.mCardAdapter;
import static com.zenvetia.bcr.worldcard.activities.CompanySelectingActivity.mCheckedList;
import static com.zenvetia.bcr.worldcard.activities.CompanySelectingActivity.mIndexPage;
import static com.zenvetia.bcr.worldcard.activities.CompanySelectingActivity.mPosition;
import static com.zenvetia.bcr.worldcard.activities.CompanySelectingActivity.mSelectingCardList;
import static com.zenvetia.bcr.worldcard.activities.CompanySelectingActivity.mTotalCount;
import static com.zenvetia.bcr.worldcard.activities.CompanySelectingActivity.mTotalPage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.AccountManageActivity;
import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.activities.CompanySelectingActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ContactLoadByCategoryTask;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ContactLoadByUnCategoryTask;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ContactLoadTask;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ContactSetOwnerTask;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.DownloadContactListTask;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.OtherAccountListTask;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ShareContactToOtherAccount;
import com.zenvetia.bcr.worldcard.interfaces.company.main.MultipleSelectedAccountFragment;
import com.zenvetia.bcr.worldcard.interfaces.company.main.OnLoadMoreListener;
import com.zenvetia.bcr.worldcard.interfaces.company.main.SingleSelectedAccountFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.VersionUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.models.GuidWithData;
import com.zenvetia.retrofit.models.ListRequestVo;
import com.zenvetia.retrofit.results.ListResponseResult;
import com.zenvetia.retrofit.task.CheckServiceStatusTask;
import com.zenvetia.retrofit.task.GetOtherAccountTask;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Fragment for the multi-select screen; it keeps no card data of its own and reads and writes the
 * list, checked flags, scroll position and paging counters through CompanySelectingActivity's
 * static fields.
 */
public class SelectingFragment extends Fragment {

    /**
     * Set in onAttach and used as the Context for dialogs, toasts and preferences; handlers and
     * tasks also cast it to CompanySelectingActivity to set mIsEdited.
     */
    private Activity mActivity = null;

    private ImageView mImageViewSelectAll = null;
    /**
     * When true, the next tap on the select-all button checks every card; when false, it unchecks
     * them all. It changes only through setCheckAllButton.
     */
    private boolean mIsCheckAllState = false;

    private TextView mTextViewTitle = null;

    private RecyclerView mRecyclerViewCardList = null;

    /**
     * mQueryWaitDialog covers the network queries for share, owner change and download, while
     * mProgressDialog covers deletion and is the dialog the page-load handler dismisses.
     */
    private ProgressDialog mQueryWaitDialog = null;
    private ProgressDialog mProgressDialog = null;

    private OnLoadMoreListener mOnLoadMoreListener = null;
    /**
     * True from the moment a next page is requested until mTaskHandler receives the load result,
     * or until onLoadMore finds no pages left; while true, the scroll listener asks for no more
     * pages.
     */
    private boolean mIsLoading = false;

    /**
     * Takes no arguments because everything the fragment shows comes from the activity's static
     * fields.
     */
    public static synchronized SelectingFragment newInstance() {
        return new SelectingFragment();
    }

//======================================================================================================================
// Lifecycle
//======================================================================================================================

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept separately from getActivity() so code in handlers and tasks can use it directly;
        // isFragmentAlive checks it for null before dismissing dialogs.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false, so the container only supplies layout parameters and the fragment
        // manager adds the view itself.
        View viewLayout = inflater.inflate(R.layout.fragment_company_selecting, container, false);
        FrameLayout frameLayout_Back = viewLayout.findViewById(R.id.frameLayout_BackButton);
        frameLayout_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Initial
                mIndexPage = 0;

                // Set edit flag
                CompanySelectingActivity activity = (CompanySelectingActivity) getActivity();
                // The back button resets the static page index, then reports whether any action
                // changed data: RESULT_OK with KEY_ACTION_DATA_CHANGE set to 1000 when mIsEdited
                // is true, otherwise RESULT_CANCELED, and then finishes the activity.
                if (activity.mIsEdited) {
                    Intent new_Intent_DataChange = new Intent();
                    new_Intent_DataChange.setPackage(mActivity.getPackageName());
                    new_Intent_DataChange.putExtra("KEY_ACTION_DATA_CHANGE", 1000);
                    getActivity().setResult(Activity.RESULT_OK, new_Intent_DataChange);
                } else {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                }

                // Listener for back button
                getActivity().finish();
            }
        });

        // Title
        mTextViewTitle = viewLayout.findViewById(R.id.textView_Title);

        // Check all item button
        mImageViewSelectAll = viewLayout.findViewById(R.id.imageView_SelectAllButton);
        // Starts in check-all mode; refreshUI, called from onActivityCreated, corrects the mode
        // once the checked flags are counted.
        setCheckAllButton(true);

        // Select all item button event
        FrameLayout frameLayout_SelectAll = viewLayout.findViewById(
                R.id.frameLayout_SelectAllButton);
        frameLayout_SelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null or empty list leaves the button and title unchanged, because there is
                // nothing to check or count.
                if (mCheckedList == null || mCheckedList.size() <= 0) {
                    return;
                }

                // Check/Uncheck all items
                for (int i = 0; i < mCheckedList.size(); i++) {
                    // Every flag takes the current mode: with mIsCheckAllState true, all flags
                    // become true, and with it false, all become false.
                    mCheckedList.set(i, mIsCheckAllState);
                }

                // Update UI
                mCardAdapter.notifyDataSetChanged();
                // Flips the mode before the title is set, so the title reads the new value. Trace
                // from true: all checked, mode becomes false, and !false gives the full list size,
                // e.g. 30 selected. From false: all unchecked, mode becomes true, the title gets 0
                // and hides.
                setCheckAllButton(mIsCheckAllState ? false : true);
                setTitle(!mIsCheckAllState ? (mCheckedList.size()) : 0);
            }
        });

        // Download button event
        FrameLayout frameLayout_Download = viewLayout.findViewById(R.id.frameLayout_DownloadButton);
        frameLayout_Download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each action button begins by requiring at least one checked card; the helper
                // shows the no-selection toast when none is checked.
                if (!checkIsSelectedOrShowToast()) {
                    return;
                }

                // Request type 1 is what makes the CheckServiceStatusTask.EXECUTE_TASK_DONE case in
                // mTaskHandler open the category picker.
                new CheckServiceStatusTask(
                        getActivity(),
                        mTaskHandler,
                        1)
                        .executeOnExecutor(THREAD_POOL_EXECUTOR);
            }
        });

        //Share button event
        FrameLayout frameLayout_Share = viewLayout.findViewById(R.id.frameLayout_ShareButton);
        frameLayout_Share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!checkIsSelectedOrShowToast()) {
                    return;
                }

                // Sharing needs the network; without it only a toast is shown and no dialog opens.
                if (NetworkUtil.isConnected(mActivity)) {
                    // Show dialog
                    showQueryDialog();

                    // With EnableFunction at 1 or more, GetOtherAccountTask first checks for a
                    // company account and answers with EXECUTE_TASK_DONE. Otherwise the account list opens
                    // directly; request 0 is share and 1 is change owner.
                    if (VersionUtil.EnableFunction(mActivity) >= 1) {
                        // The result goes to mTaskHandler, whose
                        // GetOtherAccountTask.EXECUTE_TASK_DONE case opens the share account list
                        // on mAccountHandler when a company account exists.
                        GetOtherAccountTask getOtherAccountTask = new GetOtherAccountTask();
                        getOtherAccountTask.setInit(mActivity, mTaskHandler, false);
                        getOtherAccountTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
                    } else {
                        // mAccountHandler is the handler whose
                        // MultipleSelectedAccountFragment.ACCOUNT_SELECTED_DONE case starts
                        // ShareContactToOtherAccount with the chosen accounts.
                        OtherAccountListTask other_account_task = new OtherAccountListTask();
                        other_account_task.setInit(mActivity, mAccountHandler,    // account_task: share card to other account in company
                                null, null, false, mActivity.getString(R.string.Data_Share_Company_Account));
                        other_account_task.execute(0);
                    }
                } else {
                    Toast.makeText(mActivity, R.string.Tip_FailToConnectServer_CheckNetwork, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Owner button event
        FrameLayout frameLayout_Owner = viewLayout.findViewById(R.id.frameLayout_OwnerButton);
        frameLayout_Owner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The owner flow sends both the account check and the account list to
                // mOwnerHandler, so every message in this flow is handled there and not in
                // mTaskHandler or mAccountHandler.
                if (!checkIsSelectedOrShowToast()) {
                    return;
                }

                // Show dialog
                showQueryDialog();

                // Same version switch as sharing, but here the list is opened with request 1 and
                // true as the fifth setInit argument, while sharing uses request 0 and false.
                if (VersionUtil.EnableFunction(mActivity) >= 1) {
                    GetOtherAccountTask getOtherAccountTask = new GetOtherAccountTask();
                    getOtherAccountTask.setInit(mActivity, mOwnerHandler, false);
                    getOtherAccountTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
                } else {
                    OtherAccountListTask other_account_task = new OtherAccountListTask();
                    other_account_task.setInit(mActivity, mOwnerHandler, null, null, true, mActivity.getString(R.string.Com_ChangeOwner));
                    other_account_task.execute(1);
                }
            }
        });
        // Show the ChangeOwner button only for admins
        FrameLayout frameLayout_ChangeOwner = viewLayout.findViewById(R.id.frameLayout_OwnerButton_Container);
        // The role comes from stored preferences; a null role, or any role other than ADMIN in any
        // letter case, hides the change-owner button.
        String user_role = AppPreferenceManager.getInstance().getUserRole(
                mActivity);
        if (user_role != null && user_role.equalsIgnoreCase("ADMIN")) {
            frameLayout_ChangeOwner.setVisibility(View.VISIBLE);
        } else {
            frameLayout_ChangeOwner.setVisibility(View.GONE);
        }

        // Delete button event
        FrameLayout frameLayout_Delete = viewLayout.findViewById(R.id.frameLayout_DeleteButton);
        // Deletion works on list indices, not ids, because DeleteContactTask turns them into ids
        // itself.
        frameLayout_Delete.setOnClickListener(v -> {
            if (!checkIsSelectedOrShowToast()) {
                return;
            }

            // The indices are positions in both mCheckedList and mSelectingCardList, collected in
            // ascending order.
            final ArrayList<Integer> indexOfDeleteCards = new ArrayList<>();
            for (int i = 0; i < mCheckedList.size(); i++) {
                if (mCheckedList.get(i)) {
                    indexOfDeleteCards.add(i);
                }
            }
            // The confirmation dialog appears only when at least one index was collected.
            if (indexOfDeleteCards.size() > 0) {

                // Show delete dialog
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.Tip_AskDeleteCardOrNot)
                        .setPositiveButton(R.string.Data_Delete,
                                (dialog, which) -> {
                                    // Reset position
                                    mPosition = -1;

                                    // Set edit flag
                                    CompanySelectingActivity activity = (CompanySelectingActivity) getActivity();
                                    // Marked as edited before the request runs, whatever its
                                    // outcome.
                                    activity.mIsEdited = true;

                                    // delete
                                    showProgressDialog();
                                    // The Integer indices are passed as varargs; the task
                                    // dismisses mProgressDialog and finishes the activity when it
                                    // completes.
                                    DeleteContactTask task = new DeleteContactTask();
                                    task.executeOnExecutor(THREAD_POOL_EXECUTOR, indexOfDeleteCards.toArray(
                                            new Integer[indexOfDeleteCards.size()]));
                                })
                        .setNegativeButton(R.string.Com_Button_Cancel, (dialog, which) -> {
                        })
                        .show();
            }
        });

        // Card listView
        mRecyclerViewCardList = viewLayout.findViewById(R.id.recyclerView_CardList);
        mRecyclerViewCardList.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerViewCardList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Captured once when the listener is created; the layout manager is set on the line
            // above, so the cast finds a LinearLayoutManager.
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerViewCardList.getLayoutManager();

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The listener stays null until onActivityCreated, so no page is requested
                // earlier, and mIsLoading stops repeat requests while one page is on its way.
                if (mOnLoadMoreListener != null && !mIsLoading) {
                    // Returns -1 when no item is completely visible, which the range check below
                    // rejects.
                    int pos = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                    // Only an item whose mViewType is 0 can trigger loading, and the position must
                    // lie within the card list's size.
                    if (pos >= 0 && pos < mSelectingCardList.size() &&
                            mCardAdapter.getItem(pos).mViewType == 0) {
                        // Converts the adapter position into a position counted among items of the
                        // same type, which is then compared with the card list's length.
                        int realPos = mCardAdapter.positionToTypePosition(pos);

                        boolean hasNextPage = false;
                        // A list length that is a multiple of 50 counts as possibly having more
                        // pages: 100 cards gives true, while 120 gives false, and then no request
                        // is made even if mIndexPage is below mTotalPage.
                        if (mSelectingCardList.size() % 50 == 0) {
                            hasNextPage = true;
                        }

                        if (mIndexPage < mTotalPage) {
                            // Fires once the last card is reached: with 100 cards, realPos must be
                            // at least 99.
                            if (realPos >= mSelectingCardList.size() - 1 && hasNextPage){
                                mIsLoading = true;
                                mOnLoadMoreListener.onLoadMore();
                            }
                        }
                    }
                }
            }
        });
        // Returning false lets every touch event continue to the RecyclerView's own scrolling and
        // item handling.
        mRecyclerViewCardList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

        return viewLayout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // REQUEST_CODE_CATEGORY_PICKER is the request code the category picker is started with
        // from mTaskHandler.
        if (requestCode == CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER
                && resultCode == Activity.RESULT_OK && data != null) {
            // The picker returns the chosen category GUIDs under the same category_id_list key
            // that mTaskHandler used to send its starting list.
            ArrayList<String> categoryGuidList
                    = data.getStringArrayListExtra("category_id_list");
            if (categoryGuidList != null) {
                // Collect checked cards that have not been downloaded yet
                ArrayList<String> selectedIds = new ArrayList<>();
                // Only checked cards whose mHasDownload is false are sent, so cards already
                // downloaded are not downloaded again.
                for (int i = 0; i < mSelectingCardList.size(); i++) {
                    if (mCheckedList.get(i)) {
                        if(!mSelectingCardList.get(i).mHasDownload){
                            selectedIds.add(mSelectingCardList.get(i).mID);
                        }
                    }
                }

                // When every checked card is already downloaded, a toast is shown and no task or
                // dialog starts.
                if(selectedIds.isEmpty()){
                    Toast.makeText(mActivity, mActivity.getString(R.string.Com_SelectedContactsHaveBeenDownloaded), Toast.LENGTH_SHORT).show();
                } else{
                    // Show dialog
                    showQueryDialog();

                    // Download
                    DownloadContactListTask task = new DownloadContactListTask();
                    // mAccountHandler receives DownloadContactListTask.EXECUTE_TASK_DONE and, on
                    // success, runs UpdateUITask before dismissing the query dialog.
                    task.setInit(this.mActivity, mAccountHandler);
                    task.setCategories(categoryGuidList);
                    // The whole id list goes as a single parameter, together with the categories
                    // set on the line above.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedIds);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mPosition is -1 after a delete resets it; any other value is a saved position to
        // restore.
        if (mPosition == -1) {
            mRecyclerViewCardList.scrollToPosition(0);
        } else {
            mRecyclerViewCardList.scrollToPosition(mPosition);
        }
        // The adapter is the activity's static mCardAdapter, shared with the handlers below that
        // change and refresh it.
        mRecyclerViewCardList.setAdapter(mCardAdapter);
        // The load-more listener exists only from here on, which is what switches on
        // scroll-triggered paging in onScrolled.
        mOnLoadMoreListener = new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                Log.d("ZenveTia", "onLoadMore: [" + mIndexPage + "][" + mTotalPage + "]");
                // Checks again that pages remain; if none remain, mIsLoading is cleared so a later
                // scroll can try again.
                if (mIndexPage < mTotalPage) {
                    // loadItem runs before the request; when the page arrives, mTaskHandler
                    // notifies removal of the last adapter position before adding the cards.
                    mCardAdapter.loadItem();

                    // Handler() binds to the looper of the calling thread, and onLoadMore runs
                    // from onScrolled, so the request starts on a later pass of that thread's
                    // message loop, after the current scroll callback returns.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {

                            String token = AppPreferenceManager.getInstance().getUserToken(mActivity);
                            // favoriteGUID selects the loader: empty or null,
                            // SHARED_ALL_NODE_GUID, or a value equal to categoryGUID uses
                            // ContactLoadTask; SHARED_UNDOWNLOAD_NODE_GUID uses
                            // ContactLoadByUnCategoryTask; any other value uses
                            // ContactLoadByCategoryTask. All matches ignore letter case.
                            String favoriteGUID = AppPreferenceManager.getInstance().getPublicDefaultCategoryGUID(mActivity);
                            String categoryGUID = AppPreferenceManager.getInstance().getPublicDefaultGUID(mActivity);
                            if (favoriteGUID != null && favoriteGUID.length() > 0) {

                                // Load all shared contacts
                                if (favoriteGUID.compareToIgnoreCase(GroupDefs.SHARED_ALL_NODE_GUID) == 0) {
                                    ContactLoadTask contact_task = new ContactLoadTask();
                                    // Every loader gets the current mIndexPage, which mTaskHandler
                                    // raises only after a page loads successfully.
                                    contact_task.setHandler(mActivity, mTaskHandler, mIndexPage);
                                    contact_task.executeOnExecutor(THREAD_POOL_EXECUTOR, categoryGUID, token);

                                    // Load contact by category type
                                } else if (categoryGUID != null && categoryGUID.compareToIgnoreCase(favoriteGUID) == 0) {
                                    ContactLoadTask contact_task = new ContactLoadTask();
                                    contact_task.setHandler(mActivity, mTaskHandler, mIndexPage);
                                    contact_task.executeOnExecutor(THREAD_POOL_EXECUTOR, categoryGUID, token);
                                } else {
                                    if (favoriteGUID != null && favoriteGUID.compareToIgnoreCase(GroupDefs.SHARED_UNDOWNLOAD_NODE_GUID) == 0) {
                                        ContactLoadByUnCategoryTask contact_task = new ContactLoadByUnCategoryTask();
                                        contact_task.setHandler(mActivity, mTaskHandler, mIndexPage);
                                        contact_task.executeOnExecutor(THREAD_POOL_EXECUTOR, categoryGUID, token);
                                    } else {
                                        ContactLoadByCategoryTask contact_task = new ContactLoadByCategoryTask();
                                        contact_task.setHandler(mActivity, mTaskHandler, mIndexPage);
                                        // The only loader that is also given favoriteGUID, between
                                        // the category GUID and the token.
                                        contact_task.executeOnExecutor(THREAD_POOL_EXECUTOR, categoryGUID, favoriteGUID, token);
                                    }
                                }

                                // Load contact by all cards
                            } else {
                                ContactLoadTask contact_task = new ContactLoadTask();
                                contact_task.setHandler(mActivity, mTaskHandler, mIndexPage);
                                contact_task.executeOnExecutor(THREAD_POOL_EXECUTOR, categoryGUID, token);
                            }
                        }
                    });
                }else{
                    mIsLoading = false;
                }
            }
        };
        // Brings the select-all mode and the title in line with the checked flags, which may
        // remain from an earlier view of this screen.
        refreshUI();
    }

//======================================================================================================================
// Customize
//======================================================================================================================

    public void refreshUI(){

        // Counts checked flags by walking the whole list, since nothing else keeps a running
        // count.
        int countOfChecked = 0;
        for(boolean item:mCheckedList){
            if(item){
                countOfChecked++;
            }
        }

        // Check/Uncheck all items
        if (countOfChecked == mCheckedList.size()) {
            // Equal counts switch the button to uncheck mode, including an empty list, where 0
            // equals 0; a single unchecked card returns it to check-all mode.
            setCheckAllButton(false);
        } else {
            setCheckAllButton(true);
        }

        setTitle(countOfChecked);
    }

    /**
     * Before onCreateView sets mImageViewSelectAll, the call changes nothing, not even
     * mIsCheckAllState.
     */
    public void setCheckAllButton(boolean isCheckAll) {

        if (mImageViewSelectAll != null) {

            mIsCheckAllState = isCheckAll;

            if (isCheckAll) {
                mImageViewSelectAll.setBackgroundResource(R.drawable.selector_toolbar_button_checkall);
            } else {
                mImageViewSelectAll.setBackgroundResource(R.drawable.selector_toolbar_button_uncheckall);
            }
        }
    }

    /**
     * Shows the title only for a positive count and hides it otherwise, so no zero count is ever
     * displayed.
     */
    public void setTitle(int countOfChecked) {

        if (mTextViewTitle != null) {
            if (countOfChecked > 0) {
                mTextViewTitle.setVisibility(View.VISIBLE);
                // The count is formatted into the localized Tip_NumberOfSelection string with the
                // default locale.
                mTextViewTitle.setText(String.format(mActivity.getString(R.string.Tip_NumberOfSelection),
                        countOfChecked));
            } else {
                mTextViewTitle.setVisibility(View.GONE);
            }
        }
    }

//======================================================================================================================
// Inner Class
//======================================================================================================================

    private Handler mOwnerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Handles the change-owner flow: the account check result, the chosen account, the
            // owner-change result and the account list result all arrive here.
            switch (msg.what) {
                case OtherAccountListTask.EXECUTE_TASK_DONE:
                    try {
                        // Dismisses only while the fragment is attached and its activity is not
                        // finishing; the catch absorbs exceptions if the dialog's window is
                        // already gone.
                        if (mQueryWaitDialog != null && mQueryWaitDialog.isShowing() && isFragmentAlive()) {
                            // Clears the keep-screen-on flag that showQueryDialog added before
                            // showing the dialog.
                            mQueryWaitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            mQueryWaitDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Zero or a positive arg1 marks the data as edited; a negative arg1 is an
                    // error code turned into a message by ErrorCodeUtil.
                    if (msg.arg1 >= 0) {
                        CompanySelectingActivity activity = (CompanySelectingActivity) mActivity;
                        activity.mIsEdited = true;
                    } else {
                        String errorCode = ErrorCodeUtil.queryErrorMessage(getActivity(), msg.arg1);
                        Toast.makeText(getActivity(), errorCode, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case GetOtherAccountTask.EXECUTE_TASK_DONE:

                    // Only arg1 equal to 0 is handled; for any other arg1 no branch runs.
                    if (msg.arg1 == 0) {

                        if (msg.arg2 == 1) { // No company account yet
                            try {
                                if (mQueryWaitDialog != null && mQueryWaitDialog.isShowing() && isFragmentAlive()) {
                                    mQueryWaitDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Not cancelable, so the dialog closes only through its two buttons;
                            // the positive one opens AccountManageActivity.
                            new AlertDialog.Builder(mActivity)
                                    .setCancelable(false)
                                    .setMessage(R.string.Com_Create_Account_Tip)
                                    .setPositiveButton(R.string.Com_Create_Account_Button,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    // Skip to accountManageActivity
                                                    dialog.dismiss();
                                                    mActivity.startActivity(new Intent(
                                                            mActivity,
                                                            AccountManageActivity.class));
                                                }
                                            })
                                    .setNegativeButton(R.string.Com_Button_close,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog,
                                                                    int id) {
                                                    // User cancelled the dialog
                                                    dialog.dismiss();
                                                }
                                            }).show();

                        } else if (NetworkUtil.isConnected(mActivity)) {

                            // The query dialog stays showing while the owner list loads; this
                            // task's result returns to this same handler.
                            OtherAccountListTask other_account_task = new OtherAccountListTask();
                            other_account_task.setInit(mActivity, mOwnerHandler,    // account_task: change owner of cards in company
                                    null, null, true, mActivity.getString(R.string.Com_ChangeOwner));
                            other_account_task.execute(1);

                        } else {
                            try {
                                if (mQueryWaitDialog != null && mQueryWaitDialog.isShowing() && isFragmentAlive()) {
                                    mQueryWaitDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(mActivity, R.string.Tip_FailToConnectServer_CheckNetwork, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                // After the owner change, the local list and page index are cleared and the
                // activity finishes with KEY_ACTION_DATA_RELOAD set to 1001.
                case ContactSetOwnerTask.TASK_SET_OWNER_CONTACT_DONE: {
                    try {
                        if (mQueryWaitDialog != null && mQueryWaitDialog.isShowing() && isFragmentAlive()) {
                            mQueryWaitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            mQueryWaitDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Initial
                    mSelectingCardList.clear();
                    // Both parallel lists are cleared together so they stay the same length.
                    mCheckedList.clear();
                    mIndexPage = 0;

                    Intent new_Intent_DataReload = new Intent();
                    new_Intent_DataReload.setPackage(mActivity.getPackageName());
                    new_Intent_DataReload.putExtra("KEY_ACTION_DATA_RELOAD", 1001);
                    getActivity().setResult(Activity.RESULT_OK, new_Intent_DataReload);
                    getActivity().finish();
                }
                    break;

                // SingleSelectedAccountFragment.ACCOUNT_SELECTED_DONE carries the single account
                // picked as the new owner; the ids of all checked cards are sent with it.
                case SingleSelectedAccountFragment.ACCOUNT_SELECTED_DONE:
                    // Shows the dialog again, since earlier cases in this flow may have dismissed
                    // it.
                    showQueryDialog();

                    // set owner
                    ArrayList<String> ids = new ArrayList<>();
                    // Ids are gathered in list order from every checked card, whether or not it
                    // has been downloaded.
                    for (int i = 0; i < mSelectingCardList.size(); i++) {
                        if (mCheckedList.get(i)) {
                            ids.add(mSelectingCardList.get(i).mID);
                        }
                    }

                    ArrayList<AccountInfoLess> ownerList = new ArrayList<>();
                    // msg.obj must hold one AccountInfoLess; it is wrapped in a one-element list
                    // for the task.
                    ownerList.add((AccountInfoLess) msg.obj);

                    ContactSetOwnerTask contactSetOwnerTask = new ContactSetOwnerTask();
                    contactSetOwnerTask.setInit(mActivity, mOwnerHandler);
                    // execute, not executeOnExecutor, runs this task on AsyncTask's default serial
                    // executor; its result returns here as TASK_SET_OWNER_CONTACT_DONE.
                    contactSetOwnerTask.execute(ids, ownerList);
                    break;
            }
        }
    };

    /**
     * Handles the share and download flows; every case that ends a flow dismisses
     * mQueryWaitDialog.
     */
    private Handler mAccountHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloadContactListTask.EXECUTE_TASK_DONE:
                    // On success, msg.obj may hold the ids of cards that failed to download; the
                    // dialog stays up until UpdateUITask reports back through this same handler.
                    if (msg.arg1 == 0) {

                        ArrayList<String> failedCards = null;

                        if (msg.obj != null) {
                            failedCards = (ArrayList<String>) msg.obj;
                        }

                        // Async
                        UpdateUITask task = new UpdateUITask();
                        // This handler is passed so UpdateUITask.EXECUTE_TASK_DONE comes back here
                        // and dismisses the dialog.
                        task.setInit(mAccountHandler, failedCards);
                        task.execute();
                    } else {
                        // Dismiss progress dialog
                        try {
                            if (mQueryWaitDialog != null && mQueryWaitDialog.isShowing() && isFragmentAlive()) {
                                mQueryWaitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                mQueryWaitDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MultipleSelectedAccountFragment.ACCOUNT_SELECTED_DONE:
                    ArrayList<AccountInfoLess> accountGuidList = (ArrayList<AccountInfoLess>) msg.obj;
                    // A null account list shows a toast asking for an account, and no share task
                    // starts.
                    if (accountGuidList != null) {
                        showQueryDialog();

                        ShareContactToOtherAccount task_share = new ShareContactToOtherAccount();
                        task_share.setInit(mActivity, mAccountHandler);
                        // Runs on the thread pool; the outcome arrives here as
                        // ShareContactToOtherAccount.EXECUTE_TASK_DONE.
                        task_share.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, accountGuidList);
                    } else {
                        Toast.makeText(mActivity, mActivity.getString(R.string.Tip_PleaseSelectAccountToShare), Toast.LENGTH_LONG).show();
                    }
                    break;
                // The last step of a successful download: only the dialog remains to close, since
                // UpdateUITask has already refreshed the adapter.
                case UpdateUITask.EXECUTE_TASK_DONE:{
                    try {
                        if (mQueryWaitDialog != null && mQueryWaitDialog.isShowing() && isFragmentAlive()) {
                            mQueryWaitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            mQueryWaitDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }break;
                case OtherAccountListTask.EXECUTE_TASK_DONE:
                    try {
                        if (mQueryWaitDialog != null && mQueryWaitDialog.isShowing() && isFragmentAlive()) {
                            mQueryWaitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            mQueryWaitDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (msg.arg1 >= 0) {
                        CompanySelectingActivity activity = (CompanySelectingActivity) mActivity;
                        activity.mIsEdited = true;
                    } else {
                        String errorCode = ErrorCodeUtil.queryErrorMessage(getActivity(), msg.arg1);
                        Toast.makeText(getActivity(), errorCode, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case ShareContactToOtherAccount.EXECUTE_TASK_DONE:
                    try {
                        if (mQueryWaitDialog != null && mQueryWaitDialog.isShowing() && isFragmentAlive()) {
                            mQueryWaitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            mQueryWaitDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A share result of zero or more counts as success; negative codes choose the
                    // toast: -13 storage, -25 or -26 restoring warning, anything else a generic
                    // share failure.
                    if (msg.arg1 >= 0) {
                        CompanySelectingActivity activity = (CompanySelectingActivity) mActivity;
                        activity.mIsEdited = true;
                        Toast.makeText(mActivity, R.string.Com_Public_Share_Success, Toast.LENGTH_LONG).show();
                    } else {
                        if (msg.arg1 == -13) {    // Show out of memory
                            Toast.makeText(mActivity, R.string.Tip_SyncMessage_ServerStorageNotEnough, Toast.LENGTH_LONG).show();
                        } else if(msg.arg1 == -25 || msg.arg1 == -26) {
                            Toast.makeText(mActivity, R.string.Com_Server_Restoring_Warning, Toast.LENGTH_LONG).show();
                        }else {
                            Toast.makeText(mActivity, R.string.Com_Public_Share_Failed, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }

            // Runs after the switch; the base Handler.handleMessage does nothing, so the order has
            // no effect.
            super.handleMessage(msg);
        }
    };

    /**
     * Handles page-load results, the share flow's account check, and the service check that opens
     * the category picker.
     */
    private Handler mTaskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // All three loaders report here in the same way, so paging works the same whatever
                // node is shown.
                case ContactLoadTask.EXECUTE_LOAD_DONE:
                case ContactLoadByCategoryTask.EXECUTE_LOAD_DONE:
                case ContactLoadByUnCategoryTask.EXECUTE_LOAD_DONE: {
                    // Cleared first, so the scroll listener can ask for the next page even when
                    // this page failed.
                    mIsLoading = false;
                    // Notifies removal of the last adapter position, matching the loadItem call
                    // made before the request.
                    mCardAdapter.notifyItemRemoved(mCardAdapter.getItemCount() - 1);

                    // Check result
                    if (msg.arg1 >= 0) {

                        // On success arg1 carries the total count and arg2 the total page count,
                        // besides the contacts in msg.obj; a negative arg1 is an error code.
                        ArrayList<CardModel> contacts = (ArrayList<CardModel>) msg.obj;

                        // One false per new card keeps the two lists aligned: 100 cards plus a
                        // page of 50 leaves both lists at 150, with the new cards unchecked.
                        ArrayList<Boolean> checked = new ArrayList<>();
                        for (int i = 0; i < contacts.size(); i++) {
                            checked.add(false);
                        }

                        // Advances only on success, so after a failed page the next scroll asks
                        // for the same page index again.
                        mIndexPage++;
                        mSelectingCardList.addAll(contacts);
                        mCheckedList.addAll(checked);
                        mTotalCount = msg.arg1;
                        mTotalPage = msg.arg2;
                    } else {
                        String errorCode = ErrorCodeUtil.queryErrorMessage(mActivity,
                                msg.arg1);
                        Toast.makeText(mActivity, errorCode, Toast.LENGTH_LONG).show();
                    }

                    // The adapter is reloaded even after an error, so the row removed above is not
                    // left showing.
                    mCardAdapter.putItems(mSelectingCardList);
                    mCardAdapter.notifyDataSetChanged();
                    // New unchecked cards make the checked count smaller than the list, so the
                    // button goes back to check-all mode.
                    refreshUI();

                    // Dismiss progress dialog
                    try {
                        // Closes mProgressDialog if it is showing; nothing in the load path opens
                        // it.
                        if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                            mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            mProgressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case GetOtherAccountTask.EXECUTE_TASK_DONE:
                    if (msg.arg1 == 0) {
                        // Mirrors the owner handler's case for the share path: it opens the share
                        // account list on mAccountHandler with request 0, or shows the
                        // create-account dialog or a network toast.
                        if (msg.arg2 == 1) { // No company account yet
                            try {
                                if (mQueryWaitDialog != null && mQueryWaitDialog.isShowing() && isFragmentAlive()) {
                                    mQueryWaitDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            new AlertDialog.Builder(mActivity)
                                    .setCancelable(false)
                                    .setMessage(R.string.Com_Create_Account_Tip)
                                    .setPositiveButton(R.string.Com_Create_Account_Button,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    // Skip to accountManageActivity
                                                    dialog.dismiss();
                                                    mActivity.startActivity(new Intent(
                                                            mActivity,
                                                            AccountManageActivity.class));
                                                }
                                            })
                                    .setNegativeButton(R.string.Com_Button_close,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog,
                                                                    int id) {
                                                    // User cancelled the dialog
                                                    dialog.dismiss();
                                                }
                                            }).show();

                        } else if (NetworkUtil.isConnected(mActivity)) {

                            OtherAccountListTask other_account_task = new OtherAccountListTask();
                            other_account_task.setInit(mActivity, mAccountHandler,    // account_task: share card to other account in company
                                    null, null, false, mActivity.getString(R.string.Data_Share_Company_Account));
                            other_account_task.execute(0);

                        } else {
                            try {
                                if (mQueryWaitDialog != null && mQueryWaitDialog.isShowing() && isFragmentAlive()) {
                                    mQueryWaitDialog.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(mActivity, R.string.Tip_FailToConnectServer_CheckNetwork, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                // Result of CheckServiceStatusTask. Request type 1 is the one the download button
                // passes. The picker gets UNFILED with xor set and answers under request code
                // REQUEST_CODE_CATEGORY_PICKER, which onActivityResult handles.
                case CheckServiceStatusTask.EXECUTE_TASK_DONE:
                    // Any state other than 0 leaves the picker closed and shows nothing.
                    int nMessageState = msg.arg1;
                    if (nMessageState == 0) {
                        int requestType = msg.arg2;
                        if (requestType == 1) {
                            ArrayList<String> categoryGuidExceptUnfiledList = new ArrayList<>();
                            categoryGuidExceptUnfiledList.add(Global.DEFAULT_UUID.UNFILED);

                            Intent intent_setting = new Intent(getActivity(), CategoryPickerActivity.class);
                            intent_setting.putExtra("mode", 0);
                            intent_setting.putExtra("category_id_list", categoryGuidExceptUnfiledList);
                            intent_setting.putExtra("xor", true);
                            // Started from the fragment, so the result comes back to this
                            // fragment's onActivityResult and not only to the activity.
                            startActivityForResult(intent_setting, CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Deletes the given cards in batches, waiting for each request's callback before sending the
     * next, and stops sending after the first batch that ends badly. onPostExecute then picks one
     * toast and finishes the activity.
     */
    private class DeleteContactTask extends AsyncTask<Integer, Integer, Void> {

        /**
         * volatile because the Retrofit callback writes it while the loop in doInBackground polls
         * it.
         */
        private volatile boolean mIsWaitingResponse = true;
        /**
         * Once true, no further requests are sent; the remaining ids are only recorded as not
         * deleted.
         */
        private boolean mIsBreak = false;
        private boolean mIsReadOnly = false;
        /**
         * Distinguishes the two server maintenance codes from other errors when the toast is
         * chosen.
         */
        private boolean mIsMaintain = false;
        private boolean mIsConnect = false;
        /**
         * Despite its name, holds card id strings: ids the server returned after a delete, every
         * id of a batch whose request failed, and every id of a batch that was skipped.
         */
        private ArrayList<String> mAfterDeleteIndexList = new ArrayList<>();
        /**
         * The largest number of ids sent in one delete request.
         */
        public final static int MAX_NUMBER_OF_CONTACTS = 100;
        /**
         * The ids of the batch in flight, kept so onFailure can record all of them as not deleted.
         */
        private ArrayList<String> mActionCardList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final Integer... params) {

            // Get token
            String user_token = AppPreferenceManager.getInstance().getUserToken(mActivity);

            // Get all delete_id
            ArrayList<String> all_delete_ids = new ArrayList<>();
            // Indices are mapped to ids on the background thread, reading the shared list
            // directly; a null card at an index is skipped.
            for (int i = 0; i < params.length; i++) {
                CardModel card = mSelectingCardList.get(params[i]);
                if (card != null) {
                    all_delete_ids.add(card.mID);
                }
            }

            // Delete data
            final ListRequestVo listRequestVo = new ListRequestVo();
            // to is a count, not an end index: each batch covers from up to from + to.
            int from = 0, to = 0;
            mIsBreak = false;
            while (from < all_delete_ids.size()) {
                // With 250 ids the batches are from 0 with to 100, from 100 with to 100, and from
                // 200 with to 50; from then reaches 250 and the loop ends.
                to = Math.min(MAX_NUMBER_OF_CONTACTS, all_delete_ids.size() - from);
                mActionCardList.clear();
                mActionCardList.addAll(all_delete_ids.subList(from, from + to));

                // The one request object is refilled for each batch; the wait loop below makes
                // sure the previous callback has run before the list is changed.
                listRequestVo.list.clear();
                listRequestVo.list.addAll(all_delete_ids.subList(from, from + to));

                if (!mIsBreak) {
                    // Set before enqueue so the poll below waits for this call's own callback.
                    mIsWaitingResponse = true;

                    Call<ListResponseResult> call = RestClient.getApiContactPrivate().delete(user_token, listRequestVo);
                    call.enqueue(new retrofit2.Callback<ListResponseResult>() {
                        @Override
                        public void onResponse(Call<ListResponseResult> call, Response<ListResponseResult> response) {

                            String msg;
                            // A null body has no error code, so the error body is logged and the
                            // request counts as broken further down.
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());

                                msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
                                        response.code(), response.isSuccessful(), "");
                            } else {
                                String resultMessage = response.body().message;
                                msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                        response.code(), response.isSuccessful(), response.body().errorCode, resultMessage);
                            }
                            Log.i("ZenveTia", msg);

                            // Set on any response, even an HTTP error, so later toasts can tell a
                            // server reply from a failed connection.
                            mIsConnect = true;
                            if (response.isSuccessful() && response.body() != null) {

                                if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {

                                    // A success code with a non-empty data list means the server
                                    // returned ids; those ids are recorded as not deleted and
                                    // sending stops. A success with empty data moves on to the
                                    // next batch.
                                    if (response.body().data != null && response.body().data.size() != 0) {
                                        ArrayList<GuidWithData> data = response.body().data;

                                        if (data != null && data.size() > 0) {
                                            for (GuidWithData d : data) {
                                                mAfterDeleteIndexList.add(d.guid);
                                            }
                                        }

                                        mIsBreak = true;
                                    }

                                    // Set edit flag
                                    CompanySelectingActivity activity = (CompanySelectingActivity) getActivity();
                                    // Set through getActivity() from inside the callback, on any
                                    // success code, whether or not data was returned.
                                    activity.mIsEdited = true;
                                } else if (response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED) {
                                    // Unauthorized, locked account and unbound IP address all
                                    // restart the app and stop the batches.
                                    MainActivity.restartApp(mActivity);
                                    mIsBreak = true;
                                } else if (response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
                                    MainActivity.restartApp(mActivity);
                                    mIsBreak = true;
                                }else if (response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
                                    MainActivity.restartApp(mActivity);
                                    mIsBreak = true;
                                }else if (response.body().errorCode == RestClient.ERROR_CODE_STORAGE_LIMIT_EXCEEDED) {// Company storage not enough
                                    // Storage limit sets mIsReadOnly, which takes precedence over
                                    // every other toast in onPostExecute.
                                    mIsBreak = true;
                                    mIsReadOnly = true;
                                }else if(response.body().errorCode == RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE ){
                                    mIsBreak = true;
                                    mIsMaintain = true;
                                }else if(response.body().errorCode == RestClient.ERROR_CODE_SERVER_MAINTAIN_BACKUP ){
                                    mIsBreak = true;
                                    mIsMaintain = true;
                                }
                                else {
                                    // Any other error code stops the batches without extra flags,
                                    // so onPostExecute reports the count of ids not deleted.
                                    mIsBreak = true;
                                }
                            } else {
                                // An unsuccessful HTTP status or a null body also stops the
                                // batches.
                                mIsBreak = true;
                            }
                            // Cleared last, so all flags and lists above are set before the
                            // polling thread continues.
                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<ListResponseResult> call, Throwable t) {
                            String message = t.getMessage();

                            String msg = String.format(Locale.US, "onFailure: [%s] [%s]", t, message);
                            Log.i("ZenveTia", msg);

                            // A failed call records the whole batch as not deleted and sets
                            // mIsConnect false, replacing any true left by an earlier batch.
                            mIsBreak = true;
                            mIsWaitingResponse = false;

                            mIsConnect = false;
                            mAfterDeleteIndexList.addAll(mActionCardList);
                        }
                    });

                    // Polls every 10 ms on the background thread until a callback arrives; no
                    // timeout is applied.
                    while (mIsWaitingResponse) {
                        SystemClock.sleep(10);
                    }
                } else {
                    // Skipped batches go straight into the list of ids not deleted: with 250 ids
                    // and a failure on the second batch, 100 ids come from onFailure and 50 from
                    // here, 150 in total.
                    to = Math.min(MAX_NUMBER_OF_CONTACTS, all_delete_ids.size() - from);
                    mAfterDeleteIndexList.addAll(all_delete_ids.subList(from, from + to));
                }

                from += to;
            }

            // Every result lives in the task's fields, so nothing is returned.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss progress dialog
            try {
                // Dismisses the spinner shown when the delete was confirmed, with the same checks
                // as the handlers.
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Check server is out of memory
            if (mIsReadOnly) {
                // Toast precedence: storage limit first, then maintenance, then a failed
                // connection, then the count of ids not deleted. When no batch broke, no toast is
                // shown.
                Toast.makeText(mActivity, mActivity.getString(R.string.Tip_SyncMessage_ServerStorageNotEnough),
                        Toast.LENGTH_SHORT).show();
            } else if (mIsBreak) {
                if(mIsMaintain){
                    Toast.makeText(mActivity, mActivity.getString(R.string.Com_Server_Restoring_Warning),
                            Toast.LENGTH_SHORT).show();
                } else if (!mIsConnect) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.Tip_FailToConnectServer_CheckNetwork),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The count includes ids the server returned, ids of failed batches and ids of
                    // skipped batches; the restart-app cases also arrive here, because mIsConnect
                    // is true.
                    int count = mAfterDeleteIndexList.size();
                    if (count > 0) {
                        Toast.makeText(mActivity,
                                String.format(mActivity.getString(R.string.Tip_FailToDeletePublicContacts), count),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Initial
            mTotalPage = 0;
            // Whatever the outcome, paging is reset and the activity finishes with RESULT_OK and
            // KEY_ACTION_DATA_RELOAD set to 1001, the same result the owner handler sends after
            // TASK_SET_OWNER_CONTACT_DONE.
            mTotalCount = 0;
            mIndexPage = 0;

            Intent new_Intent_DataReload = new Intent();
            new_Intent_DataReload.setPackage(mActivity.getPackageName());
            new_Intent_DataReload.putExtra("KEY_ACTION_DATA_RELOAD", 1001);
            // Uses mActivity instead of getActivity(), and sets the result before finishing so the
            // caller receives it.
            mActivity.setResult(Activity.RESULT_OK, new_Intent_DataReload);
            mActivity.finish();
        }
    }

    /**
     * Marks the checked cards as downloaded except for those whose ids are in the failed list,
     * then notifies the adapter and reports to the given handler. setInit must run before execute,
     * because onPostExecute sends to mHandler.
     */
    private class UpdateUITask extends AsyncTask<Void, Void, Void> {

        /**
         * mAccountHandler also receives DownloadContactListTask.EXECUTE_TASK_DONE,
         * MultipleSelectedAccountFragment.ACCOUNT_SELECTED_DONE, OtherAccountListTask.EXECUTE_TASK_DONE
         * and ShareContactToOtherAccount.EXECUTE_TASK_DONE, so this value must differ from all of them.
         */
        public static final int EXECUTE_TASK_DONE = 8100;

        private Handler mHandler = null;
        /**
         * Ids returned as failed by the download; may be null, meaning every checked card counts
         * as downloaded.
         */
        private ArrayList<String> mFailedCards = null;

        public void setInit(Handler handler, ArrayList<String> failedCards) {
            mHandler = handler;
            mFailedCards = failedCards;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Walks only the checked cards. Example: checked A and B with failed list [b]: A
            // becomes downloaded, B matches b ignoring case and stays not downloaded.
            for (int i = 0; i < mSelectingCardList.size(); i++) {
                if (mCheckedList.get(i)) {
                    // Set card object
                    mSelectingCardList.get(i).mHasDownload = true;

                    // Remove failed card from success list
                    String id = mSelectingCardList.get(i).mID;
                    if (mFailedCards != null) {
                        for (String card_id : mFailedCards) {
                            if (card_id.compareToIgnoreCase(id) == 0) {
                                mSelectingCardList.get(i).mHasDownload = false;
                                // Removes the matched id so the list shrinks as matches are found;
                                // the break right after removal ends the for-each before it can
                                // advance over the modified list.
                                mFailedCards.remove(card_id);
                                break;
                            }
                        }
                    }

                    // Passes the final flag to the adapter by id, once per checked card.
                    mCardAdapter.updateItem(id, mSelectingCardList.get(i).mHasDownload);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Set edit flag
            CompanySelectingActivity activity = (CompanySelectingActivity) mActivity;
            // Any completed download counts as an edit, so the back button later reports
            // KEY_ACTION_DATA_CHANGE.
            activity.mIsEdited = true;

            // Runs on the main thread after the background loop, so the list redraws with the new
            // flags.
            mCardAdapter.notifyDataSetChanged();

            // Sends only the what code; the handler needs nothing else to dismiss its dialog.
            Message msg = new Message();
            msg.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(msg);
        }
    }

//======================================================================================================================
// Customize
//======================================================================================================================

    /**
     * Check is select or show Toast
     */
    boolean checkIsSelectedOrShowToast() {
        // A null list counts as having no selection, and so shows the toast.
        boolean result = false;
        if (mCheckedList != null) {
            for (Boolean checked : mCheckedList) {
                if (checked) {
                    result = true;
                    break;
                }
            }
        }
        if (!result) {
            Toast.makeText(mActivity, R.string.Tip_NoSelectedItem, Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * Show query dialog
     */
    public void showQueryDialog() {
        // Created once and reused for later queries; each show adds keep-screen-on, and the
        // handlers clear it when they dismiss.
        if (mQueryWaitDialog == null) {
            mQueryWaitDialog = new ProgressDialog(mActivity);
            mQueryWaitDialog.setMessage(getResources().getString(R.string.Prot_license_validating_message_wait));
            mQueryWaitDialog.setCancelable(false);
        }
        if (mQueryWaitDialog != null) {
            // Keeps the screen on while the dialog is showing; the flag is cleared where the
            // handlers dismiss it.
            mQueryWaitDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mQueryWaitDialog.show();
        }
    }

    /**
     * show progress dialog
     */
    private void showProgressDialog() {
        // Created once and reused; with setCancelable(false) and setCanceledOnTouchOutside(false),
        // neither the back key nor an outside tap closes it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }

        if (mProgressDialog != null) {
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mProgressDialog.show();
        }
    }

    /**
     * Check fragment is alive
     */
    private boolean isFragmentAlive() {
        // True only while the activity is set and not finishing and the fragment is added, not
        // being removed and not detached; every dialog dismissal checks it first.
        return (mActivity != null) && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached();
    }

    /**
     * Lock orientation
     */
    private void lockOrientation() {
        // Pins the current orientation family while still allowing the sensor to turn the screen
        // 180 degrees within it.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Unlock orientation
     */
    private void unlockOrientation() {
        // SCREEN_ORIENTATION_USER hands orientation back to the user's rotation setting.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
