package com.zenvetia.camera;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import java.util.ArrayList;

public class Camera extends NoSearchActivity implements View.OnClickListener, ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback, SensorEventListener {
    public static SurfaceView mSurfaceView;
    public static boolean mIsQRcode = false;
    public static boolean mIsDock = false;
    /**
     * Static, so the value is shared by all instances. It is stored as the image process type of
     * queued batch cards.
     */
    public static int mFrontImageProcessSetting = 3;
    public static Handler mCameraHandler;
    private CameraResult mCameraResult;
    private ProgressDialog mLoadingDialog;
    private boolean mPausing;
    private int mStatus;
    private long mFocusStartTime;
    // 0 idle, 1 focusing, 2 snap waiting for focus, 3 focus success, 4 focus fail
    private int mFocusState;
    private SurfaceHolder mSurfaceHolder;
    private ToneGenerator mFocusToneGenerator;
    private boolean mStartPreviewFail;
    private ComboPreferences mPreferences;
    private long mJpegPictureCallbackTime;
    private ImageCapture mImageCapture;
    private boolean mFirstTimeInitialized;
    private boolean mPreviewing;
    private final PreviewCallback mPreviewCallback;
    private ShutterButton mShutterButton;
    private FocusRectangle mFocusRectangle;
    private SideRectangle mSideRectangle;
    private int mCameraID;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private SensorManager mSensorManager;
    private String mFocusMode;
    private int mCameraMode;
    private int mOrientation;
    private android.hardware.Camera mCameraDevice;
    private Handler mPeriodicEventHandler;
    private boolean mIsCanTakeCardImage;
    private boolean mCanDetection;
    private boolean mIsManually;
    private boolean mIsNextCard;
    private boolean mIsFirst;
    private int mNoQRCodeCount;
    private Point mFirstFocusPoint;
    private int mTripleImageCount;
    private ArrayList<Integer> mDockImageProcessOrder, mImageRotateAngle;
    private ArrayList<Byte> mCardLanguageOrder;
    private int mTakePictureCount;
    private ViewPager mViewPager;
    public boolean mIsViewPageAddPage;
    private boolean mIsBackSide;
    private CardModel mCardModel;
    private final AutoFocusCallback mAutoFocusCallback;
    private final Handler mHandler;
    private Runnable doPeriodicTask;
    private boolean mIsFocusFail;

