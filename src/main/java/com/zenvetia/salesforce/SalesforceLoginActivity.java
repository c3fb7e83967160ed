/*
 * Runs a Salesforce sign-in inside a WebView and records the signed-in Salesforce account with the
 * app's own server, finishing with RESULT_OK once that is saved. onResume starts a chain of
 * AsyncTasks; each task reports to mTaskHandler with a message code, and the handler starts the
 * next step. The order is: check the server's CRM system (852), check export permission (357),
 * load the authorize page, then exchange the code (793, only for server major version 7 and up),
 * read the Salesforce username (853), and store the token (792). The tasks share
 * mSalesforceUserAgentAuthToken and mStrSfAccount, which later steps read. The activity finishes
 * with RESULT_CANCELED on back, on no network, or when a closing error dialog is confirmed.
 */
package com.zenvetia.salesforce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.OAuthGetTokenVo;
import com.zenvetia.retrofit.models.SalesforceUserAgentAuthToken;
import com.zenvetia.retrofit.models.UpdateCRMTokenVo;
import com.zenvetia.retrofit.results.AccountInfoResponseResult;
import com.zenvetia.retrofit.results.CRMUserAgentOauthTokenResponseResult;
import com.zenvetia.retrofit.results.MessageResponseResult;
import com.zenvetia.retrofit.results.SalesforceUserAgentOAuthToken;
import com.zenvetia.retrofit.results.SupportCRMResponseResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SalesforceLoginActivity extends Activity {

    /**
     * Request code for callers that start this activity for a result. This class sets RESULT_OK
     * only in the final handler step, after the CRM account and type are saved. It sets
     * RESULT_CANCELED on back, when offline, or from an error dialog created with isFinish true.
     */
    public static final int REQUEST_CODE_SALESFORCE_LOGIN = 9051;
    public static final String KEY_SF_EXPORT_MODE = "KEY_SF_EXPORT_MODE";
    public static final String KEY_SF_ACCOUNT = "KEY_SF_ACCOUNT";
    // Salesforce
    public static final String AUTHENTICATION_FAILED_INTENT = "com.salesforce.auth.intent.AUTHENTICATION_ERROR";

    /**
     * Message codes that link the tasks. Each task's onPostExecute sends its code only when arg1
     * is zero or more, and handleMessage then starts the next step, so a negative arg1 anywhere
     * stops the chain.
     */
    private static final int GET_ACCOUNT_DETAILS_DONE = 357;
    private static final int GET_SF_ACCOUNT_DONE = 792;
    private static final int GET_SF_OAUTH_DONE = 793;
    private static final int GET_CRM_SYSTEM_DONE = 852;
    private static final int GET_SF_USERINFO_DONE = 853;
    /**
     * Spinner for the first part of the chain and for WebView page loads. mProgressDialog2 covers
     * the code exchange through to the end, so the two are shown and dismissed on their own
     * schedules.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Salesforce username taken from the user info response. It is cleared to empty at the start
     * of every user info request, sent to the server by UpdateCRMTokenTask, and saved to
     * preferences in the final step.
     */
    private String mStrSfAccount;
    private String mExportMode;
    /**
     * Token shared between steps. In the token flow, the WebView callback fills it; in the code
     * flow, GetCRMOAuthTask fills it. The 793 step and UpdateCRMTokenTask then read it, so it must
     * be set before those steps run.
     */
    private SalesforceUserAgentAuthToken mSalesforceUserAgentAuthToken;
    /**
     * Keeps onResume from starting the chain again each time the activity comes back to the
     * foreground, for example after a dialog or a return from the background. It is set before the
     * first task runs and is never reset.
     */
    private boolean mLoginChainStarted = false;
    /**
     * This Handler takes no Looper argument, so it binds to the thread that builds the activity,
     * and each next step is started from there. Every case below starts exactly one follow-up
     * task, except 792, which ends the activity.
     */
    private Handler mTaskHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_ACCOUNT_DETAILS_DONE: //357:
                    // Servers below major version 7 use the token flow, where the browser redirect
                    // carries the access token. Version 7 and up use the code flow, where the app
                    // server trades a code for the token. For example, version 6 gives
                    // loginPage(false) and version 7 gives loginPage(true).
                    if (AppPreferenceManager.getInstance().getServerMajorVersion(SalesforceLoginActivity.this) < 7) {
                        loginPage(false);
                    } else {
                        loginPage(true);
                    }
                    break;
                case GET_SF_ACCOUNT_DONE: //792:
                    dismissProgressDialog();
                    dismissProgressDialog2();
                    // The preferences are written before setResult and finish, so the caller can
                    // read the new account and CRM type as soon as it gets RESULT_OK.
                    AppPreferenceManager.getInstance().setUserCRMAccount(SalesforceLoginActivity.this, mStrSfAccount);
                    AppPreferenceManager.getInstance().setUserCRMType(SalesforceLoginActivity.this, "SALESFORCE");
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case GET_SF_OAUTH_DONE://793:
                    // Code flow only: by this point GetCRMOAuthTask has replaced
                    // mSalesforceUserAgentAuthToken with the server's token. The user info request
                    // therefore uses those stored fields, not WebView values.
                    GetSfUserInfoTask sfUserInfoTask = new GetSfUserInfoTask();
                    sfUserInfoTask.setInit(mTaskHandler);
                    sfUserInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            mSalesforceUserAgentAuthToken.access_token,
                            mSalesforceUserAgentAuthToken.id,
                            mSalesforceUserAgentAuthToken.token_type);
                    break;
                case GET_CRM_SYSTEM_DONE://852:
                    GetAccountDetailsTask accounttask = new GetAccountDetailsTask();
                    accounttask.setInit(mTaskHandler);
                    accounttask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case GET_SF_USERINFO_DONE://853:
                    UpdateCRMTokenTask task = new UpdateCRMTokenTask();
                    task.setInit(mTaskHandler);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;

            }
        }
    };
    private WebView mWebViewLogin;
    /**
     * Form body posted to the authorize endpoint for the token flow. response_type=token asks for
     * the access token directly in the redirect, which LoginWebViewClient reports through
     * onAccessTokenReceived.
     */
    private final String postData = "response_type=token&display=touch&client_id=YOUR_SALESFORCE_CLIENT_ID&redirect_uri=testsfdc:///mobilesdk/detect/oauth/done";
    /**
     * Callbacks for the token flow. A received token starts the user info lookup at once. A denied
     * login reloads the sign-in page. Other OAuth errors show a dialog and broadcast a failure.
     */
    private LoginWebViewClient.WebViewClientEvents webViewClientEvents = new LoginWebViewClient.WebViewClientEvents() {
        @Override
        public void onAccessTokenReceived(String url, String access_token, String refresh_token, String instance_url, String id, String token_issued_at, String signature, String token_type) {
            // A fresh token object is built on each callback, so a repeated redirect replaces
            // every field rather than mixing old and new values.
            mSalesforceUserAgentAuthToken = new SalesforceUserAgentAuthToken();
            mSalesforceUserAgentAuthToken.access_token = access_token;
            mSalesforceUserAgentAuthToken.refresh_token = refresh_token;
            mSalesforceUserAgentAuthToken.instance_url = instance_url;
            mSalesforceUserAgentAuthToken.id = id;
            mSalesforceUserAgentAuthToken.issued_at = token_issued_at;
            mSalesforceUserAgentAuthToken.signature = signature;
            mSalesforceUserAgentAuthToken.token_type = token_type;
            GetSfUserInfoTask sfUserInfoTask = new GetSfUserInfoTask();
            sfUserInfoTask.setInit(mTaskHandler);
            // The id value is used as the URL for the user info request, and token_type becomes
            // the scheme in its Authorization header.
            sfUserInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    mSalesforceUserAgentAuthToken.access_token,
                    id,
                    token_type);
        }

        @Override
        public void onCallbackErrorReceived(String error, String errorDescription) {
            // A denied login clears the WebView cookies and posts the authorize form again, so the
            // user sees a fresh sign-in rather than a page tied to the previous session.
            if ("access_denied".equals(error)) {
                clearCookies();
                String urlString;
                String loginPage_url;
                loginPage_url = "/services/oauth2/authorize";
                AppPreferenceManager appPrefMgr = AppPreferenceManager.getInstance();
                urlString = "https://" + AppPreferenceManager.getCrmUrl(SalesforceLoginActivity.this) + loginPage_url;
                mWebViewLogin.postUrl(urlString, EncodingUtils.getBytes(postData, "BASE64"));
            } else {
                // The dialog only closes itself and leaves the activity open. The broadcast goes
                // out through the application context whether or not the user presses OK.
                new AlertDialog.Builder(SalesforceLoginActivity.this)
                        .setTitle(error)
                        .setMessage(errorDescription)
                        .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                // Broadcast that the authentication failed so the app can respond appropriately
                Intent authenticationFailed = new Intent(AUTHENTICATION_FAILED_INTENT);
                getApplicationContext().sendBroadcast(authenticationFailed);
            }
        }

        @Override
        public void onSslErrorReceived(String description) {
            // An SSL error only shows its description. The activity stays open, and this code
            // starts no new request.
            new AlertDialog.Builder(SalesforceLoginActivity.this)
                    .setTitle("SSL Error")
                    .setMessage(description)
                    .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();

        }
    };
    /**
     * Form body for the code flow: response_type=code returns an authorization code for the app
     * server to exchange, and prompt=login asks for credentials even when a session exists.
     */
    private final String postOAuthData = "response_type=code&display=touch&prompt=login&state=appstate&client_id=YOUR_SALESFORCE_CLIENT_ID&redirect_uri=https://oauth-callback.example";
    private LoginWebViewClient.WebViewClientEvents webViewClientEventsOAuth = new LoginWebViewClient.WebViewClientEvents() {
        @Override
        public void onAccessTokenReceived(String code, String access_token, String refresh_token, String instance_url, String id, String token_issued_at, String signature, String token_type) {
            // In this flow the first argument holds the authorization code, not a URL. It is the
            // only argument GetCRMOAuthTask reads, as params[0].
            Log.i("Trace20200617", "onAccessTokenReceived");

            // The second spinner stays up from here until UpdateCRMTokenTask finishes or a step
            // fails, because the WebView page finishing only dismisses the first spinner.
            showProgressDialog2(SalesforceLoginActivity.this, getResources().getString(R.string.Tip_network_loading_data));
            GetCRMOAuthTask crmOAuthTask = new GetCRMOAuthTask();
            crmOAuthTask.setInit(mTaskHandler);
            crmOAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    code,
                    id,
                    token_type);

        }

        @Override
        public void onCallbackErrorReceived(String error, String errorDescription) {
            // Same recovery as the token flow, except the code-flow form is posted again, so the
            // retry keeps response_type=code.
            if ("access_denied".equals(error)) {
                clearCookies();
                String urlString;
                String loginPage_url;
                loginPage_url = "/services/oauth2/authorize";
                AppPreferenceManager appPrefMgr = AppPreferenceManager.getInstance();
                urlString = "https://" + AppPreferenceManager.getCrmUrl(SalesforceLoginActivity.this) + loginPage_url;
                mWebViewLogin.postUrl(urlString, EncodingUtils.getBytes(postOAuthData, "BASE64"));
            } else {
                new AlertDialog.Builder(SalesforceLoginActivity.this)
                        .setTitle(error)
                        .setMessage(errorDescription)
                        .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                // Broadcast that the authentication failed so the app can respond appropriately
                Intent authenticationFailed = new Intent(AUTHENTICATION_FAILED_INTENT);
                getApplicationContext().sendBroadcast(authenticationFailed);
            }
        }

        @Override
        public void onSslErrorReceived(String description) {
            new AlertDialog.Builder(SalesforceLoginActivity.this)
                    .setTitle("SSL Error")
                    .setMessage(description)
                    .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout and the back button are set up here; the network work waits for
        // onResume, so it runs after the activity is visible.
        setContentView(R.layout.activity_salesforce_login);

        mWebViewLogin = (WebView) findViewById(R.id.webViewLogin);

        FrameLayout fl = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
        fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back gives RESULT_CANCELED. Tasks already running are not stopped by this click.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a connection the activity ends before any task starts, and it does so on every
        // resume. The chain-started flag is only checked when a connection exists.
        if (NetworkUtil.isConnected(this) == false) {
            setResult(Activity.RESULT_CANCELED);
            Toast.makeText(this, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
            finish();
        } else if (!mLoginChainStarted) {
            mLoginChainStarted = true;
            showProgressDialog(this, getResources().getString(R.string.Tip_network_loading_data));
            GetCRMSystemTask getSystemAPI = new GetCRMSystemTask();
            getSystemAPI.setInit(mTaskHandler);
            getSystemAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void loginPage(boolean isOAuth) {
        showProgressDialog(this, getResources().getString(R.string.Tip_network_loading_data));
        WebSettings settings = mWebViewLogin.getSettings();
        settings.setJavaScriptEnabled(true);

        if (isOAuth) {
            mWebViewLogin.setWebViewClient(new LoginWebViewClient(webViewClientEventsOAuth) {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    dismissProgressDialog();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    dismissProgressDialog();
                }
            });

            String urlString;
            String loginPage_url;
            loginPage_url = "/services/oauth2/authorize";
            AppPreferenceManager appPrefMgr = AppPreferenceManager.getInstance();
            urlString = "https://" + AppPreferenceManager.getCrmUrl(SalesforceLoginActivity.this) + loginPage_url;

            // postUrl sends a POST with the given bytes as its body. The CRM host comes from
            // preferences, so an empty value yields a URL with no host.
            mWebViewLogin.postUrl(urlString, EncodingUtils.getBytes(postOAuthData, "BASE64"));
        } else {
            mWebViewLogin.setWebViewClient(new LoginWebViewClient(webViewClientEvents) {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    dismissProgressDialog();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    dismissProgressDialog();
                }
            });

            String urlString;
            String loginPage_url;
            loginPage_url = "/services/oauth2/authorize";
            AppPreferenceManager appPrefMgr = AppPreferenceManager.getInstance();
            urlString = "https://" + AppPreferenceManager.getCrmUrl(SalesforceLoginActivity.this) + loginPage_url;

            mWebViewLogin.postUrl(urlString, EncodingUtils.getBytes(postData, "BASE64"));
        }
    }

    /**
     * Passing null as the callback removes all cookies without waiting for a result, so a page
     * loaded right after may still briefly see old cookies.
     */
    private void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK. With isFinish true, OK sets
     * RESULT_CANCELED and ends the activity; with false, it only closes the dialog and the current
     * page stays usable.
     */
    private void errorDiaLog(String title, String errorMessage,
                             final Boolean isFinish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null)
            builder.setTitle(title);
        builder.setMessage(errorMessage).setPositiveButton(
                R.string.Com_Button_OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        if (isFinish) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    }
                }).setCancelable(false).show();
    }

    /**
     * The dialog is created once and reused. It is shown only when the activity is not finishing
     * and the dialog is not already up, so repeated calls during the chain do not stack spinners.
     * Later calls keep the first message while it is showing.
     */
    private void showProgressDialog(Activity activity, CharSequence message) {
        Log.i("Trace20200617","showProgressDialog mProgressDialog=" + mProgressDialog);
        if (mProgressDialog == null) mProgressDialog = new ProgressDialog(activity);
        Log.i("Trace20200617","showProgressDialog isFinishing()=" + this.isFinishing());

        if (this.isFinishing() == false && mProgressDialog != null && mProgressDialog.isShowing() == false) {
            Log.i("Trace20200617","showProgressDialog show");

            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(message);
            mProgressDialog.setCancelable(false);
            mProgressDialog.create();
            mProgressDialog.show();
        }
    }

    /**
     * Skipped while finishing. Any exception from dismiss is printed and swallowed, so a late task
     * result cannot crash the activity here.
     */
    private void dismissProgressDialog() {
        try {
            if (this.isFinishing() == false && mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private ProgressDialog mProgressDialog2 = null;

    /**
     * Works the same as showProgressDialog but on a separate dialog, so the code-flow spinner can
     * outlive page loads that dismiss the first one.
     */
    private void showProgressDialog2(Activity activity, CharSequence message) {
        Log.i("Trace20200617","showProgressDialog mProgressDialog2=" + mProgressDialog2);
        if (mProgressDialog2 == null) mProgressDialog2 = new ProgressDialog(activity);
        Log.i("Trace20200617","showProgressDialog isFinishing()=" + this.isFinishing());

        if (this.isFinishing() == false && mProgressDialog2 != null && mProgressDialog2.isShowing() == false) {
            Log.i("Trace20200617","showProgressDialog show");

            mProgressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog2.setMessage(message);
            mProgressDialog2.setCancelable(false);
            mProgressDialog2.create();
            mProgressDialog2.show();
        }
    }
    private void dismissProgressDialog2() {
        try {
            if (this.isFinishing() == false && mProgressDialog2 != null && mProgressDialog2.isShowing()) {
                mProgressDialog2.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //=============================================================================================
    //Description: 取得支援CRM系統狀態
    //"SALESFORCE"
    //=============================================================================================
    private class GetCRMSystemTask extends AsyncTask<String, Void, Void> {
        /**
         * Checks the user's app session, then asks the server which CRM system is set. arg1
         * reaches zero only if the session check passes and the server reports SALESFORCE;
         * otherwise the error text drives a dialog that closes the activity.
         */
        private Handler mHandler;
        private Message mMessage;
        /**
         * Written by the Retrofit callback and read by the background loop, so volatile makes the
         * loop see the change without other locking.
         */
        private volatile boolean mIsWaitingResponse;
        private String mErrorMessage;

        public void setInit(Handler handler) {
            this.mHandler = handler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mMessage = new Message();
            // The error text is reset before each run, and onPostExecute checks it. An empty text
            // means a failure shows no dialog, as in the restart-app branches.
            mErrorMessage = "";
        }

        @Override
        protected Void doInBackground(String... params) {
            // A negative result from the session refresh skips the network call. ErrorCodeUtil
            // then turns that code into the message shown.
            mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(SalesforceLoginActivity.this);

            if (mMessage.arg1 >= 0) {
                // Set to -100 before the call, so every reply path except the SALESFORCE match
                // leaves arg1 negative. For example, a 200 whose data is any other value keeps
                // -100, sets the not-found text, and clears the saved CRM account.
                mMessage.arg1 = -100;

                String userToken = AppPreferenceManager.getInstance().getUserToken(SalesforceLoginActivity.this);
                mIsWaitingResponse = true;
                RestClient.getApiAccountNormalSetting().get_CRM_system(userToken).enqueue(new retrofit2.Callback<SupportCRMResponseResult>() {
                    @Override
                    public void onResponse(Call<SupportCRMResponseResult> call, Response<SupportCRMResponseResult> response) {
                        String progressMessage;
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            progressMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                        } else {
                            progressMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message);
                        }
                        Log.i("CardApp", progressMessage);

                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().errorCode == 200) {
                                Log.d("CardApp", "response.body().data = " + response.body().data);
                                if (response.body().data != null && response.body().data.equals("SALESFORCE")) {
                                    mMessage.arg1 = 0;
                                } else {
                                    mErrorMessage = getOuterActivity().getResources().getString(R.string.Tip_Salesforce_service_not_found);
                                    Log.i("CardApp", "Clean UserCRMAccount.");
                                    AppPreferenceManager.getInstance().setUserCRMAccount(SalesforceLoginActivity.this, "");
                                }
                            } else if (response.body().errorCode == 401) {
                                // These server codes map to fixed negative arg1 values and restart
                                // the app. mErrorMessage stays empty, so onPostExecute shows no
                                // dialog over the restart.
                                mMessage.arg1 = -3;
                                MainActivity.restartApp(SalesforceLoginActivity.this);
                            } else if (response.body().errorCode == 469) {
                                mMessage.arg1 = -27;
                                MainActivity.restartApp(SalesforceLoginActivity.this);
                            } else if (response.body().errorCode == 485) {
                                mMessage.arg1 = -96;
                                MainActivity.restartApp(SalesforceLoginActivity.this);
                            } else if (response.body().errorCode == 404) {
                                mErrorMessage = getOuterActivity().getResources().getString(R.string.Tip_Salesforce_service_not_found);
                                Log.i("CardApp", "Clean UserCRMAccount.");
                                AppPreferenceManager.getInstance().setUserCRMAccount(SalesforceLoginActivity.this, "");
                            } else {
                                mErrorMessage = ErrorCodeUtil.convertServerCodeToMessage(getOuterActivity(), response.body().errorCode);
                            }
                        } else {
                            mErrorMessage = getOuterActivity().getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                        }

                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<SupportCRMResponseResult> call, Throwable t) {
                        String progressMessage = t.getMessage();

                        Log.i("CardApp", String.format(Locale.US, "onFailure: [%s] [%s]", t, progressMessage));

                        String strError = t.toString();
                        // Only a throwable whose text contains Timeout gets the check-network
                        // message. Every other failure asks the user to contact an admin.
                        if (StringUtil.isValid(strError) && strError.contains("Timeout")) {
                            mErrorMessage = getOuterActivity().getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                        } else {
                            mErrorMessage = getOuterActivity().getResources().getString(R.string.Tip_FailToConnectServer_AskAdmin);
                        }

                        mIsWaitingResponse = false;
                    }
                });

                // Polls every millisecond until either callback clears the flag. This turns the
                // enqueued call into a blocking step, so onPostExecute sees the final arg1 and
                // message.
                while (mIsWaitingResponse) {
                    SystemClock.sleep(1);
                }
            } else {
                mErrorMessage = ErrorCodeUtil.queryErrorMessage(SalesforceLoginActivity.this, mMessage.arg1);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // On failure the first spinner is dismissed before the dialog, since no later step
            // will dismiss it.
            if (mHandler != null && mMessage.arg1 >= 0) {
                mMessage.what = GET_CRM_SYSTEM_DONE;//852;
                mHandler.sendMessage(mMessage);
            } else {
                dismissProgressDialog();
                if (StringUtil.isValid(mErrorMessage)) {
                    errorDiaLog(null, mErrorMessage, true);
                }
            }

            super.onPostExecute(unused);
        }

        final SalesforceLoginActivity getOuterActivity() {
            return SalesforceLoginActivity.this;
        }
    }


    //=============================================================================================
    //Description:
    // 取得CRM oauth 使用者資料
    //=============================================================================================
    private class GetCRMOAuthTask extends AsyncTask<String, Void, Void> {
        /**
         * Sends the authorization code to the app server, which returns the Salesforce token. On
         * success it replaces mSalesforceUserAgentAuthToken and sends 793; most failures show a
         * closing dialog from inside the callback.
         */
        private Handler mHandler;
        private Message mMessage;
        private volatile boolean mIsWaitingResponse;

        public void setInit(Handler handler) {
            this.mHandler = handler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("CardApp", "GetCRMOAuthTask START");
            mMessage = new Message();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Starts at -1 so every path but a 200 with data stays negative. The 409 branch and
            // the fallback branches leave -1 in place.
            mMessage.arg1 = -1;

            String userToken = AppPreferenceManager.getInstance().getUserToken(SalesforceLoginActivity.this);
            OAuthGetTokenVo data = new OAuthGetTokenVo();
            data.code = params[0];

            mIsWaitingResponse = true;
            RestClient.getApiAccountNormalSetting().get_CRM_oauth_token(userToken, data).enqueue(new retrofit2.Callback<CRMUserAgentOauthTokenResponseResult>() {
                @Override
                public void onResponse(Call<CRMUserAgentOauthTokenResponseResult> call, Response<CRMUserAgentOauthTokenResponseResult> response) {
                    String progressMessage;
                    if (response.body() == null) {
                        RestManager.logResponseBody(response.errorBody());
                        progressMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                    } else {
                        progressMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message);
                    }
                    Log.i("CardApp", progressMessage);

                    if (response.isSuccessful() && response.body() != null) {
                        // arg1 becomes 0 on 200 only when data is non-null, and the token field is
                        // replaced then. A 200 without data shows a dialog that closes the activity.
                        if (response.body().errorCode == 200) {
                            SalesforceUserAgentOAuthToken projectList = response.body().data;
                            if (projectList != null) {
                                mMessage.arg1 = 0;
                                mSalesforceUserAgentAuthToken = new SalesforceUserAgentAuthToken();
                                mSalesforceUserAgentAuthToken.access_token = projectList.access_token;
                                mSalesforceUserAgentAuthToken.refresh_token = projectList.refresh_token;
                                mSalesforceUserAgentAuthToken.instance_url = projectList.instance_url;
                                mSalesforceUserAgentAuthToken.id = projectList.id;
                                mSalesforceUserAgentAuthToken.issued_at = projectList.issued_at;
                                mSalesforceUserAgentAuthToken.signature = projectList.signature;
                                mSalesforceUserAgentAuthToken.token_type = projectList.token_type;
                            } else {
                                // Error dialogs here are raised from the Retrofit callback while
                                // the background loop is still waiting. Each one closes the
                                // activity once confirmed.
                                errorDiaLog(null, getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork), true);
                            }
                        } else if (response.body().errorCode == 401) {
                            mMessage.arg1 = -3;
                            MainActivity.restartApp(SalesforceLoginActivity.this);
                        } else if (response.body().errorCode == 469) {
                            mMessage.arg1 = -27;
                            MainActivity.restartApp(SalesforceLoginActivity.this);
                        } else if (response.body().errorCode == 485) {
                            mMessage.arg1 = -96;
                            MainActivity.restartApp(SalesforceLoginActivity.this);
                        } else if (response.body().errorCode == 409) //client error
                        {
                            // The server's status code becomes the dialog title in brackets, for
                            // example [409], above the generic CRM setup failure text.
                            errorDiaLog("[" + response.body().errorCode + "]", getResources().getString(R.string.Tip_FailToSetupCRM), true);
                        } else if (response.body().errorCode == 431) {
                            mMessage.arg1 = -13;
                            errorDiaLog(null, getResources().getString(R.string.Tip_SyncMessage_ServerStorageNotEnough), true);
                        } else if (response.body().errorCode == 498) {
                            mMessage.arg1 = -25;
                            errorDiaLog(null, getResources().getString(R.string.Com_Server_Restoring_Warning), true);
                        } else if (response.body().errorCode == 499) {
                            mMessage.arg1 = -26;
                            errorDiaLog(null, getResources().getString(R.string.Com_Server_Restoring_Warning), true);
                        } else {
                            errorDiaLog(null, getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork), true);
                        }
                    } else {
                        errorDiaLog(null, getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork), true);
                    }
                    mIsWaitingResponse = false;

                }

                @Override
                public void onFailure(Call<CRMUserAgentOauthTokenResponseResult> call, Throwable t) {
                    errorDiaLog(null, getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork), true);
                    mIsWaitingResponse = false;
                }
            });

            // Same polling wait as the other tasks. Without it, onPostExecute would read arg1
            // before the reply arrived and always see -1.
            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            Log.i("CardApp", "GetCRMOAuthTask END");

            if (mHandler != null && mMessage.arg1 >= 0) {
                mMessage.what = GET_SF_OAUTH_DONE;//793;
                mHandler.sendMessage(mMessage);
            } else {
                // Only the second spinner is dismissed here; any error dialog was already shown by
                // the callback, and the restart branches need none.
                dismissProgressDialog2();
            }

            super.onPostExecute(unused);
        }
    }

    //=============================================================================================
    //Description: 取得帳戶資訊
    //=============================================================================================
    private class GetAccountDetailsTask extends AsyncTask<String, Void, Void> {
        /**
         * Checks that the account may export. arg1 becomes zero only on a 200 whose data reports
         * exportAbility; a 200 without it shows the export-permission dialog and closes the
         * activity.
         */
        private Handler mHandler;
        private Message mMessage;
        private volatile boolean mIsWaitingResponse;

        public void setInit(Handler handler) {
            this.mHandler = handler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mMessage = new Message();
        }

        @Override
        protected Void doInBackground(String... params) {
            mMessage.arg1 = -1;

            String userToken = AppPreferenceManager.getInstance().getUserToken(SalesforceLoginActivity.this);
            mIsWaitingResponse = true;

            RestClient.getApiUserAccount().get_account_details(userToken).enqueue(new retrofit2.Callback<AccountInfoResponseResult>() {
                @Override
                public void onResponse(Call<AccountInfoResponseResult> call, Response<AccountInfoResponseResult> response) {
                    String progressMessage;
                    if (response.body() == null) {
                        RestManager.logResponseBody(response.errorBody());
                        progressMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                    } else {
                        progressMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message);
                    }
                    Log.i("CardApp", progressMessage);
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().errorCode == 200) {
                            // Null data is treated the same as having no export ability, so a 200
                            // with an empty body still ends in the permission dialog.
                            if (response.body().data != null && response.body().data.exportAbility) {
                                mMessage.arg1 = 0;
                            } else {
                                errorDiaLog(null, getResources().getString(R.string.Com_Export_Permission_Failed), true);
                            }
                        } else if (response.body().errorCode == 485) {
                            mMessage.arg1 = -96;
                            MainActivity.restartApp(SalesforceLoginActivity.this);
                        } else if (response.body().errorCode == 401) {
                            mMessage.arg1 = -3;
                            MainActivity.restartApp(SalesforceLoginActivity.this);
                        } else if (response.body().errorCode == 469) {
                            mMessage.arg1 = -27;
                            MainActivity.restartApp(SalesforceLoginActivity.this);
                        } else {
                            errorDiaLog(null, getResources().getString(R.string.Tip_FailToConnectServer_AskAdmin), true);
                        }
                    } else {
                        errorDiaLog(null, getResources().getString(R.string.Tip_FailToConnectServer_AskAdmin), true);
                    }

                    mIsWaitingResponse = false;
                }

                @Override
                public void onFailure(Call<AccountInfoResponseResult> call, Throwable t) {
                    Log.d("CardApp", "get_account_details() onFailure: [" + t + "] [" + t.getMessage() + "]");
                    errorDiaLog(null, getResources().getString(R.string.Tip_FailToConnectServer_AskAdmin), true);
                    mIsWaitingResponse = false;
                }
            });

            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // The first spinner is dismissed on every outcome. On success, loginPage shows it
            // again right away and keeps it until the sign-in page finishes loading.
            dismissProgressDialog();
            if (mHandler != null && mMessage.arg1 >= 0) {
                mMessage.what = GET_ACCOUNT_DETAILS_DONE;//357;
                mHandler.sendMessage(mMessage);
            }
            super.onPostExecute(unused);
        }
    }

    //=============================================================================================
    //Description:
    // 取得 SF user info
    //=============================================================================================
    private class GetSfUserInfoTask extends AsyncTask<String, Void, Void> {
        /**
         * Reads the signed-in Salesforce username with a direct HTTP request, without Retrofit.
         * The three params are the access token, the user info URL and the token type, in that
         * order, as both handler paths pass them.
         */
        private Handler mHandler;
        private Message mMessage;
        private String mAuthorization;
        private String mURL;
        private String mTokenType;

        public void setInit(Handler handler) {
            this.mHandler = handler;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMessage = new Message();
        }

        @Override
        protected Void doInBackground(String... params) {
            mAuthorization = params[0];
            mURL = params[1];
            mTokenType = params[2];

            // Cleared before the request, so a failed lookup leaves no stale username for
            // UpdateCRMTokenTask to send.
            mStrSfAccount = "";
            mMessage.arg1 = -1;

            POST(mURL);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (mHandler != null && mMessage.arg1 >= 0) {
                mMessage.what = GET_SF_USERINFO_DONE;//853;
                mHandler.sendMessage(mMessage);
            } else {
                dismissProgressDialog();
                dismissProgressDialog2();
            }

            super.onPostExecute(unused);
        }

        /**
         * The header is token type, a space, then the access token. For example, a token type of
         * Bearer with token abc gives Bearer abc. The reply must be a JSON object with a username
         * field. A missing field, a bad URL or an HTTP error status throws, and that lands in the
         * catch.
         */
        private String POST(String sUrl) {
            String result = null;
            BufferedReader reader = null;
            InputStream inputStream = null;

            try {
                URL url = new URL(sUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Authorization", mTokenType + " " + mAuthorization);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // getInputStream throws for an HTTP error status, so only a successful reply
                // reaches the parsing below.
                inputStream = urlConnection.getInputStream();
                if (inputStream != null) {
                    String line = "";
                    String body = "";
                    InputStreamReader inputstreamreader = new InputStreamReader(inputStream, "UTF-8");
                    reader = new BufferedReader(inputstreamreader);

                    while ((line = reader.readLine()) != null) {
                        // Lines are joined with a newline after each one; JSONObject ignores that
                        // whitespace when parsing.
                        body += line + "\n";
                    }

                    if (body != null) {
                        JSONObject json = new JSONObject(body); // 包装成json数据
                        String sStr = json.getString("username");

                        mStrSfAccount = sStr;
                        mExportMode = "MANUAL_EXPORT";
                        result = sStr;
                        mMessage.arg1 = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Dialog and WebView must be touched on the main thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is created with isFinish false, so the activity stays open,
                        // and loginPage reloads the sign-in form for the same server version. arg1
                        // stays -1, so onPostExecute also dismisses both spinners.
                        errorDiaLog(null, getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork), false);
                        if (AppPreferenceManager.getInstance().getServerMajorVersion(SalesforceLoginActivity.this) < 7) {
                            loginPage(false);
                        } else {
                            loginPage(true);
                        }
                    }
                });
            }
            return result;
        }
    }

    //=============================================================================================
    //Description:
    // 更新 CRM Token
    //=============================================================================================
    private class UpdateCRMTokenTask extends AsyncTask<String, Void, Void> {
        /**
         * Sends the token and username to the app server with a fixed MANUAL_EXPORT mode. A 200
         * sets arg1 to zero and leads to the 792 step, which saves the account and ends with
         * RESULT_OK.
         */
        private Handler mHandler;
        private Message mMessage;
        private volatile boolean mIsWaitingResponse;

        public void setInit(Handler handler) {
            this.mHandler = handler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("CardApp", "UpdateCRMTokenTask START");
            mMessage = new Message();
        }

        @Override
        protected Void doInBackground(String... params) {
            mMessage.arg1 = -1;

            String userToken = AppPreferenceManager.getInstance().getUserToken(SalesforceLoginActivity.this);
            UpdateCRMTokenVo data = new UpdateCRMTokenVo();
            data.crmexportMode = "MANUAL_EXPORT";

            // Reads the shared token and username written by the earlier steps, so this task must
            // run only after the user info lookup succeeds, which the 853 step ensures.
            data.salesforceUserAgentAuthToken = mSalesforceUserAgentAuthToken;
            data.userCRMAccount = mStrSfAccount;
            mIsWaitingResponse = true;
            RestClient.getApiAccountNormalSetting().update_CRM_access_token(userToken, data).enqueue(new retrofit2.Callback<MessageResponseResult>() {
                @Override
                public void onResponse(Call<MessageResponseResult> call, Response<MessageResponseResult> response) {
                    String progressMessage;
                    if (response.body() == null) {
                        RestManager.logResponseBody(response.errorBody());
                        progressMessage = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), "");
                    } else {
                        progressMessage = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, response.body().message);
                    }
                    Log.i("CardApp", progressMessage);

                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().errorCode == 200) {
                            mMessage.arg1 = 0;
                        } else if (response.body().errorCode == 401) {
                            mMessage.arg1 = -3;
                            MainActivity.restartApp(SalesforceLoginActivity.this);
                        } else if (response.body().errorCode == 469) {
                            mMessage.arg1 = -27;
                            MainActivity.restartApp(SalesforceLoginActivity.this);
                        } else if (response.body().errorCode == 485) {
                            mMessage.arg1 = -96;
                            MainActivity.restartApp(SalesforceLoginActivity.this);
                        } else if (response.body().errorCode == 409) //client error
                        {
                            // For 409, the server's own exception text is shown when it is a valid
                            // string; otherwise the generic CRM setup failure text is used. Either
                            // way the dialog closes the activity.
                            if (StringUtil.isValid(((response.body()).exceptionMessage))) {
                                errorDiaLog("[" + response.body().errorCode + "]", response.body().exceptionMessage, true);
                            } else {
                                errorDiaLog("[" + response.body().errorCode + "]", getResources().getString(R.string.Tip_FailToSetupCRM), true);
                            }
                        } else if (response.body().errorCode == 431) {
                            mMessage.arg1 = -13;
                            errorDiaLog(null, getResources().getString(R.string.Tip_SyncMessage_ServerStorageNotEnough), true);
                        } else if (response.body().errorCode == 498) {
                            mMessage.arg1 = -25;
                            errorDiaLog(null, getResources().getString(R.string.Com_Server_Restoring_Warning), true);
                        } else if (response.body().errorCode == 499) {
                            mMessage.arg1 = -26;
                            errorDiaLog(null, getResources().getString(R.string.Com_Server_Restoring_Warning), true);
                        } else {
                            errorDiaLog(null, getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork), true);
                        }
                    } else {
                        errorDiaLog(null, getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork), true);
                    }
                    mIsWaitingResponse = false;

                }

                @Override
                public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                    errorDiaLog(null, getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork), true);
                    mIsWaitingResponse = false;
                }
            });

            while (mIsWaitingResponse) {
                SystemClock.sleep(1);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            Log.i("CardApp", "UpdateCRMTokenTask END");
            // Both spinners are dismissed on failure, because this is the last step and nothing
            // later would dismiss them. On success, the 792 handler dismisses them before
            // finishing.
            if (mHandler != null && mMessage.arg1 >= 0) {
                mMessage.what = GET_SF_ACCOUNT_DONE;//792;
                mHandler.sendMessage(mMessage);
            } else {
                dismissProgressDialog();
                dismissProgressDialog2();
            }

            super.onPostExecute(unused);
        }
    }

}
