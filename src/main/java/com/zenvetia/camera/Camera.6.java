package com.zenvetia.camera;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera.Parameters;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import java.util.ArrayList;

/**
 * Capture activity for card images. It tracks the front/back side sequence, per-side recognition
 * language, flash and focus toggles, and the image-processing setting sent with each image.
 */
public class Camera extends NoSearchActivity implements OnClickListener, ShutterButton.OnShutterButtonListener,
        SurfaceHolder.Callback, SensorEventListener {

    /**
     * Static, so the current side outlives a single activity instance within the process. The
     * handlers treat 1 as front and 2 as back.
     */
    private static int mCardSide = 1;
    public static boolean mIsDock = false;
    /**
     * The value is light * 2 + cut. Cut alone gives 1, light alone gives 2, both give 3 and
     * neither gives 0. The light and cut click handlers and the start-up block all keep to this
     * mapping.
     */
    public static int mImageProcessSetting = 3; // 0:No process 1:Cut and Clock
    // Wise Rotate 2: Light and Sharpen
    // Filter 3: Light + Cut
    public static int mFrontImageProcessSetting = 3;
    private android.hardware.Camera mCameraDevice;
    private int mCameraMode;
    private ComboPreferences mPreferences;
    private TextView mHintTextView; // Show message
    private SideRectangle mSideRectangle;
    private ImageView mFlashBtn; // Switch to control the flash on/off
    private ImageView mQRcodeLightBtn; // Switch to control the qrcode light flash on/off
    private ImageView mLightBtn; // Switch to control the image process light on/off
    private ImageView mCutBtn; // Switch to control the image process twist on/off
    private ImageView mDuplexBtn; // Switch to control the card side duplex/simplex setting
    private ImageView mInfoBtn; // Switch to control the focus mode auto/macro
    private String[] mCardName;
    private LinearLayout mPicCountLinearLayout; // Show the number of captured images
    private TextView mPicCountTextView; // Show the number of captured images
    private RotateImageView mCancelButton;
    private Button mSkipBtn; // Skip the recognition of back side to front side
    private TextView mTextViewLanguage;
    private PopupWindow mLanguagePopWindow = null;
    private ListView mLanguagePopWindowListView = null;
    private CameraLanguageAdapter mCameraLanguageAdapter = null;
    private View mLanguagePopWindow_layout = null;
    private ArrayList<Integer> mLanguage;
    private ArrayList<Byte> mLanguageOrder;

    private int mDefaultLanguageName;

    private byte mDefaultLanguage;

    private int mStatus;

    private String mCurrentImageName;

    private ViewPager mViewPager;

    private int mTakePictureCount;
    private String mStorePath;
    private boolean mHasFlash;
    private boolean mHasQRcodeFlash;
    private boolean mIsLight;
    private boolean mIsCut;
    private boolean mIsDuplex;
    private boolean mIsBackSide;

    private boolean mIsRunning;
    private boolean mIsQRRecog;
    private Handler mPeriodicEventHandler;
    private String mFocusMode;
    private boolean mCanDetection;
    private boolean mIsManually;
    private boolean mHasRecogText;
    private int mTripleImageCount;

    private CardModel mCardModel;

    private Runnable doPeriodicTask;

    /**
     * Wires the toolbar buttons and restores their saved states. Before this runs, the views,
     * mLanguage, mLanguageOrder and mCardModel must be set, and mCardName must hold at least 4
     * entries, since indices 0, 1 and 3 are written.
     */
    private void init() {
        // The language popup is built only for camera modes 5, 4 and 0, or for an insert intent.
        // In every other case mLanguagePopWindow stays null, so any code that shows it must check
        // for null first.
        if ((mCameraMode == 5) || (mCameraMode == 4)
                || (mCameraMode == 0) || (getIntent() != null
                && (getIntent().getAction() != null)
                && (getIntent().getAction().equalsIgnoreCase(Intent.ACTION_INSERT)))) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLanguagePopWindow_layout = inflater.inflate(R.layout.camera_language_popwindow_layout, null);
            mLanguagePopWindowListView = (ListView) mLanguagePopWindow_layout.findViewById(R.id.listview_language);
            mLanguagePopWindowListView.setDivider(null);
            mLanguagePopWindowListView.setMinimumHeight((int) getResources().getDimension(R.dimen.camera_lang_item_minHeight));
            mCameraLanguageAdapter = new CameraLanguageAdapter(this, mLanguage);
            mLanguagePopWindowListView.setAdapter(mCameraLanguageAdapter);
            // The popup is 65% of the display width. For example, a 1080 px wide display gives
            // 1080 * 65 / 100 = 702 px.
            int width = this.getWindowManager().getDefaultDisplay().getWidth() * 65 / 100;
            mLanguagePopWindow = new PopupWindow(mLanguagePopWindow_layout, width,
                    LayoutParams.WRAP_CONTENT);

            mLanguagePopWindow.setFocusable(true);

            // A non-null background lets outside touches and the back key dismiss a PopupWindow on
            // older platform versions. Colour 0 keeps it transparent.
            mLanguagePopWindow.setBackgroundDrawable(new ColorDrawable(0));

            mLanguagePopWindow.setOutsideTouchable(true);

            mLanguagePopWindowListView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mTextViewLanguage.setText(getString(mLanguage.get(position)));

                    // mLanguageOrder must stay parallel to mLanguage. The same list position gives
                    // both the label and the kernel language code.
                    mDefaultLanguage = mLanguageOrder.get(position);
                    if (!mIsBackSide) {
                        // The language is saved per side, keyed by mIsBackSide. Front and back
                        // therefore keep separate recognition languages.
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
                // One picture taken while waiting for the back side (mCardSide 2) means only a
                // front image exists. That front is queued alone as a batch card before the
                // activity moves on to a new card.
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
                    // The front image keeps the processing setting recorded when the front was
                    // taken, not the current toggle state.
                    modelInfo.mImageProcessType = mFrontImageProcessSetting;
                    // The front side's saved recognition language is used (false = not back side),
                    // because this batch holds only the front image.
                    modelInfo.mRecogLang = (byte) AppPreferenceManager.getRecognizeLanguage(
                            Camera.this, false);
                    // In the batch info the front image is side 0. This differs from the
                    // activity's own numbering, where mCardSide 1 is the front.
                    modelInfo.mCardSide = 0;
                    batch.mInfos.add(modelInfo);
                    DBManager.mBatch.insertBatchCard(batch);
                }
                mCardSide = 1;

                mTripleImageCount += 1;

                // This is taken before the ID is regenerated below. So it names the front image of
                // the card just finished, not the next one.
                mCurrentImageName = mStorePath + mCardName[0];
                mIsBackSide = false;
                mCardSide = 1;
                // Each new card gets a new ID. The front, back and bare-ID entries of mCardName
                // are all derived from it, and entry 2 is left untouched.
                mCardModel.mID = CardModelManager.createUniqueID(18);
                mCardName[0] = mCardModel.mID + "Front.jpg";
                mCardName[1] = mCardModel.mID + "Back.jpg";
                mCardName[3] = mCardModel.mID;
                // Once at least one picture exists, the counter is shown and the cancel button
                // turns into a done button.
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
                // The new card starts on the front side, so the front-side language is restored to
                // the label.
                mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(
                        Camera.this, false);
                if (mCardSide == 2) {
                    mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(
                            Camera.this, true);
                }

                mDefaultLanguageName = CardModelManager.getResIDFromKernelID(mDefaultLanguage);

                mTextViewLanguage.setText(getString(mDefaultLanguageName));

                updateSideIndicator();
                // In dock mode the pager is visible only before the first capture.
                if (mIsDock && (mViewPager != null)) {
                    if (mTakePictureCount == 0) {
                        mViewPager.setVisibility(View.VISIBLE);
                    } else {
                        mViewPager.setVisibility(View.INVISIBLE);
                    }
                }

                // In auto-detection mode the native capture buffers and detection flags are
                // cleared, so the next card is detected from scratch rather than matched against
                // the previous one.
                if (!mIsManually) {
                    JNISDK_ENHANCE.ResetCapRAM();
                    mIsRunning = false;
                    mIsQRRecog = false;
                    mCanDetection = true;
                    mHasRecogText = false;
                }
                // The skip option is hidden until a back side is pending again.
                mSkipBtn.setVisibility(View.GONE);
            }
        });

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

        // Listeners are attached before the saved value is read. The icon shown here must match
        // the flag that the handler will flip on the first click.
        mHasFlash = AppPreferenceManager.getCameraFlashValue(getApplicationContext());
        if (mHasFlash) {
            mFlashBtn.setImageResource(R.drawable.selector_camera_flash_on);
        } else {
            mFlashBtn.setImageResource(R.drawable.selector_camera_flash_off);
        }

        mQRcodeLightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The QR light uses torch mode, which stays lit continuously. The card flash
                // button uses on mode instead. Both write the same device flash mode, so whichever
                // was toggled last is in effect.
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
                // Turning light off keeps the cut state: with cut it gives 1, without it gives 0.
                // Turning light on gives 3 with cut and 2 without.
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
                // Mirror of the light toggle: turning cut off gives 2 with light and 0 without.
                // Turning cut on gives 3 with light and 1 without.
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

        // This must run after both mIsLight and mIsCut are read from preferences. Otherwise the
        // setting would mix a saved flag with a stale one. Example: light on and cut off gives 2.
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
                    // Same rule as the skip button: when switching to single-sided while the first
                    // card's back is pending, its front is queued alone so it is not lost.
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
                // The duplex choice is persisted before the side is normalized below.
                AppPreferenceManager.setCardSideValue(getApplicationContext(), mIsDuplex);
                // Side 0 is normalized to front. Side 2 means a back side was still pending, so a
                // fresh card ID and file names are started. Side 1 needs no change.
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
                        // mCardSide was set to 1 just above, so this reads the front-side
                        // language.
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
                    // The same reset as after skipping: a side change in auto-detection mode
                    // starts detection anew.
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
                // Focus toggles between auto and macro, with macro as the default when nothing is
                // stored. A stored value that is neither leaves the preference and icon unchanged.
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
                // The device parameters are touched only when canTakePicture() allows it. Posting
                // with delay 0 restarts the periodic task right away under the new focus mode.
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
}
