/*
 * Shows a list of contacts whose export failed, read from four parallel lists held in Global
 * (UUIDs, messages, names and companies). onCreate wires the back button and, once the lists pass
 * its checks, sets up the RecyclerView and calls loadCardList. loadCardList shows a blocking
 * progress dialog and runs LoadTask on the thread pool. LoadTask builds the adapter off the main
 * thread, then in onPostExecute hides the dialog and attaches the adapter. The RecyclerView must
 * be assigned before loadCardList runs, because onPostExecute uses it.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.exporterror;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;

public class NotificationExportErrorActivity extends Activity
{
    public static final String INTENT_FAILED_EXPORTED_CONTACT_LIST_UUID = "INTENT_FAILED_EXPORTED_CONTACT_LIST_UUID";
    public static final String INTENT_FAILED_EXPORTED_OBJECT = "INTENT_FAILED_EXPORTED_OBJECT";
    public static final String INTENT_FAILED_EXPORTED_CONTACT_LIST_MESSAGE = "INTENT_FAILED_EXPORTED_CONTACT_LIST_MESSAGE";
    public static final String INTENT_FAILED_EXPORTED_CONTACT_LIST_NAME = "INTENT_FAILED_EXPORTED_CONTACT_LIST_NAME";
    public static final String INTENT_FAILED_EXPORTED_CONTACT_LIST_COMPANY = "INTENT_FAILED_EXPORTED_CONTACT_LIST_COMPANY";

    // UI
    private RecyclerView mRecyclerViewCardList;

    private ProgressDialog mProgressDialog = null;

    /* Contacts */
    private ArrayList<String> mUUIDList;
    private ArrayList<String> mMessageList;
    private ArrayList<String> mNameList;
    private ArrayList<String> mCompanyList;

    // Adapter
    private NotificationExportErrorAdapter mCardAdapter;

    @Override
    protected void onCreate(Bundle inState)
    {
        super.onCreate(inState);
        setContentView(R.layout.activity_notificationexporterror);

        // Tapping the back frame only closes this screen; no result is returned.
        FrameLayout mFrameLayoutBack = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
        mFrameLayoutBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mUUIDList = null;
        mMessageList = null;
        mNameList = null;
        mCompanyList = null;

        mUUIDList = Global.mNotificationExportErrorUuidList;
        mMessageList = Global.mNotificationExportErrorMessageList;
        mNameList = Global.mNotificationExportErrorNameList;
        mCompanyList = Global.mNotificationExportErrorCompanyList;

        // If any list is missing, or the UUID and message counts differ, the screen keeps its
        // layout but gets no adapter, and no progress dialog is shown.
        if (mUUIDList == null || mMessageList == null || mNameList == null || mCompanyList == null) {
            return;
        }

        if (mUUIDList.size() != mMessageList.size()) {
            return;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        mRecyclerViewCardList = findViewById(R.id.recyclerView_CardList);
        mRecyclerViewCardList.setLayoutManager(layoutManager);

        loadCardList();
    }

    /**
     * Load the list of contacts that failed to export
     */
    public void loadCardList()
    {
        showProgressDialog();

        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queueing on the default serial executor.
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Display ProgressDialog
     */
    private void showProgressDialog() {
        // The dialog is built once and reused, so later loads only call show again.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
            // With both cancel options off, neither the back key nor an outside touch closes it,
            // so it stays up until hideProgressDialog dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);

            Window window = mProgressDialog.getWindow();
            if(window != null) {
                // Keeps the screen awake while the dialog window is visible.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    /**
     * Hide ProgressDialog
     */
    private void hideProgressDialog() {
        // Dismisses only while the dialog is showing and the activity is not finishing; otherwise
        // the dialog is left as it is.
        if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Load Contacts Task
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Only constructs the adapter and touches no views, so it can run on the background
            // thread.
            mCardAdapter = new NotificationExportErrorAdapter(NotificationExportErrorActivity.this, mUUIDList, mMessageList, mNameList, mCompanyList);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hideProgressDialog();

            // onPostExecute runs on the main thread, so attaching the adapter to the view is
            // allowed here.
            mRecyclerViewCardList.setAdapter(mCardAdapter);

            super.onPostExecute(result);
        }
    }
}
