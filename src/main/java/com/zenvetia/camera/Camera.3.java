package com.zenvetia.camera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.LogCollector;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Capture screen that also acts as the surface, shutter, click and sensor listener. Several flags
 * and the handler are static, so they are shared by every instance and outlive a single activity.
 */
public class Camera extends NoSearchActivity implements
        View.OnClickListener,
        ShutterButton.OnShutterButtonListener,
        SurfaceHolder.Callback,
        SensorEventListener {

    public static boolean mIsQRcode = false;
    private static final String TAKE_PICTURE_COUNT = "mTakePictureCount";
    private static final String TAKE_PICTURE_CARD_ID ="mCardModel.mID";
    public static Handler mCameraHandler;
    private CardModel mCardModel;
    private int mTakePictureCount;
    private boolean mIsRunning = false;
    private boolean mIsManually = false;
    private boolean mIsQRRecog = false;
    public static boolean mIsDock =false;
    private CameraResult mCameraResult;
    private ViewPager mViewPager;
    private int mTripleImageCount;
    private ArrayList<Integer> mDockImageProcessOrder;
    private ArrayList<Byte> mCardLanguageOrder;
    private ArrayList<Integer> mImageRotateAngle;
    public static boolean mIsShowDialog = false;
    /**
     * Non-cancelable dialog with two exits: continue by manual capture, or collect and send logs
     * and then close the camera.
     */
    private void CreateWarning1DLG() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.Tip_dock_button_error_message1)
                .setPositiveButton(R.string.Com_dock_button_manual,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                // Manual path: focus on the default point for index 0, mark manual
                                // capture, switch the interface to mode 0, then start autofocus.
                                Point mDefaultFocusPoint = getDefaultFocusPoint(0);
                                focusOnDefault(mDefaultFocusPoint.x, mDefaultFocusPoint.y, false);
                                mIsManually= true;
                                switchModeInterface(0);
                                autoFocus();
                            }
                        }
                )
                .setNegativeButton(R.string.Com_dock_button_problem_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        (new AsyncTask<Void, Void, Boolean>() {
                            // Shown in onPreExecute and dismissed in onPostExecute. It stays null
                            // only if the task never reaches onPreExecute.
                            private ProgressDialog mProgressDialog;
                            private LogCollector mLogCollector = new LogCollector(Camera.this);

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // Runs off the UI thread; collecting logs may touch storage.
                                return mLogCollector.collect();
                            }

                            @Override
                            protected void onPreExecute() {
                                mProgressDialog =
                                        ProgressDialog.show(Camera.this,
                                                null,
                                                getString(R.string.Tip_setting_active_code_message_activating),
                                                true);
                            }

                            @Override
                            protected void onPostExecute(Boolean success) {

                                String dateTime = DateTimeUtil.getNowDateInfo();
                                String receiverStr = getResources().getString(R.string.Com_app_feedback_email_address);
                                String subjectStr = getResources().getString(R.string.Com_app_feedback_email_subject) + " "
                                        + DateTimeUtil.getBuildVersion(Camera.this) + " " + dateTime;
                                String orgInfo = getResources().getString(R.string.Tip_app_feedback_email_prompt);
                                String content = LogUtil.getFeedbackInfo(Camera.this, orgInfo);
                                String url = StringUtil.filterNull(AppPreferenceManager.getInstance().getLoginUrlForDisplay(Camera.this));
                                String urlPublic = StringUtil.filterNull(AppPreferenceManager.getInstance().getLoginUrlForDisplayPublic(Camera.this));
                                // The literal marker text is removed from the login URL before it
                                // goes into the mail body.
                                content += "SERVER URL:" + url.replace("WorldCardTeam", "")
                                        + "\n";
                                content += "PUBLIC SERVER URL:" + urlPublic + "\n";
                                content += "API Version:" + AppPreferenceManager.getInstance().getServerVersion(Camera.this) + "\n";

                                String preface = "Preface\n" + "Preface line 2";
                                // Log file name built from the current date and time, on external storage.
                                dateTime = dateTime.replace(" ", "_").replace(":", "").replace("-", "");
                                String LogFilePath = Environment.getExternalStorageDirectory().toString() + File.separator +
                                        dateTime + ".txt";

                                // Dismiss is guarded so a failure here cannot stop the send and
                                // the camera exit below.
                                try {
                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                String screenshotPath = FileManager.TEMP_PATH + "QRCode.jpg";
                                boolean sendSuccess = mLogCollector.sendLogFile(receiverStr, subjectStr, content, preface, LogFilePath, screenshotPath);
                                // If the collector could not send, fall back to a mailto chooser
                                // with the same subject and body. Attachments are not included on
                                // this path.
                                if (!sendSuccess) {
                                    String uriString =
                                            "mailto:"
                                                    + getResources().getString(R.string.Com_app_feedback_email_address);
                                    Intent myIntent = new Intent(Intent.ACTION_SENDTO,
                                            Uri.parse(uriString));

                                    myIntent.putExtra(Intent.EXTRA_SUBJECT, subjectStr);
                                    myIntent.putExtra(Intent.EXTRA_TEXT, content);
                                    Camera.this.startActivity(Intent.createChooser(myIntent, null));
                                }

                                // Every path leaves the camera. Dock mode clears the dock and QR
                                // flags and returns result 2,2. Otherwise one picture goes through
                                // saveHasTokenPic(), more than one finishes with a result, and
                                // none finishes with code 2 and no result.
                                if (mIsDock) {
                                    mIsDock = false;
                                    mIsQRcode = false;
                                    mCameraResult = new CameraResult(2,
                                            2, mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
                                    finishCamera(0, true, mCameraResult);
                                } else {
                                    if (mTakePictureCount > 0) {
                                        mCameraResult = new CameraResult(0, 2, mDockImageProcessOrder, mCardLanguageOrder,
                                            mTripleImageCount, mImageRotateAngle);
                                        if (mTakePictureCount == 1) {
                                            saveHasTokenPic();
                                        } else {
                                            finishCamera(0, true, mCameraResult);
                                        }
                                    } else {
                                        finishCamera(2, false, null);
                                    }
                                }
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).show();
    }

    private void showPhoneKitDLG() {
        // Set while the dialog is up and cleared by both buttons, since the dialog cannot be
        // cancelled any other way.
        mIsShowDialog = true;
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.Tip_PhoneKit_Warning_Dialog_Message)
                .setNeutralButton(R.string.Com_Button_purchased,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                // Purchase is stored in preferences, and tips are shown again.
                                AppPreferenceManager.setIsBuyPhoneKit(Camera.this, true);
                                mIsShowDialog = false;
                                showTips(false);
                            }
                        }
                )
                .setNegativeButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mIsShowDialog = false;
                        // Close switches to mode 1 everywhere: interface, pager page, stored
                        // preference and a camera_mode message. mCameraHandler must be non-null
                        // here.
                        switchModeInterface(1);
                        mIsQRRecog = false;
                        mIsRunning = false;
                        mViewPager.setCurrentItem(1, true);
                        AppPreferenceManager.setCameraMode(Camera.this, 1);
                        Message message = new Message();
                        message.what = R.id.camera_mode;
                        mCameraHandler.sendMessage(message);
                    }
                    }).show();
    }

    private String createName(long dateTaken) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // pattern comes from resources and uses the default locale.
        SimpleDateFormat mFormat = new SimpleDateFormat(getString(R.string.image_file_name_format));
        return mFormat.format(new Date(dateTaken));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the picture count and card ID across re-creation. mCardModel must be non-null when
        // state is saved.
        outState.putInt(TAKE_PICTURE_COUNT,mTakePictureCount);
        outState.putString(TAKE_PICTURE_CARD_ID,mCardModel.mID);

    }
}
