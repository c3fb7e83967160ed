/*
 * Shows a freshly captured business-card image, optionally runs enhancement or cropping on it
 * first, and then hands the result back to the caller or sends it on to recognition. onCreate
 * builds the static handler before anything else. It then either queues an image_processing_finish
 * message directly or starts an ImageEditTask that is given that handler. The handler reads
 * mIsFinish to decide whether a message means "show the processed image" or "a button was pressed,
 * finish now". Buttons go through checkRotate, which records the outcome code, writes any rotation
 * into the JPEG file and re-posts the same message. A Done press on a single card runs
 * RecognizeCardTask in the background, and it finishes the activity when done.
 */
package com.zenvetia.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.models.batch.ModelInfo;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.enhance.JNISDK_ENHANCE;
import com.zenvetia.imageprocess.ImageEditTask;
import com.zenvetia.imageprocess.ImageProcessingLib;
import com.zenvetia.imageprocess.PhotoInfo;
import com.zenvetia.retrofit.models.AccountInfoLess;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class ImagePreview extends Activity {

	private FrameLayout mFrameLayoutCardImage;
	
	private LinearLayout mLinearLayoutReTake;
	private LinearLayout mLinearLayoutNext;
	private LinearLayout mLinearLayoutBackSide;
	private LinearLayout mLinearLayoutRotate;
	private RelativeLayout mRelativeLayoutDone;
	private TextView mCountTV;
	private LinearLayout mRotateLeft;
	private LinearLayout mRotateRight;
	/**
	 * Touch handling changes this layout's public matrices and scale fields directly
	 * (mOffsetMatrix for panning, mZoomMatrix and mScale for zoom), then invalidates it to redraw.
	 */
	private ZoomLayout mZoomLayout;

	private PhotoView mPtv;
	/**
	 * 0 means idle, 1 means a one-finger drag (set on ACTION_DOWN), and 2 means a pinch (set on
	 * ACTION_POINTER_DOWN when the fingers are more than 10 px apart).
	 */
	private int mTouchMode;
	/**
	 * Finger spacing from the last accepted sample; each pinch step scales by the ratio of the new
	 * spacing to this value.
	 */
	private float mOldDist;
	private Matrix mInverse = new Matrix();
	/**
	 * Midpoint of the two fingers at ACTION_POINTER_DOWN; its x is the pivot for pinch scaling.
	 */
	private PointF mMidStart = new PointF(); 
	/**
	 * Previous two-finger midpoint during a two-finger pan; (0,0) is treated as "no previous
	 * sample", so the first pan event only records a position.
	 */
	private Point mPrevTouch = new Point();
	/**
	 * Captured on each ACTION_DOWN from the live layout size, so they are zero until the first
	 * touch.
	 */
	private int mZoomLayoutHeight, mZoomLayoutWidth;
	private PointF mTouchStart = new PointF();
	/**
	 * Last one-finger position; an x of 0 is treated as "unset", which makes that move produce no
	 * delta.
	 */
	private int mLastXTouchPos, mLastYTouchPos;
	/**
	 * Time of the previous ACTION_DOWN in milliseconds, or -1 before the first touch; used to
	 * detect double taps.
	 */
	private long mLastTouchTime = -1;
	/**
	 * Scratch buffers for getRealPoint, reused on every touch to avoid allocating.
	 */
	private float[] mTempXY = new float[2];
	private PointF mXYPoint = new PointF();
	/**
	 * Set to 1 on ACTION_DOWN and to 0 when the one-finger ACTION_UP is handled; zoomAndDragMove
	 * blocks parent interception only when it equals 2.
	 */
	private int nNumberPoints;
	
	private String mStorePath;
	private ProgressDialog mLoadingDialog = null;
	private ActionBar mActionBar;
	private ProgressDialog mImageProcessDialog;
	/**
	 * Rotation accumulated from the action-bar buttons, in degrees, kept to 0, 90, 180 or 270 by
	 * the modulo in each click handler. It is written into the file by checkRotate and returned as
	 * ROTATE_ANGLE.
	 */
	private int mIsRotate = 0;
	private boolean mIsBackSide = false;
	/**
	 * When set, Next and Back side are hidden, and the editor is opened with new_mode 3 instead of
	 * 2.
	 */
	private boolean mIsIntent = false;
	/**
	 * Number shown in the counter badge; above 1, Done queues a batch record instead of
	 * recognizing the card right away.
	 */
	private int mCount = 0;
	private String mCardName;
	/**
	 * False until a button calls checkRotate; it decides whether image_processing_finish redraws
	 * the preview or ends the activity.
	 */
	private boolean mIsFinish;
	/**
	 * Outcome code of the button pressed (Back side 1, Next 5, Done 6), returned as JUDGE_CODE_ID.
	 * RecognizeCardTask resets it to 0 after a successful recognition.
	 */
	private int mIsWhichFinish;
	/**
	 * When true, the returned rotation is replaced by 90 right before finishing.
	 */
	private boolean mIsStraightCard = false;
	/**
	 * Mapped in onCreate: 1 is CLIP, 2 is LIGHT, 3 is LIGHT_AND_CLIP, and 0 skips processing
	 * entirely.
	 */
	private int mImageProcessSetting;
	/**
	 * The generated id is only a fallback, because onCreate replaces it with the CARD_ID extra.
	 */
	private String mCardID = CardModelManager.createUniqueID(18);
	/**
	 * Both language bytes are overwritten from preferences in onCreate, and they are passed as
	 * AsyncTask parameters to choose each side's recognition language.
	 */
	private Byte mFrontLanguage = (byte) 3;
	private Byte mRearLanguage = (byte) 3;
	private ImageEditTask.IPType mIPType;
	/**
	 * Static flag that other classes can read: 1 after the last rotation was to the left, 2 after
	 * it was to the right.
	 */
	public static int mIsTurnImage;
	private boolean mIsSecretary = false;
	private boolean mIsMyCard = false;
	
	/**
	 * Static so that checkRotate and ImageEditTask can post to it. It is created in onCreate with
	 * the no-argument constructor, so its messages run on the main thread.
	 */
	public static Handler mImagePreviewHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_preview);

		// Without extras, or later without the image file, the activity ends at once through
		// error(3), before any view or handler is set up.
		Bundle extra = getIntent().getExtras();
		if(extra == null) {
			error(3);
			return;
		}
		mIsMyCard = extra.getBoolean("MYCARD", false);
		mIsSecretary = extra.getBoolean("SECRETARY", false);
		mStorePath = extra.getString("STORE_PATH");
		mCardID = extra.getString("CARD_ID");
		mCardName = extra.getString("IMAGE_NAME");
		mIsBackSide = extra.getBoolean("BACKSIDE");
		mIsIntent = extra.getBoolean("INTENT");
		// The recognition languages come from preferences (false for the front, true for the
		// rear), not from the intent.
		mFrontLanguage = (byte) AppPreferenceManager.getInstance().getRecognizeLanguage(this, false);
		mRearLanguage = (byte) AppPreferenceManager.getInstance().getRecognizeLanguage(this, true);
		mImageProcessSetting = extra.getInt("IMAGE_PROCESS_SETTING");
		mCount = extra.getInt("COUNT");
		// mCardName holds a full file path; the same path is both the image that gets processed
		// and the output it is written back to.
		File file = new File(mCardName);
		if (!file.exists()) {
			error(3);
			return;
		}
		if (mLoadingDialog == null)
		{
			// Not cancelable, so the user cannot dismiss it while processing runs; the handler
			// dismisses it when processing finishes.
			mLoadingDialog = new ProgressDialog(this, R.style.transparentDialog);
			mLoadingDialog.setCancelable(false);
		}		
		mImagePreviewHandler = new Handler(){
			@Override
			public void handleMessage(final Message msg) {				
				// Displays the image at mStorePath in a new PhotoView and turns on zoom and drag
				// handling.
				if (msg.what == R.id.copy_load_pages)
				{
					mPtv = new PhotoView(ImagePreview.this,mStorePath);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
					if(mPtv == null){
						error(3);
						return;
					}
					mPtv.setLayoutParams(params);
					// Clearing first keeps exactly one PhotoView in the frame when a later message
					// reloads the image.
					mFrameLayoutCardImage.removeAllViews();
					mFrameLayoutCardImage.addView(mPtv);
					setZoomLayoutOnTouch();
				}
				else if(msg.what == R.id.image_processing_finish)
				{					
					// Dismissing only when the dialog is showing and the activity is still alive
					// avoids touching a window that is being torn down.
					if (mLoadingDialog != null && mLoadingDialog.isShowing() && !isFinishing()) {
						mLoadingDialog.dismiss();
					}
					if (mImageProcessDialog != null && mImageProcessDialog.isShowing() && !isFinishing()) {
						mImageProcessDialog.dismiss();
					}
					// Code 6 comes from the Done button, by way of checkRotate.
					if(mIsWhichFinish == 6)
					{
						// My-card captures return straight away with code 0 and finishCamera true,
						// with no batch record or recognition.
						if (mIsMyCard){
							finishPreview(0,mIsRotate,true);
						}else if (mCount > 1) {
							BatchModel mBatchModel = new BatchModel();
							mBatchModel.mCardID = mCardID;
							mBatchModel.mGroupID = MainActivity.mGroupID;
							mBatchModel.mStatus = 0;
							mBatchModel.mImageSource = 0;
							mBatchModel.mTransLang = AppPreferenceManager.getInstance().getExportLang(ImagePreview.this);
							ModelInfo mModelInfo = new ModelInfo();
							mModelInfo.mAngle = 0;
							mModelInfo.mZoomSize = 1;
							mModelInfo.mImageProcessType = mImageProcessSetting;
							mModelInfo.mCardSide = 0;					
							mModelInfo.mRecogLang = mFrontLanguage;
							mBatchModel.mInfos.add(mModelInfo);
							if(mIsBackSide)
							{
								ModelInfo mModelInfo_1 = new ModelInfo();
								mModelInfo_1.mAngle = 0;
								mModelInfo_1.mZoomSize = 1;
								mModelInfo_1.mImageProcessType = mImageProcessSetting;
								mModelInfo_1.mCardSide = 1;					
								mModelInfo_1.mRecogLang = mRearLanguage;
								mBatchModel.mInfos.add(mModelInfo_1);
							}
							DBManager.mBatch.insertBatchCard(mBatchModel);
							if(mIsStraightCard)
							{
								mIsRotate = 90;
							}
							finishPreview(0,mIsRotate,true);
							
							// Limited to this app's package; the batch_recognize extra tells
							// receivers that a new batch entry is waiting.
							Intent broadCastIntent = new Intent();
							broadCastIntent.setPackage(getPackageName());
							broadCastIntent.setAction("com.zenvetia.wct.update");
							broadCastIntent.putExtra("com.zenvetia.wct.batch_recognize", true);
							sendBroadcast(broadCastIntent);						
						}
						else{
							// The task processes one side per parameter, so passing only the front
							// language makes it recognize the front image alone.
							if(!mIsBackSide)
							{
								new RecognizeCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFrontLanguage);
							}else
							{
								new RecognizeCardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFrontLanguage, mRearLanguage);
							}
						}
					}
					else
					{						
						// Next (code 5) also queues a batch record. Because checkRotate has set
						// mIsFinish, it then falls through to finishPreview(5, ...).
						if(mIsWhichFinish == 5)
						{
							BatchModel mBatchModel = new BatchModel();
							mBatchModel.mCardID = mCardID;
							mBatchModel.mGroupID = MainActivity.mGroupID;
							mBatchModel.mStatus = 0;
							mBatchModel.mImageSource = 0;
							mBatchModel.mTransLang = AppPreferenceManager.getInstance().getExportLang(ImagePreview.this);
							ModelInfo mModelInfo = new ModelInfo();
							mModelInfo.mAngle = 0;
							mModelInfo.mZoomSize = 1;
							mModelInfo.mImageProcessType = mImageProcessSetting;
							mModelInfo.mCardSide = 0;					
							mModelInfo.mRecogLang = mFrontLanguage;
							mBatchModel.mInfos.add(mModelInfo);
							if(mIsBackSide)
							{
								ModelInfo mModelInfo_1 = new ModelInfo();
								mModelInfo_1.mAngle = 0;
								mModelInfo_1.mZoomSize = 1;
								mModelInfo_1.mImageProcessType = mImageProcessSetting;
								mModelInfo_1.mCardSide = 1;					
								mModelInfo_1.mRecogLang = mRearLanguage;
								mBatchModel.mInfos.add(mModelInfo_1);
							}
							DBManager.mBatch.insertBatchCard(mBatchModel);
						}
						// mIsFinish is still false only for the message sent after the initial
						// processing (or the direct one when the setting is 0), so the processed
						// image at mCardName is shown for review.
						if (!mIsFinish) {
							mPtv = new PhotoView(ImagePreview.this,mCardName);
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
							if(mPtv == null){
								error(3);
								return;
							}
							mPtv.setLayoutParams(params);
							mFrameLayoutCardImage.removeAllViews();
							mFrameLayoutCardImage.addView(mPtv);
							setZoomLayoutOnTouch();
						} else {
							if(mIsStraightCard)
							{
								mIsRotate = 90;						
							}
							// Button outcomes other than Done finish with finishCamera false,
							// leaving the camera screen open for the caller.
							finishPreview(mIsWhichFinish, mIsRotate, false);
						}
					}				
				}
				else if(msg.what == R.id.image_processing_fail){
					// Both processing failure and a missing file path end the activity with code
					// 3.
					error(3);
				}	
				else if(msg.what == R.id.no_file_path)
				{
					error(3);
				}
				super.handleMessage(msg);
			}

		};
		// The handler already exists at this point, so messages sent by the processing below
		// always find it.
		init();
		setActionBar();
		mLoadingDialog.show();
		boolean ISGM = false;
		int isOpencvClip = 0;
		// ISGM is true only for setting 3, and isOpencvClip is 1 only for setting 1.
		if(mImageProcessSetting == 2)
		{
			mIPType = ImageEditTask.IPType.LIGHT;
		}
		else if(mImageProcessSetting == 1)
		{
			mIPType = ImageEditTask.IPType.CLIP;
			isOpencvClip = 1;
		}
		else if(mImageProcessSetting == 3)
		{
			mIPType = ImageEditTask.IPType.LIGHT_AND_CLIP;
			ISGM = true;
		}
		
		if(mImageProcessSetting == 0)
		{
			// Even with processing off, the same finish message is queued, so the image is
			// displayed by a single path once onCreate returns.
			Message msg = new Message();
			msg.what = R.id.image_processing_finish;
			mImagePreviewHandler.sendMessage(msg);
		}
		else
		{
			
			// HoughTrans_Color fills eight integers, which are copied into floats for
			// ImageEditTask. If the JPEG cannot be read, the array keeps its zero values.
			float[] paddingCorners = new float[8];
			int[] paddingCornersInt = new int[8];
			if(isOpencvClip == 0)
			{
				byte[] jpegBuffer = ImageProcessingLib.getJpegBuffer(mCardName);
				if(jpegBuffer != null)
				{
					JNISDK_ENHANCE.HoughTrans_Color(jpegBuffer, 1, paddingCornersInt);
				}
				paddingCorners[0] = paddingCornersInt[0];
				paddingCorners[1] = paddingCornersInt[1];
				paddingCorners[2] = paddingCornersInt[2];
				paddingCorners[3] = paddingCornersInt[3];
				paddingCorners[4] = paddingCornersInt[4];
				paddingCorners[5] = paddingCornersInt[5];
				paddingCorners[6] = paddingCornersInt[6];
				paddingCorners[7] = paddingCornersInt[7];
			}
			else
			{
				byte[] jpegBuffer = ImageProcessingLib.getJpegBuffer(mCardName);
				if(jpegBuffer != null)
				{
					JNISDK_ENHANCE.HoughTrans_Color(jpegBuffer, 1, paddingCornersInt);
				}
				paddingCorners[0] = paddingCornersInt[0];
				paddingCorners[1] = paddingCornersInt[1];
				paddingCorners[2] = paddingCornersInt[2];
				paddingCorners[3] = paddingCornersInt[3];
				paddingCorners[4] = paddingCornersInt[4];
				paddingCorners[5] = paddingCornersInt[5];
				paddingCorners[6] = paddingCornersInt[6];
				paddingCorners[7] = paddingCornersInt[7];
			}
			PhotoInfo item = new PhotoInfo(mCardName);
			// The task gets the handler and writes to mCardName, the same path it reads from, so
			// the preview later loads the processed file.
			ImageEditTask task = new ImageEditTask(mIPType,item,paddingCorners,mImagePreviewHandler,mCardName,ISGM);
			task.execute();
		}
	}
	
	/**
	 * Puts a custom view with the left and right rotate buttons into the action bar.
	 */
	private void setActionBar(){
        mActionBar = getActionBar();
        LayoutInflater inflater = LayoutInflater.from(this);
        mLinearLayoutRotate = (LinearLayout) inflater.inflate(R.layout.image_preview_action_bar, null);
        mRotateLeft = (LinearLayout)mLinearLayoutRotate.findViewById(R.id.imageView_left);
        mRotateLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding 270 and taking the result modulo 360 turns the image 90 degrees to the
				// left without going negative: 0 becomes 270, and 270 becomes 180.
				mIsRotate += 270;
				mIsRotate %= 360;
				mIsTurnImage = 1;
				
				float[] paddingCorners = new float[8];
				mInverse.reset();
				Matrix matrix = mPtv.getImageViewMatrix();
				matrix.invert(mInverse);	
				mInverse.mapPoints(paddingCorners);
				// Only the on-screen view turns here; the file itself is rotated later, in
				// checkRotate, by the accumulated mIsRotate.
				mPtv.leftRotate();
				
			}
		});
        mRotateRight = (LinearLayout)mLinearLayoutRotate.findViewById(R.id.imageView_right);
        mRotateRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: 270 plus 90 gives 360, which the modulo brings back to 0.
				mIsRotate += 90;
				mIsRotate %= 360;
				mIsTurnImage = 2;
				
				float[] paddingCorners = new float[8];
				mInverse.reset();
				Matrix matrix = mPtv.getImageViewMatrix();
				matrix.invert(mInverse);	
				mInverse.mapPoints(paddingCorners);
				mPtv.rightRotate();
				
			}
		});
        // getActionBar returns null when the theme has no action bar; in that case the rotate
        // buttons are never attached.
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(mLinearLayoutRotate, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            
            // get rid of the bitmap at the left-top corner of the action bar
            mActionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            
        }
	}
		
	/**
	 * Every key press ends the preview with code 4, the same as Retake, before the default key
	 * handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {				
		finishPreview(4, mIsRotate, false);
		return super.onKeyDown(keyCode, event);	
	}
	
	private void init(){
		// A second "please wait" spinner, shown by checkRotate while a button's action is carried
		// out.
		mImageProcessDialog = new ProgressDialog(this);
        mImageProcessDialog.setMessage(getString(R.string.Tip_PleaseWait));
        mImageProcessDialog.setCancelable(false);
        mImageProcessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        
		mFrameLayoutCardImage = (FrameLayout)findViewById(R.id.FrameLayout_card_image);
		mZoomLayout = (ZoomLayout) findViewById(R.id.cut_zoom_layout);
		mZoomLayout.setWillNotDraw(false);
		mLinearLayoutNext = (LinearLayout)findViewById(R.id.linearLayout_next);		
		mLinearLayoutReTake = (LinearLayout)findViewById(R.id.linearLayout_re_take);
		mLinearLayoutBackSide = (LinearLayout)findViewById(R.id.linearLayout_backside);
		mRelativeLayoutDone = (RelativeLayout)findViewById(R.id.framelayout_done);
		mCountTV = (TextView)findViewById(R.id.textview_single_pic_count);
		
		// The counter appears only for a nonzero count, and it is always hidden for my-card
		// captures.
		if(mCount!=0){
			mCountTV.setVisibility(View.VISIBLE);
			mCountTV.setText(String.valueOf(mCount));
		}
		else{
			mCountTV.setVisibility(View.INVISIBLE);
		}
		if(mIsMyCard){
			mCountTV.setVisibility(View.INVISIBLE);
		}
		// Once a back side has been captured, the Back side button is disabled and removed from
		// the layout.
		if(mIsBackSide){
			mLinearLayoutBackSide.setEnabled(false);
			mLinearLayoutBackSide.setClickable(false);
			mLinearLayoutBackSide.setBackgroundColor(Color.GRAY);
			mLinearLayoutBackSide.setVisibility(View.GONE);
		}
		else{
			mLinearLayoutBackSide.setVisibility(View.VISIBLE);
		}
		// Next, Back side and Done go through checkRotate, so the rotation is written to the file.
		// Retake finishes directly and only reports the angle.
		mLinearLayoutNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkRotate(5);
			}
		});
		mLinearLayoutReTake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishPreview(4, mIsRotate, false);
			}
		});
		mLinearLayoutBackSide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkRotate(1);
			}
		});
		mRelativeLayoutDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkRotate(6);
			}
		});
		// Intent mode hides Next and Back side. Secretary mode hides Next, and hides Back side
		// only once the back has already been captured.
		if(mIsIntent){
			mLinearLayoutNext.setVisibility(View.GONE);
			mLinearLayoutBackSide.setVisibility(View.GONE);
		}		
		if(mIsSecretary){
			mLinearLayoutNext.setVisibility(View.GONE);
			if (mIsBackSide){
				mLinearLayoutBackSide.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Records the chosen outcome and rotates the JPEG file in place, then lets the handler decide
	 * what to do by sending it image_processing_finish.
	 */
	private void checkRotate(int retMsgId){
		if(mImageProcessDialog != null)
		{
			mImageProcessDialog.show();
		}
		
		mIsFinish = true;
		mIsWhichFinish = retMsgId;		
		// mIsRotate is always 0, 90, 180 or 270, so any nonzero value needs a file rotation. The
		// rotation runs on the main thread before the message is queued.
		if(mIsRotate > 0)
		{
			// The source and destination are the same path, encoded with the platform's default
			// charset, so the file is overwritten.
			JNISDK.JpegFileRotation(mCardName.getBytes(), mIsRotate, mCardName.getBytes());
		}
		
		Message msg = new Message();
		msg.what = R.id.image_processing_finish;
		mImagePreviewHandler.sendMessage(msg);		
	}
	
	/**
	 * Errors also report RESULT_OK; the caller tells the outcomes apart by JUDGE_CODE_ID.
	 */
	private void error(int id) {
		Bundle extra = new Bundle();
		Intent intent = new Intent();
		extra.putInt("JUDGE_CODE_ID", id);		
		intent.putExtras(extra);
		ImagePreview.this.setResult(RESULT_OK,intent);
		finish();
	}
	private void zoomAndDragUP(int how){
		// The cases match MotionEvent.ACTION_UP (1) and ACTION_POINTER_UP (6). Lifting one of two
		// fingers sets mTouchMode to 0, so the remaining finger does nothing until a new
		// ACTION_DOWN.
		switch (how) {
		case 1://one finger
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
				nNumberPoints = 0;
			break;

		case 6://two finger
				mTouchMode = 0;
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
	}
	private void setZoomLayoutOnTouch(){
		mZoomLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking removes the pointer-index bits, so POINTER_DOWN and POINTER_UP match
				// whichever finger caused them.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					nNumberPoints = 1;
					zoomAndDragDown(event);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					mOldDist = getSpacing(event);
					//calc midPoint
					getMidPoint(mMidStart, event);
					// The 10 px threshold avoids starting a pinch with fingers almost on top of
					// each other, where the spacing ratio would jump wildly.
					if (mOldDist > 10f) {
							mTouchMode = 2;
					}
					break;
				case MotionEvent.ACTION_UP:
					zoomAndDragUP(MotionEvent.ACTION_UP);
					
					break;
				case MotionEvent.ACTION_POINTER_UP:
					zoomAndDragUP(MotionEvent.ACTION_POINTER_UP);
					break;
				case MotionEvent.ACTION_MOVE:
					zoomAndDragMove(event);
					break;
				}
				// Redraws after every event so the layout picks up the matrix changes; returning
				// true keeps the later MOVE and UP events coming to this listener.
				mZoomLayout.invalidate();
				return true;
			}
		});
	}
	private void zoomAndDragMove(MotionEvent event)	{
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		if(nNumberPoints == 2)
		{
			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(true);
		}
		
		// One-finger drag pans by the change since the last event, but only while zoomed in. For
		// example, a 1080-wide layout at scale 2 maps to 2160 wide, which is wider than the
		// layout, so panning is allowed.
		if (mTouchMode == 1) {
			float dx = 0,dy = 0;
			if (mLastXTouchPos != 0) {
				dx = x - mLastXTouchPos;
				dy = y - mLastYTouchPos;
			}
			mLastXTouchPos = x;
			mLastYTouchPos = y;
			if (dx != 0 || dy != 0) {
				RectF rectF = new RectF(0, 0, mZoomLayoutWidth, mZoomLayoutHeight);
				Matrix matrix = mZoomLayout.getImageViewMatrix();
				if (matrix != null) {
					matrix.mapRect(rectF);
				}
				if (rectF.width() > mZoomLayoutWidth || rectF.height() > mZoomLayoutHeight) {
					mZoomLayout.mOffsetMatrix.postTranslate(dx, dy);
				}
			}
		} else if (mTouchMode == 2) {
			// A pinch step fires only when the spacing changes by more than 10 px since mOldDist,
			// and mOldDist is reset on every step.
			float newDist = getSpacing(event);
			float deltaDist = Math.abs(newDist - mOldDist);

			if (newDist > 10f && deltaDist > 10) {
				mZoomLayout.mIsScale = true;
				// The scale is adjusted by adding, not multiplying. For example, with mScale 1,
				// spacing 200 and then 250, the ratio is 1.25 and mScale becomes 1.25. The result
				// is capped at 4.
				float newScale = newDist / mOldDist;
				mZoomLayout.mScale = mZoomLayout.mScale + (newScale - 1);
				if (mZoomLayout.mScale > 4.0f) {
					mZoomLayout.mScale = 4.0f;
					mZoomLayout.mIsScale = true;
				}

				// The zoom matrix is rebuilt from scratch each step. It pivots on the start
				// midpoint's x and half the layout height, and snaps to the base scales when the
				// result falls below mBaseScale.
				mZoomLayout.mZoomMatrix.reset();
				if (mZoomLayout.mScale < mZoomLayout.mBaseScale) {
					mZoomLayout.mScale = mZoomLayout.mBaseScale;
					mZoomLayout.mIsScale = false;
					mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mBaseScaleX, mZoomLayout.mBaseScaleY,
							mMidStart.x, mZoomLayoutHeight / 2);
				} else {
					mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, mMidStart.x, mZoomLayoutHeight / 2);
				}
				mOldDist = newDist;
				// Zeroing the previous midpoint makes a two-finger pan that follows start fresh,
				// instead of jumping by the distance moved during the zoom.
				mPrevTouch.x = 0;
				mPrevTouch.y = 0;
			} else {
				// Smaller spacing changes are treated as a two-finger pan that follows the
				// midpoint. The cast applies to the sum before the integer division by 2.
				if (event.getPointerCount() == 2) {
					x = (int) (event.getX(0) + event.getX(1)) / 2;
					y = (int) (event.getY(0) + event.getY(1)) / 2;

					if (mPrevTouch.x != 0 || mPrevTouch.y != 0) {
						float dx = x - mPrevTouch.x;
						float dy = y - mPrevTouch.y;

						if (dx != 0 || dy != 0) {
							RectF rectF = new RectF(0, 0, mZoomLayoutWidth, mZoomLayoutHeight);
							Matrix matrix = mZoomLayout.getImageViewMatrix();
							if (matrix != null) {
								matrix.mapRect(rectF);
							}

							if (rectF.width() > mZoomLayoutWidth || rectF.height() > mZoomLayoutHeight) {
								mZoomLayout.mOffsetMatrix.postTranslate(dx, dy);
							}
						}
					}
					mPrevTouch.x = x;
					mPrevTouch.y = y;

					// Updating the spacing here means a later zoom needs more than 10 px of change
					// between two consecutive samples, not a slow drift.
					mOldDist = getSpacing(event);
				}
			}
		}
	}
	
	/**
	 * Distance between the first two pointers; for example, (100,200) and (400,600) give sqrt(300²
	 * + 400²) = 500. With one pointer it is the distance from the view's origin.
	 */
	public static float getSpacing(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (event.getPointerCount() > 1) {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		}
		return (float) Math.sqrt(x * x + y * y);
	}
	
	private void zoomAndDragDown(MotionEvent event){
		getRealPoint(event);
		// The sizes are read here, at touch time, because the layout has its real dimensions only
		// after it has been laid out.
		mZoomLayoutWidth = mZoomLayout.getWidth();
		mZoomLayoutHeight = mZoomLayout.getHeight();
		int x = (int) event.getX();
		int y = (int) event.getY();
		mLastXTouchPos = x;
		mLastYTouchPos = y;
		mOldDist = getSpacing(event);
		mTouchStart.set(event.getX(), event.getY());
		mTouchMode = 1;
		
		// While zoomed, parent interception is blocked so that a drag pans the image instead of
		// scrolling a parent.
		if (mZoomLayout.mIsScale) {
			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(true);
		} else {
			mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
		}
		long currentTouchTime = System.currentTimeMillis();

		// Two downs less than 250 ms apart toggle the zoom around the center. A scale other than
		// exactly 1.0 goes back to mBaseScale, and 1.0 goes to 4. For example, downs at 1000 and
		// 1200 ms are 200 ms apart and toggle the zoom.
		if (mLastTouchTime != -1 && (currentTouchTime - mLastTouchTime < 250)) {
			mZoomLayoutWidth = mZoomLayout.getWidth();
			mZoomLayoutHeight = mZoomLayout.getHeight();
			if (mZoomLayout.mScale != 1.0f) {
				mZoomLayout.mScale = mZoomLayout.mBaseScale;
			} else {
				mZoomLayout.mScale = 4.0f;
			}
			mZoomLayout.mZoomMatrix.reset();
			mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, mZoomLayoutWidth / 2, mZoomLayoutHeight / 2);
			mZoomLayout.invalidate();
			// The time is updated in both branches, so a third quick tap toggles the zoom again.
			mLastTouchTime = currentTouchTime;
		} else {
			mLastTouchTime = currentTouchTime;
		}
	}
	/**
	 * Called only from ACTION_POINTER_DOWN, where at least two pointers exist, so pointer index 1
	 * is valid.
	 */
	public static void getMidPoint(PointF point, MotionEvent event) {
		point.set((event.getX(0) + event.getX(1)) / 2,
				(event.getY(0) + event.getY(1)) / 2);
	}
	/**
	 * Maps the touch point through the inverse of the display matrix into image coordinates,
	 * truncated to whole pixels in mXYPoint. mInverse is reset first because the rotate buttons
	 * also use it.
	 */
	private void getRealPoint(MotionEvent e) {
		mInverse.reset();
		mZoomLayout.mDisplayMatrix.invert(mInverse);
		mTempXY[0] = e.getX();
		mTempXY[1] = e.getY();
		mInverse.mapPoints(mTempXY);
		mXYPoint.x = (int) mTempXY[0];
		mXYPoint.y = (int) mTempXY[1];
	}
	/**
	 * Returns the outcome code, the rotation angle and whether the camera screen should close,
	 * always with RESULT_OK.
	 */
	private void finishPreview(int retMsgId, int rotate, boolean finishCamera){
		Bundle extra = new Bundle();
		extra.putInt("JUDGE_CODE_ID", retMsgId);
		extra.putInt("ROTATE_ANGLE", rotate);
		extra.putBoolean("FINISH_CAMERA", finishCamera);
		Intent intent = new Intent();
		intent.putExtras(extra);	
		ImagePreview.this.setResult(RESULT_OK, intent);
		finish();
	}
	/**
	 * The parameters are recognition-language bytes: index 0 for the front and an optional index 1
	 * for the rear. The number of parameters sets how many sides are processed.
	 */
	private class RecognizeCardTask extends AsyncTask<Byte, Integer, Boolean> {
		private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Byte... params) {
            boolean result = true;
            try {
                // The first signing signature of the app is passed, as its char string in bytes,
                // to the native recognizer on each call.
                Signature sig[] = getApplicationContext().getPackageManager()
                        .getPackageInfo(getApplicationContext().getPackageName(),
                                PackageManager.GET_SIGNATURES).signatures;
                String dataPath = getApplicationContext().getApplicationInfo().dataDir
                        + File.separator;

            	CardModel cardModel = new CardModel();
				
				String currentTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS");
                
                cardModel.mID = mCardID;
                cardModel.mCreatedTime = currentTime;
                cardModel.mRecognizedTime = currentTime;

                // Both sides start with the same preference-driven settings; the side, language
                // and raw result are filled in by the loop below.
                ParserUtil.PARSER_PARAM frontPp = new ParserUtil.PARSER_PARAM();
                frontPp.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                frontPp.mCardType = 0;
                frontPp.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(ImagePreview.this);
                frontPp.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(ImagePreview.this);
                ParserUtil.PARSER_PARAM rearPp = new ParserUtil.PARSER_PARAM();
                rearPp.mUILanguage = VersionManager.getUILanguage(getApplicationContext());
                rearPp.mCardType = 0;
                rearPp.mIsPhoneFormat = AppPreferenceManager.getAutoPhoneFormatValue(ImagePreview.this);
                rearPp.mIsAddCountryCode = AppPreferenceManager.getAutoPhoneCountryCodeValue(ImagePreview.this);
                // One 2048-character buffer per side, which the native call fills with its raw
                // result.
                char[][] cardResult = new char[2][2048];
                int rawImageWidth[] = new int[2];
                
                for (int i = 0; i < params.length; i++) {
                	if (i == 0) {	// Front card image
                		// The image is loaded from the card-id based path managed by ImageManager,
                		// not from mCardName.
                		String imagePath = com.zenvetia.bcr.worldcard.managers.ImageManager.getCardImagePath(cardModel.mID, true);
                		byte[] srcImage = FileUtil.readBytesFromFile(imagePath);
                		// An unreadable image or a negative native return code stops the loop with
                		// result false, and the remaining side is skipped.
                		if (srcImage == null) {
                			result = false;
                			break;
                		}
                		BitmapFactory.Options bitmapOptions = BitmapUtil.getSizeOptions(srcImage);
                		Log.d("ZenveTia", "getSizeOptions: [" + bitmapOptions.outWidth + "," + bitmapOptions.outHeight + "]");
                		// The longer edge is stored, taken from a bounds-only decode; for example,
                		// 1600x1000 stores 1600. It is passed later to the parser or editor.
                		rawImageWidth[0] = Math.max(bitmapOptions.outWidth, bitmapOptions.outHeight);
                		int exportLang = AppPreferenceManager.getInstance().getExportLang(getApplicationContext());
                		int retCode = JNISDK.Understanding_BizCard_Batch(dataPath.getBytes(), srcImage,
                                1, 1, cardResult[i], (byte) 0, params[i], (byte)exportLang, sig[0].toCharsString().getBytes());
                		if (retCode < 0) {
                			result = false;
                			break;
                		}
                		FileUtil.copyFileForResize(imagePath);

                		cardModel.mFrontRecognizedLang = String.valueOf(params[i]);
                        
                		frontPp.mCardSide = 0;
                		frontPp.mRecogLang = params[i];
                        // The result is cloned so that the parser parameter owns its copy
                        // independently of the working buffer.
                        frontPp.mResult = cardResult[i].clone();
                	}
                	else {		// Rear card image
                		String imagePath = com.zenvetia.bcr.worldcard.managers.ImageManager.getCardImagePath(cardModel.mID, false);
                		byte[] srcImage = FileUtil.readBytesFromFile(imagePath);
                		if (srcImage == null) {
                			result = false;
                			break;
                		}
                		BitmapFactory.Options bitmapOptions = BitmapUtil.getSizeOptions(srcImage);
                		Log.d("ZenveTia", "getSizeOptions: [" + bitmapOptions.outWidth + "," + bitmapOptions.outHeight + "]");
                		rawImageWidth[i] = Math.max(bitmapOptions.outWidth, bitmapOptions.outHeight);
                		int exportLang = AppPreferenceManager.getInstance().getExportLang(getApplicationContext());
                		int retCode = JNISDK.Understanding_BizCard_Batch(dataPath.getBytes(), srcImage,
                                1, 1, cardResult[i], (byte) 0, params[i], (byte)exportLang, sig[0].toCharsString().getBytes());
                		if (retCode < 0) {
                			result = false;
                			break;
                		}
                		FileUtil.copyFileForResize(imagePath);
                		
                		cardModel.mRearRecognizedLang = String.valueOf(params[i]);
                        
                		rearPp.mCardSide = 1;
                		rearPp.mRecogLang = params[i];
                        rearPp.mResult = cardResult[i].clone();
                	}
                }
             
                if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                	mProgressDialog.dismiss();
                }

                // On success, the card is either opened in the editor (when the preference is on
                // or in secretary mode) or parsed and saved right here.
                if (result) {
                		if(AppPreferenceManager.getShowEditor(getApplicationContext()) || mIsSecretary){
                		Intent it = new Intent(ImagePreview.this.getApplicationContext(), CardEditorActivity.class);
        				it.putExtra("card_id", cardModel.mID);
        				it.putExtra("parser_param_front", frontPp);
                        it.putExtra("parser_param_rear", rearPp);
                        it.putExtra("raw_image_width", rawImageWidth);
                        it.putExtra("secretary", mIsSecretary);
                        it.putExtra("reference_show_note", true);
                        // new_mode tells the editor whether this capture came through intent mode
                        // (3) or normal capture (2).
                        if (mIsIntent){
                        	it.putExtra("new_mode", 3);
                        }
                        else{
                        	it.putExtra("new_mode", 2);
                        }
                        
        				startActivity(it);
                    } 
                    else {
                            // insert into DB 
                        CardModel newCard = new CardModel();
            			//Set new UUID if the card id is empty
            			if (mCardID == null || mCardID.length() == 0)
            				mCardID = CardModelManager.createUniqueID(18);
            			
            			newCard.mID = mCardID; 			
            			newCard.mCreatorGuid = AppPreferenceManager.getInstance().getUserGUID(getApplicationContext());
            			newCard.mCreatorName =  AppPreferenceManager.getInstance().getUserName(getApplicationContext());
            			newCard.mOwnerGuid = newCard.mCreatorGuid;
            			newCard.mOwnerName = newCard.mCreatorName;
            			newCard.mEditorGuid = newCard.mCreatorGuid;
            			newCard.mEditorName = newCard.mCreatorName;
            			newCard.mCreatedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS");
            			newCard.mRecognizedTime = newCard.mCreatedTime;
            			newCard.mFrontRecognizedLang = String.valueOf(frontPp.mRecogLang);
                        newCard.mRearRecognizedLang = String.valueOf(rearPp.mRecogLang);

                        // The card goes into the current group, or into Unfiled when the current
                        // group is All, and it is always also added to Unverified.
                        CategoryModel groupModel = new CategoryModel();
                        if (MainActivity.mGroupID.equals(Global.DEFAULT_UUID.ALL)) {
                            groupModel.mGUID = Global.DEFAULT_UUID.UNFILED;
                        } else {
                            groupModel.mGUID = MainActivity.mGroupID;
                        }
                        CategoryModel unverifiedModel = new CategoryModel();
                        unverifiedModel.mGUID = Global.DEFAULT_UUID.UNVERIFIED;
                        newCard.mGroups.add(groupModel);
                        newCard.mGroups.add(unverifiedModel);

            			// Each side is parsed only if it holds a non-empty result, using that
            			// side's raw image width.
            			if (frontPp.mResult != null && frontPp.mResult.length > 0) {
            				ParserUtil.parseKernelResult(getApplicationContext(), newCard, frontPp.mResult, frontPp, rawImageWidth[0]);
            			}
            			if (rearPp.mResult != null && rearPp.mResult.length > 0) {
            				ParserUtil.parseKernelResult(getApplicationContext(), newCard, rearPp.mResult, rearPp, rawImageWidth[1]);
            			}

            			// Set share account list
    					newCard.mBeSharedAccountList = new ArrayList<AccountInfoLess>();
    					// Each saved share GUID is matched against the known other accounts, and
    					// the first matching account is added, so blank or unknown GUIDs add
    					// nothing.
    					Set<String> shareStrList = AppPreferenceManager.getInstance().getShareAccountGuid(ImagePreview.this);
    					if (shareStrList != null) {
    						String[] shareAccountList = shareStrList.toArray(new String[shareStrList.size()]);
    						ArrayList<AccountInfoLess> myFriends = DBManager.mCard.queryAllOtherAccount(true);
    						if (myFriends != null && myFriends.size() > 0) {
    							for (String shareAccount : shareAccountList) {
    								if(StringUtil.isValid(shareAccount)) {
    									for (AccountInfoLess aci : myFriends) {
    										if (aci == null || !StringUtil.isValid(aci.guid))
    											continue;
    										if (shareAccount.equals(aci.guid)) {
    											newCard.mBeSharedAccountList.add(aci);
    											break;
    										}
    									}
    								}
    							}
    						}
    					}
    					
    					// Both branches save the same three records; with the note preference on,
    					// NoteActivity is also opened for the new card.
    					if(AppPreferenceManager.getShowNote(getApplicationContext())){
                        DBManager.mCard.insertCompletedCard(getApplicationContext(), newCard, true, true, false);
                        DBManager.mBatch.insertBatchCard(newCard);
                        DBManager.mSync.insertContact(newCard.mID, newCard.mModifiedTime);
                        Intent noteIntent = new Intent(ImagePreview.this,NoteActivity.class);
                        noteIntent.putExtra("edit_mode", 0);
            			noteIntent.putExtra("card_id", newCard.mID);
            			noteIntent.putExtra("is_editable", true);
            			startActivity(noteIntent);
                        }
    					else{
    						DBManager.mCard.insertCompletedCard(getApplicationContext(), newCard, true, true, false);
                            DBManager.mBatch.insertBatchCard(newCard);
                            DBManager.mSync.insertContact(newCard.mID, newCard.mModifiedTime);
    					}
            			// Receivers within this package learn which card id was added.
            			String[] modifiedIds = {newCard.mID};
    				    //broadcasting
    				    Intent broadCastIntent = new Intent();
    				    broadCastIntent.setPackage(getPackageName());
    				    broadCastIntent.setAction("com.zenvetia.wct.update");
    				    broadCastIntent.putExtra("com.zenvetia.wct.card_modified", modifiedIds);
    				    sendBroadcast(broadCastIntent);
                    }
                    // Resetting the code to 0 only on success means a failed recognition finishes
                    // with the Done code 6 unchanged.
                    mIsWhichFinish = 0;					
                } 
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                result = false;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            
            return Boolean.valueOf(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            finishPreview(mIsWhichFinish, mIsRotate, true);
        }
    }
}