    private void initializeScreenBrightness() {
        ContentResolver resolver = getContentResolver();
        // A missing setting reads as 0 (manual), which leaves the window brightness unchanged.
        int mode = Settings.System.getInt(resolver, "screen_brightness_mode", 0);
        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            Window window = this.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                if (params != null) {
                    // Window brightness is a fraction from 0 to 1 and applies only to this window,
                    // overriding automatic brightness.
                    params.screenBrightness = 0.7f;
                    window.setAttributes(params);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mViewPager != null) {
            // In mode 0 the pager is hidden once any picture has been taken.
            if (mCameraMode == 0 && mTakePictureCount > 0) {
                mViewPager.setVisibility(View.INVISIBLE);
            } else if (mCameraMode == 0) {
                mViewPager.setVisibility(View.VISIBLE);
            } else if (mCameraMode == 5) {
                mViewPager.setVisibility(View.INVISIBLE);
            }
            mViewPager.requestLayout();
        }
        // With the loading dialog up, the preview is stopped instead of restarted, but sensors and
        // indicators are still set up below.
        if (mLoadingDialog.isShowing())
            stopPreview();
        else {
            mJpegPictureCallbackTime = 0;
            mImageCapture = new ImageCapture();
            // restartPreview runs only when not previewing and no earlier start failed. If it
            // returns false the activity is already finishing, so we return before sensors are
            // registered.
            if (mPreviewing || mStartPreviewFail || restartPreview()) {
                Log.i("ZenveTia", "onResume() mSurfaceHolder=" + mSurfaceHolder);
                if (mSurfaceHolder != null) {
                    // Full initialization happens once, not after a pause. Camera-mode handling is
                    // posted 1000 ms later.
                    if (!mFirstTimeInitialized && !mPausing) {
                        initializeFirstTime();
                        Message msg = new Message();
                        msg.what = R.id.camera_mode;
                        mCameraHandler.sendMessageDelayed(msg, 1000);
                    } else {
                        initializeSecondTime();
                    }
                }
                Log.i("ZenveTia", "onResume() mPausing=" + mPausing);
                Log.i("ZenveTia", "onResume() mCameraMode=" + mCameraMode);
                // After a pause in mode 0, the saved camera mode picks the scan mode. Mode 0 on a
                // phone (never on a tablet) selects dock, and mode 2 selects QR. Each schedules
                // the periodic task after 1000 ms.
                if (mPausing && mCameraMode == 0) {
                    Log.i("ZenveTia", "onResume() getCameraMode=" + AppPreferenceManager.getCameraMode(this));
                    if (!VersionManager.isTablet(this) && AppPreferenceManager.getCameraMode(this) == 0) {
                        mIsDock = true;
                        mIsFirst = true;
                        Message msg = new Message();
                        msg.what = R.id.dock_mode;
                        mCameraHandler.sendMessageDelayed(msg, 1000);
                        mPeriodicEventHandler.postDelayed(doPeriodicTask, 1000);
                    }
                    if (AppPreferenceManager.getCameraMode(this) == 2) {
                        mIsQRcode = true;
                        Message msg = new Message();
                        msg.what = R.id.qrcode_mode;
                        mCameraHandler.sendMessageDelayed(msg, 1000);
                        mPeriodicEventHandler.postDelayed(doPeriodicTask, 1000);
                    }
                }
                mPausing = false;
                keepScreenOnAwhile();
            } else {
                mPausing = false;
                return;
            }
        }
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_UI);
        }
        updateFocusIndicator();
        showTips(false);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onPause() {
        Log.i("ZenveTia", "onPause()");
        mSensorManager.unregisterListener(this);
        // Set before stopping the preview so surfaceChanged ignores callbacks that arrive while
        // pausing.
        mPausing = true;
        mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        // A failing stopPreview must not skip closeCamera, or the device stays held.
        try {
            stopPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        closeCamera();
        resetScreenOn();

        if (mFocusToneGenerator != null) {
            mFocusToneGenerator.stopTone();
            mFocusToneGenerator.release();
            mFocusToneGenerator = null;
        }
        mImageCapture = null;
        // Drops queued messages 2 and 3, including the deferred first-time initialization sent by
        // surfaceChanged.
        mHandler.removeMessages(3);
        mHandler.removeMessages(2);
        super.onPause();
    }

    private boolean isCameraIdle() {
        // The camera is idle only after switchModeCameraSetting has set mStatus to 1 and no focus
        // or queued snap (states 1, 2) is pending.
        return (mStatus == 1) && (mFocusState != 1) && (mFocusState != 2);
    }

    private boolean canTakePicture() {
        return isCameraIdle() && mPreviewing;
    }

    private void autoFocus() {
        if (canTakePicture()) {
            // The focus state becomes 1 before the device call so the indicator shows focusing and
            // canTakePicture blocks a second request.
            mFocusStartTime = System.currentTimeMillis();
            mFocusState = 1;
            updateFocusIndicator();
            if (mCameraDevice != null)
                if (mAutoFocusCallback != null)
                    mCameraDevice.autoFocus(mAutoFocusCallback);
        }
    }

    private void cancelAutoFocus() {
        // The device autofocus is cancelled only when a focus attempt is running or has finished
        // and mStatus is not 2. State 2 is kept so a snap queued during focusing is not lost.
        if ((mStatus != 2) && ((mFocusState == 1) || (mFocusState == 3) || (mFocusState == 4))) {
            mCameraDevice.cancelAutoFocus();
        }

        if (mFocusState != 2)
            clearFocusState();
    }

    private void clearFocusState() {
        mFocusState = 0;
        updateFocusIndicator();
    }


    private void updateFocusIndicator() {
        if (mFocusRectangle == null)
            return;

        FrameLayout.LayoutParams l;
        if (mIsQRcode) {
            // Both sides come from the surface width, so the QR frame is square. Example: width
            // 1080, height 1920, margin 120 gives 960x960, 60 left and right, (1920-960)/2 = 480
            // top and bottom.
            int qRCodeRectangleW = mSurfaceView.getWidth() - (int) getResources().getDimension(R.dimen.camera_qrcode_margin);
            int qRCodeRectangleH = mSurfaceView.getWidth() - (int) getResources().getDimension(R.dimen.camera_qrcode_margin);
            int topandbottom = (mSurfaceView.getHeight() - qRCodeRectangleW) / 2;
            int letfandright = (int) getResources().getDimension(R.dimen.camera_qrcode_margin) / 2;
            l = new FrameLayout.LayoutParams(qRCodeRectangleW, qRCodeRectangleH);
            l.topMargin = topandbottom;
            l.bottomMargin = topandbottom;
            l.leftMargin = letfandright;
            l.rightMargin = letfandright;
            mFocusRectangle.setLayoutParams(l);
        } else {
            int focusFrameW = mSurfaceView.getWidth();
            int focusFrameH = mSurfaceView.getHeight();
            l = new FrameLayout.LayoutParams(focusFrameW, focusFrameH);
            mFocusRectangle.setLayoutParams(l);

        }
        // In dock mode a focus success triggers one capture. mIsCanTakeCardImage is cleared before
        // onSnap so later indicator refreshes do not capture again.
        if ((mFocusState == 1) || (mFocusState == 2)) {
            mFocusRectangle.showStart();
        } else if ((mFocusState == 3) && !mIsFocusFail) {
            mFocusRectangle.showSuccess();
            mCanDetection = true;
            if (mIsDock) {
                if (mIsCanTakeCardImage) {
                    mIsCanTakeCardImage = false;
                    mCanDetection = false;
                    mImageCapture.onSnap();
                }
            }

        } else if (mFocusState == 4) {
            mFocusRectangle.showFail();
        } else {
            mFocusRectangle.clearFocusPoint();
            if (mIsQRcode)
                mFocusRectangle.showStart();
        }
    }

    private FrameLayout.LayoutParams setPreviewCardImage() {
        FrameLayout.LayoutParams aParams;
        if (mIsDock) {
            aParams = new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.dock_w), (int) getResources().getDimension(R.dimen.dock_h));

        } else {
            // Orientations 0 and 180 use the dock_w by dock_h frame; other angles swap them. Dock
            // mode always uses dock_w by dock_h.
            if ((mOrientation == 0) || (mOrientation == 180)) {
                aParams = new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.dock_w), (int) getResources().getDimension(R.dimen.dock_h));
            } else {
                aParams = new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.dock_h), (int) getResources().getDimension(R.dimen.dock_w));
            }
        }

        aParams.gravity = Gravity.CENTER;

        return aParams;

    }

    private int getCardSideResourceID() {
        if (mIsDock) {
            if (mIsBackSide) {
                return R.drawable.card_port_back_side;
            } else {
                return R.drawable.card_port_front_side;
            }
        } else {
            if ((mOrientation == 0) || (mOrientation == 180)) {
                if (mIsBackSide) {
                    return R.drawable.card_port_back_side;
                } else {
                    return R.drawable.card_port_front_side;
                }
            } else {
                if (mIsBackSide) {
                    return R.drawable.card_land_back_side;
                } else {
                    return R.drawable.card_land_front_side;
                }
            }
        }
    }

    public void updateSideIndicator() {
        if (mSideRectangle == null)
            return;

        mSideRectangle.setLayoutParams(setPreviewCardImage());
        mSideRectangle.setDrawable(getCardSideResourceID());

        // The side frame shows in mode 3 and in mode 0 unless scanning QR codes.
        if (mCameraMode == 0) {
            if (!mIsQRcode) {
                mSideRectangle.setVisibility(View.VISIBLE);
            } else {
                mSideRectangle.setVisibility(View.GONE);
            }
        } else if (mCameraMode == 3) {
            mSideRectangle.setVisibility(View.VISIBLE);
        } else {
            mSideRectangle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        if (!isCameraIdle()) {
            // ignore backs while we're taking a picture
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return false;
        }
        // Keys are ignored while autofocus is running. Returning false for volume keys leaves them
        // to the system.
        if (mFocusState == 1)
            return false;
        // Any key other than volume reaches here unless autofocus is running, and it ends the
        // camera session before the key is handled below. With pictures taken, the result is built
        // with first argument 2 in dock mode and 0 otherwise.
        if (mTakePictureCount != 0) {
            if (mIsDock) {
                mCameraResult = new CameraResult(2, 2, mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
            } else {
                mCameraResult = new CameraResult(0, 2, mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
            }
            // A single picture outside next-card mode goes to saveHasTokenPic. Otherwise, when on
            // the back side, a batch entry with card side 0 is inserted before finishing.
            if ((mTakePictureCount == 1) && !mIsNextCard) {
                saveHasTokenPic();
            } else {
                if (mIsBackSide) {
                    BatchModel aCard = new BatchModel();
                    aCard.mCardID = mCardModel.mID;
                    aCard.mGroupID = MainActivity.mGroupID;
                    aCard.mStatus = 0;
                    aCard.mImageSource = 0;
                    //Set read card language
                    aCard.mTransLang = AppPreferenceManager.getInstance().getExportLang(this);
                    //Set card info model;
                    ModelInfo aCardInfo = new ModelInfo();
                    aCardInfo.mAngle = 0;
                    aCardInfo.mZoomSize = 1;
                    aCardInfo.mImageProcessType = Camera.mFrontImageProcessSetting;
                    aCardInfo.mCardSide = 0;
                    //Set read card language
                    aCardInfo.mRecogLang = (byte) AppPreferenceManager.getInstance().getRecognizeLanguage(this, false);
                    aCard.mInfos.add(aCardInfo);
                    //updateBatch
                    DBManager.mBatch.insertBatchCard(aCard);
                }
                finishCamera(0, true, mCameraResult);
            }
            // setPackage limits delivery of the update broadcast to this app's own receivers.
            Intent intent = new Intent();
            intent.setPackage(this.getPackageName());
            intent.setAction("com.zenvetia.wct.update");
            intent.putExtra("com.zenvetia.wct.batch_recognize", true);
            sendBroadcast(intent);
        } else {
            finishCamera(2, false, null);
        }
        // These flags are static, so they outlive this activity; they are cleared here so the next
        // Camera instance does not start in QR or dock mode.
        mIsQRcode = false;
        mIsDock = false;
        mIsViewPageAddPage = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
                if (mFirstTimeInitialized && event.getRepeatCount() == 0) {
                    doFocus(true);
                }
                return true;
            case KeyEvent.KEYCODE_CAMERA:
                if (mFirstTimeInitialized && event.getRepeatCount() == 0) {
                    doSnap();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // If we get a dpad center event without any focused view, move
                // the focus to the shutter button and press it.
                if (mFirstTimeInitialized && event.getRepeatCount() == 0) {
                    // Start auto-focus immediately to reduce shutter lag. After
                    // the shutter button gets the focus, doFocus() will be
                    // called again but it is fine.
                    doFocus(true);
                    // In touch mode requestFocus would fail, so requestFocusFromTouch is needed.
                    if (mShutterButton.isInTouchMode()) {
                        mShutterButton.requestFocusFromTouch();
                    } else {
                        mShutterButton.requestFocus();
                    }
                    mShutterButton.setPressed(true);
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
                if (mFirstTimeInitialized) {
                    doFocus(false);
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    private void doSnap() {
        // A snap while the state is already 2 does nothing, so repeated presses queue at most one
        // capture.
        Log.i("ZenveTia", "doSnap: mFocusState=" + mFocusState);

        // Take the picture at once if the focus mode has no autofocus
        // or the autofocus has already finished.
        if (mFocusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_INFINITY)
                || mFocusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_FIXED)
                || mFocusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_EDOF)
                || (mFocusState == 3) || (mFocusState == 4)) {
            mImageCapture.onSnap();

        } else if (mFocusState == 1) {
            // Half pressing the shutter (i.e. the focus button event) will
            // already have requested AF for us, so just request capture on
            // pressing the shutter.
            mFocusState = 2;
        } else if (mFocusState == 0) {
            // No focus in progress: take the picture directly.
            mImageCapture.onSnap();
        }
    }

    private void doFocus(boolean pressed) {
        // Do not do focus if the "focus mode" is infinity.
        if (mFocusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_INFINITY) || mFocusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_FIXED) || mFocusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_EDOF))
            return;

        if (pressed) { // Focus key down event
            autoFocus();
        } else { // Focus key up event
            // User release the focus key before focusing complete.
            // Cancel the autofocus.
            cancelAutoFocus();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("ZenveTia", "surfaceChanged aHolder=" + holder);
        if (holder.getSurface() == null) {
            Log.i("ZenveTia", "holder.getSurface() == null");
            return;
        }
        // The holder is kept even when the camera is closed or pausing, so onResume can initialize
        // with it later.
        mSurfaceHolder = holder;

        if (mCameraDevice == null)
            return;

        if (mPausing || isFinishing())
            return;

        if (mPreviewing && holder.isCreating()) {
            // Set preview display if the surface is being created and preview
            // was already started. That means preview display was set to null
            // and we need to set it now.
            setPreviewDisplay(holder);
        } else {
            // 1. Restart the preview if the size of the surface was changed. The
            // framework may not support changing preview display on the fly. So we
            // need to stop the preview, set the preview display, and start the
            // preview again.
            // 2. Start the preview if it was stopped and the surface becomes
            // available.
            restartPreview();
        }
        // First-time setup is deferred through message 2, which onPause removes if still queued.
        if (!mFirstTimeInitialized)
            mHandler.sendEmptyMessage(2);
        else
            initializeSecondTime();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A null holder makes onResume skip both initialization paths.
        mSurfaceHolder = null;
    }

    private void closeCamera() {
        if (mPeriodicEventHandler != null)
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        if (mCameraDevice != null) {
            // The preview callback is removed before the device is released so no frame arrives
            // for a released camera. mPreviewing is cleared so the next resume restarts the
            // preview.
            mCameraDevice.setPreviewCallback(null);
            CameraHolder.instance().release();
            mCameraDevice = null;
            mPreviewing = false;
        }
    }

    private boolean ensureCameraDevice() {
        if (mCameraDevice == null) {
            try {
                // A null device or a hardware exception finishes the activity and returns false.
                // Both branches of the policy check finish the same way.
                mCameraDevice = CameraHolder.instance().open(mCameraID);
                if (mCameraDevice == null) {
                    DevicePolicyManager dpm = (DevicePolicyManager)
                            getSystemService(Context.DEVICE_POLICY_SERVICE);
                    if (dpm.getCameraDisabled(null))
                        this.finish();
                    else
                        this.finish();

                    return false;
                }
            } catch (CameraHardwareException e) {
                DevicePolicyManager dpm = (DevicePolicyManager)
                        getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (dpm.getCameraDisabled(null))
                    this.finish();
                else
                    this.finish();

                return false;
            }
            // Set once per open; a reopened device gets it again here.
            mCameraDevice.setDisplayOrientation(90);
        }
        return true;
    }

    private void showCameraErrorAndFinish() {
        Toast.makeText(this, R.string.Tip_failed_to_open_camera, Toast.LENGTH_LONG).show();
        finish();
    }

    // Restart the preview with the current settings.
    private boolean restartPreview() {
        if (!ensureCameraDevice()) {
            Toast.makeText(this, R.string.Tip_failed_to_open_camera, Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        try {
            startPreview();
            return true;
        } catch (CameraHardwareException e) {
            showCameraErrorAndFinish();
            return false;
        }
    }

    private void setPreviewDisplay(SurfaceHolder aHolder) {
        try {
            mCameraDevice.setPreviewDisplay(aHolder);
        } catch (Throwable ex) {
            // The camera is closed before rethrowing so a failed display does not leave the device
            // open.
            closeCamera();
            throw new RuntimeException("setPreviewDisplay failed", ex);
        }
    }

    private void switchModeCameraSetting() {
        // Only QR mode and automatic dock mode poll. mNoQRCodeCount grows by one per attempt and
        // selects the default focus point. The saved focus y replaces it only on the first attempt
        // (count 0).
        if (mIsQRcode || (mIsDock && !mIsManually)) {
            if (mFocusState != 1) {
                if (mIsFirst) {
                    mFirstFocusPoint = getDefaultFocusPoint(mNoQRCodeCount);
                    if (mNoQRCodeCount == 0) {
                        int focus = mPreferences.getInt("pref_camera_focus_position_key", -1);
                        if (focus != -1)
                            mFirstFocusPoint.y = focus;
                    }
                    mNoQRCodeCount++;
                    focusOnDefault(mFirstFocusPoint.x, mFirstFocusPoint.y, mIsFirst);
                }
            }
            // Reschedules the periodic task every 1000 ms while polling modes stay active.
            mPeriodicEventHandler.postDelayed(doPeriodicTask, 1000);
        }
        // Outside the polling modes, frames are not delivered and the periodic task stops. Inside
        // them, mPreviewCallback receives every frame.
        if (!mIsQRcode && !(mIsDock && !mIsManually)) {
            if (mCameraDevice != null)
                mCameraDevice.setPreviewCallback(null);
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        } else {
            if (mCameraDevice != null && mPreviewCallback != null)
                mCameraDevice.setPreviewCallback(mPreviewCallback);
        }
        // Marks the preview running and mStatus 1, which isCameraIdle and canTakePicture require.
        mPreviewing = true;
        mStatus = 1;
    }
}
