/*
 * Signs the user in to their own contact server and then hands control to the home screen.
 * onCreate first reroutes to the public-server screen if that type was used last. Otherwise it
 * fills the fields from the stored sign-in and, when auto-login applies, starts SignInTask with
 * null values so that RestManager refreshes the stored session. A manual sign-in goes signIn →
 * composeUrl → SignInTask, and that path saves the HTTPS flag and the port before the request.
 * openHome starts MainActivity in a cleared task and forwards any file that was opened with the
 * app. findServer fills the address and port from a server found on the network.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solers.slp.SlpInfo;
import com.zenvetia.bcr.worldcard.defs.PreferenceIDs;
import com.zenvetia.bcr.worldcard.interfaces.cardeditor.LoginURLEditText;
import com.zenvetia.bcr.worldcard.interfaces.setting.GetServerServiceTask;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;

/**
 * The launcher: sign-in at the user's own contact server (address, port, account, password).
 * With auto-login on and a stored sign-in, it signs in again by itself and opens the home screen.
 */
public class LoginActivity extends Activity {
    /**
     * A boolean extra. When true (MainActivity.logoutApp sets it), onCreate does not sign in again
     * by itself.
     */
    public static final String INTENT_ID_LOGOUT = "logout";
    public static final String INTENT_ID_CRASH = "crash";

    private LoginURLEditText mEditTextURL;
    private EditText mEditTextPort;
    private CheckBox mCheckBoxHttps;
    private EditText mEditTextAccount;
    private EditText mEditTextPassword;
    /**
     * Shared by SignInTask and dismissProgress; it is null whenever no sign-in dialog is showing.
     */
    private ProgressDialog mProgressDialog;

