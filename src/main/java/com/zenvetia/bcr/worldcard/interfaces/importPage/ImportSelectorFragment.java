/*
 * Shows the import sources through the shared ImportActivity.mImportAdapter in non-edit mode and
 * turns a row click into the next import step. ImportActivity.mClickedPosition selects how the
 * click is handled: local files are resolved to a path and size-checked, while cloud entries are
 * fetched by DownloadFileTask into a fixed temp file first. In every successful branch an
 * ImportCategoryFragment is added over this one in frameLayout_ImportFragment with a back stack
 * entry, and the edit button stacks an ImportEditorFragment the same way. DownloadFileTask chains
 * two callback-driven cloud calls, a folder listing and then a file download, and polls volatile
 * flags until both are done.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;

import java.io.File;

public class ImportSelectorFragment extends Fragment {
    private static final String TAG = "ImportSelectorFragment";

    public static synchronized ImportSelectorFragment newInstance() {
        ImportSelectorFragment fragment = new ImportSelectorFragment();
        return fragment;
    }

    /* ---------- *
     * Variables  *
     * ---------- */
    // UI Variables
    private Activity mActivity;
    private RecyclerView mRecyclerViewCardList;

    // Life Cycle Flow -----------------------------------------------------------------------------
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initial view what we need ----------
        View view = inflater.inflate(R.layout.fragment_importselector, container, false);

        // Initialize toolbar ----------
        FrameLayout frameLayout = view.findViewById(R.id.frameLayout_BackButton);
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove ImportSelectorFragment
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .remove(ImportSelectorFragment.this)
                        .commit();
            }
        });
        frameLayout = view.findViewById(R.id.frameLayout_EditButton);
        // The editor is added on top of this fragment rather than replacing it, and it reuses the
        // same adapter. The back stack entry lets Back pop it and return to this list.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show ImportEditorFragment
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .add(R.id.frameLayout_ImportFragment, ImportEditorFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });

        // SetLayoutManagers ----------
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        mRecyclerViewCardList = view.findViewById(R.id.recyclerView_ItemList_import);
        mRecyclerViewCardList.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set data to import adapter ----------
        ImportActivity.mImportAdapter.mIsEditMode = false;

        // Setup RecyclerView ----------
        mRecyclerViewCardList.scrollToPosition(0);
        mRecyclerViewCardList.setAdapter(ImportActivity.mImportAdapter);
        // ImportEditorFragment switches edit mode off when its view is destroyed. Resetting the
        // flag here and notifying makes this list rebind its rows in non-edit mode when it is
        // created again.
        ImportActivity.mImportAdapter.notifyDataSetChanged();

        // Installed on the shared adapter, so this listener replaces whatever listener was set on
        // it before.
        ImportActivity.mImportAdapter.setOnItemClickListener(new ImportAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int viewType, int backupListCount, int position) {
                // Only viewType 0 (a plain item click) is acted on; any other view type falls
                // through and does nothing.
                switch (viewType) {
                    // Click Item ----------
                    case 0:
                        // The active source index decides the branch: 1 resolves a local file, 5
                        // opens the category step with an empty path, and 2 to 4 download from
                        // cloud storage. Any other value does nothing.
                        switch (ImportActivity.mClickedPosition) {
                            // Local File
                            case 1:
                                // Setup import file path
                                boolean isWCXF = position < ImportActivity.mLocalWCXFList.size();
                                // Positions index a combined list with all WCXF files first and
                                // VCF files after. For example, with 3 WCXF files, position 1
                                // picks WCXF index 1, and position 4 picks VCF index 4 - 3 = 1.
                                String fromFilePath = "";
                                if (isWCXF) {
                                    fromFilePath = ImportActivity.mLocalWCXFList.get(position).getAbsolutePath();
                                } else {
                                    int newPosition = position - ImportActivity.mLocalWCXFList.size();
                                    fromFilePath = ImportActivity.mLocalVCFList.get(newPosition).getAbsolutePath();
                                }

                                File fromTempFile = new File(fromFilePath);
                                // Files longer than Integer.MAX_VALUE bytes are rejected with a
                                // toast. A missing file passes this check and still moves on to
                                // the category step.
                                if (FileUtil.isFileExists(fromTempFile) && fromTempFile.length() > Integer.MAX_VALUE) {
                                    Toast.makeText(mActivity, R.string.Tip_FileTooLong, Toast.LENGTH_SHORT).show();
                                } else {
                                    // Show ImportCategoryFragment for local backup
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    // The first argument is 1 for a WCXF file and 0 for a VCF
                                    // file. The last argument is false for local sources and true
                                    // for the cloud path in onPostExecute.
                                    fragmentManager.beginTransaction()
                                            .add(R.id.frameLayout_ImportFragment, ImportCategoryFragment.newInstance(isWCXF? 1: 0, fromFilePath, false))
                                            .addToBackStack(null)
                                            .commit();
                                }
                                break;

                            // Local Phone
                            case 5:
                                // Show ImportCategoryFragment for contacts
                                File toTempFile = new File("");
                                if (FileUtil.isFileExists(toTempFile) && toTempFile.length() > Integer.MAX_VALUE) {
                                    Toast.makeText(mActivity, R.string.Tip_FileTooLong, Toast.LENGTH_SHORT).show();
                                } else {
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    fragmentManager.beginTransaction()
                                            .add(R.id.frameLayout_ImportFragment, ImportCategoryFragment.newInstance(1, "", false))
                                            .addToBackStack(null)
                                            .commit();
                                }
                                break;

                            // Cloud Storage
                            case 2:
                            case 3:
                            case 4:
                                // Check network
                                if (NetworkUtil.isConnected(mActivity)) {
                                    // Download card from cloud storage
                                    new DownloadFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
                                } else {
                                    // Without a connection no task is started, so no progress
                                    // dialog appears; the user only sees the toast.
                                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                                }
                                break;
                        }
                        break;
                }
            }


            @Override
            public boolean onItemLongClick(View v, int viewType, int backupListCount, int position) {
                // Returning false leaves long clicks unconsumed, so they cause no action here.
                return false;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /* ---------- *
     *   Tasks    *
     * ---------- */
    public class DownloadFileTask extends AsyncTask<Integer, Integer, Boolean> {
        /**
         * Stays null when the fragment was not alive at onPreExecute, which is why onPostExecute
         * checks for null before dismissing.
         */
        ProgressDialog mProgressDialog = null;
        /**
         * Set only inside the folder callback. If the listing fails or returns nothing, it stays
         * false and onPostExecute builds the .vcf temp path.
         */
        boolean mIsWCXF;
        /**
         * Starts true and is only ever set false, so any failure in the listing, the download
         * start or the download result makes the whole task report failure.
         */
        boolean mIsSuccessful = true;
        /**
         * Set when the listing succeeds but returns no object. The task still returns true in that
         * case, so onPostExecute must check this flag before continuing.
         */
        boolean mIsNotFound = false;
        /**
         * These two flags are written from the cloud callbacks and read by the polling loop in
         * doInBackground. Being volatile makes those writes visible across threads.
         */
        volatile boolean mIsGettingFolder = false;
        volatile boolean mIsDownloadingFiles = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isFragmentAlive()) {
                // Show progress dialog
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setProgressNumberFormat("");    // Hide progress numbers
                // The dialog cannot be dismissed by the user. It goes away only in onPostExecute.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    // Forbid screen lock
                mProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // When the service provider id equals 4, the folder path is empty; otherwise the
            // listing looks in "WorldCard".
            String folderPath = CloudStorageManager.getServiceProvider() == 4? "": "WorldCard";
            CloudListener clDownloadFolderCallback;
            clDownloadFolderCallback = new CloudListener() {
                @Override
                public void onProgress(int service, long itemSize, long itemCur) {

                }

                @Override
                public void onReturn(int service, int result, String resultMessage, Object object) {
                    // A result of 0 means the listing succeeded. Any other code marks failure and
                    // skips the download entirely.
                    if (result == 0) {
                        if (object != null) {
                            // If cursor from 0 to size of wcxf list -> wcxf item
                            // If cursor from size of wcxf list to the end of list -> vcf item
                            mIsWCXF = params[0] < ImportActivity.mCloudWCXFList.size();
                            // params[0] is the clicked position, mapped with the same WCXF-first
                            // rule as local files. For example, with 2 cloud WCXF entries,
                            // position 3 selects mCloudVCFList index 1.
                            CloudEntry fromEntry = mIsWCXF? ImportActivity.mCloudWCXFList.get(params[0]): ImportActivity.mCloudVCFList.get(params[0] - ImportActivity.mCloudWCXFList.size());

                            // Download import file from cloud storage
                            CloudListener clDownloadFileCallback = new CloudListener() {
                                @Override
                                public void onProgress(int service, long itemSize, long itemCur) {
                                    // Progress is a percentage of bytes received. For example, 512
                                    // of 2048 bytes sets the bar to 25.
                                    mProgressDialog.setProgress((int) (itemCur * 100.0 / itemSize));
                                }

                                @Override
                                public void onReturn(int service, int result, String resultMessage, Object object) {
                                    // A non-zero result marks failure. mIsDownloadingFiles is
                                    // cleared either way, so the wait loop ends whatever the
                                    // outcome.
                                    if (result != 0) {
                                        mIsSuccessful = false;
                                    }
                                    mIsDownloadingFiles = false;
                                }
                            };
                            // The download flag is set here, before mIsGettingFolder is cleared
                            // below, so the wait loop never sees both flags false between the two
                            // stages. If downloadFile returns false, the download counts as failed.
                            mIsDownloadingFiles = true;
                            if (!CloudStorageManager.getInstance().downloadFile(mActivity, FileManager.TEMP_PATH + "cloud_download" + (mIsWCXF ? ".wcxf" : ".vcf"), fromEntry, 0, clDownloadFileCallback)) {
                                mIsSuccessful = false;
                                mIsDownloadingFiles = false;
                            }
                        } else {
                            mIsNotFound = true;
                        }
                    } else {
                        mIsSuccessful = false;
                    }
                    mIsGettingFolder = false;
                }
            };
            // Without a logged-in session nothing is requested, the wait loop is skipped and the
            // task returns false.
            if (CloudStorageManager.getInstance().isLoggedIn(mActivity)) {
                // Get all WCXF and VCF files from cloud storage
                mIsGettingFolder = true;
                // If the listing cannot be started, its flag is cleared here, because the callback
                // that would normally clear it will not run.
                if (!CloudStorageManager.getInstance().getFolder(mActivity, folderPath, "data_exchange", 0, clDownloadFolderCallback)) {
                    mIsSuccessful = false;
                    mIsGettingFolder = false;
                }

                // Wait for process
                while (mIsGettingFolder || mIsDownloadingFiles) {
                    // Polls every 100 ms until neither the listing nor the download is marked as
                    // running.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt is only printed. The loop keeps waiting on the flags.
                        e.printStackTrace();
                    }
                }
            } else {
                mIsSuccessful = false;
            }
            return mIsSuccessful;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismiss progress dialog
            try {
                // Dismissal happens only while the fragment is still alive. Any exception from the
                // dialog is printed and ignored so that the result handling below still runs.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    if (isFragmentAlive()) {
                        mProgressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Built from the same expression as the download target in doInBackground, so it names
            // the file just downloaded.
            String path = FileManager.TEMP_PATH + "cloud_download" + (mIsWCXF ? ".wcxf" : ".vcf");
            if (result) {
                File finalFile = new File(path);

                // The not-found case arrives with result true, so it is checked before the file is
                // used; the temp file is deleted and a toast is shown.
                if (mIsNotFound) {
                    FileUtil.deleteFile(path);
                    Toast.makeText(mActivity, R.string.Tip_FileNotFound, Toast.LENGTH_SHORT).show();
                } else if (FileUtil.isFileExists(finalFile) && finalFile.length() > Integer.MAX_VALUE) {
                    // Same size limit as for local files: oversized downloads are deleted instead
                    // of being passed on.
                    FileUtil.deleteFile(path);
                    Toast.makeText(mActivity, R.string.Tip_FileTooLong, Toast.LENGTH_SHORT).show();
                } else {
                    // Show ImportCategoryFragment for cloud storage
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // commitAllowingStateLoss is used because this callback can run after the
                    // activity has saved its state, when a plain commit would throw
                    // IllegalStateException.
                    fragmentManager.beginTransaction()
                            .add(R.id.frameLayout_ImportFragment, ImportCategoryFragment.newInstance(mIsWCXF? 1: 0, path, true))
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                }
            } else {
                // On failure the temp file for the current extension is deleted, so a partial
                // download is not left behind.
                FileUtil.deleteFile(path);
                Toast.makeText(mActivity, R.string.Tip_ImportFailed, Toast.LENGTH_LONG).show();
            }

            // Clear flags
            if (!SyncService.isSyncing()) {
                // The keep-screen-on flag is left in place while SyncService reports a sync in
                // progress; otherwise it is cleared from the activity window.
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // Clear forbidden screen lock
            }
            super.onPostExecute(result);
        }
    }

    /* ---------- *
     *   Other    *
     * ---------- */
    private boolean isFragmentAlive() {
        // The fragment must be attached to an activity that is not finishing, added, and neither
        // being removed nor detached. The task checks this before it creates or dismisses its
        // dialog.
        return mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached();
    }
}
