package com.zenvetia.camera;

import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import java.util.ArrayList;

/**
 * Capture screen that listens to clicks, the shutter button, surface lifecycle and sensors. The
 * public static fields belong to the class, not to an instance, so their values outlast a
 * recreated activity and are read by other classes.
 */
public class Camera extends NoSearchActivity
        implements View.OnClickListener, ShutterButton.OnShutterButtonListener,
        SurfaceHolder.Callback, SensorEventListener {

    private static final int MAX_QRCODE_NUM = 10;

    /**
     * Equals MIN_WIDTH * MIN_HEIGHT: 1440 * 880 = 1,267,200.
     */
    private static final long MIN_PIXELS = 1267200L;
    /**
     * Equals STANDARD_WIDTH * STANDARD_HEIGHT: 1600 * 1200 = 1,920,000.
     */
    private static final long STANDARD_PIXELS = 1920000L;
    private static final int MIN_WIDTH = 1440;
    private static final int MIN_HEIGHT = 880;
    private static final int STANDARD_WIDTH = 1600;
    private static final int STANDARD_HEIGHT = 1200;
    private static final float DEFAULT_CAMERA_BRIGHTNESS = 0.7f;

    public static Handler mCameraHandler;
    public static Handler mAddPageFinishHandler;

    public static boolean mIsDock = false;
    public static boolean mIsTouchFocus;

    public static boolean mIsQRcode = false;

    public static Rect mPreviewFrameRect = null;

    public static int mFrontImageProcessSetting = 3;
    public static int mImageProcessSetting = 3;

    private static int mCardSide = 1;
    public static ImageView mDrawOne;
    public static ImageView mDrawTwo;
    public static ImageView mDrawThree;

    public static SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;

    private static final int IDLE = 1;
    private static final int SNAPSHOT_IN_PROGRESS = 2;
    private int mStatus = IDLE;

    public static boolean mMediaServerDied = false;

    private static final int FIRST_TIME_INIT = 2;
    private static final int CLEAR_SCREEN_DELAY = 4;
    /**
     * CLEAR_SCREEN_DELAY shares the value 4 with UPDATE_PARAM_PREFERENCE below, so the two are
     * only distinct where they are used for different purposes.
     */
    private static final int SET_CAMERA_PARAMETERS_WHEN_IDLE = 5;
    private static final int DO_CAPTURE_TIME = 500;

    private ProgressDialog mLoadingDialog = null;

    /**
     * In milliseconds: 2 * 60 * 1000 = 120,000, which is two minutes.
     */
    private static final int SCREEN_DELAY = 2 * 60 * 1000;

    private static final int UPDATE_PARAM_PREFERENCE = 4;
    /**
     * -1 has every bit set in two's complement, so as a mask it covers every flag.
     */
    private static final int UPDATE_PARAM_ALL = -1;

    public static int[] mStaticTouchFrame = new int[2];
    public static int[] mStaticTouchFocusView = new int[4];

    private final int MAX_MOVE_DISTANCE = 10;
    private final int DOCK_MODE = 0;
    private final int CAMERA_MODE = 1;
    private final int QRCODE_MODE = 2;
    private final int PICTURE_PORTRAIT = 1;
    private final int PICTURE_ORIENTATION = 2;

    private int mOrientation = -1;

    private CameraResult mCameraResult;
    private boolean mStartPreviewFail = false;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private SensorManager mSensorManager;
    private float[] mGravity;
    private float[] mGeomagnetic;
    private ImageCapture mImageCapture = null;
    private boolean mPreviewing;
    private boolean mPausing;
    private ContentResolver mContentResolver;
    private ContentProviderClient mMediaProviderClient;

    private boolean mFirstTimeInitialized;
    private boolean mIsTakePicture = false;
    public boolean mIsViewPageAddPage = false;

    private android.hardware.Camera mCameraDevice;
    private int mCameraID;
    private int mCameraMode;
    private CameraLanguageAdapter mCameraLanguageAdapter;
    private RotateImageView mCancelButton;
    private RotateImageView mCancelQRcodeButton;
    private ArrayList<Byte> mCardLanguageOrder;
    private String[] mCardName;
    private String mCurrentImageName;
    private ArrayList<Integer> mDockImageProcessOrder;
    private ImageView mCutBtn;
    private ImageView mDuplexBtn;
    private ImageView mFlashBtn;
    private ImageView mInfoBtn;
    private ImageView mLightBtn;
    private ImageView mQRcodeLightBtn;
    private FocusRectangle mFocusRectangle;
    private ToneGenerator mFocusToneGenerator;
    private FrameLayout mFrame;
    private ImageEditTask.IPType mIPType;
    private ArrayList<Integer> mImageRotateAngle;
    private ArrayList<Integer> mLanguage;
    private ArrayList<Byte> mLanguageOrder;
    private LinearLayout mLinearLayoutLanguage;
    private PagerTitleStrip mPagerTitleStrip;
    private ShutterButton mShutterButton;
    private SideRectangle mSideRectangle;
    private Button mSkipBtn;
    private TextView mTextViewLanguage;
    private ArrayList<String> mTitleList;
    private int[] mTouch;
    private ViewPager mViewPager;

    private String mSceneMode;
    private String mFocusMode;
    private int mPictureMode;
    private android.hardware.Camera.Parameters mParameters;
    private int mUpdateSet;

    private ComboPreferences mPreferences;
    private boolean mIsManually = false;
    private boolean mIsNextCard = false;

    private static final int FOCUS_NOT_STARTED = 0;
    private static final int FOCUSING = 1;
    private static final int FOCUSING_SNAP_ON_FINISH = 2;
    private static final int FOCUS_SUCCESS = 3;
    private static final int FOCUS_FAIL = 4;

    private static final int RESTART_PREVIEW = 3;

    public static boolean mIsShowDialog = false;

    private CardModel mCardModel = new CardModel();
    private View mLanguagePopWindow_layout;
    private PopupWindow mLanguagePopWindow;
    private ListView mLanguagePopWindowListView;
    private int mDefaultLanguageName;
    private byte mDefaultLanguage;
    private boolean mIsRecognizing = false;

    private LinearLayout mHintLinearLayout;
    private TextView mHintTextView;

    public long mAutoFocusTime;
    private long mFocusStartTime;
    private long mFocusCallbackTime;
    private long mCaptureStartTime;
    private long mShutterCallbackTime;
    private long mRawPictureCallbackTime;
    private long mJpegPictureCallbackTime;
    private long mPostViewPictureCallbackTime;
    private static final int FOCUS_BEEP_VOLUME = 60;

    private LinearLayout mPicCountLinearLayout;
    private TextView mPicCountTextView;
    private boolean mIsQRRecog = false;
    private boolean mCanDetectQRCode = false;
    public int mPicRotate = 0;

    public long mShutterLag;
    public long mShutterToPictureDisplayedTime;
    public long mPictureDisplayedToJpegCallbackTime;
    public long mJpegCallbackFinishTime;

    private int mFocusState = FOCUS_NOT_STARTED;
    private final PreviewCallback mPreviewCallback = new PreviewCallback();
    private final ShutterCallback mShutterCallback = new ShutterCallback();
    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private final ErrorCallback mErrorCallback = new ErrorCallback();
    private final Handler mHandler = new MainHandler();

    private int mTakePictureCount = 0;
    private int mCheckTouchAres = 0;
    private String mStorePath = "";
    private boolean mHasFlash = false;
    private boolean mHasQRcodeFlash = false;
    private boolean mIsLight = false;
    private boolean mIsCut = false;
    private boolean mIsDuplex = false;
    private boolean mIsBackSide = false;
    private boolean mIsRunning = false;
    private byte[] mYUVData = null;
    private android.hardware.Camera.Size mPreviewSize = null;
    private Handler mPeriodicEventHandler = new Handler();
    private boolean mIsAutoSnap = false;
    private boolean mIsCanTakeCardImage = false;
    private boolean mCanDetection = false;
    private int mNoQRCodeCount = 0;
    private boolean mHasRecogText = false;
    private Point mFirstFocusPoint = new Point(-1, -1);
    private boolean mIsFirst = true;
    private int mTripleImageCount = 0;
    private Handler mTipsHandler = new Handler();
    private float mDownX = 0.0f;
    private float mMoveX = 0.0f;
    private float mTotalOffset = 0.0f;
    private int mOrientationAngle = 0;
    private boolean mIsSafeTakePicture = true;
    private boolean mIsFocusFail = false;

    /**
     * Runs autofocus once per post and never reposts itself, so each focus needs a new post. It
     * only acts in dock mode on its first pass, or in QR code mode.
     */
    private Runnable doPeriodicTask = new Runnable() {
        @Override
        public void run() {
            if ((mIsDock && mIsFirst) || mIsQRcode) {//发送对焦单次执行命令
                autoFocus();
            }
        }
    };

    private boolean mIsMove = false;

    /**
     * Shows the buttons for the current mode and sets button rotation and picture rotation from
     * the device pitch. mParameters must be set before sensors are registered, because the flash
     * check reads it on every event.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Raw event values stand in until both an accelerometer and a magnetometer reading have
        // arrived and the rotation matrix succeeds. Until then the pitch test below uses the raw
        // values[1] of whichever sensor fired.
        float azimuth_angle = event.values[0];
        float pitch_angle = event.values[1];
        float roll_angle = event.values[2];
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }

        if (mGravity != null && mGeomagnetic != null) {
            float[] R = new float[9];
            float[] I = new float[9];
            if (SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) {
                final float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);
                azimuth_angle = orientation[0]; // orientation contains: azimuth, pitch and roll
                pitch_angle = orientation[1];
                roll_angle = orientation[2];
            }
        }

        // Modes 3 and 5 share the dock and camera layout, and mode 4 shares the plain camera
        // layout.
        if (mCameraMode == DOCK_MODE || mCameraMode == CAMERA_MODE || mCameraMode == 3 || mCameraMode == 5) {
            if (mIsQRcode) {
                mFlashBtn.setVisibility(View.GONE);
                mLightBtn.setVisibility(View.GONE);
                mCutBtn.setVisibility(View.GONE);
                mDuplexBtn.setVisibility(View.GONE);
                mQRcodeLightBtn.setVisibility(View.VISIBLE);
            } else if (mIsDock) {
                mFlashBtn.setVisibility(View.VISIBLE);
                mLightBtn.setVisibility(View.VISIBLE);
                mCutBtn.setVisibility(View.VISIBLE);
                mDuplexBtn.setVisibility(View.VISIBLE);
                mQRcodeLightBtn.setVisibility(View.GONE);
            } else {
                mFlashBtn.setVisibility(View.VISIBLE);
                mLightBtn.setVisibility(View.VISIBLE);
                mCutBtn.setVisibility(View.VISIBLE);
                mDuplexBtn.setVisibility(View.GONE);
                mQRcodeLightBtn.setVisibility(View.GONE);
            }
        } else if (mCameraMode == QRCODE_MODE) {
            mFlashBtn.setVisibility(View.VISIBLE);
            mLightBtn.setVisibility(View.GONE);
            mCutBtn.setVisibility(View.GONE);
            mDuplexBtn.setVisibility(View.GONE);
            mQRcodeLightBtn.setVisibility(View.GONE);
        } else if (mCameraMode == 4) {
            mFlashBtn.setVisibility(View.VISIBLE);
            mLightBtn.setVisibility(View.VISIBLE);
            mCutBtn.setVisibility(View.VISIBLE);
            mDuplexBtn.setVisibility(View.GONE);
            mQRcodeLightBtn.setVisibility(View.GONE);
        }

        // Must run after the mode branch above, which would otherwise show the flash buttons again
        // on every event.
        if (!isSupported(getString(R.string.pref_camera_flashmode_default), mParameters
                .getSupportedFlashModes())) {
            mFlashBtn.setVisibility(View.GONE);
            mQRcodeLightBtn.setVisibility(View.GONE);
        }

        if (mPictureMode == PICTURE_ORIENTATION || mIsDock) {
            // getOrientation gives radians, so 0.6 is about 34 degrees either side of zero.
            if (pitch_angle > -0.6 && pitch_angle < 0.6) {
                if (!mIsDock) {
                    setAllBtnRotate(90);
                    setOrientationIndicator(-90);
                    mOrientation = 90;

                    mPicRotate = 0;
                } else {
                    setAllBtnRotate(0);
                    setOrientationIndicator(0);
                    mOrientation = 0;
                    mPicRotate = 90;
                }
                mCanDetectQRCode = false;
            } else {
                // In dock mode with pitch outside the range, rotation keeps its last value and
                // only QR detection is switched on.
                if (!mIsDock) {
                    setAllBtnRotate(0);
                    setOrientationIndicator(0);
                    mOrientation = 0;
                    mPicRotate = 90;
                }
                mCanDetectQRCode = true;
            }
        } else {
            setAllBtnRotate(0);
            setOrientationIndicator(0);
            mOrientation = 0;
            mPicRotate = 90;
        }

        updateSideIndicator();
    }

    /**
     * Shutter lag is measured from mCaptureStartTime, which must be set just before the capture
     * starts. For example, a start at 1000 and a shutter at 1180 give 180 ms.
     */
    private final class ShutterCallback implements android.hardware.Camera.ShutterCallback {
        @Override
        public void onShutter() {
            mShutterCallbackTime = System.currentTimeMillis();
            mShutterLag = mShutterCallbackTime - mCaptureStartTime;
            clearFocusState();
        }
    }

    /**
     * Static, so it can only reach static state. Only the server-died error is recorded. Every
     * other error code is ignored.
     */
    private static final class ErrorCallback implements android.hardware.Camera.ErrorCallback {
        @Override
        public void onError(int error, android.hardware.Camera camera) {
            if (error == android.hardware.Camera.CAMERA_ERROR_SERVER_DIED) {
                // We are notified that the mediaserver is dead.
                mMediaServerDied = true;
            }
        }
    }

    /**
     * Acquires the media provider client at most once. The null check stops repeated acquisitions,
     * each of which would need its own release.
     */
    private void keepMediaProviderInstance() {
        if (mMediaProviderClient == null) {
            mMediaProviderClient =
                    getContentResolver().acquireContentProviderClient(MediaStore.AUTHORITY);
        }
    }

    /**
     * Returns RESULT_OK in every case, so callers tell outcomes apart by JUDGE_CODE_ID. Result
     * extras are added only when aHasCameraResult is true.
     */
    private void finishCamera(int aJudgeCode, boolean aHasCameraResult, CameraResult aCameraResult) {
        Log.i("CamDbg20201110", "finishCamera aHasCameraResult=" + aHasCameraResult);
        Bundle bundle = new Bundle();
        bundle.putInt("JUDGE_CODE_ID", aJudgeCode);
        if (aHasCameraResult) {
            bundle.putSerializable("CAMERA_RESULT", aCameraResult);
            bundle.putInt("result_camera_mode", mCameraMode);
            // Only the first card language is returned. The key is left out when the list is null
            // or empty, so callers must handle its absence.
            if (aCameraResult != null && aCameraResult.mCardLanguageOrder != null &&
                    aCameraResult.mCardLanguageOrder.size() > 0) {
                bundle.putByte("result_language", aCameraResult.mCardLanguageOrder
                        .get(0));
            }
            bundle.putString("result_image_path", mCurrentImageName);
        }
        Intent result = new Intent();
        result.putExtras(bundle);
        setResult(RESULT_OK, result);

        // Removes a pending autofocus post so it cannot run after the activity finishes.
        if (mPeriodicEventHandler != null && doPeriodicTask != null)
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);

        finish();
    }

}
