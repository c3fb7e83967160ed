/*
 * Shows a login form for a contact server account, titles it with the stored contact type, and on
 * Login checks that both fields are non-empty before running LoginContactSystemTask off the main
 * thread. The task first refreshes or obtains the app token, then posts the credentials with a
 * fixed export mode and server type to the account settings endpoint, holding its worker thread
 * until the Retrofit callback clears mIsWaitingResponse. The outcome travels in mMessage.arg1:
 * onPostExecute forwards non-negative values to mTaskHandler, which opens ContactSettingActivity
 * and closes this screen, -30 shows a toast and closes, and anything else shows an error dialog.
 */
package com.zenvetia.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.interfaces.cardeditor.ClearableEditText;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.RestClient;
import com.zenvetia.retrofit.models.ContactServerSettingsDto;
import com.zenvetia.retrofit.results.MessageResponseResult;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;

public class ContactLoginActivity extends Activity {
    // ***************************************************************************
//Private Constant
    // ***************************************************************************
    private static final int SET_CONTACT_SYSTEM_DONE = 853;

    // ***************************************************************************
//Public Constant
    // ***************************************************************************
    public static final int REQUEST_CODE_CONTACT_LOGIN = 9052;

    // ***************************************************************************
//Private Data Member
    // ***************************************************************************
    private ProgressDialog mProgressDialog;
    /**
     * True while the password field shows plain text; onCreate resets it to false together with
     * the masked input type so the flag and the field start in step.
     */
    private boolean mIsShowPassword = false;
    // ***************************************************************************
//Override Method
    // ***************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_login);

        FrameLayout backButtonView = findViewById(R.id.frameLayout_BackButton);
        backButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the back frame ends the screen with RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        TextView contactTypeTextView = findViewById(R.id.textView_Contact_Type_Title);
        if(contactTypeTextView != null) {
            // The stored contact type picks the title string; any value other than the three
            // listed cases leaves the layout's own title text in place.
            String supportContactServer = AppPreferenceManager.getInstance().getUserContactType(this);
            switch (supportContactServer) {
                case "EXCHANGE":
                    contactTypeTextView.setText(getResources().getString(R.string.Com_MSExchange_Type));
                    break;
                case "OFFICE365":
                    contactTypeTextView.setText(getResources().getString(R.string.Com_MSOffice365_Type));
                    break;
                case "QCONTACTZ":
                    contactTypeTextView.setText(getResources().getString(R.string.Com_QContactZ_Type));
                    break;
                default:
                    break;
            }
        }

        final ClearableEditText textViewPassword = findViewById(R.id.editText_Password);
        // The field starts masked; the variation flag only takes effect combined with
        // TYPE_CLASS_TEXT.
        textViewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mIsShowPassword = false;

        final ImageView imageViewShowPassword = findViewById(R.id.imageView_PasswordButton);
        FrameLayout ShowPasswordView = (FrameLayout) findViewById(R.id.button_ShowPassword);
        ShowPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap flips the flag and swaps the icon and the input type together, so after
                // the first tap the field shows plain text with the invisible selector, and a
                // second tap restores the masked state.
                mIsShowPassword = !mIsShowPassword;
                if (mIsShowPassword) {

                    imageViewShowPassword.setImageResource(R.drawable.selector_password_invisible);
                    textViewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    imageViewShowPassword.setImageResource(R.drawable.selector_password_visible);
                    textViewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        Button buttonLogin = findViewById(R.id.button_Login);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are looked up again on every tap rather than through the captured
                // textViewPassword reference.
                String account = ((ClearableEditText) findViewById(R.id.editText_Account)).getText().toString();
                String password = ((ClearableEditText) findViewById(R.id.editText_Password)).getText().toString();
                // The request starts only when both strings pass StringUtil.isValid; otherwise one
                // toast names the first missing field, account before password, so with both empty
                // only the account tip appears.
                if (StringUtil.isValid(account) && StringUtil.isValid(password)) {
                    // The spinner stays up until onPostExecute dismisses it on a failure path; on
                    // success the activity finishes instead.
                    showProgressDialog(ContactLoginActivity.this, getResources().getString(R.string.Sync_auth_wait));
                    LoginContactSystemTask task = new LoginContactSystemTask();
                    task.setInit(mTaskHandler);
                    // The four parameters are positional and read by index in doInBackground as
                    // account, password, export mode and server type; the last two are fixed
                    // values, not the stored contact type. THREAD_POOL_EXECUTOR keeps this task
                    // from queuing behind other AsyncTasks on the serial default, which matters
                    // because doInBackground blocks until the server replies.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{account, password, "MANUAL_EXPORT", "EXCHANGE"});
                } else if (!StringUtil.isValid(account)) {
                    Toast.makeText(ContactLoginActivity.this, getString(R.string.Tip_NoAccount), Toast.LENGTH_SHORT).show();
                } else if (!StringUtil.isValid(password)) {
                    Toast.makeText(ContactLoginActivity.this, getString(R.string.Tip_NoPassword), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // ***************************************************************************
//Private Method
    // ***************************************************************************
    private void errorDiaLog(String title, String msg, final Boolean isFinish) {
        // Shows a non-cancelable dialog with msg, skipping the title when it is null; OK dismisses
        // it and, only when isFinish is true, ends the screen with RESULT_CANCELED. The shown
        // caller passes false, so the user stays on the form to try again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(msg)
                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (isFinish) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }
                }).setCancelable(false).show();
    }

