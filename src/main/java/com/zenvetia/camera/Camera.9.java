package com.zenvetia.camera;

import android.content.ContentResolver;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera.Area;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.team.R;
import java.util.ArrayList;
import java.util.List;

public class Camera extends NoSearchActivity implements
		View.OnClickListener, ShutterButton.OnShutterButtonListener,
		SurfaceHolder.Callback, SensorEventListener {
	private static final int RECOVER_CARDURL_SIZE = 250;
	public static SurfaceView mSurfaceView = null;

	private int mUpdateSet;
	static final int UPDATE_PARAM_PREFERENCE = 4;
	static final int UPDATE_PARAM_ALL = -1;

	public int mPicRotate = 0;
	public static boolean mIsQRcode = false;
	private static int mCardSide = 0x01;
	private int mCheckTouchAres = 0;
	private ContentResolver mContentResolver;
	private ComboPreferences mPreferences;
	private SurfaceHolder mSurfaceHolder;
	private static final int IDLE = 1;
	private static final int SNAPSHOT_IN_PROGRESS = 2;
	private int mStatus;
	private static final int CLEAR_SCREEN_DELAY = 4;
	private static final int HIDE_TOAST = 5;

	private boolean mIsSafeTakePicture;
	private int mCameraID;
	private byte mDefaultLanguage;
	private int[] mTouch;

	public long mShutterLag;

	private android.hardware.Camera.Parameters mParameters;
	private boolean mHasFlash;
	private android.hardware.Camera mCameraDevice;

	private static final String TAG = "ZenveTia";

	private String mFocusMode;
	private String mSceneMode;

	private android.hardware.Camera.Size mPreviewSize;
	private boolean mPausing = false;
	private boolean mPreviewing;

	private long mShutterCallbackTime;
	private long mPostViewPictureCallbackTime;
	private long mCaptureStartTime;

	private ImageCapture mImageCapture;
	private final ShutterCallback mShutterCallback;
	private final ErrorCallback mErrorCallback;
	private final Handler mHandler;

	/*
	 * 
	 * Opening and clearing preview screen related Methods
	 */

	private void startPreview() throws CameraHardwareException {

		// Starting while pausing or finishing would open a preview that nothing will stop.
		if (mPausing || isFinishing()) {
			return;
		}

		if (mPreviewing == true) {
			stopPreview();
		}

		// Display, orientation and parameters must all be set before startPreview.
		setPreviewDisplay(mSurfaceHolder);

		Util.setCameraDisplayOrientation(this, mCameraID, mCameraDevice);

		setCameraParameters(UPDATE_PARAM_ALL);

		mCameraDevice.setErrorCallback(mErrorCallback);

		try {
			mCameraDevice.startPreview();

		} catch (Throwable ex) {
			// On failure the camera is closed and the error rethrown unchecked. mPreviewing and
			// mStatus are updated only after success.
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
		if (mCameraDevice != null && mPreviewing == true) {
			mCameraDevice.stopPreview();
			// Pending autofocus is cancelled after the preview stops, and the focus state is
			// cleared even without a device.
			mCameraDevice.cancelAutoFocus();
		}
		mPreviewing = false;
		clearFocusState();

	}

	/**
	 * An exact 1600x1200 size wins. Otherwise the size larger than 1,267,200 pixels whose count is
	 * closest to 1,920,000 is chosen. For 2048x1536 against 1920x1080 the differences are
	 * 1,225,728 and 153,600, so 1920x1080 is picked. Returns null when no size is large enough.
	 */
	private Size getOptimalPictureSize(List<Size> sizes) {

		Size pictureSize = null;
		int twoMpSizeIndex = -1;
		long minDiff = Long.MAX_VALUE;
		final long TWO_MP = 1600 * 1200; // 2 million preference
		int index = 0;

		for (Size size : sizes) {
			if (size.width == 1600 && size.height == 1200) {
				pictureSize = size;
				break;
			} else {
				long currentSize = (long) (size.width * size.height);
				if (currentSize > 1280 * 990) {

					if (Math.abs(currentSize - TWO_MP) < minDiff) {
						minDiff = Math.abs(currentSize - TWO_MP);
						twoMpSizeIndex = index;
					}
				}
				index++;
			}
		}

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
		int targetHeight = Math.min(display.getHeight(), display.getWidth());

		// Falls back to the window service display when the activity display reports no size.
		if (targetHeight <= 0) {
			WindowManager wm = (WindowManager) Camera.this
					.getSystemService(WINDOW_SERVICE);
			Display dis = wm.getDefaultDisplay();
			targetHeight = dis.getHeight();
		}

		// Try to find an size match aspect ratio and size
		for (Size size : previewSizes) {
			double ratio = (double) size.width / size.height;
			// Keeps sizes within 0.05 of the requested width/height ratio. For 4:3 (1.333),
			// 1440x1080 passes and 1920x1080 (1.778) is skipped.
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
			// On displays whose shorter side exceeds 1000, re-picks the matching-ratio size
			// nearest half the target. minDiff carries over from the first pass. With target 1080
			// and 4:3 sizes 1440x1080 and 720x540, the first pass gives 1440x1080 and this pass
			// gives 720x540.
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
		mParameters.setPictureSize(optimalSize.width, optimalSize.height);

		// Set a proper PreviewFrameLayout
		Size currentSize = mParameters.getPictureSize();
		PreviewFrameLayout frameLayout = (PreviewFrameLayout) findViewById(R.id.frame_layout);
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

			// Flash and focus preferences apply only in the auto scene mode. Other scene modes
			// keep the driver's focus mode.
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
		mParameters = mCameraDevice.getParameters();

		// UPDATE_PARAM_ALL is -1, with every bit set, so it includes the preference subset.
		if ((updateSet & UPDATE_PARAM_PREFERENCE) != 0) {
			updateCameraParametersPreference();
		}

		mCameraDevice.setParameters(mParameters);

	}

	// If the Camera is idle, update the parameters immediately, otherwise
	// accumulate them in mUpdateSet and update later.
	private void setCameraParametersWhenIdle(int additionalUpdateSet) {
		// Bits accumulate until the camera is idle. With no camera device, pending bits are
		// dropped. While busy, one HIDE_TOAST is queued after 1000 ms unless one is already
		// pending.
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


	public void onUserInteraction() {
		super.onUserInteraction();
		keepScreenOnAwhile();
	}

	private void resetScreenOn() {
		mHandler.removeMessages(CLEAR_SCREEN_DELAY);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void keepScreenOnAwhile() {
		mHandler.removeMessages(CLEAR_SCREEN_DELAY);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Keeps the screen on for 2 * 60 * 1000 = 120,000 ms after the last interaction.
		mHandler.sendEmptyMessageDelayed(CLEAR_SCREEN_DELAY, 2 * 60 * 1000);
	}

	/*
	 * Utility Methods
	 */
	public static void setFocusRect(ImageView ivFocus, int x, int y) {
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) ivFocus
				.getLayoutParams();

		// Keeps the focus indicator inside mSurfaceView by clamping its margins.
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

	protected void setPreviewMeteringAreaDetect(int[] TouchCoord) {
		if (mCameraDevice != null) {
			Parameters p = mCameraDevice.getParameters();
			List<Area> meterAreas = new ArrayList<Area>();
			if (p.getMaxNumMeteringAreas() > 0 && (mCheckTouchAres != 0)) {
				Rect areaRect = new Rect(TouchCoord[0], TouchCoord[1],
						TouchCoord[2], TouchCoord[3]);
				// Metering weight is 400 and the focus weight below is 1000. Area weights range
				// from 1 to 1000.
				meterAreas.add(new Area(areaRect, 400));
				p.setMeteringAreas(meterAreas);
				mCameraDevice.setParameters(p);
			}
		}
	}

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
	 * Maps a touch on mSurfaceView into the camera area space of -1000..1000 per axis, mirroring x
	 * and swapping the screen axes. For a 1080x1920 view and a touch at (800, 300), x becomes 280,
	 * ZOOM is 250, and the result is left -937, top -731, right -437, bottom -231.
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

		// Touches outside the view, or exactly on a centre line, match no quadrant and leave every
		// edge at 0, which selects the fixed rectangle below.
		if ((x < mSurfaceView.getWidth()) && (y < mSurfaceView.getHeight())) {
			x = mSurfaceView.getWidth() - x; // 相反的
			mCheckTouchAres = 1;

			if ((y >= 0 && y < viewH_unit) && (x >= 0 && x < viewW_unit)) {
				ZOOM = 10; // Right_Top
				// Near the view edges the half-size ZOOM shrinks to the smaller distance from the
				// edge, capped at RECOVER_CARDURL_SIZE. A coordinate of exactly 0 is moved to 10.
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

		// Fixed rectangle used when no quadrant set any edge.
		if (left == 0 && top == 0 && right == 0 && bottom == 0) {
			left = 203;
			top = -80;
			right = 205;
			bottom = -78;
		}

		// Clamps each edge to the -1000..1000 range the driver accepts.
		left = clamp(left, -1000, 1000);
		top = clamp(top, -1000, 1000);
		right = clamp(right, -1000, 1000);
		bottom = clamp(bottom, -1000, 1000);
		// Equal edges are moved one step toward the centre so the rectangle never has zero width
		// or height.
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
		// This is always set on return. It gates both area setters, and only the focus setter
		// clears it, so the metering call must come first for the same touch.
		mCheckTouchAres = 1;
		mTouch = new int[] { left, top, right, bottom };
		return mTouch;

	}

	private Point getDefaultFocusPoint(int offsetHeight) {
		Point point = new Point();

		// Starts at the view centre and moves down 150 px per offset unit, so an offset of 2 adds
		// 300.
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

	private void saveHasTokenPic() {
		// Only when mCardSide is 0x02 is the language re-read from preferences. Otherwise the
		// stored mDefaultLanguage is passed.
		if (mCardSide == 0x02) {
			mDefaultLanguage = (byte) AppPreferenceManager.getRecognizeLanguage(this, false);
		}

		new RecognizeCardTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				mDefaultLanguage);
	}

	public int getCorrectCameraOrientation() {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		int degrees = 0;
		// Reads camera 0's info regardless of mCameraID.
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
		// Front-facing cameras are mirrored, so the rotation is subtracted the other way. A back
		// camera at 90 with display rotation 1 gives 0. A front camera at 270 with rotation 0
		// gives 90.
		return info.facing == 1 ? (360 - (info.orientation + degrees) % 360) % 360
				: (info.orientation - degrees + 360) % 360;
	}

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

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	private final class ShutterCallback implements
			android.hardware.Camera.ShutterCallback {
		@Override
		public void onShutter() {

			mShutterCallbackTime = System.currentTimeMillis();

			// Time from onSnap to the shutter callback, in ms.
			mShutterLag = mShutterCallbackTime - mCaptureStartTime;

			clearFocusState();

		}
	}

	private class ImageCapture {

		private int storeImage(byte[] data, String currLanguage) {

			try {
				long dateTaken = System.currentTimeMillis();
				String title = createName(dateTaken);

				int[] idx = new int[1];
				ImageManager.addImage(mContentResolver, title, dateTaken,
						"", currLanguage, null, data, idx, mPicRotate);

				// idx is an out parameter filled by addImage. 0 is returned when storing throws.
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


			// Takes at most one picture each time mIsSafeTakePicture is set, then clears it until
			// it is set again.
			if (mIsSafeTakePicture) {
				mCameraDevice.takePicture(mShutterCallback, null,
						null, new JpegPictureCallback());
				mIsSafeTakePicture = false;
			}

			// Taking a picture stops the preview, so the flag is cleared even if no picture was
			// requested.
			mPreviewing = false;
		}

		public void onSnap() {

			// Ignores snaps while pausing or while a capture is still running.
			if (mPausing || mStatus == SNAPSHOT_IN_PROGRESS) {
				return;
			}

			mCaptureStartTime = System.currentTimeMillis();
			mPostViewPictureCallbackTime = 0;
			mStatus = SNAPSHOT_IN_PROGRESS;
			mImageCapture.initiate();

		}

	}

}
