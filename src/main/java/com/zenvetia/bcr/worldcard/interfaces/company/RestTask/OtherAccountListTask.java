/*
 * Loads the signed-in user's own account, boss, subordinates and other accounts from the server,
 * stores them in the local account table, and can then open a dialog for choosing accounts.
 * setInit must be called before execute because it creates the Message that doInBackground writes
 * into. doInBackground makes four requests in a fixed order and blocks after each one until its
 * callback clears mIsWaitingResponse. A later request runs only if mReturnCode is still 0. The
 * last callback writes the database and shows the dialog. onPostExecute passes the final code to
 * the caller's Handler.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.RestTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.interfaces.company.main.MultipleSelectedAccountFragment;
import com.zenvetia.bcr.worldcard.interfaces.company.main.SingleSelectedAccountFragment;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.AccountInfoExt;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.results.AccountInfoLessListResponseResult;
import com.zenvetia.retrofit.results.AccountInfoLessResponseResult;
import com.zenvetia.retrofit.results.AccountInfoResponseResult;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The Integer passed to execute chooses the mode and is read as params[0]. SYNC only refreshes the
 * database. MULTIPLE_SELECT and SETTING_MULTIPLE_SELECT open the multiple-selection dialog. Any
 * other value opens the single-selection dialog. Progress is never published, and the task
 * produces no result value.
 */
public class OtherAccountListTask extends AsyncTask<Integer, Integer, Void> {
    /**
     * Value of Message.what that the Handler receives in onPostExecute. The caller uses it to tell
     * this task's reply apart from other messages.
     */
    public static final int EXECUTE_TASK_DONE = 8200;
    public static final int MULTIPLE_SELECT = 0;
    public static final int SETTING_MULTIPLE_SELECT = 2;
    public static final int SINGLE_SELECT = 1;
    public static final int SYNC = 3;
    /**
     * Used for preferences, toasts and the fragment manager. It is also passed to the token
     * refresh, which runs on the background thread.
     */
    private Activity mActivity;
    /**
     * Set to true before each request and set to false by that request's callback. It is volatile
     * so the background thread's polling loop sees the write made on the callback thread.
     */
    private volatile boolean mIsWaitingResponse = true;
    /**
     * Created in setInit and filled on two threads. The background thread writes arg1, and
     * onPostExecute writes what and arg1 before the message is sent.
     */
    private Message mMessage;
    private String mToken;

    private Handler mHandler;

    /**
     * When true, the signed-in user's own entry is moved to the top of the list shown in the
     * dialog. When false, that entry is removed from the list.
     */
    private boolean mHasSelf = false;
    private String mTitle;

    /**
     * Collects the accounts in request order: owner first, then boss, then subordinates, then any
     * other accounts whose guid is not already present. The whole list replaces the contents of
     * the local account table.
     */
    private ArrayList<AccountInfoExt> mAccounts = new ArrayList<>();
    /**
     * Stays -1 until a callback writes it. It is 0 while every step succeeds. Otherwise it holds
     * the code from the failing step: -2 for a failed or empty response, -7 for a timeout, or a
     * converted server code.
     */
    private int mReturnCode = -1;
    /**
     * Passed unchanged to the multiple-selection dialog. It is not used anywhere else in this
     * task.
     */
    private String mOwnerGuid;
    /**
     * Passed unchanged to the multiple-selection dialog along with the other selection arguments.
     */
    private ArrayList<String> mDefaultAccountGuids;

    /**
     * Only logs the Activity and Handler that setInit stored. If setInit was not called first,
     * both are logged as null.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("ZenveTia", String.format(Locale.US, "OtherAccountListTask onPreExecute: [%s] [%s]",
                mActivity, mHandler));
    }

    /**
     * Must be called before execute. doInBackground writes to mMessage at once, so without this
     * call it would throw a NullPointerException.
     */
    public void setInit(Activity activity, Handler handler, String ownerGuid, ArrayList<String> defaultAccountGuids, boolean hasSelf, String title) {
        mActivity = activity;
        mHandler = handler;
        // A new Message is made for every set-up. Each Message can be sent to a Handler only once,
        // so a reused one could not be sent again.
        mMessage = new Message();
        mDefaultAccountGuids = defaultAccountGuids;
        mOwnerGuid = ownerGuid;
        mHasSelf = hasSelf;
        mTitle = title;
    }

