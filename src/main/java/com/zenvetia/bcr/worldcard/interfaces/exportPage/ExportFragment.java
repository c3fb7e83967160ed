/*
 * Sends a fixed list of card IDs to one destination the user picks: phone contacts under a chosen
 * account group, a local share page, one of three cloud storage services, Salesforce, or a company
 * address book server. onCreateView wires every row, and each click checks connectivity or account
 * setup before starting one of the inner AsyncTasks. Each task shows a spinner, does blocking work
 * or a network call on a pool thread, and reports back on the UI thread. The cloud info tasks push
 * a ShareFragment, deferring it to onResume through mIsShareFragmentPending when the state is
 * already saved. The other tasks show a toast and finish the host activity. Every task reads the
 * static mExportedCardIDs set by newInstance, and each CloudStorageManager.getInstance() use here
 * comes right after a setServiceProvider call with that row's number, because that selection is
 * static and shared.
 */
package com.zenvetia.bcr.worldcard.interfaces.exportPage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.ExportActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.SalesforceSelectAccountActivity;
import com.zenvetia.bcr.worldcard.exchange.Contact_IO;
import com.zenvetia.bcr.worldcard.interfaces.setting.InfoDetailsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.share.ShareFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.cloudstorage.CloudInfo;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.StringListRequestVo;
import com.zenvetia.retrofit.results.CRMSettingsResponseResult;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExportFragment extends Fragment {
    private static final String TAG = "ExportFragment";
    /**
     * Adapter for the account/group picker, rebuilt on each click of the phone contacts row from
     * the four parallel lists below.
     */
    private InfoDetailsAdapter mInfoDetailsAdapter;
    /**
     * The account/group picker dialog opened by the phone contacts row; kept in a field so a child
     * click can dismiss it after the export task has been started.
     */
    private Dialog mExportDialog;
    /**
     * mAccountNameList, mAccountTypeList, mGroupList and mGroupIDList are parallel: index i is
     * expandable group i, and mGroupList.get(i).get(j) and mGroupIDList.get(i).get(j) describe the
     * same child j. All four are replaced with fresh lists each time the picker opens.
     */
    private ArrayList<String> mAccountNameList;//帳戶名稱
    private ArrayList<String> mAccountTypeList;//帳戶類型
    private ArrayList<ArrayList<String>> mGroupList;//群組
    private ArrayList<ArrayList<Long>> mGroupIDList;//群組ID
    /**
     * Static, so it is shared by every instance of this fragment: the latest newInstance call
     * decides which IDs every row and task exports. newInstance stores the caller's list reference
     * as it is, without a copy.
     */
    private static ArrayList<String> mExportedCardIDs = new ArrayList<String>();
    private ExpandableListView mExpandList;
    /**
     * Index of the single group the picker keeps expanded; seeded from getAccountExpandList's
     * return value and moved by the group expand listener.
     */
    private int mExpandID = 0;
    /**
     * Host activity captured in onAttach; handlers and tasks use it for context, resources, toasts
     * and finish(), and isFragmentAlive checks it is set and not finishing.
     */
    private Activity mActivity;

    /**
     * These views are fields rather than locals because logout callbacks and the cloud info tasks
     * update them after onCreateView has returned.
     */
    private TextView mTextNameDropbox;
    private TextView mButtonLogoutDropbox;
    private TextView mTextNameGoogleDrive;
    private TextView mButtonLogoutGoogleDrive;
    private TextView mTextNameHuaweiDbank;
    private TextView mButtonLogoutHuaweiDbank;
    private TextView mTextNameSalesforce;
    private TextView mTextNameMSExchange;
    private TextView mTextNameTitle;
    /** A cloud info task succeeded after the state was saved; onResume opens its ShareFragment. */
    private boolean mIsShareFragmentPending = false;

    public ExportFragment() {
        // Required empty public constructor
    }

    /**
     * Returns a fresh fragment with no arguments bundle; the only state it passes is the static ID
     * list, assigned under the class lock. A second call before the first fragment finishes
     * changes what the first one exports too.
     */
    public static synchronized ExportFragment newInstance(ArrayList<String> cardIDList) {
        ExportFragment fragment = new ExportFragment();
        mExportedCardIDs = cardIDList;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Inflates the export layout, fills each row's labels from stored preferences and the cloud
     * login state, and installs one click handler per row. The handlers are where the work starts.
     * No export runs here; the only side effects are the three setServiceProvider calls and the
     * reads of stored names.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_export, container, false);

        mTextNameDropbox = view.findViewById(R.id.textView_SecondaryText_Dropbox);
        mButtonLogoutDropbox = (Button) view.findViewById(R.id.textView_ActionButton_Dropbox);
        mTextNameGoogleDrive = view.findViewById(R.id.textView_SecondaryText_GoogleDrive);
        mButtonLogoutGoogleDrive = (Button) view.findViewById(R.id.textView_ActionButton_GoogleDrive);
        mTextNameHuaweiDbank = view.findViewById(R.id.textView_SecondaryText_HuaweiDbank);
        mButtonLogoutHuaweiDbank = (Button) view.findViewById(R.id.textView_ActionButton_HuaweiDbank);
        mTextNameSalesforce = view.findViewById(R.id.textView_SecondaryText_Salesforce);
        mTextNameMSExchange = view.findViewById(R.id.textView_SecondaryText_MSExchange);
        mTextNameTitle = view.findViewById(R.id.textView_SecondaryText_Title);

        FrameLayout buttonBack = view.findViewById(R.id.frameLayout_BackButton);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back control closes the whole host activity instead of popping this
                // fragment.
                mActivity.finish();
            }
        });

        // Click on "Groups icon" to show groups selection menu.
        LinearLayout buttonPhoneContacts = view.findViewById(R.id.linearLayout_PhoneContacts);
        buttonPhoneContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes this row's number into ExportActivity's static field before any other
                // work. Each other row writes its own value at its own point in the flow.
                ExportActivity.mClickedPosition = 0;
                // New lists on each open, so reopening the picker does not add groups twice onto
                // the previous contents.
                mAccountNameList = new ArrayList<String>();
                mAccountTypeList = new ArrayList<String>();
                mGroupList = new ArrayList<ArrayList<String>>();
                mGroupIDList = new ArrayList<ArrayList<Long>>();
                // The setting read with key 100 is passed through to getAccountExpandList, which
                // fills the four lists in place and returns the group index to open first.
                String defaultphone_name = MySetting.queryData(100);
                mExpandID = AccountUtil.getAccountExpandList(mActivity, "",
                        mAccountNameList, mAccountTypeList, mGroupList, mGroupIDList, defaultphone_name);

                // Inflated without a parent because the AlertDialog becomes its parent through
                // setView below. If inflation gives null, dialogLayout stays null and the dialog
                // shows with only its title.
                View view = mActivity.getLayoutInflater().inflate(R.layout.account_expand_list, null);
                LinearLayout dialogLayout = null;

                if (view != null) {
                    dialogLayout = (LinearLayout) view;
                    view.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);

                    // Screen density goes to the adapter so it can convert its sizes into pixels
                    // for this device.
                    float density = mActivity.getResources().getDisplayMetrics().density;
                    mExpandList = (ExpandableListView) view.findViewById(R.id.accountexpand);
                    mExpandList.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);
                    mInfoDetailsAdapter = new InfoDetailsAdapter(mActivity, mAccountNameList,
                            mAccountTypeList, mGroupList, density);

                    if (mExpandList != null) {
                        mExpandList.setAdapter(mInfoDetailsAdapter);
                        // Opens the initially selected group; the expand listener below then keeps
                        // at most one group open.
                        mExpandList.expandGroup(mExpandID);

                        mExpandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                            @Override
                            public void onGroupExpand(int position) {
                                // Accordion behaviour: with group 0 open, expanding group 2
                                // collapses 0 and records 2. Expanding the recorded group again
                                // (after it was collapsed) matches mExpandID, so nothing else is
                                // collapsed.
                                if (mExpandID != position) {
                                    mExpandList.collapseGroup(mExpandID);
                                    mExpandID = position;
                                }
                            }
                        });

                        mExpandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                            @Override
                            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                // Returning false leaves the click unhandled, so the list performs
                                // its own expand or collapse, which then triggers the expand
                                // listener above.
                                return false;
                            }
                        });

                        mExpandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                            @Override
                            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                                        int childPosition, long id) {
                                //設置進入新群組傳入的資料
                                if (groupPosition == 0) {
                                    AppPreferenceManager.getInstance().setTargetAccountName(mActivity, "");
                                    AppPreferenceManager.getInstance().setTargetAccountType(mActivity, "");
                                    AppPreferenceManager.getInstance().setTargetAccountCategory(mActivity, mGroupList.get(groupPosition).get(childPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountCategoryID(mActivity, mGroupIDList.get(groupPosition).get(childPosition));
                                } else {
                                    AppPreferenceManager.getInstance().setTargetAccountName(mActivity, mAccountNameList.get(groupPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountType(mActivity, mAccountTypeList.get(groupPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountCategory(mActivity, mGroupList.get(groupPosition).get(childPosition));
                                    AppPreferenceManager.getInstance().setTargetAccountCategoryID(mActivity, mGroupIDList.get(groupPosition).get(childPosition));
                                }

                                // The export is started only after the four target preferences
                                // above are written, so the task runs after the chosen group has
                                // been stored.
                                new ExportContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                // The picker is closed only while the fragment is still attached
                                // and its activity is not finishing. Any exception while
                                // dismissing is printed and ignored, so the started export is not
                                // affected.
                                try {
                                    if (mExportDialog != null && mExportDialog.isShowing()) {
                                        if (isFragmentAlive()) {
                                            mExportDialog.dismiss();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Returning false leaves the list's default child-click handling
                                // in place.
                                return false;
                            }
                        });
                    }
                }

                // The dialog is built and shown in one chain, and the reference is kept in
                // mExportDialog for the child click to dismiss.
                mExportDialog = new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.Menu_export_contact_title)
                        .setView(dialogLayout)
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Back closes the picker and is consumed. Menu and search are
                                // consumed with no action. Every other key returns false and gets
                                // the dialog's normal handling.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.dismiss();
                                    return true;
                                } else if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_SEARCH)) {
                                    return true;
                                }
                                return false;
                            }
                        })
                        .show();
            }
        });

        // Click on "Device Storage icon" to show share options.
        TextView textSecondaryText_LocalStorage = view.findViewById(R.id.textView_SecondaryText_LocalStorage);
        // The local storage row shows ROOT_PATH as its location, but the free space below is
        // measured on BACKUP_PATH.
        textSecondaryText_LocalStorage.setText(FileManager.ROOT_PATH);

        TextView textTertiaryText_LocalStorage = view.findViewById(R.id.textView_TertiaryText_LocalStorage);
        String text_LocalStorage = mActivity.getResources().getString(R.string.Stor_CloudStorageAvailable) + " "
                + FileManager.getFileSizeString(FileUtil.getAvailableStorageSpace(FileManager.BACKUP_PATH));
        textTertiaryText_LocalStorage.setText(text_LocalStorage);

        LinearLayout buttonLocalStorage = view.findViewById(R.id.linearLayout_LocalStorage);
        // Adds ShareFragment in mode 1 on top of this fragment, in the same container, and puts
        // the transaction on the back stack. Because it uses add and not replace, this fragment
        // stays underneath, and Back pops straight back to it.
        buttonLocalStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExportActivity.mClickedPosition = 1;
                // Call ShareFragment
                getActivity().getSupportFragmentManager().beginTransaction().
                        add(R.id.frameLayout_ExportFragment, ShareFragment.newInstance(mExportedCardIDs, 1)).
                        addToBackStack(null).
                        commit();
            }
        });

        // Click on "Dropbox icon" to start Dropbox SDK.
        // Show account info if connected with Dropbox.
        CloudStorageManager.setServiceProvider(6);
        // The initial row state comes from the live login check for provider 6. The name shown is
        // the one DropboxInfoTask last stored in preferences, not a fresh query, so it stays empty
        // until that task has succeeded once.
        if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
            mButtonLogoutDropbox.setVisibility(View.VISIBLE);
            mTextNameDropbox.setText(AppPreferenceManager.getInstance().getUsernameDropbox(mActivity));
        } else {
            mButtonLogoutDropbox.setVisibility(View.GONE);
        }

        mButtonLogoutDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The provider is selected again on click because onCreateView leaves the static
                // selection at the last provider it set up, and other rows may have changed it
                // since.
                CloudStorageManager.setServiceProvider(6);
                if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                    CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                        @Override
                        public void onReturn(int mode, int return_code, String message, Object obj) {
                            // The row is cleared whatever return_code logout reports, so a failed
                            // logout still hides the button until the view is rebuilt.
                            mTextNameDropbox.setText("");
                            mButtonLogoutDropbox.setVisibility(View.GONE);
                        }

                        @Override
                        public void onProgress(int mode, long total, long current) {

                        }
                    });
                }
            }
        });

        LinearLayout buttonDropbox = view.findViewById(R.id.linearLayout_Dropbox);
        buttonDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection only a toast appears, and mClickedPosition is left
                // unchanged. Otherwise a logged-in provider goes straight to DropboxInfoTask, and
                // a logged-out one first goes through login.
                if (NetworkUtil.isConnected(mActivity)) {
                    ExportActivity.mClickedPosition = 2;
                    CloudStorageManager.setServiceProvider(6);
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        new DropboxInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                            @Override
                            public void onReturn(int mode, int return_code, String message, Object obj) {
                                // 0 starts the info task. -2 ends silently. Any other code shows
                                // the login-failed toast, so only -2 avoids a message on an
                                // unsuccessful login.
                                if (return_code == 0) {
                                    new DropboxInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else if (return_code != -2) {
                                    Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onProgress(int mode, long total, long current) {

                            }
                        });
                    }
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Click on "GoogleDrive icon" to start GoogleDrive SDK.
        // Show account info if connected with GoogleDrive.
        CloudStorageManager.setServiceProvider(3);
        // Same initial-state logic as the Dropbox row, for provider 3, with the name read from the
        // GoogleDrive preference.
        if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
            mButtonLogoutGoogleDrive.setVisibility(View.VISIBLE);
            mTextNameGoogleDrive.setText(AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity));
        } else {
            mButtonLogoutGoogleDrive.setVisibility(View.GONE);
        }

        mButtonLogoutGoogleDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects provider 3 again before the check, for the same reason as the Dropbox
                // logout.
                CloudStorageManager.setServiceProvider(3);
                if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                    CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                        @Override
                        public void onReturn(int mode, int return_code, String message, Object obj) {
                            mTextNameGoogleDrive.setText("");
                            mButtonLogoutGoogleDrive.setVisibility(View.GONE);
                        }

                        @Override
                        public void onProgress(int mode, long total, long current) {

                        }
                    });
                }
            }
        });

        LinearLayout buttonGoogleDrive = view.findViewById(R.id.linearLayout_GoogleDrive);
        buttonGoogleDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the Dropbox row: the network check, then a direct
                // GoogleDriveInfoTask or a login first. Return code 0 continues, -2 is silent, and
                // any other code shows a toast.
                if (NetworkUtil.isConnected(mActivity)) {
                    ExportActivity.mClickedPosition = 3;
                    CloudStorageManager.setServiceProvider(3);
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        new GoogleDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                            @Override
                            public void onReturn(int mode, int return_code, String message, Object obj) {
                                if (return_code == 0) {
                                    new GoogleDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else if (return_code != -2) {
                                    Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onProgress(int mode, long total, long current) {

                            }
                        });
                    }
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Click on "Huawei Dbank icon" to start Huawei Dbank SDK.
        // Show account info if connected with Huawei Dbank.
        CloudStorageManager.setServiceProvider(4);
        // Same initial-state logic for provider 4. This section is hidden a few statements below,
        // but its views are still filled in.
        if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
            mButtonLogoutHuaweiDbank.setVisibility(View.VISIBLE);
            mTextNameHuaweiDbank.setText(AppPreferenceManager.getInstance().getUsernameHuaweiDbank(mActivity));
        } else {
            mButtonLogoutHuaweiDbank.setVisibility(View.GONE);
        }

        mButtonLogoutHuaweiDbank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects provider 4 again before checking the login and logging out; the row is
                // cleared on any logout result.
                CloudStorageManager.setServiceProvider(4);
                if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                    CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                        @Override
                        public void onReturn(int mode, int return_code, String message, Object obj) {
                            mTextNameHuaweiDbank.setText("");
                            mButtonLogoutHuaweiDbank.setVisibility(View.GONE);
                        }

                        @Override
                        public void onProgress(int mode, long total, long current) {

                        }
                    });
                }
            }
        });

        LinearLayout buttonHuaweiDbank = view.findViewById(R.id.linearLayout_HuaweiDbank);
        buttonHuaweiDbank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same connect, login, info-task flow as the other cloud rows, for provider 4 with
                // HuaweiDbankInfoTask.
                if (NetworkUtil.isConnected(mActivity)) {
                    ExportActivity.mClickedPosition = 4;
                    CloudStorageManager.setServiceProvider(4);
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        new HuaweiDbankInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                            @Override
                            public void onReturn(int mode, int return_code, String message, Object obj) {
                                if (return_code == 0) {
                                    new HuaweiDbankInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else if (return_code != -2) {
                                    Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onProgress(int mode, long total, long current) {

                            }
                        });
                    }
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                }
            }
        });

        // The whole section is hidden right after wiring. Hiding it leaves its listeners attached
        // and its login check already done.
        LinearLayout sectionHuaweiDbank = view.findViewById(R.id.linearLayout_HuaweiDbank_section);
        sectionHuaweiDbank.setVisibility(View.GONE);

        // Click on "Salesforce icon" to upload contact to Salesforce.
        // Show account info if synced with Salesforce.
        final String crmAccount = AppPreferenceManager.getInstance().getUserCRMAccount(mActivity);
        // The CRM account is read once, while the view is created, and captured by the click
        // handler. A later change to the stored account is not seen until the view is created
        // again.
        mTextNameSalesforce.setText(StringUtil.filterNull(crmAccount));

        LinearLayout buttonSalesforce = view.findViewById(R.id.linearLayout_Salesforce);
        buttonSalesforce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two gates before Salesforce: an account must be stored, and no exported ID may
                // still be waiting for upload. For example, exported [A, B] against un-uploaded
                // [B, C] matches B, stops the scan and shows the sync-first toast.
                if (StringUtil.isValid(crmAccount)) {
                    boolean isContainsExportID = false;
                    ArrayList<String> dataList = Sync.queryUnUploadContactIdList();
                    for (String strID : mExportedCardIDs) {
                        if (dataList.contains(strID)) {
                            isContainsExportID = true;
                            break;
                        }
                    }

                    if (isContainsExportID) {
                        Toast.makeText(mActivity, R.string.Tip_PleaseSyncContactsBeforeExportToSalesforce, Toast.LENGTH_LONG).show();
                    } else {
                        if (NetworkUtil.isConnected(mActivity)) {
                            // Offers two targets as a cancelable list. Only a tap on one of them
                            // starts GetExportSalesforceTask; cancelling the list starts nothing.
                            new AlertDialog.Builder(mActivity)
                                    .setCancelable(true)
                                    .setItems(new String[]{
                                            mActivity.getString(R.string.Com_SalesforceContacts),
                                            mActivity.getString(R.string.Com_SalesforceOpportunity),
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Item 0 maps to "SALESFORCE_CONTACT" and item 1 to
                                            // "SALESFORCE_LEAD". Any other index leaves target
                                            // null, which StringUtil.isValid rejects, so no task
                                            // starts.
                                            String target = null;
                                            switch (which) {
                                                case 0:
                                                    target = "SALESFORCE_CONTACT";
                                                    break;
                                                case 1:
                                                    target = "SALESFORCE_LEAD";
                                                    break;
                                            }

                                            if (StringUtil.isValid(target)) {
                                                // The target string is the task's only parameter. It
                                                // is kept as mTarget and passed on to
                                                // ExportSalesforceTask when the export continues.
                                                new GetExportSalesforceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, target);
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(mActivity, R.string.Tip_PleaseSetupSalesforceAccount, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Click on "MSExchange icon" to upload contact to Exchange.
        // Show account info if synced with Exchange.
        String contactType = AppPreferenceManager.getInstance().getUserContactType(mActivity);
        // Appends the type label in parentheses for the three known contact types; any other value
        // leaves the plain title. The switch needs a non-null type, since a switch on a null
        // String throws.
        String title = getString(R.string.Com_CompanyAddressBook);
        switch (contactType) {
            case "EXCHANGE":
                title += "(" + getString(R.string.Com_MSExchange_Type) + ")";
                break;
            case "QCONTACTZ":
                title += "(" + getString(R.string.Com_QContactZ_Type) + ")";
                break;
            case "OFFICE365":
                title += "(" + getString(R.string.Com_MSOffice365_Type) + ")";
                break;
        }
        mTextNameTitle.setText(title);

        // Like crmAccount, the contact account is read once here and captured by the click handler
        // below.
        final String ContactAccount = AppPreferenceManager.getInstance().getUserContactAccount(mActivity);
        mTextNameMSExchange.setText(StringUtil.filterNull(ContactAccount));

        LinearLayout linearLayout_MSExchangeContacts = view.findViewById(R.id.linearLayout_MSExchangeContacts);
        linearLayout_MSExchangeContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same pending-upload check as the Salesforce row. When a match is found,
                // the toast names the current contact type, and a type outside the three cases
                // shows nothing.
                if (StringUtil.isValid(ContactAccount)) {
                    boolean isContainsExportID = false;
                    ArrayList<String> dataList = Sync.queryUnUploadContactIdList();
                    for (String strID : mExportedCardIDs) {
                        if (dataList.contains(strID)) {
                            isContainsExportID = true;
                            break;
                        }
                    }

                    if (isContainsExportID) {
                        switch (AppPreferenceManager.getInstance().getUserContactType(mActivity)) {
                            case "EXCHANGE":
                                Toast.makeText(mActivity, String.format(getString(R.string.Tip_PleaseSyncContactsBeforeExportToContact), getString(R.string.Com_MSExchange_Type)), Toast.LENGTH_SHORT).show();
                                break;
                            case "QCONTACTZ":
                                Toast.makeText(mActivity, String.format(getString(R.string.Tip_PleaseSyncContactsBeforeExportToContact), getString(R.string.Com_QContactZ_Type)), Toast.LENGTH_SHORT).show();
                                break;
                            case "OFFICE365":
                                Toast.makeText(mActivity, String.format(getString(R.string.Tip_PleaseSyncContactsBeforeExportToContact), getString(R.string.Com_MSOffice365_Type)), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } else {
                        if (NetworkUtil.isConnected(mActivity)) {
                            // This row sets mClickedPosition only after every check has passed,
                            // just before ExportContactTask starts.
                            ExportActivity.mClickedPosition = 6;
                            new ExportContactTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // No account stored: the toast names the contact type, or uses an empty label
                    // when the type is not one of the three known ones.
                    String contactType = AppPreferenceManager.getInstance().getUserContactType(mActivity);
                    switch (contactType) {
                        case "EXCHANGE":
                            Toast.makeText(mActivity, String.format(getString(R.string.Tip_PleaseSetupContactAccount), getString(R.string.Com_MSExchange_Type)), Toast.LENGTH_SHORT).show();
                            break;
                        case "QCONTACTZ":
                            Toast.makeText(mActivity, String.format(getString(R.string.Tip_PleaseSetupContactAccount), getString(R.string.Com_QContactZ_Type)), Toast.LENGTH_SHORT).show();
                            break;
                        case "OFFICE365":
                            Toast.makeText(mActivity, String.format(getString(R.string.Tip_PleaseSetupContactAccount), getString(R.string.Com_MSOffice365_Type)), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(mActivity, String.format(getString(R.string.Tip_PleaseSetupContactAccount), ""), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        });

        return view;
    }

    /**
     * Performs a ShareFragment push that a cloud info task could not commit because the state was
     * already saved. The flag is cleared first, so it is performed only once.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mIsShareFragmentPending) {
            mIsShareFragmentPending = false;
            getActivity().getSupportFragmentManager().beginTransaction().
                    add(R.id.frameLayout_ExportFragment, ShareFragment.newInstance(mExportedCardIDs, 1)).
                    addToBackStack(null).
                    commit();
        }
    }

    private boolean isFragmentAlive() {
        // All five conditions must hold: host captured and not finishing, fragment added, not
        // being removed and not detached. Tasks check this before showing or dismissing dialogs,
        // and the cloud tasks check it before pushing a fragment.
        return (mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached());
    }

    /**
     * Builds the free-space label from total minus used space, e.g. total 2,000,000 and used
     * 500,000 pass 1,500,000 to getFileSizeString. Provider 4 gets an empty string instead of a
     * figure.
     */
    private String getCloudSpaceString(CloudInfo info) {
        String text = "";

        if (info.mServiceProvider == 4) {
        } else {
            text = mActivity.getResources().getString(R.string.Stor_CloudStorageAvailable) + " "
                    + FileManager.getFileSizeString(info.mTotalSpace - info.mUsedSpace);
        }

        return text;
    }

    /**
     * Exports the card IDs to the company address book server. doInBackground refreshes the login,
     * sends the IDs in one request and waits until a callback stores the result. onPostExecute
     * turns that code into a toast and finishes the host activity whatever the result.
     */
    public class ExportContactTask extends AsyncTask<String, Integer, Integer> {
        private ProgressDialog mProgressDialog = null;
        /**
         * Volatile because a Retrofit callback clears it while doInBackground polls it on the pool
         * thread; without volatile the loop might never see the change.
         */
        private volatile boolean mIsWaitingResponse = false;
        /**
         * Holds the latest code. 0 or above means success; negative values come from
         * refreshTokenOrLoginInApp, the literal mappings below, or ErrorCodeUtil.
         */
        private int mReturnCode = -1;

        public ExportContactTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner appears only while the fragment is alive. Otherwise mProgressDialog
            // stays null, and onPostExecute skips the dismissal.
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                // The keep-screen-on flag is set on the dialog's own window, so it lasts only
                // while the spinner is showing.
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // A negative result from the token refresh is returned as is, and the export request
            // is never sent.
            mReturnCode = RestManager.refreshTokenOrLoginInApp(mActivity);
            if (mReturnCode >= 0) {
                // Preset to the generic failure code; either callback then replaces it with the
                // real outcome.
                mReturnCode = -2;
                String userToken = AppPreferenceManager.getInstance().getUserToken(mActivity);
                // The flag is raised before enqueue so that a callback arriving at once cannot be
                // missed by the wait loop.
                mIsWaitingResponse = true;
                StringListRequestVo vo = new StringListRequestVo();
                vo.list = mExportedCardIDs;
                RestClient.getApiContact()
                        .export_contacts_to_contact_server(userToken, vo)
                        .enqueue(new Callback<MessageResponseResult>() {
                            @Override
                            public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                String msg;
                                // The log line is built two ways because the body is null for an
                                // error response: the error body is logged and its error code
                                // shows as null.
                                if (response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                    msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                                } else {
                                    String message =  response.body().message;
                                    msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                                }
                                Log.i("AppLog", msg);

                                // The body's errorCode decides the result: 200 becomes 0, 401
                                // becomes -3, 469 becomes -27 and 485 becomes -96 (those three
                                // also restart the app), 460 becomes -204, and anything else goes
                                // through ErrorCodeUtil. A missing body or an unsuccessful HTTP
                                // status becomes -2.
                                if (response.isSuccessful() && response.body() != null) {
                                    if (response.body().errorCode == 200) {
                                        mReturnCode = 0;
                                    } else if (response.body().errorCode == 401) {
                                        mReturnCode = -3;
                                        // restartApp is called from inside the callback, and the
                                        // flag below is still cleared afterwards, so the
                                        // background thread is not left waiting.
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == 469) {
                                        mReturnCode = -27;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == 485) {
                                        mReturnCode = -96;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == 460) {
                                        mReturnCode = -204;
                                    } else {
                                        mReturnCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                    }
                                } else {
                                    mReturnCode = -2;
                                }
                                mIsWaitingResponse = false;
                            }

                            /**
                             * Called when a request to the server couldn't be executed or when a exception
                             * occurred during the creation of the request or processing the response.
                             */
                            @Override
                            public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                                String message = t.getMessage();
                                Log.i("AppLog", String.format(Locale.US, "onFailure: [%s] [%s]", t, message));

                                String errorMessage = t.toString();
                                // t.toString() includes the exception class name, so a
                                // java.net.SocketTimeoutException contains "Timeout" and maps to
                                // -7. Every other failure maps to -2.
                                if (StringUtil.isValid(errorMessage) && errorMessage.contains("Timeout")) {
                                    mReturnCode = -7;
                                } else {
                                    mReturnCode = -2;
                                }
                                mIsWaitingResponse = false;
                            }
                        });

                // Turns the asynchronous call into a blocking result by polling every millisecond.
                // It ends only when one of the callbacks clears the flag.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            }
            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {
            // Dismissed only while it is showing and the fragment is alive, so a dialog from a
            // finishing activity is left as it is.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                if (isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            }
            if (returnCode >= 0) {
                Toast.makeText(mActivity, R.string.Tip_ExportFinished, Toast.LENGTH_SHORT).show();
            } else {
                String contactType = AppPreferenceManager.getInstance().getUserContactType(mActivity);
                // -204 (server code 460) shows a message naming the contact type and the account's
                // stored export mode. Combinations without a case, such as QCONTACTZ under
                // AUTO_SYNC_CONTACT or any other mode, show no toast.
                switch (returnCode) {
                    case -204:
                        AppPreferenceManager.getInstance().getUserContactAccount(mActivity);
                        String contactExportMode = AppPreferenceManager.getInstance().getUserContactExportMode(mActivity);
                        switch (contactExportMode) {
                            case "AUTO_SYNC_CONTACT":
                                switch (contactType) {
                                    case "EXCHANGE":
                                        Toast.makeText(mActivity, getString(R.string.Tip_YouHaveSetContactExportMode, getString(R.string.Com_MSExchange_Type), getString(R.string.Menu_Auto_sync_to_contacts)), Toast.LENGTH_SHORT).show();
                                        break;
                                    case "OFFICE365":
                                        Toast.makeText(mActivity, getString(R.string.Tip_YouHaveSetContactExportMode, getString(R.string.Com_MSOffice365_Type), getString(R.string.Menu_Auto_sync_to_contacts)), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                                break;
                            case "AUTO_EXPORT":
                                switch (contactType) {
                                    case "EXCHANGE":
                                        Toast.makeText(mActivity, getString(R.string.Tip_YouHaveSetContactExportMode, getString(R.string.Com_MSExchange_Type), getString(R.string.Menu_Export_auto)), Toast.LENGTH_SHORT).show();
                                        break;
                                    case "QCONTACTZ":
                                        Toast.makeText(mActivity, getString(R.string.Tip_YouHaveSetContactExportMode_QContactz, getString(R.string.Com_QContactZ_Type), getString(R.string.Menu_Export_auto)), Toast.LENGTH_SHORT).show();
                                        break;
                                    case "OFFICE365":
                                        Toast.makeText(mActivity, getString(R.string.Tip_YouHaveSetContactExportMode, getString(R.string.Com_MSOffice365_Type), getString(R.string.Menu_Export_auto)), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                                break;
                        }
                        break;
                    // This file never assigns -205 itself; it can arrive only from
                    // refreshTokenOrLoginInApp or ErrorCodeUtil. It gets the same setup-account
                    // toast as the row handler, with an empty label for unknown types.
                    case -205:
                        switch (contactType) {
                            case "EXCHANGE":
                                Toast.makeText(mActivity, String.format(getString(R.string.Tip_PleaseSetupContactAccount), getString(R.string.Com_MSExchange_Type)), Toast.LENGTH_SHORT).show();
                                break;
                            case "QCONTACTZ":
                                Toast.makeText(mActivity, String.format(getString(R.string.Tip_PleaseSetupContactAccount), getString(R.string.Com_QContactZ_Type)), Toast.LENGTH_SHORT).show();
                                break;
                            case "OFFICE365":
                                Toast.makeText(mActivity, String.format(getString(R.string.Tip_PleaseSetupContactAccount), getString(R.string.Com_MSOffice365_Type)), Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(mActivity, String.format(getString(R.string.Tip_PleaseSetupContactAccount), ""), Toast.LENGTH_SHORT).show();
                                break;
                        }
                        break;
                    // Any other negative code is turned into text by ErrorCodeUtil, e.g. -7 from a
                    // timeout or -2 from a failed request.
                    default:
                        String errorMessage = ErrorCodeUtil.queryErrorMessage(mActivity, returnCode);
                        Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            // The host closes after any outcome, so the user returns to the previous screen once
            // the toast is shown.
            mActivity.finish();
            super.onPostExecute(returnCode);
        }
    }

    /**
     * Second stage of the Salesforce export. It fetches the CRM settings again, stores the account
     * found there, and sends the IDs to Salesforce for the target passed in params[0], then
     * reports the result and finishes the host activity.
     */
    public class ExportSalesforceTask extends AsyncTask<String, Integer, Integer> {
        ProgressDialog mProgressDialog = null;
        volatile boolean mIsWaitingResponse = false;
        int mReturnCode = -1;
        String mUserCRMAccount = "";

        public ExportSalesforceTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // After a successful token refresh, the code is reset to -1. A 200 response whose data
            // is null leaves it at -1, and that counts as a failure further on.
            mReturnCode = RestManager.refreshTokenOrLoginInApp(mActivity);
            if (mReturnCode >= 0) {
                mReturnCode = -1;
                String userToken = AppPreferenceManager.getInstance().getUserToken(mActivity);
                mIsWaitingResponse = true;
                RestClient.getApiAccountNormalSetting().get_CRM_settings(userToken).enqueue(new Callback<CRMSettingsResponseResult>() {
                    @Override
                    public void onResponse(Call<CRMSettingsResponseResult> call, Response<CRMSettingsResponseResult> response) {
                        String msg;
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                        } else {
                            String message = response.body().message;
                            msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                        }
                        Log.i("AppLog", msg);

                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().errorCode == 200) {
                                CRMSettingsResponseResult result = response.body();
                                if (result != null && result.data != null) {
                                    mUserCRMAccount = result.data.userCRMAccount;
                                    Log.i("AppLog", "mUserCRMAccount = " + mUserCRMAccount);
                                    mReturnCode = 0;

                                    // The assignment option is saved only when the server sends
                                    // one, so an empty option leaves the previously stored mode in
                                    // place.
                                    if (StringUtil.isValid(result.data.companyAssignmentOption)) {
                                        AppPreferenceManager.getInstance().setSFCRMAssignMode(mActivity, result.data.companyAssignmentOption);
                                    }
                                }
                            } else if (response.body().errorCode == 401) {
                                mReturnCode = -3;
                                MainActivity.restartApp(mActivity);
                            } else if (response.body().errorCode == 485) {
                                mReturnCode = -96;
                                MainActivity.restartApp(mActivity);
                            } else if (response.body().errorCode == 469) {
                                mReturnCode = -27;
                                MainActivity.restartApp(mActivity);
                            } else if (response.body().errorCode == 404) {
                                // No Salesforce account data.
                                mReturnCode = -202;
                                // Server 404 gives -202 and clears the stored CRM account, so the
                                // row shows the setup prompt the next time it is clicked.
                                Log.i("AppLog", "Clean UserCRMAccount.");
                                AppPreferenceManager.getInstance().setUserCRMAccount(mActivity, "");
                            } else {
                                mReturnCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                            }
                        } else {
                            mReturnCode = -2;
                        }
                        mIsWaitingResponse = false;
                    }

                    /**
                     * Called when a request to the server couldn't be executed or when a exception
                     * occurred during the creation of the request or processing the response.
                     */
                    @Override
                    public void onFailure(Call<CRMSettingsResponseResult> call, Throwable t) {
                        String message = t.getMessage();
                        Log.i("AppLog", String.format(Locale.US, "onFailure: [%s] [%s]", t, message));

                        String errorMessage = t.toString();
                        if (StringUtil.isValid(errorMessage) && errorMessage.contains("Timeout")) {
                            mReturnCode = -7;
                        } else {
                            mReturnCode = -2;
                        }
                        mIsWaitingResponse = false;
                    }
                });

                // Same one-millisecond polling as the other tasks. The export request below is
                // sent only after the settings answer has arrived.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }

                // The stored account is replaced with whatever the server returned (null becomes
                // filtered through filterNull), before deciding whether to export.
                if (mReturnCode >= 0) {
                    String account2 = StringUtil.filterNull(mUserCRMAccount);
                    AppPreferenceManager.getInstance().setUserCRMAccount(mActivity, account2);
                    // The export runs only when the server still reports an account. An empty
                    // account takes the else branch: -202 and a cleared preference, the same as a
                    // 404.
                    if (StringUtil.isValid(mUserCRMAccount)) {
                        mReturnCode = -2;
                        mIsWaitingResponse = true;
                        StringListRequestVo vo = new StringListRequestVo();
                        vo.list = mExportedCardIDs;
                        // params[0] is the target chosen in the dialog ("SALESFORCE_CONTACT" or
                        // "SALESFORCE_LEAD"); the fourth argument is always null from this path.
                        RestClient.getApiContact()
                                .export_contacts_to_salesforce(userToken, vo, params[0], null)
                                .enqueue(new Callback<MessageResponseResult>() {
                                    @Override
                                    public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                        String msg;
                                        if (response.body() == null) {
                                            RestManager.logResponseBody(response.errorBody());
                                            msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                                        } else {
                                            String message =  response.body().message;
                                            msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                                        }
                                        Log.i("AppLog", msg);

                                        // Same mapping as the address book export, except that
                                        // server code 460 becomes -201 here instead of -204.
                                        if (response.isSuccessful() && response.body() != null) {
                                            if (response.body().errorCode == 200) {
                                                mReturnCode = 0;
                                            } else if (response.body().errorCode == 401) {
                                                mReturnCode = -3;
                                                MainActivity.restartApp(mActivity);
                                            } else if (response.body().errorCode == 485) {
                                                mReturnCode = -96;
                                                MainActivity.restartApp(mActivity);
                                            } else if (response.body().errorCode == 469) {
                                                mReturnCode = -27;
                                                MainActivity.restartApp(mActivity);
                                            } else if (response.body().errorCode == 460) {
                                                mReturnCode = -201;
                                            } else {
                                                mReturnCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                            }
                                        } else {
                                            mReturnCode = -2;
                                        }
                                        mIsWaitingResponse = false;
                                    }

                                    /**
                                     * Called when a request to the server couldn't be executed or when a exception
                                     * occurred during the creation of the request or processing the response.
                                     */
                                    @Override
                                    public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                                        String message = t.getMessage();
                                        Log.i("AppLog", String.format(Locale.US, "onFailure: [%s] [%s]", t, message));

                                        String errorMessage = t.toString();
                                        if (StringUtil.isValid(errorMessage) && errorMessage.contains("Timeout")) {
                                            mReturnCode = -7;
                                        } else {
                                            mReturnCode = -2;
                                        }
                                        mIsWaitingResponse = false;
                                    }
                                });

                        // Waits for the export callback the same way; its result replaces the 0
                        // left by the settings step.
                        while (mIsWaitingResponse) {
                            SystemClock.sleep(1);
                        }
                    } else {
                        // No Salesforce account data.
                        mReturnCode = -202;
                        Log.i("AppLog", "Clean UserCRMAccount.");
                        AppPreferenceManager.getInstance().setUserCRMAccount(mActivity, "");
                    }
                }
            }
            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                if (isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            }
            // -202 asks the user to set up a Salesforce account, -201 (server code 460) shows the
            // export-mode message, and other negatives use ErrorCodeUtil's text.
            if (returnCode >= 0) {
                Toast.makeText(mActivity, R.string.Tip_ExportFinished, Toast.LENGTH_SHORT).show();
            } else {
                switch (returnCode) {
                    case -202:
                        Toast.makeText(mActivity, R.string.Tip_PleaseSetupSalesforceAccount, Toast.LENGTH_SHORT).show();
                        break;
                    case -201:
                        Toast.makeText(mActivity, mActivity.getString(R.string.Tip_YouHaveSetSalesforceExportMode, mActivity.getString(R.string.Menu_Auto_sync_to_contacts)), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        String errorMessage = ErrorCodeUtil.queryErrorMessage(mActivity, returnCode);
                        Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            mActivity.finish();
            super.onPostExecute(returnCode);
        }
    }

    /**
     * First stage of the Salesforce export. It fetches the CRM settings to refresh the stored
     * assignment mode, then onPostExecute either opens the account picker screen or starts
     * ExportSalesforceTask with the same target.
     */
    public class GetExportSalesforceTask extends AsyncTask<String, Integer, Integer> {
        private ProgressDialog mProgressDialog = null;
        private volatile boolean mIsWaitingResponse = false;
        private String mUserCRMAccount = "";
        private int mReturnCode = -1;
        private String mTarget = "";

        public GetExportSalesforceTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The target is kept in a field because onPostExecute, which runs on the UI thread,
            // needs it to choose the next step.
            mTarget = params[0];
            mReturnCode = RestManager.refreshTokenOrLoginInApp(mActivity);
            // A failed token refresh skips the settings request, and its negative code reaches
            // onPostExecute unchanged.
            if (mReturnCode >= 0) {
                mReturnCode = -1;
                String userToken = AppPreferenceManager.getInstance().getUserToken(mActivity);
                mIsWaitingResponse = true;
                RestClient.getApiAccountNormalSetting().get_CRM_settings(userToken).enqueue(new Callback<CRMSettingsResponseResult>() {
                    @Override
                    public void onResponse(Call<CRMSettingsResponseResult> call, Response<CRMSettingsResponseResult> response) {
                        String msg;
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            msg = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                        } else {
                            String message = response.body().message;
                            msg = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                        }
                        Log.i("AppLog", msg);

                        // The result mapping matches ExportSalesforceTask's settings step: 200
                        // with data gives 0 and saves the assignment mode, 404 gives -202 and
                        // clears the account, and the login codes restart the app.
                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().errorCode == 200) {
                                CRMSettingsResponseResult result = response.body();
                                if (result != null && result.data != null) {
                                    mUserCRMAccount = result.data.userCRMAccount;
                                    Log.i("AppLog", "mUserCRMAccount = " + mUserCRMAccount);
                                    mReturnCode = 0;

                                    if (StringUtil.isValid(result.data.companyAssignmentOption)) {
                                        AppPreferenceManager.getInstance().setSFCRMAssignMode(mActivity, result.data.companyAssignmentOption);
                                    }
                                }
                            } else if (response.body().errorCode == 401) {
                                mReturnCode = -3;
                                MainActivity.restartApp(mActivity);
                            } else if (response.body().errorCode == 485) {
                                mReturnCode = -96;
                                MainActivity.restartApp(mActivity);
                            } else if (response.body().errorCode == 469) {
                                mReturnCode = -27;
                                MainActivity.restartApp(mActivity);
                            } else if (response.body().errorCode == 404) {
                                // No Salesforce account data.
                                mReturnCode = -202;
                                Log.i("AppLog", "Clean UserCRMAccount.");
                                AppPreferenceManager.getInstance().setUserCRMAccount(mActivity, "");
                            } else {
                                mReturnCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                            }
                        } else {
                            mReturnCode = -2;
                        }
                        mIsWaitingResponse = false;
                    }

                    /**
                     * Called when a request to the server couldn't be executed or when a exception
                     * occurred during the creation of the request or processing the response.
                     */
                    @Override
                    public void onFailure(Call<CRMSettingsResponseResult> call, Throwable t) {
                        String message = t.getMessage();
                        Log.i("AppLog", String.format(Locale.US, "onFailure: [%s] [%s]", t, message));

                        String errorMessage = t.toString();
                        if (StringUtil.isValid(errorMessage) && errorMessage.contains("Timeout")) {
                            mReturnCode = -7;
                        } else {
                            mReturnCode = -2;
                        }
                        mIsWaitingResponse = false;
                    }
                });

                // Blocks until the settings callback clears the flag, so onPostExecute sees the
                // final code and an assignment mode that has already been saved.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            }
            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {
            // Wrapped in try because dismissing can throw once the window is gone; the exception
            // is printed and the result is still handled.
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    if (isFragmentAlive()) {
                        mProgressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (returnCode >= 0) {
                String assignMode = AppPreferenceManager.getInstance().getSFCRMAssignMode(mActivity);
                // Only the contact target combined with a stored mode equal to "MANUAL" (ignoring
                // case) opens SalesforceSelectAccountActivity. For example "SALESFORCE_LEAD" with
                // "manual" still goes to the direct export.
                if (mTarget.compareToIgnoreCase("SALESFORCE_CONTACT") == 0
                        && StringUtil.isValid(assignMode)
                        && assignMode.compareToIgnoreCase("MANUAL") == 0) {
                    Intent assignActivity = new Intent(mActivity, SalesforceSelectAccountActivity.class);
                    mActivity.startActivity(assignActivity);
                    mActivity.finish();
                } else {
                    // Records position 5 and starts the second stage with the same target. That
                    // task shows its own spinner and does its own refresh and settings fetch.
                    ExportActivity.mClickedPosition = 5;
                    new ExportSalesforceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mTarget);
                }
            } else {
                // Failure codes get the same toasts as in ExportSalesforceTask, so an account
                // cleared by a 404 shows the setup prompt.
                switch (returnCode) {
                    case -202:
                        Toast.makeText(mActivity, R.string.Tip_PleaseSetupSalesforceAccount, Toast.LENGTH_SHORT).show();
                        break;
                    case -201:
                        Toast.makeText(mActivity, mActivity.getString(R.string.Tip_YouHaveSetSalesforceExportMode, mActivity.getString(R.string.Menu_Auto_sync_to_contacts)), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        String errorMessage = ErrorCodeUtil.queryErrorMessage(mActivity, returnCode);
                        Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            // The host activity is finished at the end of every path, including right after the
            // second stage has been started or the picker screen opened.
            mActivity.finish();
            super.onPostExecute(returnCode);
        }
    }

    /**
     * Fetches account information for provider 6, stores its display name, and on success pushes
     * ShareFragment in mode 1. On failure it shows the login-failed toast and leaves the host
     * open.
     */
    public class DropboxInfoTask extends AsyncTask<Void, Integer, Integer> {
        ProgressDialog mProgressDialog = null;
        int mReturnCode = -1;
        /**
         * Takes getDriveInfo's return value. When that is false, nothing is awaited and the wait
         * loop exits at once with the current code.
         */
        boolean mIsGettingDriveInfo = false;

        public DropboxInfoTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            CloudStorageManager.setServiceProvider(6);
            // When the provider reports no login, no request is made and mReturnCode stays -1,
            // which leads to the login-failed toast.
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                mIsGettingDriveInfo = CloudStorageManager.getInstance().getDriveInfo(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int mode, int return_code, String message, Object obj) {
                        // The provider's code is copied directly: 0 stores the display name from
                        // the returned CloudInfo, and any other value leaves the stored name
                        // unchanged.
                        mReturnCode = return_code;
                        if (mReturnCode == 0) {
                            CloudInfo info = (CloudInfo) obj;
                            String name = info.mDisplayName;
                            AppPreferenceManager.getInstance().setUsernameDropbox(mActivity, name);
                        }
                        mIsGettingDriveInfo = false;
                    }

                    @Override
                    public void onProgress(int mode, long total, long current) {

                    }
                });
            }
            // Polls every 10 ms until the listener clears the flag.
            while (mIsGettingDriveInfo) {
                SystemClock.sleep(10);
            }
            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    if (isFragmentAlive()) {
                        mProgressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mReturnCode == 0) {
                // The label is read back from preferences, which now hold the name just fetched,
                // and the logout button is shown.
                mTextNameDropbox.setText(AppPreferenceManager.getInstance().getUsernameDropbox(mActivity));
                mButtonLogoutDropbox.setVisibility(View.VISIBLE);
                // On success it continues to the same ShareFragment (mode 1) that the device
                // storage row opens, placed on the back stack. A detached fragment opens nothing;
                // once the state is saved a commit throws, so onResume opens it instead.
                if (isStateSaved()) {
                    mIsShareFragmentPending = true;
                } else if (isFragmentAlive()) {
                    getActivity().getSupportFragmentManager().beginTransaction().
                            add(R.id.frameLayout_ExportFragment, ShareFragment.newInstance(mExportedCardIDs, 1)).
                            addToBackStack(null).
                            commit();
                }
            } else {
                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(returnCode);
        }
    }

    public class GoogleDriveInfoTask extends AsyncTask<Void, Integer, Integer> {
        ProgressDialog mProgressDialog = null;
        int mReturnCode = -1;
        boolean mIsGettingDriveInfo = false;

        public GoogleDriveInfoTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            CloudStorageManager.setServiceProvider(3);
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                // Same pattern as DropboxInfoTask: the result of getDriveInfo decides whether to
                // wait, and a successful return stores the display name under the GoogleDrive
                // preference.
                mIsGettingDriveInfo = CloudStorageManager.getInstance().getDriveInfo(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int mode, int return_code, String message, Object obj) {
                        mReturnCode = return_code;
                        if (mReturnCode == 0) {
                            CloudInfo info = (CloudInfo) obj;
                            String name = info.mDisplayName;
                            AppPreferenceManager.getInstance().setUsernameGoogleDrive(mActivity, name);
                        }
                        mIsGettingDriveInfo = false;
                    }

                    @Override
                    public void onProgress(int mode, long total, long current) {

                    }
                });
            }
            while (mIsGettingDriveInfo) {
                SystemClock.sleep(10);
            }
            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    if (isFragmentAlive()) {
                        mProgressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On success the row shows the new name and its logout button, then continues to the
            // share page the same way the Dropbox task does.
            if (mReturnCode == 0) {
                mTextNameGoogleDrive.setText(AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity));
                mButtonLogoutGoogleDrive.setVisibility(View.VISIBLE);
                // The pending flag is consumed only by onResume, so a push deferred here happens
                // once, the next time the fragment resumes.
                if (isStateSaved()) {
                    mIsShareFragmentPending = true;
                } else if (isFragmentAlive()) {
                    getActivity().getSupportFragmentManager().beginTransaction().
                            add(R.id.frameLayout_ExportFragment, ShareFragment.newInstance(mExportedCardIDs, 1)).
                            addToBackStack(null).
                            commit();
                }
            } else {
                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(returnCode);
        }
    }

    public class HuaweiDbankInfoTask extends AsyncTask<Void, Integer, Integer> {
        ProgressDialog mProgressDialog = null;
        int mReturnCode = -1;
        boolean mIsGettingDriveInfo = false;

        public HuaweiDbankInfoTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Same flow for provider 4, storing the display name under the HuaweiDbank preference.
            CloudStorageManager.setServiceProvider(4);
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                mIsGettingDriveInfo = CloudStorageManager.getInstance().getDriveInfo(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int mode, int return_code, String message, Object obj) {
                        mReturnCode = return_code;
                        if (mReturnCode == 0) {
                            CloudInfo info = (CloudInfo) obj;
                            String name = info.mDisplayName;
                            AppPreferenceManager.getInstance().setUsernameHuaweiDbank(mActivity, name);
                        }
                        mIsGettingDriveInfo = false;
                    }

                    @Override
                    public void onProgress(int mode, long total, long current) {

                    }
                });
            }
            while (mIsGettingDriveInfo) {
                SystemClock.sleep(10);
            }
            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    if (isFragmentAlive()) {
                        mProgressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Success updates the hidden section's views and opens the share page; failure shows
            // the login-failed toast, just as for the other providers.
            if (mReturnCode == 0) {
                mTextNameHuaweiDbank.setText(AppPreferenceManager.getInstance().getUsernameHuaweiDbank(mActivity));
                mButtonLogoutHuaweiDbank.setVisibility(View.VISIBLE);
                if (isStateSaved()) {
                    mIsShareFragmentPending = true;
                } else if (isFragmentAlive()) {
                    getActivity().getSupportFragmentManager().beginTransaction().
                            add(R.id.frameLayout_ExportFragment, ShareFragment.newInstance(mExportedCardIDs, 1)).
                            addToBackStack(null).
                            commit();
                }
            } else {
                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(returnCode);
        }
    }

    /**
     * Writes the selected cards into the phone's contacts through Contact_IO, keeping the screen
     * on for the whole run, then reports the result and finishes the host activity.
     */
    public class ExportContactsTask extends AsyncTask<Void, Integer, Integer> {
        private ProgressDialog mProgressDialog = null;

        public ExportContactsTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Here the flag goes on the activity's window, not on the dialog's, so it lasts until
            // onPostExecute clears it even if the spinner is never shown.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Copies the IDs into a new list, so exportContact does not get the shared static
            // list.
            ArrayList<String> list = new ArrayList<>();
            for (String id : mExportedCardIDs) {
                list.add(id);
            }
            // The account and group picked in the dialog are not arguments here; the child click
            // wrote them to AppPreferenceManager just before this task started.
            return Contact_IO.exportContact(mActivity, list, null, true);
        }

        @Override
        protected void onPostExecute(Integer returnCode) {
            // Clears the keep-screen-on flag first, before anything below that might throw.
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    if (isFragmentAlive()) {
                        mProgressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 0 or above reports success, -2 shows its own message, and any other negative value
            // shows the generic export failure toast.
            if (returnCode >= 0) {
                Toast.makeText(mActivity, R.string.Tip_ExportFinished, Toast.LENGTH_SHORT).show();
            } else if (returnCode == -2) {
                Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, R.string.Tip_ExportFailed, Toast.LENGTH_SHORT).show();
            }
            // The host is finished after any result, as with the server export tasks.
            mActivity.finish();
            super.onPostExecute(returnCode);
        }
    }
}
