/*
 * Lets the user search Salesforce accounts, pick one, and export the currently selected cards to
 * it. At start, and whenever the search box is cleared, SearchRecentTask loads recently viewed
 * accounts; typing schedules SearchTask after a short delay. Each task blocks its pool thread by
 * polling a volatile flag until its Retrofit callback fires, stores the result in mSearchAccounts,
 * then posts a FIND_* message to mHandler. mHandler refreshes the adapter and the fragment's
 * warning view, and starts a follow-up search when the keyword changed meanwhile. Back navigation
 * waits on mSignal while mIsSearchRunning is set; the select button runs ExportSalesforceTask,
 * which refreshes the login, reads CRM settings, exports, and then finishes the activity.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.sfsearch.SearchAccountAdapter;
import com.zenvetia.bcr.worldcard.interfaces.sfsearch.SearchAccountFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.SalesForceSearchRecord;
import com.zenvetia.retrofit.models.SalesforceSearchVo;
import com.zenvetia.retrofit.models.StringListRequestVo;
import com.zenvetia.retrofit.results.CRMSettingsResponseResult;
import com.zenvetia.retrofit.results.MessageResponseResult;
import com.zenvetia.retrofit.results.SalesForceSearchRecordResponseResult;
import com.zenvetia.retrofit.results.SalesforceAccountSearchResult;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SalesforceSelectAccountActivity extends FragmentActivity {
    /**
     * Tag shared by every request and response log line in this activity.
     */
    private static final String LOG_TAG = "CardScanApp";

    /**
     * Shown only while the keyword is non-empty; the text watcher and the clear handler both
     * toggle it.
     */
    private FrameLayout mClearButton;
    private EditText mSearchEditText;
    private SearchAccountFragment mSearchAccountFragment;
    /**
     * Latest response data from whichever search task finished last; the callbacks replace the
     * whole object, and mHandler reads it once the task's finish message arrives.
     */
    private SalesforceAccountSearchResult mSearchAccounts = new SalesforceAccountSearchResult();
    /**
     * Static, so other classes can reach it without an instance; each onCreate replaces it with an
     * adapter bound to the newest instance.
     */
    public static SearchAccountAdapter mAccountAdapter;
    /**
     * The list last handed to the adapter. Item clicks index this list rather than
     * mSearchAccounts, because a newer response can replace mSearchAccounts before mHandler pushes
     * its records to the adapter.
     */
    private List<SalesForceSearchRecord> mDisplayedRecords;

    public static final int REQUEST_CODE_EDITOR = 9032;

    private SearchTask mSearchTask;
    private SearchRecentTask mSearchRecentTask;
    /**
     * Current search-box text; the text watcher updates it, and mHandler compares it against the
     * text carried by a finish message.
     */
    private String mKeyword = "";
    /**
     * Set when a search runnable starts and cleared when mHandler handles that task's finish
     * message; back navigation waits until it is false.
     */
    private boolean mIsSearchRunning = false;
    /**
     * Set when the text changes during a running search, so that the finish handler can start a
     * follow-up search instead of starting a second task in parallel.
     */
    private boolean mIsNewKeyword = false;
    /**
     * Posts the search runnables, either at once or with a delay, and drops pending keyword
     * searches through removeCallbacks.
     */
    private Handler mSearchHandler = new Handler();
    /**
     * Message codes that the two search tasks send to mHandler from onPostExecute.
     */
    public static final int FIND_SEARCH_FINISH = 100;
    public static final int FIND_SEARCH_RECENT_FINISH = 101;
    /**
     * Monitor for the threads started by back navigation; the tasks and mHandler call notifyAll on
     * it, and the waiters recheck mIsSearchRunning.
     */
    private final Object mSignal = new Object();
    /**
     * True only when the inflated layout contains the card viewer frame.
     */
    public boolean mIsCardViewerLayoutExist = false;
    /**
     * Null until an account row is clicked; the select button exports only when StringUtil.isValid
     * accepts it.
     */
    public String mSelectedAccountID = null;
    /**
     * Created on first use and reused by every later call to showProgressDialog.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * The running flag is set before the task is created, so text changes made before the task
     * finishes only mark mIsNewKeyword and do not schedule a parallel search.
     */
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            mIsSearchRunning = true;
            showProgressDialog();
            mSearchTask = new SearchTask();
            mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Same sequence as mSearchRunnable, but it loads recently viewed accounts and does not use the
     * keyword.
     */
    private Runnable mSearchRecentRunnable = new Runnable() {
        @Override
        public void run() {
            mIsSearchRunning = true;
            showProgressDialog();
            mSearchRecentTask = new SearchRecentTask();
            mSearchRecentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Unlike the search runnables, this one leaves mIsSearchRunning unset, so back navigation
     * during an export finishes immediately without waiting.
     */
    private Runnable mExportRunnable = new Runnable() {
        @Override
        public void run() {
            showProgressDialog();
            ExportSalesforceTask exportTask = new ExportSalesforceTask();
            exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Receives the finish messages from both search tasks and does all adapter and fragment
     * updates for them.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FIND_SEARCH_FINISH) {
                // The flag is cleared and waiters are woken first, so that a pending back press
                // can finish even if a follow-up search is then started.
                mIsSearchRunning = false;
                synchronized (mSignal) {
                    mSignal.notifyAll();
                }
                // The task put mKeyword into msg.obj as it stood when onPostExecute ran. A
                // follow-up search therefore starts here only if the keyword changed again between
                // posting and handling.
                String searchText = (String) msg.obj;

                // Example: a search for "ab" is running, the user types "abc" (mIsNewKeyword =
                // true), and mKeyword changes after the post; searchText "ab" differs, so the
                // search is rerun for the current mKeyword.
                if (mIsNewKeyword && !searchText.equals(mKeyword)) {
                    if (mSearchHandler != null) {
                        mIsSearchRunning = true;
                        mIsNewKeyword = false;
                        mSearchHandler.postDelayed(mSearchRunnable, 0);
                    }
                } else {
                    mIsNewKeyword = false;
                    // A keyword search with no records leaves the previous list in the adapter;
                    // only the warning view below reflects the empty result.
                    if (mSearchAccounts != null && mSearchAccounts.records != null && mSearchAccounts.records.size() > 0) {
                        mDisplayedRecords = mSearchAccounts.records;
                        mAccountAdapter.putItems(mSearchAccounts.records, false);
                        mAccountAdapter.notifyDataSetChanged();
                    }
                }

                mSearchAccountFragment.showSearchTitle(false);
                // The warning depends on totalSize, not on the records list size.
                if (mSearchAccounts != null && mSearchAccounts.totalSize > 0)  {
                    mSearchAccountFragment.showWarningTextView(false, false);
                } else {
                    mSearchAccountFragment.showWarningTextView(true, false);
                }
            } else if (msg.what == FIND_SEARCH_RECENT_FINISH) {
                mIsSearchRunning = false;
                synchronized (mSignal) {
                    mSignal.notifyAll();
                }
                // Text typed while the recent list loaded starts a keyword search at once. The
                // recent records are still pushed below, even when the list is null or empty.
                if (mIsNewKeyword && mKeyword.length() > 0 && mSearchHandler != null) {
                    mIsSearchRunning = true;
                    mSearchHandler.postDelayed(mSearchRunnable, 0);
                }
                mIsNewKeyword = false;
                if (mSearchAccounts != null) {
                    mDisplayedRecords = mSearchAccounts.records;
                    mAccountAdapter.putItems(mSearchAccounts.records, true);
                    mAccountAdapter.notifyDataSetChanged();
                }

                mSearchAccountFragment.showSearchTitle(true);
                if (mSearchAccounts != null && mSearchAccounts.totalSize > 0)  {
                    mSearchAccountFragment.showWarningTextView(false, true);
                } else {
                    mSearchAccountFragment.showWarningTextView(true, true);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sf_select_account);
        // findViewById returns null when the inflated layout variant lacks this frame, which makes
        // the flag false.
        mIsCardViewerLayoutExist = ((FrameLayout) findViewById(R.id.frameLayout_CardViewerFragment)) != null;

        ((FrameLayout) findViewById(R.id.frameLayout_BackButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a search runs, a non-cancelable spinner blocks the screen until the task's
                // finish message clears the flag; otherwise the activity finishes at once.
                if (mIsSearchRunning) {
                    final ProgressDialog progressDialog = new ProgressDialog(SalesforceSelectAccountActivity.this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getResources().getString(R.string.Tip_find_duplicate_message_action_wait));
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // Waiting must happen off the main thread: mIsSearchRunning is cleared by
                    // mHandler on the main thread, so blocking there would never end.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // This thread waits until a finished task has cleared the running
                            // flag. It then dismisses the dialog and finishes with RESULT_CANCELED.
                            synchronized (mSignal) {
                                try {
                                    // The loop rechecks the flag because onPostExecute calls
                                    // notifyAll before mHandler has cleared it; that wake-up finds
                                    // the flag still true and waits again.
                                    while (mIsSearchRunning) {
                                        mSignal.wait();
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            try {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }).start();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });
        ((FrameLayout) findViewById(R.id.frameLayout_SelectButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exporting needs an account picked from the list; without one, only a toast is
                // shown.
                if (StringUtil.isValid(mSelectedAccountID)) {
                    mSearchHandler.postDelayed(mExportRunnable, 0);
                } else {
                    Toast.makeText(SalesforceSelectAccountActivity.this, R.string.Warning_No_Select_Account, Toast.LENGTH_SHORT).show();
                }
            }
        });
        mClearButton = (FrameLayout) findViewById(R.id.button_clear);
        mClearButton.setVisibility(View.GONE);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mKeyword is reset before setText, so the text watcher sees identical text and
                // returns early. This handler then schedules the recent-accounts load itself.
                mKeyword = "";
                mSearchEditText.setText(mKeyword);
                mClearButton.setVisibility(View.GONE);
                mClearButton.clearFocus();

                // If a search is running, nothing is queued here. Because the watcher returned
                // early, mIsNewKeyword is also left as it was.
                if (!mIsSearchRunning) {
                    if (mSearchHandler != null) {
                        mSearchHandler.removeCallbacks(mSearchRunnable);
                        mSearchHandler.post(mSearchRecentRunnable);
                    }
                }
            }
        });

        mSearchEditText = (EditText) findViewById(R.id.search_context);
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String keyWord = String.valueOf(charSequence);

                // Skips callbacks that do not change the text, such as the setText call from the
                // clear button.
                if (keyWord.equals(mKeyword)) {
                    return;
                } else {
                    mKeyword = String.valueOf(charSequence);
                }

                // The clear button is brought to the front so that it stays above the edit field
                // it overlays.
                if (mKeyword.length() > 0) {
                    mClearButton.setVisibility(View.VISIBLE);
                    mClearButton.bringToFront();
                } else {
                    mClearButton.setVisibility(View.GONE);
                    mClearButton.clearFocus();
                }

                // Debounce: each change cancels the pending keyword search and schedules a new
                // one. Example: typing "a" schedules a search in 1000 ms; typing "b" within that
                // time cancels it and schedules "ab" in 500 ms, so only one request is sent.
                if (!mIsSearchRunning) {
                    if (mSearchHandler != null) {
                        mSearchHandler.removeCallbacks(mSearchRunnable);
                        mIsNewKeyword = false;
                        // An empty keyword loads recent accounts immediately; one character waits
                        // 1000 ms, longer keywords 500 ms.
                        if (mKeyword.length() == 0) {
                            mSearchHandler.postDelayed(mSearchRecentRunnable, 0);
                        } else if (mKeyword.length() == 1) {
                            mSearchHandler.postDelayed(mSearchRunnable, 1000);
                        } else {
                            mSearchHandler.postDelayed(mSearchRunnable, 500);
                        }
                    }
                } else {
                    // Only the flag is set while a task runs; mHandler decides whether to search
                    // again when that task finishes.
                    mIsNewKeyword = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        mSearchAccountFragment = SearchAccountFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_SearchContactsFragment, mSearchAccountFragment).commit();
        // The adapter starts on the records of the initial, freshly constructed result object and
        // is later refilled through putItems.
        mAccountAdapter = new SearchAccountAdapter(this, mSearchAccounts.records, true);
        mDisplayedRecords = mSearchAccounts.records;
        mAccountAdapter.setOnItemClickListener(new SearchAccountAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int section, int position, int searchKeyWordType) {
                // The position indexes the records last handed to the adapter.
                SalesForceSearchRecord item = mDisplayedRecords.get(position);

                // Only the ID is kept; the export request sends it as the target account.
                mSelectedAccountID = String.valueOf(item.id);
            }

            @Override
            public boolean onItemLongClick(View view, int section, int position, int searchKeyWordType) {
                // Returning false leaves long clicks unconsumed.
                return false;
            }
        });
        // Posted, not run inline, so the first recent-accounts load starts after onCreate has
        // returned.
        mSearchHandler.postDelayed(mSearchRecentRunnable, 0);
        mSearchAccountFragment.showSearchTitle(true);
    }

    /**
     * Non-cancelable, so the user cannot dismiss it while a request is pending; hideProgressDialog
     * is the only place that closes it.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_find_duplicate_message_action_wait));
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        try {
            // Dismissal is skipped when the dialog is already hidden or the activity is finishing;
            // any exception from dismiss is logged and ignored.
            if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the user's recently viewed Salesforce accounts into mSearchAccounts and reports
     * completion with FIND_SEARCH_RECENT_FINISH.
     */
    private class SearchRecentTask extends AsyncTask<Void, Void, Void> {
        private int mReturnCode;
        /**
         * Volatile because the Retrofit callback writes it while doInBackground polls it on
         * another thread.
         */
        private volatile boolean mIsWaitingResponse = true;
        private String mMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Normalised on the main thread before the background step starts; the keyword travels
            // to mHandler in the finish message.
            mKeyword = StringUtil.filterNull(mKeyword);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mIsWaitingResponse = true;

            String userToken = AppPreferenceManager.getInstance().getUserToken(SalesforceSelectAccountActivity.this.getApplicationContext());
            // This request sends only the user token; the keyword is not part of it.
            Call<SalesForceSearchRecordResponseResult> call = RestClient.getApiCrm().get_salesforce_recentview_accounts(userToken);
            // The call is enqueued asynchronously, and the polling loop below turns it into a
            // blocking wait on this pool thread, so onPostExecute runs only after a callback has
            // fired.
            call.enqueue(new Callback<SalesForceSearchRecordResponseResult>() {
                @Override
                public void onResponse(Call<SalesForceSearchRecordResponseResult> call, Response<SalesForceSearchRecordResponseResult> response) {
                    String log = "";
                    if (response.body() == null) {
                        RestManager.logResponseBody(response.errorBody());
                        log = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                    } else {
                        String message0 = response.body().message;
                        log = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message0);
                    }
                    Log.i(LOG_TAG, log);
                    // An unsuccessful HTTP status or a missing body leaves mReturnCode at its
                    // default of 0. onPostExecute then shows no dialog, and mSearchAccounts keeps
                    // its earlier value.
                    if (response.isSuccessful() && response.body() != null) {
                        switch (response.body().errorCode) {
                            case RestClient.ERROR_CODE_IS_SUCCESSFUL:
                                mReturnCode = 0;
                                // data can be null; every reader of mSearchAccounts checks for
                                // null first.
                                mSearchAccounts = response.body().data;
                                break;
                            // ERROR_CODE_UNAUTHORIZED, ERROR_CODE_UNBINDING_IP_ADDRESS and
                            // ERROR_CODE_ACCOUNT_LOCK restart the app through MainActivity.restartApp in
                            // addition to setting an error code. The other listed codes only map
                            // to negative client codes for ErrorCodeUtil.
                            case RestClient.ERROR_CODE_UNAUTHORIZED:
                                mReturnCode = -3;
                                MainActivity.restartApp(SalesforceSelectAccountActivity.this.getApplicationContext());
                                break;
                            case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                mReturnCode = -27;
                                MainActivity.restartApp(SalesforceSelectAccountActivity.this.getApplicationContext());
                                break;
                            case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                mReturnCode = -96;
                                MainActivity.restartApp(SalesforceSelectAccountActivity.this.getApplicationContext());
                                break;
                            case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                mReturnCode = -25;
                                break;
                            case RestClient.ERROR_CODE_SEARCH_ENGINE_INITIALIZATION:
                                mReturnCode = -20;
                                break;
                            case RestClient.ERROR_CODE_SEARCH_ENGINE_NOT_RUNNING:
                                mReturnCode = -21;
                                break;
                            case RestClient.ERROR_CODE_SEARCH_ENGINE_INDEXING_MISSING:
                                mReturnCode = -22;
                                break;
                            case RestClient.ERROR_CODE_SEARCH_ENGINE_UNKNOW_EXCEPTION:
                                mReturnCode = -24;
                                break;
                            case RestClient.ERROR_CODE_SEARCH_ENGINE_INSUFFICIENT_DISK_SPACE:
                                mReturnCode = -23;
                                break;
                            default:
                                mReturnCode = -2;
                                // Unknown codes take the server's exceptionMessage, which
                                // onPostExecute shows in place of an ErrorCodeUtil lookup when it
                                // is non-empty.
                                mMessage = response.body().exceptionMessage;
                                break;
                        }
                    }

                    mIsWaitingResponse = false;
                }

                @Override
                public void onFailure(Call<SalesForceSearchRecordResponseResult> call, Throwable t) {
                    String message = t.getMessage();
                    Log.i(LOG_TAG, String.format(Locale.US, "onFailure: [%s] [%s]", t, message));
                    mReturnCode = -2;
                    mIsWaitingResponse = false;
                }
            });
            // Polls every 1 ms with no timeout, so this thread is held until onResponse or
            // onFailure clears the flag.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mSearchAccounts != null && mSearchAccounts.totalSize > 0)  {
                SearchAccountFragment.newInstance().showWarningTextView(false, true);
            } else {
                SearchAccountFragment.newInstance().showWarningTextView(true, true);
            }
            // The dialog is hidden and waiters are woken, but mIsSearchRunning stays set until
            // mHandler handles the message sent at the end of this method.
            hideProgressDialog();
            synchronized (mSignal) {
                mSignal.notifyAll();
            }
            // Example: ERROR_CODE_SEARCH_ENGINE_NOT_RUNNING maps to -21; mMessage is empty, so the
            // dialog text comes from ErrorCodeUtil.queryErrorMessage(-21). Pressing OK finishes
            // the activity.
            if (mReturnCode != 0) {
                if (StringUtil.isValid(mMessage)) {
                    new AlertDialog.Builder(SalesforceSelectAccountActivity.this).setCancelable(false).setMessage(mMessage).setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).show();
                } else {
                    String err = ErrorCodeUtil.queryErrorMessage(SalesforceSelectAccountActivity.this.getApplicationContext(), mReturnCode);
                    new AlertDialog.Builder(SalesforceSelectAccountActivity.this).setCancelable(false).setMessage(err).setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).show();
                }

                // After 500 ms, the soft keyboard is toggled and then hidden from the search
                // field's window, so it does not remain over the error dialog.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((InputMethodManager) SalesforceSelectAccountActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        ((InputMethodManager) SalesforceSelectAccountActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
                    }
                }, 500);
            }
            // Sent on success and on error alike; only mHandler clears mIsSearchRunning, so
            // skipping this message would leave back navigation waiting forever.
            Message msg = new Message();
            msg.obj = mKeyword;
            msg.what = FIND_SEARCH_RECENT_FINISH;
            SalesforceSelectAccountActivity.this.mHandler.sendMessage(msg);
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Runs the keyword search and reports completion with FIND_SEARCH_FINISH; its response
     * handling matches SearchRecentTask except for the default case.
     */
    private class SearchTask extends AsyncTask<Void, Void, Void> {
        private int mReturnCode;
        private volatile boolean mIsWaitingResponse = true;
        private String mMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mKeyword = StringUtil.filterNull(mKeyword);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // An empty keyword sends no request and replaces mSearchAccounts with a new result
            // object, whose totalSize then decides the warning view.
            if (mKeyword != null && mKeyword.length() > 0) {
                mIsWaitingResponse = true;

                String userToken = AppPreferenceManager.getInstance().getUserToken(SalesforceSelectAccountActivity.this.getApplicationContext());
                SalesforceSearchVo vo = new SalesforceSearchVo();
                vo.keyword = mKeyword;
                // The keyword goes in the SalesforceSearchVo request body, together with the user
                // token.
                Call<SalesForceSearchRecordResponseResult> call = RestClient.getApiCrm().search_salesforce_accounts(userToken, vo);
                call.enqueue(new Callback<SalesForceSearchRecordResponseResult>() {
                    @Override
                    public void onResponse(Call<SalesForceSearchRecordResponseResult> call, Response<SalesForceSearchRecordResponseResult> response) {
                        String log = "";
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            log = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                        } else {
                            String message0 = response.body().message;
                            log = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message0);
                        }
                        Log.i(LOG_TAG, log);
                        // As in SearchRecentTask, a failed HTTP status or a null body leaves
                        // mReturnCode at 0 and mSearchAccounts unchanged.
                        if (response.isSuccessful() && response.body() != null) {
                            switch (response.body().errorCode) {
                                case RestClient.ERROR_CODE_IS_SUCCESSFUL:
                                    mReturnCode = 0;
                                    mSearchAccounts = response.body().data;
                                    break;
                                case RestClient.ERROR_CODE_UNAUTHORIZED:
                                    mReturnCode = -3;
                                    MainActivity.restartApp(SalesforceSelectAccountActivity.this.getApplicationContext());
                                    break;
                                case RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS:
                                    mReturnCode = -27;
                                    MainActivity.restartApp(SalesforceSelectAccountActivity.this.getApplicationContext());
                                    break;
                                case RestClient.ERROR_CODE_ACCOUNT_LOCK:
                                    mReturnCode = -96;
                                    MainActivity.restartApp(SalesforceSelectAccountActivity.this.getApplicationContext());
                                    break;
                                case RestClient.ERROR_CODE_SERVER_MAINTAIN_RESTORE:
                                    mReturnCode = -25;
                                    break;
                                case RestClient.ERROR_CODE_SEARCH_ENGINE_INITIALIZATION:
                                    mReturnCode = -20;
                                    break;
                                case RestClient.ERROR_CODE_SEARCH_ENGINE_NOT_RUNNING:
                                    mReturnCode = -21;
                                    break;
                                case RestClient.ERROR_CODE_SEARCH_ENGINE_INDEXING_MISSING:
                                    mReturnCode = -22;
                                    break;
                                case RestClient.ERROR_CODE_SEARCH_ENGINE_UNKNOW_EXCEPTION:
                                    mReturnCode = -24;
                                    break;
                                case RestClient.ERROR_CODE_SEARCH_ENGINE_INSUFFICIENT_DISK_SPACE:
                                    mReturnCode = -23;
                                    break;
                                default:
                                    mReturnCode = -2;
                                    // Unknown codes take the body's message here, whereas
                                    // SearchRecentTask uses exceptionMessage.
                                    mMessage = response.body().message;
                                    break;
                            }
                        }

                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<SalesForceSearchRecordResponseResult> call, Throwable t) {
                        String message = t.getMessage();
                        Log.i(LOG_TAG, String.format(Locale.US, "onFailure: [%s] [%s]", t, message));
                        mReturnCode = -2;
                        mIsWaitingResponse = false;
                    }
                });
                // Blocks this pool thread, polling every 1 ms with no timeout, until a callback
                // clears the flag.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            } else {
                mSearchAccounts = new SalesforceAccountSearchResult();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mSearchAccounts != null && mSearchAccounts.totalSize > 0)  {
                SearchAccountFragment.newInstance().showWarningTextView(false, false);
            } else {
                SearchAccountFragment.newInstance().showWarningTextView(true, false);
            }
            // Waiters wake here but keep waiting until mHandler clears mIsSearchRunning after the
            // message below.
            hideProgressDialog();
            synchronized (mSignal) {
                mSignal.notifyAll();
            }
            // Any non-zero code shows a non-cancelable dialog whose OK button finishes the
            // activity; the server message is preferred over the ErrorCodeUtil text.
            if (mReturnCode != 0) {
                if (StringUtil.isValid(mMessage)) {
                    new AlertDialog.Builder(SalesforceSelectAccountActivity.this).setCancelable(false).setMessage(mMessage).setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).show();
                } else {
                    String err = ErrorCodeUtil.queryErrorMessage(SalesforceSelectAccountActivity.this.getApplicationContext(), mReturnCode);
                    new AlertDialog.Builder(SalesforceSelectAccountActivity.this).setCancelable(false).setMessage(err).setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).show();
                }

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((InputMethodManager) SalesforceSelectAccountActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        ((InputMethodManager) SalesforceSelectAccountActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
                    }
                }, 500);
            }
            // The finish message is still sent after an error, so that the running flag is
            // cleared.
            Message msg = new Message();
            msg.obj = mKeyword;
            msg.what = FIND_SEARCH_FINISH;
            SalesforceSelectAccountActivity.this.mHandler.sendMessage(msg);
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Runs three dependent steps on one pool thread: refresh the login, read CRM settings, export
     * the selected cards. It returns a client code that onPostExecute turns into a toast.
     */
    public class ExportSalesforceTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Volatile, because each Retrofit callback clears it while doInBackground polls it.
         */
        private volatile boolean mIsWaitingResponse = false;
        private String mUserCRMAccount = "";
        /**
         * Client result code: non-negative means success, -202 means no Salesforce account, -201
         * means export mode; any other negative code is looked up in ErrorCodeUtil.
         */
        private int mReturnCode = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // A negative result from the refresh skips both requests and is returned as is.
            mReturnCode = RestManager.refreshTokenOrLoginInApp(SalesforceSelectAccountActivity.this.getApplicationContext());
            if (mReturnCode >= 0) {
                // Reset to -1, so step 1 must explicitly set 0 for step 2 to run. A successful
                // response with null data leaves it at -1.
                mReturnCode = -1;
                String userToken = AppPreferenceManager.getInstance().getUserToken(SalesforceSelectAccountActivity.this.getApplicationContext());
                //  1. CRM_Settings to get userCRMAccount.
                {
                    mIsWaitingResponse = true;
                    Call<CRMSettingsResponseResult> call = RestClient.getApiAccountNormalSetting().get_CRM_settings(userToken);
                    call.enqueue(new Callback<CRMSettingsResponseResult>() {
                        @Override
                        public void onResponse(Call<CRMSettingsResponseResult> call, Response<CRMSettingsResponseResult> response) {
                            String log = "";
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                log = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                            } else {
                                String message0 = response.body().message;
                                log = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message0);
                            }
                            Log.i(LOG_TAG, log);

                            if (response.isSuccessful() && response.body() != null) {
                                // Only a successful code with non-null data stores the account and
                                // marks the step as passed.
                                if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                    CRMSettingsResponseResult result = response.body();
                                    if (result != null && result.data != null) {
                                        mUserCRMAccount = result.data.userCRMAccount;
                                        Log.i(LOG_TAG, "mUserCRMAccount = " + mUserCRMAccount);
                                        mReturnCode = 0;
                                    }
                                } else if (response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED) {
                                    mReturnCode = -3;
                                    MainActivity.restartApp(SalesforceSelectAccountActivity.this.getApplicationContext());
                                } else if (response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
                                    mReturnCode = -96;
                                    MainActivity.restartApp(SalesforceSelectAccountActivity.this.getApplicationContext());
                                } else if (response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
                                    mReturnCode = -27;
                                    MainActivity.restartApp(SalesforceSelectAccountActivity.this.getApplicationContext());
                                } else if (response.body().errorCode == RestClient.ERROR_CODE_RESOURCE_NOT_FOUND) {
                                    //  No Salesforce Account Info.
                                    mReturnCode = -202;
                                    Log.i(LOG_TAG, "Clean UserCRMAccount.");
                                    // The stored CRM account is cleared, so that later reads see
                                    // no Salesforce account.
                                    AppPreferenceManager.getInstance().setUserCRMAccount(SalesforceSelectAccountActivity.this.getApplicationContext(), "");
                                } else {
                                    // Any other server code is translated by ErrorCodeUtil into a
                                    // client code.
                                    mReturnCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                }
                            } else {
                                mReturnCode = -2;
                            }
                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<CRMSettingsResponseResult> call, Throwable t) {
                            String message = t.getMessage();
                            Log.i(LOG_TAG, String.format(Locale.US, "onFailure: [%s] [%s]", t, message));

                            String msg = t.toString();
                            // A timeout is detected by the substring "Timeout" in the throwable's
                            // text and maps to -7; every other failure maps to -2.
                            if (StringUtil.isValid(msg) && msg.contains("Timeout")) {
                                mReturnCode = -7;
                            } else {
                                mReturnCode = -2;
                            }
                            mIsWaitingResponse = false;
                        }
                    });
                    // Step 2 must not start before this response, so the thread polls every 1 ms
                    // until a callback clears the flag.
                    while (mIsWaitingResponse) {
                        SystemClock.sleep(1);
                    }
                }

                //  2. Check if user has set CRM account.
                if (mReturnCode >= 0) {
                    // The stored CRM account is overwritten even when the server returned none;
                    // filterNull is applied first.
                    AppPreferenceManager.getInstance().setUserCRMAccount(SalesforceSelectAccountActivity.this.getApplicationContext(), StringUtil.filterNull(mUserCRMAccount));
                    if (StringUtil.isValid(mUserCRMAccount)) {
                        //  3. Export selected cards to Salesforce.
                        {
                            // Preset to -2, so the code stays negative unless the export callback
                            // reports success.
                            mReturnCode = -2;
                            mIsWaitingResponse = true;
                            StringListRequestVo vo = new StringListRequestVo();
                            // Sends the card IDs held in Global.mCardIDsSelected, together with
                            // the picked account ID as the export target.
                            vo.list = Global.mCardIDsSelected;
                            Call<MessageResponseResult> call = RestClient.getApiContact().export_contacts_to_salesforce(userToken, vo, "SALESFORCE_CONTACT", mSelectedAccountID);
                            call.enqueue(new Callback<MessageResponseResult>() {
                                @Override
                                public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                                    String log = "";
                                    if (response.body() == null) {
                                        RestManager.logResponseBody(response.errorBody());
                                        log = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                                    } else {
                                        String message0 = response.body().message;
                                        log = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message0);
                                    }
                                    Log.i(LOG_TAG, log);

                                    if (response.isSuccessful() && response.body() != null) {
                                        if (response.body().errorCode == RestClient.ERROR_CODE_IS_SUCCESSFUL) {
                                            mReturnCode = 0;
                                        } else if (response.body().errorCode == RestClient.ERROR_CODE_UNAUTHORIZED) {
                                            mReturnCode = -3;
                                            MainActivity.restartApp(SalesforceSelectAccountActivity.this.getApplicationContext());
                                        } else if (response.body().errorCode == RestClient.ERROR_CODE_UNBINDING_IP_ADDRESS) {
                                            mReturnCode = -27;
                                            MainActivity.restartApp(SalesforceSelectAccountActivity.this.getApplicationContext());
                                        } else if (response.body().errorCode == RestClient.ERROR_CODE_ACCOUNT_LOCK) {
                                            mReturnCode = -96;
                                            MainActivity.restartApp(SalesforceSelectAccountActivity.this.getApplicationContext());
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

                                @Override
                                public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                                    String message = t.getMessage();
                                    Log.i(LOG_TAG, String.format(Locale.US, "onFailure: [%s] [%s]", t, message));

                                    String msg = t.toString();
                                    if (StringUtil.isValid(msg) && msg.contains("Timeout")) {
                                        mReturnCode = -7;
                                    } else {
                                        mReturnCode = -2;
                                    }
                                    mIsWaitingResponse = false;
                                }
                            });
                            // Blocks until the export callback fires; this thread has no timeout.
                            while (mIsWaitingResponse) {
                                SystemClock.sleep(1);
                            }
                        }
                    } else {
                        //  No Salesforce account set: clear the stored one.
                        mReturnCode = -202;
                        Log.i(LOG_TAG, "Clean UserCRMAccount.");
                        AppPreferenceManager.getInstance().setUserCRMAccount(SalesforceSelectAccountActivity.this.getApplicationContext(), "");
                    }
                }
            }
            // Returns whichever step last set the code; a refresh failure returns the refresh's
            // own negative code.
            return mReturnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Example: a failed refresh returns a negative code that is neither -202 nor -201, so
            // the toast text comes from ErrorCodeUtil.queryErrorMessage for that code.
            hideProgressDialog();
            if (result >= 0) {
                Toast.makeText(SalesforceSelectAccountActivity.this.getApplicationContext(), R.string.Tip_ExportFinished, Toast.LENGTH_SHORT).show();
            } else {
                if (result == -202) {
                    Toast.makeText(SalesforceSelectAccountActivity.this.getApplicationContext(), R.string.Tip_PleaseSetupSalesforceAccount, Toast.LENGTH_SHORT).show();
                } else if (result == -201) {
                    Toast.makeText(SalesforceSelectAccountActivity.this.getApplicationContext(), SalesforceSelectAccountActivity.this.getApplicationContext().getString(R.string.Tip_YouHaveSetSalesforceExportMode, SalesforceSelectAccountActivity.this.getApplicationContext().getString(R.string.Menu_Auto_sync_to_contacts)), Toast.LENGTH_SHORT).show();
                } else {
                    String errorMessage = ErrorCodeUtil.queryErrorMessage(SalesforceSelectAccountActivity.this.getApplicationContext(), result);
                    Toast.makeText(SalesforceSelectAccountActivity.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            // The activity finishes after every export, successful or not; setResult is not called
            // here.
            SalesforceSelectAccountActivity.this.finish();
            super.onPostExecute(result);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mIsSearchRunning) {
                final ProgressDialog progressDialog = new ProgressDialog(SalesforceSelectAccountActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getResources().getString(R.string.Tip_find_duplicate_message_action_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The wait runs on its own thread, because the flag is cleared by mHandler on the
                // main thread, which must stay free.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mSignal) {
                            try {
                                // Rechecks after each notify, because the tasks call notifyAll
                                // before mHandler clears the flag.
                                while (mIsSearchRunning) {
                                    mSignal.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }).start();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            // Consuming the key stops the default handling from finishing the activity before a
            // running search completes.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
