/*
 * Opens the URL given in EXTRA_NAME_URL in the layout's WebView, with JavaScript, DOM storage and
 * pinch zoom on and the on-screen zoom buttons hidden. A missing or invalid URL leaves the WebView
 * unloaded. The WebViewClient logs page start, commit, resource loads and finish, and cancels any
 * load that hits a certificate error.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

public class SubscriptionActivity extends Activity {
    public static final String EXTRA_NAME_URL = "extra_name_url";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the layout that holds webView_Main.
        setContentView(R.layout.activity_forgetpassword);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_NAME_URL)) {
            String url = intent.getStringExtra(EXTRA_NAME_URL);
            if (StringUtil.isValid(url)) {
                WebView webView = (WebView) findViewById(R.id.webView_Main);

                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                // Passing false clears only the in-memory cache and keeps disk cache files.
                webView.clearCache(false);

                // Compatibility mode lets some insecure subresources, such as images, load inside
                // an HTTPS page.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                        // Every certificate error stops the load instead of proceeding.
                        handler.cancel();
                    }

                    @Override
                    public void onPageCommitVisible(WebView view, String url) {
                        Log.d("ZenveTia", "onPageCommitVisible: " + url);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        Log.d("ZenveTia", "onPageStarted: " + url);
                    }

                    @Override
                    public void onLoadResource(WebView view, String url) {
                        Log.d("ZenveTia", "onLoadResource: " + url);
                    }

                    @Override
                    public void onPageFinished(WebView webView, String url) {
                        Log.d("ZenveTia", "onPageFinished url: " + url);
                    }
                });

                webView.loadUrl(url);
            }
        }
    }
}
