/*
 * Opens the server's admin settings page in an embedded WebView after refreshing the user's login
 * token. onCreate builds the WebView, shows a loading dialog and starts RefreshTokenTask. On
 * success the task builds the page URL from the stored login URL, the token and a language code.
 * It records that URL's host in mServerHost, and the WebViewClient uses that host to keep
 * same-server links inside the WebView and send other links to the system. Page scripts can close
 * the screen, restart the app or open a URL through the Mobile bridge. onDestroy detaches and
 * destroys the WebView.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.RestManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.Locale;

public class AccountManageActivity extends Activity {


	/**
	 * This is the page loading dialog. It is dismissed by whichever callback fires first: page
	 * finished, progress at 100, or a load error.
	 */
	private ProgressDialog mProgressBar;
	
	private FrameLayout mWebContainer = null;
	private WebView mHelpWebView = null;
	/**
	 * mServerHost stays null until the token task succeeds. Until then, shouldOverrideUrlLoading
	 * sends every link out of the WebView.
	 */
	private String mServerHost = null;


	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);  	    
        setContentView(R.layout.account_manage);
		
        if( mWebContainer == null )
        	mWebContainer = (FrameLayout) findViewById(R.id.web_container);	
        
        if( mHelpWebView == null ){
            // The WebView is created in code and added to the container below, which lets
            // onDestroy remove it from the container and destroy it explicitly.
            mHelpWebView = new WebView(getApplicationContext());
            WebSettings webSettings = mHelpWebView.getSettings();
            if (webSettings != null){
		        webSettings.setLoadWithOverviewMode(true);
				webSettings.setUseWideViewPort(true);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setBuiltInZoomControls(true);
            }
        }
	
        mWebContainer.addView(mHelpWebView);

        // The dialog is cancelable, so the user can close it with Back even if no page ever loads.
        mProgressBar = ProgressDialog.show(this, "", getResources().getString(R.string.Tip_network_loading_data));
        mProgressBar.setCancelable(true);

        mHelpWebView.getSettings().setJavaScriptEnabled(true);
		mHelpWebView.getSettings().setDisplayZoomControls(true);
		// The page can reach the Mobile object under the name "Mobile" only because JavaScript is
		// enabled just above.
		mHelpWebView.addJavascriptInterface(new Mobile(), "Mobile");
		mHelpWebView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Both branches return true, so the WebView never navigates on its own. A URL
		        // whose host equals mServerHost, ignoring case, is loaded in place. Any other URL
		        // goes to an ACTION_VIEW intent, and if nothing can handle that intent the
		        // exception is printed and the link is ignored.
		        Uri mUri = Uri.parse(url);
		        if (mServerHost != null && mServerHost.equalsIgnoreCase(mUri.getHost())) {
		            view.loadUrl(url);
		            return true;
		        }
		        try {
		            Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW, mUri);
		            startActivity(mIntent);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		        return true;
		    }

		    @Override
		    public void onPageFinished(WebView view, String url) {
		        try {
					// The isShowing and isFinishing checks avoid dismissing a dialog that is
					// already closed or whose activity is closing. Any exception that still occurs
					// is only printed.
					if ((mProgressBar != null) && mProgressBar.isShowing() && !isFinishing())
						mProgressBar.dismiss();
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    }

		    @Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        try {
					if ((mProgressBar != null) && mProgressBar.isShowing() && !isFinishing())
						mProgressBar.dismiss();
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}

		        // The WebView's error description is shown as-is in an alert whose only button is
		        // OK. The alert just closes itself.
		        AlertDialog mAlertDialog = new AlertDialog.Builder(AccountManageActivity.this).create();
		        mAlertDialog.setMessage(description);
		        mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.Com_Button_OK),
		                new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        dialog.dismiss();
		                    }
		                });
		        mAlertDialog.show();
		    }
		});

		mHelpWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				try {
					// Reaching 100 dismisses the dialog even if onPageFinished has not fired yet.
					// A later call finds the dialog no longer showing and does nothing.
					if( newProgress == 100 ) {
						if ((mProgressBar != null) && mProgressBar.isShowing() && !isFinishing())
							mProgressBar.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// Without a connection only a toast appears, and no URL is ever loaded into the WebView.
		if(NetworkUtil.isConnected(this)){
			RefreshTokenTask mRefreshTokenTask = new RefreshTokenTask();
			mRefreshTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);			
		} else {
			Toast mToast = Toast.makeText(this, R.string.Tip_FailToConnectServer_CheckNetwork, Toast.LENGTH_SHORT);
			mToast.show();
		}
	}

	/**
	 * Page scripts call these bridge methods. backAction closes this screen, invalidateAction
	 * restarts the app through MainActivity, and subscribeAction opens the given URL with
	 * ACTION_VIEW.
	 */
	public class Mobile {

		@JavascriptInterface
		public void backAction() {
			finish();
		}

		@JavascriptInterface
		public void invalidateAction() {
			MainActivity.restartApp(AccountManageActivity.this);
		}

		@JavascriptInterface
		public void subscribeAction(String url) {
			Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW);
			mIntent.setData(Uri.parse(url));
			startActivity(mIntent);
		}

    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back finishes the activity and still passes the key to super, so default handling runs as
      // well.
      if (keyCode == KeyEvent.KEYCODE_BACK) 
    	  finish();
      return super.onKeyDown(keyCode, event);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
        if( mWebContainer != null )
        	mWebContainer.removeAllViews();
        
        // mHelpWebView is set to null after destroy, so if the token task finishes later,
        // onPostExecute's null check skips loadUrl.
        if( mHelpWebView != null ){
            mHelpWebView.removeAllViews();
            mHelpWebView.destroy();
            mHelpWebView = null;
        }
	}
	
	/**
	 * Refreshes the token on the thread pool while showing its own spinner dialog. A failure
	 * closes the screen, and a success loads the admin page.
	 */
	private class RefreshTokenTask extends AsyncTask<Void, Void, Boolean>{
		
		private ProgressDialog mProgressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d("CardApp", "UserInfoFragment RefreshTokenTask onPreExecute");
			mProgressDialog = new ProgressDialog(AccountManageActivity.this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(getString(R.string.Tip_PleaseWait));
			mProgressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			int mResult = RestManager.refreshTokenOrLoginInApp(AccountManageActivity.this);
			// A non-negative result from RestManager means success, and any negative value means
			// failure.
			if( mResult >= 0 ){
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			Log.d("CardApp", "UserInfoFragment RefreshTokenTask onPostExecute="+result);
			try {
		    	if ((mProgressDialog != null) && mProgressDialog.isShowing())
		    		mProgressDialog.dismiss();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }

			if( result ){
				String mToken = AppPreferenceManager.getInstance().getUserToken(AccountManageActivity.this);
			      
			      // Country TW gives "zh-TW" and country CN gives "zh-CN", ignoring case in both.
			      // Any other locale falls back to its language code, so French in France gives
			      // "fr".
			      String mLangStr = "";
			      Locale mLocale = Locale.getDefault();
			      if( mLocale.getCountry()!=null && mLocale.getCountry().compareToIgnoreCase("tw")==0 ){
			           mLangStr = "zh-TW";
			      } else if( mLocale.getCountry()!=null && mLocale.getCountry().compareToIgnoreCase("cn")==0 ){
			           mLangStr = "zh-CN";
			      } else {
			           mLangStr = mLocale.getLanguage();
			      }
			      
			      // The base URL is the display login URL, swapped for the public one when the
			      // public-URL flag is set. filterNull is applied to whichever is chosen. Base B
			      // with token T and a TW locale yields
			      // B/admin-setting/index.html?token=T&lang=zh-TW.
			      String mPublicUrl = StringUtil.filterNull(AppPreferenceManager.getInstance().getLoginUrlForDisplay(AccountManageActivity.this));			      
			      if( AppPreferenceManager.getInstance().getIsPublicURL(AccountManageActivity.this) ){
			    	  mPublicUrl = StringUtil.filterNull(AppPreferenceManager.getInstance().getLoginUrlForDisplayPublic(AccountManageActivity.this));		    	  
			      }
			      mPublicUrl += "/admin-setting/index.html";

			      String mUrl = mPublicUrl+"?token="+mToken+"&lang="+mLangStr;
			      if( mHelpWebView != null && mUrl != null ) {
			    	  // The host is stored before loading so that later in-page links to the same
			    	  // server stay inside the WebView.
			    	  mServerHost = Uri.parse(mUrl).getHost();
			    	  mHelpWebView.loadUrl(mUrl);
			      }
			} else {
				Toast mToast = Toast.makeText(AccountManageActivity.this, R.string.Tip_FailToConnectServer_CheckNetwork, Toast.LENGTH_SHORT);
				mToast.show();
				finish();				
			}
			
			super.onPostExecute(result);
		}
	}
}
