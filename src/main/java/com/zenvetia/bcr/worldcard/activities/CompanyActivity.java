/*
 * Shows a paged list of company contact cards for one account and category, and picks one of four
 * load tasks from the account and category GUIDs stored in preferences. Each load reports to
 * mTaskHandler, which fetches the global share rule and then runs UpdateUITask to push the static
 * card list into the static adapter before the wait dialog closes. The card list, adapter and page
 * counters are static and are swapped by cloning with CompanySelectingActivity's static fields
 * before and after that screen runs, so both screens must keep them in step. Item taps open the
 * card viewer or a category picker that downloads one card, and an account picked in
 * AccountSelectorActivity restarts loading from page zero.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ContactLoadByCategoryTask;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ContactLoadByUnCategoryTask;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ContactLoadTask;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.DownloadContactListTask;
import com.zenvetia.bcr.worldcard.interfaces.company.main.CompanyCardHolderAdapter;
import com.zenvetia.bcr.worldcard.interfaces.company.main.CompanyCardHolderFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.AccountsShareContactToMe;
import com.zenvetia.retrofit.task.GetGlobalShareRuleTask;

import java.util.ArrayList;

/**
 * Results from the selecting screen, the account selector and the category picker all come back
 * through onActivityResult. RESULT_OK is handed back to the caller only once mIsModified has been
 * set.
 */
public class CompanyActivity extends FragmentActivity {
    public static final int REQUEST_CODE_COMPANY_CONTACTS = 9030;
    // Global variables
    public static ArrayList<CardModel> mGroupCardList = new ArrayList<CardModel>();
    /**
     * Static so the static UpdateUITask can reach it. A new adapter replaces it on every onCreate.
     */
    public static CompanyCardHolderAdapter mGroupCardAdapter;
    /**
     * ID of the card that was tapped last. The category picker result and the download result both
     * use it to pick and then mark that card.
     */
    public static String mSelectedGroupCardID;
    /**
     * Set when the selecting screen returns RESULT_OK or a download reports success. Leaving by
     * the back button or the back key then returns RESULT_OK.
     */
    public static boolean mIsModified = false;
    /**
     * Read here only to look up the display name of an account picked in the selector. When it is
     * null the stored name is left unchanged.
     */
    public static ArrayList<AccountsShareContactToMe> mSharedAccounts;
    private static boolean mHasLoading = false;
    /**
     * True when the inflated layout contains frameLayout_CardViewerFragment.
     */
    public static boolean mIsCardViewerLayoutExist = false;
    /**
     * Created on first use by showQueryDialog and reused after that.
     */
    private ProgressDialog mQueryWaitDialog = null;
    /**
     * Holds the account whose contacts are listed. Null means the shared-all view, which also
     * switches the title to the shared-contacts string.
     */
    private String mDefaultAccountGuid = "";
    /**
     * An empty string means all contacts of the account.
     */
    private String mDefaultCategoryGuid = "";
    private TextView mTitleTextView;
    /**
     * mTotalCount and mTotalPage are taken from arg1 and arg2 of the last successful load message.
     */
    public static int mTotalPage = 0;
    public static int mTotalCount = 0;
    /**
     * Passed to each load task as its page index and incremented once for every page that arrives
     * with data. Both screens reset it to 0 when the user leaves.
     */
    public static int mIndexPage = 0;
    private static CompanyCardHolderFragment mCompanyCardHolderFragment;
    private boolean mIsFirst = true;
    private FrameLayout mButtonSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are static and outlive the previous instance, so they are reset on every creation.
        mTotalPage = 0;
        mTotalCount = 0;
        mIndexPage = 0;
        mIsModified = false;
        mIsFirst = true;
        // Set the activity content from a layout resource
        setContentView(R.layout.activity_company);

        mTitleTextView =  (TextView)findViewById(R.id.textView_title);


        // This is the only place the flag is set. It depends on which layout variant was inflated.
        mIsCardViewerLayoutExist = findViewById(R.id.frameLayout_CardViewerFragment) != null;

