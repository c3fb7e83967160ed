/*
 * Shows a registration page in a WebView that is built in code and added to a container. The page
 * address gets a flag appended that says whether VersionUtil returned any apps. A cancelable
 * progress dialog stays up until the page finishes or reaches 100 percent, and a load error shows
 * its description in an alert. The page can close the activity by calling Mobile.regClose from
 * JavaScript, and onDestroy detaches and destroys the WebView.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.VersionUtil;

import java.util.ArrayList;

public class RegisterActivity extends Activity{

    private FrameLayout mWebContainer = null;
    private WebView mHelpWebView = null;
    private ProgressDialog mProgressBar;
    /**
     * Ends with a query parameter whose value, true or false, onCreate appends once for each
     * instance.
     */
    private String REG_URL = "https://reg.cardapp.example/registerHome?upgradeFromRetail=";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        ArrayList<ApplicationInfo> WCM_list = VersionUtil.getWCMAppList(this);
        // A null list and an empty list both give false.
        if(WCM_list!=null && WCM_list.size()>0){
            REG_URL += "true";
        }else{
            REG_URL += "false";
        }

        // Back button
        FrameLayout backButton = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RegisterActivity.this.finish();
            }
        });

        if (mWebContainer == null) {
            mWebContainer = (FrameLayout) findViewById(R.id.web_container);
        }

        // Both fields start null, so a fresh instance always builds the WebView here, using the
        // application context rather than the activity.
        if (mHelpWebView == null) {
            mHelpWebView = new WebView(getApplicationContext());

            WebSettings webSettings = mHelpWebView.getSettings();
            if (webSettings != null) {
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setJavaScriptEnabled(true);
            }
        }

        mWebContainer.addView(mHelpWebView);


        Resources res = getResources();
        // Shown before loading starts. Being cancelable, it can be dismissed with back without
        // waiting for the page.
        mProgressBar = ProgressDialog.show(RegisterActivity.this, "", res.getString(R.string.Tip_network_loading_data));
        mProgressBar.setCancelable(true);

        // Created once and reused by every onReceivedError call; only its message and button are
        // reset each time.
        final AlertDialog getWarningDialog = new AlertDialog.Builder(RegisterActivity.this).create();

        mHelpWebView.getSettings().setJavaScriptEnabled(true);
        mHelpWebView.getSettings().setDisplayZoomControls(true);
        // Exposes a Mobile instance to page scripts as the global object Mobile, so the page can
        // call Mobile.regClose().
        mHelpWebView.addJavascriptInterface(new Mobile(),"Mobile");

        mHelpWebView.setWebViewClient(new WebViewClient(){        //override onPageFinished() while webview load over

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every navigation inside this WebView rather than handing it to another
                // app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismisses only when the dialog exists, is showing and the activity is not
                // finishing. Any exception from dismiss is caught and printed.
                try {
                    if (mProgressBar != null) {
                        if (mProgressBar.isShowing()) {
                            if (!RegisterActivity.this.isFinishing()) {
                                mProgressBar.dismiss();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onReceivedError(WebView view, final int errorCode, String description, String failingUrl) {
                try {
                    if (mProgressBar != null) {
                        if (mProgressBar.isShowing()) {
                            if (!RegisterActivity.this.isFinishing()) {
                                mProgressBar.dismiss();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                getWarningDialog.setMessage(description);
                getWarningDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.Com_Button_OK),  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                getWarningDialog.show();
            }
        });

        mHelpWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // Either this callback or onPageFinished may close the dialog first; the
                    // isShowing check turns the later call into a no-op.
                    if (progress == 100) {
                        if (mProgressBar != null) {
                            if (mProgressBar.isShowing()) {
                                if (!RegisterActivity.this.isFinishing()) {
                                    mProgressBar.dismiss();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });

        if (mHelpWebView != null) {
            mHelpWebView.loadUrl(REG_URL);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, but the event is still passed to super instead of being
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The WebView is detached from its container before it is destroyed, and the field is
        // nulled afterwards.
        if (mWebContainer != null) {
            mWebContainer.removeAllViews();
        }

        if (mHelpWebView != null) {
            mHelpWebView.removeAllViews();
            mHelpWebView.destroy();
            mHelpWebView = null;
        }
    }

    public class Mobile {
        @JavascriptInterface
        public void regClose() {
            Log.i("RegDebug", "regClose");
            RegisterActivity.this.finish();
        }
    }
}
