package com.zenvetia.camera;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.qrcode.JNISDK_QRCODE;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class Camera extends NoSearchActivity implements View.OnClickListener, ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback, SensorEventListener {

    public static boolean mIsDock;
    public static int mImageProcessSetting = 3;
    public static int mFrontImageProcessSetting = 3;
    private static int mCardSide = 1;
    public long mJpegCallbackFinishTime;
    public long mShutterToPictureDisplayedTime;
    public long mPictureDisplayedToJpegCallbackTime;
    public int mPicRotate;
    private long mRawPictureCallbackTime;
    private long mJpegPictureCallbackTime;
    private int mFocusState;
    private Handler mPeriodicEventHandler;
    private boolean mIsTakePicture;
    private ImageCapture mImageCapture;
    private long mShutterCallbackTime;
    private long mPostViewPictureCallbackTime;
    private boolean mIsDuplex;    //----- Double side
    private boolean mIsBackSide;
    private boolean mIsManually;
    private boolean mPausing;
    private boolean mIsSafeTakePicture;
    private int mCameraMode;
    private CameraResult mCameraResult;
    private android.hardware.Camera mCameraDevice;
    private String[] mCardName;
    private int mDefaultLanguageName;
    private String mCurrentImageName;
    private String mStorePath;
    private android.hardware.Camera.Size mPreviewSize;
    private byte[] mYUVData;
    private boolean mIsQRRecog;
    private boolean mCanDetection;
    private boolean mHasRecogText;
    private int mNoQRCodeCount;
    private CardModel mCardModel;
    private boolean mIsFocusFail;
    private boolean mIsFirst;
    private boolean mIsRunning;
    private int mStatus;
    private RotateImageView mCancelButton;
    private TextView mTextViewLanguage;
    private ImageView mInfoBtn;
    private Button mSkipBtn;
    /***** OSD part *******************************************************************************************************/
    private TextView mHintTextView;
    private int mTakePictureCount;
    private LinearLayout mPicCountLinearLayout;
    private TextView mPicCountTextView;
    private ArrayList<Integer> mDockImageProcessOrder;
    private ArrayList<Byte> mCardLanguageOrder;
    private byte mDefaultLanguage;
    private ViewPager mViewPager;
    private String mFocusMode;
    private ComboPreferences mPreferences;
    private final Handler mHandler;
    private Runnable doPeriodicTask;

    //----- Call back after captured
    private final class JpegPictureCallback implements android.hardware.Camera.PictureCallback {
        public JpegPictureCallback() {
        }

        /**
         * Handles the JPEG from a capture. Outside dock mode it saves the image and stops preview.
         * In dock mode it writes the file, queues a batch entry, advances the card side and
         * restarts preview for the next card.
         */
        @Override
        public void onPictureTaken(byte[] jpegData, final android.hardware.Camera camera) {
            if (mInfoBtn != null) {
                if (mInfoBtn.getVisibility() == View.VISIBLE) {
                    // While the info button is shown, the focus mode from the preferences ("macro"
                    // by default) is applied again after each capture.
                    mFocusMode = mPreferences.getString(
                            "pref_camera_focusmode_key",
                            "macro");
                    android.hardware.Camera.Parameters param = mCameraDevice.getParameters();
                    param.setFocusMode(mFocusMode);
                    mCameraDevice.setParameters(param);
                }
            }
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            // Only camera 0 is queried, and only a 90 or 270 sensor changes mPicRotate. For 90, a
            // rotation of 0 stays 0 and anything else becomes 90. For 270, 0 becomes 180 and
            // anything else becomes 270.
            android.hardware.Camera.getCameraInfo(0, info);
            if (info.orientation == 90 || info.orientation == 270) {
                if (mPicRotate == 0) {
                    mPicRotate = ((info.orientation - 90) + 360) % 360;
                } else {
                    mPicRotate = ((info.orientation) + 360) % 360;
                }
            }
            // While pausing, nothing is saved and no counters change. Only the flag is released so
            // a later capture is allowed.
            if (mPausing) {
                mIsSafeTakePicture = true;
                return;
            }

            mIsTakePicture = true;
            mJpegPictureCallbackTime = System.currentTimeMillis();
            // A post-view time of 0 means no post-view callback arrived, so the raw callback time
            // is used as the display moment instead.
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
            // The shot stays on screen for at least 1200 ms after display. For example, a 500 ms
            // gap to the JPEG callback delays the restart by 700 ms, and a negative value restarts
            // at once.
            long nTimeToOSDDisappear = 1200 - mPictureDisplayedToJpegCallbackTime;

            // Back sides are never counted. In dock mode only a front capture (mCardSide 1)
            // counts. The else belongs to the mIsDock test, so every front shot outside dock mode
            // counts.
            if (!mIsBackSide)
                if (mIsDock) {
                    if (mCardSide == 1)
                        mTakePictureCount++;
                } else
                    mTakePictureCount++;
            // These lists gain one entry per capture, including back sides and shots taken while
            // not docked.
            mDockImageProcessOrder.add(mImageProcessSetting);
            mCardLanguageOrder.add(mDefaultLanguage);

            Log.i("CamDebug20201110", "mIsDock=" + mIsDock);
            //----- Save Image
            if (!mIsDock) {
                mImageCapture.storeImage(jpegData, mCurrentImageName);
                mJpegPictureCallbackTime = 0;
                //----- Camera --> Off
                camera.stopPreview();
                if (!mIsBackSide)
                    mIsBackSide = false;
            } else {
                try {
                    if (!mIsDuplex) {
                        // Single side always writes the Front name. In duplex mode side 1 writes
                        // Front and side 2 writes Back. Any other side value keeps the previous
                        // name.
                        mCurrentImageName = mStorePath + mCardName[0];
                    } else {
                        if (mCardSide == 1)
                            mCurrentImageName = mStorePath + mCardName[0];
                        else if (mCardSide == 2)
                            mCurrentImageName = mStorePath + mCardName[1];
                    }
                    OutputStream os = new FileOutputStream(new File(mCurrentImageName));
                    os.write(jpegData);
                    os.close();
                } catch (IOException e) {
                    // A write failure is only logged. The batch entry below is still created.
                    Log.i("ZenveTia", "IOException=" + e);
                }


                final BatchModel batchModel = new BatchModel();     //----- The model that will add to Batch
                // The batch entry takes the current card ID before it is replaced below. Both
                // sides of one duplex card therefore share an ID.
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

                if (mIsDuplex == false) {
                    // Single side starts a new card ID after every shot. Index 3 holds the bare ID
                    // and index 2 is not touched.
                    mCardModel.mID = CardModelManager.createUniqueID(18);
                    mCardName[0] = mCardModel.mID + "Front.jpg";
                    mCardName[1] = mCardModel.mID + "Back.jpg";
                    mCardName[3] = mCardModel.mID;
                } else {    //----- if go with double side
                    // Duplex alternates sides. Going 1 to 2 marks this shot as the front (side 0).
                    // Going 2 to 1 marks it as the back (side 1) and starts a new card ID.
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

                if (mIsDuplex) {
                    // After the toggle, mCardSide 1 means a back was just taken. For the first
                    // card, nothing is inserted after the front. Once its back arrives, one entry
                    // carries both the front info, with front settings, and the back info. From
                    // the second counted card on, each shot inserts its own entry.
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

                    // Picks the recognition language for the next shot: the back-side language
                    // when a back is expected next, otherwise the front one.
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
                if (nTimeToOSDDisappear < 0) {
                    restartPreview();
                } else {
                    // Message 3 restarts preview after the remaining display time.
                    mHandler.sendEmptyMessageDelayed(3, nTimeToOSDDisappear);
                }//----- restart preview

                // The finish time is recorded only when no delayed restart is pending. Otherwise
                // the timestamp stays for later use.
                if (!mHandler.hasMessages(3)) {
                    mJpegCallbackFinishTime = System.currentTimeMillis() - mJpegPictureCallbackTime;
                    mJpegPictureCallbackTime = 0;
                }

                if (!mIsManually) {    //----- from dock
                    mHintTextView.setText(R.string.Tip_dock_hint_detection);
                    // After a failed focus, all detection state and the enhance buffer are reset
                    // and focusing starts again, so detection restarts cleanly.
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

            // The shot counter and Done button are shown only in camera mode 0 once at least one
            // card is counted.
            if (mCameraMode == 0) {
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
            // Reached on every non-pausing path, so the next capture is allowed even after a save
            // failure.
            mIsSafeTakePicture = true;
        }//end func, onPictureTaken

    }//end Class, JpegPictureCallback


    /**
     * Runs on a preview frame off the UI thread. params[0] selects QR decoding and params[1]
     * selects dock stability detection, so both must be passed. QR mode takes precedence.
     */
    class QRCodeRecognizeTask extends AsyncTask<Boolean, Void, Integer> {
        /**
         * Fixed 2048-char output buffer. Unused trailing NULs are dropped by trim(), since trim()
         * removes all chars up to U+0020.
         */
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
                // Reads the shared mYUVData and mPreviewSize from the worker thread, so they must
                // not change while the task runs.
                nReturn = JNISDK_QRCODE.deQRCode_Unicode_YUV(mYUVData, mPreviewSize.width, mPreviewSize.height, true, 0, mQRCodeResult);
            } else if (mIsDockMode) {    //----- Auto detection
                nReturn = JNISDK_ENHANCE.ImgStableQR_YUV(mYUVData, mPreviewSize.width, mPreviewSize.height, 500);
            }

            return nReturn;
        }

        @Override
        protected void onPostExecute(Integer nResult) {
            super.onPostExecute(nResult);

            if (isCancelled()) {
                mIsQRRecog = false;
                mIsRunning = false;
                return;
            }

            if (mIsQRCodeMode) {
                // A result of 0 means a code was decoded. Any other value just clears the running
                // flags so the next frame can try again.
                if (nResult == 0) {
                    stopPreview();
                    //----- Choice 1
                    ArrayList<CardModel> models = VCard_IO.parserVCard(getApplicationContext(), String.valueOf(mQRCodeResult).trim());
                    //----- VCard parse successful
                    if (models != null && models.size() != 0) {
                        //----- Perform a field filtering on this temp card, then pass model to editor.
                        CardModelManager.filterEmptyOrDuplicateFields(models.get(0).mNormalizedFields);
                        // The recognized time is set equal to the created time.
                        models.get(0).mCreatedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS");
                        models.get(0).mRecognizedTime = models.get(0).mCreatedTime;
                        //----- Set the group to model.
                        CategoryModel cm = new CategoryModel();
                        // When the current group is ALL, the new card is filed under UNFILED
                        // instead.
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
                        // The parsed card goes to the editor through a static field. The intent
                        // carries only its ID.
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
                        // When signature parsing yields nothing (first char 0), the raw QR text is
                        // passed on as the e-signature string instead.
                        if (signatureResult[0] == 0x0)
                            intent.putExtra("e_signature_string", String.valueOf(mQRCodeResult).trim());
                        startActivity(intent);
                    }
                    // The camera closes after the editor is started, whichever branch ran.
                    finishCamera(0, true, mCameraResult);
                } else {
                    mIsRunning = false;
                    mIsQRRecog = false;
                }
            } else if (mIsDockMode) {    //----- Dock mode
                // A detector result of 3 while mFocusState is 4 counts as a focus failure. The
                // periodic task stops and detection restarts after the next capture.
                if (nResult == 3 && mFocusState == 4) {
                    mCanDetection = true;
                    mIsFocusFail = true;
                    mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
                }

                if (mCanDetection)
                    doAction(nResult);
                else
                    JNISDK_ENHANCE.ResetCapRAM();
                // Cleared in all dock outcomes so a new task can start on a later frame.
                mIsRunning = false;
                mIsQRRecog = false;
            }


        }//end func, onPostExecute


    }


}
