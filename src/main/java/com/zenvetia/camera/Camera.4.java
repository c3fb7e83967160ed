package com.zenvetia.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import java.util.ArrayList;

/**
 * Full-screen capture screen. mCameraMode picks the flow (0 to 5), which sets both the buttons
 * shown and what happens after a picture is processed. Other classes reach it through the static
 * handlers and views.
 */
public class Camera extends NoSearchActivity implements View.OnClickListener, ShutterButton.OnShutterButtonListener,
    SurfaceHolder.Callback, SensorEventListener {

    private int mCameraID;
    private int mPictureMode;

    private boolean mIsTakePicture;
    private int mCameraMode;
    public static boolean mIsQRcode;
    public static boolean mIsDock;

    // Back side status
    private boolean mIsBackSide;
    /**
     * Static, so the side survives across instances. 1 selects the front file name (mCardName[0])
     * and 2 the back (mCardName[1]).
     */
    private static int mCardSide = 1;
    private boolean mIsManually;
    private boolean mIsDuplex;
    private int mTakePictureCount;
    private int mTripleImageCount;

    // Save images.
    private String[] mCardName;
    private String mStorePath;
    private String mCurrentImageName;

    // Window layout.
    public static SurfaceView mSurfaceView;
    private FrameLayout mFrame;
    private FocusRectangle mFocusRectangle;
    private LinearLayout mHintLinearLayout;
    private TextView mHintTextView;
    private Button mSkipBtn;
    private ImageView mFlashBtn;
    private ImageView mLightBtn;
    private ImageView mCutBtn;
    private ImageView mInfoBtn;
    private ImageView mDuplexBtn;
    private ImageView mQRcodeLightBtn;
    public static ImageView mDrawOne;
    public static ImageView mDrawTwo;
    public static ImageView mDrawThree;
    private ViewPager mViewPager;

    private ProgressDialog mLoadingDialog;

    // Handler message.
    public static Handler mCameraHandler;
    public static Handler mAddPageFinishHandler;
    private Handler mPeriodicEventHandler;
    private Runnable doPeriodicTask;

    private int mFocusState;

    // For language recognition.
    private ArrayList<Byte> mLanguageOrder;

    private byte mDefaultLanguage;
    private int mDefaultLanguageName;

    private ArrayList<Integer> mLanguage;
    private boolean mPreviewing;
    private ComboPreferences mPreferences;

    private boolean mStartPreviewFail;

    // Now open two image process path variables.
    private ArrayList<Integer> mDockImageProcessOrder;
    private ArrayList<Byte> mCardLanguageOrder;
    /**
     * Static and defaulting to 3. Modes 0 and 4 copy it into mFrontImageProcessSetting before
     * opening ImagePreview, so the front side's setting is kept when the back side is taken.
     */
    public static int mImageProcessSetting = 3;
    public static int mFrontImageProcessSetting = 3;

    // Sensor related variables.
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    private ArrayList<Integer> mImageRotateAngle;
    private String mFocusMode;

    private CameraResult mCameraResult;
    private android.hardware.Camera.Parameters mParameters;
    private CardModel mCardModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On re-creation the count and card id are restored, so file names built from the id stay
        // the same. Otherwise a new id is generated.
        if (savedInstanceState != null) {
            mTakePictureCount = savedInstanceState.getInt("mTakePictureCount");
            mCardModel.mID = savedInstanceState.getString("mCardModel.mID");
        } else {
            mCardModel.mID = CardModelManager.createUniqueID(18);
        }

        mIsDuplex = AppPreferenceManager.getCardSideValue(getApplicationContext());
        // Manual mode is exactly the inverse of the phone-kit preference.
        mIsManually = AppPreferenceManager.getPhonekitModeValue(this) ? false : true;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.camera);

        ViewGroup vg = findViewById(R.id.camera);
        // The controls are inflated into the camera root so they sit over the preview.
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

        // An ACTION_INSERT launch is the import flow and always runs as mode 3.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase(Intent.ACTION_INSERT)) {
            // Open and import card.
            ArrayList<Byte> recognitionLanguages = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(Camera.this);

            mCameraMode = 3;

            FileManager.createDirs(getApplicationContext());
            mStorePath = FileManager.IMAGES_PATH;

            // Save Front & BackSide name & ID.
            if (mCardName == null) {
                // Array layout is [0] front file, [1] back file, [2] count as text, [3] card id.
                // With id "abc", [0] is "abcFront.jpg".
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
                // The page selector has no role during import.
                mViewPager.setVisibility(View.INVISIBLE);
            }
        } else {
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
                    // The count must be read from the caller's array before it is replaced on the
                    // next lines, or it is lost.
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
                // Same as modes 0/4, except no count is carried over from the caller.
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

        // Runs only after the names, mode and views above are set.
        init();

        mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview);
        mPreferences = new ComboPreferences(this);
        CameraSettings.upgradeGlobalPreferences(mPreferences.getGlobal());

        // Read the preferred camera first to initialize.
        mCameraID = CameraSettings.readPreferredCameraId(mPreferences);

        // Read the local preferences for the chosen camera id.
        mPreferences.setLocalId(this, mCameraID);
        CameraSettings.upgradeLocalPreferences(mPreferences.getLocal());

        // Set infoBtn default setting.
        if (mInfoBtn != null) {
            mFocusMode = mPreferences.getString("pref_camera_focusmode_key", "auto");

            // Only the exact value "macro" shows the macro icon; anything else shows auto.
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

        // No separator is added, so mStorePath has to end with one, e.g. "/imgs/" +
        // "abcFront.jpg". Capture starts on the front file.
        mCurrentImageName = mStorePath + mCardName[0];

        // Static so focus and mode-switch messages can be posted from other classes.
        mCameraHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.focus_finish) {
                    mFocusState = 0;
                    mFocusRectangle.clearFocusPoint();
                } else if (msg.what == R.id.change_focus_mode) {
                    clearFocusState();
                    doFocus(true);
                } else if (msg.what == R.id.qrcode_mode) {
                    // QR mode is 2, except mode 0 on a phone, which uses the stored camera mode.
                    int realMode = 2;

                    if (mCameraMode == 0) {
                        int cameraMode = AppPreferenceManager.getCameraMode(Camera.this);

                        if (!VersionManager.isTablet(Camera.this)) {
                            realMode = cameraMode;
                        }
                    }

                    switchModeInterface(realMode);
                } else if (msg.what == R.id.camera_mode) {
                    // Mode switches are ignored until the preview is running.
                    if (!mPreviewing) {
                        return;
                    }

                    // To close QRcode related.
                    closeQRcodeLight();

                    // In mode 0 a tablet maps a stored 1 to 2 and keeps 1 otherwise. A phone uses
                    // the stored value as is.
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

        // If the device cannot be opened, the preview thread is never started and the screen
        // closes.
        if (!ensureCameraDevice()) {
            Toast.makeText(this, R.string.Tip_failed_to_open_camera, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        startPreviewThread.start();
        // The surface callback is registered while the preview thread runs. The push-buffers type
        // matters only on old platform versions.
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        try {
            // onCreate blocks until startPreview returns. An interrupt is swallowed and treated as
            // success.
            startPreviewThread.join();

            if (mStartPreviewFail) {
                showCameraErrorAndFinish();
                return;
            }
        } catch (InterruptedException ex) {
        }

        // Static so image processing running elsewhere can report back here.
        mAddPageFinishHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.i("CameraLog", "msg.what=" + msg.what);

                if (msg.what == R.id.camera_save_pic_dialog) {
                    Log.i("CameraLog", "camera_save_pic_dialog");
                    jump();
                } else if (msg.what == R.id.image_processing_finish) {
                    Log.i("CameraLog", "image_processing_finish");

                    android.os.Message message = new android.os.Message();
                    message.what = R.id.go_to_view_pager;
                    // Success and failure both go on to go_to_view_pager, so a failed image still
                    // moves the flow on. Posting rather than calling lets the current message
                    // finish first.
                    Camera.mAddPageFinishHandler.sendMessage(message);
                } else if (msg.what == R.id.image_processing_fail) {
                    Log.i("CameraLog", "image_processing_fail");

                    android.os.Message message = new android.os.Message();
                    message.what = R.id.go_to_view_pager;
                    Camera.mAddPageFinishHandler.sendMessage(message);
                } else if (msg.what == R.id.go_to_view_pager) {
                    Log.i("CameraLog", "go_to_view_pager");
                    Log.i("CameraLog", "mCameraMode=" + mCameraMode);

                    if (mCameraMode == 0) {
                        if (mViewPager != null) {
                            int launchFragment = mViewPager.getCurrentItem();

                            // On tablets the first page is treated as the second one.
                            if (VersionManager.isTablet(Camera.this) && launchFragment == 0) {
                                launchFragment = 1;
                            }

                            if (launchFragment == 1) {
                                mPictureMode = 2;

                                Bundle bundle = new Bundle();
                                bundle.putString("STORE_PATH", mStorePath);
                                bundle.putString("IMAGE_NAME", mCurrentImageName);
                                bundle.putString("CARD_ID", mCardName[3]);
                                bundle.putByte("CARD_LANGUAGE", mDefaultLanguage);
                                bundle.putInt("IMAGE_PROCESS_SETTING", mImageProcessSetting);
                                bundle.putInt("COUNT", mTakePictureCount);
                                bundle.putBoolean("BACKSIDE", mIsBackSide);
                                bundle.putBoolean("INTENT", false);
                                // The flags differ per mode. Mode 0 sets none, mode 4 sets
                                // SECRETARY, the import flow sets INTENT, and mode 5 sets INTENT
                                // and MYCARD. All modes use request code 2004.
                                bundle.putBoolean("SECRETARY", false);
                                bundle.putBoolean("MYCARD", false);

                                mFrontImageProcessSetting = mImageProcessSetting;

                                Intent intent = new Intent();
                                intent.putExtras(bundle);
                                intent.setClass(Camera.this, ImagePreview.class);
                                startActivityForResult(intent, 2004);
                            }
                        }
                    } else if (mCameraMode == 4) {
                        if (mViewPager != null) {
                            mPictureMode = 2;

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
                    } else if (mCameraMode == 1) {
                        // Enter Detail Display directly.
                        mPictureMode = 2;

                        if (mLoadingDialog != null) {
                            // Dismissing is attempted only when the dialog is showing and the
                            // activity is alive. Any exception from a detached window is logged
                            // and ignored.
                            if (mLoadingDialog.isShowing() && !Camera.this.isDestroyed()) {
                                try {
                                    mLoadingDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Modes 1 and 2, and mode 3 launched without ACTION_INSERT, skip the
                        // preview and finish with CameraResult(0, 2).
                        mCameraResult = new CameraResult(0, 2);

                        finishCamera(0, true, mCameraResult);
                    } else if (mCameraMode == 2) {
                        mPictureMode = 2;

                        mCameraResult = new CameraResult(0, 2);
                        finishCamera(0, true, mCameraResult);
                    } else if (mCameraMode == 3) {
                        // Mode 3 opens ImagePreview only for the import intent.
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
                            mPictureMode = 2;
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

                    switch (mCardSide) {
                        case 1:
                            // Each switch to the front side counts one more image. Any side other
                            // than 1 or 2 leaves the current name unchanged.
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

        // The duplex and QR-light buttons are hidden in every mode. Mode 2 keeps only the flash
        // button.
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

        // Every flow starts in picture mode 2.
        mPictureMode = 2;

        // Orientation sensors.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // If the default flash mode is unsupported, both light controls are hidden. mParameters is
        // read here, after the preview has started.
        if (!isSupported(getString(R.string.pref_camera_flashmode_default), mParameters.getSupportedFlashModes())) {
            mFlashBtn.setVisibility(View.GONE);
            mQRcodeLightBtn.setVisibility(View.GONE);
        }

        // Find all support focus mode.
        boolean auto = false;
        boolean macro = false;

        // The focus button's icon is either auto or macro, so the button is offered only when the
        // camera supports both modes.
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

}