    private void showProgressDialog(Activity activity, CharSequence msg) {
        // The dialog is created once and reused on later attempts; it is shown only while the
        // activity is not finishing and the dialog is not already visible, so a repeat call does
        // not show it twice.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(activity);
        }
        if (!isFinishing() && mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(msg);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        // Any exception raised while dismissing is caught and printed so the result handling that
        // follows still runs.
        try {
            if (!isFinishing() &&
                mProgressDialog != null &&
                mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // ***************************************************************************
//Handler
    // ***************************************************************************
    private Handler mTaskHandler = new Handler() {
        // Built during construction with the no-argument Handler constructor, so it runs on the
        // main thread's looper. Only 0 reaches the arg1 test in practice: onPostExecute forwards
        // arg1 >= 0, and doInBackground either keeps a negative code or overwrites it with -100
        // and raises it to 0 only on errorCode 200. The export mode passed on is read back from
        // preferences, where the success branch of the callback has just written it.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_CONTACT_SYSTEM_DONE: {
                    if (msg.arg1 == 0) {
                        Intent intent = new Intent(ContactLoginActivity.this, ContactSettingActivity.class);
                        intent.putExtra("KEY_EXPORT_MODE", AppPreferenceManager.getInstance().getUserContactExportMode(ContactLoginActivity.this));
                        intent.putExtra("KEY_CONTACT_TYPE", AppPreferenceManager.getInstance().getUserContactType(ContactLoginActivity.this));
                        startActivity(intent);
                        finish();
                    }
                    break;
                }
            }
        }
    };
    // ***************************************************************************
//Task
    // ***************************************************************************
    private class LoginContactSystemTask extends AsyncTask<String, Void, Void> {
        /**
         * Receives the result message; onPostExecute tests it for null, so a task started without
         * setInit only dismisses the spinner.
         */
        private Handler mHandler;
        /**
         * Carries the status code in arg1; written by the worker thread and the Retrofit callback,
         * then sent once by onPostExecute.
         */
        private Message mMessage;
        /**
         * Stays empty unless a failure path sets it; an empty value means no dialog in the
         * fallback branch of onPostExecute.
         */
        private String mErrorMessage;
        /**
         * volatile so the polling loop on the worker thread sees the false written by the thread
         * that runs the Retrofit callback; without it the loop could keep reading a stale true.
         */
        private volatile boolean mIsWaitingResponse;

        public void setInit(Handler handler) {
            mHandler = handler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh Message per run, since a Message cannot be sent again once it has been
            // delivered.
            mMessage = new Message();
            mErrorMessage = "";
        }

