/*
 * Shows the signed-in user's account page: the user's name and account, their boss and
 * subordinates, which abilities they have, and a logout button. Every time the page resumes,
 * GetInfoTask refreshes the token and then calls four endpoints one after another on a background
 * thread. It waits on a volatile flag until each Retrofit callback arrives. If the last call
 * succeeds, the collected accounts replace the local account table. The boss and subordinates are
 * then read back from that table, and onPostExecute builds the rows. The logout button opens
 * LogoutDialogFragment, and its message to mAccountHandler starts LogoutTask, which clears the
 * stored token and closes the activity.
 */
package com.zenvetia.bcr.worldcard.interfaces.accountinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.UserInfoActivity;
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
import com.zenvetia.retrofit.results.MessageResponseResult;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment's fields are shared by the two AsyncTasks. The background methods write
 * mBossAccount and mSubordinateAccountList, and onPostExecute reads them on the main thread.
 */
public class AccountInfoFragment extends Fragment {

    /**
     * Set in onAttach. It is used as the Context for every preference, REST and view call,
     * including from the background tasks.
     */
    private Activity        mActivity                = null;
    /**
     * Kept from onCreateView so the field list container can be looked up later, in
     * GetInfoTask.onPostExecute.
     */
    private View            mRootView                = null;
    /**
     * Kept from onCreateView because createFieldListLayouts and the section helpers inflate all
     * their rows after the view already exists.
     */
    private LayoutInflater  mLayoutInflater          = null;
    /**
     * Created lazily by showProgressDialog. It is reused by both GetInfoTask and LogoutTask, so at
     * most one spinner instance exists per fragment.
     */
    private ProgressDialog  mProgressDialog          = null;
    /**
     * Stays null until the first GetInfoTask.onPostExecute binds it. createFieldListLayouts and
     * the add*Section helpers therefore must not run before that.
     */
    private LinearLayout    mCardFieldListLayout     = null;

    /**
     * The first local account stored with role ROLE_BOSS. It is null when the table has none, and
     * it is reset to null at the start of each GetInfoTask.
     */
    private AccountInfoLess mBossAccount             = null;
    /**
     * Local accounts stored with role ROLE_SUBORDINATE, as returned by DBManager. They are shown
     * as a single joined row.
     */
    private ArrayList<AccountInfoLess> mSubordinateAccountList = null;

    /**
     * Built with the no-argument Handler constructor, so it delivers on the looper of the thread
     * that creates the fragment. It is passed to LogoutDialogFragment through setHandler, so the
     * dialog's result comes back here.
     */
    @SuppressLint("HandlerLeak")
    private Handler mAccountHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("ZenveTia",String.format(Locale.US,"mAccountHandler: [%d][%d][%s]", msg.arg1, msg.arg2, msg.obj));
            // Only what == 100 (the logout confirmation) acts: LogoutTask signs out and closes the
            // screen with RESULT_OK. Any other message is only logged.
            if (msg.what == 100) {
                showProgressDialog();
                new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Uses the deprecated Activity overload. The stored activity is what isFragmentAlive checks
     * before dialogs and tasks touch the UI.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Only inflates and stores the view. Content is filled asynchronously once GetInfoTask
     * finishes, so the list starts out empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        mRootView = inflater.inflate(R.layout.fragment_accountinfo, container, false);
        return mRootView;
    }

    /**
     * The back control finishes the host activity directly, without setting a result. Only
     * LogoutTask sets RESULT_OK.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d("ZenveTia","AccountInfoFragment " + "onActivityCreated");

        FrameLayout backButton = (FrameLayout) mRootView.findViewById(R.id.frameLayout_BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.finish();
            }
        });
    }

    /**
     * Reloads on every resume, so returning from UserInfoActivity shows freshly fetched data.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Skips the load when the activity is finishing or the fragment is detached or being
        // removed. This keeps the progress dialog from being shown against a dead window.
        if (isFragmentAlive()) {
            showProgressDialog();
            new GetInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Rebuilds the whole list from three inputs: preferences (name, account, abilities),
     * mBossAccount and mSubordinateAccountList. The order is the account row, then the
     * organization relationship rows, then the ability rows, then the logout button. It must run
     * on the main thread after mCardFieldListLayout is bound.
     */
    private void createFieldListLayouts() {
        // Clearing first matters because this runs after every resume. Without it, each return to
        // the page would append a second copy of all rows.
        mCardFieldListLayout.removeAllViews();

        ////////////////////////////////////////////////
        // Account Section

        LinearLayout fieldViewElementLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(mActivity), false);

