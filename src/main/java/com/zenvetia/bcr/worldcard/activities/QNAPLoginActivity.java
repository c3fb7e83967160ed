/*
 * Runs a sign-in screen that links an account on a contact service to the app, with an optional
 * second verification step. The first login sends the typed account and password through a
 * background task that waits on a Retrofit call, and stores them in mBasicAuthInfo. If the server
 * says the login has not passed yet, the screen moves to a code step. From there the user can go
 * on to a security-question step or ask for a code by email, and each of these requests reuses the
 * stored credentials with a security type and value. A successful reply reaches mTaskHandler,
 * which saves the export mode and opens ContactSettingActivity. Back navigation walks the steps in
 * reverse before cancelling.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.interfaces.cardeditor.ClearableEditText;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.contact.ContactSettingActivity;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.BasicAuthInfo;
import com.zenvetia.retrofit.models.QContactzAuthTokenVo;
import com.zenvetia.retrofit.models.QContactzEmailResponseResult;
import com.zenvetia.retrofit.results.QContactzAuthInfoResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts both forms in one layout and swaps which one is visible; mMode, mTwoWayVerifyMode,
 * mQuestionString and mBasicAuthInfo carry state from one server reply to the next request.
 */
public class QNAPLoginActivity extends Activity {

    public static final int REQUEST_CODE_QNAP_LOGIN = 9059;

    /**
     * Message.what value that mTaskHandler acts on once a login task ends with arg1 equal to 1.
     */
    private static final int SET_CONTACT_SYSTEM_DONE = 853;
    private static final int SEND_EMAIL_DONE = 854;

    /**
     * The three screen states. Back steps from TWO_WAY_S2_MODE to TWO_WAY_S1_MODE to LOGIN_MODE,
     * and only from LOGIN_MODE does it close the screen.
     */
    private final int LOGIN_MODE = 0;
    private final int TWO_WAY_S1_MODE = 1;
    private final int TWO_WAY_S2_MODE = 2;

    private LinearLayout mLoginLL;
    private LinearLayout mTwoWayLL;

    private TextView mTwoWayTitle;
    private TextView mQuestionTV;
    private TextView mOtherWayTV;
    /**
     * One shared input for both the code and the security answer; switchMode clears it on every
     * mode change so an old entry is not sent again.
     */
    private ClearableEditText mTextViewAnswer;

    private ProgressDialog mProgressDialog;
    /**
     * Tracks the show-password toggle; it starts false to match the masked input type set in
     * onCreate.
     */
    private boolean mIsShowPassword = false;
    /**
     * Current screen state, changed by the back handlers, the other-way link and the login reply;
     * each change is followed by switchMode so the views match it.
     */
    private int mMode = LOGIN_MODE;
    /**
     * Second-step method named by the server reply, compared case-insensitively to QUESTION to
     * choose what the other-way link does and which security type the OK button sends; it stays
     * USER until a reply replaces it.
     */
    private String mTwoWayVerifyMode = "USER";
    /**
     * Question text from the last reply, shown only in TWO_WAY_S2_MODE.
     */
    private String mQuestionString = "";

    /**
     * Account and password kept from the first login request; the code, answer and email requests
     * send these instead of reading the form again.
     */
    private BasicAuthInfo mBasicAuthInfo = new BasicAuthInfo();

