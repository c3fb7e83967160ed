/*
 * Drives a multi-select screen over a card list that belongs to the host SelectingActivity. It
 * reads the activity's mCheckedList alongside the static mSelectingCardList to find the chosen
 * cards, then runs an action on them. Toolbar buttons send email or SMS, assign categories and
 * share. A popup offers company-account sharing, export, a merge of exactly two cards, and
 * deletion. Slow work runs in AsyncTask subclasses on the thread pool; account sharing chains
 * mTaskHandler, a sync-stopping thread, mAccountHandler and ShareAccountTask, with share, export
 * and merge passing IDs through the static Global.mCardIDsSelected.
 */
package com.zenvetia.bcr.worldcard.interfaces.selecting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.AccountManageActivity;
import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.activities.DuplicatedContactsActivity;
import com.zenvetia.bcr.worldcard.activities.ExportActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.SelectingActivity;
import com.zenvetia.bcr.worldcard.activities.ShareActivity;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.OtherAccountListTask;
import com.zenvetia.bcr.worldcard.interfaces.company.main.MultipleSelectedAccountFragment;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.bcr.worldcard.utilities.VersionUtil;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.task.GetOtherAccountTask;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Must be hosted by SelectingActivity, because nearly every handler casts mActivity or
 * getActivity() to it. The handlers then read that activity's mCheckedList, mCardAdapter and
 * mIsEdited.
 */
public class SelectingFragment extends Fragment {
    /**
     * Host activity captured in onAttach. Tasks and handlers use it after they finish, so each
     * dialog dismissal first checks isFragmentAlive.
     */
    private Activity mActivity;

    private ImageView mImageViewSelectAll;
    /**
     * True while the select-all button shows the check-all icon, meaning the next tap checks every
     * card. False means the next tap clears every card.
     */
    private boolean mIsCheckAllState;
    private TextView mTextViewTitle;
    /**
     * Gets its layout manager in onCreateView, but its adapter only in onActivityCreated, because
     * the adapter lives on the host activity.
     */
    private RecyclerView mRecyclerViewCardList;

    /**
     * Holds the share-account, export, merge and delete rows. It is built once per view creation
     * and dismissed by each row after it acts.
     */
    private PopupWindow mPopupWindow;
    private FrameLayout mButtonOther;
    private TextView mButtonShareAccount;
    private TextView mButtonExport;
    private TextView mButtonMerge;
    private TextView mButtonDelete;
    /**
     * Popup size in pixels, read from dimension resources. It is also used in the show offsets, so
     * it must equal the popup's real size for the popup to line up with the More button.
     */
    private int mPopupWindowWidth, mPopupWindowHeight;

    /**
     * Wait spinner for the company-account share flow. It is created on first use and shown by the
     * share row or by mAccountHandler. It is dismissed by mTaskHandler, by the account-list reply,
     * or by ShareAccountTask.
     */
    private ProgressDialog mQueryWaitDialog = null;

    /**
     * Set before an email or SMS task starts and cleared in that task's onPostExecute. Until then,
     * taps on either button start no second task.
     */
    private boolean mIsRunning = false;

    /**
     * Spinner shown while a running sync is asked to stop before accounts are listed. It is
     * created once and reused by later shares.
     */
    private ProgressDialog mStopSyncProgressDialog = null;

