package com.zenvetia.camera;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Camera extends NoSearchActivity implements View.OnClickListener,
		ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback,
		SensorEventListener {
	/**
	 * show card side indicator
	 */
	private SideRectangle mSideRectangle;
	private Handler mTipsHandler;

	/**
	 * This flag is static, so it outlives one activity. onDestroy resets it so a new camera screen
	 * does not start in touch-focus state.
	 */
	public static boolean mIsTouchFocus;
	private int mCameraMode;
	private CameraResult mCameraResult;
	private RotateImageView mCancelButton;
	private String[] mCardName;
	private String mCurrentImageName;
	private ImageView mCutBtn;
	private byte mDefaultLanguage;
	private int mDefaultLanguageName;
	private ImageView mDuplexBtn;
	private ImageView mFlashBtn;
	private ToneGenerator mFocusToneGenerator;
	private ImageView mInfoBtn;
	private ImageView mLightBtn;
	private ContentProviderClient mMediaProviderClient;
	private android.hardware.Camera.Parameters mParameters;
	private boolean mPausing;
	private LinearLayout mPicCountLinearLayout;
	private TextView mPicCountTextView;
	private ComboPreferences mPreferences;
	private ImageView mQRcodeLightBtn;
	private TextView mTextViewLanguage;
	private ViewPager mViewPager;
	private ImageCapture mImageCapture;
	private int mTakePictureCount;
	private String mStorePath;
	private boolean mHasQRcodeFlash;
	private int mOrientationAngle;
	private CardModel mCardModel;

	private void setAllBtnRotate(int degrees) {
		float clockwiseRotation = degrees;
		mFlashBtn.setRotation(clockwiseRotation);
		mLightBtn.setRotation(clockwiseRotation);
		mCutBtn.setRotation(clockwiseRotation);
		mInfoBtn.setRotation(clockwiseRotation);
		mQRcodeLightBtn.setRotation(clockwiseRotation);

		// The side indicator and the count text may be absent, so only they are null-checked.
		if (mSideRectangle != null) {
			mSideRectangle.setRotation(clockwiseRotation);
		}

		if (mPicCountTextView != null) {
			mPicCountTextView.setRotation(clockwiseRotation);
		}
		// The angle is kept so that tip windows created later are drawn in the same orientation as
		// the buttons.
		mOrientationAngle = degrees;
	}

	// Send the orientation values to all of the indicators.
	private void setOrientationIndicator(int degree) {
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

	@Override
	public void onStop() {
		super.onStop();
		// The client is set to null after release so a later onStop does not release it twice.
		if (mMediaProviderClient != null) {
			mMediaProviderClient.release();
			mMediaProviderClient = null;
		}
	}

	@Override
	public void onShutterButtonFocus(ShutterButton button, boolean pressed) {
		// Shutter events that arrive while the activity is pausing are ignored.
		if (mPausing) {
			return;
		}
		switch (button.getId()) {
		case R.id.shutter_button:
			// After a touch focus, the shutter press takes the picture at once instead of focusing
			// again. The flag is cleared so the next press focuses normally.
			if (mIsTouchFocus) {
				mImageCapture.onSnap();
				mIsTouchFocus = false;
			} else {
				doFocus(pressed);
			}

			break;
		}
	}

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

	private void initializeFocusTone() {
		// Initialize focus tone generator.
		try {
			// The volume is 60 on the ToneGenerator scale of 0 to 100. Construction can fail when
			// audio resources are not available, and a null generator then means no focus tone.
			mFocusToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM,
					60);
		} catch (Throwable ex) {
			Log.w("ScanCam", "initializeFocusTone Throwable=", ex);
			mFocusToneGenerator = null;
		}
	}

	/**
	 * This setting is static and shared. The default of 3 selects lighten-and-clip processing in
	 * jump().
	 */
	public static int mImageProcessSetting = 3;

	/**
	 * Shows the camera tips on first use (or right away when asked): the
	 * sliding gesture for the camera mode, the duplex button, the flash,
	 * light and cut buttons.
	 **/
	private void showTips(final boolean aIsDirectlyShow) {
		// Building the tips is delayed by 50 ms and runs on mTipsHandler. Views that are not yet
		// laid out would report a zero size and an unusable location.
		mTipsHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// A value of -1 means no page tip. Mode 0 takes the page from the ViewPager, and
				// mode 3 always uses page 1.
				int checkPage = -1;
				if (mCameraMode == 0) {
					if (mViewPager != null) {
						checkPage = mViewPager.getCurrentItem();
					}
				} else if (mCameraMode == 3) {
					checkPage = 1;
				}
				// These three lists stay index-aligned. Entry i of each describes the same tip
				// window, so every add must go to all three together.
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
					// The sliding-gesture tip has no target view. It uses -1 as a placeholder to
					// keep the lists aligned, and its target is built by hand below.
					tipsTargetViewList.add(-1);
					AppPreferenceManager.getInstance()
							.setIsFirstOpenCameraWithSlidingGesture(
									Camera.this, false);
				}
				// On tablets the page index is shifted up by one. Page 0 then gets the flash,
				// light and cut tips, and page 1, or mode 3, becomes 2, which matches no case and
				// adds no page tip.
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
						
						// The first-use flag is cleared even when the duplex button is hidden, so
						// this tip is not offered again on a later open.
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

						// The flash tip appears only when the saved flash mode is in the supported
						// flash modes list.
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
				
				if(tipsTitle.size() > 0) {
					TipsManager manager = new TipsManager(); // create a new TipManager
					for (int i = 0; i < tipsTitle.size(); i++) {
						TipsWindow window = new TipsWindow(Camera.this);
	
						window.setTitle(tipsTitle.get(i));
						window.setDescription(tipsDescription.get(i));
	
						// The sliding-gesture tip is recognised by its title text, so its title
						// string must stay distinct from the other tip titles.
						if (tipsTitle.get(i).equals(
								getString(R.string.Tip_title_camera_mode))) {
							
							Drawable drawable = ContextCompat.getDrawable(Camera.this,R.drawable.ic_tips_sliding_gesture);
							
							final int iconWidth = drawable.getIntrinsicWidth();
							final int iconHeight = drawable.getIntrinsicHeight();
							
							final int[] location = new int[2];
							mViewPager.getLocationInWindow(location);
	
							// This centres the icon on the ViewPager. For example, x = 0, width
							// 1080 and icon width 200 give iconLeft = 440.
							final int iconLeft = location[0] + mViewPager.getWidth()
									/ 2 - iconWidth / 2;
							final int iconTop = location[1]
									+ mViewPager.getHeight() / 2 - iconHeight / 2;
	
							Target mTarget = new Target() {
	
								@Override
								public Point getPoint() {
									// The point is the ViewPager centre moved 70 pixels down.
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

	private void closeQRcodeLight() {
		// This acts only when the QR light was switched on here. It turns the flash off and
		// restores the off icon.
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
		// This clears the static touch-focus flag so it does not carry over to the next instance.
		mIsTouchFocus = false;
	}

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
				// The same card continues on its back side, which gets its own file name and its
				// own recognition language.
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
				File file = new File(mCurrentImageName);
				if (file.exists()) {
					file.delete();
				}
				if (!mIsBackSide) {
					mTakePictureCount--;
				}
				// With pictures left, the count stays visible and the cancel button becomes done.
				// At zero, both revert to the empty state.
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
				// A new card ID gives fresh front and back file names. Index 0 is the front, 1 is
				// the back and 3 is the ID, and index 2 is not touched here.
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
				// The side flag must be reset before the language is read, because the preference
				// is looked up by side.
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

	private ProgressDialog mLoadingDialog;

	private boolean mIsBackSide;
	private ArrayList<Byte> mCardLanguageOrder;
	private ArrayList<Integer> mDockImageProcessOrder;
	private ArrayList<Integer> mImageRotateAngle;
	private ImageEditTask.IPType mIPType;
	private int mTripleImageCount;
	public static Handler mAddPageFinishHandler;
	/**
	 * mCardSide is static, so it is shared by every instance of this activity.
	 */
	private static int mCardSide = 1;

	private boolean mIsNextCard;

	private void jump() {
		Log.i("CameraTrace", "jump mCameraMode=" + mCameraMode);
		// Only modes 1 and 3 process the captured image here. Every other mode hands the image to
		// the view pager at once.
		if (mCameraMode != 1
				&& mCameraMode != 3) {
			Message mNotifyShowGoToViewPage = new Message();
			mNotifyShowGoToViewPage.what = R.id.go_to_view_pager;
			Log.i("CameraTrace", "jump m.what=" + mNotifyShowGoToViewPage.what);
			mAddPageFinishHandler.sendMessage(mNotifyShowGoToViewPage);

		} else {
			mLoadingDialog.show();
			boolean isNeedDetectEdges = false;
			boolean isLightAndClip = false;
			// Setting 1 clips with edge detection, 2 only lightens, and 3 does both. Setting 0
			// skips processing and goes straight to the view pager below.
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
				// Eight values hold four corner points as (x, y) pairs. Both branches must fill
				// all eight, because ImageEditTask receives the array as the card border.
				float[] mBorderPoint = new float[8];
				
				if (isNeedDetectEdges) {
					int[] data = new int[8];
					byte[] mDataJpeg = ImageProcessingLib.getJpegBuffer(mCurrentImageName);
					if (mDataJpeg != null) {
						JNISDK_ENHANCE.HoughTrans_Color(mDataJpeg, 1, data);
					}
					// If the JPEG buffer could not be read, the edge search is skipped and the
					// border stays at eight zeros.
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
					// The corners come from wh[0] and wh[1]. For example, wh = {800, 600} gives
					// 0,600, 800,600, 0,0, 800,0, which is the whole image.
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

				new ImageEditTask(mIPType, mNewPhotoInfo,
						mBorderPoint, mAddPageFinishHandler,
						mCurrentImageName, isLightAndClip).execute();
			}

		}
	}
}
