package com.zenvetia.camera;
import android.hardware.Camera.Parameters;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity hosting the card camera in three modes: dock (0), capture (1) and QR code (2). The
 * public static flags and handler are shared with other classes and outlive any single instance.
 */
public class Camera extends NoSearchActivity
		implements View.OnClickListener, ShutterButton.OnShutterButtonListener, SurfaceHolder.Callback, SensorEventListener {
	//Set whether it is Dock mode
	public static boolean mIsDock = false;
	public static boolean mIsQRcode = false;
	public static boolean mIsShowDialog = false;
	// Card side: 1 = front, 2 = rear
	private static int mCardSide = 1;
	public static Handler mCameraHandler;
	private LinearLayout mLinearLayoutLanguage;
	private ImageView mFlashBtn;
	private ImageView mLightBtn;
	private ImageView mQRcodeLightBtn;

	private ImageView mInfoBtn;
	private RotateImageView mCancelQRcodeButton;
	private ImageView mCutBtn;
	private ImageView mDuplexBtn;
	private int mCameraMode;
	private int mPictureMode;
	private RotateImageView mCancelButton;
	private int mTakePictureCount;
	private boolean mHasQRcodeFlash;
	private boolean mIsManually;
	private ShutterButton mShutterButton;
	private boolean mIsDuplex;
	private TextView mHintTextView;
	private LinearLayout mHintLinearLayout;
	private SideRectangle mSideRectangle;
	private LinearLayout mPicCountLinearLayout;
	private TextView mPicCountTextView;

	private Handler mPeriodicEventHandler;
	private Runnable doPeriodicTask;

	private PagerTitleStrip mPagerTitleStrip;
	private ViewPager mViewPager;
	private ArrayList<String> mTitleList;
	private android.hardware.Camera.Parameters mParameters;
	private boolean mIsRunning;
	private boolean mIsQRRecog;
	private float mDownX;
	private float mMoveX;
	private float mTotalOffset;
	private boolean mIsMove;

	/**
	 * Applies the visibility, listeners and camera settings for one mode. It expects mParameters
	 * and all views to be set already. Mode values other than 0 to 2 skip the switch but still run
	 * the common reset and flash code below.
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
		// The phone-kit dialog is offered only when entering dock mode, and only while no dialog
		// is already flagged as shown.
		if (aCameraMode == 0 && !AppPreferenceManager.getIsBuyPhoneKit(this) && !mIsShowDialog) {
			showPhoneKitDLG();
		}
		switch(aCameraMode){
			case 0:
				mIsDock = true;     //Set Dock mode
				mIsQRcode = false;
				mPictureMode = 1;
				mShutterButton.setOnShutterButtonListener(this);
				mCancelButton.setVisibility(View.VISIBLE);
				mLinearLayoutLanguage.setVisibility(View.VISIBLE);
				mCancelQRcodeButton.setVisibility(View.GONE);
				//Set flash, music settings, photo button visible
				mFlashBtn.setVisibility(View.VISIBLE);
				mLightBtn.setVisibility(View.VISIBLE);
				mCutBtn.setVisibility(View.VISIBLE);
				// The info button is only ever hidden here, never shown, so it stays hidden after
				// a mode switch on a device lacking either auto or macro focus.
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
				// This overrides the VISIBLE set just above. The cancel button turns into a done
				// button once at least one picture has been taken.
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
				// If the native enhance engine cannot be created, the camera finishes at once. The
				// return also skips the card-side reset, focus clearing and flash setup after the
				// switch.
				captramCreate = JNISDK_ENHANCE.CreateCaptram();
				if (captramCreate == false) {
					finishCamera(3, false, null);
					return;
				}

				if (!mIsManually) {
					//Hide shutter button while detecting automatically
					mShutterButton.setVisibility(View.INVISIBLE);
					mHintTextView.setText(R.string.Tip_dock_hint_detection);
				} else {
					mShutterButton.setVisibility(View.VISIBLE);
					if (!mIsDuplex)
						mHintTextView.setText(R.string.Tip_dock_hint_insert);
					else {
						// This reads mCardSide as it stood before this call, because the reset to
						// front (1) only happens after the switch.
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
				mPictureMode = 2;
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
				// The periodic task is cancelled only when entering capture mode. Dock and QR
				// modes leave it running.
				mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
				updateSideIndicator();
				break;
			case 2:
				mIsDock = false;    //Set to non-Dock mode
				mIsQRcode = true;
				mPictureMode = 2;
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
		// Every completed mode switch starts again from the front side.
		mCardSide = 1;
		clearFocusState();
		switchModeCameraSetting();
		// Load flash modes
		if(aCameraMode == 2){
			// QR mode restores its saved torch choice. The other modes keep whatever flash mode
			// the parameters already hold.
			mHasQRcodeFlash = AppPreferenceManager.getQRCodeCameraFlashValue(this);
			if(mHasQRcodeFlash) {
				setFlashMode(Parameters.FLASH_MODE_TORCH);
				mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_on);
			} else {
				setFlashMode(Parameters.FLASH_MODE_OFF);
				mQRcodeLightBtn.setImageResource(R.drawable.selector_camera_qrcode_flash_off);
			}
		}
		List<String> FlashModes = mParameters.getSupportedFlashModes();
		// This runs after every mode's own setup. On a device without the default flash mode, it
		// hides both flash buttons whatever the switch chose.
		if(!isSupported(getString(R.string.pref_camera_flashmode_default),FlashModes)){
			mFlashBtn.setVisibility(View.GONE);
			mQRcodeLightBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the mode pager. Tablets get no dock page, so page indices differ: phones use 0 dock,
	 * 1 capture, 2 QR; tablets use 0 capture, 1 QR.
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
		// The stored camera mode is the pager index, so on a tablet the saved value 0 means
		// capture and 1 means QR code.
		int cameraMode = AppPreferenceManager.getCameraMode(Camera.this);
		// With mCameraMode equal to 4, the pager is still looked up but hidden, and no listeners
		// are attached.
		if (mCameraMode != 4) {
			mViewPager = (ViewPager) findViewById(R.id.viewpager);
			mViewPager.setAdapter(new GuidePageAdapter(mTitleList));
			mViewPager.setCurrentItem(cameraMode);
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int arg0) {
					if (VersionManager.isTablet(Camera.this)) {
						Message message = new Message();
						switch (arg0) {
							case 0:
								mViewPager.setCurrentItem(0, true);
								AppPreferenceManager.setCameraMode(Camera.this, 0);
								// R.id values double as message codes for mCameraHandler. The
								// handler, not this listener, performs the actual mode switch.
								message.what = R.id.camera_mode;
								mCameraHandler.sendMessage(message);
								break;

							case 1:
								// The QR recognition flags are cleared whenever the QR page is
								// selected.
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

			// Lets a tap on the outer thirds of the pager step one page, in addition to normal
			// swiping.
			mViewPager.setOnTouchListener(
					new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction() & MotionEvent.ACTION_MASK) {
								case MotionEvent.ACTION_DOWN:
									mDownX = event.getX();
									mMoveX = 0;
									mIsMove = false;
									break;

								case MotionEvent.ACTION_MOVE:
									// Stops parent views from taking over the gesture while the
									// finger moves. Interception is allowed again on ACTION_UP.
									mViewPager.requestDisallowInterceptTouchEvent(true);
									mMoveX = event.getX();
									mIsMove = true;
									break;

								//Leave
								case MotionEvent.ACTION_UP:
									// A move of under 10 px still counts as a tap. For example,
									// down at 120 and last move at 126 gives an offset of -6, so
									// it is a tap.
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
										// With a 900 px wide pager: x in (0, 300) steps to the
										// previous page, x in (600, 900) to the next, and anything
										// else, including exactly 300 or 600, does nothing.
										int position = mViewPager.getWidth() / 3;

										if (mTotalOffset > 0 && mTotalOffset < position) {
											page = 1;
										} else if (mTotalOffset > position * 2 && mTotalOffset < width) {
											page = -1;
										} else {
											page = 0;
										}

										// page 1 means one step toward a lower index. A tap left
										// on the first page falls through every case and does
										// nothing.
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
							// Returning false leaves the event to the ViewPager, so swiping keeps
							// working.
							return false;
						}
					});
		} else {
			mViewPager = (ViewPager) findViewById(R.id.viewpager);
			mViewPager.setVisibility(View.INVISIBLE);
		}
	}

	private android.hardware.Camera mCameraDevice;
	
	// Set flash mode if supported
	private void setFlashMode(String s){
		// Applies a flash mode only if the device lists it. Otherwise the current mode is kept,
		// and the flash button is hidden when there is no current mode at all.
		if(isSupported(s, mParameters.getSupportedFlashModes())){
			mParameters.setFlashMode(s);
		} else {
			if(mParameters.getFlashMode() == null){
				mFlashBtn.setVisibility(View.GONE);
			}
		}
		// Parameters are pushed to the device only while a camera is open. Before that, the change
		// stays in mParameters.
		if(mCameraDevice != null && mParameters != null){
			mCameraDevice.setParameters(mParameters);
		}
	}
}