        @Override
        protected Void doInBackground(final String... strings) {
            // A negative return skips the request entirely and is turned into text by
            // ErrorCodeUtil.queryErrorMessage.
            mMessage.arg1 = RestManager.refreshTokenOrLoginInApp(ContactLoginActivity.this);

            if (mMessage.arg1 >= 0) {
                // Save contact account info to pen server
                ContactServerSettingsDto data = new ContactServerSettingsDto();
                data.account = strings[0];
                data.password = strings[1];
                data.contactServerExportMode = strings[2];
                data.supportContactServer = strings[3];

                // -100 is the default outcome; it remains when the call fails, when the response
                // is unsuccessful or bodiless, or when errorCode is 404 or unlisted, and it leads
                // to the error dialog.
                mMessage.arg1 = -100;
                String token = AppPreferenceManager.getInstance().getUserToken(ContactLoginActivity.this);
                // Set before enqueue so that a callback arriving quickly cannot clear the flag
                // before the loop starts.
                mIsWaitingResponse = true;
                Call<MessageResponseResult> call = RestClient.getApiAccountNormalSetting().set_contact_server_settings(token, data);
                call.enqueue(new Callback<MessageResponseResult>() {
                    @Override
                    public void onResponse(Call<MessageResponseResult> call, retrofit2.Response<MessageResponseResult> response) {
                        if (response.body() == null) {
                            RestManager.logResponseBody(response.errorBody());
                            Log.i("ZenveTia", String.format(Locale.US, "onResponse: [%d] [%s] [null] [%s]", response.code(), response.isSuccessful(), ""));
                        } else {
                            final String message = response.body().message;
                            Log.i("ZenveTia", String.format(Locale.US, "onResponse: [%d] [%s] [%d] [%s]", response.code(), response.isSuccessful(), response.body().errorCode, message));
                        }

                        // An HTTP failure or a missing body counts as a connection problem; only a
                        // successful response with a body is examined by errorCode.
                        if (!response.isSuccessful() || response.body() == null) {

                            mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                        } else if (response.body().errorCode == 200) {
                            Log.d("ZenveTia", "response.body().data = " + response.body().data);
                            // 0 marks success; the account and export mode are saved here so that
                            // mTaskHandler can read the export mode back when opening the settings
                            // screen.
                            mMessage.arg1 = 0;
                            // Save the contact account and export mode to preferences
                            AppPreferenceManager.getInstance().setUserContactAccount(ContactLoginActivity.this, strings[0]);
                            AppPreferenceManager.getInstance().setUserContactExportMode(ContactLoginActivity.this, strings[2]);
                        } else if (response.body().errorCode == 415) {
                            // 415 and 400 both map to -30, which onPostExecute handles with a
                            // toast and finish() rather than a dialog.
                            mMessage.arg1 = -30;
                            mErrorMessage = getResources().getString(R.string.Sync_sentence_LoginFailed);
                        } else if (response.body().errorCode == 400) {
                            mMessage.arg1 = -30;
                            mErrorMessage = getResources().getString(R.string.Tip_Login_IncorrectAccountOrPassword);
                        } else if (response.body().errorCode == 401) {

                            // 401, 469 and 485 restart the app through MainActivity.restartApp and
                            // leave mErrorMessage empty, so onPostExecute only dismisses the
                            // spinner.
                            mMessage.arg1 = -3;
                            MainActivity.restartApp(ContactLoginActivity.this);
                        } else if (response.body().errorCode == 422) {
                            // 422 (-31) and 450 (-32) fall through to the dialog branch with their
                            // own messages.
                            mMessage.arg1 = -31;
                            mErrorMessage = getResources().getString(R.string.Tip_Login_IncorrectAccountOrPassword);
                        } else if (response.body().errorCode == 450) {
                            mMessage.arg1 = -32;
                            mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_AskAdmin);
                        } else if (response.body().errorCode == 469) {
                            mMessage.arg1 = -27;
                            MainActivity.restartApp(ContactLoginActivity.this);
                        } else if (response.body().errorCode == 485) {
                            mMessage.arg1 = -96;
                            MainActivity.restartApp(ContactLoginActivity.this);
                        } else if (response.body().errorCode == 404) {
                            // 404 writes empty strings over the saved account and export mode and
                            // leaves arg1 at -100, so the dialog shows this message.
                            mErrorMessage = getResources().getString(R.string.Tip_Contact_service_not_found);
                            Log.i("ZenveTia", "Clean UserContactAccount.");
                            // Clear the stored contact info
                            AppPreferenceManager.getInstance().setUserContactAccount(ContactLoginActivity.this, "");
                            AppPreferenceManager.getInstance().setUserContactExportMode(ContactLoginActivity.this, "");
                        } else {
                            //Set other error code
                            mErrorMessage = ErrorCodeUtil.convertServerCodeToMessage(ContactLoginActivity.this, response.body().errorCode);
                        }
                        // Cleared last, after every field is written, so the worker thread reads
                        // final values once its loop exits.
                        mIsWaitingResponse = false;
                    }

                    @Override
                    public void onFailure(Call<MessageResponseResult> call, Throwable t) {
                        String message = t.getMessage();
                        Log.i("ZenveTia", String.format(Locale.US, "onFailure: [%s] [%s]", t, message));

                        String exceptionMessage = t.toString();
                        // An exception whose toString contains "Timeout" gets the check-network
                        // text and anything else gets the ask-admin text; arg1 stays -100 in both
                        // cases.
                        if (StringUtil.isValid(exceptionMessage) && exceptionMessage.contains("Timeout")) {
                            mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_CheckNetwork);
                        } else {
                            mErrorMessage = getResources().getString(R.string.Tip_FailToConnectServer_AskAdmin);
                        }
                        mIsWaitingResponse = false;
                    }
                });

                // Wait for the asynchronous response
                while (mIsWaitingResponse) {
                    // Polls every millisecond until one of the two callbacks clears the flag, so
                    // doInBackground returns, and onPostExecute runs, only after the callback's
                    // results are in place.
                    SystemClock.sleep(1);
                }

            } else {
                mErrorMessage = ErrorCodeUtil.queryErrorMessage(ContactLoginActivity.this, mMessage.arg1);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A non-negative arg1 goes to mTaskHandler, which finishes the activity without
            // dismissing the spinner itself. -30 uses the application context for the toast so it
            // stays valid after finish(). Every other value dismisses the spinner and opens a
            // dialog only if a message was set.
            if (mHandler != null && mMessage.arg1 >= 0) {
                mMessage.what = SET_CONTACT_SYSTEM_DONE;
                mHandler.sendMessage(mMessage);
            } else if (mHandler != null && mMessage.arg1 == -30) {
                Toast.makeText(getApplicationContext(), mErrorMessage, Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
                finish();
            } else {
                dismissProgressDialog();
                if (StringUtil.isValid(mErrorMessage)) {
                    errorDiaLog(null, mErrorMessage, false);
                }
            }
            super.onPostExecute(aVoid);
        }
    }
}
