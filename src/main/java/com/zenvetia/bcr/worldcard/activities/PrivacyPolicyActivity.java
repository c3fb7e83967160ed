/*
 * Shows the privacy policy page in a WebView; the close button finishes the activity, and the
 * WebView is destroyed when the activity is torn down.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.zenvetia.bcr.worldcard.team.R;

public class PrivacyPolicyActivity extends Activity {
    private static final String TAG = "PrivacyPolicyActivity";

    WebView mWebView = null;
    ImageButton mCloseBtn = null;
    String mUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Orientation follows the sensor and is set again in onConfigurationChanged, so the page
        // can rotate freely.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setContentView(R.layout.privacy);

        mWebView = (WebView) this.findViewById(R.id.ime_help_view);

        mCloseBtn = (ImageButton) findViewById(R.id.help_close_button);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A fixed remote page loaded with the WebView's default settings, so JavaScript stays
        // disabled.
        mUrl = "https://ftp.vendor.example/public/Download/manual/EULA/EULA_Privacy_Policy_ENG.htm";
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        mCloseBtn.invalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying the WebView and nulling the field releases the native view after
        // super.onDestroy.
        if(mWebView!=null) {
            mWebView.destroy();
            mWebView=null;
        }
    }
}