        // The account row is the only tappable one. It opens UserInfoActivity, and onResume
        // reloads the page when the user comes back.
        if (fieldViewElementLayout != null) {
            fieldViewElementLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, UserInfoActivity.class);
                    startActivity(intent);
                }
            });

            FrameLayout frameLayout_ProfileFrame = fieldViewElementLayout.findViewById(R.id.imageView_ProfileFrame);
            frameLayout_ProfileFrame.setVisibility(View.GONE);

            TextView tv = fieldViewElementLayout.findViewById(R.id.textView_PrimaryTextLeft);
            // The user name comes from preferences, which GetInfoTask updates from the account
            // details response just before this runs.
            tv.setText(StringUtil.filterNull(AppPreferenceManager.getInstance().getUserName(mActivity)));

            TextView tv2 = fieldViewElementLayout.findViewById(R.id.textView_SecondaryText);
            // The secondary line shows the account stored for whichever mode getIsPublicURL
            // reports, so it matches the account that was used to sign in.
            if (AppPreferenceManager.getInstance().getIsPublicURL(mActivity)) {
                tv2.setText(StringUtil.filterNull(AppPreferenceManager.getInstance().getUserAccountPublic(mActivity)));
            } else {
                tv2.setText(StringUtil.filterNull(AppPreferenceManager.getInstance().getUserAccount(mActivity)));
            }

            // The action area is shown only for its chevron icon. Making it non-clickable lets a
            // tap anywhere on the row reach the row's own listener.
            FrameLayout buttonLayout = fieldViewElementLayout.findViewById(R.id.frameLayout_ActionButton);
            buttonLayout.setVisibility(View.VISIBLE);
            buttonLayout.setClickable(false);

            ImageView imageViewActionIcon = (ImageView) fieldViewElementLayout.findViewById(R.id.imageView_ActionIcon);
            Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.selector_button_chevron);
            imageViewActionIcon.setBackground(drawable);

            buttonLayout.setVisibility(View.VISIBLE);

            mCardFieldListLayout.addView(fieldViewElementLayout);
        }

        ////////////////////////////////////////////////
        // Organization Relationship Section

        int count = 0;

        // Adding a boss row also opens the relationship section, and count records that the
        // section header is already in place.
        if (mBossAccount != null) {
            fieldViewElementLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(mActivity), false);
            TextView tv = fieldViewElementLayout.findViewById(R.id.textView_PrimaryTextLeft);
            tv.setText(mBossAccount.name);
            TextView tv2 = fieldViewElementLayout.findViewById(R.id.textView_SecondaryText);
            tv2.setText(R.string.Com_Boss);

            FrameLayout frameLayout_ProfileFrame = fieldViewElementLayout.findViewById(R.id.imageView_ProfileFrame);
            frameLayout_ProfileFrame.setVisibility(View.GONE);

            addStartSection(mActivity.getResources().getString(R.string.Com_OrganizationRelationship));
            mCardFieldListLayout.addView(fieldViewElementLayout);
            count++;
        }

        // An empty or null subordinate list adds nothing. The header is added here only when there
        // was no boss row. When there was one, an end section separates the boss row from the
        // subordinate row.
        if (mSubordinateAccountList != null && mSubordinateAccountList.size() > 0) {
            if (count > 0) {
                addEndSection();
            } else {
                addStartSection(mActivity.getResources().getString(R.string.Com_OrganizationRelationship));
            }

            // All subordinate names go into one row joined by "; ". The separator is added only
            // once name already holds text, as judged by StringUtil.isValid, so for Ann and Bo the
            // row reads "Ann; Bo".
            String name = "";
            for (AccountInfoLess account : mSubordinateAccountList) {
                if (StringUtil.isValid(name)) {
                    name += "; ";
                }
                name += account.name;
            }

            fieldViewElementLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry, new LinearLayout(mActivity), false);
            TextView tv = fieldViewElementLayout.findViewById(R.id.textView_PrimaryTextLeft);
            tv.setText(name);
            TextView tv2 = fieldViewElementLayout.findViewById(R.id.textView_SecondaryText);
            tv2.setText(R.string.Com_Subordinates);

            FrameLayout frameLayout_ProfileFrame = fieldViewElementLayout.findViewById(R.id.imageView_ProfileFrame);
            frameLayout_ProfileFrame.setVisibility(View.GONE);

            mCardFieldListLayout.addView(fieldViewElementLayout);
        }

        // Starts true and is cleared by each ability row that is actually added. If it is still
        // true after the three checks, a single Tip_NoAbility row fills the section.
        boolean bNoAbility = true;

        // The ability header is always added, whatever the relationship section contained.
        addStartSection(mActivity.getResources().getString(R.string.Com_UserAbility));

        // Each granted ability flag from preferences adds one single-text row followed by an end
        // section. The export, scan-card and print checks are independent, so zero to three rows
        // can appear.
        if (AppPreferenceManager.getInstance().getUserExportAbility(getActivity())) {
            fieldViewElementLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);
            if (fieldViewElementLayout != null) {
                FrameLayout frameLayout_ProfileFrame = fieldViewElementLayout.findViewById(R.id.frameLayout_Avatar);
                frameLayout_ProfileFrame.setVisibility(View.GONE);

                TextView tv = fieldViewElementLayout.findViewById(R.id.textView_Text);
                tv.setText(R.string.Com_Export_Contact_Permission);
                mCardFieldListLayout.addView(fieldViewElementLayout);
                addEndSection();
                bNoAbility = false;
            }
        }

        if (AppPreferenceManager.getInstance().getUserSecretaryAbility(getActivity())) {
            fieldViewElementLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);
            if (fieldViewElementLayout != null) {
                FrameLayout frameLayout_ProfileFrame = fieldViewElementLayout.findViewById(R.id.frameLayout_Avatar);
                frameLayout_ProfileFrame.setVisibility(View.GONE);

                TextView tv = fieldViewElementLayout.findViewById(R.id.textView_Text);
                tv.setText(R.string.Com_ScanCard_Permission);
                mCardFieldListLayout.addView(fieldViewElementLayout);
                addEndSection();
                bNoAbility = false;
            }
        }

        if (AppPreferenceManager.getInstance().getUserPrintAbility(getActivity())) {
            fieldViewElementLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);
            if (fieldViewElementLayout != null) {
                FrameLayout frameLayout_ProfileFrame = fieldViewElementLayout.findViewById(R.id.frameLayout_Avatar);
                frameLayout_ProfileFrame.setVisibility(View.GONE);

                TextView tv = fieldViewElementLayout.findViewById(R.id.textView_Text);
                tv.setText(R.string.Com_Print_Permission);
                mCardFieldListLayout.addView(fieldViewElementLayout);
                addEndSection();
                bNoAbility = false;
            }
        }

        // Reached only when none of the three ability flags produced a row. This keeps the ability
        // section from being left with a header and no rows.
        if (bNoAbility) {
            fieldViewElementLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);
            if (fieldViewElementLayout != null) {
                FrameLayout frameLayout_ProfileFrame = fieldViewElementLayout.findViewById(R.id.frameLayout_Avatar);
                frameLayout_ProfileFrame.setVisibility(View.GONE);

                TextView tv = fieldViewElementLayout.findViewById(R.id.textView_Text);
                tv.setText(R.string.Tip_NoAbility);
                mCardFieldListLayout.addView(fieldViewElementLayout);
                addEndSection();
            }
        }

        // The logout button is built in code rather than inflated, and it always goes last in the
        // list.
        Button logout = new Button(mActivity);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog reports back through mAccountHandler. A message with what 100 reaches
                // handleMessage and starts LogoutTask there, not in this click listener.
                LogoutDialogFragment dialog = new LogoutDialogFragment();
                dialog.setHandler(mAccountHandler);
                dialog.show(mActivity.getFragmentManager(),"account_logout");
            }
        });
        Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.selector_button_orange);
        logout.setBackground(drawable);
        logout.setText(R.string.Sync_Logout);
        // The white text colour comes from the tipsmanager module's resources, not this app's R.
        logout.setTextColor(mActivity.getColor(com.zenvetia.tipsmanager.R.color.white));

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // One padding_default_mini dimension, converted to whole pixels, is used for all four
        // margins so the button sits inset evenly inside the full-width list.
        int margin = (int)mActivity.getResources().getDimension(R.dimen.padding_default_mini);
        layoutParams.topMargin = margin;
        layoutParams.bottomMargin = margin;
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
        logout.setLayoutParams(layoutParams);

        // Appended after all section rows. Because the list is cleared at the start, the button
        // appears once per rebuild.
        mCardFieldListLayout.addView(logout);
    }

    /**
     * Inflates a section header and writes the title into its TextView, which is looked up by the
     * androidx.media title id. A new FrameLayout is passed as the inflate parent only so the
     * layout parameters resolve; the header is attached to mCardFieldListLayout instead.
     */
    private void addStartSection(String title) {
        FrameLayout fieldViewStartLayout = (FrameLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_section_start, new FrameLayout(mActivity), false);
        TextView textViewStart = fieldViewStartLayout.findViewById(androidx.media.R.id.title);
        textViewStart.setText(title);
        mCardFieldListLayout.addView(fieldViewStartLayout);
    }

    private void addSubSection() {
        LinearLayout fieldViewSubSectionLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_sub, new LinearLayout(mActivity), false);
        mCardFieldListLayout.addView(fieldViewSubSectionLayout);
    }

    /**
     * Appends a section end view. The callers use it to close a block of rows, or to separate the
     * boss row from the subordinate row.
     */
    private void addEndSection() {
        FrameLayout fieldViewEndSectionLayout = (FrameLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_section_end, new FrameLayout(mActivity), false);
        mCardFieldListLayout.addView(fieldViewEndSectionLayout);
    }

    /**
     * Makes one spinner that cannot be cancelled and reuses it on later calls. The user therefore
     * cannot dismiss it while a task is running; only hideProgressDialog closes it.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
        }
        mProgressDialog.show();
    }

    /**
     * Dismisses only a dialog that is showing while the fragment is still alive. Any exception
     * from dismiss is printed rather than thrown, so a task finishing during teardown does not
     * crash the post-execute step.
     */
    private void hideProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fragment counts as alive only while it is attached to a non-finishing activity and is
     * neither being removed nor detached. All five conditions must hold.
     */
    private boolean isFragmentAlive() {
        return (this.mActivity != null &&
                !this.mActivity.isFinishing() &&
                isAdded() &&
                !isRemoving() &&
                !isDetached());
    }

    /**
     * Loads account relationships from the server into the local table, then reads the boss and
     * subordinates back from that table. The page therefore still shows the last stored
     * relationships, plus an error toast, when any remote step fails.
     */
    private class GetInfoTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Set true before each request and cleared by that request's callback. It is volatile so
         * the write made on the callback thread is seen by the polling loop in doInBackground.
         */
        private volatile boolean     mIsWaitingResponse = false;
        /**
         * Starts at -100 and ends as the outcome of the last step that ran. Any negative value
         * stops the following steps and is turned into a toast message by ErrorCodeUtil. Retrofit
         * callbacks write it while doInBackground is paused in its polling loop.
         */
        private int         mReturnCode = -100;
        /**
         * Collects every account fetched in this run, each tagged with a role string. Only the
         * other-account step writes this list to the database.
         */
        private ArrayList<AccountInfoExt> mAccounts = new ArrayList<AccountInfoExt>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d("ZenveTia","AccountInfoFragment GetInfoTask onPreExecute");
        }

        /**
         * Runs the token refresh and then four requests strictly in sequence. Each request is
         * started only if mReturnCode is still non-negative, and each waits for its callback
         * before the next one starts.
         */
        @Override
        protected Integer doInBackground(Void... voids) {
            ////////////////////////////////////////////////////////////////////////
            // Init Variable
            mBossAccount = null;
            // Both fields are cleared before any network work. If the local table then has no
            // matching accounts, the page shows none instead of the previous resume's values.
            mSubordinateAccountList = null;

            ////////////////////////////////////////////////////////////////////////
            // Renew Token
            mReturnCode = RestManager.refreshTokenOrLoginInApp(mActivity);

            // A negative result from the token refresh skips all four requests. The code still
            // falls through to the local read, so stored data is shown with an error toast.
            if (mReturnCode >= 0) {

                // Reset so the account details step must positively set 0. If it returns errorCode
                // 200 with no data, -100 stays and the later steps are skipped.
                mReturnCode = -100;

                // One token, read after the refresh, is used for all four requests in this run.
                String userToken = AppPreferenceManager.getInstance().getUserToken(mActivity);
                RestClient.ApiUserAccount client = RestClient.getApiUserAccount();
                // A null client skips every request. mReturnCode stays -100, so the page is built
                // from local data and an error toast is shown.
                if (client != null) {

                    ///////////////////////////////////////////////
                    // Get Account Info

                    mIsWaitingResponse = true;

                    // The flag is set before enqueue. If it were set afterwards, a callback that
                    // had already cleared it would be overwritten, and the loop below would never
                    // exit.
                    Call<AccountInfoResponseResult> caller = RestClient.getApiUserAccount().get_account_details(userToken);

                    caller.enqueue(new Callback<AccountInfoResponseResult>() {
                        @Override
                        public void onResponse(@NotNull Call<AccountInfoResponseResult> call, @NotNull Response<AccountInfoResponseResult> response) {
                            String logMessage;
                            // When there is no body, the error body is logged and the line shows
                            // [null] in place of the error code.
                            if(response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
                                        response.code(),
                                        response.isSuccessful(),
                                        "");
                            } else {
                                String errMsg = response.body().message;
                                logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                        response.code(),
                                        response.isSuccessful(),
                                        response.body().errorCode,errMsg);
                            }
                            Log.i("ZenveTia",logMessage);
                            // Only a successful HTTP response with a body is inspected. The
                            // errorCode field inside the body then picks the outcome, and anything
                            // else gives -2.
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().errorCode == 200) {
                                    // The signed-in account is recorded as ROLE_OWNER. Its name is
                                    // also written to preferences, which is where the account
                                    // row's primary text reads it.
                                    if (response.body().data != null) {
                                        AccountInfoExt account = new AccountInfoExt();
                                        account.name = response.body().data.name;
                                        account.email = response.body().data.email;
                                        account.guid = response.body().data.guid;
                                        account.status = response.body().data.status;
                                        account.role = "ROLE_OWNER";
                                        account.accountSubscriptionStatus = response.body().data.accountSubscriptionStatus;

                                        mAccounts.add(account);

                                        AppPreferenceManager.getInstance().setUserName(mActivity, response.body().data.name);
                                        mReturnCode = 0;
                                    }
                                } else if (response.body().errorCode == 401) {
                                    // For server codes 401, 469 and 485 every step stores a
                                    // negative code and calls MainActivity.restartApp, while 498
                                    // only stores -25. The later steps are skipped in each of
                                    // these cases.
                                    mReturnCode = -3;
                                    MainActivity.restartApp(mActivity);
                                } else if (response.body().errorCode == 469) {
                                    mReturnCode = -27;
                                    MainActivity.restartApp(mActivity);
                                } else if (response.body().errorCode == 485) {
                                    mReturnCode = -96;
                                    MainActivity.restartApp(mActivity);
                                } else if (response.body().errorCode == 498) {
                                    mReturnCode = -25;
                                } else {
                                    // Any errorCode not listed above, and any unsuccessful or
                                    // empty response below, maps to the generic -2.
                                    mReturnCode = -2;
                                }
                            } else {
                                mReturnCode = -2;
                            }
                            // Clearing the flag last means mReturnCode is already stored when the
                            // polling loop reads it.
                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(@NotNull Call<AccountInfoResponseResult> call, @NotNull Throwable t) {
                            String errorMessage = t.getMessage();
                            Log.i("ZenveTia",String.format(Locale.US,"onFailure: [%s] [%s]", t, errorMessage));

                            String tStr = t.toString();
                            // A network failure whose text contains "Timeout" maps to -7, and any
                            // other failure maps to -2. The same check is repeated in every
                            // request's onFailure.
                            if (StringUtil.isValid(tStr) && tStr.contains("Timeout")) {
                                mReturnCode = -7;
                            } else {
                                mReturnCode = -2;
                            }
                            mIsWaitingResponse = false;
                        }
                    });

                    // The background thread polls every 1 ms until the callback runs. This turns
                    // the asynchronous enqueue into a blocking step, so the next request starts
                    // only after this one has finished.
                    while (mIsWaitingResponse) {
                        SystemClock.sleep(1);
                    }

                    if (mReturnCode >= 0) {
                        ///////////////////////////////////////////////
                        // Get Boss Info

                        mIsWaitingResponse = true;

                        // The boss request reuses the client checked above. A found boss is added
                        // as ROLE_BOSS.
                        client.get_boss(userToken).enqueue(new Callback<AccountInfoLessResponseResult>() {
                            @Override
                            public void onResponse(@NotNull Call<AccountInfoLessResponseResult> call, @NotNull Response<AccountInfoLessResponseResult> response) {
                                String logMessage;
                                if(response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                    logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
                                            response.code(),
                                            response.isSuccessful(),
                                            "");
                                } else {
                                    String errMsg = response.body().message;
                                    logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                            response.code(),
                                            response.isSuccessful(),
                                            response.body().errorCode,errMsg);
                                }
                                Log.i("ZenveTia",logMessage);
                                if (response.isSuccessful() && response.body() != null) {
                                    if (response.body().errorCode == 200) {
                                        if (response.body() != null) {
                                            if (response.body().data != null) {
                                                // Success is set only when data is present. With
                                                // errorCode 200 and no data, mReturnCode keeps the 0
                                                // left by the account details step.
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
                                    } else if (response.body().errorCode == 404) {
                                        // Here errorCode 404 counts as success with no boss. The
                                        // stored boss guid is emptied and the run continues.
                                        AppPreferenceManager.getInstance().setUserBossGuid(mActivity, "");
                                        mReturnCode = 0;
                                    } else if (response.body().errorCode == 485) {
                                        mReturnCode = -96;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == 401) {
                                        mReturnCode = -3;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == 469) {
                                        mReturnCode = -27;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == 498) {
                                        mReturnCode = -25;
                                    } else {
                                        mReturnCode = -2;
                                    }
                                } else {
                                    mReturnCode = -2;
                                }
                                mIsWaitingResponse = false;
                            }

                            @Override
                            public void onFailure(@NotNull Call<AccountInfoLessResponseResult> call, @NotNull Throwable t) {
                                String errorMessage = t.getMessage();
                                Log.i("ZenveTia",String.format(Locale.US,"onFailure: [%s] [%s]", t, errorMessage));

                                String tStr = t.toString();
                                if (StringUtil.isValid(tStr) && tStr.contains("Timeout")) {
                                    mReturnCode = -7;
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

                    // Subordinates are fetched only if both earlier steps left mReturnCode
                    // non-negative.
                    if (mReturnCode >= 0) {
                        ///////////////////////////////////////////////
                        // Get Subordinate Info

                        mIsWaitingResponse = true;

                        client.get_subordinates(userToken).enqueue(new Callback<AccountInfoLessListResponseResult>() {
                            @Override
                            public void onResponse(@NotNull Call<AccountInfoLessListResponseResult> call, @NotNull Response<AccountInfoLessListResponseResult> response) {
                                String logMessage;
                                if(response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                    logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
                                            response.code(),
                                            response.isSuccessful(),
                                            "");
                                } else {
                                    String errMsg = response.body().message;
                                    logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                            response.code(),
                                            response.isSuccessful(),
                                            response.body().errorCode,errMsg);
                                }
                                Log.i("ZenveTia",logMessage);
                                if (response.isSuccessful() && response.body() != null) {
                                    if (response.body().errorCode == 200) {
                                        if (response.body() != null) {
                                            if (response.body().data != null) {
                                                mReturnCode = 0;
                                                // Every returned subordinate becomes a
                                                // ROLE_SUBORDINATE entry. An empty data list still
                                                // sets 0 and adds nothing.
                                                for (AccountInfoLess accountLess : response.body().data) {
                                                    AccountInfoExt account = new AccountInfoExt();
                                                    account.name = accountLess.name;
                                                    account.email = accountLess.email;
                                                    account.guid = accountLess.guid;
                                                    account.status = accountLess.status;
                                                    account.role = "ROLE_SUBORDINATE";
                                                    account.accountSubscriptionStatus = accountLess.accountSubscriptionStatus;

                                                    mAccounts.add(account);
                                                }
                                            }
                                        }
                                    } else if (response.body().errorCode == 404) {
                                        // As with the boss step, errorCode 404 counts as success
                                        // with no subordinates.
                                        mReturnCode = 0;
                                    } else if (response.body().errorCode == 485) {
                                        mReturnCode = -96;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == 401) {
                                        mReturnCode = -3;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == 469) {
                                        mReturnCode = -27;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == 498) {
                                        mReturnCode = -25;
                                    } else {
                                        mReturnCode = -2;
                                    }
                                } else {
                                    mReturnCode = -2;
                                }
                                mIsWaitingResponse = false;
                            }

                            @Override
                            public void onFailure(@NotNull Call<AccountInfoLessListResponseResult> call, @NotNull Throwable t) {
                                String errorMessage = t.getMessage();
                                Log.i("ZenveTia",String.format(Locale.US,"onFailure: [%s] [%s]", t, errorMessage));

                                String tStr = t.toString();
                                if (StringUtil.isValid(tStr) && tStr.contains("Timeout")) {
                                    mReturnCode = -7;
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

                    // This last step merges the extra accounts and replaces the local table. It is
                    // the only place in this run where the database is written.
                    if (mReturnCode >= 0) {
                        ///////////////////////////////////////////////
                        // Get Other Account List

                        mIsWaitingResponse = true;

                        // In the 200 branch this callback leaves mReturnCode unchanged, so the
                        // non-negative value from the subordinate step carries through as the
                        // result.
                        client.get_other_account_list(userToken).enqueue(new Callback<AccountInfoLessListResponseResult>() {
                            @Override
                            public void onResponse(@NotNull Call<AccountInfoLessListResponseResult> call, @NotNull Response<AccountInfoLessListResponseResult> response) {
                                String logMessage;
                                if(response.body() == null) {
                                    RestManager.logResponseBody(response.errorBody());
                                    logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
                                            response.code(),
                                            response.isSuccessful(),
                                            "");
                                } else {
                                    String errMsg = response.body().message;
                                    logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                            response.code(),
                                            response.isSuccessful(),
                                            response.body().errorCode,errMsg);
                                }
                                Log.i("ZenveTia",logMessage);
                                if (response.isSuccessful() && response.body() != null) {
                                    if (response.body().errorCode == 200) {
                                        if (response.body() != null) {
                                            // With errorCode 200 but no data, nothing is merged
                                            // and the local table keeps its previous contents.
                                            if (response.body().data != null) {
                                                for (AccountInfoLess accountLess : response.body().data) {
                                                    AccountInfoExt account = new AccountInfoExt();
                                                    account.name = accountLess.name;
                                                    account.email = accountLess.email;
                                                    account.guid = accountLess.guid;
                                                    account.status = accountLess.status;
                                                    account.role = "ROLE_OTHER";
                                                    account.accountSubscriptionStatus = accountLess.accountSubscriptionStatus;

                                                    // Each other account is added only if no collected
                                                    // account has the same guid, compared ignoring case.
                                                    // An account returned earlier as boss or subordinate
                                                    // keeps that role: if subordinate guid "ab" is
                                                    // already collected, an other entry "AB" is dropped.
                                                    boolean isExist = false;
                                                    for (AccountInfoExt existAccount : mAccounts) {
                                                        if (existAccount.guid.compareToIgnoreCase(accountLess.guid) == 0) {
                                                            isExist = true;
                                                            break;
                                                        }
                                                    }

                                                    if (!isExist) {
                                                        mAccounts.add(account);
                                                    }
                                                }

                                                // The whole account table is emptied and refilled
                                                // from mAccounts. This includes the owner, boss and
                                                // subordinates gathered earlier in this run, so the
                                                // table ends up exactly matching this fetch.
                                                DBManager.mCard.deleteAllAccount();
                                                for (AccountInfoExt account : mAccounts) {
                                                    DBManager.mCard.insertAccount(account);
                                                }
                                            }
                                        }
                                    } else if (response.body().errorCode == 401) {
                                        mReturnCode = -3;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == 469) {
                                        mReturnCode = -27;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == 485) {
                                        mReturnCode = -96;
                                        MainActivity.restartApp(mActivity);
                                    } else if (response.body().errorCode == 498) {
                                        mReturnCode = -25;
                                    } else {
                                        mReturnCode = -2;
                                    }
                                } else {
                                    mReturnCode = -2;
                                }
                                mIsWaitingResponse = false;
                            }

                            @Override
                            public void onFailure(@NotNull Call<AccountInfoLessListResponseResult> call, @NotNull Throwable t) {
                                String errorMessage = t.getMessage();
                                Log.i("ZenveTia",String.format(Locale.US,"onFailure: [%s] [%s]", t, errorMessage));

                                String tStr = t.toString();
                                if (StringUtil.isValid(tStr) && tStr.contains("Timeout")) {
                                    mReturnCode = -7;
                                } else {
                                    mReturnCode = -2;
                                }
                                mIsWaitingResponse = false;
                            }
                        });

                        // Same 1 ms polling as the earlier steps. The local read below starts only
                        // after the database rewrite in the callback has finished.
                        while (mIsWaitingResponse) {
                            SystemClock.sleep(1);
                        }
                    }
                }
            }

            ////////////////////////////////////////////////////////////////////////
            // Get Local

            ArrayList<AccountInfoLess> accountList = DBManager.mCard.queryAccountByRole("ROLE_BOSS");

            // The first ROLE_BOSS row becomes mBossAccount, and its guid is saved to preferences.
            // That stored guid overrides the empty guid written by a 404 boss response whenever
            // the table still holds a boss row.
            if (accountList != null && accountList.size() > 0) {
                mBossAccount = accountList.get(0);
                AppPreferenceManager.getInstance().setUserBossGuid(mActivity, mBossAccount.guid);
            }

            // Read whether or not the remote steps succeeded, so a failed refresh shows whatever
            // was stored last.
            mSubordinateAccountList = DBManager.mCard.queryAccountByRole("ROLE_SUBORDINATE");

            return mReturnCode;
        }

        /**
         * Runs on the main thread. The list is bound and rebuilt even on failure, so the page
         * always shows the local data, and an error toast is added for negative results.
         */
        @Override
        protected void onPostExecute(Integer integer) {
            hideProgressDialog();

            // The field list container is looked up here rather than in onCreateView. It must be
            // assigned before createFieldListLayouts dereferences it.
            mCardFieldListLayout = (LinearLayout) mRootView.findViewById(R.id.linearLayout_FieldList);

            createFieldListLayouts();

            // The task's mReturnCode field is checked, not the parameter; doInBackground returned
            // that same value. ErrorCodeUtil turns it into the text of a long toast.
            if (mReturnCode < 0) {
                String message = ErrorCodeUtil.queryErrorMessage(mActivity, mReturnCode);
                Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(integer);
        }
    }

    /**
     * Signs the user out on the server if possible and always clears the local sign-in state. It
     * then closes the host activity with RESULT_OK.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Starts true but is set again right before enqueue. It is volatile so the callback's
         * write is seen by the polling loop.
         */
        private volatile boolean     mIsWaitingResponse = true;
        private int         mReturnCode = -100;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d("ZenveTia","LogoutTask onPreExecute");
        }

        /**
         * The server logout is attempted only when the token refresh succeeds and an Auth client
         * exists. The local clearing after it runs in every case.
         */
        @Override
        protected Integer doInBackground(Void... voids) {

            ////////////////////////////////////////////////////////////////////////
            // Renew Token
            mReturnCode = RestManager.refreshTokenOrLoginInApp(mActivity);

            // A failed refresh skips the server call, but the code still falls through to clear
            // the auto-login flag and token.
            if (mReturnCode >= 0) {

                mReturnCode = -100;

                String userToken = AppPreferenceManager.getInstance().getUserToken(mActivity);
                RestClient.Auth client = RestClient.getAuth();
                if (client != null) {
                    ///////////////////////////////////////////////
                    // Logout

                    mIsWaitingResponse = true;


                    // errorCode 200 gives 0 and anything else gives -2. No restart path exists
                    // here, unlike in GetInfoTask.
                    client.logout(userToken).enqueue(new Callback<MessageResponseResult>() {
                        @Override
                        public void onResponse(@NotNull Call<MessageResponseResult> call, @NotNull Response<MessageResponseResult> response) {
                            String logMessage;
                            if(response.body() == null) {
                                RestManager.logResponseBody(response.errorBody());
                                logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]",
                                        response.code(),
                                        response.isSuccessful(),
                                        "");
                            } else {
                                String errMsg = response.body().message;
                                logMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]",
                                        response.code(),
                                        response.isSuccessful(),
                                        response.body().errorCode,errMsg);
                            }
                            Log.i("ZenveTia",logMessage);

                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().errorCode == 200) {
                                    mReturnCode = 0;
                                } else {
                                    mReturnCode = -2;
                                }
                            } else {
                                mReturnCode = -2;
                            }
                            mIsWaitingResponse = false;
                        }

                        @Override
                        public void onFailure(@NotNull Call<MessageResponseResult> call, @NotNull Throwable t) {
                            Log.i("ZenveTia","onFailure: [" + t + "] [" + t.getMessage() + "]");

                            String tStr = t.toString();
                            if (StringUtil.isValid(tStr) && tStr.contains("Timeout")) {
                                mReturnCode = -7;
                            } else {
                                mReturnCode = -2;
                            }
                            mIsWaitingResponse = false;
                        }
                    });

                    // Blocks the background thread until the logout callback clears the flag, so
                    // the token is cleared only after the server call has finished.
                    while (mIsWaitingResponse) {
                        SystemClock.sleep(1);
                    }
                }
            }

            // Only the auto-login flag for the current mode, public or not, is turned off. The
            // other mode's flag is left as stored.
            if (AppPreferenceManager.getInstance().getIsPublicURL(mActivity)) {
                AppPreferenceManager.getInstance().setIsAutoLoginPublic(mActivity, false);
            } else {
                AppPreferenceManager.getInstance().setIsAutoLogin(mActivity, false);
            }
            // An empty token and a token time of 0 clear the stored session whatever the server
            // answered.
            AppPreferenceManager.getInstance().setUserToken(mActivity,"");
            AppPreferenceManager.getInstance().setTokenTime(mActivity,0L);

            return mReturnCode;
        }

        /**
         * The return code is ignored here: the dialog is hidden and the activity always finishes
         * with RESULT_OK, with no error toast.
         */
        @Override
        protected void onPostExecute(Integer integer) {

            Log.d("ZenveTia","LogoutTask onPostExecute");

            hideProgressDialog();

            // RESULT_OK is set before finish so the calling activity receives it in its result
            // callback.
            mActivity.setResult(Activity.RESULT_OK);
            mActivity.finish();

            super.onPostExecute(integer);
        }
    }
}
