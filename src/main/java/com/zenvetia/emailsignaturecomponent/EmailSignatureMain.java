/*
 * Lets the user edit signature text, prefilled from the clipboard or a guide string, and runs it
 * through the native JNISDK parser. It then hands an outcome code back to the caller through
 * setResult and finishes. A missing database path extra gives code 3. RecognizingAsyncTask posts
 * its outcome to mEmailSignatureHandler, which maps it to code 0 or 1, and Back or the previous
 * button give code 2. The help button, or a first-open extra, starts GuidePage. The next onResume
 * then shows a tip over the recognize button, with orientation locked until a click_tips message
 * arrives.
 */
package com.zenvetia.emailsignaturecomponent;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;

public class EmailSignatureMain extends Activity {
    private EditText mESignatureEditText = null;
    /**
     * Working copy of the signature text. It is copied from the edit field before the guide opens,
     * before recognition and on save, and written back into the field on each resume.
     */
    private String mESignatureString;
    /**
     * Obtained only on a fresh start, the same branch that reads the clipboard.
     */
    private ClipboardManager mClipBoard = null;
    private Handler mEmailSignatureHandler;
    /**
     * Comes from the DATABASEPATH extra and is passed as bytes to JNISDK.Connect; a null or empty
     * value ends the activity with code 3.
     */
    private String mConnectDatabasePath;
    /**
     * True when the caller asked for the guide on first launch; the first onResume clears it so
     * that resume shows no tip.
     */
    private boolean mIsFirstOpen;
    /**
     * False while a GuidePage started from here is pending; onResume sees this, resets it to true
     * and posts the recognize-button tip.
     */
    private boolean mIsFirstEntry;
    private ProgressDialog mImageProcessDialog;
    private ClipData mClipData;
    /**
     * Output buffer for the native parser, reallocated at 2048 chars for each recognition and
     * returned whole on success.
     */
    private char[] mRecognizedResults;
    private Handler mTipsHandler = new Handler();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Captures the edited text so a restore in onCreate puts it back instead of rereading the
        // clipboard; the flags are saved so a pending guide return still triggers the tip.
        mESignatureString = mESignatureEditText.getText().toString();
        outState.putString("mConnectDatabasePath",mConnectDatabasePath);
        outState.putBoolean("mIsFirstOpen",mIsFirstOpen);
        outState.putBoolean("mIsFirstEntry",mIsFirstEntry);
        outState.putString("mESignatureString",mESignatureString);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_signal_main);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Defaults are set first, so the intent branch and the restore branch only overwrite what
        // they find.
        mConnectDatabasePath="";
        mIsFirstOpen = false;
        mIsFirstEntry = true;
        mESignatureString = "";
        if(savedInstanceState==null)
        {
            if (getIntent() != null) {
                if (getIntent().hasExtra("DATABASEPATH")) {
                    mConnectDatabasePath = getIntent().getStringExtra("DATABASEPATH");
                }
                if (getIntent().hasExtra(ESDefine.Pref.INTNET_ID_IS_FIRST_OPEN)) {
                    mIsFirstOpen = getIntent().getBooleanExtra(ESDefine.Pref.INTNET_ID_IS_FIRST_OPEN, false);
                }
            }
            //取得系統剪貼簿內容
            mClipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            mClipData = mClipBoard.getPrimaryClip();
            // All clipboard items are joined; an empty result falls through to the guide text
            // below.
            mESignatureString = checkClip();

            if (mESignatureString.length() <= 0) {
                mESignatureString = getString(R.string.Com_emailsignature_guide_direction_text);
            }
        }else{
            mConnectDatabasePath = savedInstanceState.getString("mConnectDatabasePath");
            mIsFirstOpen = savedInstanceState.getBoolean("mIsFirstOpen");
            mIsFirstEntry = savedInstanceState.getBoolean("mIsFirstEntry");
            mESignatureString = savedInstanceState.getString("mESignatureString");
        }
        // Covers both a missing extra and a null value restored from saved state.
        if (mConnectDatabasePath == null || mConnectDatabasePath.length() <= 0) {
            returnActivity(3);
        }
        mESignatureEditText = (EditText)findViewById(R.id.esignature_context);
        mESignatureEditText.setText(mESignatureString);
        // Runs on the main thread: ident_result returns code 0 with the parsed buffer, and
        // ident_result_fail returns code 1 with the text only. click_tips releases the orientation
        // lock taken when the tip was shown.
        mEmailSignatureHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what== R.id.ident_result)
                {
                    returnActivity(0);
                }
                else if(msg.what==R.id.ident_result_fail)
                {
                    returnActivity(1);
                }
                if (msg.what == R.id.click_tips) {
                    unlockOrientation();
                }
                super.handleMessage(msg);
            }
        };
        FrameLayout buttonHelp = (FrameLayout) findViewById(R.id.button_help);
        buttonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks a guide visit so the following onResume shows the recognize tip. The text
                // is saved first because onResume rewrites the field from mESignatureString.
                mIsFirstEntry = false;
                mESignatureString = mESignatureEditText.getText().toString();
                Intent guideIntent = new Intent();
                guideIntent.setClass(EmailSignatureMain.this, GuidePage.class);
                startActivity(guideIntent);
            }
        });

        setActionBar();

        // A first-open launch goes straight to the guide, with the same bookkeeping as the help
        // button.
        if (mIsFirstOpen) {
            mIsFirstEntry = false;
            mESignatureString = mESignatureEditText.getText().toString();
            Intent guideIntent = new Intent();
            guideIntent.setClass(this, GuidePage.class);
            startActivity(guideIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //判斷現在是否剛啟動 否則優先顯示前頁資料
        if (mESignatureString.length() <= 0) {
            mESignatureString = getString(R.string.Com_emailsignature_guide_direction_text);
        }
        mESignatureEditText.setText(mESignatureString);
        // Example: on a first-open launch the first resume only clears mIsFirstOpen. After the
        // user returns from GuidePage, mIsFirstEntry is false, so that resume resets it and posts
        // the tip. A plain launch keeps mIsFirstEntry true and shows no tip.
        if(mIsFirstOpen)
        {
            mIsFirstOpen=false;
        }
        else if(!mIsFirstEntry)
        {
            mIsFirstEntry=true;
            View recognizeButton = this.findViewById(R.id.linearlayout_recognize);
            // Posted through the view, so the tip runs on a later pass of the main loop rather
            // than inside onResume.
            recognizeButton.post(runnableTips);
        }
    }

    //回傳結果給呼叫端
    private void returnActivity(int judge_code) {
        // Every outcome is reported as RESULT_OK, so the caller must read JUDGECODEID to tell 0
        // success, 1 failure, 2 back and 3 error apart. Only code 0 carries the parsed buffer;
        // codes 0 and 1 carry the text that was sent.
        Bundle mBundle = new Bundle();
        Intent mIntent = new Intent();
        switch (judge_code) {
            //辨識成功
            case 0:
                mBundle.putInt(ESDefine.Pref.JUDGECODEID, 0);
                //回傳辨識結果
                mBundle.putString(ESDefine.Pref.INTNET_ID_E_SIGNATURE_STRING, mESignatureString);
                mBundle.putCharArray(ESDefine.Pref.IDENTRESULT, mRecognizedResults);
                break;
            //辨識失敗
            case 1:
                mBundle.putInt(ESDefine.Pref.JUDGECODEID, 1);
                mBundle.putString(ESDefine.Pref.INTNET_ID_E_SIGNATURE_STRING, mESignatureString);
                break;
            //上頁
            case 2:
                mBundle.putInt(ESDefine.Pref.JUDGECODEID, 2);
                break;
            //錯誤
            case 3:
                mBundle.putInt(ESDefine.Pref.JUDGECODEID, 3);
                break;
        }
        mIntent.putExtras(mBundle);
        setResult(Activity.RESULT_OK, mIntent);
        finish();
    }

    //取得剪貼簿中的內容
    private String checkClip(){
        // Concatenates each item's text with no separator, so items ab and cd give abcd. No
        // clipboard manager or no clip gives the empty string.
        String result="";
        if (mClipBoard != null) {
            mClipData = mClipBoard.getPrimaryClip();
            if (mClipData != null) {
                ClipData.Item item;
                int numOfItem = mClipData.getItemCount();
                for (int i = 0; i < numOfItem; i++) {
                    item = mClipData.getItemAt(i);
                    result += item.coerceToText(this);
                }
            }
        }
        return result;
    }

    //action bar設定
    private void setActionBar() {
        // The recognize and previous buttons live in this custom action bar view, so without an
        // action bar neither is wired up.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            LinearLayout actionBarLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.email_signature_action_bar, null);
            FrameLayout previousButton = (FrameLayout) actionBarLayout.findViewById(R.id.imageView_ES_previous);
            FrameLayout recognizeButton = (FrameLayout) actionBarLayout.findViewById(R.id.linearlayout_recognize);
            recognizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current edit is copied first because the background task reads
                    // mESignatureString, not the view.
                    mESignatureString = mESignatureEditText.getText().toString();
                    new RecognizingAsyncTask().execute();
                }
            });
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle mBundle = new Bundle();
                    Intent mIntent = new Intent();
                    // Builds the same back result as returnActivity(2).
                    mBundle.putInt(ESDefine.Pref.JUDGECODEID, 2);
                    mIntent.putExtras(mBundle);
                    setResult(Activity.RESULT_OK, mIntent);
                    finish();
                }
            });
            actionBar.setDisplayShowCustomEnabled(true);
            ActionBar.LayoutParams actionLayoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(actionBarLayout, actionLayoutParams);
            // A transparent icon plus hidden title and home leaves only the custom view visible.
            actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }
    //Back鍵事件處理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // returnActivity already calls finish; the default Back handling then runs as well.
            returnActivity(2);
        }
        return super.onKeyDown(keyCode, event);
    }

    //辨識時處理
    class RecognizingAsyncTask extends AsyncTask<Void, Integer, String> {
        /**
         * Count returned by JNISDK.ParsingSignature, or -1 when the native calls throw.
         */
        private int mResultNumber;
        boolean mHasResult = false;

        @Override
        protected void onPreExecute() {
            // A fresh zeroed buffer per run means a parser that writes nothing leaves index 0 at
            // zero, which doInBackground treats as no result.
            mRecognizedResults = new char[2048];
            // Locking orientation avoids a rotation-driven recreation while the dialog and task
            // are running.
            lockOrientation();
            mImageProcessDialog = new ProgressDialog(EmailSignatureMain.this);
            mImageProcessDialog.setMessage(getString(R.string.Com_emailsignature_image_process_prograss_title));
            mImageProcessDialog.setCancelable(false);//禁止 ProgressDialog 被 Cancel
            mImageProcessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mImageProcessDialog.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            try {
                // Connect, parse and disconnect all run on the worker thread. If any of them
                // throws, the count becomes -1 and the run is reported as failed.
                JNISDK.Connect(mConnectDatabasePath.getBytes());

                mResultNumber = JNISDK.ParsingSignature(mESignatureString.toCharArray(), mRecognizedResults);
                JNISDK.Disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                mResultNumber = -1;
            }
            // Success needs a non-negative count and a non-zero first char. For example, a count
            // of 2 with buffer[0] still zero is a failure.
            if (mResultNumber < 0 || mRecognizedResults[0] <= 0) {
                mHasResult = false;
            } else {
                mHasResult = true;
            }
            // The return value is always ok, so onPostExecute always sends one of the two
            // messages.
            return "ok";
        }

        @Override
        protected void onPostExecute(String str) {
            if (str.equals("ok")) {
                Message msg = new Message();
                if (mHasResult) {
                    msg.what = R.id.ident_result;
                    mEmailSignatureHandler.sendMessage(msg);
                } else {
                    msg.what = R.id.ident_result_fail;
                    mEmailSignatureHandler.sendMessage(msg);
                }
            }
            try {
                // sendMessage only queues, so returnActivity has not yet finished the activity
                // when this check runs, and the dialog is dismissed.
                if (mImageProcessDialog != null && mImageProcessDialog.isShowing()
                        && !isFinishing()) {
                    mImageProcessDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

    }

    /**
     * Locks orientation, then plays a single tip pointing at the recognize button. TipsManager is
     * handed mEmailSignatureHandler, whose click_tips branch releases the lock.
     */
    final Runnable runnableTips = new Runnable() {
        public void run() {
            lockOrientation();
            TipsManager tipsManager = new TipsManager(mEmailSignatureHandler);

            // One-element arrays: the single tip both shows its target and has a dismiss button.
            Boolean[] circular = new Boolean[]{true};
            String[] titles = new String[]{getString(R.string.Tip_common_recognize_label)};
            String[] mDescriptions = new String[]{getString(R.string.Tip_email_signature_recognize_btn)};
            int[] viewId = new int[]{R.id.linearlayout_recognize};
            TipsWindow mTips1 = new TipsWindow(EmailSignatureMain.this);
            mTips1.setTitle(titles[0]);
            mTips1.setDescription(mDescriptions[0]);
            mTips1.setMainTarget(new ViewTarget(viewId[0], EmailSignatureMain.this));
            mTips1.setMainTargetVisible(circular[0]);
            mTips1.setButtonDismiss(circular[0]);
            tipsManager.add(mTips1);
            tipsManager.play();
        }
    };

    //鎖住目前的螢幕方向
    private void lockOrientation(){
        // The SENSOR_ variants keep the current landscape or portrait family while still allowing
        // the 180-degree flip.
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