    /** The public (hosted) server's screen says true. */
    protected boolean isPublic() {
        // While this returns false, every isPublic() check in this class chooses the own-server
        // preferences, texts and target screens.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.mIsTable = VersionManager.isTablet(this);
        AppPreferenceManager pref = AppPreferenceManager.getInstance();

        // A file opened with the app ("open with") is imported after sign-in: ImportActivity acts on it while this is set.
        if (getIntent() != null && Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
            // The flag is only set here; the file itself travels on in this activity's intent, and
            // openHome passes it to ImportActivity.
            pref.setImportValue(this, true);
        }

        // The launcher (or a file opened with the app) opens the screen of the server type used last.
        if (!isPublic() && pref.getIsPublicURL(this) && getIntent() != null && getIntent().getAction() != null) {
            // The copied intent keeps its action, data and extras, so the public screen gets the
            // same launcher action or opened file. The action check stops a loop: the switch link
            // below starts the other screen with an explicit intent that has no action, so that
            // screen is never sent back here.
            startActivity(new Intent(getIntent()).setClass(this, PublicLoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        mEditTextURL = findViewById(R.id.editText_LoginURL);
        mEditTextPort = findViewById(R.id.editText_LoginPort);
        mCheckBoxHttps = findViewById(R.id.checkBox_LoginHttps);
        mEditTextAccount = findViewById(R.id.editText_LoginAccount);
        mEditTextPassword = findViewById(R.id.editText_LoginPassword);

        // Runs before auto-login is considered, so the fields already show the stored server and
        // account while the automatic sign-in is in progress.
        fillStoredSignIn();

        findViewById(R.id.button_Login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        findViewById(R.id.textView_FindServer).setVisibility(isPublic() ? View.GONE : View.VISIBLE);
        findViewById(R.id.textView_FindServer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findServer();
            }
        });
        findViewById(R.id.textView_ForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same address rules as sign-in. composeUrl always ends with '/', so the
                // appended fragment always follows a slash.
                String url = composeUrl();
                if (url == null) {
                    // This is the same message that signIn shows when no address can be built.
                    Toast.makeText(LoginActivity.this, ErrorCodeUtil.queryErrorMessage(LoginActivity.this, -8), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                intent.putExtra(ForgotPasswordActivity.EXTRA_NAME_URL, url + "#/forgot-password");
                startActivity(intent);
            }
        });
        findViewById(R.id.textView_Register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
        findViewById(R.id.textView_PrivacyPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, PrivacyPolicyActivity.class));
            }
        });
        TextView switchType = findViewById(R.id.textView_SwitchServerType);
        switchType.setText(isPublic() ? R.string.Login_UseOwnServer : R.string.Login_UsePublicServer);
        switchType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the other screen type with an explicit intent that has no action, then
                // finishes this one, so the two login screens never stack.
                startActivity(new Intent(LoginActivity.this, isPublic() ? LoginActivity.class : PublicLoginActivity.class));
                finish();
            }
        });

        // Auto-login needs four things: this is not a logout, auto-login is on for this server
        // type, the server type used last is this screen's type, and a verified login URL is
        // stored.
        boolean isLogout = getIntent() != null && getIntent().getBooleanExtra(INTENT_ID_LOGOUT, false);
        boolean isAutoLogin = isPublic() ? pref.getIsAutoLoginPublic(this) : pref.getIsAutoLogin(this);
        if (!isLogout && isAutoLogin && pref.getIsPublicURL(this) == isPublic()
                && StringUtil.isValid(pref.getLoginUrlVerified(this))) {
            // Null values make SignInTask refresh the stored sign-in instead of sending the
            // fields' values.
            new SignInTask(null, null, null).execute();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the window goes away, so a sign-in that is still running
        // does not leave it attached to a destroyed activity.
        dismissProgress();
        super.onDestroy();
    }

    /** The last sign-in's server and account fill the fields. */
    private void fillStoredSignIn() {
        AppPreferenceManager pref = AppPreferenceManager.getInstance();
        String display = isPublic() ? pref.getLoginUrlForDisplayPublic(this) : pref.getLoginUrlForDisplay(this);
        if (StringUtil.isValid(display)) {
            // The stored URL is split back into the fields. Scheme https, host srv, port 8443 and
            // path /wct give "srv/wct" in the address field, "8443" in the port field and a
            // checked HTTPS box.
            Uri uri = Uri.parse(display);
            String host = StringUtil.filterNull(uri.getHost()) + StringUtil.filterNull(uri.getPath());
            mEditTextURL.setText(host);
            // Uri.getPort() returns -1 when the URL has no port; in that case the port field keeps
            // whatever it already held.
            if (uri.getPort() > 0) {
                mEditTextPort.setText(String.valueOf(uri.getPort()));
            }
            // A missing scheme (null) does not equal "https", so the box ends up unchecked.
            mCheckBoxHttps.setChecked("https".equalsIgnoreCase(uri.getScheme()));
        }
        String account = isPublic() ? pref.getUserAccountPublic(this) : pref.getUserAccount(this);
        mEditTextAccount.setText(StringUtil.filterNull(account));
    }

    /**
     * scheme://host[:port][/path]/ from the fields, or null without a host. The address field
     * takes no ':', so the port has its own field.
     */
    private String composeUrl() {
        String text = mEditTextURL.getText().toString().trim();
        // Trailing slashes are removed first, so "srv/wct/" and "srv/wct" give the same URL, and
        // an input of only slashes becomes empty and returns null.
        while (text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        if (!StringUtil.isValid(text)) {
            return null;
        }
        String host = text;
        String path = "";
        // The first '/' separates host from path: "srv/wct/api" gives host "srv" and path
        // "/wct/api". An input such as "/wct" leaves an empty host and returns null below.
        int slash = text.indexOf('/');
        if (slash >= 0) {
            host = text.substring(0, slash);
            path = text.substring(slash);
        }
        if (!StringUtil.isValid(host)) {
            return null;
        }
        String port = mEditTextPort.getText().toString().trim();
        return (mCheckBoxHttps.isChecked() ? "https" : "http") + "://" + host
                + (StringUtil.isInteger(port) ? ":" + port : "") + path + "/";
    }

    private void signIn() {
        // The checks run in order (address, then account, then password); the first one that fails
        // shows its message and nothing is sent.
        String url = composeUrl();
        String account = mEditTextAccount.getText().toString().trim();
        // Unlike the account, the password is not trimmed, so leading and trailing spaces are sent
        // as typed.
        String password = mEditTextPassword.getText().toString();
        if (url == null) {
            Toast.makeText(this, ErrorCodeUtil.queryErrorMessage(this, -8), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!StringUtil.isValid(account)) {
            Toast.makeText(this, R.string.Tip_NoAccount, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!StringUtil.isValid(password)) {
            Toast.makeText(this, R.string.Tip_NoPassword, Toast.LENGTH_SHORT).show();
            return;
        }
        // The HTTPS choice and the port are saved before the request and stay saved even if the
        // sign-in fails. commit() writes them synchronously.
        SharedPreferences.Editor editor = AppPreferenceManager.getPreferences(this).edit();
        editor.putBoolean(PreferenceIDs.IS_USE_HTTPS, mCheckBoxHttps.isChecked());
        editor.putString(PreferenceIDs.SUCCESS_LOGIN_HTTP_PORT, mEditTextPort.getText().toString().trim());
        editor.commit();
        AppPreferenceManager.getInstance().setLastServerType(this,
                mCheckBoxHttps.isChecked() ? PreferenceIDs.LOGIN_URL_TYPE.HTTPS : PreferenceIDs.LOGIN_URL_TYPE.HTTP);
        // On success, openHome takes over; on failure, the server's reason is shown as a toast.
        new SignInTask(url, account, password).execute();
    }

    /**
     * Signs in with the fields' values, or (all null) refreshes the stored sign-in, then opens the
     * home screen; a failure shows the server's reason.
     */
    private class SignInTask extends AsyncTask<Void, Void, Integer> {
        /**
         * All three fields are null only for the automatic sign-in started in onCreate.
         */
        private final String mUrl;
        private final String mAccount;
        private final String mPassword;

        SignInTask(String url, String account, String password) {
            mUrl = url;
            mAccount = account;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(LoginActivity.this);
            // A dialog that cannot be cancelled covers the screen, so no second sign-in can be
            // started while one is running.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(R.string.Tip_PleaseWait));
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            if (mUrl == null) {
                // With no URL, RestManager works from the sign-in data it has stored.
                return RestManager.refreshTokenOrLoginInApp(LoginActivity.this);
            }
            return RestManager.loginInApp(LoginActivity.this, mUrl, mAccount, mPassword, isPublic());
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The dialog is closed first on every outcome; once the activity is finishing, no home
            // screen and no toast follow.
            dismissProgress();
            if (isFinishing()) {
                return;
            }
            // Zero or more means success; negative values are error codes. -3 has its own text,
            // and any other code falls back to a generic failure text when ErrorCodeUtil finds no
            // message for it.
            if (result >= 0) {
                openHome();
                return;
            }
            String message;
            if (result == -3) {
                message = getString(R.string.Tip_Login_IncorrectAccountOrPassword);
            } else {
                message = ErrorCodeUtil.queryErrorMessage(LoginActivity.this, result);
                if (!StringUtil.isValid(message)) {
                    message = getString(R.string.Sync_sentence_LoginFailed);
                }
            }
            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void dismissProgress() {
        // dismiss() can throw when the window is already gone; the exception is only logged, and
        // the field is cleared either way.
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mProgressDialog = null;
    }

    private void openHome() {
        // Set before MainActivity starts, so the home screen sees the user as signed in.
        Global.mIsLogin = true;
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this screen and everything under it, so
        // pressing Back on the home screen does not return to the login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // A file that was opened with the app is passed to ImportActivity. That screen is started
        // after MainActivity, so it opens on top of it.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, getIntent().getData(), this, ImportActivity.class));
        }
        finish();
    }

    /** Looks for servers on the local network; a found one fills the address and port. */
    private void findServer() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.Tip_PleaseWait));
        dialog.show();
        GetServerServiceTask task = new GetServerServiceTask();
        // The handler runs on the main looper, so the task's result can update the dialog and
        // fields directly.
        task.setInit(this, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any message from the task closes the dialog, including one that is not the done
                // message ignored just below.
                if (dialog.isShowing() && !isFinishing()) {
                    dialog.dismiss();
                }
                if (msg.what != GetServerServiceTask.TASK_GET_SERVER_SERVICE_DONE) {
                    return;
                }
                @SuppressWarnings("unchecked")
                final ArrayList<SlpInfo> hosts = msg.arg1 == GetServerServiceTask.SUCCESS ? (ArrayList<SlpInfo>) msg.obj : null;
                if (hosts == null || hosts.isEmpty()) {
                    Toast.makeText(LoginActivity.this, ErrorCodeUtil.queryErrorMessage(LoginActivity.this, -11), Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] names = new String[hosts.size()];
                for (int i = 0; i < hosts.size(); i++) {
                    SlpInfo info = hosts.get(i);
                    // Each entry reads "name (ip)"; a null name or IP shows as nothing.
                    names[i] = StringUtil.filterNull(info.mHostName) + " (" + StringUtil.filterNull(info.mHostIP) + ")";
                }
                new AlertDialog.Builder(LoginActivity.this)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                SlpInfo info = hosts.get(which);
                                // Only the IP is copied, so any path that was typed after the host
                                // is replaced.
                                mEditTextURL.setText(StringUtil.filterNull(info.mHostIP));
                                // The HTTPS port is used only when the box is checked and the
                                // server announces a positive HTTPS port. With the box checked,
                                // mHttpsPort 0 and mHttpPort 80, the field shows "80" while the
                                // box stays checked.
                                boolean https = mCheckBoxHttps.isChecked() && info.mHttpsPort > 0;
                                mEditTextPort.setText(String.valueOf(https ? info.mHttpsPort : info.mHttpPort));
                            }
                        }).show();
            }
        });
        task.execute();
    }
}
