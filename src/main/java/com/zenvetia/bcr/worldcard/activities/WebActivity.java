/*
 * Shows the online user manual in a WebView that is built in code and added to a container. The
 * manual page is chosen from the system language code returned by VersionManager. A progress
 * dialog is shown while loading and is dismissed by whichever comes first: page finish, a load
 * error or progress reaching 100. Load errors also show an alert with the error description.
 * onDestroy detaches and destroys the WebView.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.team.R;

public class WebActivity extends Activity {

    private FrameLayout mWebContainer = null;
	private WebView mHelpWebView = null;
	private ProgressDialog mProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help);
		if (mWebContainer == null) {
            mWebContainer = (FrameLayout) findViewById(R.id.web_container);
        }
		if (mHelpWebView == null) {
            // Built with the application context, so the WebView holds no reference to this
            // activity.
            mHelpWebView = new WebView(getApplicationContext());
            final WebSettings webSettings = mHelpWebView.getSettings();
            if (webSettings != null) {
                // Together with the wide viewport, pages are laid out at their own viewport width
                // and then zoomed out to fit the screen.
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setBuiltInZoomControls(true); // 顯示放大縮小 controler
            }
		}

        mWebContainer.addView(mHelpWebView);

		// Pick the online manual matching the system language.
		String webSite;
		// Any code not listed below, including unknown ones, falls through to the ENG page.
		switch (VersionManager.getSystemLang(this)) {
		case 0:
			webSite = "https://manuals.example/public/Download/manual/WCT/WCT_Android_v1_CHT.htm";
			break;
		case 2:
			webSite = "https://manuals.example/public/Download/manual/WCT/WCT_Android_v1_CHS.htm";
			break;
		case 12:
			webSite = "https://manuals.example/public/Download/manual/WCT/WCT_Android_v1_NLD.htm";
			break;
		case 19:
			webSite = "https://manuals.example/public/Download/manual/WCT/WCT_Android_v1_PRT.htm";
			break;
		case 4:
			webSite = "https://manuals.example/public/Download/manual/WCT/WCT_Android_v1_DEU.htm";
			break;
		case 5:
			webSite = "https://manuals.example/public/Download/manual/WCT/WCT_Android_v1_FRA.htm";
			break;
		case 6:
			webSite = "https://manuals.example/public/Download/manual/WCT/WCT_Android_v1_ITA.htm";
			break;
		case 7:
			webSite = "https://manuals.example/public/Download/manual/WCT/WCT_Android_v1_ESP.htm";
			break;
		case 15:
			webSite = "https://manuals.example/public/Download/manual/WCT/WCT_Android_v1_JPN.htm";
			break;
		case 16:
			webSite = "https://manuals.example/public/Download/manual/WCT/WCT_Android_v1_KOR.htm";
			break;
		default:
			webSite = "https://manuals.example/public/Download/manual/WCT/WCT_Android_v1_ENG.htm";
			break;
		}

		// The dialog is cancelable, so Back can dismiss the spinner without waiting for the page.
		mProgressBar = ProgressDialog.show(WebActivity.this, "", getResources().getString(R.string.Tip_network_loading_data));
		mProgressBar.setCancelable(true);

		// A single alert is reused for every load error. Its message and button are overwritten on
		// each error.
		final AlertDialog warningDialog = new AlertDialog.Builder(this).create();
		
		mHelpWebView.getSettings().setJavaScriptEnabled(true);
		mHelpWebView.getSettings().setDisplayZoomControls(true);
		mHelpWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url){
				try {
					// The isShowing check matters because three callbacks can each reach this
					// dismissal. The isFinishing check skips a dialog whose activity is closing.
					if (mProgressBar != null && mProgressBar.isShowing() &&
							!WebActivity.this.isFinishing())	{
						mProgressBar.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				try {
					if (mProgressBar != null && mProgressBar.isShowing() &&
							!WebActivity.this.isFinishing())	{
						mProgressBar.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// description is WebView's own error text, shown unchanged.
				warningDialog.setMessage(description);
				warningDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.Com_Button_OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				warningDialog.show();
			}
		});
		
		mHelpWebView.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public void onProgressChanged(WebView view, int newProgress) {
		        try {
	            // A progress of 100 is treated as loaded, so the spinner can close even before
	            // onPageFinished.
	            if (newProgress == 100) {
	                if (mProgressBar != null && mProgressBar.isShowing() &&
	                        !WebActivity.this.isFinishing())    {
	                    mProgressBar.dismiss();
	                }
	            }
		        } catch (Exception e) {
	            e.printStackTrace();
		        }
		    }
		 });

		if (mHelpWebView != null)
			mHelpWebView.loadUrl(webSite);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen instead of moving back through the WebView's page history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The WebView is removed from the container before destroy() so that it is no longer
        // attached when it is torn down.
        if (mWebContainer != null)
            mWebContainer.removeAllViews();
        
        if (mHelpWebView != null) {
            mHelpWebView.removeAllViews();
            mHelpWebView.destroy();
            mHelpWebView = null;
        }
    }
}
