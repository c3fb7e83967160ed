/*
 * Builds the import source screen: a back row, a phone contacts row gated by a READ_CONTACTS
 * permission check, a local storage row, and three cloud storage rows, each with login, logout and
 * a displayed account name. Picking a source runs an AsyncTask that fills static lists on
 * ImportActivity, calls ImportActivity.mImportAdapter.putItems() and pushes ImportSelectorFragment
 * onto frameLayout_ImportFragment. Cloud rows go through login, then a drive-info task, then
 * ListFilesTask. CloudStorageManager is a singleton switched by a global provider id, so each step
 * sets that id before using it, and ListFilesTask reads whichever id was set last. Results that
 * arrive while the fragment is paused are deferred through mIsPause and mIsUpdate until onResume.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.activities.ImportContactMain;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.bcr.worldcard.utilities.VersionUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudInfo;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.permissionsmanager.PermissionMain;
import com.zenvetia.permissionsmanager.PermissionsPref;
import com.zenvetia.permissionsmanager.PermissionsResult;

import java.io.File;
import java.util.ArrayList;

/**
 * The five inner AsyncTasks are non-static, so they reach mActivity, the row views and the pause
 * flags directly. Their results go into static fields of ImportActivity, not into this fragment.
 */
public class ImportFragment extends Fragment {
    private static final String TAG = "ImportFragment";

    /**
     * Request code passed to the host activity's startActivityForResult when launching
     * BackupRestoreActivity in another package, so that result is delivered to the activity rather
     * than to this fragment's onActivityResult.
     */
    public static final int WCM_IMPORT_REQUEST_CODE = 9803;
    /**
     * Request code for PermissionMain, which is started through the fragment's own
     * startActivityForResult, so the answer comes back to onActivityResult below.
     */
    public static final int PERMISSIONS_MANAGER_REQUEST_CODE = 9802;

    /**
     * Captured in onAttach and read by click handlers, cloud callbacks and background threads;
     * isFragmentAlive checks it for null and finishing before any dialog is touched.
     */
    private Activity mActivity;

    /**
     * True between onPause and onResume; tasks check it in onPostExecute to decide whether a
     * fragment transaction may run now.
     */
    private boolean mIsPause = false;
    /**
     * Set when a task finished while paused; onResume clears it and adds ImportSelectorFragment
     * then, so each deferred result shows the selector once.
     */
    private boolean mIsUpdate = false;

    private TextView mTextNameDropbox, mTextNameGoogleDrive, mTextNameHuaweiDbank;
    private Button mButtonLogoutDropbox, mButtonLogoutGoogleDrive, mButtonLogoutHuaweiDbank;

    /**
     * Candidate apps for the app contacts row. Exactly one entry takes the direct launch path; any
     * other size, including a null list, goes to AppImportDialogFragment.
     */
    private ArrayList<ApplicationInfo> mPackageNames;

    public synchronized static ImportFragment newInstance() {
        return new ImportFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_import, container, false);

        mTextNameDropbox = view.findViewById(R.id.textView_SecondaryText_Dropbox);
        mButtonLogoutDropbox = view.findViewById(R.id.textView_ActionButton_Dropbox);
        mTextNameGoogleDrive = view.findViewById(R.id.textView_SecondaryText_GoogleDrive);
        mButtonLogoutGoogleDrive = view.findViewById(R.id.textView_ActionButton_GoogleDrive);
        mTextNameHuaweiDbank = view.findViewById(R.id.textView_SecondaryText_HuaweiDbank);
        mButtonLogoutHuaweiDbank = view.findViewById(R.id.textView_ActionButton_HuaweiDbank);

