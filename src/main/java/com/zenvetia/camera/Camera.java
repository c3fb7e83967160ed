/*
 * Runs the card-capture camera screen. It opens the device camera, keeps a preview on a
 * SurfaceView, and switches between three layouts: a dock layout that detects and captures cards
 * automatically, a manual capture layout, and a QR-code layout. In the dock and QR layouts,
 * preview frames are copied and handed to QRCodeRecognizeTask; its result either drives doAction
 * or opens the card editor. Autofocus results arrive in AutoFocusCallback and finished shots in
 * JpegPictureCallback, which save images, add batch rows or pass the image on to ImagePreview, and
 * finishCamera returns a CameraResult to the caller. The flows share the mode flags mIsDock and
 * mIsQRcode, plus mCardSide, mFocusState and mStatus; onCreate must open the camera and start the
 * preview before the surface callbacks and onResume run first-time setup.
 */
package com.zenvetia.camera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera.Area;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.LogCollector;
import com.zenvetia.bcr.worldcard.utilities.LogUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.imageprocess.ImageEditTask;
import com.zenvetia.imageprocess.ImageProcessingLib;
import com.zenvetia.imageprocess.PPUtility;
import com.zenvetia.imageprocess.PhotoInfo;
import com.zenvetia.qrcode.JNISDK_QRCODE;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Camera extends NoSearchActivity
        implements View.OnClickListener, ShutterButton.OnShutterButtonListener,
        SurfaceHolder.Callback, SensorEventListener {

    /**
     * Upper bound for QR-code results; nothing in this class reads it.
     */
    private static final int MAX_QRCODE_NUM = 10;

    /**
     * MIN_PIXELS equals MIN_WIDTH × MIN_HEIGHT (1440 × 880 = 1,267,200). getOptimalPictureSize
     * only considers picture sizes with strictly more pixels than this.
     */
    private static final long MIN_PIXELS = 1267200L;
    /**
     * STANDARD_PIXELS equals STANDARD_WIDTH × STANDARD_HEIGHT (1600 × 1200 = 1,920,000). Picture
     * sizes that are not exactly 1600 × 1200 are ranked by how far their pixel count is from this
     * value.
     */
    private static final long STANDARD_PIXELS = 1920000L;
    private static final int MIN_WIDTH = 1440;
    private static final int MIN_HEIGHT = 880;
    private static final int STANDARD_WIDTH = 1600;
    private static final int STANDARD_HEIGHT = 1200;
    /**
     * Same value as the 0.7f literal that initializeScreenBrightness writes to the window
     * brightness.
     */
    private static final float DEFAULT_CAMERA_BRIGHTNESS = 0.7f;

    /**
     * Static handler, replaced each time onCreate runs. It receives the mode-switch messages
     * (camera_mode, dock_mode, qrcode_mode) and the focus messages (focus_finish,
     * change_focus_mode) on the main thread.
     */
    public static Handler mCameraHandler;
    /**
     * Static handler that sequences the post-capture steps. It handles save → optional image
     * processing → go_to_view_pager, plus the switch of the target file name between the front and
     * back of a card.
     */
    public static Handler mAddPageFinishHandler;

    /**
     * True while the dock layout is active. switchModeInterface(0) sets it; mode switches, cancel
     * and the key handler clear it. onSensorChanged, PreviewCallback and JpegPictureCallback
     * branch on it.
     */
    public static boolean mIsDock = false;
    /**
     * Set by MyTouchListener when a touch focus is made outside QR mode. The next shutter
     * half-press then snaps at once instead of focusing again. onDestroy clears it.
     */
    public static boolean mIsTouchFocus;

    /**
     * True while the QR-code layout is active. It selects QR decoding in PreviewCallback and the
     * square focus frame in updateFocusIndicator.
     */
    public static boolean mIsQRcode = false;

    public static Rect mPreviewFrameRect = null;

    /**
     * Image-process setting used for the front side. It is copied from mImageProcessSetting just
     * before ImagePreview opens, and read for side-0 batch rows and by RecognizeCardTask for the
     * first image.
     */
    public static int mFrontImageProcessSetting = 3;
    /**
     * Encodes the two toggles from init: 0 is none, 1 is cut only, 2 is light only, 3 is light and
     * cut. jump maps 1, 2 and 3 to ImageEditTask.IPType values.
     */
    public static int mImageProcessSetting = 3;

    /**
     * Side being captured: 1 targets mCardName[0] (front) and 2 targets mCardName[1] (back).
     * switchModeInterface, the skip button and the "next card" result reset it to 1.
     */
    private static int mCardSide = 1;
    public static ImageView mDrawOne;
    public static ImageView mDrawTwo;
    public static ImageView mDrawThree;

    /**
     * Static preview surface. calculateTapArea, transCoordinate, getDefaultFocusPoint and
     * setFocusRect all measure against its width and height, so they give fallback or zero results
     * before layout.
     */
    public static SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;

    private static final int IDLE = 1;
    private static final int SNAPSHOT_IN_PROGRESS = 2;
    /**
     * Either IDLE or SNAPSHOT_IN_PROGRESS. onSnap sets SNAPSHOT_IN_PROGRESS; startPreview,
     * switchModeCameraSetting and AutoFocusCallback set it back to IDLE.
     */
    private int mStatus = IDLE;

    /**
     * Set by ErrorCallback when the camera reports that its server process died.
     */
    public static boolean mMediaServerDied = false;

    /**
     * Message ids handled by MainHandler (mHandler). RESTART_PREVIEW (3) and HIDE_TOAST (5)
     * further down share this number space, so HIDE_TOAST arrives as
     * SET_CAMERA_PARAMETERS_WHEN_IDLE.
     */
    private static final int FIRST_TIME_INIT = 2;
    private static final int CLEAR_SCREEN_DELAY = 4;
    private static final int SET_CAMERA_PARAMETERS_WHEN_IDLE = 5;
    private static final int DO_CAPTURE_TIME = 500;

    /**
     * Non-cancelable, transparent progress dialog shown by jump while an image is processed.
     * onResume leaves the preview stopped while it is still showing.
     */
    private ProgressDialog mLoadingDialog = null;

    private static final int SCREEN_DELAY = 2 * 60 * 1000;

    /**
     * Bit flags for setCameraParameters. UPDATE_PARAM_ALL is −1, so every bit is set, including
     * UPDATE_PARAM_PREFERENCE (4).
     */
    private static final int UPDATE_PARAM_PREFERENCE = 4;
    private static final int UPDATE_PARAM_ALL = -1;

    /**
     * Last raw touch position on the preview frame, written by MyTouchListener on every touch.
     */
    public static int[] mStaticTouchFrame = new int[2];
    /**
     * Touch-marker box written by MyTouchListener: |x − 100|, |y + 100|, then a fixed width and
     * height of 100.
     */
    public static int[] mStaticTouchFocusView = new int[4];

    private final int MAX_MOVE_DISTANCE = 10;
    /**
     * Named camera modes. onCreate sets mode 3 for an INSERT intent; modes 4 and 5 come from
     * CameraPref and appear as bare numbers in the switch statements.
     */
    private final int DOCK_MODE = 0;
    private final int CAMERA_MODE = 1;
    private final int QRCODE_MODE = 2;
    /**
     * PICTURE_PORTRAIT is set for the dock layout. PICTURE_ORIENTATION lets onSensorChanged rotate
     * the controls with the device pitch.
     */
    private final int PICTURE_PORTRAIT = 1;
    private final int PICTURE_ORIENTATION = 2;

    /**
     * Set to 0 or 90 by onSensorChanged. setPreviewCardImage and getCardSideResourceID treat any
     * value other than 0 or 180, including this initial −1, as landscape.
     */
    private int mOrientation = -1;

    private CameraResult mCameraResult;
    private boolean mStartPreviewFail = false;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private SensorManager mSensorManager;
    /**
     * Latest accelerometer and magnetometer readings. onSensorChanged computes an orientation only
     * once both are non-null.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;
    /**
     * Created in onResume (unless the loading dialog is showing) and set to null in onPause.
     * Shutter, touch focus, doAction and AutoFocusCallback all snap through it.
     */
    private ImageCapture mImageCapture = null;
    /**
     * True between a successful startPreview or switchModeCameraSetting and stopPreview, capture
     * or closeCamera. canTakePicture and the camera_mode handler require it.
     */
    private boolean mPreviewing;
    /**
     * True from onPause until onResume clears it. startPreview, onSnap, the shutter handlers and
     * the JPEG callback return early while it is set, and surfaceChanged does nothing.
     */
    private boolean mPausing;
    private ContentResolver mContentResolver;
    private ContentProviderClient mMediaProviderClient;

    /**
     * Guards initializeFirstTime so the view lookups and listener setup run once per activity
     * instance.
     */
    private boolean mFirstTimeInitialized;
    private boolean mIsTakePicture = false;
    public boolean mIsViewPageAddPage = false;

    /**
     * Opened by ensureCameraDevice through CameraHolder and released by closeCamera. It is null
     * after onPause and is reopened by restartPreview.
     */
    private android.hardware.Camera mCameraDevice;
    private int mCameraID;
    private int mCameraMode;
    private CameraLanguageAdapter mCameraLanguageAdapter;
    private RotateImageView mCancelButton;
    private RotateImageView mCancelQRcodeButton;
    /**
     * Recognition language of every shot, in shot order. JpegPictureCallback appends to it, a
     * retake removes the last entry, and finishCamera returns the first one.
     */
    private ArrayList<Byte> mCardLanguageOrder;
    /**
     * Holds [front file name, back file name, shot-count string, card id]. Index 2 is parsed as an
     * int only for modes 0 and 4; the replacement array built there leaves index 2 null.
     */
    private String[] mCardName;
    private String mCurrentImageName;
    /**
     * Image-process setting of every shot, in shot order; JpegPictureCallback appends to it.
     */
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
    /**
     * Rotation angles returned by ImagePreview, one for each answer of 0, 1 or 5.
     */
    private ArrayList<Integer> mImageRotateAngle;
    /**
     * Resource ids of the language names, parallel to mLanguageOrder, which holds kernel ids. A
     * popup list position indexes both, so the two lists must keep the same length and order.
     */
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
    /**
     * UPDATE_PARAM_* bits collected by setCameraParametersWhenIdle until the camera is idle;
     * cleared after they are applied or when no camera is open.
     */
    private int mUpdateSet;

    private ComboPreferences mPreferences;
    /**
     * True for manual dock capture. onCreate sets it to the inverse of the phone-kit mode
     * preference, and the warning dialog's manual button sets it after repeated detection
     * failures.
     */
    private boolean mIsManually = false;
    /**
     * Set when ImagePreview answers 5 (next card). With it set, a single counted card finishes
     * through the batch path instead of saveHasTokenPic; any later ImagePreview answer clears it.
     */
    private boolean mIsNextCard = false;

    /**
     * Focus state machine. autoFocus moves to FOCUSING, doSnap during focusing moves to
     * FOCUSING_SNAP_ON_FINISH, AutoFocusCallback moves to FOCUS_SUCCESS or FOCUS_FAIL, and
     * clearFocusState returns to FOCUS_NOT_STARTED.
     */
    private static final int FOCUS_NOT_STARTED = 0;
    private static final int FOCUSING = 1;
    private static final int FOCUSING_SNAP_ON_FINISH = 2;
    private static final int FOCUS_SUCCESS = 3;
    private static final int FOCUS_FAIL = 4;

    private static final int RESTART_PREVIEW = 3;

    /**
     * Static flag set while the phone-kit dialog is open. It stops switchModeInterface from
     * opening a second dialog and makes dock preview frames return early.
     */
    public static boolean mIsShowDialog = false;

    /**
     * Only its id is used here. A new id is created for every card and restored from saved state,
     * and the file names in mCardName are derived from it.
     */
    private CardModel mCardModel = new CardModel();
    private View mLanguagePopWindow_layout;
    private PopupWindow mLanguagePopWindow;
    private ListView mLanguagePopWindowListView;
    /**
     * mDefaultLanguageName is the string resource id of the language for the next shot;
     * mDefaultLanguage is the kernel id of that language.
     */
    private int mDefaultLanguageName;
    private byte mDefaultLanguage;
    /**
     * Keeps the dock cancel button from starting a second RecognizeCardTask; the task's
     * onPostExecute clears it.
     */
    private boolean mIsRecognizing = false;

    private LinearLayout mHintLinearLayout;
    private TextView mHintTextView;

    /**
     * Latency bookkeeping: focus and shutter timestamps and the derived durations are written by
     * the focus, shutter and JPEG callbacks.
     */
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
    /**
     * mIsQRRecog and mIsRunning gate PreviewCallback so that only one QRCodeRecognizeTask analyses
     * a frame at a time. The task, doAction and the mode switches clear them again.
     */
    private boolean mIsQRRecog = false;
    /**
     * Set by onSensorChanged: false while the pitch is within ±0.6 rad, true outside it. Dock
     * frames are analysed only while it is true.
     */
    private boolean mCanDetectQRCode = false;
    /**
     * Rotation passed to ImageManager.addImage. onSensorChanged sets it to 0 or 90, and
     * JpegPictureCallback converts it into the final angle from the sensor's mounting orientation.
     */
    public int mPicRotate = 0;

    public long mShutterLag;
    public long mShutterToPictureDisplayedTime;
    public long mPictureDisplayedToJpegCallbackTime;
    public long mJpegCallbackFinishTime;

    /**
     * Starts at FOCUS_NOT_STARTED. MyTouchListener starts a touch focus only from this state, and
     * onKeyDown ignores keys while it is FOCUSING.
     */
    private int mFocusState = FOCUS_NOT_STARTED;
    /**
     * Callback instances reused for every preview, shutter, focus and error event of this
     * activity.
     */
    private final PreviewCallback mPreviewCallback = new PreviewCallback();
    private final ShutterCallback mShutterCallback = new ShutterCallback();
    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private final ErrorCallback mErrorCallback = new ErrorCallback();
    private final Handler mHandler = new MainHandler();

    /**
     * Number of cards counted so far, saved across recreation. One counted card leads to
     * recognition through saveHasTokenPic; more lead to the batch path. Retakes lower it.
     */
    private int mTakePictureCount = 0;
    /**
     * Set to 1 by transCoordinate and reset to 0 by setPreviewFocusAreaDetect. The metering and
     * focus area setters act only while it is non-zero.
     */
    private int mCheckTouchAres = 0;
    /**
     * Directory prefix for card image files; mCurrentImageName is always this plus an mCardName
     * entry.
     */
    private String mStorePath = "";
    /**
     * Capture-flash and QR-torch states, each loaded from and saved to its own preference.
     */
    private boolean mHasFlash = false;
    private boolean mHasQRcodeFlash = false;
    private boolean mIsLight = false;
    private boolean mIsCut = false;
    /**
     * Captures both sides of each card when true. It is loaded from the card-side preference and
     * toggled by the duplex button.
     */
    private boolean mIsDuplex = false;
    /**
     * True while the back of the current card is expected or being reviewed. It selects the back
     * file name, the back language and whether a shot is counted.
     */
    private boolean mIsBackSide = false;
    private boolean mIsRunning = false;
    /**
     * Private copy of the latest analysed preview frame. QRCodeRecognizeTask reads it on a
     * background thread, so each frame is copied into a new array before the task starts.
     */
    private byte[] mYUVData = null;
    /**
     * Preview size chosen in updateCameraParametersPreference. It is used to decode frames, to
     * compress the temp JPEG and to scale the detected QR position.
     */
    private android.hardware.Camera.Size mPreviewSize = null;
    /**
     * Main-thread handler for doPeriodicTask. Every path that posts the task with a delay has a
     * matching removeCallbacks on mode change, pause and finish.
     */
    private Handler mPeriodicEventHandler = new Handler();
    /**
     * Set by doAction(1) so the next AutoFocusCallback takes the picture whatever the focus state.
     * Dock frames are skipped while it is set.
     */
    private boolean mIsAutoSnap = false;
    /**
     * Set by doAction(1). updateFocusIndicator snaps once on the next dock focus success and then
     * clears it.
     */
    private boolean mIsCanTakeCardImage = false;
    /**
     * QRCodeRecognizeTask passes dock results to doAction only while this is true; otherwise it
     * resets the native detector state.
     */
    private boolean mCanDetection = false;
    /**
     * Counts default-focus attempts during the first dock phase. Each attempt moves the default
     * focus point 150 px lower; at 10, doAction shows the warning and PreviewCallback saves a temp
     * image.
     */
    private int mNoQRCodeCount = 0;
    private boolean mHasRecogText = false;
    /**
     * Default focus point for dock and QR modes. Its y may come from the saved focus-position
     * preference written by doAction(3).
     */
    private Point mFirstFocusPoint = new Point(-1, -1);
    /**
     * True during the first dock detection phase, before the detector reports a position (doAction
     * 3) or ten attempts fail.
     */
    private boolean mIsFirst = true;
    /**
     * Shot counter advanced for each new front side, by change_save_image_name and the skip
     * button, and returned inside CameraResult.
     */
    private int mTripleImageCount = 0;
    private Handler mTipsHandler = new Handler();
    private float mDownX = 0.0f;
    private float mMoveX = 0.0f;
    private float mTotalOffset = 0.0f;
    /**
     * Last angle given to setAllBtnRotate; showTips rotates its tip windows by it.
     */
    private int mOrientationAngle = 0;
    /**
     * Blocks a second takePicture call until JpegPictureCallback sets it back to true.
     */
    private boolean mIsSafeTakePicture = true;
    /**
     * Set when the dock detector reports 3 while focus has failed. doAction(1) then snaps without
     * focusing, and the JPEG callback restarts detection from the first phase.
     */
    private boolean mIsFocusFail = false;

    /**
     * Periodic focus trigger, posted with delays of 0, 1000, 1500 or 3000 ms and removed when the
     * mode no longer needs it. It focuses only in the first dock phase or in QR mode, and
     * autoFocus itself does nothing unless canTakePicture holds.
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
     * Runs for each accelerometer and magnetometer event after onResume registers this listener.
     * It shows the buttons that fit the current mode, then uses the pitch to rotate the controls
     * and decide whether dock frames may be analysed.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // These raw values stay in use only when no rotation matrix can be computed, that is
        // before both readings exist or when getRotationMatrix fails.
        float azimuth_angle = event.values[0];
        float pitch_angle = event.values[1];
        float roll_angle = event.values[2];
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }

        // getRotationMatrix returns false when the gravity reading cannot give a valid matrix; the
        // raw event values are then used instead.
        if (mGravity != null && mGeomagnetic != null) {
            float[] R = new float[9];
            float[] I = new float[9];
            if (SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) {
                final float[] orientation = new float[3];
                // getOrientation fills azimuth, pitch and roll in radians; only the pitch is used
                // below.
                SensorManager.getOrientation(R, orientation);
                azimuth_angle = orientation[0]; // orientation contains: azimuth, pitch and roll
                pitch_angle = orientation[1];
                roll_angle = orientation[2];
            }
        }

        // Screens for modes 0, 1, 3 and 5 follow the live dock and QR flags. QRCODE_MODE and mode
        // 4 keep a fixed button set.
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

        // Hides both flash buttons when the default flash mode from resources is missing from the
        // device's supported list, or when the list is null.
        if (!isSupported(getString(R.string.pref_camera_flashmode_default), mParameters
                .getSupportedFlashModes())) {
            mFlashBtn.setVisibility(View.GONE);
            mQRcodeLightBtn.setVisibility(View.GONE);
        }

        // A pitch between −0.6 and 0.6 rad (about ±34°) counts as lying flat. Flat outside dock
        // rotates the controls by 90 with mPicRotate 0. Flat in dock, or upright outside dock,
        // keeps 0 with mPicRotate 90. Only an upright device sets mCanDetectQRCode.
        if (mPictureMode == PICTURE_ORIENTATION || mIsDock) {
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

        // Called on every event so the side frame follows changes of mOrientation.
        updateSideIndicator();
    }

    /**
     * Records the shutter lag since onSnap's start time, then clears the focus state so the
     * indicator resets as the shot is taken.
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
     * Registered in startPreview. It only records the server-died error in the static flag.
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
     * Acquires the media provider client once and keeps it until onStop releases it;
     * initializeFirstTime and initializeSecondTime call this.
     */
    private void keepMediaProviderInstance() {
        if (mMediaProviderClient == null) {
            mMediaProviderClient =
                    getContentResolver().acquireContentProviderClient(MediaStore.AUTHORITY);
        }
    }

    /**
     * Returns the session result and closes the activity. aJudgeCode goes under JUDGE_CODE_ID.
     * With aHasCameraResult true, the bundle also carries the CameraResult, the camera mode, the
     * first recorded language and the current image path. The periodic focus task is removed
     * before finish so it cannot fire afterwards.
     */
    private void finishCamera(int aJudgeCode, boolean aHasCameraResult, CameraResult aCameraResult) {
        Log.i("CamDbg20201110", "finishCamera aHasCameraResult=" + aHasCameraResult);
        Bundle bundle = new Bundle();
        bundle.putInt("JUDGE_CODE_ID", aJudgeCode);
        if (aHasCameraResult) {
            bundle.putSerializable("CAMERA_RESULT", aCameraResult);
            bundle.putInt("result_camera_mode", mCameraMode);
            // Only the first recorded language is returned; with no recorded shots the key is
            // absent.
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

        if (mPeriodicEventHandler != null && doPeriodicTask != null)
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);

        finish();
    }




    /**
     * One-time setup once the preview surface exists: finds the control views, wires the language
     * and cancel buttons, and sets their visibility per camera mode. Both callers follow it with a
     * camera_mode message delayed by 1 s, which applies the mode layout after these views exist.
     */
    private void initializeFirstTime() {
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

        // Toggles the language popup on each press of the language bar. The popup exists only for
        // the modes that init builds it for, hence the null check.
        mLinearLayoutLanguage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mLinearLayoutLanguage.getVisibility() == View.VISIBLE) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (mLanguagePopWindow != null) {
                            if (!mLanguagePopWindow.isShowing()) {
                                // Popup height is the minimum item height times the item count.
                                // The y offset lifts it above the anchor by that height plus the
                                // anchor height and half the arrow height. For example, 5 items of
                                // 48 px, a 60 px anchor and a 20 px arrow give −310. If the list
                                // is taller than the display, the display height is used instead.
                                int height = (int) getResources().getDimension(R.dimen.camera_lang_item_minHeight) * mLanguagePopWindowListView.getCount();
                                int marginLift = (int) getResources().getDimension(R.dimen.camera_lang_window_margin_left);
                                int marginBottom = v.getHeight() + height + (int) getResources().getDimension(R.dimen.camera_lang_nav_up_height) / 2;

                                int DeviceHeight = getWindowManager().getDefaultDisplay().getHeight();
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
                // Returns false so the layout still handles the press itself.
                return false;
            }
        });

        // Modes 0 and 4 show the language picker. Mode 3 shows it only for an INSERT intent and
        // always shows the side frame. Mode 5 shows the picker and hides the side frame.
        if (mCameraMode == DOCK_MODE
                || mCameraMode == 4) {
            mTextViewLanguage.setText(getString(mDefaultLanguageName));
            mLinearLayoutLanguage.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.VISIBLE);

        } else if (mCameraMode == 3) {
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

        mPictureMode = PICTURE_ORIENTATION;

        if (mCancelButton != null) {
            // Cancel or Done. In dock mode, one front taken with its back pending is recognized at
            // once; otherwise the session ends with result type 2. Outside dock, one counted card
            // (unless continued via next card) is recognized and several finish as a batch; with
            // nothing counted the camera closes with code 2. Paths with pictures broadcast the
            // update action.
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mIsDock) {
                        if (mTakePictureCount == 1 && mCardSide == 2) {

                            // mIsRecognizing stops repeated taps from starting a second
                            // RecognizeCardTask; the task's onPostExecute clears it.
                            if (!mIsRecognizing) {
                                mIsRecognizing = true;
                                saveHasTokenPic();
                            }

                        } else {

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

                                // A back side was pending, so the front already captured for this
                                // card is stored as its own batch row before finishing.
                                if (mIsBackSide) {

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
                            finishCamera(2, false, null);
                        }
                    }
                }
            });
        }

        // Leaving QR mode through its own cancel button returns code 2 with no result.
        if (mCancelQRcodeButton != null) {
            mCancelQRcodeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mIsQRcode = false;
                    finishCamera(2, false, null);
                }
            });
        }

        // updateFocusIndicator returns early while the rectangle is null, so the rectangle is
        // looked up before the first indicator update.
        mFocusRectangle = (FocusRectangle) findViewById(R.id.focus_rectangle);
        updateFocusIndicator();
        initializeScreenBrightness();
        initializeFocusTone();

        mFirstTimeInitialized = true;

        // Runs ImageManager.ensureOSXCompatibleFolder once the main queue first goes idle, after
        // startup work is done.
        addIdleHandler();

    }

    /**
     * queueIdle returns false, so the handler is removed after its first run and the folder check
     * happens once.
     */
    private void addIdleHandler() {
        MessageQueue queue = Looper.myQueue();
        queue.addIdleHandler(new MessageQueue.IdleHandler() {

            @Override
            public boolean queueIdle() {
                // Ensure compatible folder names.
                ImageManager.ensureOSXCompatibleFolder();
                return false;
            }
        });
    }

    /**
     * Repeat setup after a pause. onPause released the tone generator and onStop released the
     * provider client, so both are acquired again.
     */
    private void initializeSecondTime() {
        initializeFocusTone();
        keepMediaProviderInstance();
    }


    /**
     * Acts on a dock detection result from QRCodeRecognizeTask. 1 starts a capture, 0 refreshes
     * the insert hint once text has been seen, 2 retries the default focus until ten attempts then
     * shows the warning, 3 records the detected position and ends the first phase, and −1 shows a
     * memory error. mIsRunning is cleared at the end so the next frame can be analysed.
     */
    private void doAction(int message) {
        TextView label;

        if (message == -1000) {

            JNISDK_ENHANCE.CreateCaptram();
        }
        // The skip button is visible only while the back of a duplex card is expected in dock
        // mode.
        mSkipBtn.setVisibility(View.GONE);
        if (mIsDock && mIsDuplex && mCardSide == 2) {
            mSkipBtn.setVisibility(View.VISIBLE);
        }

        if (message == 1) {

            label = mHintTextView;
            if (label != null)
                mHintTextView.setText(R.string.Tip_dock_hint_capture);

            // Detection pauses, and mIsAutoSnap makes the next AutoFocusCallback take the picture
            // whatever the focus result.
            mCanDetection = false;
            mIsCanTakeCardImage = true;
            mHasRecogText = false;
            mIsAutoSnap = true;
            mFocusState = FOCUS_NOT_STARTED;
            // After a reported focus failure, the snap happens at once without another focus
            // attempt.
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

            // Ten attempts is also the count at which PreviewCallback saves the temp preview image
            // that the warning dialog's report path uses.
            if (mNoQRCodeCount >= 10) {
                if (mIsFirst) {
                    CreateWarning1DLG();
                    mCanDetection = false;
                }
            } else {
                // A refocus is skipped while the focus state is FOCUSING.
                if (mFocusState != FOCUSING) {
                    focusOnDefault(mFirstFocusPoint.x, mFirstFocusPoint.y, mIsFirst);
                    mNoQRCodeCount++;
                }
            }
        } else if (message == 3) {

            if (mIsFirst) {
                // The detector's y is measured along the preview width, which lines up with the
                // surface height because ensureCameraDevice sets display orientation 90. For
                // example, surface height 1920, preview width 1280 and moveY 400 give 400 × 1.5 =
                // 600, which is saved as the focus y for later sessions.
                int moveY = JNISDK_ENHANCE.getQRPosy();
                if (moveY > 0) {
                    float ratio = (float) mSurfaceView.getHeight()
                            / mPreviewSize.width;
                    moveY = (int) (moveY * ratio);
                    mFirstFocusPoint.y = moveY;
                    mPreferences.edit().putInt("pref_camera_focus_position_key", mFirstFocusPoint.y).commit();
                }
            }

            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
            // Detection resumes here only when the last focus attempt failed.
            if (mFocusState == FOCUS_FAIL)
                mCanDetection = true;

            mIsFirst = false;
            mHasRecogText = true;

            // The mode pager stays hidden once any card has been counted, as in onResume.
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
        mIsRunning = false;
    }

    /**
     * Points the focus area at a surface position and picks the focus mode; the focus itself
     * starts later in autoFocus. With useAutoFocus it forces "auto" and saves it as the
     * preference. Otherwise it uses the saved mode (default "macro") if macro is supported, or
     * "auto" if only that is supported.
     */
    public void focusOnDefault(float x, float y, boolean useAutoFocus) {
        android.hardware.Camera.Parameters parameters;
        if (mCameraDevice == null) {
            return;
        }

        parameters = mCameraDevice.getParameters();

        if (parameters != null && parameters.getMaxNumFocusAreas() > 0) {
            // A single area at full 400-unit size with the maximum area weight of 1000.
            Rect focusArea = calculateTapArea(x, y, 1f);

            List<android.hardware.Camera.Area> focusAreas = new ArrayList<android.hardware.Camera.Area>();
            android.hardware.Camera.Area area = new android.hardware.Camera.Area(focusArea, 1000);
            focusAreas.add(area);
            parameters.setFocusAreas(focusAreas);

        }
        List<String> supportedFocusModes;

        if (useAutoFocus) {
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

        // setParameters throws RuntimeException for values the device rejects; the error is only
        // printed.
        try {
            mCameraDevice.setParameters(parameters);

        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a surface point to a square in the camera's −1000..1000 area coordinates. Surface y
     * becomes the area x and the mirrored surface x becomes the area y. Example on a 1080 × 1920
     * surface at (540, 960) with width 400: checkY 540, both centers 0, left clamp(−200, 0, 600) =
     * 0, top clamp(−200, −600, 0) = −200, giving (0, −200, 400, 200).
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        RectF rect;
        int width = Float.valueOf(400 * coefficient).intValue();

        if (mSurfaceView == null || mSurfaceView.getHeight() == 0 || mSurfaceView.getWidth() == 0) {
            // Before layout the surface has no size, so a fixed 200-wide rectangle is returned
            // instead.
            rect = new RectF(0, -100, 200, 100);
        } else {

            float checkY = mSurfaceView.getWidth() - x;

            // For camera orientation 270, the x mirroring is undone and the clamped left edge is
            // negated. For example, y 1440 on a 1920-high surface gives centerX 500, left 300,
            // then −300.
            if (getCorrectCameraOrientation() == 270) {
                x = mSurfaceView.getWidth() - checkY;
                if (x < 0) {
                    x = 0;
                }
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

        return new Rect(Math.round(rect.left), Math.round(rect.top),
                Math.round(rect.right), Math.round(rect.bottom));

    }
    /**
     * Bundle keys for onSaveInstanceState. onCreate reads the same strings as literals, so a
     * change here must be made there too.
     */
    private static final String TAKE_PICTURE_COUNT = "mTakePictureCount";
    private static final String TAKE_PICTURE_CARD_ID ="mCardModel.mID";
    /**
     * Non-cancelable dialog shown after ten failed dock detections. The positive button switches
     * dock mode to manual capture at the surface center. The negative button collects logs in the
     * background, passes them to sendLogFile with the temp preview image path, opens a mail
     * chooser if sending fails, and then ends the session much as the cancel button does.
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
                                // Offset 0 puts the default point at the surface center.
                                Point mDefaultFocusPoint = getDefaultFocusPoint(0);
                                focusOnDefault(mDefaultFocusPoint.x, mDefaultFocusPoint.y, false);
                                // mIsManually must be set before switchModeInterface(0), which
                                // then shows the shutter and keeps the preview callback and
                                // periodic focus off.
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
                            private ProgressDialog mProgressDialog;
                            private LogCollector mLogCollector = new LogCollector(Camera.this);

                            @Override
                            protected Boolean doInBackground(Void... params) {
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
                                content += "SERVER URL:" + url.replace("WorldCardTeam", "")
                                        + "\n";
                                content += "PUBLIC SERVER URL:" + urlPublic + "\n";
                                content += "API Version:" + AppPreferenceManager.getInstance().getServerVersion(Camera.this) + "\n";

                                String preface = "Preface\n" + "Preface line 2";
                                // Log file name built from the current date and time, on external storage.
                                dateTime = dateTime.replace(" ", "_").replace(":", "").replace("-", "");
                                String LogFilePath = Environment.getExternalStorageDirectory().toString() + File.separator +
                                        dateTime + ".txt";

                                try {
                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Same temp file that PreviewCallback writes after ten failed
                                // first-phase dock detections.
                                String screenshotPath = FileManager.TEMP_PATH + "QRCode.jpg";
                                boolean sendSuccess = mLogCollector.sendLogFile(receiverStr, subjectStr, content, preface, LogFilePath, screenshotPath);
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

                                // Ends the session like the cancel button: dock returns type 2;
                                // otherwise one counted card is recognized and several finish as a
                                // batch, without the mIsNextCard check.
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

    /**
     * Shown when dock mode is entered while getIsBuyPhoneKit is false. Confirming records the
     * purchase and shows tips. Closing falls back to the capture layout, moves the pager to page 1
     * and sends camera_mode.
     */
    private void showPhoneKitDLG() {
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
                        switchModeInterface(1);
                        mIsQRRecog = false;
                        mIsRunning = false;
                        // On phones page 1 is capture, and camera_mode reads back the stored mode
                        // 1 as layout 1.
                        mViewPager.setCurrentItem(1, true);
                        AppPreferenceManager.setCameraMode(Camera.this, 1);
                        Message message = new Message();
                        message.what = R.id.camera_mode;
                        mCameraHandler.sendMessage(message);
                    }
                    }).show();
    }

    /**
     * Formats the capture time with the pattern from the image_file_name_format resource, giving
     * the media-store title.
     */
    private String createName(long dateTaken) {
        SimpleDateFormat mFormat = new SimpleDateFormat(getString(R.string.image_file_name_format));
        return mFormat.format(new Date(dateTaken));
    }

    /**
     * Only the shot count and the card id survive recreation; all other capture state starts fresh
     * in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TAKE_PICTURE_COUNT,mTakePictureCount);
        outState.putString(TAKE_PICTURE_CARD_ID,mCardModel.mID);

    }

    /**
     * Builds the screen, decides the camera mode from the intent, opens the camera and starts the
     * preview synchronously, and installs the two static handlers. If the camera cannot be opened
     * or the preview fails, it shows a toast and finishes before the handlers and sensors are set
     * up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance keeps its card id and count; a new instance gets a fresh id from
        // createUniqueID(18).
        if (savedInstanceState != null) {
            mTakePictureCount = savedInstanceState.getInt("mTakePictureCount");
            mCardModel.mID = savedInstanceState.getString("mCardModel.mID");
        } else {
            mCardModel.mID = CardModelManager.createUniqueID(18);
        }

        mIsDuplex = AppPreferenceManager.getCardSideValue(getApplicationContext());
        // Manual capture is the default unless the phone-kit mode preference is on.
        mIsManually = AppPreferenceManager.getPhonekitModeValue(this) ? false : true;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.camera);

        ViewGroup vg = findViewById(R.id.camera);
        // The control layout is inflated into the camera container, so the preview and the
        // controls share one view tree.
        getLayoutInflater().inflate(R.layout.camera_control, vg);

        mDockImageProcessOrder = new ArrayList<>();
        mCardLanguageOrder = new ArrayList<>();
        mImageRotateAngle = new ArrayList<>();

        mDrawOne = (ImageView) this.findViewById(R.id.iv_focus_white);
        mDrawTwo = (ImageView) this.findViewById(R.id.iv_focus_red);
        mDrawThree = (ImageView) this.findViewById(R.id.iv_focus_green);

        mFrame = findViewById(R.id.frame);
        mFrame.setOnTouchListener(new MyTouchListener());

        mHintLinearLayout = this.findViewById(R.id.ll_dock_status);
        mHintTextView = this.findViewById(R.id.tv_dock_status);
        mSkipBtn = this.findViewById(R.id.skip_button);

        // Preview control buttons.
        mFlashBtn = this.findViewById(R.id.iv_flash);
        mLightBtn = this.findViewById(R.id.iv_light);
        mCutBtn = this.findViewById(R.id.iv_cut);
        mInfoBtn = this.findViewById(R.id.iv_info);
        mDuplexBtn = this.findViewById(R.id.iv_duplex);
        mQRcodeLightBtn = this.findViewById(R.id.iv_qrcode_light);

        // An INSERT intent always runs mode 3, with front and back names built from the new card
        // id and mCardName[2] set to "1".
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase(Intent.ACTION_INSERT)) {
            // Open and import card.
            ArrayList<Byte> recognitionLanguages = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(Camera.this);

            mCameraMode = 3;

            FileManager.createDirs(getApplicationContext());
            mStorePath = FileManager.IMAGES_PATH;

            // Save Front & BackSide name & ID.
            if (mCardName == null) {
                mCardName = new String[4];
            }

            mCardName[0] = mCardModel.mID + "Front.jpg";
            mCardName[1] = mCardModel.mID + "Back.jpg";
            mCardName[2] = "1";
            mCardName[3] = mCardModel.mID;

            initView();

            mLanguage = CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(recognitionLanguages);
            mLanguageOrder = recognitionLanguages;
            mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
            mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);

            if (mViewPager != null) {
                mViewPager.setVisibility(View.INVISIBLE);
            }
        } else {
            // Other launches take the mode, store path, names and side from the CAMERA_PREF extra;
            // without it mCameraMode stays 0.
            CameraPref cameraPref = (CameraPref) getIntent().getSerializableExtra("CAMERA_PREF");

            if (cameraPref != null) {
                mCameraMode = cameraPref.mType;
                mStorePath = cameraPref.mStorePath;
                mCardName = cameraPref.mImageName;
                mIsBackSide = cameraPref.mIsBackSide;
            }

            switch (mCameraMode) {
                case 0:
                case 4:
                    // Modes 0 and 4 read the shot count from the passed name array before
                    // replacing it with names for the new card id.
                    mTripleImageCount = Integer.valueOf(mCardName[2]);

                    // Save Front & Back Side name & ID.
                    mCardName = new String[4];

                    mCardName[0] = mCardModel.mID + "Front.jpg";
                    mCardName[1] = mCardModel.mID + "Back.jpg";
                    mCardName[3] = mCardModel.mID;

                    initView();

                    mLanguage = cameraPref.mLanguage;
                    mLanguageOrder = cameraPref.mLanguageOrder;
                    mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
                    mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
                    break;
                case 5:
                    // Save Front & Back Side name & ID.
                    mCardName = new String[4];

                    mCardName[0] = mCardModel.mID + "Front.jpg";
                    mCardName[1] = mCardModel.mID + "Back.jpg";
                    mCardName[3] = mCardModel.mID;

                    initView();

                    mLanguage = cameraPref.mLanguage;
                    mLanguageOrder = cameraPref.mLanguageOrder;
                    mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
                    mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
                    break;
                default:
                    break;
            }
        }

        // init reads mLanguage and mCameraMode, so it must run after the mode-specific setup
        // above.
        init();

        mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview);
        // Preferences must exist before the camera id is read and before the handlers and
        // startPreview use the saved focus mode.
        mPreferences = new ComboPreferences(this);
        CameraSettings.upgradeGlobalPreferences(mPreferences.getGlobal());

        // Read the preferred camera first to initialize.
        mCameraID = CameraSettings.readPreferredCameraId(mPreferences);

        // Read the local preferences for the chosen camera id.
        mPreferences.setLocalId(this, mCameraID);
        CameraSettings.upgradeLocalPreferences(mPreferences.getLocal());

        // Set infoBtn default setting.
        if (mInfoBtn != null) {
            // This reader defaults to "auto", while the info button and the focus callbacks
            // default the same key to "macro".
            mFocusMode = mPreferences.getString("pref_camera_focusmode_key", "auto");

            if ("macro".equals(mFocusMode)) {
                mInfoBtn.setImageResource(R.drawable.selector_camera_focus_macro);
            } else {
                mInfoBtn.setImageResource(R.drawable.selector_camera_focus_auto);
            }
        }

        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this, R.style.transparentDialog);
            mLoadingDialog.setCancelable(false);
        }

        if (mIsTakePicture) {
            mIsTakePicture = false;
        }

        // The front file is the first target; change_save_image_name and onActivityResult switch
        // to the back file or a new card later.
        mCurrentImageName = mStorePath + mCardName[0];

        // Runs mode and focus messages on the main thread. The mode branches turn the requested
        // page into a layout number for switchModeInterface, which differs between phones and
        // tablets.
        mCameraHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.focus_finish) {
                    mFocusState = FOCUS_NOT_STARTED;
                    mFocusRectangle.clearFocusPoint();
                } else if (msg.what == R.id.change_focus_mode) {
                    clearFocusState();
                    doFocus(true);
                } else if (msg.what == R.id.qrcode_mode) {
                    // Tablets always use layout 2. Phones in mode 0 use the stored mode; for
                    // example, stored 2 gives layout 2.
                    int realMode = 2;

                    if (mCameraMode == 0) {
                        int cameraMode = AppPreferenceManager.getCameraMode(Camera.this);

                        if (!VersionManager.isTablet(Camera.this)) {
                            realMode = cameraMode;
                        }
                    }

                    switchModeInterface(realMode);
                } else if (msg.what == R.id.camera_mode) {
                    // Mode changes wait for a running preview, because switchModeCameraSetting
                    // drives focus and frame capture.
                    if (!mPreviewing) {
                        return;
                    }

                    // To close QRcode related.
                    closeQRcodeLight();

                    // Tablets have no base page, so a stored 1 (the QR page there) maps to layout
                    // 2 and anything else to 1. Phones use the stored mode directly; for example,
                    // stored 0 gives dock layout 0.
                    int realMode = 1;

                    if (mCameraMode == 0) {
                        int cameraMode = AppPreferenceManager.getCameraMode(Camera.this);

                        if (VersionManager.isTablet(Camera.this)) {
                            if (cameraMode == 1) {
                                realMode = 2;
                            }
                        } else {
                            realMode = cameraMode;
                        }
                    }

                    switchModeInterface(realMode);

                    // Initial QRcode detect timer and flag.
                    if (!mIsQRcode && !mIsDock) {
                        // Trigger QRcode detecting timer, after 1.5 second.
                        mPeriodicEventHandler.postDelayed(doPeriodicTask, 1500L);
                    }
                } else if (msg.what == R.id.dock_mode) {
                    int realMode = 0;

                    if (mCameraMode == 0) {
                        realMode = AppPreferenceManager.getCameraMode(Camera.this);
                    }

                    switchModeInterface(realMode);
                    // Change preview button orientation.
                    setAllBtnRotate(0);
                    setOrientationIndicator(0);
                }

                super.handleMessage(msg);
            }
        };

        /* For camera device control. */
        Thread startPreviewThread = new Thread(new Runnable() {
            // Runs startPreview on a worker thread that onCreate joins at once, so the call is
            // effectively synchronous. A hardware failure is reported through mStartPreviewFail,
            // except on eng builds, where it is rethrown.
            public void run() {
                try {
                    mStartPreviewFail = false;
                    startPreview();
                } catch (CameraHardwareException e) {
                    if ("eng".equals(Build.TYPE)) {
                        throw new RuntimeException(e);
                    }

                    mStartPreviewFail = true;
                }
            }
        });

        // The device must be open before the preview thread uses mCameraDevice.
        if (!ensureCameraDevice()) {
            Toast.makeText(this, R.string.Tip_failed_to_open_camera, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        startPreviewThread.start();
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        // SURFACE_TYPE_PUSH_BUFFERS is needed for camera preview on old API levels and is ignored
        // on newer ones.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        try {
            startPreviewThread.join();

            if (mStartPreviewFail) {
                showCameraErrorAndFinish();
                return;
            }
        } catch (InterruptedException ex) {
        }

        // Sequences the post-capture steps: camera_save_pic_dialog runs jump; both processing
        // outcomes lead to go_to_view_pager; that step opens ImagePreview or finishes, depending
        // on the mode; change_save_image_name moves the target file between the front and back
        // names.
        mAddPageFinishHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.i("CameraLog", "msg.what=" + msg.what);

                if (msg.what == R.id.camera_save_pic_dialog) {
                    Log.i("CameraLog", "camera_save_pic_dialog");
                    jump();
                } else if (msg.what == R.id.image_processing_finish) {
                    Log.i("CameraLog", "image_processing_finish");

                    // Success and failure of image processing continue to the same step, so a
                    // failed edit still reaches ImagePreview or the result.
                    android.os.Message message = new android.os.Message();
                    message.what = R.id.go_to_view_pager;
                    Camera.mAddPageFinishHandler.sendMessage(message);
                } else if (msg.what == R.id.image_processing_fail) {
                    Log.i("CameraLog", "image_processing_fail");

                    android.os.Message message = new android.os.Message();
                    message.what = R.id.go_to_view_pager;
                    Camera.mAddPageFinishHandler.sendMessage(message);
                } else if (msg.what == R.id.go_to_view_pager) {
                    Log.i("CameraLog", "go_to_view_pager");
                    Log.i("CameraLog", "mCameraMode=" + mCameraMode);

                    // Mode 0 opens ImagePreview only from the capture page (page 1, or page 0 on
                    // tablets). Modes 4, 5 and mode 3 with INSERT always open it, with different
                    // INTENT, SECRETARY and MYCARD flags. CAMERA_MODE, QRCODE_MODE and mode 3
                    // without INSERT finish directly.
                    if (mCameraMode == DOCK_MODE) {
                        if (mViewPager != null) {
                            int launchFragment = mViewPager.getCurrentItem();

                            // On tablets the first page is treated as the second one.
                            if (VersionManager.isTablet(Camera.this) && launchFragment == 0) {
                                launchFragment = 1;
                            }

                            if (launchFragment == 1) {
                                mPictureMode = PICTURE_ORIENTATION;

                                Bundle bundle = new Bundle();
                                bundle.putString("STORE_PATH", mStorePath);
                                bundle.putString("IMAGE_NAME", mCurrentImageName);
                                bundle.putString("CARD_ID", mCardName[3]);
                                bundle.putByte("CARD_LANGUAGE", mDefaultLanguage);
                                bundle.putInt("IMAGE_PROCESS_SETTING", mImageProcessSetting);
                                bundle.putInt("COUNT", mTakePictureCount);
                                bundle.putBoolean("BACKSIDE", mIsBackSide);
                                bundle.putBoolean("INTENT", false);
                                bundle.putBoolean("SECRETARY", false);
                                bundle.putBoolean("MYCARD", false);

                                // The front setting is saved here because mImageProcessSetting may
                                // change before the back is captured.
                                mFrontImageProcessSetting = mImageProcessSetting;

                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                intent.setClass(Camera.this, ImagePreview.class);
                                // Request code 2004 is the one onActivityResult matches.
                                startActivityForResult(intent, 2004);
                            }
                        }
                    } else if (mCameraMode == 4) {
                        if (mViewPager != null) {
                            mPictureMode = PICTURE_ORIENTATION;

                            Bundle bundle = new Bundle();
                            bundle.putString("STORE_PATH", mStorePath);
                            bundle.putString("IMAGE_NAME", mCurrentImageName);
                            bundle.putString("CARD_ID", mCardName[3]);
                            bundle.putByte("CARD_LANGUAGE", mDefaultLanguage);
                            bundle.putInt("IMAGE_PROCESS_SETTING", mImageProcessSetting);
                            bundle.putInt("COUNT", mTakePictureCount);
                            bundle.putBoolean("BACKSIDE", mIsBackSide);
                            bundle.putBoolean("INTENT", false);
                            bundle.putBoolean("SECRETARY", true);
                            bundle.putBoolean("MYCARD", false);

                            // Save the front side setting.
                            mFrontImageProcessSetting = mImageProcessSetting;

                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            intent.setClass(Camera.this, ImagePreview.class);
                            startActivityForResult(intent, 2004);
                        }
                    } else if (mCameraMode == CAMERA_MODE) {
                        // Enter Detail Display directly.
                        mPictureMode = PICTURE_ORIENTATION;

                        if (mLoadingDialog != null) {
                            if (mLoadingDialog.isShowing() && !Camera.this.isDestroyed()) {
                                try {
                                    mLoadingDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        mCameraResult = new CameraResult(0, 2);

                        finishCamera(0, true, mCameraResult);
                    } else if (mCameraMode == QRCODE_MODE) {
                        mPictureMode = PICTURE_ORIENTATION;

                        mCameraResult = new CameraResult(0, 2);
                        finishCamera(0, true, mCameraResult);
                    } else if (mCameraMode == 3) {
                        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase(Intent.ACTION_INSERT)) {
                            if (mLoadingDialog != null) {
                                if (mLoadingDialog.isShowing() && !Camera.this.isDestroyed()) {
                                    try {
                                        mLoadingDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            Bundle bundle = new Bundle();
                            bundle.putString("STORE_PATH", mStorePath);
                            bundle.putString("IMAGE_NAME", mCurrentImageName);
                            bundle.putString("CARD_ID", mCardName[3]);
                            bundle.putByte("CARD_LANGUAGE", mDefaultLanguage);
                            bundle.putInt("IMAGE_PROCESS_SETTING", mImageProcessSetting);
                            bundle.putInt("COUNT", mTakePictureCount);
                            bundle.putBoolean("BACKSIDE", mIsBackSide);
                            bundle.putBoolean("INTENT", true);
                            bundle.putBoolean("SECRETARY", false);
                            bundle.putBoolean("MYCARD", false);

                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            intent.setClass(Camera.this, ImagePreview.class);
                            startActivityForResult(intent, 2004);
                        } else {
                            mPictureMode = PICTURE_ORIENTATION;
                            if (mLoadingDialog != null) {
                                if (mLoadingDialog.isShowing() && !Camera.this.isDestroyed()) {
                                    try {
                                        mLoadingDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Enter Detail Display directly.
                            mCameraResult = new CameraResult(0, 2);

                            finishCamera(0, true, mCameraResult);
                        }
                    } else if (mCameraMode == 5) {
                        Bundle bundle = new Bundle();
                        bundle.putString("STORE_PATH", mStorePath);
                        bundle.putString("IMAGE_NAME", mCurrentImageName);
                        bundle.putString("CARD_ID", mCardName[3]);
                        bundle.putByte("CARD_LANGUAGE", mDefaultLanguage);
                        bundle.putInt("IMAGE_PROCESS_SETTING", mImageProcessSetting);
                        bundle.putInt("COUNT", mTakePictureCount);
                        bundle.putBoolean("BACKSIDE", mIsBackSide);
                        bundle.putBoolean("INTENT", true);
                        bundle.putBoolean("SECRETARY", false);
                        bundle.putBoolean("MYCARD", true);

                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(Camera.this, ImagePreview.class);
                        startActivityForResult(intent, 2004);
                    }
                } else if (msg.what == R.id.change_save_image_name) {
                    Log.i("CameraLog", "change_save_image_name");

                    // A switch to the front name also advances mTripleImageCount; a switch to the
                    // back does not.
                    switch (mCardSide) {
                        case 1:
                            mTripleImageCount++;
                            mCurrentImageName = mStorePath + mCardName[0];
                            break;
                        case 2:
                            mCurrentImageName = mStorePath + mCardName[1];
                            break;
                        default:
                            break;
                    }
                }
                super.handleMessage(msg);
            }
        };

        // Initial button set per mode; switchModeInterface refines it once a layout is applied.
        switch (mCameraMode) {
            case 2:
                mFlashBtn.setVisibility(View.VISIBLE);
                mLightBtn.setVisibility(View.GONE);
                mCutBtn.setVisibility(View.GONE);
                mDuplexBtn.setVisibility(View.GONE);
                mQRcodeLightBtn.setVisibility(View.GONE);
                break;
            case 4:
                mFlashBtn.setVisibility(View.VISIBLE);
                mLightBtn.setVisibility(View.VISIBLE);
                mCutBtn.setVisibility(View.VISIBLE);
                mDuplexBtn.setVisibility(View.GONE);
                mQRcodeLightBtn.setVisibility(View.GONE);
                break;
            case 0:
            case 1:
            case 3:
            case 5:
                mFlashBtn.setVisibility(View.VISIBLE);
                mLightBtn.setVisibility(View.VISIBLE);
                mCutBtn.setVisibility(View.VISIBLE);
                mDuplexBtn.setVisibility(View.GONE);
                mQRcodeLightBtn.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // Every flow starts in picture mode PICTURE_ORIENTATION.
        mPictureMode = PICTURE_ORIENTATION;

        // Orientation sensors.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The listener is registered in onResume and removed in onPause.
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // mParameters was read from the device while startPreview set the camera parameters above.
        if (!isSupported(getString(R.string.pref_camera_flashmode_default), mParameters.getSupportedFlashModes())) {
            mFlashBtn.setVisibility(View.GONE);
            mQRcodeLightBtn.setVisibility(View.GONE);
        }

        // Find all support focus mode.
        boolean auto = false;
        boolean macro = false;

        // The info button toggles between auto and macro focus, so it is shown only when the
        // device supports both.
        for (String focusMode : mParameters.getSupportedFocusModes()) {
            if (focusMode.equals("auto")) {
                auto = true;
            } else if (focusMode.equals("macro")) {
                macro = true;
            }
        }

        if (!auto || !macro) {
            mInfoBtn.setVisibility(View.GONE);
        } else {
            mInfoBtn.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Applies layout 0 (dock), 1 (capture) or 2 (QR code). It sets mIsDock and mIsQRcode and shows
	 * the matching buttons and hints. Then it resets the side to front, clears focus and calls
	 * switchModeCameraSetting to start or stop frame analysis. Other values skip the layout part
	 * but still run these reset steps.
	 */
	private void switchModeInterface(int aCameraMode) {
		boolean isSupportedAutoFocus = false;
		boolean isSupportedMacro = false;
		List<String> mSupportedFocusList = mParameters.getSupportedFocusModes();
		for (String focusMode : mSupportedFocusList) {
			if (focusMode.equals(Parameters.FOCUS_MODE_AUTO)) {
				isSupportedAutoFocus = true;
			} else if (focusMode.equals(Parameters.FOCUS_MODE_MACRO)) {
				isSupportedMacro = true;
			}
		}
		// mIsShowDialog prevents a second phone-kit dialog while one is open.
		if (aCameraMode == 0 && !AppPreferenceManager.getIsBuyPhoneKit(this) && !mIsShowDialog) {
			showPhoneKitDLG();
		}
		switch(aCameraMode){
			case 0:
				mIsDock = true;     //Set Dock mode
				mIsQRcode = false;
				mPictureMode = PICTURE_PORTRAIT;
				mShutterButton.setOnShutterButtonListener(this);
				mCancelButton.setVisibility(View.VISIBLE);
				mLinearLayoutLanguage.setVisibility(View.VISIBLE);
				mCancelQRcodeButton.setVisibility(View.GONE);
				//Set flash, music settings, photo button visible
				mFlashBtn.setVisibility(View.VISIBLE);
				mLightBtn.setVisibility(View.VISIBLE);
				mCutBtn.setVisibility(View.VISIBLE);
				if(!isSupportedAutoFocus || !isSupportedMacro) {
					mInfoBtn.setVisibility(View.GONE);
				}
				mDuplexBtn.setVisibility(View.VISIBLE);
				//Set QRCode Light button
				mQRcodeLightBtn.setVisibility(View.GONE);
				//Set text
				mHintTextView.setVisibility(View.VISIBLE);
				mHintLinearLayout.setVisibility(View.VISIBLE);
				mPicCountLinearLayout.setVisibility(View.VISIBLE);
				// With no cards counted the button cancels; otherwise it shows Done.
				if (mTakePictureCount == 0) {
					mPicCountLinearLayout.setVisibility(View.GONE);
					mPicCountTextView.setVisibility(View.GONE);
					mCancelButton.setImageResource(R.drawable.selector_camera_control_cancel);
				} else {
					mPicCountLinearLayout.setVisibility(View.VISIBLE);
					mPicCountTextView.setVisibility(View.VISIBLE);
					mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
				}
				boolean captramCreate = false;
				// If the native detector cannot be created, the session ends with code 3 before
				// any further setup.
				captramCreate = JNISDK_ENHANCE.CreateCaptram();
				if (captramCreate == false) {
					finishCamera(3, false, null);
					return;
				}

				// Automatic detection hides the shutter. Manual dock mode shows it, with the
				// insert hint for the expected side.
				if (!mIsManually) {
					//Hide shutter button while detecting automatically
					mShutterButton.setVisibility(View.INVISIBLE);
					mHintTextView.setText(R.string.Tip_dock_hint_detection);
				} else {
					mShutterButton.setVisibility(View.VISIBLE);
					if (!mIsDuplex)
						mHintTextView.setText(R.string.Tip_dock_hint_insert);
					else {
						if (mCardSide == 2)
							mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
						else if (mCardSide == 1)
							mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
					}
				}
				updateSideIndicator();
				break;
			case 1:
				mIsDock = false;    //Set to non-Dock mode
				mIsQRcode = false;
				mPictureMode = PICTURE_ORIENTATION;
				//Set camera event Listener
				mShutterButton.setOnShutterButtonListener(this);
				//Set flash, music settings, photo button visible
				mShutterButton.setVisibility(View.VISIBLE);
				mCancelButton.setVisibility(View.VISIBLE);
				mLinearLayoutLanguage.setVisibility(View.VISIBLE);
				mCancelQRcodeButton.setVisibility(View.GONE);
				mFlashBtn.setVisibility(View.VISIBLE);
				mLightBtn.setVisibility(View.VISIBLE);
				mCutBtn.setVisibility(View.VISIBLE);
				if(!isSupportedAutoFocus || !isSupportedMacro) {
					mInfoBtn.setVisibility(View.GONE);
				}
				mDuplexBtn.setVisibility(View.GONE);
				//Set QRCode Light button
				mQRcodeLightBtn.setVisibility(View.GONE);
				//Set text
				mHintTextView.setVisibility(View.GONE);
				mHintLinearLayout.setVisibility(View.GONE);
				mPicCountLinearLayout.setVisibility(View.GONE);
				if (mTakePictureCount == 0) {
					mPicCountTextView.setVisibility(View.GONE);
					mCancelButton.setImageResource(R.drawable.selector_camera_control_cancel);
				} else {
					mPicCountLinearLayout.setVisibility(View.VISIBLE);
					mPicCountTextView.setVisibility(View.VISIBLE);
					mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
				}
				// The capture layout has no periodic focus.
				mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
				updateSideIndicator();
				break;
			case 2:
				mIsDock = false;    //Set to non-Dock mode
				mIsQRcode = true;
				mPictureMode = PICTURE_ORIENTATION;
				//Set flash, music settings, photo button Gone
				mShutterButton.setVisibility(View.GONE);
				mCancelButton.setVisibility(View.GONE);
				mLinearLayoutLanguage.setVisibility(View.GONE);
				mCancelQRcodeButton.setVisibility(View.VISIBLE);
				mFlashBtn.setVisibility(View.GONE);
				mLightBtn.setVisibility(View.GONE);
				mCutBtn.setVisibility(View.GONE);
				if(!isSupportedAutoFocus || !isSupportedMacro) {
					mInfoBtn.setVisibility(View.GONE);
				}
				mDuplexBtn.setVisibility(View.GONE);
				//Set QRCode Light button
				mQRcodeLightBtn.setVisibility(View.VISIBLE);
				//Set text
				mHintTextView.setVisibility(View.GONE);
				mHintLinearLayout.setVisibility(View.GONE);
				mPicCountLinearLayout.setVisibility(View.GONE);
				//Set focus frame invisible
				mSideRectangle.setVisibility(View.GONE);
				break;
		}
		// Every mode switch starts again from the front side.
		mCardSide = 1;
		clearFocusState();
		switchModeCameraSetting();
		// Load flash modes
		if(aCameraMode == 2){
			// The QR layout restores its own torch preference, which is separate from the capture
			// flash setting.
			mHasQRcodeFlash = AppPreferenceManager.getQRCodeCameraFlashValue(this);
			if(mHasQRcodeFlash) {
				setFlashMode(Parameters.FLASH_MODE_TORCH);
				mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_on);
			} else {
				setFlashMode(Parameters.FLASH_MODE_OFF);
				mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
			}
		}
		// Flash buttons are hidden after the layout when the device lacks the default flash mode.
		List<String> FlashModes = mParameters.getSupportedFlashModes();
		if(!isSupported(getString(R.string.pref_camera_flashmode_default),FlashModes)){
			mFlashBtn.setVisibility(View.GONE);
			mQRcodeLightBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the mode pager. Phones have three pages (base, capture, QR code) and tablets two
	 * (capture, QR code), so the same page number means different modes on each. The stored camera
	 * mode selects the first page. For mode 4 the pager is only hidden, with no adapter or
	 * listeners.
	 */
	private void initView() {
		mPagerTitleStrip = (PagerTitleStrip) findViewById(R.id.viewpager_title);
		mPagerTitleStrip.setGravity(Gravity.CENTER);
		mPagerTitleStrip.setVisibility(View.VISIBLE);
		mPagerTitleStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

		mTitleList = new ArrayList<String>();
		if (!VersionManager.isTablet(this)) {
			mTitleList.add(getResources().getString(R.string.Com_camera_mode_base));
		}
		mTitleList.add(getResources().getString(R.string.Com_camera_mode_capture));
		mTitleList.add(getResources().getString(R.string.Com_camera_mode_qrcode));
		int cameraMode = AppPreferenceManager.getCameraMode(Camera.this);
		if (mCameraMode != 4) {
			mViewPager = (ViewPager) findViewById(R.id.viewpager);
			mViewPager.setAdapter(new GuidePageAdapter(mTitleList));
			mViewPager.setCurrentItem(cameraMode);
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				// Each page change stores the page as the camera mode and posts the matching
				// message. On tablets, page 0 posts camera_mode, which maps stored 0 to layout 1.
				@Override
				public void onPageSelected(int arg0) {
					if (VersionManager.isTablet(Camera.this)) {
						Message message = new Message();
						switch (arg0) {
							case 0:
								mViewPager.setCurrentItem(0, true);
								AppPreferenceManager.setCameraMode(Camera.this, 0);
								message.what = R.id.camera_mode;
								mCameraHandler.sendMessage(message);
								break;

							case 1:
								mIsQRRecog = false;
								mIsRunning = false;
								mViewPager.setCurrentItem(1, true);
								AppPreferenceManager.setCameraMode(Camera.this, 1);
								message.what = R.id.qrcode_mode;
								mCameraHandler.sendMessage(message);
								break;
						}
						showTips(false);
					} else {
						Message message = new Message();
						switch (arg0) {
							case 0:
								mViewPager.setCurrentItem(0, true);
								AppPreferenceManager.setCameraMode(Camera.this, 0);
								message.what = R.id.dock_mode;
								mCameraHandler.sendMessage(message);
								break;

							case 1:
								mViewPager.setCurrentItem(1, true);
								AppPreferenceManager.setCameraMode(Camera.this, 1);
								message.what = R.id.camera_mode;
								mCameraHandler.sendMessage(message);
								break;

							case 2:
								mIsQRRecog = false;
								mIsRunning = false;
								mViewPager.setCurrentItem(2, true);
								AppPreferenceManager.setCameraMode(Camera.this, 2);
								message.what = R.id.qrcode_mode;
								mCameraHandler.sendMessage(message);
								break;
						}
						showTips(false);
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
					return;
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
					return;
				}
			});

			mViewPager.setOnTouchListener(
					new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// A touch that moves less than 10 px counts as a tap. A tap in the
							// left third goes one page back; a tap in the right third goes one
							// page forward. For example, width 1080 gives thirds at 360 and 720,
							// so a tap at x 800 on phone page 1 moves to page 2 (QR).
							switch (event.getAction() & MotionEvent.ACTION_MASK) {
								case MotionEvent.ACTION_DOWN:
									mDownX = event.getX();
									mMoveX = 0;
									mIsMove = false;
									break;

								case MotionEvent.ACTION_MOVE:
									// While the finger moves, the parent may not take over the
									// gesture; UP releases this again.
									mViewPager.requestDisallowInterceptTouchEvent(true);
									mMoveX = event.getX();
									mIsMove = true;
									break;

								//Leave
								case MotionEvent.ACTION_UP:
									mTotalOffset = mDownX - mMoveX;
									// the bottom slides to the left, the x change amount
									if (mMoveX > 0 && Math.abs(mTotalOffset) < 10) {
										mIsMove = false;
									}
									if (!mIsMove) {
										// A tap on the left or right third of the pager switches the page
										mTotalOffset = mDownX;
										int page;
										int width = mViewPager.getWidth();
										int position = mViewPager.getWidth() / 3;

										if (mTotalOffset > 0 && mTotalOffset < position) {
											page = 1;
										} else if (mTotalOffset > position * 2 && mTotalOffset < width) {
											page = -1;
										} else {
											page = 0;
										}

										if (page == 1) {
											if (VersionManager.isTablet(Camera.this)) {
												Message message = new Message();
												switch (mViewPager.getCurrentItem()) {
													case 1:
														mIsQRRecog = false;
														mIsRunning = false;
														mViewPager.setCurrentItem(0, true);
														AppPreferenceManager.setCameraMode(Camera.this, 0);
														message.what = R.id.camera_mode;
														mCameraHandler.sendMessage(message);
														break;
												}
											} else {
												Message message = new Message();
												switch (mViewPager.getCurrentItem()) {
													case 1:
														mViewPager.setCurrentItem(0, true);
														AppPreferenceManager.setCameraMode(Camera.this, 0);
														message.what = R.id.dock_mode;
														mCameraHandler.sendMessage(message);
														break;

													case 2:
														mIsQRRecog = false;
														mIsRunning = false;
														mViewPager.setCurrentItem(1, true);
														AppPreferenceManager.setCameraMode(Camera.this, 1);
														message.what = R.id.camera_mode;
														mCameraHandler.sendMessage(message);
														break;
												}
											}
										} else if (page == -1) {
											if (VersionManager.isTablet(Camera.this)) {
												Message message = new Message();
												switch (mViewPager.getCurrentItem()) {
													case 0:
														mViewPager.setCurrentItem(1, true);
														AppPreferenceManager.setCameraMode(Camera.this, 1);
														message.what = R.id.qrcode_mode;
														mCameraHandler.sendMessage(message);
														break;
												}
											} else {
												Message message = new Message();
												switch (mViewPager.getCurrentItem()) {
													case 0:
														mViewPager.setCurrentItem(1, true);
														AppPreferenceManager.setCameraMode(Camera.this, 1);
														message.what = R.id.camera_mode;
														mCameraHandler.sendMessage(message);
														break;

													case 1:
														mViewPager.setCurrentItem(2, true);
														AppPreferenceManager.setCameraMode(Camera.this, 2);
														message.what = R.id.qrcode_mode;
														mCameraHandler.sendMessage(message);
														break;
												}
											}
										}
									}
									mViewPager.requestDisallowInterceptTouchEvent(false);
									break;
							}
							// Returning false lets the pager still handle swipes itself.
							return false;
						}
					});
		} else {
			mViewPager = (ViewPager) findViewById(R.id.viewpager);
			mViewPager.setVisibility(View.INVISIBLE);
		}
	}
	
	// Set flash mode if supported
	private void setFlashMode(String s){
		// Writes the whole cached mParameters to the device, so any other change pending in it is
		// applied too. When the mode is unsupported and the device reports no current flash mode,
		// the flash button is hidden.
		if(isSupported(s, mParameters.getSupportedFlashModes())){
			mParameters.setFlashMode(s);
		} else {
			if(mParameters.getFlashMode() == null){
				mFlashBtn.setVisibility(View.GONE);
			}
		}
		if(mCameraDevice != null && mParameters != null){
			mCameraDevice.setParameters(mParameters);
		}
	}

    private void init() {
        // The language popup is built only for camera modes 5, 4 and DOCK_MODE, or for an insert
        // intent. In every other case mLanguagePopWindow stays null, so any code that shows it must
        // check for null first.
        if ((mCameraMode == 5) || (mCameraMode == 4)
                || (mCameraMode == DOCK_MODE) || (getIntent() != null
                && (getIntent().getAction() != null)
                && (getIntent().getAction().equalsIgnoreCase(Intent.ACTION_INSERT)))) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLanguagePopWindow_layout = inflater.inflate(R.layout.camera_language_popwindow_layout, null);
            mLanguagePopWindowListView = (ListView) mLanguagePopWindow_layout.findViewById(R.id.listview_language);
            mLanguagePopWindowListView.setDivider(null);
            mLanguagePopWindowListView.setMinimumHeight((int) getResources().getDimension(R.dimen.camera_lang_item_minHeight));
            mCameraLanguageAdapter = new CameraLanguageAdapter(this, mLanguage);
            mLanguagePopWindowListView.setAdapter(mCameraLanguageAdapter);
            int width = this.getWindowManager().getDefaultDisplay().getWidth() * 65 / 100;
            mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout, width,
                    LayoutParams.WRAP_CONTENT);

            mLanguagePopWindow.setFocusable(true);

            mLanguagePopWindow.setBackgroundDrawable(new ColorDrawable(0));

            mLanguagePopWindow.setOutsideTouchable(true);

            mLanguagePopWindowListView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list position indexes both mLanguage (names) and mLanguageOrder (kernel
                    // ids). The choice is saved as the language for the current side.
                    mTextViewLanguage.setText(getString(mLanguage.get(position)));

                    mDefaultLanguage = mLanguageOrder.get(position);
                    if (!mIsBackSide) {
                        AppPreferenceManager.getInstance().setRecognizeLanguage(getBaseContext(),
                                mIsBackSide, mDefaultLanguage);
                    } else {
                        AppPreferenceManager.getInstance().setRecognizeLanguage(getBaseContext(),
                                mIsBackSide, mDefaultLanguage);
                    }
                    try {
                        if ((mLanguagePopWindow != null) && mLanguagePopWindow.isShowing()) {
                            mLanguagePopWindow.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        mSkipBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Skipping the back after a single duplex front stores that front as a batch row.
                // The state then resets to the front of a new card id.
                if ((mTakePictureCount == 1) && (mCardSide == 2)) {
                    BatchModel batch = new BatchModel();
                    batch.mCardID = mCardModel.mID;
                    batch.mGroupID = MainActivity.mGroupID;
                    batch.mStatus = 0;
                    batch.mImageSource = 1;
                    batch.mTransLang = AppPreferenceManager.getInstance().getExportLang(Camera.this);
                    // The single image info
                    ModelInfo modelInfo = new ModelInfo();
                    modelInfo.mAngle = 0;
                    modelInfo.mZoomSize = 1;
                    modelInfo.mImageProcessType = mFrontImageProcessSetting;
                    modelInfo.mRecogLang = (byte) AppPreferenceManager.getRecognizeLanguage(
                            Camera.this, false);
                    modelInfo.mCardSide = 0;
                    batch.mInfos.add(modelInfo);
                    DBManager.mBatch.insertBatchCard(batch);
                }
                mCardSide = 1;

                // Each skipped card still advances mTripleImageCount, like a new front.
                mTripleImageCount += 1;

                mCurrentImageName = mStorePath + mCardName[0];
                mIsBackSide = false;
                mCardSide = 1;
                mCardModel.mID = CardModelManager.createUniqueID(18);
                mCardName[0] = mCardModel.mID + "Front.jpg";
                mCardName[1] = mCardModel.mID + "Back.jpg";
                mCardName[3] = mCardModel.mID;
                if (mTakePictureCount > 0) {
                    mPicCountLinearLayout.setVisibility(View.VISIBLE);
                    mPicCountTextView.setVisibility(View.VISIBLE);
                    mPicCountTextView.setText(String.valueOf(mTakePictureCount));
                    mCancelButton
                            .setImageResource(R.drawable.selector_camera_control_done);
                    if (mIsDock) {
                        mViewPager.setVisibility(View.INVISIBLE);
                    }
                } else {
                    mPicCountLinearLayout.setVisibility(View.GONE);
                }

                if (!mIsManually) {
                    if (mHintTextView != null) {
                        mHintTextView.setText(R.string.Tip_dock_hint_detection);
                    }
                } else {
                    if (!mIsDuplex) {
                        mHintTextView.setText(R.string.Tip_dock_hint_insert);
                        mSideRectangle.setDrawable(getCardSideResourceID());
                    } else if (mCardSide == 2) {
                        mHintTextView
                                .setText(R.string.Tip_dock_hint_insert_rear);
                        mSideRectangle.setDrawable(getCardSideResourceID());
                    } else if (mCardSide == 1) {
                        mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
                        mSideRectangle.setDrawable(getCardSideResourceID());
                    }
                }
                mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(
                        Camera.this, false);
                if (mCardSide == 2) {
                    mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(
                            Camera.this, true);
                }

                mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);

                mTextViewLanguage.setText(getString(mDefaultLanguageName));

                updateSideIndicator();
                if (mIsDock && (mViewPager != null)) {
                    if (mTakePictureCount == 0) {
                        mViewPager.setVisibility(View.VISIBLE);
                    } else {
                        mViewPager.setVisibility(View.INVISIBLE);
                    }
                }

                // Automatic detection restarts with a reset native state and cleared gates.
                if (!mIsManually) {
                    JNISDK_ENHANCE.ResetCapRAM();
                    mIsRunning = false;
                    mIsQRRecog = false;
                    mCanDetection = true;
                    mHasRecogText = false;
                }
                mSkipBtn.setVisibility(View.GONE);
            }
        });

        // Toggles the capture flash between on and off, applies it through setFlashMode, and saves
        // the choice for the next session.
        mFlashBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHasFlash) {
                    setFlashMode(Parameters.FLASH_MODE_OFF);
                    mFlashBtn.setImageResource(R.drawable.selector_camera_flash_off);
                    mHasFlash = false;
                    Toast.makeText(Camera.this, R.string.Tip_camera_flash_off_toast, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    setFlashMode(Parameters.FLASH_MODE_ON);
                    mHasFlash = true;
                    mFlashBtn.setImageResource(R.drawable.selector_camera_flash_on);
                    Toast.makeText(Camera.this, R.string.Tip_camera_flash_on_toast, Toast.LENGTH_SHORT)
                            .show();
                }
                AppPreferenceManager.setCameraFlashValue(getApplicationContext(), mHasFlash);
            }
        });

        mHasFlash = AppPreferenceManager.getCameraFlashValue(getApplicationContext());
        if (mHasFlash) {
            mFlashBtn.setImageResource(R.drawable.selector_camera_flash_on);
        } else {
            mFlashBtn.setImageResource(R.drawable.selector_camera_flash_off);
        }

        mQRcodeLightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHasQRcodeFlash) {
                    setFlashMode(Parameters.FLASH_MODE_OFF);
                    mHasQRcodeFlash = false;
                    Toast.makeText(Camera.this, R.string.Tip_camera_flash_light_off_toast, Toast.LENGTH_SHORT).show();
                    mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
                } else {
                    setFlashMode(Parameters.FLASH_MODE_TORCH);
                    mHasQRcodeFlash = true;
                    mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_on);
                    Toast.makeText(Camera.this, R.string.Tip_camera_flash_light_on_toast, Toast.LENGTH_SHORT).show();
                }
                AppPreferenceManager.setQRCodeCameraFlashValue(Camera.this, mHasQRcodeFlash);
            }
        });

        mHasQRcodeFlash = AppPreferenceManager.getQRCodeCameraFlashValue(this);
        if (mHasQRcodeFlash) {
            mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_on);
        } else {
            mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
        }

        mLightBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // mImageProcessSetting combines both toggles: light adds 2 and cut adds 1. For
                // example, turning light off while cut is on gives 1.
                if (mIsLight) {
                    mIsLight = false;
                    mLightBtn
                            .setImageResource(R.drawable.selector_camera_image_process_light_off);
                    if (mIsCut) {
                        mImageProcessSetting = 1;
                    } else {
                        mImageProcessSetting = 0;
                    }
                    Toast.makeText(Camera.this, R.string.Tip_camera_ip_light_off_toast, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    mIsLight = true;
                    mLightBtn
                            .setImageResource(R.drawable.selector_camera_image_process_light_on);
                    if (mIsCut) {
                        mImageProcessSetting = 3;
                    } else {
                        mImageProcessSetting = 2;
                    }
                    Toast.makeText(Camera.this, R.string.Tip_camera_ip_light_on_toast, Toast.LENGTH_SHORT)
                            .show();
                }
                AppPreferenceManager
                        .setImageProcessLightValue(getApplicationContext(), mIsLight);
            }
        });

        mIsLight = AppPreferenceManager.getImageProcessLightValue(getApplicationContext());
        if (mIsLight) {
            mLightBtn.setImageResource(R.drawable.selector_camera_image_process_light_on);
        } else {
            mLightBtn
                    .setImageResource(R.drawable.selector_camera_image_process_light_off);
        }

        mCutBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (mIsCut) {
                    mIsCut = false;
                    mCutBtn
                            .setImageResource(R.drawable.selector_camera_image_process_clip_off);
                    if (mIsLight) {
                        mImageProcessSetting = 2;
                    } else {
                        mImageProcessSetting = 0;
                    }
                    Toast.makeText(Camera.this, R.string.Tip_camera_ip_cut_off_toast, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    mIsCut = true;
                    mCutBtn.setImageResource(R.drawable.selector_camera_image_process_clip_on);
                    if (mIsLight) {
                        mImageProcessSetting = 3;
                    } else {
                        mImageProcessSetting = 1;
                    }
                    Toast.makeText(Camera.this, R.string.Tip_camera_ip_cut_on_toast, Toast.LENGTH_SHORT)
                            .show();
                }
                AppPreferenceManager.setImageProcessTwistValue(getApplicationContext(), mIsCut);
            }
        });

        mIsCut = AppPreferenceManager.getImageProcessTwistValue(getApplicationContext());
        if (mIsCut) {
            mCutBtn.setImageResource(R.drawable.selector_camera_image_process_clip_on);
        } else {
            mCutBtn.setImageResource(R.drawable.selector_camera_image_process_clip_off);
        }

        // Same encoding at startup. For example, light on and cut off gives 2.
        if ((mIsLight) && (mIsCut)) {
            mImageProcessSetting = 3;
        } else if ((mIsLight) && (!mIsCut)) {
            mImageProcessSetting = 2;
        } else if ((!mIsLight) && (mIsCut)) {
            mImageProcessSetting = 1;
        } else {
            mImageProcessSetting = 0;
        }

        mDuplexBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!mIsDuplex) {
                    mIsDuplex = true;
                    mDuplexBtn.setImageResource(R.drawable.selector_camera_image_double);
                    Toast.makeText(Camera.this, R.string.Tip_camera_card_side_duplex_toast, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Turning duplex off while a back is pending saves the single front as a batch
                    // row, as the skip button does.
                    if ((mTakePictureCount == 1) && (mCardSide == 2)) {
                        BatchModel batch = new BatchModel();
                        batch.mCardID = mCardModel.mID;
                        batch.mGroupID = MainActivity.mGroupID;
                        batch.mStatus = 0;
                        batch.mImageSource = 1;
                        batch.mTransLang = AppPreferenceManager.getInstance().getExportLang(Camera.this);
                        // The single image info
                        ModelInfo modelInfo = new ModelInfo();
                        modelInfo.mAngle = 0;
                        modelInfo.mZoomSize = 1;
                        modelInfo.mImageProcessType = mFrontImageProcessSetting;
                        modelInfo.mRecogLang = (byte) AppPreferenceManager.getRecognizeLanguage(
                                Camera.this, false);
                        modelInfo.mCardSide = 0;
                        batch.mInfos.add(modelInfo);
                        DBManager.mBatch.insertBatchCard(batch);
                    }
                    mIsDuplex = false;
                    mDuplexBtn.setImageResource(R.drawable.selector_camera_image_single);
                    Toast.makeText(Camera.this, R.string.Tip_camera_card_side_single_toast, Toast.LENGTH_SHORT)
                            .show();
                }
                AppPreferenceManager.setCardSideValue(getApplicationContext(), mIsDuplex);
                // Side 2 means a back was expected. Switching duplex then starts a new card id at
                // the front and refreshes the counter and language.
                switch (mCardSide) {
                    case 0:
                        mCardSide = 1;
                        break;
                    case 1:
                        break;
                    case 2:
                        mCardSide = 1;
                        mIsBackSide = false;
                        mCardModel.mID = CardModelManager.createUniqueID(18);
                        mCardName[0] = mCardModel.mID + "Front.jpg";
                        mCardName[1] = mCardModel.mID + "Back.jpg";
                        mCardName[3] = mCardModel.mID;
                        if (mTakePictureCount > 0) {
                            mPicCountLinearLayout.setVisibility(View.VISIBLE);
                            mPicCountTextView.setVisibility(View.VISIBLE);
                            mPicCountTextView.setText(String.valueOf(mTakePictureCount));
                            mCancelButton
                                    .setImageResource(R.drawable.selector_camera_control_done);
                            if (mIsDock) {
                                mViewPager.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            mPicCountLinearLayout.setVisibility(View.GONE);
                            mPicCountLinearLayout.setVisibility(View.GONE);
                        }
                        mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(
                                Camera.this, false);
                        if (mCardSide == 2) {
                            mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(
                                    Camera.this, true);
                        }
                        mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);

                        mTextViewLanguage.setText(getString(mDefaultLanguageName));
                        break;
                }
                if (!mIsManually) {
                    if (mHintTextView != null) {
                        mHintTextView.setText(R.string.Tip_dock_hint_detection);
                    }
                } else {
                    if (!mIsDuplex) {
                        mHintTextView.setText(R.string.Tip_dock_hint_insert);
                        mSideRectangle.setDrawable(getCardSideResourceID());
                    } else if (mCardSide == 2) {
                        mHintTextView
                                .setText(R.string.Tip_dock_hint_insert_rear);
                        mSideRectangle.setDrawable(getCardSideResourceID());
                    } else if (mCardSide == 1) {
                        mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
                        mSideRectangle.setDrawable(getCardSideResourceID());
                    }
                }
                updateSideIndicator();

                if (mIsDock && (mViewPager != null)) {
                    if (mTakePictureCount == 0) {
                        mViewPager.setVisibility(View.VISIBLE);
                    } else {
                        mViewPager.setVisibility(View.INVISIBLE);
                    }
                }
                mSkipBtn.setVisibility(View.GONE);
                if (!mIsManually) {
                    JNISDK_ENHANCE.ResetCapRAM();
                    mIsRunning = false;
                    mIsQRRecog = false;
                    mCanDetection = true;
                    mHasRecogText = false;
                }
            }
        });

        if (mIsDuplex) {
            mDuplexBtn.setImageResource(R.drawable.selector_camera_image_double);

        } else {
            mDuplexBtn.setImageResource(R.drawable.selector_camera_image_single);
        }

        mInfoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults to macro when unset, so the first tap switches to auto. When the camera
                // is idle, the new mode is applied and a focus runs at once through the periodic
                // task.
                mFocusMode = mPreferences.getString(
                        "pref_camera_focusmode_key",
                        Parameters.FOCUS_MODE_MACRO);
                if (mFocusMode.equalsIgnoreCase(Parameters.FOCUS_MODE_AUTO)) {
                    mInfoBtn.setImageResource(R.drawable.selector_camera_focus_macro);
                    mPreferences
                            .edit()
                            .putString("pref_camera_focusmode_key",
                                    Parameters.FOCUS_MODE_MACRO).commit();

                    Toast.makeText(Camera.this, R.string.Tip_camera_marco_on_toast, Toast.LENGTH_SHORT)
                            .show();
                } else if (mFocusMode.equalsIgnoreCase(Parameters.FOCUS_MODE_MACRO)) {
                    mInfoBtn.setImageResource(R.drawable.selector_camera_focus_auto);
                    mPreferences
                            .edit()
                            .putString("pref_camera_focusmode_key",
                                    Parameters.FOCUS_MODE_AUTO).commit();

                    Toast.makeText(Camera.this, R.string.Tip_camera_marco_off_toast, Toast.LENGTH_SHORT)
                            .show();
                }
                if (canTakePicture()) {
                    mFocusMode = mPreferences.getString(
                            "pref_camera_focusmode_key",
                            Parameters.FOCUS_MODE_MACRO);
                    Parameters params = mCameraDevice.getParameters();
                    params.setFocusMode(mFocusMode);
                    mCameraDevice.setParameters(params);
                    mPeriodicEventHandler.postDelayed(doPeriodicTask, 0);
                }

            }
        });
    }

	/**
	 * Rotates the control icons, side frame and counter, and remembers the angle for the tip
	 * windows.
	 */
	private void setAllBtnRotate(int degrees) {
		float clockwiseRotation = degrees;
		mFlashBtn.setRotation(clockwiseRotation);
		mLightBtn.setRotation(clockwiseRotation);
		mCutBtn.setRotation(clockwiseRotation);
		mInfoBtn.setRotation(clockwiseRotation);
		mQRcodeLightBtn.setRotation(clockwiseRotation);

		if (mSideRectangle != null) {
			mSideRectangle.setRotation(clockwiseRotation);
		}

		if (mPicCountTextView != null) {
			mPicCountTextView.setRotation(clockwiseRotation);
		}
		mOrientationAngle = degrees;
	}

	// Send the orientation values to all of the indicators.
	private void setOrientationIndicator(int degree) {
		// The shutter, cancel and QR-cancel views must be RotateImageView instances in the layout
		// for these casts.
		RotateImageView shutterButton = ((RotateImageView) findViewById(R.id.shutter_button));
		shutterButton.setDegree(degree);
		((RotateImageView) findViewById(R.id.btn_camera_done)).setDegree(degree);
		((RotateImageView) findViewById(R.id.btn_camera_qr_cancel))
				.setDegree(degree);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Releases the provider client from keepMediaProviderInstance; initializeSecondTime acquires a
	 * new one.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (mMediaProviderClient != null) {
			mMediaProviderClient.release();
			mMediaProviderClient = null;
		}
	}

	/**
	 * Half-press. After a touch focus the press snaps at once; otherwise pressing starts autofocus
	 * and releasing cancels it.
	 */
	@Override
	public void onShutterButtonFocus(ShutterButton button, boolean pressed) {
		if (mPausing) {
			return;
		}
		switch (button.getId()) {
		case R.id.shutter_button:
			if (mIsTouchFocus) {
				mImageCapture.onSnap();
				mIsTouchFocus = false;
			} else {
				doFocus(pressed);
			}

			break;
		}
	}

	/**
	 * A full press goes through doSnap, so a running focus can finish before the shot.
	 */
	@Override
	public void onShutterButtonClick(ShutterButton button) {
		if (mPausing) {
			return;
		}
		switch (button.getId()) {
		case R.id.shutter_button:
			doSnap();
			break;
		}
	}

	/**
	 * ToneGenerator throws RuntimeException when the audio system cannot create it; focus beeps
	 * are then skipped.
	 */
	private void initializeFocusTone() {
		// Initialize focus tone generator.
		try {
			mFocusToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM,
					60);
		} catch (Throwable ex) {
			Log.w("ScanCam", "initializeFocusTone Throwable=", ex);
			mFocusToneGenerator = null;
		}
	}

	/**
	 * Shows the camera tips on first use (or right away when asked): the
	 * sliding gesture for the camera mode, the duplex button, the flash,
	 * light and cut buttons.
	 **/
	private void showTips(final boolean aIsDirectlyShow) {
		// Runs 50 ms later, giving the pager and buttons time to lay out before the tip targets
		// are measured.
		mTipsHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				int checkPage = -1;
				// Only mode 0 reads the pager page. Mode 3 uses the capture-page tips, and other
				// modes get at most the sliding tip.
				if (mCameraMode == 0) {
					if (mViewPager != null) {
						checkPage = mViewPager.getCurrentItem();
					}
				} else if (mCameraMode == 3) {
					checkPage = 1;
				}
				ArrayList<String> tipsTitle = new ArrayList<String>();
				ArrayList<String> tipsDescription = new ArrayList<String>();
				ArrayList<Integer> tipsTargetViewList = new ArrayList<Integer>();

				if ((AppPreferenceManager.getInstance()
						.getIsFirstOpenCameraWithSlidingGesture(Camera.this) || aIsDirectlyShow)
						&& mViewPager != null
						&& mViewPager.getVisibility() == View.VISIBLE) {
					tipsTitle.add(getString(R.string.Tip_title_camera_mode));

					if (VersionManager.isTablet(Camera.this)) {
						tipsDescription
								.add(getString(R.string.Tip_content_camera_mode_kddi));
					} else {
						tipsDescription
								.add(getString(R.string.Tip_content_camera_mode));
					}
					tipsTargetViewList.add(-1);
					AppPreferenceManager.getInstance()
							.setIsFirstOpenCameraWithSlidingGesture(
									Camera.this, false);
				}
				// Tablet pages are one lower, so they are shifted to phone numbering: tablet page
				// 0 (capture) becomes 1, and page 1 (QR) becomes 2, which has no tips.
				if (VersionManager.isTablet(Camera.this)) {
					if (checkPage == 0) {
						checkPage = 1;
					} else if (checkPage == 1) {
						checkPage = 2;
					}

				}

				switch (checkPage) {
				case 0:
					if (AppPreferenceManager.getIsBuyPhoneKit(Camera.this)
							&& (AppPreferenceManager.getInstance()
									.getIsFirstOpenCameraBase(Camera.this) || aIsDirectlyShow)) {
						mDuplexBtn = (ImageView) findViewById(R.id.iv_duplex);
						if(mDuplexBtn != null && mDuplexBtn.getVisibility() == View.VISIBLE){
							tipsTitle
							.add(getString(R.string.Tip_title_camera_duplex));
							tipsDescription
									.add(getString(R.string.Tip_content_camera_duplex));
							tipsTargetViewList.add(R.id.iv_duplex);
						}
						
						AppPreferenceManager.getInstance()
								.setIsFirstOpenCameraBase(Camera.this, false);
					}
					break;
				case 1:
					if (AppPreferenceManager.getInstance()
							.getIsFirstOpenCamera(Camera.this) || aIsDirectlyShow) {

						List<String> focusModes = mParameters
								.getSupportedFlashModes();
						String focusModePrefs = mPreferences
								.getString(
										"pref_camera_flashmode_key",
										getString(R.string.pref_camera_flashmode_default));

						if (isSupported(focusModePrefs, focusModes)) {
							mFlashBtn = (ImageView) findViewById(R.id.iv_flash);
							if(mFlashBtn != null && mFlashBtn.getVisibility() == View.VISIBLE){
								tipsTitle
								.add(getString(R.string.Tip_title_camera_flashlight));
								tipsDescription
										.add(getString(R.string.Tip_content_camera_flashlight));
								tipsTargetViewList.add(R.id.iv_flash);
							}
							
						}

						mLightBtn = (ImageView) findViewById(R.id.iv_light);
						if(mLightBtn != null && mLightBtn.getVisibility() == View.VISIBLE){
							tipsTitle
							.add(getString(R.string.Tip_title_camera_func_light));
							tipsDescription
									.add(getString(R.string.Tip_content_camera_func_light));
							tipsTargetViewList.add(R.id.iv_light);
						}
						
						
						mCutBtn = (ImageView) findViewById(R.id.iv_cut);
						if(mCutBtn != null && mCutBtn.getVisibility() == View.VISIBLE){
							tipsTitle
							.add(getString(R.string.Tip_title_camera_func_twist));
							tipsDescription
									.add(getString(R.string.Tip_content_camera_func_twist));
							tipsTargetViewList.add(R.id.iv_cut);
						}
						
						

						AppPreferenceManager.getInstance()
								.setIsFirstOpenCamera(Camera.this, false);

					}
					break;
				}
				
				// Tips play in the order collected, each window rotated by the last control angle.
				if(tipsTitle.size() > 0) {
					TipsManager manager = new TipsManager(); // create a new TipManager
					for (int i = 0; i < tipsTitle.size(); i++) {
						TipsWindow window = new TipsWindow(Camera.this);
	
						window.setTitle(tipsTitle.get(i));
						window.setDescription(tipsDescription.get(i));
	
						if (tipsTitle.get(i).equals(
								getString(R.string.Tip_title_camera_mode))) {
							
							Drawable drawable = ContextCompat.getDrawable(Camera.this,R.drawable.ic_tips_sliding_gesture);
							
							final int iconWidth = drawable.getIntrinsicWidth();
							final int iconHeight = drawable.getIntrinsicHeight();
							
							final int[] location = new int[2];
							mViewPager.getLocationInWindow(location);
	
							// The gesture icon is centered on the pager, and the target point sits
							// 70 px below the center.
							final int iconLeft = location[0] + mViewPager.getWidth()
									/ 2 - iconWidth / 2;
							final int iconTop = location[1]
									+ mViewPager.getHeight() / 2 - iconHeight / 2;
	
							Target mTarget = new Target() {
	
								@Override
								public Point getPoint() {
									return new Point(location[0]
											+ mViewPager.getWidth() / 2, location[1]
											+ mViewPager.getHeight() / 2 + 70);
								}
	
								@Override
								public Rect getRect() {
									return new Rect(iconLeft, iconTop, iconLeft
											+ iconWidth, iconTop + iconHeight);
								}
	
								@Override
								public int getWidth() {
									return iconWidth;
								}
	
								@Override
								public int getHeight() {
									return iconHeight;
								}
	
								@Override
								public void refreshTarget() {
								}
							};
	
							window.setMainTarget(mTarget);
							window.setMainTargetVisible(false);
							window.setTranslateAnimation(
									ContextCompat.getDrawable(Camera.this,
											R.drawable.ic_tips_sliding_gesture),
									mTarget, mTarget, -1, 1000);
							window.setRotationDegree(mOrientationAngle);
						} else {
							window.setMainTarget(new ViewTarget(tipsTargetViewList
									.get(i), Camera.this));
							window.setMainTargetVisible(true);
							window.setButtonDismiss(true);
							window.setRotationDegree(mOrientationAngle);
						}
						manager.add(window);
					}
					manager.play();
				}
			}
		}, 50);
	}

	/**
	 * Turns the torch off when leaving QR mode. The preference is left unchanged, so
	 * switchModeInterface(2) restores it next time.
	 */
	private void closeQRcodeLight() {
		if (mHasQRcodeFlash) {
			setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
			mHasQRcodeFlash = false;
			mQRcodeLightBtn
					.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mIsTouchFocus = false;
	}

	/**
	 * Handles ImagePreview's answer (request 2004) by JUDGE_CODE_ID. 0 finishes with the collected
	 * result, 1 moves to the back side, 3 finishes with code 3, 4 drops the last image, and 5
	 * starts the next card. Answers 0, 1 and 5 add the returned rotation angle.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2004) {
			mIsNextCard = false;
			int judgeCode = data.getExtras().getInt("JUDGE_CODE_ID");
			switch (judgeCode) {
			case 0:
				// done: return the result
				mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
				mCameraResult = new CameraResult(0, 2, mDockImageProcessOrder,
						mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
				finishCamera(0, true, mCameraResult);
				break;
			case 1:
				// go on with the back side
				mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
				mCardSide = 2;
				updateSideIndicator();
				mViewPager.setVisibility(View.INVISIBLE);
				mIsBackSide = true;
				mCurrentImageName = mStorePath + mCardName[1];
				mDefaultLanguage = (byte) AppPreferenceManager.getInstance()
						.getRecognizeLanguage(getBaseContext(), mIsBackSide);
				mDefaultLanguageName = CardModelManager
						.getResIDFromKernelID(mDefaultLanguage);
				if (mTextViewLanguage != null) {
					mTextViewLanguage.setText(getString(mDefaultLanguageName));
				}
				break;
			case 3:
				finishCamera(3, false, null);
				break;
			case 4:
				// retake: drop the current image
				mViewPager.setVisibility(View.INVISIBLE);
				if (mCardLanguageOrder.size() > 0) {
					mCardLanguageOrder.remove(mCardLanguageOrder.size() - 1);
				}
				// The file at mCurrentImageName is the image just reviewed.
				File file = new File(mCurrentImageName);
				if (file.exists()) {
					file.delete();
				}
				// Only front shots are counted outside dock mode, so only a front retake lowers
				// the count.
				if (!mIsBackSide) {
					mTakePictureCount--;
				}
				if (mTakePictureCount > 0) {
					if (mPicCountLinearLayout != null) {
						mPicCountLinearLayout.setVisibility(View.VISIBLE);
					}
					if (mPicCountTextView != null) {
						mPicCountTextView.setVisibility(View.VISIBLE);
						mPicCountTextView.setText(String.valueOf(mTakePictureCount));
					}
					if (mCancelButton != null) {
						mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
					}
				} else {
					if (mPicCountLinearLayout != null) {
						mPicCountLinearLayout.setVisibility(View.GONE);
					}
					if (mPicCountTextView != null) {
						mPicCountTextView.setVisibility(View.GONE);
					}
					if (mCancelButton != null) {
						mCancelButton.setImageResource(R.drawable.selector_camera_control_cancel);
					}
				}
				break;
			case 5:
				// start the next card
				mIsNextCard = true;
				mImageRotateAngle.add(data.getExtras().getInt("ROTATE_ANGLE"));
				mCardSide = 1;
				updateSideIndicator();
				mViewPager.setVisibility(View.INVISIBLE);
				mCardModel.mID = CardModelManager.createUniqueID(18);
				mCardName[0] = mCardModel.mID + "Front.jpg";
				mCardName[1] = mCardModel.mID + "Back.jpg";
				mCardName[3] = mCardModel.mID;
				mCurrentImageName = mStorePath + mCardName[0];
				if (mTakePictureCount > 0) {
					if (mPicCountLinearLayout != null) {
						mPicCountLinearLayout.setVisibility(View.VISIBLE);
					}
					if (mPicCountTextView != null) {
						mPicCountTextView.setVisibility(View.VISIBLE);
						mPicCountTextView.setText(String.valueOf(mTakePictureCount));
					}
				} else {
					if (mPicCountLinearLayout != null) {
						mPicCountLinearLayout.setVisibility(View.GONE);
					}
					if (mPicCountTextView != null) {
						mPicCountTextView.setVisibility(View.GONE);
					}
				}
				mIsBackSide = false;
				mDefaultLanguage = (byte) AppPreferenceManager.getInstance()
						.getRecognizeLanguage(getBaseContext(), mIsBackSide);
				mDefaultLanguageName = CardModelManager
						.getResIDFromKernelID(mDefaultLanguage);
				if (mTextViewLanguage != null) {
					mTextViewLanguage.setText(getString(mDefaultLanguageName));
				}
				break;
			}
		}
	}

	private void jump() {
		Log.i("CameraTrace", "jump mCameraMode=" + mCameraMode);
		// Only CAMERA_MODE and mode 3 process the captured image here. Every other mode hands the
		// image to the view pager at once.
		if (mCameraMode != CAMERA_MODE
				&& mCameraMode != 3) {
			Message mNotifyShowGoToViewPage = new Message();
			mNotifyShowGoToViewPage.what = R.id.go_to_view_pager;
			Log.i("CameraTrace", "jump m.what=" + mNotifyShowGoToViewPage.what);
			mAddPageFinishHandler.sendMessage(mNotifyShowGoToViewPage);

		} else {
			mLoadingDialog.show();
			boolean isNeedDetectEdges = false;
			boolean isLightAndClip = false;
			// Setting 0 leaves mIPType unchanged and goes straight to the pager step below.
			switch (mImageProcessSetting) {
			case 2:
				mIPType = ImageEditTask.IPType.LIGHT;
				break;
			case 1:
				mIPType = ImageEditTask.IPType.CLIP;
				isNeedDetectEdges = true;
				break;
			case 3:
				mIPType = ImageEditTask.IPType.LIGHT_AND_CLIP;
				isNeedDetectEdges = true;
				isLightAndClip = true;
				break;
			}
			Log.i("CameraTrace", "jump mImageProcessSetting="
					+ mImageProcessSetting);
			if (mImageProcessSetting == 0) {
				Message msg = new Message();
				msg.what = R.id.go_to_view_pager;
				Log.i("CameraTrace", "jump msg.what=" + msg.what);
				mAddPageFinishHandler.sendMessage(msg);
			} else {
				// Border points are four x,y pairs. Without edge detection they are the image
				// corners (0,h), (w,h), (0,0), (w,0); for example, a 1600 × 1200 image gives
				// [0,1200,1600,1200,0,0,1600,0].
				float[] mBorderPoint = new float[8];
				
				if (isNeedDetectEdges) {
					int[] data = new int[8];
					byte[] mDataJpeg = ImageProcessingLib.getJpegBuffer(mCurrentImageName);
					// If the JPEG cannot be read, all eight values stay 0.
					if (mDataJpeg != null) {
						JNISDK_ENHANCE.HoughTrans_Color(mDataJpeg, 1, data);
					}
					mBorderPoint[0] = data[0];
					mBorderPoint[1] = data[1];
					mBorderPoint[2] = data[2];
					mBorderPoint[3] = data[3];
					mBorderPoint[4] = data[4];
					mBorderPoint[5] = data[5];
					mBorderPoint[6] = data[6];
					mBorderPoint[7] = data[7];
				} else {
					// no edge detection: use the whole image as the border
					int[] wh = PPUtility.getBitmapWH(mCurrentImageName);
					mBorderPoint[0] = 0;
					mBorderPoint[1] = wh[1];
					mBorderPoint[2] = wh[0];
					mBorderPoint[3] = wh[1];
					mBorderPoint[4] = 0;
					mBorderPoint[5] = 0;
					mBorderPoint[6] = wh[0];
					mBorderPoint[7] = 0;

				}
				
				PhotoInfo mNewPhotoInfo = new PhotoInfo(mCurrentImageName);

				// ImageEditTask reports back through mAddPageFinishHandler with
				// image_processing_finish or image_processing_fail.
				new ImageEditTask(mIPType, mNewPhotoInfo,
						mBorderPoint, mAddPageFinishHandler,
						mCurrentImageName, isLightAndClip).execute();
			}

		}
	}

    /**
     * Only in automatic brightness mode is the window fixed at 0.7 on the 0..1 brightness scale. A
     * manual system setting is left alone.
     */
    private void initializeScreenBrightness() {
        ContentResolver resolver = getContentResolver();
        int mode = Settings.System.getInt(resolver, "screen_brightness_mode", 0);
        if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            Window window = this.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                if (params != null) {
                    params.screenBrightness = 0.7f;
                    window.setAttributes(params);
                }
            }
        }
    }

    /**
     * Restarts the preview unless an image is still being processed, then runs first-time or
     * repeat setup. After a pause in mode 0 it re-enters dock or QR mode, and finally registers
     * the orientation sensors and shows tips.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mViewPager != null) {
            // In DOCK_MODE the pager is hidden once any picture has been taken.
            if (mCameraMode == DOCK_MODE && mTakePictureCount > 0) {
                mViewPager.setVisibility(View.INVISIBLE);
            } else if (mCameraMode == DOCK_MODE) {
                mViewPager.setVisibility(View.VISIBLE);
            } else if (mCameraMode == 5) {
                mViewPager.setVisibility(View.INVISIBLE);
            }
            mViewPager.requestLayout();
        }
        // A showing loading dialog means jump is still processing an image, so the preview stays
        // stopped.
        if (mLoadingDialog.isShowing())
            stopPreview();
        else {
            mJpegPictureCallbackTime = 0;
            mImageCapture = new ImageCapture();
            // restartPreview is tried only when the preview is neither running nor known to have
            // failed. If it fails, the activity is already finishing; this returns before sensors
            // are registered.
            if (mPreviewing || mStartPreviewFail || restartPreview()) {
                Log.i("ZenveTia", "onResume() mSurfaceHolder=" + mSurfaceHolder);
                if (mSurfaceHolder != null) {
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
                // Coming back from a pause in mode 0: phones with stored mode 0 restart dock
                // detection from its first phase, and stored mode 2 restarts QR scanning, each
                // after 1 s.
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

    /**
     * Teardown order: sensors and the periodic focus stop first, mPausing is set so in-flight
     * callbacks return early, and then the preview, camera, screen-on flag and tone generator are
     * released.
     */
    @Override
    protected void onPause() {
        Log.i("ZenveTia", "onPause()");
        mSensorManager.unregisterListener(this);
        mPausing = true;
        mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        try {
            // Even if stopping the preview throws, the camera is still closed afterwards.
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
        // Drops queued FIRST_TIME_INIT and RESTART_PREVIEW messages, including the deferred
        // first-time initialization sent by surfaceChanged.
        mHandler.removeMessages(RESTART_PREVIEW);
        mHandler.removeMessages(FIRST_TIME_INIT);
        super.onPause();
    }

    private boolean isCameraIdle() {
        // The camera is idle only after switchModeCameraSetting has set mStatus to IDLE and no focus
        // or queued snap (FOCUSING, FOCUSING_SNAP_ON_FINISH) is pending.
        return (mStatus == IDLE) && (mFocusState != FOCUSING) && (mFocusState != FOCUSING_SNAP_ON_FINISH);
    }

    private boolean canTakePicture() {
        return isCameraIdle() && mPreviewing;
    }

    private void autoFocus() {
        if (canTakePicture()) {
            // The focus state becomes FOCUSING before the device call so the indicator shows
            // focusing and canTakePicture blocks a second request.
            mFocusStartTime = System.currentTimeMillis();
            mFocusState = FOCUSING;
            updateFocusIndicator();
            if (mCameraDevice != null)
                if (mAutoFocusCallback != null)
                    mCameraDevice.autoFocus(mAutoFocusCallback);
        }
    }

    private void cancelAutoFocus() {
        // The device autofocus is cancelled only when a focus attempt is running or has finished
        // and mStatus is not SNAPSHOT_IN_PROGRESS. FOCUSING_SNAP_ON_FINISH is kept so a snap queued
        // during focusing is not lost.
        if ((mStatus != SNAPSHOT_IN_PROGRESS) && ((mFocusState == FOCUSING) || (mFocusState == FOCUS_SUCCESS) || (mFocusState == FOCUS_FAIL))) {
            mCameraDevice.cancelAutoFocus();
        }

        if (mFocusState != FOCUSING_SNAP_ON_FINISH)
            clearFocusState();
    }

    private void clearFocusState() {
        mFocusState = FOCUS_NOT_STARTED;
        updateFocusIndicator();
    }


    /**
     * Lays out the focus rectangle and shows the focus state. In QR mode it is a centered square;
     * otherwise it covers the surface. A dock focus success with mIsCanTakeCardImage set also
     * takes the picture, so this method can start a capture.
     */
    private void updateFocusIndicator() {
        if (mFocusRectangle == null)
            return;

        FrameLayout.LayoutParams l;
        if (mIsQRcode) {
            // Square side is surface width minus margin. For example, 1080 − 120 = 960 on a
            // 1920-high surface gives top and bottom margins of 480 and side margins of 60.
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
        if ((mFocusState == FOCUSING) || (mFocusState == FOCUSING_SNAP_ON_FINISH)) {
            mFocusRectangle.showStart();
        } else if ((mFocusState == FOCUS_SUCCESS) && !mIsFocusFail) {
            mFocusRectangle.showSuccess();
            mCanDetection = true;
            if (mIsDock) {
                if (mIsCanTakeCardImage) {
                    mIsCanTakeCardImage = false;
                    mCanDetection = false;
                    mImageCapture.onSnap();
                }
            }

        } else if (mFocusState == FOCUS_FAIL) {
            mFocusRectangle.showFail();
        } else {
            mFocusRectangle.clearFocusPoint();
            if (mIsQRcode)
                mFocusRectangle.showStart();
        }
    }

    /**
     * Side-frame size comes from dock_w and dock_h. Outside dock the two are swapped when
     * mOrientation is neither 0 nor 180.
     */
    private FrameLayout.LayoutParams setPreviewCardImage() {
        FrameLayout.LayoutParams aParams;
        if (mIsDock) {
            aParams = new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.dock_w), (int) getResources().getDimension(R.dimen.dock_h));

        } else {
            if ((mOrientation == 0) || (mOrientation == 180)) {
                aParams = new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.dock_w), (int) getResources().getDimension(R.dimen.dock_h));
            } else {
                aParams = new FrameLayout.LayoutParams((int) getResources().getDimension(R.dimen.dock_h), (int) getResources().getDimension(R.dimen.dock_w));
            }
        }

        aParams.gravity = Gravity.CENTER;

        return aParams;

    }

    /**
     * Portrait card image in dock mode or when mOrientation is 0 or 180, landscape otherwise;
     * front or back by mIsBackSide.
     */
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

        // The side frame shows in mode 3 and in DOCK_MODE unless scanning QR codes.
        if (mCameraMode == DOCK_MODE) {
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

    /**
     * Volume keys are passed on, and keys during focusing are ignored. Any other key ends the
     * session. With pictures, it builds a CameraResult (type 2 in dock, else 0), recognizes a
     * single card or finishes the batch, and broadcasts the update; with none, it closes with code
     * 2.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return false;
        }
        if (mFocusState == FOCUSING)
            return false;
        if (mTakePictureCount != 0) {
            if (mIsDock) {
                mCameraResult = new CameraResult(2, 2, mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
            } else {
                mCameraResult = new CameraResult(0, 2, mDockImageProcessOrder, mCardLanguageOrder, mTripleImageCount, mImageRotateAngle);
            }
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
            Intent intent = new Intent();
            intent.setPackage(this.getPackageName());
            intent.setAction("com.zenvetia.wct.update");
            intent.putExtra("com.zenvetia.wct.batch_recognize", true);
            sendBroadcast(intent);
        } else {
            finishCamera(2, false, null);
        }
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

    /**
     * Releasing the focus key cancels a running autofocus through doFocus(false).
     */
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
        // A snap while the state is already FOCUSING_SNAP_ON_FINISH does nothing, so repeated
        // presses queue at most one capture.
        Log.i("ZenveTia", "doSnap: mFocusState=" + mFocusState);

        // Take the picture at once if the focus mode has no autofocus
        // or the autofocus has already finished.
        if (mFocusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_INFINITY)
                || mFocusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_FIXED)
                || mFocusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_EDOF)
                || (mFocusState == FOCUS_SUCCESS) || (mFocusState == FOCUS_FAIL)) {
            mImageCapture.onSnap();

        } else if (mFocusState == FOCUSING) {
            // Half pressing the shutter (i.e. the focus button event) will
            // already have requested AF for us, so just request capture on
            // pressing the shutter.
            mFocusState = FOCUSING_SNAP_ON_FINISH;
        } else if (mFocusState == FOCUS_NOT_STARTED) {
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
        // The holder is kept for startPreview even when the camera is not open or the activity is
        // pausing.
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
        // First-time setup is deferred through FIRST_TIME_INIT, which onPause removes if still queued.
        if (!mFirstTimeInitialized)
            mHandler.sendEmptyMessage(FIRST_TIME_INIT);
        else
            initializeSecondTime();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
    }

    /**
     * Drops the preview callback before release so no frame arrives for a released camera.
     * mPreviewing becomes false, so restartPreview starts from scratch.
     */
    private void closeCamera() {
        if (mPeriodicEventHandler != null)
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        if (mCameraDevice != null) {
            mCameraDevice.setPreviewCallback(null);
            CameraHolder.instance().release();
            mCameraDevice = null;
            mPreviewing = false;
        }
    }

    /**
     * Opens the preferred camera only when none is held, and sets display orientation 90 on a
     * newly opened device. Any open failure finishes the activity and returns false.
     */
    private boolean ensureCameraDevice() {
        if (mCameraDevice == null) {
            try {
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
        // Reopens the camera if needed and starts the preview. Any failure shows a toast, finishes
        // the activity and returns false.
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

    /**
     * Failures close the camera and are rethrown as RuntimeException rather than
     * CameraHardwareException.
     */
    private void setPreviewDisplay(SurfaceHolder aHolder) {
        try {
            mCameraDevice.setPreviewDisplay(aHolder);
        } catch (Throwable ex) {
            closeCamera();
            throw new RuntimeException("setPreviewDisplay failed", ex);
        }
    }

    /**
     * Starts or stops frame analysis for the current layout. QR mode and automatic dock mode move
     * focus to the default point during the first phase, schedule the periodic focus after 1 s and
     * install the preview callback. Other layouts remove both.
     */
    private void switchModeCameraSetting() {
        if (mIsQRcode || (mIsDock && !mIsManually)) {
            if (mFocusState != FOCUSING) {
                if (mIsFirst) {
                    mFirstFocusPoint = getDefaultFocusPoint(mNoQRCodeCount);
                    if (mNoQRCodeCount == 0) {
                        // For example, on a 1080 × 1920 surface with a saved y of 700, attempt 0
                        // focuses at (540, 700); with no saved value it focuses at (540, 960).
                        int focus = mPreferences.getInt("pref_camera_focus_position_key", -1);
                        if (focus != -1)
                            mFirstFocusPoint.y = focus;
                    }
                    mNoQRCodeCount++;
                    focusOnDefault(mFirstFocusPoint.x, mFirstFocusPoint.y, mIsFirst);
                }
            }
            mPeriodicEventHandler.postDelayed(doPeriodicTask, 1000);
        }
        if (!mIsQRcode && !(mIsDock && !mIsManually)) {
            if (mCameraDevice != null)
                mCameraDevice.setPreviewCallback(null);
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        } else {
            if (mCameraDevice != null && mPreviewCallback != null)
                mCameraDevice.setPreviewCallback(mPreviewCallback);
        }
        // Marks the preview running and mStatus IDLE, which isCameraIdle and canTakePicture require.
        mPreviewing = true;
        mStatus = IDLE;
    }
	/**
	 * Upper limit for the half-size (ZOOM) of the touch rectangle in transCoordinate, in area
	 * units.
	 */
	private static final int RECOVER_CARDURL_SIZE = 250;
	/**
	 * Same value as SET_CAMERA_PARAMETERS_WHEN_IDLE, so MainHandler runs
	 * setCameraParametersWhenIdle(0) when this message arrives.
	 */
	private static final int HIDE_TOAST = 5;

	private static final String TAG = "ZenveTia";

	/*
	 * 
	 * Opening and clearing preview screen related Methods
	 */

	private void startPreview() throws CameraHardwareException {

		// Returns silently while pausing or finishing. Otherwise the old preview is stopped, then
		// the display, orientation, parameters and error callback are set before the preview
		// starts; on success the camera is marked previewing and IDLE.
		if (mPausing || isFinishing()) {
			return;
		}

		if (mPreviewing == true) {
			stopPreview();
		}

		// mSurfaceHolder can still be null when onCreate runs this; surfaceChanged restarts the
		// preview once a surface exists.
		setPreviewDisplay(mSurfaceHolder);

		Util.setCameraDisplayOrientation(this, mCameraID, mCameraDevice);

		setCameraParameters(UPDATE_PARAM_ALL);

		mCameraDevice.setErrorCallback(mErrorCallback);

		try {
			mCameraDevice.startPreview();

		} catch (Throwable ex) {
			closeCamera();
			throw new RuntimeException("startPreview failed", ex);
		}

		mPreviewing = true;
		mStatus = IDLE;
	}

	/*
	 * stop Preview screen
	 */
	private void stopPreview() {
		// Also cancels autofocus so no focus result arrives for a stopped preview; the focus state
		// is cleared in every case.
		if (mCameraDevice != null && mPreviewing == true) {
			mCameraDevice.stopPreview();
			mCameraDevice.cancelAutoFocus();
		}
		mPreviewing = false;
		clearFocusState();

	}

	/**
	 * An exact STANDARD_WIDTH x STANDARD_HEIGHT size wins. Otherwise the size larger than MIN_PIXELS
	 * whose count is closest to STANDARD_PIXELS is chosen. For 2048x1536 against 1920x1080 the
	 * differences are 1,225,728 and 153,600, so 1920x1080 is picked. Returns null when no size
	 * is large enough.
	 */
	private Size getOptimalPictureSize(List<Size> sizes) {

		Size pictureSize = null;
		int twoMpSizeIndex = -1;
		long minDiff = Long.MAX_VALUE;
		int index = 0;

		for (Size size : sizes) {
			if (size.width == STANDARD_WIDTH && size.height == STANDARD_HEIGHT) {
				pictureSize = size;
				break;
			} else {
				long currentSize = (long) (size.width * size.height);
				if (currentSize > MIN_PIXELS) {

					if (Math.abs(currentSize - STANDARD_PIXELS) < minDiff) {
						minDiff = Math.abs(currentSize - STANDARD_PIXELS);
						twoMpSizeIndex = index;
					}
				}
				index++;
			}
		}

		// index advances only in the else branch, which runs for every size until an exact match
		// breaks the loop, so it always matches the list position.
		if (pictureSize == null && twoMpSizeIndex >= 0) {
			return sizes.get(twoMpSizeIndex);
		}

		return pictureSize;
	}

	/**
	 * @param previewSizes
	 *            :supported preview sizes of preview.
	 * @param PreviewRatio
	 *            :aspect ratio of preiview size of preview.
	 * */
	private Size getOptimalPreviewSize(List<Size> previewSizes,
			double PreviewRatio) {

		if (previewSizes == null) {
			return null;
		}

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int diff = 0;

		Display display = getWindowManager().getDefaultDisplay();
		// The target is the display's short side, for example 1080 on a 1080 × 1920 phone.
		int targetHeight = Math.min(display.getHeight(), display.getWidth());

		if (targetHeight <= 0) {
			WindowManager wm = (WindowManager) Camera.this
					.getSystemService(WINDOW_SERVICE);
			Display dis = wm.getDefaultDisplay();
			targetHeight = dis.getHeight();
		}

		// Try to find an size match aspect ratio and size
		for (Size size : previewSizes) {
			// A ratio within 0.05 of the picture's width/height ratio counts as a match.
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - PreviewRatio) > 0.05)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			Log.i(TAG, "No preview size match the aspect ratio");
			for (Size size : previewSizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
			/* get previewSize half small than the origin matched previewSize. */
		} else {
			// On displays over 1000 px, a second pass prefers half the target height. It continues
			// from the first pass's minDiff and switches to a size only if it is closer to half
			// the target, or to any match when the first fit was exact. Example, target 1080 with
			// 4:3 sizes 1440×1080, 960×720, 640×480: pass one picks 1440×1080 (diff 0); pass two
			// ends at 640×480 (diff 60).
			if (targetHeight > 1000) {
				for (Size size : previewSizes) {
					double ratio = (double) size.width / size.height;
					if (Math.abs(ratio - PreviewRatio) > 0.05)
						continue;
					if (Math.abs(size.height - targetHeight / 2) < minDiff
							|| minDiff == 0) {
						optimalSize = size;
						diff = Math.abs(size.height - targetHeight / 2);
						minDiff = diff;
					}
				}
			}
		}
		return optimalSize;
	}

	/**
	 * A null supported list counts as unsupported.
	 */
	private boolean isSupported(String value, List<String> supported) {
		return supported != null && supported.indexOf(value) >= 0;
	}

	/**
	 * Reads the preferences, and sets/resets the camera parameters.
	 */
	private void updateCameraParametersPreference() {
		// Set picture size
		Size optimalSize = getOptimalPictureSize(mParameters
				.getSupportedPictureSizes());
		// Requires at least one supported picture size above MIN_PIXELS or exactly 1600 × 1200;
		// otherwise optimalSize is null here.
		mParameters.setPictureSize(optimalSize.width, optimalSize.height);

		// Set a proper PreviewFrameLayout
		Size currentSize = mParameters.getPictureSize();
		PreviewFrameLayout frameLayout = (PreviewFrameLayout) findViewById(R.id.frame_layout);
		// The frame aspect is height/width, while the preview ratio below is width/height. For
		// example, 1600 × 1200 gives 0.75 and 1.333.
		frameLayout.setAspectRatio((double) currentSize.height
				/ currentSize.width);

		// Set preview size
		Size optimalPreviewSize = getOptimalPreviewSize(mParameters
				.getSupportedPreviewSizes(), (double) currentSize.width
				/ currentSize.height);
		if (optimalPreviewSize != null) {
			mPreviewSize = optimalPreviewSize;
			Size original = mParameters.getPreviewSize();
			if (!original.equals(optimalPreviewSize)) {
				mParameters.setPreviewSize(optimalPreviewSize.width,
						optimalPreviewSize.height);

				// Set and read back the parameters to get the latest values
				mCameraDevice.setParameters(mParameters);
				mParameters = mCameraDevice.getParameters();
			}
		}

		// QR mode sets only the focus mode; the torch is handled by switchModeInterface and the QR
		// light button.
		if (mIsQRcode) {
			mFocusMode = mPreferences.getString(
					"pref_camera_focusmode_key", "auto");

			if (isSupported(mFocusMode, mParameters
					.getSupportedFocusModes())) {
				mParameters.setFocusMode(mFocusMode);
			} else {
				mFocusMode = mParameters.getFocusMode();
				if (mFocusMode == null) {
					mFocusMode = "auto";
				}
				mParameters.setFocusMode(mFocusMode);
			}
		} else {

			mSceneMode = mPreferences.getString(
					"pref_camera_imagemode_key", this
							.getString(R.string.pref_camera_scenemode_default));
			if (isSupported(mSceneMode, mParameters.getSupportedSceneModes())) {
				if (!mParameters.getSceneMode().equals(mSceneMode)) {
					mParameters.setSceneMode(mSceneMode);

					// Read back the parameters after changing the scene mode.
					mCameraDevice.setParameters(mParameters);
					mParameters = mCameraDevice.getParameters();
				}
			} else {
				mSceneMode = mParameters.getSceneMode();
				if (mSceneMode == null) {
					mSceneMode = "auto";
				}
			}

			// Flash and focus preferences apply only in the auto scene mode. Any other scene keeps
			// the device's current focus mode.
			if ("auto".equals(mSceneMode)) {
				// set flash
				mHasFlash = AppPreferenceManager.getCameraFlashValue(getApplicationContext());
				if (mHasFlash) {
					String flashMode = mPreferences.getString(
							"pref_camera_flashmode_key", getString(R.string.pref_camera_flashmode_default));

					if (isSupported(flashMode, mParameters
							.getSupportedFlashModes())) {
						mParameters.setFlashMode(flashMode);
					} else {
						setFlashMode(Parameters.FLASH_MODE_OFF);
					}
				} else {
					setFlashMode(Parameters.FLASH_MODE_OFF);
				}
				mFocusMode = mPreferences.getString(
						"pref_camera_focusmode_key", getString(R.string.pref_camera_focusmode_default));

				if (isSupported(mFocusMode, mParameters
						.getSupportedFocusModes())) {
					mParameters.setFocusMode(mFocusMode);
				} else {
					mFocusMode = mParameters.getFocusMode();
					if (mFocusMode == null) {
						mFocusMode = "auto";
					}
				}

			} else {
				mFocusMode = mParameters.getFocusMode();
			}

		}

	}

	// We separate the parameters into several subsets, so we can update only
	// the subsets actually need updating.
	private void setCameraParameters(int updateSet) {
		// Reads fresh parameters, applies the requested subsets and writes them back. For example,
		// UPDATE_PARAM_ALL (−1) & 4 is non-zero, so the preferences are applied.
		mParameters = mCameraDevice.getParameters();

		if ((updateSet & UPDATE_PARAM_PREFERENCE) != 0) {
			updateCameraParametersPreference();
		}

		mCameraDevice.setParameters(mParameters);

	}

	// If the Camera is idle, update the parameters immediately, otherwise
	// accumulate them in mUpdateSet and update later.
	private void setCameraParametersWhenIdle(int additionalUpdateSet) {
		// While the camera is busy, the bits stay in mUpdateSet and a retry is posted once, 1 s
		// later.
		mUpdateSet |= additionalUpdateSet;
		if (mCameraDevice == null) {
			mUpdateSet = 0;
			return;
		} else if (isCameraIdle()) {
			setCameraParameters(mUpdateSet);
			mUpdateSet = 0;
		} else {
			if (!mHandler.hasMessages(HIDE_TOAST))
				mHandler.sendEmptyMessageDelayed(HIDE_TOAST, 1000);
		}

	}


	/**
	 * Any interaction restarts the two-minute keep-screen-on window.
	 */
	public void onUserInteraction() {
		super.onUserInteraction();
		keepScreenOnAwhile();
	}

	/**
	 * Clears the keep-screen-on flag and its pending timeout, as onPause needs.
	 */
	private void resetScreenOn() {
		mHandler.removeMessages(CLEAR_SCREEN_DELAY);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void keepScreenOnAwhile() {
		mHandler.removeMessages(CLEAR_SCREEN_DELAY);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Keeps the screen on for SCREEN_DELAY (two minutes) after the last interaction.
		mHandler.sendEmptyMessageDelayed(CLEAR_SCREEN_DELAY, SCREEN_DELAY);
	}

	/*
	 * Utility Methods
	 */
	public static void setFocusRect(ImageView ivFocus, int x, int y) {
		// Negative positions snap to 0, and positions past the far edge snap to the edge minus the
		// marker size; the marker is then shown at that position.
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) ivFocus
				.getLayoutParams();

		if (x < 0) {
			x = 0;
		} else if (x + ivFocus.getHeight() > mSurfaceView.getWidth()) {
			x = mSurfaceView.getWidth() - ivFocus.getHeight();
		}

		if (y < 0) {
			y = 0;
		} else if (y + ivFocus.getWidth() > mSurfaceView.getHeight()) {
			y = mSurfaceView.getHeight() - ivFocus.getHeight();
		}
		layout.leftMargin = x;
		layout.topMargin = y;
		ivFocus.setLayoutParams(layout);
		ivFocus.setVisibility(View.VISIBLE);
	}

	/**
	 * Applies the touch rectangle as a single metering area of weight 400, but only when the
	 * device supports metering areas and transCoordinate has just set mCheckTouchAres.
	 */
	protected void setPreviewMeteringAreaDetect(int[] TouchCoord) {
		if (mCameraDevice != null) {
			Parameters p = mCameraDevice.getParameters();
			List<Area> meterAreas = new ArrayList<Area>();
			if (p.getMaxNumMeteringAreas() > 0 && (mCheckTouchAres != 0)) {
				Rect areaRect = new Rect(TouchCoord[0], TouchCoord[1],
						TouchCoord[2], TouchCoord[3]);
				meterAreas.add(new Area(areaRect, 400));
				p.setMeteringAreas(meterAreas);
				mCameraDevice.setParameters(p);
			}
		}
	}

	/**
	 * Applies the touch rectangle as the focus area with weight 1000, then clears mCheckTouchAres.
	 * It must therefore run after the metering call that shares the flag.
	 */
	protected void setPreviewFocusAreaDetect(int[] TouchCoord) {
		if (mCameraDevice != null) {
			Parameters p = mCameraDevice.getParameters();
			List<Area> focusAreas = new ArrayList<Area>();

			if (p.getMaxNumFocusAreas() > 0 && (mCheckTouchAres != 0)) {
				Rect areaRect = new Rect(TouchCoord[0], TouchCoord[1],
						TouchCoord[2], TouchCoord[3]);
				Log.d(TAG, "setPreviewFocusAreaDetect: " + areaRect);
				focusAreas.add(new Area(areaRect, 1000));
				p.setFocusAreas(focusAreas);

				mCameraDevice.setParameters(p);
			}
		}
		mCheckTouchAres = 0;
	}

	/**
	 * Converts a touch point into a rectangle in −1000..1000 area coordinates, choosing one of
	 * four quadrants of the mirrored surface. The half-size ZOOM is at most RECOVER_CARDURL_SIZE
	 * and shrinks near the edges. The result is also stored in mTouch.
	 */
	private int[] transCoordinate(int x, int y) {
		int ZOOM = 0;
		if (getCorrectCameraOrientation() == 270) {
			y = mSurfaceView.getHeight() - y;
		}
		int top = 0;
		int left = 0;
		int bottom = 0;
		int right = 0;
		int viewH_unit = mSurfaceView.getHeight() / 2;
		int viewW_unit = mSurfaceView.getWidth() / 2;

		float Yunit = 1000.0f / viewH_unit; // y direction unit
		float Xunit = 1000.0f / viewW_unit; // x direction unit

		// Example on 1080 × 1920, touch (100, 100), orientation 90: x becomes 980, in the third
		// branch. ZOOM becomes 440, then 100. (960 − 100) × 1000/960 gives −895, so left −995 and
		// right −795. 440 × 1000/540 gives 814, so top 714 and bottom 914.
		if ((x < mSurfaceView.getWidth()) && (y < mSurfaceView.getHeight())) {
			x = mSurfaceView.getWidth() - x; // 相反的
			mCheckTouchAres = 1;

			if ((y >= 0 && y < viewH_unit) && (x >= 0 && x < viewW_unit)) {
				ZOOM = 10; // Right_Top
				if (y == 0 && x == 0) {
					x = 10;
					y = 10;
				} else if (y != 0 && x != 0) {
					if (y >= RECOVER_CARDURL_SIZE && x >= RECOVER_CARDURL_SIZE) {
						ZOOM = RECOVER_CARDURL_SIZE;
					} else if (y > x) {
						ZOOM = x;
					} else {
						ZOOM = y;
					}
				} else if (y == 0) {
					y = 10;
				} else {
					x = 10;
				}

				left = (int) ((((viewH_unit - y) * Yunit) * (-1))) - ZOOM;
				top = (int) ((((viewW_unit - x) * Xunit) * (-1))) - ZOOM;
				bottom = (int) ((((viewW_unit - x) * Xunit) * (-1))) + ZOOM;
				right = (int) ((((viewH_unit - y) * Yunit) * (-1))) + ZOOM;
			} else if ((y > viewH_unit) && (x >= 0 && x < viewW_unit)) {
				ZOOM = RECOVER_CARDURL_SIZE; // Right_Bottom
				if ((y - viewH_unit) < RECOVER_CARDURL_SIZE
						|| x < RECOVER_CARDURL_SIZE) {
					if (y - viewH_unit < x) {
						ZOOM = (y - viewH_unit);
					} else if (y - viewH_unit > x) {
						ZOOM = x;
					}
				}

				left = (int) (((y - viewH_unit) * Yunit)) - ZOOM;
				top = (int) (((x * Xunit) * (-1))) - ZOOM;
				bottom = (int) (((x * Xunit) * (-1))) + ZOOM;
				right = (int) (((y - viewH_unit) * Yunit)) + ZOOM;
			} else if ((y >= 0 && y < viewH_unit) && x > viewW_unit) {
				ZOOM = RECOVER_CARDURL_SIZE; // Left_Top
				if (y < RECOVER_CARDURL_SIZE
						|| (x - viewW_unit) < RECOVER_CARDURL_SIZE) {
					ZOOM = (x - viewW_unit);
					if (y < x - viewW_unit)
						ZOOM = y;
				}
				left = (int) ((((viewH_unit - y) * Yunit) * (-1))) - ZOOM;
				top = (int) (((x - viewW_unit) * Xunit)) - ZOOM;
				bottom = (int) (((x - viewW_unit) * Xunit)) + ZOOM;
				right = (int) ((((viewH_unit - y) * Yunit) * (-1))) + ZOOM;
			} else if (y > viewH_unit && x > viewW_unit) {
				ZOOM = RECOVER_CARDURL_SIZE; // Left_Bottom
				if ((y - viewH_unit) < RECOVER_CARDURL_SIZE
						|| (x - viewW_unit) < RECOVER_CARDURL_SIZE) {
					ZOOM = (x - viewW_unit);
					if (y - viewH_unit < x - viewW_unit)
						ZOOM = (y - viewH_unit);
				}

				left = (int) (((y - viewH_unit) * Yunit)) - ZOOM;
				top = (int) (((x - viewW_unit) * Xunit)) - ZOOM;
				bottom = (int) (((x - viewW_unit) * Xunit)) + ZOOM;
				right = (int) (((y - viewH_unit) * Yunit)) + ZOOM;
			}

		}

		// A point in no branch, such as one outside the surface or exactly on a quadrant border (y
		// equal to viewH_unit or x equal to viewW_unit), leaves all four values 0 and gets this
		// fixed small rectangle.
		if (left == 0 && top == 0 && right == 0 && bottom == 0) {
			left = 203;
			top = -80;
			right = 205;
			bottom = -78;
		}

		// Each edge is clamped into the camera's −1000..1000 range.
		left = clamp(left, -1000, 1000);
		top = clamp(top, -1000, 1000);
		right = clamp(right, -1000, 1000);
		bottom = clamp(bottom, -1000, 1000);
		if (left == right) {
			if (left > 0) {
				left -= 1;
			} else
				left += 1;
		}
		if (top == bottom) {
			if (top > 0) {
				top -= 1;
			} else
				top += 1;
		}
		mCheckTouchAres = 1;
		mTouch = new int[] { left, top, right, bottom };
		return mTouch;

	}

	/**
	 * Surface center moved down 150 px per offset step. For example, a 1080 × 1920 surface with
	 * offset 2 gives (540, 1260).
	 */
	private Point getDefaultFocusPoint(int offsetHeight) {
		Point point = new Point();

		int x = mSurfaceView.getWidth() / 2;
		int y = mSurfaceView.getHeight() / 2;
		/*
		 * Default focus position based on offset height
		 */
		y += offsetHeight * 150;

		point.x = x;
		point.y = y;
		return point;
	}

	/**
	 * Recognizes the current card in the background with one language. On side 2 (back still
	 * pending) the front language is used. RecognizeCardTask then receives a single language, so
	 * it processes only the front image.
	 */
	private void saveHasTokenPic() {
		if (mCardSide == 0x02) {
			mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
		}

		new RecognizeCardTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				mDefaultLanguage);
	}

	/**
	 * Camera 0's mounting angle combined with the display rotation. For example, a back camera at
	 * 90 gives 90 at rotation 0 and (90 − 270 + 360) % 360 = 180 at rotation 3; a front camera at
	 * 270 gives (360 − 270) % 360 = 90 at rotation 0.
	 */
	public int getCorrectCameraOrientation() {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		int degrees = 0;
		android.hardware.Camera.getCameraInfo(0, info);
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		if (rotation != 0) {
			if (rotation != 1) {
				if (rotation != 2) {
					if (rotation == 3) {
						degrees = 270;
					}
				} else {
					degrees = 180;
				}
			} else {
				degrees = 90;
			}
		}
		return info.facing == 1 ? (360 - (info.orientation + degrees) % 360) % 360
				: (info.orientation - degrees + 360) % 360;
	}

	/**
	 * Limits value to the range min..max; max is checked first.
	 */
	private int clamp(int value, int min, int max) {
		if (value > max) {
			return max;
		}
		if (value < min) {
			return min;
		}
		return value;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onClick(View view) {
	}

	/**
	 * Surface creation needs no work here; surfaceChanged sets the holder and starts the preview.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * Wraps one shot: onSnap marks a snapshot in progress, capture pushes the cached parameters
	 * and calls takePicture, and the image arrives in JpegPictureCallback.
	 */
	private class ImageCapture {

		/**
		 * Adds the JPEG to the media store with a time-based title and mPicRotate. Returns the
		 * index ImageManager writes, or 0 on any exception.
		 */
		private int storeImage(byte[] data, String currLanguage) {

			try {
				long dateTaken = System.currentTimeMillis();
				String title = createName(dateTaken);

				int[] idx = new int[1];
				ImageManager.addImage(mContentResolver, title, dateTaken,
						"", currLanguage, null, data, idx, mPicRotate);

				return idx[0];
			} catch (Exception ex) {
				Log.i(TAG, "storeImage Exception=", ex);
			}
			return 0x00000000;
		}

		public void initiate() {
			if (mCameraDevice == null) {
				return;
			}
			capture();
		}

		private void capture() {

			mCameraDevice.setParameters(mParameters);


			// mIsSafeTakePicture blocks a second takePicture until JpegPictureCallback sets it
			// back.
			if (mIsSafeTakePicture) {
				mCameraDevice.takePicture(mShutterCallback, null,
						null, new JpegPictureCallback());
				mIsSafeTakePicture = false;
			}

			// takePicture stops the preview, so the flag is cleared; restartPreview or onResume
			// starts it again.
			mPreviewing = false;
		}

		public void onSnap() {

			// Snaps while pausing or while another snapshot is in progress are ignored.
			if (mPausing || mStatus == SNAPSHOT_IN_PROGRESS) {
				return;
			}

			mCaptureStartTime = System.currentTimeMillis();
			mPostViewPictureCallbackTime = 0;
			mStatus = SNAPSHOT_IN_PROGRESS;
			mImageCapture.initiate();

		}

	}

	/**
	 * Supplies one identical indicator page per title; only the titles differ. Titles are rebuilt
	 * on each call, so the selected page gets the focus color and the others the normal color.
	 */
	class GuidePageAdapter extends PagerAdapter {
		private ArrayList<String> mList;

		public GuidePageAdapter(ArrayList<String> mList) {
			this.mList = mList;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object arg1) {
			return view == arg1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			SpannableString ss1;
			// The span flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, covering the whole title.
			if (mViewPager.getCurrentItem() == position) {
				ss1 = new SpannableString(mList.get(position));
				ss1.setSpan(new ForegroundColorSpan(getResources().getColor(
						R.color.camera_mode_focus)), 0, mList.get(position)
						.length(), 33);
			} else {
				ss1 = new SpannableString(mList.get(position));
				ss1.setSpan(new ForegroundColorSpan(getResources().getColor(
						R.color.camera_mode_normal)), 0, mList.get(position)
						.length(), 33);
			}
			return ss1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = getLayoutInflater().inflate(
					R.layout.camera_switch_indicator, null);
			container.addView(view);
			return view;
		}
	}

	/**
	 * Runs this activity's delayed tasks on the main thread: the screen-on timeout, the preview
	 * restart after a dock shot, first-time setup, and the idle parameter update.
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CLEAR_SCREEN_DELAY:
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;

			case RESTART_PREVIEW:
				restartPreview();
				if (mJpegPictureCallbackTime != 0) {
					long now = System.currentTimeMillis();
					mJpegCallbackFinishTime = now - mJpegPictureCallbackTime;
					mJpegPictureCallbackTime = 0;
				}
				break;

			case FIRST_TIME_INIT:
				initializeFirstTime();

				// After first-time setup, the mode layout is applied 1 s later through
				// camera_mode.
				Message message = new Message();
				message.what = R.id.camera_mode;
				mCameraHandler.sendMessageDelayed(message, 1000);
				break;

			case SET_CAMERA_PARAMETERS_WHEN_IDLE:
				setCameraParametersWhenIdle(0);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Handles each autofocus result. It reapplies the preferred focus mode when the info button is
	 * shown, schedules or cancels the next periodic focus, records success or failure, takes the
	 * picture when a snap was queued or auto snap is on, and steps the default focus point during
	 * the first dock phase.
	 */
	private final class AutoFocusCallback implements
			android.hardware.Camera.AutoFocusCallback {
		@Override
		public void onAutoFocus(boolean focused, android.hardware.Camera camera) {
			if (mInfoBtn != null && mInfoBtn.getVisibility() == View.VISIBLE) {
				mFocusMode = mPreferences.getString(
						"pref_camera_focusmode_key",
						"macro");
				android.hardware.Camera.Parameters parameters = mCameraDevice.getParameters();
				parameters.setFocusMode(mFocusMode);
				mCameraDevice.setParameters(parameters);
			}

			// QR mode, and automatic dock mode before text is found, retry focus every 3 s. Manual
			// dock or found text stop the retries.
			if (mIsQRcode) {
				mPeriodicEventHandler.postDelayed(doPeriodicTask, 3000);
			} else if (mIsDock && !mHasRecogText) {
				if (!mIsManually) {
					mPeriodicEventHandler.postDelayed(doPeriodicTask, 3000);
				} else {
					mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
				}
			}

			if (!mIsQRcode) {
				if (mHasRecogText || mIsManually) {
					mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
				}
			}

			mFocusCallbackTime = System.currentTimeMillis();
			mAutoFocusTime = mFocusCallbackTime - mFocusStartTime;
			// A queued snap or auto snap returns mStatus to IDLE and, outside QR mode, takes the
			// picture.
			if (mFocusState == FOCUSING_SNAP_ON_FINISH || mIsAutoSnap) {
				if (focused) {
					mFocusState = FOCUS_SUCCESS;
				} else {
					mFocusState = FOCUS_FAIL;
				}
				mStatus = IDLE;
				if (!mIsQRcode) {
					mImageCapture.onSnap();
				}
				mIsAutoSnap = false;
			} else if (mFocusState == FOCUSING) {
				// The beep sounds only for a plain focus request, not when a shot follows.
				if (mFocusToneGenerator != null) {
					mFocusToneGenerator
							.startTone(ToneGenerator.TONE_PROP_BEEP2);
				}
				if (focused) {
					mFocusState = FOCUS_SUCCESS;
				} else {
					mFocusState = FOCUS_FAIL;
				}
			} else if (mFocusState == FOCUS_NOT_STARTED) {
				if (focused) {
					mFocusState = FOCUS_SUCCESS;
				} else {
					mFocusState = FOCUS_FAIL;
				}
			}

			// While dock searches for its first hit, each focus result moves the default point
			// further down: with count n, y is center + 150 n, for example 1110, 1260, 1410 on a
			// 1920-high surface.
			if (mIsDock && mIsFirst && !mHasRecogText) {
				mFirstFocusPoint = getDefaultFocusPoint(mNoQRCodeCount);
				focusOnDefault(mFirstFocusPoint.x, mFirstFocusPoint.y, mIsFirst);
				mNoQRCodeCount++;
			}
			updateFocusIndicator();
		}
	}
	
	/**
	 * Receives every preview frame while switchModeCameraSetting has installed it. In QR mode each
	 * frame is copied and decoded unless a task is running. In dock mode it either saves one frame
	 * as a temp JPEG after ten failed first-phase attempts, or copies a frame for stability
	 * detection when detection is allowed.
	 */
	private final class PreviewCallback implements
	android.hardware.Camera.PreviewCallback {
		@Override
		public synchronized void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
		if (mIsQRcode) {
			if (!mIsRunning && !mIsQRRecog) {
				mIsQRRecog = true;
				mYUVData = new byte[data.length];
				// The copy gives the background task its own frame array.
				System.arraycopy(data, 0, mYUVData, 0, data.length);
				new QRCodeRecognizeTask()
				.execute(mIsQRcode, mIsDock);
			}
		} else if (mIsDock) {
			if (mIsShowDialog) {
				return;
			}
			if (mIsFirst && mNoQRCodeCount >= 10) {
				mIsFirst = false;
				// Save CardImage to Temp Folder
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Frames are NV21, the default preview format, and compressed at quality 100 into
				// the temp file the warning dialog uses.
				YuvImage image = new YuvImage(data, ImageFormat.NV21,
						mPreviewSize.width, mPreviewSize.height, null);
				Rect rect = new Rect(0, 0, mPreviewSize.width,
						mPreviewSize.height);
				image.compressToJpeg(rect, 100, baos);
				FileOutputStream fileStream = null;
				try {
					String TempImage = FileManager.TEMP_PATH + "QRCode.jpg";
					fileStream = new FileOutputStream(TempImage);
					fileStream.write(baos.toByteArray());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fileStream != null) {
							fileStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Frames are skipped while an auto snap is queued or while the device lies flat
				// (mCanDetectQRCode false).
				if (!mIsRunning && !mIsQRRecog) {
					if (mIsAutoSnap) {
						return;
					}
					if (!mCanDetectQRCode) {
						return;
					}
					mIsRunning = true;
					mYUVData = new byte[data.length];
					System.arraycopy(data, 0, mYUVData, 0, data.length);
					if (!mIsManually) {
						new QRCodeRecognizeTask().execute(
								mIsQRcode, mIsDock);
					}
				}
			}
		}
	}
	}

	/**
	 * On a single-finger touch with no focus running: outside QR mode, the touch becomes metering
	 * and focus areas and marks a touch focus; in every mode, the focus state is cleared and
	 * autofocus starts. It returns false so other touch handling continues.
	 */
	private class MyTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int count = event.getPointerCount();
			mStaticTouchFrame[0] = (int) event.getX();
			mStaticTouchFrame[1] = (int) event.getY();
			if (count == 1 && mFocusState == FOCUS_NOT_STARTED) {
				if (mIsQRcode) {
					mIsTouchFocus = false;
				} else {
					mIsTouchFocus = true;
					setPreviewMeteringAreaDetect(transCoordinate(
							(int) event.getX(), (int) event.getY()));
					// Marker box: 100 px left of and 100 px below the touch, stored as absolute
					// values.
					mStaticTouchFocusView[0] = Math
							.abs((int) event.getX() - 100);
					mStaticTouchFocusView[1] = Math
							.abs((int) event.getY() + 100);
					mStaticTouchFocusView[2] = 100;
					mStaticTouchFocusView[3] = 100;
					// Uses mTouch from the transCoordinate call just above. The metering call must
					// come first because this call clears mCheckTouchAres.
					setPreviewFocusAreaDetect(mTouch);
				}
				clearFocusState();
				doFocus(true);
			}
			return false;
		}
	}
	
	/**
	 * Recognizes the captured images with the native SDK and opens CardEditorActivity with the
	 * result. Each language argument handles one side: index 0 the front image with
	 * mFrontImageProcessSetting, later indexes the back with mImageProcessSetting. The progress
	 * dialog covers the work, and onPostExecute ends the session whatever the outcome.
	 */
	private class RecognizeCardTask extends AsyncTask<Byte, Integer, Boolean> {
		private ProgressDialog mProgressDialog = null;

		public RecognizeCardTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = ProgressDialog.show(Camera.this, null,
					getString(R.string.Tip_PreparingData), true);
		}

		protected Boolean doInBackground(Byte... langs) {
			Boolean result = false;

			try {
				PackageInfo package_info = getApplicationContext()
						.getPackageManager().getPackageInfo(
								getApplicationContext().getPackageName(),
								PackageManager.GET_SIGNATURES);
				// The app's first signing certificate, as its character string, is passed to the
				// recognizer below.
				Signature[] signs = package_info.signatures;

				// Application data path
				ApplicationInfo appInfo = getApplicationContext()
						.getApplicationInfo();
				String SDK_Data_Path = appInfo.dataDir + File.separator;

				String cardId = null;
				CardModel card = new CardModel();
				cardId = mCardName[3];
				card.mID = cardId;
				card.mCreatedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(),
						"yyyy-MM-dd HH:mm:ss.SSS");
				card.mRecognizedTime = card.mCreatedTime;

				ParserUtil.PARSER_PARAM parserParamFront = new ParserUtil.PARSER_PARAM();
				parserParamFront.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
				parserParamFront.mCardType = 0;
				parserParamFront.mIsPhoneFormat = AppPreferenceManager
						.getAutoPhoneFormatValue(Camera.this);
				parserParamFront.mIsAddCountryCode = AppPreferenceManager
						.getAutoPhoneCountryCodeValue(Camera.this);

				char[] cardResult = new char[2048];
				int[] mRawImageWidth = new int[2];
				boolean isSuccess = true;
				for (int i = 0; i < langs.length; i++) {
					int imageProcessMode = mFrontImageProcessSetting;
					int isOriginal;
					byte[] image = null;
					String imagePath;
					if (i == 0) {
						imagePath = com.zenvetia.bcr.worldcard.managers.ImageManager
								.getCardImagePath(cardId, true);
						image = FileUtil
								.readBytesFromFile(imagePath);
					} else {
						imageProcessMode = mImageProcessSetting;
						imagePath = com.zenvetia.bcr.worldcard.managers.ImageManager
								.getCardImagePath(cardId, false);
						image = FileUtil
								.readBytesFromFile(imagePath);
					}
					// A missing image stops the loop, and no editor is opened.
					if (image == null) {
						isSuccess = false;
						break;
					}
					BitmapFactory.Options sizeOptions = BitmapUtil
							.getSizeOptions(image);
					Log.d("ZenveTia","getSizeOptions: ["
							+ sizeOptions.outWidth + ","
							+ sizeOptions.outHeight + "]");
					if (i == 0) {
						card.mFrontRecognizedLang = String.valueOf(langs[i]);
						parserParamFront.mCardSide = 0;
						// The raw width recorded for each side is the longer edge of the image.
						mRawImageWidth[0] = Math.max(sizeOptions.outWidth,
								sizeOptions.outHeight);
					} else {
						card.mRearRecognizedLang = String.valueOf(langs[i]);
						parserParamFront.mCardSide = 1;
						mRawImageWidth[1] = Math.max(sizeOptions.outWidth,
								sizeOptions.outHeight);
					}

					// Processing writes an enhanced bitmap and recognition reads it instead of the
					// raw file; the bitmap-path flag is true for every index except 1.
					if (imageProcessMode != 0) {
						// Enhance the image first and recognize the processed bitmap
						String bitmapPath = com.zenvetia.bcr.worldcard.managers.ImageManager
								.getCardBitmapPath(cardId, i != 1);
						int[] cropPoints = new int[8];
						for (int j = 0; j < 8; j++) {
							cropPoints[j] = -1;
						}
						JNISDK_ENHANCE.AutoImageProcess(image, 1, imageProcessMode,
								cropPoints, bitmapPath.getBytes(), imagePath.getBytes(), 1);
						image = FileUtil.readBytesFromFile(bitmapPath);
						isOriginal = 0;
					} else {
						isOriginal = 1;
					}

					// Recognition
					int imageWidth = 0;
					byte exportLang = (byte) (AppPreferenceManager
							.getInstance().getExportLang(Camera.this));
					imageWidth = JNISDK.Understanding_BizCard_Batch(
							SDK_Data_Path.getBytes(), image, isOriginal,
							1, cardResult, (byte) -1, langs[i],
							exportLang, signs[0].toCharsString().getBytes());
					// Rotate raw image
					if (imageWidth > 0) {
						// A positive width from recognition triggers an in-place rotation of the
						// raw JPEG.
						JNISDK.JpegFileRotation(imagePath.getBytes(),
								imageWidth, imagePath.getBytes());
					}
					FileUtil.copyFileForResize(imagePath);
				}

				if (isSuccess) {
					// cardResult holds the output of the last side processed; a clone goes into
					// the parser parameters.
					parserParamFront.mResult = cardResult.clone();

					Intent intent = new Intent(getApplicationContext(),
							CardEditorActivity.class);
					intent.putExtra("card_id", card.mID);
					intent.putExtra("parser_param_front", parserParamFront);
					intent.putExtra("raw_image_width", mRawImageWidth);
					intent.putExtra("reference_show_note", true);
					intent.putExtra("new_mode", 2);
					startActivity(intent);

					result = true;
				} else {
					result = false;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				result = false;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// ========Recognize Card Finish========
			mIsRecognizing = false;
			// finishCamera runs even when recognition failed or threw.
			finishCamera(0, true, mCameraResult);
		}
	}

    //----- Call back after captured
    private final class JpegPictureCallback implements android.hardware.Camera.PictureCallback {
        /**
         * Receives each captured JPEG. It resets the focus mode, fixes the stored rotation, counts
         * the card and records its process setting and language. It then saves the image to the
         * media store (outside dock) or to the card file with a batch row (dock). Finally it
         * updates the dock counters and allows the next takePicture.
         */
        public JpegPictureCallback() {
        }

        @Override
        public void onPictureTaken(byte[] jpegData, final android.hardware.Camera camera) {
            if (mInfoBtn != null) {
                if (mInfoBtn.getVisibility() == View.VISIBLE) {
                    mFocusMode = mPreferences.getString(
                            "pref_camera_focusmode_key",
                            "macro");
                    android.hardware.Camera.Parameters param = mCameraDevice.getParameters();
                    param.setFocusMode(mFocusMode);
                    mCameraDevice.setParameters(param);
                }
            }
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(0, info);
            // For a sensor at 90, mPicRotate 0 stays 0 and 90 stays 90. For a sensor at 270, 0
            // becomes 180 and 90 becomes 270.
            if (info.orientation == 90 || info.orientation == 270) {
                if (mPicRotate == 0) {
                    mPicRotate = ((info.orientation - 90) + 360) % 360;
                } else {
                    mPicRotate = ((info.orientation) + 360) % 360;
                }
            }
            // A shot that lands after onPause only allows the next takePicture.
            if (mPausing) {
                mIsSafeTakePicture = true;
                return;
            }

            mIsTakePicture = true;
            mJpegPictureCallbackTime = System.currentTimeMillis();
            if (mPostViewPictureCallbackTime != 0) {
                mShutterToPictureDisplayedTime =
                        mPostViewPictureCallbackTime - mShutterCallbackTime;
                mPictureDisplayedToJpegCallbackTime =
                        mJpegPictureCallbackTime - mPostViewPictureCallbackTime;
            } else {
                mShutterToPictureDisplayedTime =
                        mRawPictureCallbackTime - mShutterCallbackTime;
                mPictureDisplayedToJpegCallbackTime =
                        mJpegPictureCallbackTime - mRawPictureCallbackTime;
            }
            long nTimeToOSDDisappear = 1200 - mPictureDisplayedToJpegCallbackTime;

            // A shot is counted only when it is not a back side, and in dock only on side 1, so a
            // duplex card counts once.
            if (!mIsBackSide)
                if (mIsDock) {
                    if (mCardSide == 1)
                        mTakePictureCount++;
                } else
                    mTakePictureCount++;
            mDockImageProcessOrder.add(mImageProcessSetting);
            mCardLanguageOrder.add(mDefaultLanguage);

            Log.i("CamDebug20201110", "mIsDock=" + mIsDock);
            //----- Save Image
            if (!mIsDock) {
                // Outside dock the JPEG goes through ImageManager.addImage and the preview stops.
                mImageCapture.storeImage(jpegData, mCurrentImageName);
                mJpegPictureCallbackTime = 0;
                //----- Camera --> Off
                camera.stopPreview();
                if (!mIsBackSide)
                    mIsBackSide = false;
            } else {
                try {
                    if (!mIsDuplex) {
                        mCurrentImageName = mStorePath + mCardName[0];
                    } else {
                        if (mCardSide == 1)
                            mCurrentImageName = mStorePath + mCardName[0];
                        else if (mCardSide == 2)
                            mCurrentImageName = mStorePath + mCardName[1];
                    }
                    // Dock shots are written straight to the current side's card file.
                    OutputStream os = new FileOutputStream(new File(mCurrentImageName));
                    os.write(jpegData);
                    os.close();
                } catch (IOException e) {
                    Log.i("ZenveTia", "IOException=" + e);
                }


                final BatchModel batchModel = new BatchModel();     //----- The model that will add to Batch
                batchModel.mCardID = mCardModel.mID;
                batchModel.mGroupID = MainActivity.mGroupID;
                batchModel.mStatus = 0;
                batchModel.mImageSource = 1;
                batchModel.mTransLang = AppPreferenceManager.getInstance().getExportLang(Camera.this);

                final ModelInfo info1 = new ModelInfo();
                info1.mAngle = 0;
                info1.mZoomSize = 1;
                info1.mImageProcessType = mImageProcessSetting;
                info1.mRecogLang = mDefaultLanguage;

                // Single-sided dock cards get a new id after every shot. Duplex alternates sides
                // and gets a new id after the back; the batch row above has already taken the old
                // id.
                if (mIsDuplex == false) {
                    mCardModel.mID = CardModelManager.createUniqueID(18);
                    mCardName[0] = mCardModel.mID + "Front.jpg";
                    mCardName[1] = mCardModel.mID + "Back.jpg";
                    mCardName[3] = mCardModel.mID;
                } else {    //----- if go with double side
                    mIsBackSide = (!mIsBackSide) ? true : false;
                    if (mCardSide == 1) {
                        mCardSide = 2;
                        info1.mCardSide = 0;
                    } else if (mCardSide == 2) {
                        mCardSide = 1;
                        info1.mCardSide = 1;
                        mCardModel.mID = CardModelManager.createUniqueID(18);
                        mCardName[0] = mCardModel.mID + "Front.jpg";
                        mCardName[1] = mCardModel.mID + "Back.jpg";
                        mCardName[3] = mCardModel.mID;
                    }
                }

                // Rows: on the first duplex card nothing is stored after the front, and one row
                // with both sides is stored after the back. From the second card on, each side is
                // stored as its own one-info row. Single-sided cards store one row per shot.
                if (mIsDuplex) {
                    if (mTakePictureCount == 1 && mCardSide == 1) {
                        final ModelInfo frontInfo = new ModelInfo();
                        frontInfo.mAngle = 0;
                        frontInfo.mZoomSize = 1;
                        frontInfo.mImageProcessType = mFrontImageProcessSetting;
                        frontInfo.mRecogLang = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, false);
                        frontInfo.mCardSide = 0;
                        batchModel.mInfos.add(frontInfo);
                        batchModel.mInfos.add(info1);
                        DBManager.mBatch.insertBatchCard(batchModel);
                    } else if (mTakePictureCount >= 2) {
                        batchModel.mInfos.add(info1);
                        DBManager.mBatch.insertBatchCard(batchModel);
                    }

                    mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, false);
                    if (mCardSide == 2)
                        mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(Camera.this, true);
                    mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);
                    mTextViewLanguage.setText(getString(mDefaultLanguageName));
                } else {
                    batchModel.mInfos.add(info1);
                    DBManager.mBatch.insertBatchCard(batchModel);
                }

                mViewPager.setVisibility(View.INVISIBLE);
                // RESTART_PREVIEW waits for the rest of 1200 ms after the image was displayed; a
                // negative remainder restarts at once. For example, 300 ms already spent gives a
                // 900 ms delay.
                if (nTimeToOSDDisappear < 0) {
                    restartPreview();
                } else {
                    // RESTART_PREVIEW restarts the preview after the remaining display time.
                    mHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, nTimeToOSDDisappear);
                }//----- restart preview

                if (!mHandler.hasMessages(RESTART_PREVIEW)) {
                    mJpegCallbackFinishTime = System.currentTimeMillis() - mJpegPictureCallbackTime;
                    mJpegPictureCallbackTime = 0;
                }

                // In automatic mode after a focus failure, detection restarts from its first phase
                // with a reset native state.
                if (!mIsManually) {    //----- from dock
                    mHintTextView.setText(R.string.Tip_dock_hint_detection);
                    if (mIsFocusFail) {
                        mIsRunning = false;
                        mIsQRRecog = false;
                        mIsFirst = true;
                        mCanDetection = true;
                        mHasRecogText = false;
                        mNoQRCodeCount = 0;
                        JNISDK_ENHANCE.ResetCapRAM();
                        autoFocus();
                    }
                } else    //----- from manual
                {
                    if (!mIsDuplex) {    //----- Single side
                        mHintTextView.setText(R.string.Tip_dock_hint_insert);
                    } else {    //----- Duplex side
                        if (mCardSide == 2) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_rear);
                        } else if (mCardSide == 1) {
                            mHintTextView.setText(R.string.Tip_dock_hint_insert_front);
                        }
                    }
                }
            }

            // The shot counter and Done button are shown only in DOCK_MODE once at least one
            // card is counted.
            if (mCameraMode == DOCK_MODE) {
                if (mTakePictureCount > 0) {
                    mPicCountLinearLayout.setVisibility(View.VISIBLE);
                    mPicCountTextView.setVisibility(View.VISIBLE);
                    mPicCountTextView.setText(String.valueOf(mTakePictureCount));
                    mCancelButton.setImageResource(R.drawable.selector_camera_control_done);
                    if (mIsDock)
                        mViewPager.setVisibility(View.INVISIBLE);
                } else {
                    mPicCountLinearLayout.setVisibility(View.GONE);
                    mPicCountLinearLayout.setVisibility(View.GONE);
                }
                updateSideIndicator();
                mSkipBtn.setVisibility(View.GONE);

                if (mIsDock) {    //----- Dock mode
                    mCanDetection = true;
                    if (mIsDuplex && mCardSide == 2)
                        mSkipBtn.setVisibility(View.VISIBLE);
                    if (mViewPager != null) {
                        if (mTakePictureCount == 0)
                            mViewPager.setVisibility(View.VISIBLE);
                        else
                            mViewPager.setVisibility(View.INVISIBLE);
                    }
                }
            }
            // Allows the next takePicture call.
            mIsSafeTakePicture = true;
        }//end func, onPictureTaken

    }//end Class, JpegPictureCallback


    /**
     * Analyses the frame in mYUVData in the background: QR decoding in QR mode, stability
     * detection in dock mode. The two parameters are the QR and dock flags at the time the frame
     * was taken.
     */
    class QRCodeRecognizeTask extends AsyncTask<Boolean, Void, Integer> {
        private char[] mQRCodeResult = new char[2048];
        private boolean mIsQRCodeMode = false;
        private boolean mIsDockMode = false;

        @Override
        protected Integer doInBackground(Boolean... params) {
            int nReturn = 0;
            if (isCancelled()) {
                return nReturn;
            }
            mIsQRCodeMode = params[0];
            mIsDockMode = params[1];
            if (mIsQRCodeMode) {
                // Decoded text goes into mQRCodeResult; onPostExecute treats a return of 0 as a
                // decoded code.
                nReturn = JNISDK_QRCODE.deQRCode_Unicode_YUV(mYUVData, mPreviewSize.width, mPreviewSize.height, true, 0, mQRCodeResult);
            } else if (mIsDockMode) {    //----- Auto detection
                // Dock result codes go to doAction in onPostExecute.
                nReturn = JNISDK_ENHANCE.ImgStableQR_YUV(mYUVData, mPreviewSize.width, mPreviewSize.height, 500);
            }

            return nReturn;
        }

        @Override
        protected void onPostExecute(Integer nResult) {
            super.onPostExecute(nResult);

            // A cancelled task only releases the gates so the next frame can be analysed.
            if (isCancelled()) {
                mIsQRRecog = false;
                mIsRunning = false;
                return;
            }

            if (mIsQRCodeMode) {
                if (nResult == 0) {
                    // The preview stops before leaving for the editor. The text is parsed as a
                    // vCard first, and otherwise as a signature.
                    stopPreview();
                    //----- Choice 1
                    ArrayList<CardModel> models = VCard_IO.parserVCard(getApplicationContext(), String.valueOf(mQRCodeResult).trim());
                    //----- VCard parse successful
                    if (models != null && models.size() != 0) {
                        //----- Perform a field filtering on this temp card, then pass model to editor.
                        CardModelManager.filterEmptyOrDuplicateFields(models.get(0).mNormalizedFields);
                        models.get(0).mCreatedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS");
                        models.get(0).mRecognizedTime = models.get(0).mCreatedTime;
                        //----- Set the group to model.
                        CategoryModel cm = new CategoryModel();
                        // A card captured while ALL is selected goes to the UNFILED group.
                        if (MainActivity.mGroupID.equals(Global.DEFAULT_UUID.ALL))
                            cm.mGUID = Global.DEFAULT_UUID.UNFILED;
                        else
                            cm.mGUID = MainActivity.mGroupID;
                        models.get(0).mGroups.add(cm);

                        ParserUtil.PARSER_PARAM data = new ParserUtil.PARSER_PARAM();
                        //----- Get ui language from version manager, not system
                        data.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                        data.mCardType = 2;
                        //----- Set auto phone format and country code switch
                        data.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(Camera.this);
                        data.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(Camera.this);
                        Intent intent = new Intent(getApplicationContext(), CardEditorActivity.class);
                        intent.putExtra("card_id", models.get(0).mID);
                        intent.putExtra("parser_param_front", data);
                        intent.putExtra("reference_show_note", false);
                        intent.putExtra("new_mode", 4);
                        CardEditorActivity.mCard = models.get(0);
                        startActivity(intent);
                    } else {
                        //----- Choice 2
                        //----- The content of qr code is not a vCard, try to process it as a signature
                        ParserUtil.PARSER_PARAM data = new ParserUtil.PARSER_PARAM();
                        data.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                        data.mCardType = 2;
                        data.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(Camera.this);
                        data.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(Camera.this);

                        char[] signatureResult = new char[2048];
                        JNISDK.ParsingSignature(mQRCodeResult, signatureResult);
                        ParserUtil.parseKernelResult(getApplicationContext(), mCardModel, signatureResult, data, -1);
                        data.mResult = signatureResult.clone();

                        Intent intent = new Intent(getApplicationContext(), CardEditorActivity.class);
                        intent.putExtra("new_mode", 2);
                        intent.putExtra("reference_show_note", false);
                        intent.putExtra("parser_param_front", data);
                        // When signature parsing yields nothing, the raw text is passed along as
                        // e_signature_string.
                        if (signatureResult[0] == 0x0)
                            intent.putExtra("e_signature_string", String.valueOf(mQRCodeResult).trim());
                        startActivity(intent);
                    }
                    // The session ends after any code that decodes.
                    finishCamera(0, true, mCameraResult);
                } else {
                    // Frames that do not decode release the gates for the next frame.
                    mIsRunning = false;
                    mIsQRRecog = false;
                }
            } else if (mIsDockMode) {    //----- Dock mode
                // A detector result of 3 while mFocusState is FOCUS_FAIL counts as a focus failure.
                // The periodic task stops and detection restarts after the next capture.
                if (nResult == 3 && mFocusState == FOCUS_FAIL) {
                    mCanDetection = true;
                    mIsFocusFail = true;
                    mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
                }

                // While detection is paused, results are dropped and the detector state is reset.
                if (mCanDetection)
                    doAction(nResult);
                else
                    JNISDK_ENHANCE.ResetCapRAM();
                mIsRunning = false;
                mIsQRRecog = false;
            }


        }//end func, onPostExecute


    }}
