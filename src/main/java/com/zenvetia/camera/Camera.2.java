package com.zenvetia.camera;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import java.util.ArrayList;
import java.util.List;

public class Camera extends NoSearchActivity
        implements View.OnClickListener,
        ShutterButton.OnShutterButtonListener,
        SurfaceHolder.Callback,
        SensorEventListener {

    static public int mFrontImageProcessSetting = 3;
    static public boolean mIsDock = false;
    static public boolean mIsQRcode = false;
    static public SurfaceView mSurfaceView;

    private android.hardware.Camera mCameraDevice;

    private ShutterButton mShutterButton;

    private TextView mHintTextView;

    private boolean mFirstTimeInitialized;
    private boolean mIsBackSide;
    private int mStatus;
    private int mFocusState;
    private boolean mIsNextCard;
    private int mNoQRCodeCount;
    private boolean mIsFirst;
    private ArrayList<Byte> mCardLanguageOrder;
    private ArrayList<Integer> mDockImageProcessOrder;

    private ArrayList<Integer> mImageRotateAngle;
    private int mTripleImageCount;

    private RotateImageView mCancelButton;
    private RotateImageView mCancelQRcodeButton;

    private ViewPager mViewPager;

    private LinearLayout mLinearLayoutLanguage;
    private TextView mTextViewLanguage;
    private int mDefaultLanguageName;
    private ListView mLanguagePopWindowListView;
    private PopupWindow mLanguagePopWindow;

    private boolean mIsDuplex;

    /**
     * Static, so the side chosen here is shared by every instance of this activity.
     */
    private static int mCardSide = 1;

    private int mTakePictureCount;
    private LinearLayout mPicCountLinearLayout;
    private TextView mPicCountTextView;

    private boolean mIsRunning;
    private android.hardware.Camera.Size mPreviewSize;
    private int mCameraMode;
    private int mPictureMode;

    private FocusRectangle mFocusRectangle;
    private SideRectangle mSideRectangle;

    private ComboPreferences mPreferences;
    private String mFocusMode;

    private Handler mPeriodicEventHandler;
    private Runnable doPeriodicTask;
    private boolean mIsAutoSnap;

    private boolean mIsCanTakeCardImage;
    private boolean mCanDetection;

    private boolean mHasRecogText = false;
    private Point mFirstFocusPoint;

    private ImageCapture mImageCapture;

    private boolean mIsRecognizing;
    private CameraResult mCameraResult;
    private boolean mIsFocusFail = false;
    private CardModel mCardModel;

    private ContentResolver mContentResolver;

    private Button mSkipBtn;


    private void initializeFirstTime() {
        // Runs once per activity. The flag is set only after all views and listeners are wired.
        if (mFirstTimeInitialized) return;

        keepMediaProviderInstance();

        mContentResolver = getContentResolver();

        mShutterButton = (ShutterButton) findViewById(R.id.shutter_button);
        mShutterButton.setOnShutterButtonListener(this);

        mSideRectangle = (SideRectangle) findViewById(R.id.side_rectangle);

        mLinearLayoutLanguage = (LinearLayout) findViewById(com.zenvetia.fileexplorer.R.id.linearLayout_language);
        mTextViewLanguage = (TextView) findViewById(R.id.textView_language);

        mPicCountTextView = (TextView) findViewById(R.id.textview_pic_count);
        mPicCountTextView.setText(String.valueOf(mTakePictureCount));
        mPicCountLinearLayout = (LinearLayout) findViewById(R.id.linearLayout_pic_count);

        mCancelButton = (RotateImageView) findViewById(R.id.btn_camera_done);
        mCancelQRcodeButton = (RotateImageView) findViewById(R.id.btn_camera_qr_cancel);

        mLinearLayoutLanguage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mLinearLayoutLanguage.getVisibility() == View.VISIBLE) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (mLanguagePopWindow != null) {
                            if (!mLanguagePopWindow.isShowing()) {
                                // The cast applies before the multiplication, so each item height
                                // is truncated first. For example, 48 px per item with 5 items
                                // gives 240.
                                int height = (int) getResources().getDimension(R.dimen.camera_lang_item_minHeight) * mLanguagePopWindowListView.getCount();
                                int marginLift = (int) getResources().getDimension(R.dimen.camera_lang_window_margin_left);
                                // A negative y offset in showAsDropDown places the popup above the
                                // anchor. Its height plus the anchor height plus half the arrow
                                // height lifts it clear. For example, 60 + 240 + 20 / 2 = 310.
                                int marginBottom = v.getHeight() + height + (int) getResources().getDimension(R.dimen.camera_lang_nav_up_height) / 2;

                                int DeviceHeight = getWindowManager().getDefaultDisplay().getHeight();
                                // When the list is taller than the display, the display height is
                                // used instead, so the offset stays within the screen.
                                if (height > DeviceHeight) {
                                    marginBottom = DeviceHeight + v.getHeight() + (int) getResources().getDimension(R.dimen.camera_lang_nav_up_height) / 2;
                                }
                                mLanguagePopWindow.showAsDropDown(mLinearLayoutLanguage, -marginLift, -marginBottom);
                            } else {
                                try {
                                    mLanguagePopWindow.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        mTextViewLanguage.setPressed(true);
                    } else {
                        mTextViewLanguage.setPressed(false);
                    }
                }
                // Returning false leaves the touch unconsumed, so the layout's normal handling
                // still runs.
                return false;
            }
        });

        if (mCameraMode == 0
                || mCameraMode == 4) {
            mTextViewLanguage.setText(getString(mDefaultLanguageName));
            mLinearLayoutLanguage.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.VISIBLE);

        } else if (mCameraMode == 3) {
            // In mode 3 the language picker is shown only when the activity was started with an
            // INSERT intent.
            if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("android.intent.action.INSERT")) {
                mTextViewLanguage.setText(getString(mDefaultLanguageName));
                mLinearLayoutLanguage.setVisibility(View.VISIBLE);
            } else {
                mLinearLayoutLanguage.setVisibility(View.GONE);
            }
            mSideRectangle.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.VISIBLE);
            mCancelButton.setImageResource(R.drawable.selector_camera_control_cancel);
        } else if (mCameraMode == 5) {
            mTextViewLanguage.setText(getString(mDefaultLanguageName));
            mLinearLayoutLanguage.setVisibility(View.VISIBLE);
            mSideRectangle.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.VISIBLE);
            mCancelButton.setImageResource(R.drawable.selector_camera_control_cancel);
        }

        // Set the same way for every camera mode.
        mPictureMode = 2;

        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mIsDock) {
                        if (mTakePictureCount == 1 && mCardSide == 2) {

                            // The flag keeps repeated taps from starting the save more than once.
                            if (!mIsRecognizing) {
                                mIsRecognizing = true;
                                saveHasTokenPic();
                            }

                        } else {

                            // These flags are static and outlive the activity, so they must be
                            // cleared before leaving or the next camera session starts in dock or
                            // QR mode.
                            mIsDock = false;
                            mIsQRcode = false;

                            mCameraResult = new CameraResult(2,
                                    2,
                                    mDockImageProcessOrder,
                                    mCardLanguageOrder,
                                    mTripleImageCount,
                                    mImageRotateAngle);

                            finishCamera(0, true, mCameraResult);

                        }

                        // Notify the app to update its batch list after batch recognition
                        Intent intent = new Intent();
                        // Limiting the broadcast to this package keeps it from reaching other
                        // apps.
                        intent.setPackage(getPackageName());
                        intent.setAction("com.zenvetia.wct.update");
                        intent.putExtra("com.zenvetia.wct.batch_recognize", true);
                        sendBroadcast(intent);
                    } else {

                        if (mTakePictureCount > 0) {

                            mCameraResult = new CameraResult(0,
                                    2,
                                    mDockImageProcessOrder,
                                    mCardLanguageOrder,
                                    mTripleImageCount,
                                    mImageRotateAngle);

                            if (mTakePictureCount == 1 && !mIsNextCard) { // single

                                saveHasTokenPic();
                            } else { // duplex or multi

                                if (mIsBackSide) {

                                    // A back side is still expected, so a batch entry with only
                                    // the front side is stored before finishing.
                                    BatchModel batchModel = new BatchModel();
                                    batchModel.mCardID = mCardModel.mID;
                                    batchModel.mGroupID = MainActivity.mGroupID;
                                    batchModel.mStatus = 0;
                                    batchModel.mImageSource = 0;
                                    batchModel.mTransLang = AppPreferenceManager.getInstance().getExportLang(Camera.this);

                                    ModelInfo modelInfo = new ModelInfo();
                                    modelInfo.mAngle = 0;
                                    modelInfo.mZoomSize = 1;
                                    modelInfo.mImageProcessType = mFrontImageProcessSetting;
                                    modelInfo.mCardSide = 0;
                                    modelInfo.mRecogLang = (byte) AppPreferenceManager.getInstance().getRecognizeLanguage(Camera.this, false);

                                    batchModel.mInfos.add(modelInfo);
                                    DBManager.mBatch.insertBatchCard(batchModel);
                                }
                                finishCamera(0, true, mCameraResult);
                            }

                            // Notify the app to update its batch list after batch recognition
                            Intent intent = new Intent();
                            intent.setPackage(getPackageName());
                            intent.setAction("com.zenvetia.wct.update");
                            intent.putExtra("com.zenvetia.wct.batch_recognize", true);
                            sendBroadcast(intent);

                        } else {
                            // With nothing captured the camera closes without a result and without
                            // the update broadcast.
                            finishCamera(2, false, null);
                        }
                    }
                }
            });
        }

        if (mCancelQRcodeButton != null) {
            mCancelQRcodeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mIsQRcode = false;
                    finishCamera(2, false, null);
                }
            });
        }

        mFocusRectangle = (FocusRectangle) findViewById(R.id.focus_rectangle);
        updateFocusIndicator();
        initializeScreenBrightness();
        initializeFocusTone();

        mFirstTimeInitialized = true;

        addIdleHandler();

    }

    private void addIdleHandler() {
        MessageQueue queue = Looper.myQueue();
        queue.addIdleHandler(new MessageQueue.IdleHandler() {

            @Override
            public boolean queueIdle() {
                // Ensure compatible folder names.
                ImageManager.ensureOSXCompatibleFolder();
                // Returning false removes the handler, so the folder check runs only at the first
                // idle moment.
                return false;
            }
        });
    }

    private void initializeSecondTime() {
        initializeFocusTone();
        keepMediaProviderInstance();
    }


    private void doAction(int message) {
        TextView label;

        if (message == -1000) {

            // This message only sets up the native side. It then falls through to the shared
            // handling below.
            JNISDK_ENHANCE.CreateCaptram();
        }
        // The skip button is shown only while a dock duplex card waits for its rear side.
        mSkipBtn.setVisibility(View.GONE);
        if (mIsDock && mIsDuplex && mCardSide == 2) {
            mSkipBtn.setVisibility(View.VISIBLE);
        }

        if (message == 1) {

            label = mHintTextView;
            if (label != null)
                mHintTextView.setText(R.string.Tip_dock_hint_capture);

            mCanDetection = false;
            mIsCanTakeCardImage = true;
            mHasRecogText = false;
            mIsAutoSnap = true;
            mFocusState = 0;
            // After a failed focus, the shot is taken directly instead of focusing again.
            if (mIsFocusFail) {
                mIsAutoSnap = false;
                mImageCapture.onSnap();
            } else
                autoFocus();

        } else if (message == 0) {
            if (mHasRecogText) {
                label = mHintTextView;
                if (label != null) {

                    if (!mIsDuplex) {

                        label.setText(R.string.Tip_dock_hint_insert);
                        mSideRectangle.setDrawable(getCardSideResourceID());
                    } else if (mCardSide == 2) {

                        label.setText(R.string.Tip_dock_hint_insert_rear);
                        mSideRectangle.setDrawable(getCardSideResourceID());
                    } else if (mCardSide == 1) {

                        label.setText(R.string.Tip_dock_hint_insert_front);
                        mSideRectangle.setDrawable(getCardSideResourceID());
                    }
                }
            }
        } else if (message == 2) {

            // After 10 refocus attempts without a QR code, the warning appears only while the
            // first position has not been found yet.
            if (mNoQRCodeCount >= 10) {
                if (mIsFirst) {
                    CreateWarning1DLG();
                    mCanDetection = false;
                }
            } else {
                // A refocus is skipped while the focus state is 1.
                if (mFocusState != 1) {
                    focusOnDefault(mFirstFocusPoint.x, mFirstFocusPoint.y, mIsFirst);
                    mNoQRCodeCount++;
                }
            }
        } else if (message == 3) {

            if (mIsFirst) {
                int moveY = JNISDK_ENHANCE.getQRPosy();
                if (moveY > 0) {
                    // The QR y position is in preview pixels, and the preview's width runs along
                    // the surface's height, so the scale is surface height over preview width. For
                    // example, a 1920 high surface and a 1280 wide preview give 1.5, so moveY 400
                    // becomes 600.
                    float ratio = (float) mSurfaceView.getHeight()
                            / mPreviewSize.width;
                    moveY = (int) (moveY * ratio);
                    mFirstFocusPoint.y = moveY;
                    // The scaled position is saved so the next session starts focusing at the last
                    // place a QR code was found.
                    mPreferences.edit().putInt("pref_camera_focus_position_key", mFirstFocusPoint.y).commit();
                }
            }

            // Once a code is found, the periodic task is stopped so it posts no more detection
            // work.
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
            if (mFocusState == 4)
                mCanDetection = true;

            mIsFirst = false;
            mHasRecogText = true;

            if (mTakePictureCount > 0)
                mViewPager.setVisibility(View.INVISIBLE);

            label = mHintTextView;
            if (label != null) {
                if (!mIsDuplex) {
                    label.setText(R.string.Tip_dock_hint_insert);
                } else if (mCardSide == 2) {
                    label.setText(R.string.Tip_dock_hint_insert_rear);
                } else if (mCardSide == 1) {
                    label.setText(R.string.Tip_dock_hint_insert_front);
                }
            }
        } else if (message == -1) {
            Toast.makeText(this, R.string.Tip_dock_warning_memory_error,
                    Toast.LENGTH_LONG).show();

        }
        // Cleared on every path, including unknown messages, so the next message can be handled.
        mIsRunning = false;
    }

    public void focusOnDefault(float x, float y, boolean useAutoFocus) {
        android.hardware.Camera.Parameters parameters;
        // Without an open camera there are no parameters to change, so the call does nothing.
        if (mCameraDevice == null) {
            return;
        }

        parameters = mCameraDevice.getParameters();

        if (parameters != null && parameters.getMaxNumFocusAreas() > 0) {
            Rect focusArea = calculateTapArea(x, y, 1f);

            List<android.hardware.Camera.Area> focusAreas = new ArrayList<android.hardware.Camera.Area>();
            // Camera.Area weights run from 1 to 1000, so this single area gets the highest weight.
            android.hardware.Camera.Area area = new android.hardware.Camera.Area(focusArea, 1000);
            focusAreas.add(area);
            parameters.setFocusAreas(focusAreas);

        }
        List<String> supportedFocusModes;

        if (useAutoFocus) {
            // Forcing "auto" also saves it as the focus mode preference, so later calls without
            // auto focus read "auto" back instead of the "macro" default.
            mFocusMode = "auto";
            mPreferences.edit().putString("pref_camera_focusmode_key", mFocusMode).commit();
            parameters.setFocusMode(mFocusMode);
        } else {
            supportedFocusModes = parameters.getSupportedFocusModes();
            if (supportedFocusModes != null && supportedFocusModes.contains("macro")) {
                mFocusMode = mPreferences.getString("pref_camera_focusmode_key", "macro");
                if (mFocusMode == null) {
                    mFocusMode = "auto";
                }
                parameters.setFocusMode(mFocusMode);
            } else if (supportedFocusModes != null && supportedFocusModes.contains("auto")) {
                parameters.setFocusMode("auto");
            }
        }

        // setParameters throws a RuntimeException when the device rejects a value. It is caught so
        // the preview keeps running with its old settings.
        try {
            mCameraDevice.setParameters(parameters);

        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    private Rect calculateTapArea(float x, float y, float coefficient) {
        RectF rect;
        // With coefficient 1 the focus square is 400 units wide, a fifth of the 2000 unit span.
        int width = Float.valueOf(400 * coefficient).intValue();

        if (mSurfaceView == null || mSurfaceView.getHeight() == 0 || mSurfaceView.getWidth() == 0) {
            // Used before the surface is laid out, when its size is still zero, so the division
            // below cannot divide by zero.
            rect = new RectF(0, -100, 200, 100);
        } else {

            float checkY = mSurfaceView.getWidth() - x;

            if (getCorrectCameraOrientation() == 270) {
                x = mSurfaceView.getWidth() - checkY;
                if (x < 0) {
                    x = 0;
                }
                // Camera.Area coordinates run from -1000 to 1000 on each axis. Screen y feeds the
                // area's x because the preview is rotated against the surface. For example, y 500
                // on a 1000 high surface gives centerX 0.
                int centerX = (int) (2000 * y / mSurfaceView.getHeight() - 1000);
                int centerY = (int) (2000 * x / mSurfaceView.getWidth() - 1000);

                int left = centerX - width / 2;
                left = clamp(left, 0, 1000 - width) * -1;
                int top = centerY - width / 2;
                top = clamp(top, width - 1000, 0);
                rect = new RectF(left, top, left + width, top + width);
            } else {
                int centerX = (int) (2000 * y / mSurfaceView.getHeight() - 1000);
                int centerY = (int) (2000 * checkY / mSurfaceView.getWidth() - 1000);

                int left = centerX - width / 2;
                left = clamp(left, 0, 1000 - width);
                int top = centerY - width / 2;
                top = clamp(top, width - 1000, 0);
                rect = new RectF(left, top, left + width, top + width);
            }
        }

        // Camera.Area takes an integer Rect, so the float bounds are rounded.
        return new Rect(Math.round(rect.left), Math.round(rect.top),
                Math.round(rect.right), Math.round(rect.bottom));

    }

}
