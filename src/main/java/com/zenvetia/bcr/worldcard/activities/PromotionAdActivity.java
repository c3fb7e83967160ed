/*
 * Shows a promotional screen whose content and buttons depend on boolean intent extras. onCreate
 * reads the mode flags, wires the remind and skip buttons to writes in the default preferences,
 * binds the views and starts InitTask. InitTask runs a check command off the UI thread and then,
 * on the UI thread, does one of two things. It either loads a page built by getMoreAppUrl or
 * getAdUrl into the WebView, or shows four downsampled drawables whose taps open PPMarketActivity.
 * The flags, view references and bitmaps are shared fields, and onDestroy cancels the task,
 * recycles the bitmaps and tears down the WebView.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.superstore.SuperStoreUtility;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.PromotionUtil;

import java.util.Locale;
import java.util.TimeZone;

public class PromotionAdActivity extends Activity {

    /**
     * Product value sent by getAdUrl when mIsPhoneKit is set; MAIN_AD_NAME is sent otherwise.
     */
    private static final String DOCK_AD_NAME = "phonekit";
    private static final String MAIN_AD_NAME = "worldcardteam";

    private WebView mWebView;
    private LinearLayout mImageLayout;
    private LinearLayout mWebViewLayout;
    /**
     * Created only in the two web branches of onPostExecute and dismissed by the WebView
     * callbacks; stays null in the image branch.
     */
    private ProgressDialog mProgressBar = null;
    private ImageView mInfo1 = null;
    private ImageView mInfo2 = null;
    private ImageView mInfo3 = null;
    private ImageView mInfo4 = null;
    /**
     * Bitmaps decoded in the image branch; this activity owns them and recycles them in onDestroy.
     */
    private Bitmap mBmp1 = null;
    private Bitmap mBmp2 = null;
    private Bitmap mBmp3 = null;
    private Bitmap mBmp4 = null;
    /**
     * Mode flags filled once from the launching intent in onCreate and read later by the button
     * handlers, InitTask and getAdUrl.
     */
    private boolean mIsMoreApp = false;
    private boolean mIsManually = false;
    private boolean mIsPaied = false;
    private boolean mIsPhoneKit = false;
    private boolean mIsShowButton = false;


    /**
     * Kept so onDestroy can cancel the check if the screen closes before it finishes.
     */
    private InitTask mTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.advertisement_layout);

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras default to false, so a plain launch falls through to the default ad
            // mode.
            mIsManually = intent.getBooleanExtra("manually_key", false);
            mIsMoreApp = intent.getBooleanExtra("more_app_key", false);
            mIsPhoneKit = intent.getBooleanExtra("phonekit_extra_key", false);
            mIsPaied = intent.getBooleanExtra("paied_extra_key", false);
            // Unlike the other flags this one defaults to true, so the button bar is hidden only
            // when the caller explicitly passes false.
            mIsShowButton = getIntent().getBooleanExtra("isShowButton", true);
        }

        Button ad_remind_button = (Button)findViewById(R.id.ad_remind_button);
        ad_remind_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Remind-later: stores a counter value and closes the screen without waiting for
                // the write.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PromotionAdActivity.this);
                final SharedPreferences.Editor editor = sp.edit();
                // When mIsPhoneKit is set the link key is reset to 0; otherwise the main key is
                // set to 5.
                if (mIsPhoneKit) {
                    editor.putInt("link_remind_me_later_key", 0);
                } else {
                    editor.putInt("remind_me_later_key", 5);
                }

                // commit() writes synchronously, so it is moved to a worker thread to keep the
                // click off disk I/O. The editor is final so the Runnable can capture it.
                Thread thread = new Thread(new Runnable(){

                    @Override
                    public void run() {
                        editor.commit();
                    }

                });
                thread.start();
                finish();
            }

        });

        Button ad_skip_button = (Button)findViewById(R.id.ad_skip_button);
        ad_skip_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Manual launches only close. With mIsPhoneKit set, the skip action applies only
                // when mIsPaied is true; an unpaid tap does nothing and leaves the screen open.
                if (mIsManually) {
                    finish();
                } else if (mIsPhoneKit) {
                    if (mIsPaied) {
                        // Records the phone-kit state through AppPreferenceManager and writes -1
                        // to the link key, committing on the UI thread before finishing.
                        AppPreferenceManager.getInstance().setPhoneKitADValue(PromotionAdActivity.this, true);
                        AppPreferenceManager.getInstance().setGuideValue(PromotionAdActivity.this, 1);
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PromotionAdActivity.this);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("link_remind_me_later_key", -1);
                        editor.commit();
                        finish();
                    }
                } else {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PromotionAdActivity.this);
                    SharedPreferences.Editor editor = sp.edit();
                    // Default mode: -1 is written to the main remind key, in contrast to the 5
                    // written by remind-later.
                    editor.putInt("remind_me_later_key", -1);
                    editor.commit();
                    finish();
                }
            }

        });

        // Button labels follow the same mode precedence as the click handlers: manual first, then
        // mIsPhoneKit split by mIsPaied, then the default mode.
        if (mIsManually) {
            ad_remind_button.setVisibility(View.GONE);
            ad_skip_button.setText(R.string.Ad_button_close);
        } else if (mIsPhoneKit) {
            if (mIsPaied) {
                ad_remind_button.setText(R.string.Ad_active_code_no_purchase);
                ad_skip_button.setText(R.string.Ad_active_code_purchased);
            } else {
                ad_remind_button.setText(R.string.Ad_active_code_remind_me_later);
                ad_skip_button.setText(R.string.Ad_active_code_input);
            }
        }else {
            // Only the default mode honours isShowButton; manual and phone-kit screens always keep
            // their buttons.
            if (!mIsShowButton) {
                LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.ad_button_linerlayout);
                buttonLayout.setVisibility(View.GONE);
            }
        }

        mWebView = (WebView)findViewById(R.id.ad_webView);
        mImageLayout = (LinearLayout)findViewById(R.id.ad_viatalk_info_layout);
        mWebViewLayout = (LinearLayout)findViewById(R.id.ad_viatalk_webview_layout);
        mInfo1 = (ImageView)findViewById(R.id.ad_viatalk_info_image1);
        mInfo2 = (ImageView)findViewById(R.id.ad_viatalk_info_image2);
        mInfo3 = (ImageView)findViewById(R.id.ad_viatalk_info_image3);
        mInfo4 = (ImageView)findViewById(R.id.ad_viatalk_info_image4);
        // The views above must be bound before the task starts, because onPostExecute uses them
        // directly.
        mTask = new InitTask();
        mTask.execute();
    }

    /**
     * Returns the number of binary digits of n, that is floor(log2 n) + 1, not a power of two.
     * Tracing n = 1 gives 1, n = 2 and 3 give 2, and n = 4 gives 3. The caller only uses it for n
     * >= 1.
     */
    private int getMinPow(int n) {
        int pow = 0;
        int temp = (int) Math.pow(2, pow);
        while (n >= temp) {
            temp = (int) Math.pow(2, pow++);
        }
        return pow - 1;
    }

    /**
     * Decodes a drawable reduced to roughly the display width in two passes: a bounds-only decode,
     * then a subsampled decode with a final rescale. RGB_565 halves memory compared with the
     * default ARGB_8888.
     */
    @SuppressWarnings("deprecation")
    private Bitmap getScaledBitmap(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // With inJustDecodeBounds set this call returns no pixels and only fills options.outWidth.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId,
                options);
        int widthDisplay = getWindowManager().getDefaultDisplay().getWidth();
        int widthBitmap = options.outWidth;
        // Integer division, so any image narrower than twice the display gives 0 or 1. For
        // example, 1000 / 720 = 1 and 600 / 720 = 0.
        int sampleSize = widthBitmap / widthDisplay;
        if (sampleSize <= 0) {
            sampleSize = 1;
        } else {
            // BitmapFactory rounds inSampleSize down to a power of two. A 2880-pixel drawable on a
            // 720-pixel display gives ratio 4, then getMinPow gives 3, which decodes at 2,
            // producing 1440 pixels.
            sampleSize = getMinPow(sampleSize);
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        bmp = BitmapFactory.decodeResource(getResources(), resId, options);
        // The rescale is skipped when sampleSize is 1, so a drawable between one and two display
        // widths keeps its full width.
        if (bmp != null && sampleSize != 1) {
            // Continuing the example, 720 / 1440 = 0.5, so the bitmap becomes 720 wide and its
            // height is halved to keep the aspect ratio.
            float scale = widthDisplay / (float) bmp.getWidth();
            if (scale < 1) {
                bmp = Bitmap.createScaledBitmap(bmp, widthDisplay,
                        (int) (bmp.getHeight() * scale), false);
            }
        }
        return bmp;
    }

    /**
     * The region is derived from the default time zone ID, not from the locale, so a device set to
     * that zone counts as TW whatever its language.
     */
    private boolean isTaiwanRegional() {
        String country = PromotionUtil.convertIDToCode(TimeZone.getDefault().getID());
        return country.equals("TW");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and closes the screen only when there is no
        // page to return to. The key is consumed either way.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mWebView.canGoBack() == true) {
                        mWebView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onPostExecute from running against a destroyed activity if the check is
        // still pending.
        if (mTask != null) {
            mTask.cancel(true);
        }
        // Each bitmap is recycled and then nulled so its pixel memory is freed now and a later
        // access fails fast.
        if (mBmp1 != null) {
            mBmp1.recycle();
            mBmp1 = null;
        }
        if (mBmp2 != null) {
            mBmp2.recycle();
            mBmp2 = null;
        }
        if (mBmp3 != null) {
            mBmp3.recycle();
            mBmp3 = null;
        }
        if (mBmp4 != null) {
            mBmp4.recycle();
            mBmp4 = null;
        }
        if (mWebView != null) {
            // The WebView is detached from its parent layout before destroy(), and its cache and
            // history are cleared first.
            SuperStoreUtility.unbindDrawables(mWebView);
            mWebViewLayout.removeView(mWebView);
            mWebViewLayout.removeAllViews();
            mWebView.clearCache(true);
            mWebView.removeAllViews();
            mWebView.clearHistory();
            mWebView.destroy();
        }
    }

    /**
     * Runs the check command on a background thread; its Boolean result is one of the conditions
     * for choosing the image branch in onPostExecute.
     */
    private class InitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            return SuperStoreUtility.executeCommand(SuperStoreUtility.Command_Check, null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread and picks one of three layouts. mIsMoreApp wins over everything.
         * Next comes the image panel, which needs mIsPhoneKit, a true check result and a TW
         * region. Everything else loads the ad page.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (mIsMoreApp) {
                mWebView.setVisibility(View.VISIBLE);
                mImageLayout.setVisibility(View.GONE);
                WebSettings settings = mWebView.getSettings();
                if (settings != null) {
                    settings.setLoadWithOverviewMode(true);
                    settings.setUseWideViewPort(true);
                    settings.setJavaScriptEnabled(true);
                    settings.setBuiltInZoomControls(true);
                }

                // The dialog is cancelable, so the user can dismiss it with back if the page never
                // finishes.
                mProgressBar = ProgressDialog.show(PromotionAdActivity.this, null, getResources().getString(
                        R.string.Tip_app_read_data_wait));
                mProgressBar.setCancelable(true);

                // One dialog is created per load and reused for every error; each error replaces
                // its message.
                final AlertDialog getWarmDialog = new AlertDialog.Builder(PromotionAdActivity.this).create();
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setDisplayZoomControls(true);

                mWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Loading the link into the same view and returning true keeps navigation
                        // inside this WebView instead of handing it to another app.
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    // To dismiss the progress when complete loading.
                    public void onPageFinished(WebView view, String url) {
                        try {
                            // The same dialog may be dismissed by page finish, error or 100%
                            // progress, whichever comes first. The isShowing check and catch keep
                            // a second dismiss from throwing.
                            if (mProgressBar.isShowing()) {
                                mProgressBar.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        try {
                            if (mProgressBar.isShowing()) {
                                mProgressBar.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Shows the WebView's error description in a dialog whose OK button only
                        // closes it.
                        getWarmDialog.setMessage(description);
                        getWarmDialog.setButton(getResources().getString(R.string.Com_Button_OK),
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        getWarmDialog.show();
                    }
                });

                mWebView.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        try {
                            // The chrome client reports progress from 0 to 100; only the final
                            // value closes the wait dialog.
                            if (newProgress == 100) {
                                if (mProgressBar.isShowing()) {
                                    mProgressBar.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });

                mWebView.setWebViewClient(new WebViewClient());
                mWebView.loadUrl(getMoreAppUrl(PromotionAdActivity.this));
            } else if (mIsPhoneKit && result && isTaiwanRegional()) {
                mWebView.setVisibility(View.GONE);
                mImageLayout.setVisibility(View.VISIBLE);
                // Decoding happens here on the UI thread, after the check has finished.
                mBmp1 = getScaledBitmap(R.drawable.viatalk_info_01);
                mBmp2 = getScaledBitmap(R.drawable.viatalk_info_02);
                mBmp3 = getScaledBitmap(R.drawable.viatalk_info_03);
                mBmp4 = getScaledBitmap(R.drawable.viatalk_info_04);
                // A drawable that fails to decode leaves its ImageView unchanged instead of
                // receiving null.
                if (mBmp1 != null) {
                    mInfo1.setImageBitmap(mBmp1);
                }
                if (mBmp2 != null) {
                    mInfo2.setImageBitmap(mBmp2);
                }
                if (mBmp3 != null) {
                    mInfo3.setImageBitmap(mBmp3);
                }
                if (mBmp4 != null) {
                    mInfo4.setImageBitmap(mBmp4);
                }
                // Only the second and fourth images respond to taps. The fourth rechecks the
                // region at tap time, while the second opens the market unconditionally.
                mInfo2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startPPMarket();

                    }

                });
                mInfo4.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isTaiwanRegional()) {
                            startPPMarket();
                        }
                    }

                });
            } else {
                // Default ad page: the same loading dialog and error handling as the more-app
                // branch, without the built-in zoom controls setting.
                mWebView.setVisibility(View.VISIBLE);
                mImageLayout.setVisibility(View.GONE);
                WebSettings settings = mWebView.getSettings();
                if (settings != null) {
                    settings.setLoadWithOverviewMode(true);
                    settings.setUseWideViewPort(true);
                    settings.setJavaScriptEnabled(true);
                }

                mProgressBar = ProgressDialog.show(PromotionAdActivity.this, null, getResources().getString(
                        R.string.Tip_app_read_data_wait));
                mProgressBar.setCancelable(true);

                final AlertDialog getWarmDialog = new AlertDialog.Builder(PromotionAdActivity.this).create();
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setDisplayZoomControls(true);

                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    // To dismiss the progress when complete loading.
                    public void onPageFinished(WebView view, String url) {
                        try {
                            if (mProgressBar.isShowing()) {
                                mProgressBar.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        try {
                            if (mProgressBar.isShowing()) {
                                mProgressBar.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        getWarmDialog.setMessage(description);
                        getWarmDialog.setButton(getResources().getString(R.string.Com_Button_OK),
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        getWarmDialog.show();
                    }

                });

                mWebView.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        try {
                            if (newProgress == 100) {
                                if (mProgressBar.isShowing()) {
                                    mProgressBar.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });

                mWebView.setWebViewClient(new WebViewClient());
                // The product and language parameters of this page depend on mIsPhoneKit and the
                // device locale, as built by getAdUrl.
                mWebView.loadUrl(getAdUrl(PromotionAdActivity.this));
            }
        }
    }

    /**
     * Builds the more-app page address by appending query parameters in a fixed order. The model,
     * OS release, app version and time-zone region are filled in, while the product, lang-ver and
     * paid values are fixed text.
     */
    private String getMoreAppUrl(Context context) {
        String HWV = "";
        String OSV = "";
        String SWV = "";
        String Regional = "";
        final StringBuilder sb = new StringBuilder();
        // Get Hardware Version
        HWV = "Android" + "," + android.os.Build.MODEL;
        // Get OS Version
        OSV = android.os.Build.VERSION.RELEASE;
        // Regional comes from the time zone ID, the same source isTaiwanRegional uses.
        Regional = PromotionUtil.convertIDToCode(TimeZone.getDefault().getID());
        PackageInfo pinfo = null;
        try {
            // Reads this app's own package info to get its versionName for SWV.
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SWV = pinfo.versionName;
        sb.append("http://mobile.vendor.example/indexmore.asp?HWV=");
        sb.append(HWV);
        sb.append("&");
        sb.append("OSV=");
        sb.append(OSV);
        sb.append("&");
        sb.append("Product=");
        sb.append("WCM");
        sb.append("&");
        sb.append("SWV=");
        sb.append(SWV);
        sb.append("&");
        sb.append("lang-ver=");
        sb.append("all");
        sb.append("&");
        sb.append("Regional=");
        sb.append(Regional);
        sb.append("&");
        sb.append("paid=paid");
        return sb.toString();
    }

    /**
     * Builds the ad page address. Unlike getMoreAppUrl, it sends the OS type separately, adds a
     * build time to the version, picks the product by mode and takes lang-ver from the locale.
     */
    private String getAdUrl(Context context) {
        String OSType = "Android";
        String OSV = "";
        String SWV = "";
        String Product = "";
        String Country = "";
        String Regional = "";
        final StringBuilder sb = new StringBuilder();
        // Get OS Version
        OSV = android.os.Build.VERSION.RELEASE;
        Regional = PromotionUtil.convertIDToCode(TimeZone.getDefault().getID());
        // The locale's country code is sent as lang-ver, while Regional still comes from the time
        // zone. The two can differ, for example a US locale on a device set to a TW time zone.
        Country = Locale.getDefault().getCountry();
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // SWV is the versionName joined to SuperStoreUtility.getBuildTime with a dot.
        SWV = pinfo.versionName + "." + SuperStoreUtility.getBuildTime(context);
        if (mIsPhoneKit) {
            Product = DOCK_AD_NAME;
        } else {
            Product = MAIN_AD_NAME;
        }

        sb.append("http://mobile.vendor.example/index.asp?OSType=");
        sb.append(OSType);
        sb.append("&");
        sb.append("OSV=");
        sb.append(OSV);
        sb.append("&");
        sb.append("SWV=");
        sb.append(SWV);
        sb.append("&");
        sb.append("Product=");
        sb.append(Product);
        sb.append("&");
        sb.append("lang-ver=");
        sb.append(Country);
        sb.append("&");
        sb.append("Regional=");
        sb.append(Regional);
        return sb.toString();
    }

    /**
     * Opens PPMarketActivity on top of this screen without finishing it, so back returns here.
     */
    private void startPPMarket() {
        Intent intent = new Intent();
        intent.setClass(PromotionAdActivity.this, PPMarketActivity.class);
        startActivity(intent);
    }
}