        // The adapter must exist before the fragment and the load tasks use it. The fragment
        // replaces any earlier one in its container.
        mGroupCardAdapter = new CompanyCardHolderAdapter(this);
        mCompanyCardHolderFragment = new CompanyCardHolderFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frameLayout_CompanyCardHolderFragment, mCompanyCardHolderFragment).commit();

        // Fallback: when both the default GUID and the default name are empty, the user's own GUID
        // and name become the defaults. When only the GUID is empty and a name is stored, the GUID
        // stays empty.
        mDefaultAccountGuid = AppPreferenceManager.getInstance().getPublicDefaultGUID(this);
        if (mDefaultAccountGuid == null || mDefaultAccountGuid.length() == 0) {
            String tmpDefaultAccount = AppPreferenceManager.getInstance().getPublicDefaultName(this);
            if (tmpDefaultAccount == null || tmpDefaultAccount.length() == 0) {
                // Not default select
                mDefaultAccountGuid = AppPreferenceManager.getInstance().getUserGUID(this);
                AppPreferenceManager.getInstance().setPublicDefaultGUID(this, mDefaultAccountGuid);
                AppPreferenceManager.getInstance().setPublicDefaultName(this, AppPreferenceManager.getInstance().getUserName(this));
            }
        }


        mDefaultCategoryGuid = AppPreferenceManager.getInstance().getPublicDefaultCategoryGUID(this);
        // A missing category is stored as the empty string, with the all-contacts label as its
        // name.
        if (mDefaultCategoryGuid == null || mDefaultCategoryGuid.length() == 0) {
            mDefaultCategoryGuid = "";
            AppPreferenceManager.getInstance().setPublicDefaultCategoryGUID(this, mDefaultCategoryGuid);
            AppPreferenceManager.getInstance().setPublicDefaultCategoryName(this, getResources().getString(R.string.Com_AllContacts));
        }

        // Loads only on a fresh start. After recreation from saved state, no dialog is shown and
        // no load is started.
        if (savedInstanceState == null) {
            showQueryDialog();

            // Net effect of this and the next block: the list ends up empty, while the page
            // counters are copied from CompanySelectingActivity and its index is reset to 0.
            if (mGroupCardList != null) {
                mGroupCardList.clear();
                mGroupCardList =  (ArrayList<CardModel>) CompanySelectingActivity.mSelectingCardList.clone();
                mTotalPage = CompanySelectingActivity.mTotalPage;
                mTotalCount = CompanySelectingActivity.mTotalCount;
                mIndexPage = CompanySelectingActivity.mIndexPage;
                CompanySelectingActivity.mIndexPage = 0;
            }

            if (mGroupCardList != null) {
                mGroupCardList.clear();
            }


            // The token is always the last argument of each load task.
            String userTokenString = AppPreferenceManager.getInstance().getUserToken(this);

            // Task choice, for example: category SHARED_ALL_NODE_GUID loads all with a null
            // account; a category equal to the account GUID loads that whole account;
            // SHARED_UNDOWNLOAD_NODE_GUID uses the uncategorised task; any other category uses the
            // category task with both GUIDs; an empty category loads the whole account.
            if (mDefaultCategoryGuid != null && mDefaultCategoryGuid.length() > 0) {
                if (mDefaultCategoryGuid.compareToIgnoreCase(GroupDefs.SHARED_ALL_NODE_GUID) == 0) {
                    // Storing the null account makes refreshTitleAndButton show the
                    // shared-contacts title and apply the read-only rule.
                    mDefaultAccountGuid = null;
                    AppPreferenceManager.getInstance().setPublicDefaultGUID(this, mDefaultAccountGuid);
                    ContactLoadTask task = new ContactLoadTask();
                    task.setHandler(this, mTaskHandler, mIndexPage);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultAccountGuid, userTokenString);
                } else if (mDefaultAccountGuid != null && mDefaultAccountGuid.compareToIgnoreCase(mDefaultCategoryGuid) == 0) {
                    ContactLoadTask task = new ContactLoadTask();
                    task.setHandler(this, mTaskHandler, mIndexPage);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultAccountGuid, userTokenString);
                } else if (mDefaultCategoryGuid != null && mDefaultCategoryGuid.compareToIgnoreCase(GroupDefs.SHARED_UNDOWNLOAD_NODE_GUID) == 0) {
                    ContactLoadByUnCategoryTask task = new ContactLoadByUnCategoryTask();
                    task.setHandler(this, mTaskHandler, mIndexPage);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultAccountGuid, userTokenString);
                } else {
                    ContactLoadByCategoryTask task = new ContactLoadByCategoryTask();
                    task.setHandler(this, mTaskHandler, mIndexPage);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultAccountGuid, mDefaultCategoryGuid, userTokenString);
                }
            } else {
                ContactLoadTask task = new ContactLoadTask();
                task.setHandler(this, mTaskHandler, mIndexPage);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultAccountGuid, userTokenString);

            }

        }

        // The adapter reports section, row and a flat position. Only position is used, as an index
        // into mGroupCardList, so adapter order must match the list.
        mGroupCardAdapter.setOnItemClickListener(new CompanyCardHolderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int section, int row, int position) {

                mSelectedGroupCardID = mGroupCardList.get(position).mID;

                // The action button starts a one-card download into chosen categories. Any other
                // part of the item opens the card viewer.
                if (view.getId() == R.id.frameLayout_ActionButton) {

                    String status = AppPreferenceManager.getInstance().getAccountStatus(CompanyActivity.this);
                    // An account in TEMPLATE_INVALIDATE status gets only a non-cancelable notice,
                    // and no picker opens.
                    if (status.compareToIgnoreCase("TEMPLATE_INVALIDATE") == 0) {
                        // pop up dialog to let user upgrade.
                        new AlertDialog.Builder(CompanyActivity.this)
                                .setCancelable(false)
                                .setMessage(R.string.Tip_AccountTemplate_warning)
                                .setPositiveButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                        return;
                    }

                    // The category picker opens with the unfiled category preselected; its result
                    // comes back as request CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER.
                    ArrayList<String> category_id_list = new ArrayList<String>();
                    category_id_list.add(Global.DEFAULT_UUID.UNFILED);

                    final Intent intent = new Intent(CompanyActivity.this, CategoryPickerActivity.class);
                    intent.putExtra("mode", 0);
                    intent.putExtra("category_id_list", category_id_list);
                    intent.putExtra("xor", true);
                    startActivityForResult(intent, CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER);
                    return;
                } else {

                    Intent intent = new Intent(CompanyActivity.this, CardViewerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("query_list_type", 4);
                    intent.putExtra("card_id", mSelectedGroupCardID);
                    startActivityForResult(intent, CardViewerActivity.REQUEST_CODE_CARD_VIEWER);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int section, int row, int position) {



                // The selecting screen gets a snapshot of the list and paging through its static
                // fields; results come back as request CompanySelectingActivity.REQUEST_CODE_SELECTING.
                CompanySelectingActivity.mSelectingCardList = (ArrayList<CardModel>)CompanyActivity.mGroupCardList.clone();
                // Paging state goes along with the list, so the selecting screen can continue
                // loading from the same page.
                CompanySelectingActivity.mTotalPage = mTotalPage;
                CompanySelectingActivity.mTotalCount = mTotalCount;
                CompanySelectingActivity.mIndexPage = mIndexPage;
                final Intent intent = new Intent(CompanyActivity.this, CompanySelectingActivity.class);
                // Tells the selecting screen which item was long-pressed.
                intent.putExtra("click_position", position);
                startActivityForResult(intent, CompanySelectingActivity.REQUEST_CODE_SELECTING);
                return false;
            }
        });

        FrameLayout button = (FrameLayout)findViewById(R.id.frameLayout_BackButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same exit path as the back key in onKeyDown: report changes, then reset both
                // page indexes so the next visit starts at page zero.
                if (mIsModified) {
                    setResult(RESULT_OK);
                }
                mIndexPage = 0;
                CompanySelectingActivity.mIndexPage = 0;
                finish();
            }
        });

        mButtonSelect = (FrameLayout)findViewById(R.id.frameLayout_SelectButton);
        mButtonSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the selecting screen with a snapshot, like a long press but without a
                // click position. With no cards it only shows a toast.
                if (mGroupCardList.size() > 0) {
                    CompanySelectingActivity.mSelectingCardList = (ArrayList<CardModel>)CompanyActivity.mGroupCardList.clone();
                    CompanySelectingActivity.mTotalPage = mTotalPage;
                    CompanySelectingActivity.mTotalCount = mTotalCount;
                    CompanySelectingActivity.mIndexPage = mIndexPage;
                    Intent intent = new Intent(CompanyActivity.this, CompanySelectingActivity.class);
                    startActivityForResult(intent, CompanySelectingActivity.REQUEST_CODE_SELECTING);
                } else {
                    Toast.makeText(CompanyActivity.this, R.string.Tip_NoCard, Toast.LENGTH_SHORT).show();
                }

                return;
            }
        });

    }

    /**
     * Re-reads role and names from preferences on every call. The select button is hidden for a
     * READ_ONLY_USER unless the current account is their own. For example, a read-only user
     * viewing another account, or the null shared-all account, loses the button.
     */
    private void refreshTitleAndButton() {
        if(mButtonSelect != null){
            String sharedAggRole = AppPreferenceManager.getInstance().getUserRole(this);
            String myAccountGuid = AppPreferenceManager.getInstance().getUserGUID(this);
            // Read-only users only get the select button on their own account.
            boolean isReadOnly = (sharedAggRole.equalsIgnoreCase("READ_ONLY_USER") && (!StringUtil.isValid(mDefaultAccountGuid) || !mDefaultAccountGuid.equals(myAccountGuid)));
            if(isReadOnly){
                mButtonSelect.setVisibility(View.GONE);
            }
            else{
                mButtonSelect.setVisibility(View.VISIBLE);
            }
        }
        if(mTitleTextView != null){
            String accountName = AppPreferenceManager.getInstance().getPublicDefaultCategoryName(this);
            // For example, default name Sales and category name All contacts give "(Sales)All
            // contacts". A null account overrides this with the shared-contacts string.
            String title = "(" + AppPreferenceManager.getInstance().getPublicDefaultName(this) + ")" + accountName;
            if(mDefaultAccountGuid == null){
                title = getResources().getString(R.string.Com_SharedCompanyContacts);
            }
            mTitleTextView.setText(title);
        }
    }

    /**
     * Non-cancelable, so the user waits until a handler case dismisses it. Calling it again while
     * it is showing reuses the same dialog.
     */
    public void showQueryDialog() {
        if(mQueryWaitDialog == null) {
            mQueryWaitDialog = new ProgressDialog(this);
            mQueryWaitDialog.setMessage(getResources().getString(R.string.Prot_license_validating_message_wait));
            mQueryWaitDialog.setCancelable(false);
        }
        mQueryWaitDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so name or role changes made on other screens show up here.
        refreshTitleAndButton();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

    }

    @Override
    protected void onDestroy() {
        // Temporary images are cleared before the activity is torn down.
        FileManager.clearTempImageFolder();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The selecting screen may have loaded more pages or changed cards, so its list and page
        // counters are copied back first, whatever the result code.
        if (requestCode == CompanySelectingActivity.REQUEST_CODE_SELECTING) {
            if (mGroupCardList != null) {
                mGroupCardList.clear();
                mGroupCardList =  (ArrayList<CardModel>) CompanySelectingActivity.mSelectingCardList.clone();
                mTotalPage = CompanySelectingActivity.mTotalPage;
                mTotalCount = CompanySelectingActivity.mTotalCount;
                mIndexPage = CompanySelectingActivity.mIndexPage;
            }

            boolean isReload = false;
            boolean isDownload = false;
            if (resultCode == RESULT_OK) {
                mIsModified = true;
                if (data != null) {
                    // Extra value 1001 asks for a full reload and 1000 sets the download flag.
                    // Both are read only when the result is RESULT_OK with data.
                    isReload = data.getIntExtra("KEY_ACTION_DATA_RELOAD", 0) == 1001 ? true : false;
                    isDownload = data.getIntExtra("KEY_ACTION_DATA_CHANGE", 0) == 1000 ? true : false;
                }

            }

            // A reload re-reads account and category from preferences and uses the same branching
            // as onCreate. It starts from the mIndexPage copied back above, not from zero.
            if (isReload) {
                mGroupCardList.clear();

                String userTokenString = AppPreferenceManager.getInstance().getUserToken(this);
                mDefaultCategoryGuid = AppPreferenceManager.getInstance().getPublicDefaultCategoryGUID(this);
                mDefaultAccountGuid = AppPreferenceManager.getInstance().getPublicDefaultGUID(this);
                if (mDefaultCategoryGuid != null && mDefaultCategoryGuid.length() > 0) {
                    if (mDefaultCategoryGuid.compareToIgnoreCase(GroupDefs.SHARED_ALL_NODE_GUID) == 0) {
                        mDefaultAccountGuid = null;
                        AppPreferenceManager.getInstance().setPublicDefaultGUID(this, mDefaultAccountGuid);
                        ContactLoadTask task = new ContactLoadTask();
                        task.setHandler(this, mTaskHandler, mIndexPage);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultAccountGuid, userTokenString);
                    } else if (mDefaultAccountGuid != null && mDefaultAccountGuid.compareToIgnoreCase(mDefaultCategoryGuid) == 0) {
                        ContactLoadTask task = new ContactLoadTask();
                        task.setHandler(this, mTaskHandler, mIndexPage);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultAccountGuid, userTokenString);
                    } else if (mDefaultCategoryGuid != null && mDefaultCategoryGuid.compareToIgnoreCase(GroupDefs.SHARED_UNDOWNLOAD_NODE_GUID) == 0) {
                        ContactLoadByUnCategoryTask task = new ContactLoadByUnCategoryTask();
                        task.setHandler(this, mTaskHandler, mIndexPage);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultAccountGuid, userTokenString);
                    } else {
                        ContactLoadByCategoryTask task = new ContactLoadByCategoryTask();
                        task.setHandler(this, mTaskHandler, mIndexPage);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultAccountGuid, mDefaultCategoryGuid, userTokenString);
                    }
                } else {
                    ContactLoadTask task = new ContactLoadTask();
                    task.setHandler(this, mTaskHandler, mIndexPage);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultAccountGuid, userTokenString);

                }

            } else {

                // Without a reload, only the adapter is rebuilt from the copied list. No wait
                // dialog is shown, so the done handler finds nothing to dismiss.
                UpdateUITask task = new UpdateUITask();
                task.setInit(mTaskHandler, isDownload);
                task.execute();

            }
        } else if(requestCode == AccountSelectorActivity.REQUEST_CODE_SELECTOR){

            if(resultCode == RESULT_OK){

                String selectAccountGuid = data.getExtras().getString("SELECT_ACCOUNT_GUID");
                String selectCategoryGuid = data.getExtras().getString("SELECT_CATEGORY_GUID");

                mDefaultCategoryGuid = selectCategoryGuid;
                AppPreferenceManager.getInstance().setPublicDefaultCategoryGUID(this, mDefaultCategoryGuid);

                // When the picked category equals the picked account (including both null), the
                // category name is set to the all-contacts label. Otherwise the stored category
                // name is not changed here.
                if(selectCategoryGuid == selectAccountGuid || (selectCategoryGuid != null && selectAccountGuid != null && selectCategoryGuid.compareToIgnoreCase(selectAccountGuid) == 0)){
                    AppPreferenceManager.getInstance().setPublicDefaultCategoryName(this, getResources().getString(R.string.Com_AllContacts));
                }

                mDefaultAccountGuid = selectAccountGuid;
                AppPreferenceManager.getInstance().setPublicDefaultGUID(this, mDefaultAccountGuid);

                // The display name is updated only when the picked GUID matches an entry, ignoring
                // case. The first match wins.
                if(mSharedAccounts != null && selectAccountGuid != null) {
                    for(AccountsShareContactToMe item : mSharedAccounts){
                        if(selectAccountGuid.equalsIgnoreCase(item.accountGuid)){
                            AppPreferenceManager.getInstance().setPublicDefaultName(this, item.accountName);
                            break;
                        }
                    }
                }

                // The title and button are updated before the load, so they already reflect the
                // new account while the dialog shows.
                refreshTitleAndButton();

                showQueryDialog();
                // A new account or category starts paging again from page zero.
                mIndexPage = 0;


                String userTokenString = AppPreferenceManager.getInstance().getUserToken(this);
                // Reads back the values just stored, so the SHARED_ALL_NODE_GUID branch can null
                // and store the account exactly as in onCreate.
                mDefaultCategoryGuid = AppPreferenceManager.getInstance().getPublicDefaultCategoryGUID(this);
                mDefaultAccountGuid = AppPreferenceManager.getInstance().getPublicDefaultGUID(this);
                if (mDefaultCategoryGuid != null && mDefaultCategoryGuid.length() > 0) {
                    if (mDefaultCategoryGuid.compareToIgnoreCase(GroupDefs.SHARED_ALL_NODE_GUID) == 0) {
                        mDefaultAccountGuid = null;
                        AppPreferenceManager.getInstance().setPublicDefaultGUID(this, mDefaultAccountGuid);
                        ContactLoadTask task = new ContactLoadTask();
                        task.setHandler(this, mTaskHandler, mIndexPage);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultAccountGuid, userTokenString);
                    } else if (mDefaultAccountGuid != null && mDefaultAccountGuid.compareToIgnoreCase(mDefaultCategoryGuid) == 0) {
                        ContactLoadTask task = new ContactLoadTask();
                        task.setHandler(this, mTaskHandler, mIndexPage);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultAccountGuid, userTokenString);
                    } else if (mDefaultCategoryGuid.compareToIgnoreCase(GroupDefs.SHARED_UNDOWNLOAD_NODE_GUID) == 0) {
                        ContactLoadByUnCategoryTask task = new ContactLoadByUnCategoryTask();
                        task.setHandler(this, mTaskHandler, mIndexPage);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultAccountGuid, userTokenString);
                    } else {
                        ContactLoadByCategoryTask task = new ContactLoadByCategoryTask();
                        task.setHandler(this, mTaskHandler, mIndexPage);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultAccountGuid, mDefaultCategoryGuid, userTokenString);
                    }
                } else {
                    ContactLoadTask task = new ContactLoadTask();
                    task.setHandler(this, mTaskHandler, mIndexPage);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDefaultAccountGuid, userTokenString);

                }
            }
        }else if (requestCode == CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER) {
            // The picked category IDs become the download targets. A cancelled picker or a null
            // list does nothing.
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> categoryId = data.getStringArrayListExtra("category_id_list");
                if (categoryId != null) {
                    ArrayList<String> processIDList = new ArrayList<String>();
                    // The list always holds just the card tapped through its action button. The
                    // download result arrives as message DownloadContactListTask.EXECUTE_TASK_DONE.
                    processIDList.add(mSelectedGroupCardID);
                    if(processIDList.isEmpty()){
                        Toast.makeText(this, getString(R.string.Com_SelectedContactsHaveBeenDownloaded), Toast.LENGTH_SHORT).show();
                    }else {
                        // The dialog stays up until the DownloadContactListTask.EXECUTE_TASK_DONE
                        // case in mTaskHandler dismisses it.
                        showQueryDialog();

                        DownloadContactListTask downloadTask = new DownloadContactListTask();
                        downloadTask.setInit(this, mTaskHandler);
                        downloadTask.setCategories(categoryId);
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, processIDList);
                    }
                }
            }
        }
    }

    /**
     * Load results drive a chain on this handler: the EXECUTE_LOAD_DONE of ContactLoadTask,
     * ContactLoadByCategoryTask or ContactLoadByUnCategoryTask starts GetGlobalShareRuleTask, its
     * EXECUTE_TASK_DONE starts UpdateUITask, and its EXECUTE_TASK_DONE finally dismisses the
     * wait dialog. The dialog therefore stays up until the adapter has been rebuilt.
     */
    private Handler mTaskHandler = new Handler() {
        // Runs on the thread whose looper the handler was created on, here the main thread, so the
        // list, adapter and dialog are touched from there.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Contact list loaded
                case ContactLoadTask.EXECUTE_LOAD_DONE:
                case ContactLoadByCategoryTask.EXECUTE_LOAD_DONE:
                case ContactLoadByUnCategoryTask.EXECUTE_LOAD_DONE: {
                    // Both arguments must be non-negative to count as success. For example, arg1
                    // 25 and arg2 3 set the count to 25 and the page count to 3. A negative value
                    // goes to the error path, which passes arg1 to ErrorCodeUtil.
                    if (msg.arg1 >= 0 && msg.arg2 >= 0) {
                        // Each successful load replaces the list with the delivered page rather
                        // than appending to it.
                        mGroupCardList.clear();

                        mTotalCount = msg.arg1;
                        mTotalPage = msg.arg2;

                        if(msg.obj != null) {
                            // For example, with mIndexPage at 0, the first page that arrives with
                            // data makes it 1. A message with no data leaves the index and the
                            // emptied list unchanged.
                            mIndexPage++;
                            mGroupCardList.addAll((ArrayList<CardModel>) msg.obj);

                        }

                        // The share rule is fetched before the adapter is rebuilt. Its done
                        // message continues the chain below.
                        GetGlobalShareRuleTask task = new GetGlobalShareRuleTask(CompanyActivity.this, mTaskHandler);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {

                        try {
                            // The dismissal is guarded against a finishing activity, and any
                            // exception is only printed, so the toast and finish still run.
                            if (mQueryWaitDialog != null && mQueryWaitDialog.isShowing() && !CompanyActivity.this.isFinishing()) {
                                mQueryWaitDialog.dismiss();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        String errResString = ErrorCodeUtil.queryErrorMessage(CompanyActivity.this, msg.arg1);
                        Toast.makeText(CompanyActivity.this, errResString, Toast.LENGTH_LONG).show();
                        finish();
                    }

                    break;
                }
                // Global share rule loaded
                case GetGlobalShareRuleTask.EXECUTE_TASK_DONE: {

                    // A load chain always passes false for the download flag. Only the selecting
                    // result passes the real value.
                    UpdateUITask task = new UpdateUITask();
                    task.setInit(mTaskHandler, false);
                    task.execute();

                }
                break;
                case UpdateUITask.EXECUTE_TASK_DONE: {
                    try {
                        // This is the last step of a load chain: the adapter has already been
                        // notified, so the dialog can close.
                        if (mQueryWaitDialog != null && mQueryWaitDialog.isShowing() && !CompanyActivity.this.isFinishing()) {
                            mQueryWaitDialog.dismiss();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if(mIsFirst) {
                        mIsFirst = false;
                    }

                }
                break;
                case DownloadContactListTask.EXECUTE_TASK_DONE:
                    // arg1 0 means the download succeeded. Only then is the tapped card updated in
                    // the adapter and the screen marked modified. The dialog is dismissed either
                    // way.
                    if (msg.arg1 == 0) {
                        CompanyActivity.mGroupCardAdapter.updateItem(mSelectedGroupCardID, true);
                        mIsModified = true;
                    }

                    try {
                        if (mQueryWaitDialog != null && mQueryWaitDialog.isShowing() && !CompanyActivity.this.isFinishing()) {
                            mQueryWaitDialog.dismiss();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    break;
                default:
                    break;
            }
            // Every message, whether handled or not, also reaches the default Handler handling.
            super.handleMessage(msg);
        }
    };

    /**
     * Static so it holds no reference to the activity; it works only on the static adapter and
     * list. Items are put in the background, the adapter is notified on the main thread, and EXECUTE_TASK_DONE
     * is then posted to the given handler.
     */
    public static class UpdateUITask extends AsyncTask<Void, Void, Void> {

        /**
         * Receives EXECUTE_TASK_DONE. setInit must run before execute, or the sendMessage in
         * onPostExecute meets a null handler.
         */
        private Handler mHandler;
        /**
         * Compared in mTaskHandler's switch next to the load and download codes, so its value must
         * differ from theirs.
         */
        public static final int EXECUTE_TASK_DONE = 8101;
        private boolean mIsDownload = false;


        public void setInit(Handler handler, boolean isDownload) {

            mHandler = handler;
            mIsDownload = isDownload;
        }


        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... params) {


            // Reads the static list at the moment the task runs, so changes to it made after
            // execute but before this point are included.
            CompanyActivity.mGroupCardAdapter.putItems(mGroupCardList);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread. The adapter is notified and the fragment's
            // list UI refreshed before the done message is posted.
            mGroupCardAdapter.notifyDataSetChanged();
            CompanyCardHolderFragment.setCardListUI();
            Message msg = new Message();
            msg.what = EXECUTE_TASK_DONE;
            mHandler.sendMessage(msg);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if(mHasLoading)
                    return true;
                // Mirrors the back button: report changes and reset both page indexes. super then
                // handles the key, which closes the activity as usual.
                if (mIsModified) {
                    setResult(RESULT_OK);
                }
                mIndexPage = 0;
                CompanySelectingActivity.mIndexPage = 0;
                break;
        }

        return super.onKeyDown(keyCode, event);

    }

}
