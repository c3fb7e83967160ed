/*
 * Loads the URL passed in EXTRA_NAME_URL into a WebView with JavaScript and DOM storage enabled.
 * It exposes a Mobile object to the page so script can close the activity when a reset completes
 * or is cancelled. If the extra is absent or fails StringUtil.isValid, the layout is shown with
 * nothing loaded. SSL errors cancel the load instead of proceeding.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

public class ForgotPasswordActivity extends Activity {

	public static final String EXTRA_NAME_URL = "extra_name_url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpassword);

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(EXTRA_NAME_URL) == true) {
			final String urlFirst = intent.getStringExtra(EXTRA_NAME_URL);

			if (StringUtil.isValid(urlFirst) == true) {
				WebView webviewMain = findViewById(R.id.webView_Main);
				WebSettings webSettings = webviewMain.getSettings();
				webSettings.setJavaScriptEnabled(true);  //啟动js
				webSettings.setDomStorageEnabled(true);
				webSettings.setSupportZoom(true);// 支持缩放(适配手机屏幕)
				webSettings.setBuiltInZoomControls(true);// 设置内置的缩放控件。若为false，则该WebView不可缩放
				webSettings.setDisplayZoomControls(false);// 隐藏原生的缩放控件

				// The false argument clears only the in-memory cache, leaving cached files on disk
				// in place.
				webviewMain.clearCache(false);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Compatibility mode lets an HTTPS page load some HTTP subresources, such as
					// images, on API 21 and later.
					webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
				}
				// The page reaches this object as window.Mobile; only its @JavascriptInterface
				// methods are callable from script.
				webviewMain.addJavascriptInterface(new Mobile(), "Mobile");

				WebViewClient webViewClient = new WebViewClient() {

					@Override
					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
						handler.cancel();// Android默认的处理方式
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						Log.d("ZenveTia", "onPageFinished url: " + url);

						String tempUrl = urlFirst.replace(":80/", "/").replace(":443/", "/")
								.replace("/#/", "/");

						Log.d("ZenveTia", "onPageFinished tempUrl: " + tempUrl);
						Log.d("ZenveTia", "onPageFinished url: " + url);

						if (StringUtil.isValid(url) == true && tempUrl.equals(url) == false) {
						}
					}

					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					@Override
					public void onPageCommitVisible(WebView view, String url) {
						Log.d("ZenveTia", "onPageCommitVisible: " + url);
					}

					@Override
					public void onLoadResource(WebView view, String url) {
					}
				};

				webviewMain.setWebViewClient(webViewClient);

				webviewMain.loadUrl(urlFirst);
			}
		}
	}

	/**
	 * Both methods just finish the activity without setting a result, so the caller sees
	 * RESULT_CANCELED.
	 */
	public class Mobile {

		@JavascriptInterface
		public void resetCompleteAction() {
			Log.d("ZenveTia", "resetCompleteAction");
			ForgotPasswordActivity.this.finish();
		}

		@JavascriptInterface
		public void resetCancelAction() {
			Log.d("ZenveTia", "resetCancelAction");
			ForgotPasswordActivity.this.finish();
		}
	}
}
