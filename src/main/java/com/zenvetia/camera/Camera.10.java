package com.zenvetia.camera;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.SensorEventListener;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.enhance.JNISDK_ENHANCE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Camera extends NoSearchActivity implements
		android.view.View.OnClickListener, ShutterButton.OnShutterButtonListener,
		SurfaceHolder.Callback, SensorEventListener {
	static public boolean mIsQRcode = false;
	static public boolean mIsDock = false;
	private boolean mIsQRRecog = false;
	private byte[] mYUVData = null;
	static public boolean mIsTouchFocus = false;
	static public int[] mStaticTouchFrame = new int[2];
	static public int[] mStaticTouchFocusView = new int[4];
	private boolean mIsRunning = false;
	private int mNoQRCodeCount = 0;
	private boolean mIsFirst;
	public static boolean mMediaServerDied = false;
	private static int mCardSide = 1;
	public static int mImageProcessSetting = 3;
	public static int mFrontImageProcessSetting = 3;

	// Focus states: 0 idle, 1 focusing, 2 snap in progress, 3 success, 4 fail
	private int mFocusState;
	public long mJpegCallbackFinishTime;
	public static Handler mCameraHandler;
	private CameraResult mCameraResult;
	private String[] mCardName;
	private boolean mHasRecogText = false;
	public long mAutoFocusTime;
	private long mFocusStartTime;
	private long mFocusCallbackTime;
	private long mJpegPictureCallbackTime;
	private int mStatus;
	private boolean mIsAutoSnap;
	private ToneGenerator mFocusToneGenerator;
	private ImageCapture mImageCapture;
	private ComboPreferences mPreferences;
	private ViewPager mViewPager;
	private String mFocusMode;

	private ImageView mInfoBtn;

	private android.hardware.Camera mCameraDevice;

	private boolean mCanDetectQRCode;
	static public boolean mIsShowDialog = false;

	private android.hardware.Camera.Size mPreviewSize;

	private Handler mPeriodicEventHandler;

	private Point mFirstFocusPoint;

	private boolean mIsManually = false;

	private int[] mTouch;

	private boolean mIsRecognizing = false;

	private Runnable doPeriodicTask;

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
			// Only the current page's title gets the focus colour; the others get the normal
			// colour.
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

	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;

			case 3:
				// This records the time from the JPEG callback to the preview restart; resetting
				// the start time to 0 makes each capture count only once.
				restartPreview();
				if (mJpegPictureCallbackTime != 0) {
					long now = System.currentTimeMillis();
					mJpegCallbackFinishTime = now - mJpegPictureCallbackTime;
					mJpegPictureCallbackTime = 0;
				}
				break;

			case 2:
				initializeFirstTime();

				// mCameraHandler must already be set, because the camera_mode message is sent to
				// it one second after first-time setup.
				Message message = new Message();
				message.what = R.id.camera_mode;
				mCameraHandler.sendMessageDelayed(message, 1000);
				break;

			case 5:
				setCameraParametersWhenIdle(0);
				break;

			default:
				break;
			}
		}
	}

	private final class AutoFocusCallback implements
			android.hardware.Camera.AutoFocusCallback {
		@Override
		public void onAutoFocus(boolean focused, android.hardware.Camera camera) {
			// While the info button is shown, the focus mode is reset from the preference, with
			// macro as the default.
			if (mInfoBtn != null && mInfoBtn.getVisibility() == View.VISIBLE) {
				mFocusMode = mPreferences.getString(
						"pref_camera_focusmode_key",
						"macro");
				android.hardware.Camera.Parameters parameters = mCameraDevice.getParameters();
				parameters.setFocusMode(mFocusMode);
				mCameraDevice.setParameters(parameters);
			}

			// The periodic task is re-posted three seconds after each focus in QR mode and in dock
			// auto mode; once text is recognized or the user is in manual mode it is removed
			// instead.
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
			// Elapsed milliseconds from the start of focus to this callback.
			mAutoFocusTime = mFocusCallbackTime - mFocusStartTime;
			// A pending snap or an auto snap records the focus result and then takes the picture,
			// except in QR mode, whether focus succeeded or not.
			if (mFocusState == 2 || mIsAutoSnap) {
				if (focused) {
					mFocusState = 3;
				} else {
					mFocusState = 4;
				}
				mStatus = 1;
				if (!mIsQRcode) {
					mImageCapture.onSnap();
				}
				mIsAutoSnap = false;
			} else if (mFocusState == 1) {
				if (mFocusToneGenerator != null) {
					mFocusToneGenerator
							.startTone(ToneGenerator.TONE_PROP_BEEP2);
				}
				if (focused) {
					mFocusState = 3;
				} else {
					mFocusState = 4;
				}
			} else if (mFocusState == 0) {
				if (focused) {
					mFocusState = 3;
				} else {
					mFocusState = 4;
				}
			}

			// In the dock's first phase every focus callback moves to the next default focus point
			// and bumps mNoQRCodeCount; that count is what the preview callback compares against
			// ten.
			if (mIsDock && mIsFirst && !mHasRecogText) {
				mFirstFocusPoint = getDefaultFocusPoint(mNoQRCodeCount);
				focusOnDefault(mFirstFocusPoint.x, mFirstFocusPoint.y, mIsFirst);
				mNoQRCodeCount++;
			}
			updateFocusIndicator();
		}
	}
	
	private final class PreviewCallback implements
	android.hardware.Camera.PreviewCallback {
		@Override
		public synchronized void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
		// Only one recognition runs at a time: the guard flag is set before the task starts, and
		// the frame is copied into mYUVData so the task works on its own array rather than the
		// buffer handed to this callback.
		if (mIsQRcode) {
			if (!mIsRunning && !mIsQRRecog) {
				mIsQRRecog = true;
				mYUVData = new byte[data.length];
				System.arraycopy(data, 0, mYUVData, 0, data.length);
				new QRCodeRecognizeTask()
				.execute(mIsQRcode, mIsDock);
			}
		} else if (mIsDock) {
			if (mIsShowDialog) {
				return;
			}
			// After ten default focus points have been tried without recognized text, one full
			// preview frame is saved once as a JPEG in the temp folder; clearing mIsFirst keeps it
			// from being written again.
			if (mIsFirst && mNoQRCodeCount >= 10) {
				mIsFirst = false;
				// Save CardImage to Temp Folder
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The frame is read as NV21 at the preview size, so mPreviewSize must match the
				// size the camera is delivering.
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

	private static final class ErrorCallback implements
			android.hardware.Camera.ErrorCallback {

		@Override
		public void onError(int error, android.hardware.Camera camera) {
			// Only a media server death is recorded, in a static flag; all other errors are
			// ignored here.
			if (error == android.hardware.Camera.CAMERA_ERROR_SERVER_DIED) {
				mMediaServerDied = true;
			}
		}
	}

	private class MyTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// The touch position is recorded for every event, but focusing starts only for a
			// single pointer while focus is idle.
			int count = event.getPointerCount();
			mStaticTouchFrame[0] = (int) event.getX();
			mStaticTouchFrame[1] = (int) event.getY();
			if (count == 1 && mFocusState == 0) {
				if (mIsQRcode) {
					mIsTouchFocus = false;
				} else {
					mIsTouchFocus = true;
					setPreviewMeteringAreaDetect(transCoordinate(
							(int) event.getX(), (int) event.getY()));
					// This box is 100 by 100. For example, a touch at (50, 300) gives [50, 400,
					// 100, 100].
					mStaticTouchFocusView[0] = Math
							.abs((int) event.getX() - 100);
					mStaticTouchFocusView[1] = Math
							.abs((int) event.getY() + 100);
					mStaticTouchFocusView[2] = 100;
					mStaticTouchFocusView[3] = 100;
					setPreviewFocusAreaDetect(mTouch);
				}
				clearFocusState();
				doFocus(true);
			}
			// Returning false lets the event keep going to other listeners.
			return false;
		}
	}
	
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
				Signature[] signs = package_info.signatures;

				// Application data path
				ApplicationInfo appInfo = getApplicationContext()
						.getApplicationInfo();
				String SDK_Data_Path = appInfo.dataDir + File.separator;

				String cardId = null;
				CardModel card = new CardModel();
				// mCardName must hold at least four entries; the fourth is the card id.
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

				// The same result buffer is filled for each side, and only its contents after the
				// loop are cloned into the parser parameters.
				char[] cardResult = new char[2048];
				int[] mRawImageWidth = new int[2];
				boolean isSuccess = true;
				// Index 0 of langs is the front side; every later index is treated as the rear.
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
					// A missing side image stops the loop, and no editor is opened.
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
						// The longer edge is stored, for example 1600 for a 1600x1200 image.
						mRawImageWidth[0] = Math.max(sizeOptions.outWidth,
								sizeOptions.outHeight);
					} else {
						card.mRearRecognizedLang = String.valueOf(langs[i]);
						parserParamFront.mCardSide = 1;
						mRawImageWidth[1] = Math.max(sizeOptions.outWidth,
								sizeOptions.outHeight);
					}

					// With enhancement on, the processed bitmap is recognized and isOriginal is 0;
					// otherwise the raw file is passed with isOriginal 1.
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
						JNISDK.JpegFileRotation(imagePath.getBytes(),
								imageWidth, imagePath.getBytes());
					}
					FileUtil.copyFileForResize(imagePath);
				}

				if (isSuccess) {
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
			// The camera finishes whether recognition succeeded or not, and a failure while
			// dismissing the dialog does not stop it.
			finishCamera(0, true, mCameraResult);
		}
	}
}