    /**
     * Runs on the worker thread. The four requests are made asynchronously, but the loops below
     * force them to run one after another. Each request starts only when the previous callback has
     * left mReturnCode at 0. For example, if the boss request times out, mReturnCode becomes -7,
     * and the subordinate and other-account requests are skipped.
     */
    @Override
    protected Void doInBackground(final Integer... params) {

        // A negative value here skips every request. mReturnCode then stays -1, and that is the
        // code onPostExecute sends.
        mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(mActivity);

        if (mMessage.arg1 >= 0) {

            // Preset to -2 so that arg1 stays non-zero unless the last callback reaches its
            // success path and sets it to 0.
            mMessage.arg1 = -2;
            RestClient.ApiUserAccount apiUserAccount = RestClient.getApiUserAccount();

            if (apiUserAccount != null) {

                // The same stored token is used for all four requests. It is read after the
                // refresh above, so it is the current one.
                mToken = AppPreferenceManager.getInstance().getUserToken(mActivity);

                mIsWaitingResponse = true;
                Call<AccountInfoResponseResult> getAccountDetailsResult = RestClient.getApiUserAccount().get_account_details(
                        mToken);
                // Owner step. Only an errorCode of 200 with data present sets mReturnCode to 0. A
                // 200 without data leaves it at -1, so the later steps are skipped.
                getAccountDetailsResult.enqueue(new Callback<AccountInfoResponseResult>() {

                    @Override
                    public void onResponse(Call<AccountInfoResponseResult> call, Response<AccountInfoResponseResult> response) {
                        String message = "";
                        // Logging only. When there is no body, the error body is logged and the
                        // message slot in the format is left empty.
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            message = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), message);
                        } else {
                            message = response.body().message;
                            message = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                        }
                        Log.i("ZenveTia", message);

                        if (response.isSuccessful() && null != response.body()) {

                            if (response.body().errorCode == 200) {

                                if (response.body().data != null) {

                                    AccountInfoExt account = new AccountInfoExt();
                                    account.name = response.body().data.name;
                                    account.email = response.body().data.email;
                                    account.guid = response.body().data.guid;
                                    account.status = response.body().data.status;
                                    // This entry is given the owner role, so it is the first item
                                    // in mAccounts and the first row written to the table.
                                    account.role = "ROLE_OWNER";
                                    account.status = response.body().data.status;
                                    account.accountSubscriptionStatus = response.body().data.accountSubscriptionStatus;

                                    mAccounts.add(account);
                                    // The server's name is saved to preferences. The self entry
                                    // built in the last step reads it back from there as its
                                    // fallback name.
                                    AppPreferenceManager.getInstance().setUserName(mActivity, response.body().data.name);

                                    mReturnCode = 0;
                                }

                            } else {

                                // A transport success whose body carries a non-200 code is mapped
                                // to a client code by the shared converter. Any non-zero result
                                // stops the chain.
                                mReturnCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                            }
                        } else {

                            // Reached on an HTTP error status or when the body is empty.
                            mReturnCode = -2;
                        }

                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<AccountInfoResponseResult> call, Throwable t) {

                        String message = t.getMessage();
                        Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, message));

                        message = t.toString();
                        if (StringUtil.isValid(message)) {

                            // Only the exception's string form is checked for the word Timeout. A
                            // match gives -7, and any other failure, or an exception with no
                            // usable text, gives -2.
                            if (message.contains("Timeout")) {

                                mReturnCode = -7;
                            } else {

                                mReturnCode = -2;
                            }
                        } else {

                            mReturnCode = -2;
                        }

                        // This must be cleared in every path, failure included. If it were not,
                        // the polling loop below would never end and the task would hang.
                        mIsWaitingResponse = false;
                    }
                });

                // Blocks the worker thread until the callback above has written mReturnCode. It
                // checks every millisecond.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }

                // Boss step. It runs only after the owner step succeeded.
                if (mReturnCode == 0) {

                    mIsWaitingResponse = true;
                    Call<AccountInfoLessResponseResult> getBossResult = apiUserAccount.get_boss(
                            mToken);
                    getBossResult.enqueue(new Callback<AccountInfoLessResponseResult>() {

                        @Override
                        public void onResponse(Call<AccountInfoLessResponseResult> call, Response<AccountInfoLessResponseResult> response) {

                            String message = "";
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                message = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), message);
                            } else {
                                message = response.body().message;
                                message = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                            }
                            Log.i("ZenveTia", message);

                            if (response.isSuccessful() && null != response.body()) {

                                if (response.body().errorCode == 200) {

                                    if (response.body() != null) {

                                        if (response.body().data != null) {

                                            mReturnCode = 0;
                                            AccountInfoExt account = new AccountInfoExt();
                                            account.name = response.body().data.name;
                                            account.email = response.body().data.email;
                                            account.guid = response.body().data.guid;
                                            account.status = response.body().data.status;
                                            account.role = "ROLE_BOSS";
                                            account.accountSubscriptionStatus = response.body().data.accountSubscriptionStatus;

                                            mAccounts.add(account);
                                        }
                                    }
                                } else if (response.body().errorCode == 404) { // No boss

                                    // When the server reports 404 for the boss, the stored boss
                                    // guid is cleared. The step still counts as a success, so the
                                    // chain continues without adding a boss entry.
                                    AppPreferenceManager.getInstance().setUserBossGuid(mActivity, "");

                                    mReturnCode = 0;
                                } else {

                                    mReturnCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                }
                            } else {

                                mReturnCode = -2;
                            }

                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<AccountInfoLessResponseResult> call, Throwable t) {

                            String message = t.getMessage();
                            Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, message));

                            message = t.toString();
                            if (StringUtil.isValid(message)) {

                                if (message.contains("Timeout")) {

                                    mReturnCode = -7;
                                } else {

                                    mReturnCode = -2;
                                }
                            } else {

                                mReturnCode = -2;
                            }

                            mIsWaitingResponse = false;
                        }
                    });

                    while (mIsWaitingResponse) {
                        SystemClock.sleep(1);
                    }
                }

                // Subordinate step. Every item in the returned list is added with the subordinate
                // role. As in the boss step, a 404 is treated as success with nothing added.
                if (mReturnCode == 0) {

                    mIsWaitingResponse = true;
                    Call<AccountInfoLessListResponseResult> getSubordinatesResult = apiUserAccount.get_subordinates(
                            mToken);
                    getSubordinatesResult.enqueue(new Callback<AccountInfoLessListResponseResult>() {

                        @Override
                        public void onResponse(Call<AccountInfoLessListResponseResult> call, Response<AccountInfoLessListResponseResult> response) {

                            String message = "";
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                message = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), message);
                            } else {
                                message = response.body().message;
                                message = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                            }
                            Log.i("ZenveTia", message);

                            if (response.isSuccessful() && null != response.body()) {

                                if (response.body().errorCode == 200) {

                                    if (response.body() != null) {

                                        if (response.body().data != null) {

                                            mReturnCode = 0;
                                            for (AccountInfoLess item : response.body().data) {

                                                AccountInfoExt account = new AccountInfoExt();
                                                account.name = item.name;
                                                account.email = item.email;
                                                account.guid = item.guid;
                                                account.status = item.status;
                                                account.role = "ROLE_SUBORDINATE";
                                                account.accountSubscriptionStatus = item.accountSubscriptionStatus;

                                                mAccounts.add(account);
                                            }
                                        }
                                    }
                                } else if (response.body().errorCode == 404) {

                                    // A 404 here means there are no subordinates. The code becomes
                                    // 0 so that the other-account step still runs.
                                    mReturnCode = 0;
                                } else {

                                    mReturnCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                }
                            } else {

                                mReturnCode = -2;
                            }

                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<AccountInfoLessListResponseResult> call, Throwable t) {

                            String message = t.getMessage();
                            Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, message));

                            message = t.toString();
                            if (StringUtil.isValid(message)) {

                                if (message.contains("Timeout")) {

                                    mReturnCode = -7;
                                } else {

                                    mReturnCode = -2;
                                }
                            } else {

                                mReturnCode = -2;
                            }

                            mIsWaitingResponse = false;
                        }
                    });

                    while (mIsWaitingResponse) {

                        SystemClock.sleep(1);
                    }
                }

                // Other-account step. It merges the returned list into mAccounts, rewrites the
                // table and, unless the mode is SYNC, builds and shows the selection dialog.
                if (mReturnCode == 0) {

                    mIsWaitingResponse = true;
                    Call<AccountInfoLessListResponseResult> getOtherAccountListResult = apiUserAccount.get_other_account_list(
                            mToken);
                    getOtherAccountListResult.enqueue(new Callback<AccountInfoLessListResponseResult>() {

                        @Override
                        public void onResponse(Call<AccountInfoLessListResponseResult> call, Response<AccountInfoLessListResponseResult> response) {

                            String message = "";
                            if (response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                message = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), message);
                            } else {
                                message = response.body().message;
                                message = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                            }
                            Log.i("ZenveTia", message);

                            if (response.isSuccessful() && null != response.body()) {

                                if (response.body().errorCode == 200) {

                                    // This list is used twice: first for merging into mAccounts,
                                    // then as the list of choices shown in the dialog after the
                                    // changes below.
                                    ArrayList<AccountInfoLess> countList = response.body().data;
                                    if (countList != null) {

                                        for (AccountInfoLess item : countList) {

                                            AccountInfoExt accountInfoExt = new AccountInfoExt();
                                            accountInfoExt.name = item.name;
                                            accountInfoExt.email = item.email;
                                            accountInfoExt.guid = item.guid;
                                            accountInfoExt.status = item.status;
                                            accountInfoExt.role = "ROLE_OTHER";
                                            accountInfoExt.accountSubscriptionStatus = item.accountSubscriptionStatus;

                                            // Compares guids without regard to case. For example,
                                            // if the owner entry has guid aB12 and the list
                                            // returns AB12, the other-role copy is not added.
                                            boolean isInside = false;
                                            for (AccountInfoExt accounts : mAccounts) {

                                                if (accounts.guid.compareToIgnoreCase(item.guid) == 0) {
                                                    isInside = true;
                                                    break;
                                                }
                                            }

                                            if (!isInside) {
                                                mAccounts.add(accountInfoExt);
                                            }
                                        }

                                        // The table is cleared before the whole collected list is
                                        // inserted. This happens only when the other-account step
                                        // returns 200 with a list present.
                                        DBManager.mCard.deleteAllAccount();
                                        for (AccountInfoExt item : mAccounts) {
                                            DBManager.mCard.insertAccount(item);
                                        }

                                        // In SYNC mode the steps above are all that run. No dialog
                                        // is built in that mode.
                                        if (params[0] != SYNC) {

                                            // A default entry for the user is built from
                                            // preferences. It is replaced below by the server's
                                            // own item when the list contains the user's guid.
                                            String userGuid = AppPreferenceManager.getInstance().getUserGUID(mActivity);
                                            AccountInfoLess account = new AccountInfoLess();
                                            account.guid = AppPreferenceManager.getInstance().getUserGUID(mActivity);
                                            account.name = AppPreferenceManager.getInstance().getUserName(mActivity);

                                            if (AppPreferenceManager.getInstance().getIsPublicURL(mActivity)) {
                                                account.email = AppPreferenceManager.getInstance().getUserAccountPublic(mActivity);
                                            } else {
                                                account.email = AppPreferenceManager.getInstance().getUserAccount(mActivity);
                                            }

                                            account.status = "ACTIVE";
                                            account.accountSubscriptionStatus = "IN_SUBSCRIPTION";

                                            // Searches the list for the user's guid, ignoring
                                            // case. Items with a null guid are skipped.
                                            for (AccountInfoLess item : countList) {

                                                if (item.guid != null) {

                                                    if (item.guid.equalsIgnoreCase(userGuid)) {

                                                        account = item;
                                                        break;
                                                    }
                                                }
                                            }

                                            // When a matching item was found, this removes it, so
                                            // it can be put back at the front or left out. For
                                            // example, with the list [A, me, B], mHasSelf true
                                            // gives [me, A, B] and false gives [A, B].
                                            countList.remove(account);

                                            if (mHasSelf) {
                                                countList.add(0, account);
                                            }

                                            // Accounts whose status is RESIGNED or DELETED, or
                                            // whose subscription status is TEMPLATE_INVALIDATE,
                                            // are dropped from the choices. They stay in the
                                            // database, which was written earlier.
                                            ArrayList<AccountInfoLess> countListTmp = new ArrayList<>();
                                            for (AccountInfoLess item : countList) {
                                                if (!item.status.equals("RESIGNED")
                                                        && !item.status.equals("DELETED")
                                                        && !item.accountSubscriptionStatus.equals("TEMPLATE_INVALIDATE")) {
                                                    countListTmp.add(item);
                                                }
                                            }
                                            countList = countListTmp;

                                            // Both multiple-select modes open the same dialog. The
                                            // constant false passed below is the only argument
                                            // that does not come from this task's fields or
                                            // preferences.
                                            if (params[0] == MULTIPLE_SELECT || params[0] == SETTING_MULTIPLE_SELECT) {

                                                String userBossGuid = AppPreferenceManager.getInstance().getUserBossGuid(mActivity);
                                                String userAccountGuid = AppPreferenceManager.getInstance().getUserGUID(mActivity);

                                                MultipleSelectedAccountFragment multipleSelectedAccountFragment = new MultipleSelectedAccountFragment();
                                                // The returned count decides whether the dialog
                                                // opens. With a count of 0 or less, a toast is shown
                                                // and no dialog appears.
                                                int nAccount = multipleSelectedAccountFragment.setHandler(mHandler,
                                                        countList,
                                                        userBossGuid,
                                                        mOwnerGuid,
                                                        userAccountGuid,
                                                        mDefaultAccountGuids,
                                                        false,
                                                        mTitle);

                                                if (nAccount > 0) {

                                                    multipleSelectedAccountFragment.show(mActivity.getFragmentManager(), "show_account");
                                                } else {

                                                    Toast.makeText(mActivity,
                                                            R.string.Com_Selected_No_Account,
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            } else {

                                                // The single-selection dialog is shown without first
                                                // checking whether the filtered list is empty.
                                                SingleSelectedAccountFragment singleSelectedAccountFragment = new SingleSelectedAccountFragment();
                                                singleSelectedAccountFragment.setAccount(countList);
                                                singleSelectedAccountFragment.setHandler(mHandler, mTitle);
                                                singleSelectedAccountFragment.show(mActivity.getFragmentManager(), "show_account");
                                            }
                                        }

                                        // Marks arg1 as successful, but onPostExecute later
                                        // replaces arg1 with mReturnCode.
                                        mMessage.arg1 = 0;
                                    }
                                } else {

                                    // The table rewrite and the dialog are reached only through
                                    // the 200 branch. Any other server code leaves both untouched.
                                    mReturnCode = ErrorCodeUtil.convertServerCodeToClientCode(response.body().errorCode);
                                }
                            } else {

                                mReturnCode = -2;
                            }

                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(Call<AccountInfoLessListResponseResult> call, Throwable t) {

                            String message = t.getMessage();
                            Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, message));

                            message = t.toString();
                            if (StringUtil.isValid(message)) {

                                if (message.contains("Timeout")) {

                                    mReturnCode = -7;
                                } else {

                                    mReturnCode = -2;
                                }
                            } else {

                                mReturnCode = -2;
                            }

                            mIsWaitingResponse = false;
                        }
                    });

                    // After this loop all requests are finished, and mReturnCode holds the outcome
                    // of the last step that ran.
                    while (mIsWaitingResponse) {

                        SystemClock.sleep(1);
                    }
                }
            }
        }

        // Runs whatever the outcome above. It looks up the stored public default guid in the local
        // table and, if an account is found, saves its name to preferences.
        String defaultGuid = AppPreferenceManager.getInstance().getPublicDefaultGUID(mActivity);
        if (defaultGuid != null) {
            AccountInfoExt account = DBManager.mCard.queryAccountExt(defaultGuid);
            if (account != null) {
                AppPreferenceManager.getInstance().setPublicDefaultName(mActivity, account.name);
            }
        }

        return null;
    }

    /**
     * Runs on the main thread after doInBackground returns. It reports the outcome and may restart
     * the app.
     */
    @Override
    protected void onPostExecute(Void aVoid) {

        if (mHandler != null) {
            mMessage.what = EXECUTE_TASK_DONE;
            // The Handler reads the result from arg1. For example, a timeout in the boss step
            // arrives as what 8200 with arg1 -7.
            mMessage.arg1 = mReturnCode;
            mHandler.sendMessage(mMessage);
        }

        // Only the codes -3, -96 and -27 restart the app, using the stored Activity. This happens
        // whether or not a Handler was supplied.
        if (mReturnCode == -3 || mReturnCode == -96 || mReturnCode == -27) {
            MainActivity.restartApp(mActivity);
        }

        // arg2 is never set in this task, so the second value in this log line always shows the
        // Message default.
        Log.i("ZenveTia", String.format(Locale.US, "OtherAccountListTask onPostExecute: [%d] [%d]", mMessage.arg1, mMessage.arg2));
        super.onPostExecute(aVoid);
    }
}