        FrameLayout layout = view.findViewById(R.id.frameLayout_BackButton);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing from the back row reports RESULT_CANCELED to whichever activity started
                // the host.
                mActivity.setResult(Activity.RESULT_CANCELED);
                mActivity.finish();
            }
        });

        LinearLayout layout2 = view.findViewById(R.id.linearLayout_AppContacts);
        layout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mPackageNames != null && mPackageNames.size() == 1){
                    String packageName = mPackageNames.get(0).packageName;
                    // When the version check fails, nothing is launched: the store page for that
                    // package is opened and an upgrade toast is shown instead.
                    if (VersionUtil.isPackageValidVersion(getActivity(), packageName)){
                        Intent intent = new Intent();
                        // Targets the activity by explicit component in the other package, adds
                        // WCC_IMPORT=true, and stores the package name in the static
                        // ImportActivity.mWcmPackageName before launching with
                        // WCM_IMPORT_REQUEST_CODE.
                        intent.setComponent(new ComponentName(packageName, "com.zenvetia.bcr.worldcard.activities.BackupRestoreActivity"));
                        intent.putExtra("WCC_IMPORT", true);
                        ImportActivity.mWcmPackageName = packageName;
                        getActivity().startActivityForResult(intent, WCM_IMPORT_REQUEST_CODE);
                    }else {
                        // Jump to Google Play
                        String uriString = "https://play.google.com/store/apps/details?id=" + packageName;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(uriString));
                        startActivity(intent);
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.Com_Upgrade_App), Toast.LENGTH_LONG).show();
                    }
                }else {
                    // Zero apps, several apps or a null list lets the user choose in a dialog,
                    // shown on the platform fragment manager rather than the support one.
                    AppImportDialogFragment appImportDialogFragment = new AppImportDialogFragment();
                    appImportDialogFragment.setAppList(getActivity(), mPackageNames, false);
                    appImportDialogFragment.show(getActivity().getFragmentManager(), "app_import_dialog");
                }
            }
        });
        // Hide the app contacts import entry
        layout2.setVisibility(View.GONE);

        LinearLayout layout3 = view.findViewById(R.id.linearLayout_PhoneContacts);
        layout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkPermissions both tests the permission and, on failure, launches the
                // permission flow. Only a true return starts ImportContactMain here; otherwise the
                // launch happens later in onActivityResult.
                boolean isAllDone = checkPermissions();
                if (isAllDone) {
                    ImportActivity.mClickedPosition = 0;
                    // Position 0 marks the phone contacts source. ImportContactMain is started on
                    // the activity with code 9020, so its result goes to the host activity, not to
                    // this fragment.
                    mActivity.startActivityForResult(new Intent(mActivity, ImportContactMain.class), 9020);
                }
            }
        });

        // Runs before the FileManager paths are read into the local storage texts below. The row
        // shows SDCARD_PATH and the free space measured on BACKUP_PATH, formatted by
        // FileManager.getFileSizeString.
        FileManager.initDir(mActivity);

        ((TextView)view.findViewById(R.id.textView_SecondaryText_LocalStorage)).setText(FileManager.SDCARD_PATH);
        ((TextView)view.findViewById(R.id.textView_TertiaryText_LocalStorage)).setText(mActivity.getResources().getString(R.string.Stor_CloudStorageAvailable)+
                " " + FileManager.getFileSizeString(FileUtil.getAvailableStorageSpace(FileManager.BACKUP_PATH)));
        LinearLayout layout4 = view.findViewById(R.id.linearLayout_LocalStorage);
        layout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 1 marks the local storage source; the task scans files off the main
                // thread and then shows the selector or a not-found toast.
                ImportActivity.mClickedPosition = 1;
                new LocalStorageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // The provider id is global state in CloudStorageManager, so it is set before each
        // isLoggedIn call. The same sequence repeats below with 3 and 4, leaving 4 selected when
        // the view is returned.
        CloudStorageManager.setServiceProvider(6);
        // When a session already exists, the logout button and the account name cached in
        // AppPreferenceManager by DropboxInfoTask are shown, without a network call.
        if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
            mButtonLogoutDropbox.setVisibility(View.VISIBLE);
            mTextNameDropbox.setText(AppPreferenceManager.getInstance().getUsernameDropbox(mActivity));
        } else {
            mButtonLogoutDropbox.setVisibility(View.GONE);
        }
        mButtonLogoutDropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-selects provider 6 because another row or task may have switched the global
                // provider since the view was created.
                CloudStorageManager.setServiceProvider(6);
                if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                    CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                        @Override
                        public void onReturn(int requestID, int result, String from, Object account) {
                            // onReturn clears the name and hides the button whatever result code
                            // the logout reports.
                            mTextNameDropbox.setText("");
                            mButtonLogoutDropbox.setVisibility(View.GONE);
                        }

                        @Override
                        public void onProgress(int requestID, long progress, long total) {

                        }
                    });
                }
            }
        });
        LinearLayout layout5 = view.findViewById(R.id.linearLayout_Dropbox);
        layout5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network is checked first; with no connection no position or provider is set
                // and only a toast appears.
                boolean connected = NetworkUtil.isConnected(mActivity);
                if (connected) {
                    // Position 2 for this row. The code then goes straight to DropboxInfoTask if a
                    // session exists, or through login first.
                    ImportActivity.mClickedPosition = 2;
                    CloudStorageManager.setServiceProvider(6);
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        new DropboxInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                            @Override
                            public void onReturn(int requestID, int result, String from, Object account) {
                                // Login outcomes: -2 returns without any message, 0 continues to
                                // DropboxInfoTask, and any other code shows the login failure
                                // toast.
                                if (result == -2)
                                    return;
                                else if (result == 0)
                                    new DropboxInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                else
                                    Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onProgress(int requestID, long progress, long total) {

                            }
                        });
                    }
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same status setup as the row above, for provider 3 with its own name text and logout
        // button.
        CloudStorageManager.setServiceProvider(3);
        if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
            mButtonLogoutGoogleDrive.setVisibility(View.VISIBLE);
            mTextNameGoogleDrive.setText(AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity));
        } else {
            mButtonLogoutGoogleDrive.setVisibility(View.GONE);
        }
        mButtonLogoutGoogleDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-selects provider 3 before the session check, since the global id may point at
                // another provider by now.
                CloudStorageManager.setServiceProvider(3);
                if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                    CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                        @Override
                        public void onReturn(int requestID, int result, String from, Object account) {
                            mTextNameGoogleDrive.setText("");
                            mButtonLogoutGoogleDrive.setVisibility(View.GONE);
                        }

                        @Override
                        public void onProgress(int requestID, long progress, long total) {

                        }
                    });
                }
            }
        });
        LinearLayout layout6 = view.findViewById(R.id.linearLayout_GoogleDrive);
        layout6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean connected = NetworkUtil.isConnected(mActivity);
                if (connected) {
                    // Position 3 for this row, then provider 3 is selected so that
                    // GoogleDriveInfoTask and the later ListFilesTask use it.
                    ImportActivity.mClickedPosition = 3;
                    CloudStorageManager.setServiceProvider(3);
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        new GoogleDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                            @Override
                            public void onReturn(int requestID, int result, String from, Object account) {
                                // Same outcome mapping as the other rows: -2 silent, 0 runs
                                // GoogleDriveInfoTask, anything else gives a login failure toast.
                                if (result == -2)
                                    return;
                                else if (result == 0)
                                    new GoogleDriveInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                else
                                    Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onProgress(int requestID, long progress, long total) {

                            }
                        });
                    }
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Status setup for provider 4. Because this runs last, provider 4 stays the global
        // selection after onCreateView returns.
        CloudStorageManager.setServiceProvider(4);
        if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
            mButtonLogoutHuaweiDbank.setVisibility(View.VISIBLE);
            mTextNameHuaweiDbank.setText(AppPreferenceManager.getInstance().getUsernameHuaweiDbank(mActivity));
        } else {
            mButtonLogoutHuaweiDbank.setVisibility(View.GONE);
        }
        mButtonLogoutHuaweiDbank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-selects provider 4 before checking and ending its session.
                CloudStorageManager.setServiceProvider(4);
                if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                    CloudStorageManager.getInstance().logout(mActivity, 0, new CloudListener() {
                        @Override
                        public void onReturn(int requestID, int result, String from, Object account) {
                            mTextNameHuaweiDbank.setText("");
                            mButtonLogoutHuaweiDbank.setVisibility(View.GONE);
                        }

                        @Override
                        public void onProgress(int requestID, long progress, long total) {

                        }
                    });
                }
            }
        });
        LinearLayout layout7 = view.findViewById(R.id.linearLayout_HuaweiDbank);
        layout7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean connected = NetworkUtil.isConnected(mActivity);
                if (connected) {
                    // Position 4 for this row; provider 4 also changes ListFilesTask's folder
                    // lookup to an empty parent name.
                    ImportActivity.mClickedPosition = 4;
                    CloudStorageManager.setServiceProvider(4);
                    if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                        new HuaweiDbankInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CloudStorageManager.getInstance().login(mActivity, mActivity, 0, new CloudListener() {
                            @Override
                            public void onReturn(int requestID, int result, String from, Object account) {
                                // -2 returns silently, 0 runs HuaweiDbankInfoTask, and any other
                                // code shows the login failure toast.
                                if (result == -2)
                                    return;
                                else if (result == 0)
                                    new HuaweiDbankInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                else
                                    Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onProgress(int requestID, long progress, long total) {

                            }
                        });
                    }
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Hide the Huawei DBank section
        LinearLayout layout8 = view.findViewById(R.id.linearLayout_HuaweiDbank_section);
        layout8.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPause = false;
        // Consumes a selector push that a task deferred while paused; the flag is cleared before
        // the transaction, so the push happens once.
        if (mIsUpdate) {
            mIsUpdate = false;
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_ImportFragment,
                    ImportSelectorFragment.newInstance()).addToBackStack(null).commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until onResume, finished tasks set mIsUpdate instead of committing a fragment
        // transaction.
        mIsPause = true;
    }

    private String getCloudSpaceString(CloudInfo cloudInfo) {
        // For provider 4 the result is an empty string. Otherwise free space is mTotalSpace minus
        // mUsedSpace: for example, 5000 total and 1200 used formats 3800 through
        // getFileSizeString, prefixed with the available-space label.
        if (cloudInfo.mServiceProvider == 4)
            return "";
        else
            return mActivity.getResources().getString(R.string.Stor_CloudStorageAvailable) +
                    " " + FileManager.getFileSizeString(cloudInfo.mTotalSpace - cloudInfo.mUsedSpace);
    }

    private boolean isFragmentAlive() {
        // True only while the host activity exists and is not finishing, and the fragment is
        // added, not being removed and not detached. Tasks gate both showing and dismissing their
        // progress dialogs on it.
        return mActivity != null && !mActivity.isFinishing() && this.isAdded() && !this.isRemoving() && !this.isDetached();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("ImportDebug", "ImportFragment onActivityResult requestCode="+requestCode);
        // Only the permission manager's answer is handled. Status 0 under
        // ActivityPermissionsResultStatus is required before the serialized PermissionsResult is
        // read.
        if (requestCode == PERMISSIONS_MANAGER_REQUEST_CODE) {
            if (data != null && data.getExtras().getInt("ActivityPermissionsResultStatus") == 0) {
                PermissionsResult result = (PermissionsResult) data.getSerializableExtra("PermissionsResultStatus");
                if (result != null) {
                    boolean isFinish = true;
                    // Every one of the first mRequestNumber grants must be true. For example, with
                    // one request and mIsGranted [true] the contacts import starts, while [false]
                    // does nothing further.
                    for (int i = 0; i < result.mRequestNumber; i++) {
                        if (!result.mIsGranted.get(i))
                            isFinish = false;
                    }
                    if (isFinish) {
                        // Same launch as the phone contacts click: position 0 and request code
                        // 9020 on the host activity.
                        ImportActivity.mClickedPosition = 0;
                        mActivity.startActivityForResult(new Intent(mActivity, ImportContactMain.class), 9020);
                    }
                }
            }
        }
    }

    /**
     * Description: Check whether the contacts permission is granted; if not, start the permissions manager.
     * @return ：
     * true if all permissions done
     * false if any permission needs to be done
     * */
    private boolean checkPermissions(){ //Check if contacts permissions granted
        ArrayList<String> permissionNamesForSystem = new ArrayList<>();
        ArrayList<String> permissionsReason = new ArrayList<>();
        ArrayList<String> permissionsDescription = new ArrayList<>();

        permissionNamesForSystem.add(Manifest.permission.READ_CONTACTS);
        // A null array from isPermissionsDone leaves isAllDone true, so the import proceeds as if
        // the permission were granted. Otherwise every entry must be true; for example, {false}
        // gives false.
        boolean[] isDone = PermissionMain.isPermissionsDone(getActivity(), permissionNamesForSystem);
        boolean isAllDone = true;
        if (isDone != null) {
            for (int i = 0; i < isDone.length ; i++) {
                Log.d("PermissionCheck", "isDone["+i+"]: "+isDone[i]);
                isAllDone &= isDone[i];
            }
        }
        if (!isAllDone) { // Launch the permissions manager
            // The reason and manual-grant description lists are index-aligned with
            // permissionNamesForSystem, one entry each.
            permissionsReason.add(getResources().getString(R.string.Com_permissions_read_contacts_reason));
            permissionsDescription.add(getResources().getString(R.string.Com_permissions_manual_read_contacts));
            Bundle bundle = new Bundle();
            // PermissionsPref bundles the three aligned lists, the flag true and two button label
            // resource ids; PermissionMain receives it serialized under PERMISSION_PREF.
            PermissionsPref pres = new PermissionsPref(permissionNamesForSystem, permissionsReason,permissionsDescription,
                    true,
                    R.string.Menu_password_button_change,
                    R.string.Menu_password_button_cancel);
            bundle.putSerializable("PERMISSION_PREF", pres);

            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(getActivity(), PermissionMain.class);
            // The fragment-level startActivityForResult routes the result to this fragment's
            // onActivityResult, where the import resumes if every permission was granted.
            startActivityForResult(intent, ImportFragment.PERMISSIONS_MANAGER_REQUEST_CODE);
        }
        // False tells the click handler not to start the import itself; onActivityResult drives it
        // instead.
        return isAllDone;
    }


    /**
     * Finds the data_exchange folder on the currently selected cloud provider, then lists .wcxf
     * and afterwards .vcf files inside it into ImportActivity.mCloudWCXFList and mCloudVCFList.
     * Its worker thread blocks until the nested callbacks finish. It is started only from the info
     * tasks, after they have selected the provider.
     */
    public class ListFilesTask extends AsyncTask<Void, Integer, Boolean> {
        ProgressDialog mProgressDialog = null;
        /**
         * Stays true unless a step fails or no session exists, and is returned as the task result.
         */
        boolean mIsSuccessful = true;
        /**
         * Set when the folder comes back null or both lists are empty; success with this flag
         * shows a not-found toast instead of the selector.
         */
        boolean mIsNotFound = false;
        /**
         * The three in-flight flags take the boolean each cloud call returns and are cleared by
         * that call's callback; doInBackground polls all three.
         */
        boolean mIsGettingFolder = false;
        boolean mIsListingWCXFs = false;
        boolean mIsListingVCFs = false;
        /**
         * Stays -1 unless a listing callback reports a failure code; -7 selects the alert dialog
         * in onPostExecute.
         */
        int mReturnCode = -1;
        /**
         * Folder path shown in that alert, with null filtered out by StringUtil.filterNull.
         */
        String mListFilePath = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created only while the fragment is alive; otherwise it stays null and
            // onPostExecute skips dismissing it.
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                // Not cancelable and keeps the screen on, since the poll loop in doInBackground
                // can last for the whole network round trip.
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Provider 4 looks up data_exchange under an empty parent folder name; every other
            // provider uses WorldCard.
            String folder = (CloudStorageManager.getServiceProvider() == 4) ?
                    "" : "WorldCard";
            // When not logged in, no call is made and the task fails with mReturnCode still -1,
            // which leads to the generic list failure toast.
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                mIsGettingFolder = CloudStorageManager.getInstance().getFolder(mActivity, folder, "data_exchange", 0, new CloudListener() {
                    @Override
                    public void onReturn(int requestID, int result, String from, Object object) {
                        // A result other than 0 fails the task; 0 with a null folder object means
                        // not found.
                        if (result == 0) {
                            if (object != null) {
                                CloudEntry parentFolder = (CloudEntry) object;
                                // The VCF listing starts only inside the WCXF callback, so the two
                                // listings run one after the other on the same parent folder.
                                mIsListingWCXFs = CloudStorageManager.getInstance().listFiles(mActivity, parentFolder,
                                        ".wcxf", 0, new CloudListener() {
                                            @Override
                                            public void onReturn(int requestID, int result, String from, Object object) {
                                                if (result == 0) {
                                                    // The result object is cast to a list of CloudEntry
                                                    // and stored on ImportActivity; it may be null,
                                                    // which the check below allows for.
                                                    ImportActivity.mCloudWCXFList = (ArrayList<CloudEntry>) object;
                                                    mIsListingVCFs = CloudStorageManager.getInstance().listFiles(mActivity, parentFolder,
                                                            ".vcf", 0, new CloudListener() {
                                                                @Override
                                                                public void onReturn(int requestID, int result,
                                                                                     String from, Object object) {
                                                                    if (result == 0) {
                                                                        ImportActivity.mCloudVCFList = (ArrayList<CloudEntry>) object;
                                                                        // Either list being non-empty is enough. For
                                                                        // example, 0 WCXF entries and 2 VCF entries still
                                                                        // fills the adapter, while both empty or null sets
                                                                        // not-found.
                                                                        if ((ImportActivity.mCloudWCXFList != null &&
                                                                                ImportActivity.mCloudWCXFList.size() > 0) ||
                                                                                (ImportActivity.mCloudVCFList != null &&
                                                                                        ImportActivity.mCloudVCFList.size() > 0)) {
                                                                            ImportActivity.mImportAdapter.putItems();
                                                                        } else
                                                                            mIsNotFound = true;
                                                                    } else {
                                                                        // On failure the provider's result code and the
                                                                        // parent folder path are kept for the message in
                                                                        // onPostExecute.
                                                                        mIsSuccessful = false;
                                                                        mReturnCode = result;
                                                                        mListFilePath = StringUtil.filterNull(parentFolder.mPath);
                                                                    }
                                                                    // Cleared last in this callback, after the adapter
                                                                    // is filled, so the poll loop cannot return before
                                                                    // putItems runs.
                                                                    mIsListingVCFs = false;
                                                                }

                                                                @Override
                                                                public void onProgress(int requestID, long progress, long total) {

                                                                }
                                                            });
                                                } else {
                                                    mIsSuccessful = false;
                                                    mReturnCode = result;
                                                    mListFilePath = StringUtil.filterNull(parentFolder.mPath);
                                                }
                                                // Cleared only after mIsListingVCFs has been set by
                                                // the nested call, so the wait condition never sees
                                                // all three flags false between the two listings.
                                                mIsListingWCXFs = false;
                                            }

                                            @Override
                                            public void onProgress(int requestID, long progress, long total) {

                                            }
                                        });
                            } else
                                mIsNotFound = true;
                        } else
                            mIsSuccessful = false;
                        // Cleared after mIsListingWCXFs is set, for the same reason: the poll loop
                        // keeps waiting through the handoff from folder lookup to listing.
                        mIsGettingFolder = false;
                    }

                    @Override
                    public void onProgress(int requestID, long progress, long total) {

                    }
                });
                // Wait until the asynchronous folder and file listing callbacks have finished
                while (mIsGettingFolder || mIsListingWCXFs || mIsListingVCFs) {
                    try {
                        // Polls every 100 ms. An interrupt is printed and polling continues, so
                        // only the callbacks end the wait.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else
                mIsSuccessful = false;
            return mIsSuccessful;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            try {
                // Dismissed only if the dialog exists, is showing and the fragment is still alive.
                // Any exception from a window that is already gone is printed, not rethrown.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    if (isFragmentAlive())
                        mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (success) {
                if (mIsNotFound) {
                    Toast.makeText(mActivity, R.string.Tip_FileNotFound, Toast.LENGTH_LONG).show();
                } else {
                    // While paused, the push is deferred to onResume through mIsUpdate instead of
                    // committing now.
                    if (!mIsPause) {
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_ImportFragment,
                                ImportSelectorFragment.newInstance()).addToBackStack(null).commit();
                    } else {
                        mIsUpdate = true;
                    }
                }
            } else {
                // -7 gets a blocking alert naming the folder path through the
                // Tip_cloud_fail_to_get_file_list format. Every other failure, including the -1
                // left when there is no session or the folder lookup failed, gets a toast.
                if (mReturnCode == -7) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
                    alertDialog.setMessage(String.format(getString(R.string.Tip_cloud_fail_to_get_file_list), mListFilePath))
                            .setPositiveButton(R.string.Com_Button_OK, null)
                            .setCancelable(false)
                            .show();
                } else {
                    Toast.makeText(mActivity, R.string.Tip_ListFilesFailed, Toast.LENGTH_LONG).show();
                }
            }

            super.onPostExecute(success);
        }
    }

    /**
     * Lists readable .wcxf and .vcf files from FileManager.WCXF_PATH, ordered by
     * FileUtil.listFilesByLastModifiedTime, into ImportActivity.mLocalWCXFList and mLocalVCFList.
     * It then pushes the selector if either list is non-empty.
     */
    public class LocalStorageTask extends AsyncTask<Void, Integer, Void> {
        ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... ids) {
            File[] localWCXFList = FileUtil.listFilesByLastModifiedTime(
                    new String[] {FileManager.WCXF_PATH}, new String[] {".wcxf"});
            // A fresh list is assigned on each run, so entries from an earlier run are dropped;
            // files failing isReadableFile are skipped.
            ImportActivity.mLocalWCXFList = new ArrayList<>();
            for (File f : localWCXFList) {
                if (FileUtil.isReadableFile(f))
                    ImportActivity.mLocalWCXFList.add(f);
            }

            // Same folder as the WCXF scan, filtered by the .vcf extension instead.
            File[] localVCFList = FileUtil.listFilesByLastModifiedTime(
                    new String[] {FileManager.WCXF_PATH}, new String[] {".vcf"});
            ImportActivity.mLocalVCFList = new ArrayList<>();
            for (File f : localVCFList) {
                if (FileUtil.isReadableFile(f))
                    ImportActivity.mLocalVCFList.add(f);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    if (isFragmentAlive())
                        mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // For example, 3 readable WCXF files and no VCF files leads to putItems, then the
            // selector now or after resume; 0 and 0 gives the not-found toast.
            if (ImportActivity.mLocalWCXFList.size() > 0 || ImportActivity.mLocalVCFList.size() > 0) {
                ImportActivity.mImportAdapter.putItems();
                if (!mIsPause) {
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_ImportFragment,
                            ImportSelectorFragment.newInstance()).addToBackStack(null).commit();
                } else {
                    mIsUpdate = true;
                }
            } else {
                Toast.makeText(mActivity, R.string.Tip_FileNotFound, Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Fetches account info for provider 6, caches the display name in AppPreferenceManager, then
     * shows it and chains ListFilesTask. Provider 6 stays selected, so ListFilesTask lists from
     * it.
     */
    public class DropboxInfoTask extends AsyncTask<Void, Integer, Integer> {

        ProgressDialog mProgressDialog = null;
        /**
         * Stays -1 unless the drive-info callback reports a code, which is also the outcome when
         * no session exists, since the wait is then skipped.
         */
        int mReturnCode = -1;
        boolean mIsGettingDriveInfo = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Re-selects the provider on the worker thread because the global id may have changed
            // since the click.
            CloudStorageManager.setServiceProvider(6);
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                // The wait flag takes getDriveInfo's return value; if that is false, the loop
                // below exits at once with whatever mReturnCode holds.
                mIsGettingDriveInfo = CloudStorageManager.getInstance().getDriveInfo(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int requestID, int result, String from, Object object) {
                        mReturnCode = result;
                        if (mReturnCode == 0) {
                            CloudInfo cloudInfo = (CloudInfo) object;
                            // Stored before the flag clears, so onPostExecute reads the new name
                            // back from preferences.
                            AppPreferenceManager.getInstance().setUsernameDropbox(mActivity, cloudInfo.mDisplayName);
                        }
                        mIsGettingDriveInfo = false;
                    }

                    @Override
                    public void onProgress(int requestID, long progress, long total) {

                    }
                });
            }
            while (mIsGettingDriveInfo) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    if (isFragmentAlive())
                        mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Code 0 shows the cached name and the logout button and starts listing files; any
            // other code, including -1, shows the login failure toast.
            if (mReturnCode == 0) {
                mTextNameDropbox.setText(AppPreferenceManager.getInstance().getUsernameDropbox(mActivity));
                mButtonLogoutDropbox.setVisibility(View.VISIBLE);
                new ListFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else
                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();

            super.onPostExecute(result);
        }
    }

    /**
     * Same flow as DropboxInfoTask for provider 3, caching the name through
     * setUsernameGoogleDrive.
     */
    public class GoogleDriveInfoTask extends AsyncTask<Void, Integer, Integer> {

        ProgressDialog mProgressDialog = null;
        int mReturnCode = -1;
        boolean mIsGettingDriveInfo = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Provider 3 is selected here and stays selected for the ListFilesTask this task
            // starts.
            CloudStorageManager.setServiceProvider(3);
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                // The returned boolean arms the poll loop; the callback records the code and
                // clears the flag once the name is stored.
                mIsGettingDriveInfo = CloudStorageManager.getInstance().getDriveInfo(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int requestID, int result, String from, Object object) {
                        mReturnCode = result;
                        if (mReturnCode == 0) {
                            CloudInfo cloudInfo = (CloudInfo) object;
                            AppPreferenceManager.getInstance().setUsernameGoogleDrive(mActivity, cloudInfo.mDisplayName);
                        }
                        mIsGettingDriveInfo = false;
                    }

                    @Override
                    public void onProgress(int requestID, long progress, long total) {

                    }
                });
            }
            while (mIsGettingDriveInfo) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    if (isFragmentAlive())
                        mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On 0 the row shows the stored name and logout button before listing starts;
            // otherwise only the login failure toast appears.
            if (mReturnCode == 0) {
                mTextNameGoogleDrive.setText(AppPreferenceManager.getInstance().getUsernameGoogleDrive(mActivity));
                mButtonLogoutGoogleDrive.setVisibility(View.VISIBLE);
                new ListFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else
                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();

            super.onPostExecute(result);
        }
    }

    /**
     * Same flow for provider 4, caching the name through setUsernameHuaweiDbank. ListFilesTask
     * then uses the empty parent folder name for this provider.
     */
    public class HuaweiDbankInfoTask extends AsyncTask<Void, Integer, Integer> {

        ProgressDialog mProgressDialog = null;
        int mReturnCode = -1;
        boolean mIsGettingDriveInfo = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFragmentAlive()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Selects provider 4 for this task and the ListFilesTask it chains.
            CloudStorageManager.setServiceProvider(4);
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                mIsGettingDriveInfo = CloudStorageManager.getInstance().getDriveInfo(mActivity, 0, new CloudListener() {
                    @Override
                    public void onReturn(int requestID, int result, String from, Object object) {
                        mReturnCode = result;
                        if (mReturnCode == 0) {
                            CloudInfo cloudInfo = (CloudInfo) object;
                            AppPreferenceManager.getInstance().setUsernameHuaweiDbank(mActivity, cloudInfo.mDisplayName);
                        }
                        mIsGettingDriveInfo = false;
                    }

                    @Override
                    public void onProgress(int requestID, long progress, long total) {

                    }
                });
            }
            while (mIsGettingDriveInfo) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return mReturnCode;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    if (isFragmentAlive())
                        mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On 0 the name and logout button are shown and ListFilesTask starts; any other code,
            // including -1 when there is no session, shows the login failure toast.
            if (mReturnCode == 0) {
                mTextNameHuaweiDbank.setText(AppPreferenceManager.getInstance().getUsernameHuaweiDbank(mActivity));
                mButtonLogoutHuaweiDbank.setVisibility(View.VISIBLE);
                new ListFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else
                Toast.makeText(mActivity, R.string.Sync_sentence_LoginFailed, Toast.LENGTH_LONG).show();

            super.onPostExecute(result);
        }
    }
}
