/*
 * Shows the signed-in user's name and lets the user rename the account or change the password,
 * each only while the network is connected. The attached activity is kept in mActivity and the
 * inflated view in mRootView. Click handlers are wired in onActivityCreated, so onCreateView must
 * already have stored the root view. A successful rename refreshes the label and copies the name
 * from preferences into the stored account record. A successful password change empties the saved
 * token and starts RefreshTokenTask, which either confirms with a toast or clears auto-login and
 * the saved password for the active URL type and restarts the app.
 */
package com.zenvetia.bcr.worldcard.interfaces.userinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.RestResponseListener;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.AccountInfoExt;

public class UserInfoFragment extends Fragment {

    /**
     * Set in onAttach and used by every handler and by the background task for preferences,
     * dialogs and toasts.
     */
    private Activity mActivity;
    private View mRootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to
        // container itself; the same view is kept for lookups here and inside the rename callback.
        mRootView = inflater.inflate(R.layout.fragment_userinfo, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FrameLayout frameLayoutBack = (FrameLayout) mRootView.findViewById(R.id.frameLayout_BackButton);
        // The back control finishes the whole host activity, not just this fragment.
        frameLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });

        TextView textViewUserName = (TextView) mRootView.findViewById(R.id.textView_UserNameEntry);
        textViewUserName.setText(AppPreferenceManager.getInstance().getUserName(mActivity));


        LinearLayout linearLayoutUserName = (LinearLayout) mRootView.findViewById(R.id.linearLayout_UserName);
        linearLayoutUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renaming needs the server, so without a connection only a long error toast is
                // shown.
                if (NetworkUtil.isConnected(mActivity)) {
                    RestManager.showChangeAccountDisplayNameDialog(mActivity, AppPreferenceManager.getInstance().getUserName(mActivity), new RestResponseListener() {
                        @Override
                        public void onResponse(boolean isSuccess, int step, String message) {
                            // After a successful rename, both the label and the account record
                            // found by the user's GUID are filled from the preference value, so
                            // all three end up matching.
                            if (isSuccess) {
                                TextView textViewUserName = (TextView) mRootView.findViewById(R.id.textView_UserNameEntry);
                                textViewUserName.setText(AppPreferenceManager.getInstance().getUserName(mActivity));
                                String guid = AppPreferenceManager.getInstance().getUserGUID(mActivity);
                                AccountInfoExt accountInfo = DBManager.mCard.queryAccountExt(guid);
                                accountInfo.name = AppPreferenceManager.getInstance().getUserName(mActivity);
                                DBManager.mCard.insertOrUpdateAccountExt(accountInfo);
                            }
                        }
                    });
                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                }
            }
        });

        LinearLayout linearLayoutChangePassword = (LinearLayout) mRootView.findViewById(R.id.linearLayout_ChangePassword);
        linearLayoutChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (NetworkUtil.isConnected(mActivity)) {
                    // Only account type 0 can change its password here; type 1 gets a dialog
                    // saying it cannot, and any other value does nothing.
                    int type = AppPreferenceManager.getInstance().getSelectAccountType(mActivity);
                    switch (type) {
                        case 0: {

                            // 把 PPX 後台帳號分成 ANDROID, ANDROID_TABLET
                            String source = "ANDROID";
                            if (Global.mIsTable) {
                                source = "ANDROID_TABLET";
                            }
                            String deviceID = AppPreferenceManager.getInstance().getDeviceID(mActivity);

                            // The current password is taken from the public-URL copy when
                            // getIsPublicURL is true, otherwise from the default copy; an invalid
                            // value stops here with a wrong-password toast.
                            String password = AppPreferenceManager.getInstance().getUserPassword(mActivity);
                            if (AppPreferenceManager.getInstance().getIsPublicURL(mActivity)) {
                                password = AppPreferenceManager.getInstance().getUserPasswordPublic(mActivity);
                            }
                            if (!StringUtil.isValid(password)) {
                                Toast.makeText(mActivity, R.string.Tip_WrongPassword, Toast.LENGTH_SHORT).show();
                            } else {

                                // The stored value is passed through RestManager.decodePassword
                                // before the dialog receives it as the current password.
                                RestManager.showChangePasswordDialog(source, deviceID, true, mActivity, RestManager.decodePassword(password), new RestResponseListener() {
                                    @Override
                                    public void onResponse(boolean isSuccess, int step, String message) {
                                        if (isSuccess) {
                                            // The saved token is emptied before the refresh task
                                            // runs, so the task starts without the token issued
                                            // under the old password.
                                            AppPreferenceManager.getInstance().setUserToken(mActivity, "");
                                            // Runs on the thread pool executor, so it does not
                                            // wait behind other AsyncTasks on the default serial
                                            // executor.
                                            new RefreshTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                        }
                                    }
                                }, true);
                            }
                            break;
                        }
                        case 1: {
                            new AlertDialog.Builder(mActivity)
                                    .setCancelable(true)
                                    .setMessage(R.string.Tip_ad_account_cant_change_password)
                                    .setPositiveButton(R.string.Com_Done, new DialogInterface.OnClickListener() {
                                        // Done only closes the dialog.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                            break;
                        }
                    }

                } else {
                    Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * Shows a spinner while RestManager.refreshTokenOrLoginInApp runs off the main thread, then
     * acts on the outcome on the main thread. Any result of zero or more counts as success.
     */
    private class RefreshTokenTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("ZenveTia", "UserInfoFragment RefreshTokenTask onPreExecute");
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mActivity.getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            int refreshResult = RestManager.refreshTokenOrLoginInApp(mActivity);
            // For example, a result of 0 becomes true and -1 becomes false.
            return refreshResult >= 0;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d("ZenveTia", "UserInfoFragment RefreshTokenTask onPostExecute=" + result);

            try {
                // The dialog is dismissed only while it is showing and the fragment is still
                // attached to a live activity. Any exception from dismiss is printed, and the
                // result handling below still runs.
                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (result) {
                Toast.makeText(mActivity, R.string.Tip_ChangePasswordSuccess, Toast.LENGTH_SHORT).show();
            } else {
                // Public-URL and default credentials are stored separately, so only the pair in
                // use loses its auto-login flag and password before the app restarts.
                if (AppPreferenceManager.getInstance().getIsPublicURL(mActivity)) {
                    AppPreferenceManager.getInstance().setIsAutoLoginPublic(mActivity, false);
                    AppPreferenceManager.getInstance().setUserPasswordPublic(mActivity, "");
                } else {
                    AppPreferenceManager.getInstance().setIsAutoLogin(mActivity, false);
                    AppPreferenceManager.getInstance().setUserPassword(mActivity, "");
                }
                MainActivity.restartApp(mActivity);
            }

            super.onPostExecute(result);
        }
    }


    /**
     * Guards UI work that runs after the background task, when the user may already have left this
     * screen.
     */
    private boolean isFragmentAlive() {
        return mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached();
    }

}
