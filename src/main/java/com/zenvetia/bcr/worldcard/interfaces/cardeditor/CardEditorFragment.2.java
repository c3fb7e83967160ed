package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.OtherAccountListTask;
import com.zenvetia.bcr.worldcard.interfaces.company.main.MultipleSelectedAccountFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.task.GetOtherAccountTask;
import java.util.ArrayList;

public class CardEditorFragment extends Fragment {
	/**
	 * Static, so the selected side is shared by every instance and outlives this fragment.
	 */
	public static boolean mIsFrontImage = true;

    /**
     * -1 means no field has focus.
     */
    public int mFocusFieldID = -1;

    private CardFieldImage mFieldImage;

    private int mEditMode = 0;

    private ProgressDialog mProgressDialog = null;
    private Activity mActivity;

    View.OnClickListener mGroupsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ArrayList<String> cardCategoryGuids = new ArrayList();
            for (CategoryModel category : CardEditorActivity.mCard.mGroups) {
                // The unverified default category is left out of the preselected list; the match
                // ignores case.
                if (category.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNVERIFIED) != 0)
                    cardCategoryGuids.add(category.mGUID);
            }
            Intent categoryIntent = new Intent(mActivity, CategoryPickerActivity.class);
            categoryIntent.putExtra("mode", 0);
            categoryIntent.putExtra("category_id_list", cardCategoryGuids);
            categoryIntent.putExtra("xor", true);
            // Started from the activity, not the fragment, so the result with request code 9022
            // goes to the activity's onActivityResult.
            mActivity.startActivityForResult(categoryIntent, 9022);
        }
    };

    public void setEditMode(int editMode) {
        mEditMode = editMode;
    }

    public static synchronized CardEditorFragment newInstance() {
        return new CardEditorFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    View.OnClickListener mViewerAccountOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //Show progress while loading the account list
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Prot_license_validating_message_wait));
            mProgressDialog.show();

            // The task reports back through mExportHandler, whose 8200 and 9900 branches dismiss
            // the dialog shown above.
            GetOtherAccountTask getTask = new GetOtherAccountTask();
            getTask.setInit(mActivity, mExportHandler, false);
            getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * A Handler built without a Looper binds to the thread that creates the fragment, so the UI
     * calls below run on that thread.
     */
    private Handler mExportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case 8200:// Get Other Account List
                        // The current share list is captured before case 103 replaces it, so the
                        // picker can show the earlier selection.
                        ArrayList<String> prevSharedAcountList = new ArrayList();
                        for (AccountInfoLess beSharedAccount : CardEditorActivity.mCard.mBeSharedAccountList) {
                            prevSharedAcountList.add(beSharedAccount.guid);
                        }
                        Card mCardRow = DBManager.mCard;
                        ArrayList<AccountInfoLess> accountList = mCardRow.queryAllOtherAccount(false);
                        String myBossGuid = AppPreferenceManager.getInstance().getUserBossGuid(mActivity);
                        String myAccountGuid = AppPreferenceManager.getInstance().getUserGUID(mActivity);
                        AccountInfoLess myAccount = new AccountInfoLess();
                        myAccount.guid = myAccountGuid;
                        if (!AppPreferenceManager.getInstance().getIsPublicURL(getActivity()))
                            myAccount.email = AppPreferenceManager.getInstance().getUserAccount(mActivity);
                        else
                            myAccount.email = AppPreferenceManager.getInstance().getUserAccountPublic(mActivity);

                        myAccount.name = AppPreferenceManager.getInstance().getUserName(mActivity);

                        ArrayList<AccountInfoLess> checkedAccountList;
                        // A null query result becomes an empty list. Otherwise the returned list
                        // itself is used, and the current user may be appended to it.
                        if (accountList != null)
                            checkedAccountList = accountList;
                        else
                            checkedAccountList = new ArrayList<>();
                        boolean isContain = false;
                        for (AccountInfoLess account : checkedAccountList) {
                            // The current user is added only when no entry matches its guid,
                            // ignoring case, so it never appears twice.
                            if (account.guid.equalsIgnoreCase(myAccountGuid)) {
                                isContain = true;
                                break;
                            }
                        }

                        if (!isContain)
                            checkedAccountList.add(myAccount);


                        MultipleSelectedAccountFragment multipleFragment = new MultipleSelectedAccountFragment();
                        int selectedAccountCount = multipleFragment.setHandler(mExportHandler, checkedAccountList, myBossGuid, CardEditorActivity.mCard.mOwnerGuid, myAccountGuid, prevSharedAcountList, true, "");
                        // The picker opens only when setHandler reports at least one account.
                        // Otherwise a toast is shown.
                        if (selectedAccountCount > 0)
                            multipleFragment.show(mActivity.getFragmentManager(), "show_account");
                        else
                            Toast.makeText(getActivity(), R.string.Com_Selected_No_Account, Toast.LENGTH_SHORT).show();
                        //Stop animation
                        try {
                            // The dismiss is guarded and wrapped in try, since the activity may
                            // already be gone when the result arrives.
                            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
                                mProgressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 9900:
                        // arg1 0 means the request succeeded. arg2 1 shows the create-account tip
                        // instead of loading the list.
                        if (msg.arg1 == 0) {
                            if (msg.arg2 == 1) {
                                try {
                                    if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
                                        mProgressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                new android.app.AlertDialog.Builder(mActivity).setCancelable(false).setMessage(R.string.Com_Create_Account_Tip).setNegativeButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).show();
                            } else {
                                OtherAccountListTask task = new OtherAccountListTask();
                                task.setInit(mActivity, mExportHandler, null, null, false, "");
                                // This path leaves the progress dialog open; it is dismissed when
                                // the 8200 result arrives.
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3);
                            }
                        } else {
                            try {
                                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
                                    mProgressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 103:
                        if (msg.obj != null) {
                            // myAccountGuid is declared in the 8200 case, so its scope covers this
                            // case too, but its initialization there does not run here; it must be
                            // assigned again before use.
                            myAccountGuid = AppPreferenceManager.getInstance().getUserGUID(mActivity);
                            ArrayList<AccountInfoLess> afterProcessingBeSharedAccountList = (ArrayList<AccountInfoLess>) msg.obj;
                            for (AccountInfoLess account : afterProcessingBeSharedAccountList) {
                                if (account.guid != null && account.guid.equalsIgnoreCase(myAccountGuid)) {
                                    // Breaking right after the remove is what keeps the for-each
                                    // loop from throwing ConcurrentModificationException; only the
                                    // first entry whose guid matches the current user is dropped.
                                    afterProcessingBeSharedAccountList.remove(account);
                                    break;
                                }
                            }

                            // The edited list replaces the card's shared-account list and the card
                            // is marked as edited, so the change is saved with the card.
                            CardEditorActivity.mCard.mBeSharedAccountList = afterProcessingBeSharedAccountList;
                            boolean isShareAll;
                            String globalShareRule = AppPreferenceManager.getInstance().getGlobalShareRule(mActivity);
                            // Share-all applies only when the rule is valid and exactly "ALL"; the
                            // comparison is case-sensitive.
                            isShareAll = StringUtil.isValid(globalShareRule) && globalShareRule.equals("ALL");
                            setViewerAccount(isShareAll);
                            ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                        }
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    ArrayList<ArrayList<CardFieldSubTypeItem>> mItemsArray = new ArrayList<>();

    private class CardFieldSubTypeItem {
        CardFieldSubTypeItem(int spinnerID, int subTypeID) {
            mSpinnerID = spinnerID;
            mSubTypeID = subTypeID;
        }

        int mSpinnerID;
        int mSubTypeID;
    }

    private View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                CardFieldModel field = findFieldRect(v.getId());
                if (field != null) {
                    mFocusFieldID = v.getId();
                    Rect rect = field.mRect;
                    // For type 100 fields, layout positions 4 and 6 pick the sub-rects; any other
                    // position keeps field.mRect.
                    if (field.mType == 100) {

                        int position = getDataPosition(v.getId());

                        // Department and job title share one field; pick the sub-rect by layout position
                        if (position == 4) {
                            rect = field.mDepartmentRect;
                        } else if (position == 6) {
                            rect = field.mJobTitleRect;
                        }
                    }
                    boolean refresh = false;
                    // Source 1 is the front image and 2 the back. The image is redrawn only when
                    // the side changes; any other source keeps the current side.
                    if (field.mSource == 1) {
                        refresh = !mIsFrontImage;
                        mIsFrontImage = true;
                    } else if (field.mSource == 2) {
                        refresh = mIsFrontImage == true;
                        mIsFrontImage = false;
                    }

                    if (refresh)
                        refreshCardImage();

                    // With no rect there is nothing to clip, so any highlight on the image is
                    // cleared instead.
                    if (rect != null)
                        showClipCorner(true, mIsFrontImage, rect);
                    else if (mFieldImage != null)
                        mFieldImage.resetImageAndCleanHighLine();
                }
            }
        }
    };

}