    /**
     * Asks for confirmation before requesting an emailed code. Only the OK button starts
     * SendEmailTask, and the dialog is not cancelable, so back or an outside tap does not close
     * it.
     */
    private void showSendEmailDialog(Activity activity) {
        String message = activity.getString(R.string.Menu_QContactZ_two_way_email_hint);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(message)
                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Started without setInit, so this task's mHandler stays null and its
                        // onPostExecute always takes the branch that dismisses progress and shows
                        // any error text.
                        new SendEmailTask().execute();
                    }
                })
                .setNegativeButton(R.string.Com_Button_Cancel, null)
                .setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qnap_login);

        // The on-screen back control mirrors onKeyDown: it steps back one mode at a time and
        // cancels only from the login form.
        FrameLayout backButton = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMode == TWO_WAY_S2_MODE) {
                    mMode = TWO_WAY_S1_MODE;
                    switchMode(mMode);
                } else if (mMode == TWO_WAY_S1_MODE) {
                    mMode = LOGIN_MODE;
                    switchMode(mMode);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        mLoginLL = findViewById(R.id.ll_login);
        mTwoWayLL = findViewById(R.id.ll_two_way);

        mTwoWayTitle = findViewById(R.id.tv_login_two_way_title);
        mQuestionTV = findViewById(R.id.tv_login_two_way_question);

        mOtherWayTV = findViewById(R.id.tv_login_two_way_other);
        // setFlags replaces the paint's flags with the underline flag to draw the link underlined.
        mOtherWayTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mOtherWayTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the question method the link moves on to the question step; with any other
                // method it offers to email a code instead.
                if (mTwoWayVerifyMode.compareToIgnoreCase("QUESTION") == 0) {
                    mMode = TWO_WAY_S2_MODE;
                    switchMode(mMode);
                } else {
                    showSendEmailDialog(QNAPLoginActivity.this);
                }
            }
        });

        mTextViewAnswer = findViewById(R.id.editText_Answer);

        Button okButton = findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String answer = mTextViewAnswer.getText().toString();
                // An empty answer never reaches the server; StringUtil.isValid decides what counts
                // as empty, and a toast asks for input instead.
                if (StringUtil.isValid(answer)) {
                    showProgressDialog(QNAPLoginActivity.this, getResources().getString(R.string.Sync_auth_wait));
                    LoginQContactZSystemTask mLoginQContactZSystemTask = new LoginQContactZSystemTask();
                    mLoginQContactZSystemTask.setInit(mTaskHandler);
                    // The answer is sent with the current verify mode as the security type, except
                    // that a code entered on the first step is sent as a code. The account and
                    // password come from mBasicAuthInfo, which the earlier login stored.
                    String securityType = (mMode == TWO_WAY_S1_MODE && mTwoWayVerifyMode.compareToIgnoreCase("QUESTION") == 0) ? "PHONE" : mTwoWayVerifyMode;
                    // The thread pool executor keeps this task from queuing behind other
                    // AsyncTasks, which share one serial executor by default. Two parameters are
                    // passed here, the security type and the answer.
                    mLoginQContactZSystemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, securityType, answer);
                } else {
                    Toast.makeText(QNAPLoginActivity.this,
                            getString(R.string.Menu_QContactZ_two_way_no_answer),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        final ClearableEditText tv_Password = findViewById(R.id.editText_Password);
        // Starts masked; the toggle below switches between the masked and visible password
        // variations and keeps TYPE_CLASS_TEXT in both.
        tv_Password.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mIsShowPassword = false;
        final ImageView imageViewShowPassword = findViewById(R.id.imageView_PasswordButton);
        FrameLayout frameLayout_ShowPassword = findViewById(R.id.button_ShowPassword);
        frameLayout_ShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon shows what the next tap will do: the invisible selector while the text
                // is visible, and the visible selector while it is masked.
                mIsShowPassword = !mIsShowPassword;
                if (mIsShowPassword) {
                    imageViewShowPassword.setImageResource(R.drawable.selector_password_invisible);
                    tv_Password.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    imageViewShowPassword.setImageResource(R.drawable.selector_password_visible);
                    tv_Password.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        Button button_Login = findViewById(R.id.button_Login);
        button_Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read fresh on each tap; mBasicAuthInfo holds them only after the
                // background task below has run.
                String account = ((ClearableEditText) findViewById(R.id.editText_Account)).getText().toString();
                String password = ((ClearableEditText) findViewById(R.id.editText_Password)).getText().toString();
                // The account is checked before the password, so a form with both fields empty
                // reports only the missing account.
                if (StringUtil.isValid(account) && StringUtil.isValid(password)) {
                    showProgressDialog(QNAPLoginActivity.this, getResources().getString(R.string.Sync_auth_wait));
                    LoginQContactZSystemTask mLoginQContactZSystemTask = new LoginQContactZSystemTask();
                    mLoginQContactZSystemTask.setInit(mTaskHandler);
                    // Four parameters mark a first login. The leading USER matches neither the
                    // question branch nor the email or phone branch in doInBackground, so the
                    // length-four branch uses the typed account and password and stores them in
                    // mBasicAuthInfo.
                    mLoginQContactZSystemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "USER", account, password, "USER");
                } else if (!StringUtil.isValid(account)) {
                    Toast.makeText(QNAPLoginActivity.this,
                            getString(R.string.Tip_NoAccount),
                            Toast.LENGTH_SHORT)
                            .show();
                } else if (!StringUtil.isValid(password)) {
                    Toast.makeText(QNAPLoginActivity.this,
                            getString(R.string.Tip_NoPassword),
                            Toast.LENGTH_SHORT)
                            .show();
                }


            }
        });
        // Applies the LOGIN_MODE layout that mMode starts with.
        switchMode(mMode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key in every mode and returns true, so the system never handles it;
        // the stepping mirrors the on-screen back control.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mMode == TWO_WAY_S2_MODE) {
                mMode = TWO_WAY_S1_MODE;
                switchMode(mMode);
            } else if (mMode == TWO_WAY_S1_MODE) {
                mMode = LOGIN_MODE;
                switchMode(mMode);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }


            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every mode clears the answer field. Only TWO_WAY_S2_MODE shows the question text, hides the
     * other-way link and requests focus for the answer.
     */
    private void switchMode(int mode) {
        switch (mode) {
            case LOGIN_MODE:
                mLoginLL.setVisibility(View.VISIBLE);
                mTwoWayLL.setVisibility(View.GONE);
                mTextViewAnswer.setText("");
                mQuestionTV.setText("");
                mQuestionTV.setVisibility(View.GONE);
                break;

            case TWO_WAY_S1_MODE:
                mLoginLL.setVisibility(View.GONE);
                mTwoWayLL.setVisibility(View.VISIBLE);
                mOtherWayTV.setVisibility(View.VISIBLE);
                mTwoWayTitle.setText(R.string.Menu_QContactZ_two_way_title_1);
                mTextViewAnswer.setText("");
                mQuestionTV.setText("");
                mQuestionTV.setVisibility(View.GONE);
                break;

            case TWO_WAY_S2_MODE:
                mLoginLL.setVisibility(View.GONE);
                mTwoWayLL.setVisibility(View.VISIBLE);
                mOtherWayTV.setVisibility(View.GONE);
                mTwoWayTitle.setText(R.string.Menu_QContactZ_two_way_title_2);
                mTextViewAnswer.setText("");
                mTextViewAnswer.requestFocus();
                mQuestionTV.setText(mQuestionString);
                mQuestionTV.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Maps the device locale to the language code sent with the login request. Chinese picks by
     * country: zh-TW and zh-HK give TW, zh-CN gives CN, and any other Chinese country keeps EN. ja
     * gives JA, ko gives KO, and every other language gives EN.
     */
    private String getSystemLang(Context context) {
        String ret = "EN";
        String lang = context.getResources().getConfiguration().locale.getLanguage();

        if (lang.compareToIgnoreCase(Locale.CHINESE.getLanguage()) == 0) {
            String locale = context.getResources().getConfiguration().locale.getCountry();
            if (locale.compareToIgnoreCase(Locale.TAIWAN.getCountry()) == 0)
                ret = "TW";
            if (locale.compareToIgnoreCase(Locale.CHINA.getCountry()) == 0)
                ret = "CN";
            if (locale.compareToIgnoreCase("HK") == 0) // Hong Kong is in TW
                ret = "TW";
        } else if (lang.compareToIgnoreCase(Locale.JAPAN.getLanguage()) == 0)
            ret = "JA";
        else if (lang.compareToIgnoreCase(Locale.KOREA.getLanguage()) == 0)
            ret = "KO";

        return ret;
    }

    /**
     * Sends one authentication request and turns the reply into a result code in mMessage.arg1
     * plus an error text for onPostExecute. The codes are 1 for success, 0 for moving on to the
     * code step and negative for failures; -100 stays when no reply branch sets a code.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoginQContactZSystemTask extends AsyncTask<String, Void, Void> {
        private Handler mHandler;
        private Message mMessage;
        /**
         * Volatile because the Retrofit callback clears it on another thread while doInBackground
         * polls it.
         */
        private volatile boolean mIsWaitingResponse;
        private String mErrorMessage;

        public void setInit(Handler aHandler) {
            mHandler = aHandler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new Message for each run, filled in the background and read in onPostExecute;
            // mErrorMessage is reset with it.
            mMessage = new Message();
            mErrorMessage = "";
        }

        @Override
        protected Void doInBackground(String... params) {
            // Refreshes the app's own session first. A negative result skips the request, and
            // ErrorCodeUtil turns that code into the error text.
            mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(QNAPLoginActivity.this);
            if (mMessage.arg1 >= 0) {
                // Which fields are filled depends on params[0]: QUESTION and EMAIL or PHONE reuse
                // the stored credentials, while the four-parameter first login supplies its own.
                // For example, on the code step with verify mode EMAIL the button sends EMAIL, and
                // this request carries PHONE.
                QContactzAuthTokenVo mQContactzAuthTokenVo = new QContactzAuthTokenVo();

                if (params[0].compareToIgnoreCase("QUESTION") == 0) { // params[0]: SecurityType
                    mQContactzAuthTokenVo.account = mBasicAuthInfo.account;
                    mQContactzAuthTokenVo.password = mBasicAuthInfo.password;
                    mQContactzAuthTokenVo.securityType = "QUESTION";
                    mQContactzAuthTokenVo.securityValue = params[1];
                } else if (params[0].compareToIgnoreCase("EMAIL") == 0 || params[0].compareToIgnoreCase("PHONE") == 0) { //params[0]: SecurityType
                    mQContactzAuthTokenVo.account = mBasicAuthInfo.account;
                    mQContactzAuthTokenVo.password = mBasicAuthInfo.password;
                    mQContactzAuthTokenVo.securityType = "PHONE";
                    mQContactzAuthTokenVo.securityValue = params[1];
                } else if (params.length == 4) { //SecurityType USER params[1]: account, params[2]: password, params[3]: SecurityType
                    mQContactzAuthTokenVo.account = params[1];
                    mQContactzAuthTokenVo.password = params[2];
                    mQContactzAuthTokenVo.securityType = params[3];
                    mQContactzAuthTokenVo.securityValue = "";
                    // Saved only here, so the later steps depend on a first login having run in
                    // this activity instance.
                    mBasicAuthInfo.account = params[1];
                    mBasicAuthInfo.password = params[2];
                }

                // The language code from getSystemLang goes with the request; a French locale, for
                // example, sends EN.
                String language = getSystemLang(QNAPLoginActivity.this);
                // Preset failure code. If the call fails, or the reply matches no branch that sets
                // arg1, such as 404 or an unlisted code, the result stays negative and
                // onPostExecute shows the error text.
                mMessage.arg1 = -100;
                final String userToken = AppPreferenceManager.getInstance().getUserToken(QNAPLoginActivity.this);
                // Set before enqueue, so the wait loop below cannot see false before the callback
                // has run.
                mIsWaitingResponse = true;
                Call<QContactzAuthInfoResponseResult> call = RestClient.getApiAccountNormalSetting().set_qcontactz_account_setting(
                        userToken, mQContactzAuthTokenVo, language);
                call.enqueue(new Callback<QContactzAuthInfoResponseResult>() {
                    @Override
                    public void onResponse(Call<QContactzAuthInfoResponseResult> call,
                                           Response<QContactzAuthInfoResponseResult> response) {

                        String message = "";
                        // Builds a log line either way; a missing body logs the error body instead
                        // of reading fields from null.
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            message = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), message);
                        } else {
                            message = response.body().message;
                            message = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                        }
                        Log.i("ZenveTia", message);
                        Log.i("ZenveTia","response.isSuccessful()="+response.isSuccessful());
                        // Only a successful response with a body reaches the errorCode checks; any
                        // other case is reported as a network problem.
                        if (response.isSuccessful() && response.body() != null) {
                            // errorCode 200 with authPassed true completes the login and saves the
                            // account and contact type; with authPassed false the outcome depends
                            // on the current step.
                            if (response.body().errorCode == 200) {
                                if (response.body().data.authPassed == true) {//登入成功
                                    mMessage.arg1 = 1;
                                    AppPreferenceManager.getInstance().setUserContactAccount(QNAPLoginActivity.this, mBasicAuthInfo.account);
                                    AppPreferenceManager.getInstance().setUserContactType(QNAPLoginActivity.this, "QCONTACTZ");
                                    Log.i("ZenveTia", "startActivity ContactSettingActivity");
                                } else { // 可能進入二階段驗證
                                    Log.i("QnapLoginDebug","mMode="+mMode);
                                    // On the code or question step, a failed check means the
                                    // entered value was wrong. On the login form it means the
                                    // server wants a second step, so the method and question are
                                    // stored and the screen moves to the code step with arg1 set
                                    // to 0.
                                    if(mMode == TWO_WAY_S1_MODE) {
                                        mMessage.arg1 = -1;
                                        mErrorMessage = getResources().getString(R.string.Com_qnap_code_wrong);
                                    } else if(mMode == TWO_WAY_S2_MODE) {
                                        mMessage.arg1 = -1;
                                        mErrorMessage = getResources().getString(R.string.Com_qnap_answer_wrong);
                                    } else {
                                        mMessage.arg1 = 0;
                                        mTwoWayVerifyMode = response.body().data.anotherVerification;
                                        mQuestionString = response.body().data.securityQuestionText;
                                        mMode = TWO_WAY_S1_MODE;
                                        switchMode(mMode);
                                        Log.i("ZenveTia", "startActivity mTwoWayVerifyMode=" + mTwoWayVerifyMode);
                                    }
                                }

                            } else if (response.body().errorCode == 409) {
                                // 409 is handled exactly like a 200 reply whose authPassed is
                                // false.
                                Log.i("QnapLoginDebug","mMode="+mMode);
                                if(mMode == TWO_WAY_S1_MODE) {
                                    mMessage.arg1 = -1;
                                    mErrorMessage = getResources().getString(R.string.Com_qnap_code_wrong);
                                } else if(mMode == TWO_WAY_S2_MODE) {
                                    mMessage.arg1 = -1;
                                    mErrorMessage = getResources().getString(R.string.Com_qnap_answer_wrong);
                                } else {
                                    mMessage.arg1 = 0;
                                    mTwoWayVerifyMode = response.body().data.anotherVerification;
                                    mQuestionString = response.body().data.securityQuestionText;
                                    mMode = TWO_WAY_S1_MODE;
                                    switchMode(mMode);
                                    Log.i("ZenveTia", "startActivity mTwoWayVerifyMode=" + mTwoWayVerifyMode);
                                }
                            } else if (response.body().errorCode == 403) {
                                mMessage.arg1 = -29;
                                mErrorMessage = getResources().getString(R.string.Com_Not_Permission);
                            } else if (response.body().errorCode == 400) {
                                // Each failure gets its own negative code so onPostExecute can
                                // single out -30, from errorCode 400, as the only failure that
                                // closes the screen.
                                mMessage.arg1 = -30;
                                mErrorMessage = getResources().getString(R.string.Tip_Login_IncorrectAccountOrPassword);
                            } else if (response.body().errorCode == 401) {
                                mMessage.arg1 = -3;
                                // 401, 469 and 485 hand off to MainActivity.restartApp and set no
                                // error text here, so mErrorMessage keeps the value given in
                                // onPreExecute.
                                MainActivity.restartApp(QNAPLoginActivity.this);
                            } else if (response.body().errorCode == 422) {
                                mMessage.arg1 = -31;
                                mErrorMessage = getResources().getString(R.string.Tip_Login_IncorrectAccountOrPassword);
                            } else if (response.body().errorCode == 450) {
                                mMessage.arg1 = -32;
                                mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_AskAdmin);
                            } else if (response.body().errorCode == 469) {
                                mMessage.arg1 = -27;
                                MainActivity.restartApp(QNAPLoginActivity.this);
                            }else if (response.body().errorCode == 485) {
                                mMessage.arg1 = -96;
                                MainActivity.restartApp(QNAPLoginActivity.this);
                            } else if (response.body().errorCode == 404) {
                                // 404 clears the stored contact account and export mode, and arg1
                                // stays at -100.
                                mErrorMessage = getResources().getString(R.string.Tip_QContactz_service_not_found);
                                Log.i("ZenveTia", "Clean UserContactAccount.");
                                AppPreferenceManager.getInstance().setUserContactAccount(QNAPLoginActivity.this, "");
                                AppPreferenceManager.getInstance().setUserContactExportMode(QNAPLoginActivity.this, "");
                            } else {
                                // Any other server code is turned into text by ErrorCodeUtil, and
                                // arg1 stays at -100.
                                mErrorMessage = ErrorCodeUtil.convertServerCodeToMessage(QNAPLoginActivity.this, response.body().errorCode);
                            }
                        } else {
                            mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                        }

                        // Cleared last, after every field that the background thread reads has
                        // been written, so the loop ends only once the result is complete.
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<QContactzAuthInfoResponseResult> call, Throwable t) {
                        String message = t.getMessage();
                        Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, message));

                        String tError = t.toString();
                        // A thrown error whose text mentions Timeout points the user to their
                        // network; any other failure tells them to ask the administrator.
                        if (StringUtil.isValid(tError) && tError.contains("Timeout"))
                            mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                        else
                            mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_AskAdmin);

                        mIsWaitingResponse = false;
                    }
                });

                // Keep waiting the response
                while (mIsWaitingResponse)
                    SystemClock.sleep(1);
            } else {
                // No request was made, so the session refresh code itself picks the error text.
                mErrorMessage = ErrorCodeUtil.queryErrorMessage(QNAPLoginActivity.this, mMessage.arg1);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("QnapLoginDebug","mMessage.arg1="+mMessage.arg1);
            Log.i("QnapLoginDebug","mErrorMessage="+mErrorMessage);
            // Only arg1 equal to 1 is forwarded to mTaskHandler. For arg1 equal to 0, switchMode
            // has already shown the code step, so nothing more happens here.
            if (mHandler != null && mMessage.arg1 >= 0) {
                if(mMessage.arg1 == 1) {
                    mMessage.what = SET_CONTACT_SYSTEM_DONE;
                    mHandler.sendMessage(mMessage);
                }
            } else if (mHandler != null && mMessage.arg1 == -30) { //400
                Toast.makeText(QNAPLoginActivity.this.getApplicationContext(), mErrorMessage, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
                finish();
            } else {
                // Every other outcome, including -1 for a wrong code or answer, dismisses progress
                // and shows the error text in a dialog that leaves the screen open.
                dismissProgressDialog();
                if (StringUtil.isValid(mErrorMessage))
                    errorDiaLog(null, mErrorMessage, false);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Requests a security code by email for the account in mBasicAuthInfo. It waits on its
     * Retrofit call the same way as the login task and never changes the mode.
     */
    @SuppressLint("StaticFieldLeak")
    private class SendEmailTask extends AsyncTask<String, Void, Void> {
        private Handler mHandler;
        private Message mMessage;
        private volatile boolean mIsWaitingResponse;
        private String mErrorMessage;

        public void setInit(Handler aHandler) {
            mHandler = aHandler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMessage = new Message();
            mErrorMessage = "";
        }

        @Override
        protected Void doInBackground(String... params) {
            // Same session refresh as the login task; a negative result skips the email request.
            mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(QNAPLoginActivity.this);
            if (mMessage.arg1 >= 0) {
                // Same preset failure code as the login task, replaced only by the branches below
                // that set arg1.
                mMessage.arg1 = -100;
                final String userToken = AppPreferenceManager.getInstance().getUserToken(QNAPLoginActivity.this);
                mIsWaitingResponse = true;
                Call<QContactzEmailResponseResult> call = RestClient.getApiAccountNormalSetting().send_qcontactz_email_security_code(
                        userToken, mBasicAuthInfo);
                call.enqueue(new Callback<QContactzEmailResponseResult>() {
                    @Override
                    public void onResponse(Call<QContactzEmailResponseResult> call,
                                           Response<QContactzEmailResponseResult> response) {

                        String message = "";
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            message = String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), message);
                        } else {
                            message = response.body().message;
                            message = String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message);
                        }
                        Log.i("ZenveTia", message);

                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().errorCode == 200) {
                                Log.d("ZenveTia", "response.body().data = " + response.body().data);
                                // 200 means the server handled the request. sendResult tells
                                // whether the mail went out, a toast reports either case, and arg1
                                // becomes 0.
                                mMessage.arg1 = 0;

                                if (response.body().data.sendResult == true) {
                                    Toast.makeText(QNAPLoginActivity.this,
                                            R.string.Menu_QContactZ_two_way_email_send_success,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(QNAPLoginActivity.this,
                                            R.string.Menu_QContactZ_two_way_email_send_failed,
                                            Toast.LENGTH_SHORT).show();
                                }

                            } else if (response.body().errorCode == 403) {
                                mMessage.arg1 = -29;
                                mErrorMessage = getResources().getString(R.string.Com_Not_Permission);
                            } else if (response.body().errorCode == 409) {
                                // Unlike the login task, 409 here is a failure; the message puts
                                // the server code in brackets before the text.
                                mErrorMessage = "[" + response.body().errorCode + "]" + getResources().getString(R.string.Tip_FailToSetupCRM);
                                mMessage.arg1 = -29;
                            } else if (response.body().errorCode == 401) {
                                mMessage.arg1 = -3;
                                MainActivity.restartApp(QNAPLoginActivity.this);
                            } else if (response.body().errorCode == 422) {
                                mMessage.arg1 = -31;
                                mErrorMessage = getResources().getString(R.string.Tip_Login_IncorrectAccountOrPassword);
                            } else if (response.body().errorCode == 469) {
                                mMessage.arg1 = -27;
                                MainActivity.restartApp(QNAPLoginActivity.this);
                            }else if (response.body().errorCode == 485) {
                                mMessage.arg1 = -96;
                                MainActivity.restartApp(QNAPLoginActivity.this);
                            } else if (response.body().errorCode == 404) {
                                // As in the login task, 404 clears the stored contact account and
                                // export mode, but it uses a different not-found message.
                                mErrorMessage = getResources().getString(R.string.Tip_Contact_service_not_found);
                                Log.i("ZenveTia", "Clean UserContactAccount.");
                                AppPreferenceManager.getInstance().setUserContactAccount(QNAPLoginActivity.this, "");
                                AppPreferenceManager.getInstance().setUserContactExportMode(QNAPLoginActivity.this, "");
                            } else {
                                mErrorMessage = ErrorCodeUtil.convertServerCodeToMessage(QNAPLoginActivity.this, response.body().errorCode);
                            }
                        } else {
                            mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                        }

                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<QContactzEmailResponseResult> call, Throwable t) {
                        String message = t.getMessage();
                        Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, message));

                        String tError = t.toString();
                        if (StringUtil.isValid(tError) && tError.contains("Timeout"))
                            mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                        else
                            mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_AskAdmin);

                        mIsWaitingResponse = false;
                    }
                });

                // Keep waiting the response
                while (mIsWaitingResponse)
                    SystemClock.sleep(1);
            } else {
                mErrorMessage = ErrorCodeUtil.queryErrorMessage(QNAPLoginActivity.this, mMessage.arg1);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mHandler != null && mMessage.arg1 >= 0) {
                mMessage.what = SEND_EMAIL_DONE;
                mHandler.sendMessage(mMessage);
            } else if (mHandler != null && mMessage.arg1 == -30) {
                Toast.makeText(QNAPLoginActivity.this.getApplicationContext(), mErrorMessage, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
                finish();
            } else {
                // Dismisses progress and shows any error text; a finished send has already shown
                // its toast from the callback.
                dismissProgressDialog();

                if (StringUtil.isValid(mErrorMessage))
                    errorDiaLog(null, mErrorMessage, false);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the activity. On a successful login it
     * saves MANUAL_EXPORT as the export mode, reads that mode and the contact type back from
     * preferences into the intent extras, opens ContactSettingActivity and finishes.
     */
    private Handler mTaskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_CONTACT_SYSTEM_DONE:
                    // Checks arg1 again, although onPostExecute sends this message only when arg1
                    // is 1.
                    if (msg.arg1 == 1) {
                        dismissProgressDialog();
                        AppPreferenceManager.getInstance().setUserContactExportMode(QNAPLoginActivity.this, "MANUAL_EXPORT");
                        Intent intent = new Intent(QNAPLoginActivity.this, ContactSettingActivity.class);
                        intent.putExtra("KEY_EXPORT_MODE", AppPreferenceManager.getInstance().getUserContactExportMode(QNAPLoginActivity.this));
                        intent.putExtra("KEY_CONTACT_TYPE", AppPreferenceManager.getInstance().getUserContactType(QNAPLoginActivity.this));
                        startActivity(intent);
                        finish();
                    }

                    break;
            }
        }
    };

    /**
     * Shows a non-cancelable error dialog; aIsFinish decides whether OK also cancels and closes
     * the screen. Every call in this class passes false, so OK only dismisses the dialog.
     */
    private void errorDiaLog(String aTitle, String aMsg, final Boolean aIsFinish) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        if (aTitle != null)
            alertDialog.setTitle(aTitle);
        alertDialog.setMessage(aMsg)
                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (aIsFinish) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void showProgressDialog(Activity activity, CharSequence message) {
    }

    /**
     * Skips dismissal while the activity is finishing or when no dialog is showing, so every
     * outcome path can call it.
     */
    private void dismissProgressDialog() {
        if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
