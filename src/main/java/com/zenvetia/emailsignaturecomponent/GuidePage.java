/*
 * Guide screen that shows sample signature text, walks through two tips, then closes itself. A tip
 * is posted 500 ms after creation. The first click_tips message selects all the text and shows a
 * second tip; the next one empties mESignatureString and releases the orientation lock. A runnable
 * polls every 500 ms and finishes the activity once mESignatureString is empty, so the page closes
 * within about half a second of the second tip being clicked. Back and onDestroy cancel both
 * pending runnables.
 */
package com.zenvetia.emailsignaturecomponent;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;

public class GuidePage extends Activity {
    public static final String INTENT_ID_E_SIGNATURE_STRING = "e_signature_string";
    private EditText mEditText;
    /**
     * Non-empty while the guide runs; the polling runnable closes the page when it becomes empty
     * or null.
     */
    public String mESignatureString = "";
    /**
     * Drives the polling runnable.
     */
    private Handler mHandler;
    private ActionBar mActionBar;
    private LinearLayout mLinearLayoutGuideActionBar;
    /**
     * Given to each TipsManager; its click_tips branch advances from the first tip to the second,
     * then ends the guide.
     */
    public Handler mGuideActivityHandler;
    /**
     * Schedules the first tip, so it can be cancelled separately from polling.
     */
    private Handler mTipsHandler = new Handler();
    /**
     * False until the first tip has been clicked; it tells the two click_tips messages apart.
     */
    private boolean mIsFirst;

    /**
     * Locks orientation and plays the first tip over R.id.text. It runs from the main loop after
     * onCreate returns, so mGuideActivityHandler is already assigned when read.
     */
    final Runnable tipsRunnable = new Runnable()
    {
        public void run()
        {
            lockOrientation();
            TipsManager tipsManager = new TipsManager(mGuideActivityHandler);

            Boolean[] circular = new Boolean[]{true};
            String[] titles = new String[]{getString(R.string.Data_guide_tips_title)};
            String[] mDescriptions = new String[]{getString(R.string.Tip_guide_tips_content)};
            int[] viewId = new int[]{R.id.text};
            TipsWindow mTips1 = new TipsWindow(GuidePage.this);
            mTips1.setTitle(titles[0]);
            mTips1.setDescription(mDescriptions[0]);
            mTips1.setMainTarget(new ViewTarget(viewId[0], GuidePage.this));
            mTips1.setMainTargetVisible(circular[0]);
            mTips1.setButtonDismiss(circular[0]);
            tipsManager.add(mTips1);
            tipsManager.play();
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_page_main);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mESignatureString = getString(R.string.Com_emailsignature_guide_direction_text);

        mEditText = (EditText)findViewById(R.id.guide_esignature_context);
        mEditText.setText(mESignatureString);

        mHandler = new Handler();
        // The tip is delayed while polling is queued at once; both run only after onCreate
        // finishes.
        mTipsHandler.postDelayed(tipsRunnable, 500);
        mHandler.post(runnable);
        setActionBar();
        mIsFirst = false;

        mGuideActivityHandler= new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what== R.id.click_tips)
                {
                    // Cancels any still-queued first tip.
                    mTipsHandler.removeCallbacks(tipsRunnable);
                    if (!mIsFirst) {
                        mIsFirst = true;
                        // Selects the whole guide text, then plays the second tip; this branch
                        // runs only once, since mIsFirst stays true.
                        mEditText.setSelection(0, mEditText.getText().length());
                        showTipsStep();
                    } else {
                        // Emptying the string is what makes the polling runnable finish the page
                        // on its next run.
                        mESignatureString = "";
                        unlockOrientation();
                    }
                }
                super.handleMessage(msg);
            }
        };

    }

    /**
     * Same setup as tipsRunnable with the second title and text on the same view. Its click
     * reaches the handler's second branch.
     */
    private void showTipsStep() {
        lockOrientation();
        TipsManager tipsManager = new TipsManager(mGuideActivityHandler);

        Boolean[] circular = new Boolean[]{true};
        String[] titles = new String[]{getString(R.string.Tip_guide_tips_title2)};
        String[] mDescriptions = new String[]{getString(R.string.Tip_guide_tips_content_two)};
        int[] viewId = new int[]{R.id.text};
        TipsWindow mTips1 = new TipsWindow(GuidePage.this);
        mTips1.setTitle(titles[0]);
        mTips1.setDescription(mDescriptions[0]);
        mTips1.setMainTarget(new ViewTarget(viewId[0], GuidePage.this));
        mTips1.setMainTargetVisible(circular[0]);
        mTips1.setButtonDismiss(circular[0]);
        tipsManager.add(mTips1);
        tipsManager.play();
    }


    final Runnable runnable = new Runnable()
    {
        public void run()
        {
            // Re-posts itself every 500 ms while text remains; once empty, it cancels both
            // runnables and finishes.
            if(mESignatureString!=null&&mESignatureString.length()>0)
            {
                mHandler.postDelayed(runnable, 500);
            }
            else
            {
                mTipsHandler.removeCallbacks(tipsRunnable);
                mHandler.removeCallbacks(runnable);
                GuidePage.this.finish();
            }
        }
    };

    @Override
    protected void onDestroy()
    {
        // Removing the callbacks keeps either runnable from touching views after destruction.
        if(runnable!= null)
        {
            mHandler.removeCallbacks(runnable);
        }
        if(tipsRunnable!=null)
        {
            mTipsHandler.removeCallbacks(tipsRunnable);
        }
        super.onDestroy();
    }

    //action bar設定
    private void setActionBar() {
        mActionBar = getActionBar();
        // The layout is inflated even when there is no action bar; it is only attached when one
        // exists.
        mLinearLayoutGuideActionBar = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.guide_action_bar, null);

        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            android.app.ActionBar.LayoutParams actionLayoutParams = new
                    android.app.ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.MATCH_PARENT,
                    android.app.ActionBar.LayoutParams.MATCH_PARENT);
            mActionBar.setCustomView(mLinearLayoutGuideActionBar, actionLayoutParams);
            // A transparent icon with hidden title and home leaves only the custom view.
            mActionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
    }

    //按鍵事件處理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stops polling and a pending tip before the default handling, so neither fires
        // after Back closes the page.
        if(keyCode == KeyEvent.KEYCODE_BACK && runnable!= null)
        {
            mHandler.removeCallbacks(runnable);
        }
        if(keyCode == KeyEvent.KEYCODE_BACK && tipsRunnable!=null)
        {
            mTipsHandler.removeCallbacks(tipsRunnable);
        }
        return super.onKeyDown(keyCode, event);
    }

    //鎖住目前的螢幕方向
    private void lockOrientation(){

        // The SENSOR_ variants keep the current landscape or portrait family while allowing the
        // 180-degree flip.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Lock the screen to landscape mode
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else{
            // Lock the screen to portrait mode
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    //解除螢幕方向鎖定
    private void unlockOrientation(){
        // Hands orientation control back to the user's setting.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
}