    /**
     * Takes no arguments. All the state this fragment works on comes from the host activity once
     * the fragment is attached.
     */
    public static synchronized SelectingFragment newInstance() {
        SelectingFragment fragment = new SelectingFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        View v = inflater.inflate(R.layout.fragment_selecting, container, false);

        // back button
        FrameLayout frameLayout_BackButton = (FrameLayout) v.findViewById(R.id.frameLayout_BackButton);
        frameLayout_BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns RESULT_OK when the delete confirmation has set mIsEdited, and
                // RESULT_CANCELED otherwise, then closes the screen.
                if (((SelectingActivity) getActivity()).mIsEdited) {
                    getActivity().setResult(Activity.RESULT_OK);
                } else {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                }
                getActivity().finish();
            }
        });

        mTextViewTitle = (TextView) v.findViewById(R.id.textView_Title);
        // check all
        mImageViewSelectAll = (ImageView) v.findViewById(R.id.imageView_SelectAllButton);
        // Starts in the check-all state. onActivityCreated corrects this once it knows how many
        // cards are checked.
        setCheckAllButton(true);
        FrameLayout frameLayout_SelectAllButton = (FrameLayout) v.findViewById(R.id.frameLayout_SelectAllButton);
        frameLayout_SelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap sets every entry to the current state and then flips the state. With 5
                // cards and mIsCheckAllState true, all 5 become checked, the icon becomes
                // uncheck-all and the title shows 5. The next tap clears all 5, flips back and
                // hides the title.
                int count = 0;
                // A null or empty checked list makes the tap do nothing, so the icon and title
                // keep their current state.
                if (((SelectingActivity) mActivity).mCheckedList != null) {
                    if (((SelectingActivity) mActivity).mCheckedList.size() > 0) {
                        for (int i = 0; i < ((SelectingActivity) mActivity).mCheckedList.size(); i++) {
                            ((SelectingActivity) mActivity).mCheckedList.set(i, mIsCheckAllState);
                        }
                        ((SelectingActivity) mActivity).mCardAdapter.notifyDataSetChanged();
                        setCheckAllButton(!mIsCheckAllState);
                        // After the flip, false means every card was just checked, so the count is
                        // the full list size. Otherwise the count stays 0 and setTitle hides the
                        // title.
                        if (!mIsCheckAllState) {
                            count = ((SelectingActivity) mActivity).mCheckedList.size();
                        }
                        setTitle(count);
                    }
                }
            }
        });

        // Send Email button
        FrameLayout frameLayout_EmailButton = (FrameLayout) v.findViewById(R.id.frameLayout_EmailButton);
        frameLayout_EmailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task is skipped when nothing is checked, in which case a toast is shown. It
                // is also skipped while an email or SMS task is still running.
                if (checkIsSelectedOrShowToast()) {
                    if (!mIsRunning) {
                        mIsRunning = true;
                        EmailParserTask emailTask = new EmailParserTask();
                        // Runs on the thread pool rather than the serial executor, so it can
                        // overlap other AsyncTasks started from this screen.
                        emailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        // Send Sms button
        FrameLayout frameLayout_SMSButton = (FrameLayout) v.findViewById(R.id.frameLayout_SMSButton);
        frameLayout_SMSButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkIsSelectedOrShowToast()) {
                    if (!mIsRunning) {
                        mIsRunning = true;
                        SMSParserTask smsTask = new SMSParserTask();
                        smsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        // Category button
        FrameLayout frameLayout_CategoryButton = (FrameLayout) v.findViewById(R.id.frameLayout_CategoryButton);
        frameLayout_CategoryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkIsSelectedOrShowToast()) {
                    // Collects the checked cards by index. This only works if mCheckedList and
                    // mSelectingCardList keep the same length and order.
                    ArrayList<CardModel> selectedCards = new ArrayList<>();
                    for (int i = 0, count = ((SelectingActivity) mActivity).mCheckedList.size(); i < count; i++) {
                        if (((SelectingActivity) mActivity).mCheckedList.get(i)) {
                            selectedCards.add(SelectingActivity.mSelectingCardList.get(i));
                        }
                    }
                    if (selectedCards.size() > 0) {
                        // Passes the selection to the picker through its static field rather than
                        // through the intent. The clone gives the picker a list object separate
                        // from this local one.
                        CategoryPickerActivity.mCardList = (ArrayList<CardModel>) selectedCards.clone();
                        ArrayList<String> categoryIDs = new ArrayList<>();

                        Intent catIntent = new Intent(getActivity(), CategoryPickerActivity.class);
                        catIntent.putExtra("mode", 1);
                        // A single card pre-selects the categories it already belongs to, except
                        // the unverified one. Two or more cards pre-select only the unfiled
                        // category.
                        if (selectedCards.size() == 1) {
                            // Assign category which card belong to
                            CardModel selectedCard = selectedCards.get(0);
                            if (selectedCard != null) {
                                for (CategoryModel belongCategory : DBManager.mCategory.queryCategoryOfCard(selectedCard.mID)) {
                                    // compareToIgnoreCase returns 0 on a case-insensitive match,
                                    // so the unverified GUID is skipped whatever its letter case.
                                    if (belongCategory.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNVERIFIED) != 0) {
                                        categoryIDs.add(belongCategory.mGUID);
                                    }
                                }
                            }
                        } else {
                            // Multiple cards selected.
                            categoryIDs.add(Global.DEFAULT_UUID.UNFILED);
                        }
                        // The list can be empty: a single card whose only category is the
                        // unverified one sends an empty list.
                        catIntent.putExtra("category_id_list", categoryIDs);
                        // Started from the activity, so result REQUEST_CODE_CATEGORY_PICKER arrives in the activity's
                        // onActivityResult, not this fragment's.
                        getActivity().startActivityForResult(catIntent, CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER);
                    }
                }
            }
        });

        // share button
        FrameLayout frameLayout_ShareButton = (FrameLayout) v.findViewById(R.id.frameLayout_ShareButton);
        frameLayout_ShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkIsSelectedOrShowToast()) {
                    // Users without export ability get a toast and nothing is shared. The same
                    // check guards export and merge in the popup.
                    if (!AppPreferenceManager.getInstance().getUserExportAbility(mActivity)) {
                        Toast.makeText(mActivity,
                                R.string.Com_Export_Permission_Failed,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The static list is the hand-off to ShareActivity. It is emptied first so
                        // that IDs from an earlier share, export or merge are not carried over.
                        Global.mCardIDsSelected.clear();
                        for (int i = 0; i < ((SelectingActivity) mActivity).mCheckedList.size(); i++) {
                            if (((SelectingActivity) mActivity).mCheckedList.get(i)) {
                                Global.mCardIDsSelected.add(SelectingActivity.mSelectingCardList.get(i).mID);
                            }
                        }
                        if (Global.mCardIDsSelected.size() > 0) {
                            // At most 50 cards may be shared. With 51 or more checked, a toast
                            // shows the limit of 50 and ShareActivity is not started.
                            if (Global.mCardIDsSelected.size() <= 50) {
                                Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
                                getActivity().startActivityForResult(shareIntent, ShareActivity.REQUEST_CODE_SHARE);
                            } else {
                                Toast.makeText(
                                        getActivity(),
                                        String.format(getResources().getString(R.string.Prot_sentence_OutOfSharingSelections), 50),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        });

        // 下方List
        mPopupWindowWidth = (int) getResources().getDimension(R.dimen.pop_add_width);
        mPopupWindowHeight = (int) getResources().getDimension(R.dimen.pop_add_height_3);
        View pop = inflater.inflate(R.layout.popupwindow_bottomlist_selector, null);
        // The content view is given an explicit size. The show offsets below are computed from the
        // same two fields.
        mPopupWindow = new PopupWindow(pop, mPopupWindowWidth, mPopupWindowHeight);
        // Focusable, so the popup takes touches and the back key. The background drawable set
        // next, even a transparent one, together with outside touch, lets a tap outside the popup
        // close it.
        mPopupWindow.setFocusable(true);
        // 使其聚集
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // 设置允许在外点击消失
        mPopupWindow.setOutsideTouchable(true);

        // This row shares the checked cards with company accounts. It needs a selection and a
        // network connection, shows the shared wait spinner, and then takes one of two routes to
        // stopping sync and listing accounts.
        mButtonShareAccount = (TextView) pop.findViewById(R.id.textView_Share_Company_Account);
        mButtonShareAccount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (checkIsSelectedOrShowToast()) {
                    if (NetworkUtil.isConnected(mActivity)) {
                        // Created lazily and kept for reuse. mAccountHandler uses the same
                        // create-if-null steps, so either path can be the one that creates it.
                        if (mQueryWaitDialog == null) {
                            mQueryWaitDialog = new ProgressDialog(getActivity());
                            mQueryWaitDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
                            mQueryWaitDialog.setCancelable(false);
                        }
                        if (mQueryWaitDialog != null && !mQueryWaitDialog.isShowing()) {
                            mQueryWaitDialog.show();
                        }
                        // A result of 1 or more runs GetOtherAccountTask first, whose reply
                        // reaches mTaskHandler. Lower values go straight to stopping sync.
                        if (VersionUtil.EnableFunction(mActivity) >= 1) {
                            GetOtherAccountTask task = new GetOtherAccountTask();
                            task.setInit(mActivity, mTaskHandler, false);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
                        } else {
                            // Marks a share as in progress on the sync service before sync is
                            // stopped. mAccountHandler or ShareAccountTask clears it again.
                            SyncService.mIsSharingAccount = true;
                            shareAccountAfterStopSyncing();
                        }
                    } else {
                        Toast.makeText(mActivity, R.string.Tip_FailToConnectServer_CheckNetwork, Toast.LENGTH_SHORT).show();
                    }
                }
                // The popup is dismissed whatever the outcome above. The try keeps an exception
                // from the dismissal inside this click handler.
                try {
                    mPopupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The export row uses the same export-ability check and shared ID list as share, then
        // opens ExportActivity.
        mButtonExport = (TextView) pop.findViewById(R.id.textView_Export);
        mButtonExport.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (checkIsSelectedOrShowToast()) {
                    if (!AppPreferenceManager.getInstance().getUserExportAbility(mActivity)) {
                        Toast.makeText(mActivity,
                                R.string.Com_Export_Permission_Failed,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Global.mCardIDsSelected.clear();
                        for (int i = 0; i < ((SelectingActivity) mActivity).mCheckedList.size(); i++) {
                            if (((SelectingActivity) mActivity).mCheckedList.get(i)) {
                                Global.mCardIDsSelected.add(SelectingActivity.mSelectingCardList.get(i).mID);
                            }
                        }
                        // Export has no count limit, unlike share, which allows up to 50 cards,
                        // and merge, which needs exactly 2.
                        if (Global.mCardIDsSelected.size() > 0) {
                            Intent it = new Intent(getActivity(), ExportActivity.class);
                            getActivity().startActivity(it);
                        }
                    }
                }
                try {
                    mPopupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The merge row also needs export ability, then hands the two checked IDs to doMergeTask
        // through the shared list.
        mButtonMerge = (TextView) pop.findViewById(R.id.textView_Merge_Company_Account);
        mButtonMerge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (checkIsSelectedOrShowToast()) {
                    if (!AppPreferenceManager.getInstance().getUserExportAbility(mActivity)) {
                        Toast.makeText(mActivity,
                                R.string.Com_Export_Permission_Failed,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Global.mCardIDsSelected.clear();
                        for (int i = 0; i < ((SelectingActivity) mActivity).mCheckedList.size(); i++) {
                            if (((SelectingActivity) mActivity).mCheckedList.get(i)) {
                                Global.mCardIDsSelected.add(SelectingActivity.mSelectingCardList.get(i).mID);
                            }
                        }
                        // Merge needs exactly two checked cards. With one or three checked, the
                        // toast names the count 2 and no task starts.
                        if (Global.mCardIDsSelected.size() == 2) {
                            // Do combine
                            doMergeTask task = new doMergeTask();
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast.makeText(
                                    getActivity(),
                                    String.format(getResources().getString(R.string.Tip_MergeMessage_MaxCount), 2),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                try {
                    mPopupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The delete row asks for confirmation and then removes the checked cards in the
        // background.
        mButtonDelete = (TextView) pop.findViewById(R.id.textView_Delete);
        mButtonDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (checkIsSelectedOrShowToast()) {
                    // The indices are collected in ascending order. DeletingTask walks them from
                    // the end, so each removal leaves the indices still to come unchanged.
                    final ArrayList<Integer> indexOfDeleteCards = new ArrayList<>();
                    for (int i = 0; i < ((SelectingActivity) mActivity).mCheckedList.size(); i++) {
                        if (((SelectingActivity) mActivity).mCheckedList.get(i)) {
                            indexOfDeleteCards.add(i);
                        }
                    }
                    if (indexOfDeleteCards.size() > 0) {
                        // Deletion waits for confirmation. Cancel does nothing and leaves the
                        // selection as it was.
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.Tip_AskDeleteCardOrNot)
                                .setPositiveButton(R.string.Data_Delete,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Clearing the start position makes a later
                                                // onActivityCreated scroll to the top and count no
                                                // card as pre-checked, since that index may be gone
                                                // after the removals. Setting mIsEdited makes the
                                                // back button return RESULT_OK.
                                                SelectingActivity.mPosition = -1;
                                                ((SelectingActivity) getActivity()).mIsEdited = true;
                                                DeletingTask task = new DeletingTask();
                                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                        indexOfDeleteCards.toArray(new Integer[indexOfDeleteCards.size()]));
                                            }
                                        })
                                .setNegativeButton(R.string.Com_Button_Cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                            }
                                        }).show();
                    }
                }
                try {
                    mPopupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The More button only opens the popup; every action in it runs from the popup's own rows.
        mButtonOther = (FrameLayout) v.findViewById(R.id.frameLayout_OtherButton);
        mButtonOther.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // showAsDropDown places the popup at the anchor's bottom-left corner. An x offset
                // of button width minus popup width lines up the right edges. A y offset of minus
                // the button height plus popup height lifts the popup to sit on top of the button.
                // For a 60 by 48 button and a 200 by 150 popup, the offsets are -140 and -198.
                mPopupWindow.showAsDropDown(
                        mButtonOther,
                        -mPopupWindowWidth
                                + mButtonOther.getWidth(),
                        -(mButtonOther.getHeight()+mPopupWindowHeight));
            }
        });

        // The adapter is attached later, in onActivityCreated, because it is owned by the host
        // activity.
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerViewCardList = (RecyclerView) v.findViewById(R.id.recyclerView_CardList);
        mRecyclerViewCardList.setLayoutManager(mLinearLayoutManager);

        return v;
    }

    /**
     * Reply from GetOtherAccountTask. Only what=EXECUTE_TASK_DONE with arg1 0 is acted on; other messages are
     * ignored.
     */
    private Handler mTaskHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the task-done message with arg1 0 gets here. If arg2 is 1, the create-account
            // prompt is shown. Any other arg2 continues the share if the network is still up, or
            // reports the connection failure.
            switch (msg.what) {
                case GetOtherAccountTask.EXECUTE_TASK_DONE:
                    switch (msg.arg1) {
                        case 0:
                            // The wait spinner is closed before the prompt is shown and is not
                            // reopened, so this branch ends the share flow.
                            if (msg.arg2 == 1) {
                                try {
                                    if (mQueryWaitDialog != null
                                            && mQueryWaitDialog.isShowing()
                                            && isFragmentAlive()) {
                                        mQueryWaitDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // 要求登入
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
                                // The dialog is not cancelable, so the user must pick one of two
                                // buttons. Create opens AccountManageActivity and close only
                                // dismisses; neither resumes the share, and the sharing flag is
                                // not touched on this branch.
                                alertDialog
                                        .setCancelable(false)
                                        .setMessage(R.string.Com_Create_Account_Tip)
                                        .setPositiveButton(R.string.Com_Create_Account_Button,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int whichButton) {
                                                        dialog.dismiss();
                                                        Intent intent = new Intent(mActivity, AccountManageActivity.class);
                                                        mActivity.startActivity(intent);
                                                    }
                                                })
                                        .setNegativeButton(R.string.Com_Button_close,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int whichButton) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                        .show();
                            } else if (NetworkUtil.isConnected(mActivity)) {
                                // The wait spinner stays up on this branch. The account-list reply
                                // to mAccountHandler dismisses it.
                                SyncService.mIsSharingAccount = true;
                                shareAccountAfterStopSyncing();
                            } else {
                                try {
                                    if (mQueryWaitDialog != null
                                            && mQueryWaitDialog.isShowing()
                                            && isFragmentAlive()) {
                                        mQueryWaitDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Toast.makeText(
                                        mActivity,
                                        R.string.Tip_FailToConnectServer_CheckNetwork,
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Replies from the account list and the account picker. For ACCOUNT_SELECTED_DONE, msg.obj holds the chosen
     * accounts. A null list means none were chosen, and the sharing flag is cleared.
     */
    private Handler mAccountHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MultipleSelectedAccountFragment.ACCOUNT_SELECTED_DONE: {
                    // An unchecked cast. The sender must put an ArrayList of AccountInfoLess, or
                    // null, in obj, or a ClassCastException is thrown here.
                    ArrayList<AccountInfoLess> accountList = (ArrayList<AccountInfoLess>) msg.obj;
                    if (accountList != null) {
                        // The spinner may already have been dismissed by the account-list reply,
                        // so it is created if needed and shown again for the database write.
                        if (mQueryWaitDialog == null) {
                            mQueryWaitDialog = new ProgressDialog(getActivity());
                            mQueryWaitDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
                            mQueryWaitDialog.setCancelable(false);
                        }
                        if (mQueryWaitDialog != null && !mQueryWaitDialog.isShowing()) {
                            mQueryWaitDialog.show();
                        }

                        // ShareAccountTask later dismisses this spinner and clears the sharing
                        // flag on every path.
                        ShareAccountTask share = new ShareAccountTask(accountList);
                        share.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        SyncService.mIsSharingAccount = false;
                        Toast.makeText(mActivity, mActivity.getString(R.string.Tip_PleaseSelectAccountToShare), Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                // Reply from OtherAccountListTask, started in shareAccountAfterStopSyncing. The
                // spinner is closed in every case. A negative arg1 clears the sharing flag and
                // falls back to the picker built from locally stored accounts. Any other value
                // does nothing further here.
                case OtherAccountListTask.EXECUTE_TASK_DONE: {
                    try {
                        if (mQueryWaitDialog != null
                                && mQueryWaitDialog.isShowing()
                                && isFragmentAlive()) {
                            mQueryWaitDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (msg.arg1 < 0) {
                        SyncService.mIsSharingAccount = false;
                        localAccountDialog();
                    }
                    break;
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The walkthrough runs only while the first-open flag is set. The flag is cleared before
        // the tips are shown, so they are not repeated even if the tour is cut short.
        if (AppPreferenceManager.getInstance().getIsFirstOpenSelecting(mActivity)) {
            AppPreferenceManager.getInstance().setIsFirstOpenSelecting(mActivity, false);
            // Posted to this thread's looper with a 50 ms delay. This gives the toolbar views time
            // to be laid out before ViewTarget looks them up by ID.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Orientation stays locked until the tips handler receives a click_tips
                    // message. Any other message leaves the lock in place.
                    lockOrientation();
                    TipsManager tips = new TipsManager(new android.os.Handler() {
                        @Override
                        public void handleMessage(android.os.Message msg) {
                            if (msg.what == R.id.click_tips)
                                unlockOrientation();
                            super.handleMessage(msg);
                        }
                    });
                    // titles, contents and viewsId are parallel arrays. Entry i describes toolbar
                    // button viewsId[i], in the order email, SMS, category, share, more; all three
                    // must change together.
                    String[] titles = new String[5];
                    titles[0] = getString(R.string.Tip_title_selecting_send_email);
                    titles[1] = getString(R.string.Tip_title_selecting_send_sms);
                    titles[2] = getString(R.string.Tip_title_selecting_category);
                    titles[3] = getString(R.string.Tip_title_selecting_share);
                    titles[4] = getString(R.string.Tip_title_selecting_more);

                    String[] contents = new String[5];
                    contents[0] = getString(R.string.Tip_content_selecting_send_email);
                    contents[1] = getString(R.string.Tip_content_selecting_send_sms);
                    contents[2] = getString(R.string.Tip_content_selecting_category);
                    contents[3] = getString(R.string.Tip_content_selecting_share);
                    contents[4] = getString(R.string.Tip_content_selecting_more);

                    int[] viewsId = new int[5];
                    viewsId[0] = R.id.frameLayout_EmailButton;
                    viewsId[1] = R.id.frameLayout_SMSButton;
                    viewsId[2] = R.id.frameLayout_CategoryButton;
                    viewsId[3] = R.id.frameLayout_ShareButton;
                    viewsId[4] = R.id.frameLayout_OtherButton;

                    // Builds one tip per button. Each tip highlights its button with a circular
                    // focus region and can be dismissed from its own button.
                    for (int i = 0; i < 5; i++) {
                        TipsWindow tipsWindow = new TipsWindow(mActivity);
                        tipsWindow.setTitle(titles[i]);
                        tipsWindow.setDescription(contents[i]);
                        ViewTarget vTmp1 = new ViewTarget(viewsId[i], mActivity);
                        tipsWindow.setMainTarget(vTmp1);
                        tipsWindow.setMainTargetVisible(true);
                        tipsWindow.setButtonDismiss(true);
                        tipsWindow.setDrawType(FocusRegionType.CIRCLE);
                        tips.add(tipsWindow);
                    }
                    tips.play();
                }
            }, 50);
        }

        // One card is already checked when a start position is given
        int checkedCount = 0;
        if (SelectingActivity.mPosition == -1) {
            mRecyclerViewCardList.scrollToPosition(0);
        } else {
            // The activity's adapter is attached only after scrolling is requested. The select-all
            // state is then derived from the one pre-checked card.
            mRecyclerViewCardList.scrollToPosition(SelectingActivity.mPosition);
            checkedCount = 1;
        }
        mRecyclerViewCardList.setAdapter(((SelectingActivity) mActivity).mCardAdapter);
        // The icon shows uncheck-all only when every card is already checked. A one-card list
        // opened at position 0 gives 1 == 1, so the next tap clears. With 10 cards, 1 != 10, so
        // check-all stays.
        setCheckAllButton(checkedCount != ((SelectingActivity) mActivity).mCheckedList.size());
        setTitle(checkedCount);
    }

    /**
     * Stores the state and swaps the icon. Before onCreateView the image is null, so the call
     * changes nothing, not even mIsCheckAllState.
     */
    public void setCheckAllButton(boolean isCheckAll) {
        if (mImageViewSelectAll != null) {
            mIsCheckAllState = isCheckAll;
            if (mIsCheckAllState) {
                mImageViewSelectAll.setBackgroundResource(R.drawable.selector_toolbar_button_checkall);
            } else {
                mImageViewSelectAll.setBackgroundResource(R.drawable.selector_toolbar_button_uncheckall);
            }
        }
    }

    /**
     * Shows the formatted selection count for any positive count, and hides the title for 0 or
     * less. Callers supply the count; nothing is recounted here.
     */
    public void setTitle(int count) {
        if (mTextViewTitle != null) {
            if (count > 0) {
                mTextViewTitle.setVisibility(View.VISIBLE);
                mTextViewTitle.setText(
                        String.format(
                                mActivity.getString(R.string.Tip_NumberOfSelection),
                                count));
            } else {
                mTextViewTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the stop-sync spinner on the calling thread when a sync is running. A new thread then
     * stops that sync and starts the account-list task, whose reply goes to mAccountHandler.
     */
    public void shareAccountAfterStopSyncing() {
        Log.d("ZenveTia", String.format(Locale.US, "shareAccountAfterStopSyncing: [%s]", SyncService.isSyncing()));
        if (mStopSyncProgressDialog == null) {
            mStopSyncProgressDialog = new ProgressDialog(mActivity);
        }
        if (SyncService.isSyncing()) {
            // Tells MainActivity that this stop was forced; the flag is set false when no sync is
            // running.
            MainActivity.mIsForcedStopSync = true;
            if (!mStopSyncProgressDialog.isShowing() && isFragmentAlive()) {
                mStopSyncProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mStopSyncProgressDialog.setMessage(getResources().getString(R.string.Tips_sync_can_not_operation));
                mStopSyncProgressDialog.setCancelable(false);
                mStopSyncProgressDialog.show();
            }
        } else
            MainActivity.mIsForcedStopSync = false;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // With no sync service there is no sync to stop, and the accounts are listed
                // straight away.
                if (MainActivity.mSyncService != null) {
                    // Called whenever a sync service exists, whether or not a sync is running.
                    // This path does not put auto sync back afterwards.
                    MainActivity.mSyncService.removeAutoSync();

                    boolean waited = false;
                    // isSyncing is checked and wait is called while holding the mSignal lock. A
                    // notify issued under that same lock therefore cannot slip in between the
                    // check and the wait.
                    synchronized (MainActivity.mSignal) {
                        if (SyncService.isSyncing()) {
                            // setDestroy(true) asks the running sync to end. This thread then
                            // blocks, with no timeout, until another thread calls notify on
                            // mSignal.
                            SyncService.setDestroy(true);
                            waited = true;
                            try {
                                // An interrupt ends the wait early, and the flow carries on as if
                                // the sync had stopped.
                                MainActivity.mSignal.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Only after an actual wait is the destroy flag reset and message 2 sent to
                    // MainActivity's fragment handler, if that handler exists.
                    if (waited) {
                        SyncService.setDestroy(false);
                        if (MainActivity.mFragmentHandler != null)
                            MainActivity.mFragmentHandler.sendEmptyMessage(2);
                    }
                }

                try {
                    if (mStopSyncProgressDialog != null
                            && mStopSyncProgressDialog.isShowing()
                            && isFragmentAlive()) {
                        mStopSyncProgressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d("ZenveTia", "SyncService.isSyncing() = " + SyncService.isSyncing());
                // The list task is started from this worker thread on the thread pool, with
                // mAccountHandler as the handler for its replies.
                OtherAccountListTask task = new OtherAccountListTask();
                final boolean onlyQueryMainAccount = false;
                task.setInit(mActivity, mAccountHandler, null, null,
                        onlyQueryMainAccount, mActivity.getString(R.string.Data_Share_Company_Account));
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            }
        });
        thread.start();
    }

    /**
     * Collects an SMS value for each checked card, up to 100 cards, and opens a chooser on the
     * resulting send intent.
     */
    private class SMSParserTask extends AsyncTask<Void, Void, Intent> {
        /**
         * Counts checked cards, not numbers found. onPostExecute uses it to choose between the
         * over-limit toast and the normal result.
         */
        private int mNumber = 0;
        private ArrayList<String> mSmsList = new ArrayList<>();
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each click creates a new task, and onPreExecute runs once per task, so the field is
            // always null here. The check only wraps the one-time setup.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                // FLAG_KEEP_SCREEN_ON stops the screen from sleeping while the spinner's window is
                // showing.
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Intent doInBackground(Void... arg0) {
            mNumber = 0;
            mSmsList.clear();

            // The loop is bounded by mSelectingCardList but also indexes mCheckedList, so
            // mCheckedList must be at least as long.
            for (int i = 0; i < SelectingActivity.mSelectingCardList.size(); i++) {
                if (((SelectingActivity) mActivity).mCheckedList.get(i)) {
                    mNumber++;
                    // The field codes are passed through as given. A value that fails
                    // StringUtil.isValid is dropped, so that card counts toward mNumber but adds
                    // no recipient.
                    String sms = DBManager.mCard.queryActionFieldValuesByPriority(getActivity(),
                            SelectingActivity.mSelectingCardList.get(i).mID,
                            2,
                            603,
                            605,
                            601,
                            602,
                            604,
                            611);
                    if (StringUtil.isValid(sms)) {
                        mSmsList.add(sms);
                    }
                }
                // The loop stops at the 101st checked card, because mNumber then exceeds 100 and
                // no intent is built. With exactly 100 checked, the loop finishes and the intent
                // is made.
                if (mNumber > 100) break;
            }
            // A null result means either too many cards or no valid values. onPostExecute tells
            // the two cases apart by mNumber.
            if (mNumber <= 100 && mSmsList.size() > 0) {
                return ActionManager.getActionIntentSMS(mSmsList);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Intent result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Over 100 shows the limit toast. Otherwise a null intent means none of the checked
            // cards had a usable number.
            if (mNumber <= 100) {
                if (result != null) {
                    mActivity.startActivity(Intent.createChooser(result, null));
                } else {
                    Toast.makeText(mActivity, R.string.Tip_NoPhone, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        getActivity(),
                        String.format(getResources().getString(R.string.Prot_sentence_OutOfSMSSelections), 100),
                        Toast.LENGTH_SHORT).show();
            }
            // Cleared only after the outcome is shown, so both the email and SMS buttons accept
            // taps again from here on.
            mIsRunning = false;
            super.onPostExecute(result);
        }
    }

    /**
     * Same flow, cap and running flag as SMSParserTask, but it collects email values with its own
     * field codes and shows the no-email toast.
     */
    private class EmailParserTask extends AsyncTask<Void, Void, Intent> {
        private int mNumber = 0;
        private ArrayList<String> mEmailList = new ArrayList<>();
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Intent doInBackground(Void... arg0) {
            mNumber = 0;
            mEmailList.clear();

            for (int i = 0; i < SelectingActivity.mSelectingCardList.size(); i++) {
                if (((SelectingActivity) mActivity).mCheckedList.get(i)) {
                    mNumber++;
                    // Uses the variant that returns the field values as one string. The flag and
                    // codes are passed through unchanged.
                    String email = DBManager.mCard.queryFieldValuesByPriorityToString(getActivity(),
                            SelectingActivity.mSelectingCardList.get(i).mID,
                            false,
                            7,
                            701,
                            702,
                            703);
                    if (StringUtil.isValid(email)) {
                        mEmailList.add(email);
                    }
                }
                // Same cap as SMS: the loop ends when the 101st checked card is counted, and the
                // over-limit toast names 100.
                if (mNumber > 100) break;
            }
            if (mNumber <= 100 && mEmailList.size() > 0) {
                return ActionManager.getActionIntentEmail(mEmailList);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Intent result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mNumber <= 100) {
                if (result != null) {
                    mActivity.startActivity(Intent.createChooser(result, null));
                } else {
                    Toast.makeText(mActivity, R.string.Tip_NoEmail, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        getActivity(),
                        String.format(getResources().getString(R.string.Prot_sentence_OutOfEmailSelections), 100),
                        Toast.LENGTH_SHORT).show();
            }
            mIsRunning = false;
            super.onPostExecute(result);
        }
    }

    /**
     * Deletes the cards at the given indices, last index first, then refreshes the list, or closes
     * the screen when no cards remain.
     */
    private class DeletingTask extends AsyncTask<Integer, Integer, Void> {
        /**
         * Size of the batch array. A broadcast goes out once 999 IDs are collected, since the test
         * is against this value minus 1, so the last slot is never filled.
         */
        private int MAX_RECORD_OF_DELETE = 1000;
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Integer... params) {
            SQLiteDatabase mDb;
            CardModel deletingCard;
            int deletingIndex;
            // Buffer sent with each broadcast. The whole array is sent; slots past deletingCount
            // hold null in the first batch and empty strings after a reset.
            String[] deletingCardIDs = new String[MAX_RECORD_OF_DELETE];
            int deletingCount = 0;

            // Walking from the last index to the first keeps each remaining index valid after a
            // removal. For checked indices 1, 4 and 7, card 7 is removed first, then 4, then 1,
            // and none of them shifts.
            for (int i = params.length - 1; i >= 0; i--) {
                deletingIndex = params[i];
                deletingCard = SelectingActivity.mSelectingCardList.get(deletingIndex);
                deletingCardIDs[deletingCount] = deletingCard.mID;
                // Each card gets its own transaction. Its card rows, sync contact rows and stored
                // images are removed inside it.
                mDb = DBManager.mCard.openDatabase(mActivity);
                mDb.beginTransaction();
                // An exception is logged, and the transaction ends without being marked
                // successful. The card is still removed from the list, and its ID is still
                // broadcast.
                try {
                    DBManager.mCard.deleteCompletedCard(deletingCard.mID);
                    DBManager.mSync.deleteContact(deletingCard.mID);
                    ImageManager.deleteCardAllImage(deletingCard.mID);
                    mDb.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mDb.endTransaction();
                }
                // deletingIndex is an int, so remove(int) is chosen and removes by position, not
                // by value.
                SelectingActivity.mSelectingCardList.remove(deletingIndex);
                deletingCount++;

                // broadcast the deleted card IDs in batches
                if (deletingCount >= MAX_RECORD_OF_DELETE - 1 || i == 0) {
                    // With 3 cards, the only broadcast is sent when i reaches 0 and carries the 3
                    // IDs. With 2000 cards, one goes out at the 999th deletion, another at the
                    // 1998th, and the last 2 IDs go out at i == 0.
                    Intent intent = new Intent();
                    intent.setPackage(mActivity.getPackageName());
                    intent.setAction("com.zenvetia.wct.update");
                    intent.putExtra("com.zenvetia.wct.card_deleted", deletingCardIDs);
                    mActivity.sendBroadcast(intent);
                    // The buffer is blanked and reused rather than allocated again.
                    for (int j = 0; j < MAX_RECORD_OF_DELETE; j++) {
                        deletingCardIDs[j] = "";
                    }
                    deletingCount = 0;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If some cards remain, the adapter gets the shortened list, the title is hidden and
            // the icon returns to check-all. If none remain, the screen closes with RESULT_OK.
            if (SelectingActivity.mSelectingCardList.size() > 0) {
                ((SelectingActivity) mActivity).mCardAdapter.putItems(SelectingActivity.mSelectingCardList);
                ((SelectingActivity) mActivity).mCardAdapter.notifyDataSetChanged();
                setTitle(0);
                setCheckAllButton(true);
            } else {
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Merges the two IDs in Global.mCardIDsSelected in the background, then broadcasts a category
     * refresh and closes the screen with RESULT_OK.
     */
    private class doMergeTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The merge reads the shared global list that the popup row filled just before. The
            // argument 1 is passed through unchanged.
            DuplicatedContactsActivity.doMergeCards(mActivity, Global.mCardIDsSelected, 1);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // broadcast for refreshing category list
            Intent intent = new Intent();
            // setPackage limits delivery of the broadcast to receivers in this app's own package.
            intent.setPackage(mActivity.getPackageName());
            intent.setAction("com.zenvetia.wct.update");
            intent.putExtra("com.zenvetia.wct.update_category", true);
            mActivity.sendBroadcast(intent);

            // The screen closes after every merge, whatever doMergeCards did.
            mActivity.setResult(Activity.RESULT_OK);
            mActivity.finish();
            super.onPostExecute(result);
        }
    }

    // Fallback account picker built from the locally stored accounts
    private void localAccountDialog() {
        // 取得收承者帳號內的業者帳號
        ArrayList<AccountInfoLess> accountList = DBManager.mCard.queryAllOtherAccount(false);

        // 目前登入帳號資訊
        String bossGUID = AppPreferenceManager.getInstance().getUserBossGuid(mActivity);
        // The signed-in account is described from preferences. Its email comes from the public-URL
        // account when that mode is on.
        String guid = AppPreferenceManager.getInstance().getUserGUID(mActivity);
        AccountInfoLess myAccount = new AccountInfoLess();
        myAccount.guid = guid;
        if (AppPreferenceManager.getInstance().getIsPublicURL(mActivity))
            myAccount.email = AppPreferenceManager.getInstance().getUserAccountPublic(mActivity);
        else
            myAccount.email = AppPreferenceManager.getInstance().getUserAccount(mActivity);
        myAccount.name = AppPreferenceManager.getInstance().getUserName(mActivity);
        // Given a subscription status so the signed-in account passes the TEMPLATE_INVALIDATE
        // filter below.
        myAccount.accountSubscriptionStatus = "IN_SUBSCRIPTION";

        // 當沒有資料時新增一個 Array 列表
        if (accountList == null) {
            accountList = new ArrayList<>();
        }
        // 列表內不存在目前的帳號則新增目前登入帳號資訊至列表內
        boolean isExist = false;
        // GUIDs are compared ignoring case. The signed-in account is added only when no stored
        // account has the same GUID in any letter case.
        for (AccountInfoLess account : accountList) {
            if (account.guid.equalsIgnoreCase(guid)) {
                isExist = true;
                break;
            }
        }
        if (!isExist)
            accountList.add(myAccount);

        // Skip resigned and deleted accounts and invalidated templates
        ArrayList<AccountInfoLess> show_accountList = new ArrayList<>();
        for (AccountInfoLess account : accountList) {
            // equals is called on status and on accountSubscriptionStatus, so each account
            // reaching this filter needs both values set.
            if (!account.status.equals("RESIGNED") &&
                    !account.status.equals("DELETED") &&
                    !account.accountSubscriptionStatus.equals("TEMPLATE_INVALIDATE"))
                show_accountList.add(account);
        }

        String share_title = mActivity.getString(R.string.Data_Share_Company_Account); //分享名片至
        MultipleSelectedAccountFragment accountdialog = new MultipleSelectedAccountFragment();
        // setHandler gets the filtered list, the boss and own GUIDs and the title, and returns a
        // count. Only a positive count shows the dialog.
        int count = accountdialog.setHandler(mAccountHandler, show_accountList, bossGUID, null, guid, null, false, share_title);

        // Show dialog fragment on not empty list.
        if (count > 0) {
            accountdialog.show(mActivity.getFragmentManager(), "show_account");
        } else {
            Toast.makeText(getActivity(), R.string.Com_Selected_No_Account, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records the checked cards as shared with the chosen accounts and updates their sync rows
     * with the current time. It then shows a message, or starts a sync, according to the sync
     * method preference.
     */
    private class ShareAccountTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<AccountInfoLess> mAccountList;
        /**
         * Number of cards checked when the task runs. It fills the count in the
         * shared-and-will-sync messages.
         */
        private int mCheckedCardNum;
        /**
         * Starts true. Either failing write sets it false, and nothing sets it back to true.
         */
        private boolean mIsSuccess = true;

        /**
         * Keeps a reference to the chosen list; no copy is made here.
         */
        private ShareAccountTask(ArrayList<AccountInfoLess> AccountList) {
            mAccountList = AccountList;
            mCheckedCardNum = 0;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reads the checked state when the task runs, not when the accounts were chosen.
            ArrayList<String> List = new ArrayList<>();
            for (int i = 0; i < ((SelectingActivity) mActivity).mCheckedList.size(); i++) {
                if (((SelectingActivity) mActivity).mCheckedList.get(i)) {
                    List.add(SelectingActivity.mSelectingCardList.get(i).mID);
                }
            }
            mCheckedCardNum = List.size();

            // Update Be shared list and sync table
            SQLiteDatabase mDb = DBManager.mCard.openDatabase(mActivity);
            // Two separate transactions on one connection. A failure in the first does not stop
            // the second from running and committing.
            mDb.beginTransaction();
            try {
                DBManager.mCard.insertOrUpdateBeSharedAccountList(List, mAccountList);
                mDb.setTransactionSuccessful();
            } catch (Exception e) {
                mIsSuccess = false;
                e.printStackTrace();
            } finally {
                mDb.endTransaction();
            }
            mDb.beginTransaction();
            try {
                // The timestamp has millisecond precision and is passed, together with the IDs, to
                // the sync-table update.
                String current_time = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
                DBManager.mSync.updateContact(List, current_time, false, false, false);
                mDb.setTransactionSuccessful();
            } catch (Exception e) {
                mIsSuccess = false;
                e.printStackTrace();
            } finally {
                mDb.endTransaction();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (mQueryWaitDialog != null
                        && mQueryWaitDialog.isShowing()
                        && isFragmentAlive()) {
                    mQueryWaitDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The share has ended on every path, so the flag is cleared before a message or sync
            // is chosen.
            SyncService.mIsSharingAccount = false;
            // Any value other than 1 and 2 takes the default branch. In every branch, a running
            // sync gets the will-sync-next-time toast on success, or the failure toast. The
            // branches differ only when no sync is running.
            switch (AppPreferenceManager.getInstance().getSyncMethod(mActivity)) {
                default: {// By Hand
                    if (SyncService.isSyncing()) {
                        if (mIsSuccess) {
                            Toast.makeText(mActivity, String.format(Locale.US, mActivity.getString(R.string.Tip_ContactsHaveBeenSharedAndWillSyncNextTime), mCheckedCardNum), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, R.string.Com_Public_Share_Failed, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }

                    // When no sync is running, a successful share asks the user to choose. Sync
                    // calls doSync(true) if the service exists, and Sync later only closes the
                    // dialog.
                    if (mIsSuccess) {
                        new AlertDialog.Builder(mActivity)
                                .setCancelable(false)
                                .setMessage(String.format(Locale.US, mActivity.getString(R.string.Tip_ContactsHaveBeenSharedAndWillSyncNextTimeOrSyncNow), mCheckedCardNum))
                                .setPositiveButton(R.string.Sync_Sync, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (MainActivity.mSyncService != null) {
                                            Log.d("ZenveTia", "doSync[13]");
                                            MainActivity.mSyncService.doSync(true);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.Sync_SyncLater, null)
                                .show();
                    } else {
                        Toast.makeText(mActivity, R.string.Com_Public_Share_Failed, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case 1: {// Wifi
                    if (SyncService.isSyncing()) {
                        if (mIsSuccess) {
                            Toast.makeText(mActivity, String.format(Locale.US, mActivity.getString(R.string.Tip_ContactsHaveBeenSharedAndWillSyncNextTime), mCheckedCardNum), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, R.string.Com_Public_Share_Failed, Toast.LENGTH_LONG).show();
                        }
                    } else if (NetworkUtil.isWifiConnected(mActivity)) {
                        // On Wi-Fi the sync starts at once, and the toast reports the share
                        // result. Off Wi-Fi the user is asked, as in the default branch.
                        if (MainActivity.mSyncService != null) {
                            Log.d("ZenveTia", "doSync[11]");
                            MainActivity.mSyncService.doSync(true);
                        }
                        if (mIsSuccess) {
                            Toast.makeText(mActivity, R.string.Com_Public_Share_Success, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(mActivity, R.string.Com_Public_Share_Failed, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (mIsSuccess) {
                            new AlertDialog.Builder(mActivity)
                                    .setCancelable(false)
                                    .setMessage(String.format(Locale.US, mActivity.getString(R.string.Tip_ContactsHaveBeenSharedAndWillSyncNextTimeOrSyncNow), mCheckedCardNum))
                                    .setPositiveButton(R.string.Sync_Sync, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (MainActivity.mSyncService != null) {
                                                Log.d("ZenveTia", "doSync[13]");
                                                MainActivity.mSyncService.doSync(true);
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.Sync_SyncLater, null)
                                    .show();
                        } else {
                            Toast.makeText(mActivity, R.string.Com_Public_Share_Failed, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case 2: {// Auto
                    if (SyncService.isSyncing()) {
                        if (mIsSuccess) {
                            Toast.makeText(mActivity, String.format(Locale.US, mActivity.getString(R.string.Tip_ContactsHaveBeenSharedAndWillSyncNextTime), mCheckedCardNum), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, R.string.Com_Public_Share_Failed, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // With the auto method and no sync running, a sync starts and no message
                        // is shown, even when mIsSuccess is false.
                        if (MainActivity.mSyncService != null) {
                            Log.d("ZenveTia", "doSync[10]");
                            MainActivity.mSyncService.doSync(true);
                        }
                    }
                    break;
                }
            }

            super.onPostExecute(result);
        }
    }

    /**
     * False when the activity is null or finishing, or the fragment is not added, is being removed
     * or is detached. Every dialog dismissal checks it first.
     */
    private boolean isFragmentAlive() {
        if (mActivity == null || mActivity.isFinishing() || !isAdded() || isRemoving() || isDetached())
            return false;
        return true;
    }

    /**
     * True when at least one entry in mCheckedList is true; a null list counts as nothing
     * selected. On false it shows the no-selection toast itself, so callers simply skip their
     * action.
     */
    boolean checkIsSelectedOrShowToast() {
        boolean Selected = false;
        if (((SelectingActivity) mActivity).mCheckedList != null) {
            for (boolean IsCheck : ((SelectingActivity) mActivity).mCheckedList) {
                if (IsCheck) {
                    Selected = true;
                    break;
                }
            }
        }

        if (!Selected) {
            Toast.makeText(mActivity, R.string.Tip_NoSelectedItem, Toast.LENGTH_LONG).show();
        }

        return Selected;
    }

    /**
     * Pins the screen to its current orientation family, landscape or portrait. The sensor may
     * still flip within that family, for example to upside-down portrait.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void lockOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * SCREEN_ORIENTATION_USER follows the user's rotation setting rather than restoring whatever
     * was requested before the lock.
     */
    private void unlockOrientation() {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
