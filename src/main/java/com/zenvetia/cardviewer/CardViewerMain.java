/*
 * Shows the front and back images of one business card in a pager and lets the user rotate,
 * replace, add, image-process or delete the side that is shown. Each page is a CardCount entry
 * taken from the CARDVIEWER intent extra. mUserSelectPosition picks the entry, and that entry's
 * mWhichShow (0 none, 1 front/positive, 2 back/negative) decides what every button acts on.
 * checkCardStatus derives four flags from which image files exist, resetAllStatus turns them into
 * the action-bar icon and mWhichShow, and resetViewPager rebuilds the pager. The three AsyncTasks
 * write files and database records, then post a message to mCardViewerHandler, which refreshes the
 * screen on the main thread.
 */
package com.zenvetia.cardviewer;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.sync.SyncEntry;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.camera.Camera;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.fileexplorer.FEPref;
import com.zenvetia.fileexplorer.FEResult;
import com.zenvetia.fileexplorer.FileExplorerMainActivity;
import com.zenvetia.imageprocess.ImageProcessMain;
import com.zenvetia.imageprocess.ImageProcessPref;

import java.io.File;
import java.util.ArrayList;

public class CardViewerMain extends FragmentActivity {
	/**
	 * Intent extra key for the card id. It is read only on a fresh start; a recreated activity
	 * takes the id from the saved bundle instead.
	 */
	public static final String INTENT_ID_CARD_ID = "card_id"; 
	/**
	 * Index and timestamp from the last time paging settled. GuidePageChangeListener compares them
	 * against the current page and time.
	 */
	private int mPrevIndex = -1;
	private long mPrevTime = 0;
	/**
	 * Index into mCardCount of the page being acted on. It is updated only when the pager settles,
	 * and nearly every handler dereferences mCardCount.get(mUserSelectPosition), so it must stay
	 * below mCardCount.size().
	 */
	private int mUserSelectPosition = 0; 
	private CustomViewpager mPagesViewPager;
	private LinearLayout mLinearLayoutTurnLeft, mLinearLayoutTurnRight, mLinearLayoutReplace, mLinearLayoutMore;
	private LinearLayout mActionBarMore;
	private ImageView mActionBarMoreSetting;
	/**
	 * True when the add popup was opened from the action bar to add a missing side, false when it
	 * was opened by the replace button to overwrite the visible side. The camera button,
	 * CopyCardAsyncTask, the 2003 result and the load_image message all branch on it.
	 */
	private boolean mIsActionBarMoreSetting = false;
	/**
	 * Per-page image paths and visible side. It stays null unless the CARDVIEWER extra carries a
	 * path list, and it is handed back to the caller in the result intent.
	 */
	private ArrayList<CardCount> mCardCount = null;
	private PagesViewItemAdapter mAdapter;
	private ActionBar mActionBar;
	/**
	 * Recomputed by checkCardStatus from files on disk. With both files present only the switch
	 * flags are true. With only the front present only add-negative is true. With neither present
	 * both add flags are true.
	 */
	private boolean mIsCanAddCardNegative = false, mIsCanAddCardPositive = false, mIsCanSwitchPositive = false, mIsCanSwitchNegative = false;
	/**
	 * Non-cancelable spinner shown by each AsyncTask's onPreExecute so the user cannot start a
	 * second action while files are being changed.
	 */
	private ProgressDialog mLoadingDialog = null;
	private LinearLayout mLoadBtn, mCameraBtn;
	private PopupWindow mAddPopWindow, mMorePopWindow;
	private View mAddPopWindowLayout, mMorePopWindowLayout;
	/**
	 * Rotation direction set on the main thread by the turn buttons and read on the background
	 * thread by RotateCardAsyncTask.
	 */
	private boolean mIsTurnRight = false;
	/**
	 * Destination path that CopyCardAsyncTask overwrites. The replace_fail branch also compares it
	 * with the selected source path.
	 */
	private String mTempPath;  
	/**
	 * JPEG bytes of the side being rotated, filled on the background thread just before the native
	 * rotation call.
	 */
	private byte[] mRawImage;
	private Handler mCardViewerHandler;
	private LinearLayout mImageProcessBtn, mDeleteBtn;
	private ImageProcessPref mImageProcessPref;
	/**
	 * Request code for the file explorer. It is also passed inside FEPref, and onActivityResult
	 * matches it as case 2000.
	 */
	private final int mYourResultCode = 2000;
	/**
	 * Used only to delay reopening popups after an orientation change.
	 */
	private Handler mPopHandler = new Handler();
	private String mCardID = null;
	private FEResult mFEResult;
	/**
	 * Set only on the non-empty-card return path. onDestroy deletes the virtual card files only
	 * when this is true.
	 */
	private boolean mIsFinish = false;

    // Save mCardID and FEResult
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// The file explorer result is saved because CopyCardAsyncTask and the replace_fail branch
		// read mFEResult.mAllPath after the activity may have been recreated.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("mCardID", mCardID);
		savedInstanceState.putSerializable("mFEResult", mFEResult);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_viewer_main);
		// Saved state takes priority over the intent. The intent is still read below for the page
		// list, since getIntent() returns the same extras after recreation.
		mCardID = null;	
		mFEResult = null;
		if(savedInstanceState == null) {
			if(getIntent() != null) {
				mCardID = getIntent().getStringExtra(INTENT_ID_CARD_ID);
			}
			
		} else {
			mCardID = savedInstanceState.getString("mCardID", null);
			mFEResult = (FEResult) savedInstanceState.getSerializable("mFEResult"); 
		}
				
		// The caller must supply the CARDVIEWER extra; it is dereferenced directly, and every
		// later step indexes mCardCount.
		CardViewerPref mCardViewerPref = (CardViewerPref) getIntent().getSerializableExtra("CARDVIEWER");
		if(mCardViewerPref.mPath != null) {
			mCardCount = mCardViewerPref.mPath;
		}

		// Made non-cancelable so the back key cannot close it mid-task. Each task, or the handler
		// message it sends, dismisses it.
		if (mLoadingDialog == null) {
			mLoadingDialog = new ProgressDialog(this, R.style.transparentDialog);
			mLoadingDialog.setCancelable(false);
		}

		// Created on the main thread, so handleMessage runs there. Before the message-specific
		// branch, it checks whether the card still exists in the database. If not, both image
		// files are deleted and the page is forced to the empty state (mWhichShow 0, only
		// add-front allowed) before the pager is redrawn.
		mCardViewerHandler = new Handler() {
			public void handleMessage(Message msg) {
				Card mCard = DBManager.mCard;
				boolean isCardExist = Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL);
				if(!isCardExist) {
					FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mPositiveCard);
					FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mNegativeCard);
					mCardCount.get(mUserSelectPosition).mWhichShow = 0;
					mIsCanAddCardNegative = false;
					mIsCanAddCardPositive = true;
					mIsCanSwitchPositive = false;
					mIsCanSwitchNegative = false;
					resetViewPager();
					resetAllStatus();
				}
				// get_all_path is sent after a rotation, and only needs the pages redrawn from the
				// rewritten files.
				if (msg.what == R.id.get_all_path) {  
					resetViewPager();
					
				} else if (msg.what == R.id.load_image) {
					// For load_image in add mode, it records the new file and shows it. Example:
					// only the front exists, so add-negative is true and add-positive false;
					// mNegativeCard becomes mTempPath and mWhichShow becomes 2. In replace mode
					// the path is unchanged, so only the redraw runs.
					if(mIsActionBarMoreSetting) {
						if(mIsCanAddCardNegative && !mIsCanAddCardPositive) {
							mCardCount.get(mUserSelectPosition).mNegativeCard = mTempPath;
							mCardCount.get(mUserSelectPosition).mWhichShow = 2;
						} else if(mIsCanAddCardNegative && mIsCanAddCardPositive) {
							mCardCount.get(mUserSelectPosition).mPositiveCard = mTempPath;
							mCardCount.get(mUserSelectPosition).mWhichShow = 1;
						}
					}
					resetViewPager();
					resetAllStatus();
					
				} else if (msg.what == R.id.delete_card) { 
					// DeleteCardAsyncTask.onPostExecute leaves the spinner open, so it is closed
					// here after the pages are rebuilt.
					resetViewPager();
					resetAllStatus();
					try {
						if (mLoadingDialog != null && mLoadingDialog.isShowing() && !CardViewerMain.this.isFinishing()) {
							mLoadingDialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (msg.what == R.id.replace_fail) {  
					// When replacing the shown side fails and the chosen file is the destination
					// itself, the visible side steps back one: 2 becomes 1 and 1 becomes 0. Add
					// mode is not affected.
					if(!mIsActionBarMoreSetting) { 
						if(mFEResult.mAllPath[0].equals(mTempPath)) { 
							switch(mCardCount.get(mUserSelectPosition).mWhichShow) 
							{ 
								case 1: { 
									mCardCount.get(mUserSelectPosition).mWhichShow = 0; 
									break; 
								} 
								case 2: { 
									mCardCount.get(mUserSelectPosition).mWhichShow = 1; 
									break; 
								} 
								default: {
									break;
								} 
							}
						} 
					}
				}
				super.handleMessage(msg);
			}
		};
		init();
	}
	
	/**
	 * Builds a new adapter from mCardCount each time so the fragments pick up changed paths and
	 * mWhichShow values. The page listener is reattached to it as well.
	 */
	private void resetViewPager() {
		mAdapter = new PagesViewItemAdapter(getSupportFragmentManager(), mCardCount);
		mPagesViewPager.setAdapter(mAdapter);
		mPagesViewPager.setOnPageChangeListener(new GuidePageChangeListener());
		// An out-of-range selection shows page 0; for example, with one page and
		// mUserSelectPosition 1 the pager shows page 0. mUserSelectPosition itself is left
		// unchanged here.
		if (mUserSelectPosition < mCardCount.size()) {
			mPagesViewPager.setCurrentItem(mUserSelectPosition);
		} else {
			mPagesViewPager.setCurrentItem(0);
		}
		mPagesViewPager.invalidate();
	}
	
	/**
	 * True only for a path that StringUtil.isValid accepts and that exists on disk, so a null or
	 * rejected path counts as a missing image.
	 */
	private boolean checkFileExist(String mPath) { 
        if( StringUtil.isValid(mPath)) { 
            File file = new File(mPath); 
            return file.exists(); 
        } else { 
            return false; //The path is not valid, false is returned 
        } 
    } 
	
	/**
	 * Maps the two files of the selected page onto the four flags. A back image present with the
	 * front missing matches no branch, so the flags keep their previous values.
	 */
	private void checkCardStatus() {
		if(checkFileExist(mCardCount.get(mUserSelectPosition).mPositiveCard) && checkFileExist(mCardCount.get(mUserSelectPosition).mNegativeCard)) { 
            mIsCanSwitchPositive = true;
            mIsCanSwitchNegative = true;
            mIsCanAddCardNegative = false;
            mIsCanAddCardPositive = false;
      
        } else if(!checkFileExist(mCardCount.get(mUserSelectPosition).mNegativeCard) && checkFileExist(mCardCount.get(mUserSelectPosition).mPositiveCard)) {  
            mIsCanSwitchPositive = false;
            mIsCanSwitchNegative = false;
            mIsCanAddCardNegative = true;
            mIsCanAddCardPositive = false;
              
        } else if(!checkFileExist(mCardCount.get(mUserSelectPosition).mNegativeCard) && !checkFileExist(mCardCount.get(mUserSelectPosition).mPositiveCard)) {  
        	mIsCanSwitchPositive = false;
        	mIsCanSwitchNegative = false;
            mIsCanAddCardNegative = true;
            mIsCanAddCardPositive = true;
        }  
	}
	
	/**
	 * Asks before deleting the visible side. OK starts DeleteCardAsyncTask; Cancel only closes the
	 * dialog.
	 */
	protected void dialogForDeletePages() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.Tip_DeleteImage)
				.setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						new DeleteCardAsyncTask().execute();
					}
				})
				.setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();

	}
	
	/**
	 * Must run after setContentView, because it looks up the toolbar views. The popups are created
	 * before setPopWindowsWidthAndHeight configures them, and their buttons are looked up inside
	 * the inflated popup layouts rather than the activity layout.
	 */
	private void init() {
		mPagesViewPager = (CustomViewpager) findViewById(R.id.viewpager_pages_view);
		mLinearLayoutTurnLeft = (LinearLayout) findViewById(R.id.linearLayout_turn_left); 
		mLinearLayoutTurnRight = (LinearLayout) findViewById(R.id.linearLayout_turn_right);  
		mLinearLayoutReplace = (LinearLayout) findViewById(R.id.linearLayout_replease); 
		mLinearLayoutMore = (LinearLayout) findViewById(R.id.linearLayout_more);  
		LayoutInflater mLayoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);   
		mAddPopWindowLayout = mLayoutInflater.inflate(R.layout.cardviewer_add_pop_layout, null); 
		mMorePopWindowLayout = mLayoutInflater.inflate(R.layout.cardviewer_more_pop_layout, null);       
	    mAddPopWindow = new PopupWindow(mAddPopWindowLayout, (int)getResources().getDimension(R.dimen.pop_add_width), (int)getResources().getDimension(R.dimen.pop_add_height_2)); 
	    mMorePopWindow = new PopupWindow(mMorePopWindowLayout, (int)getResources().getDimension(R.dimen.pop_add_width), (int)getResources().getDimension(R.dimen.pop_add_height_2));
	    dismissProDialog();
	    setPopWindowsWidthAndHeight(getScrOrientation(), 0);
	    mLoadBtn = (LinearLayout) mAddPopWindowLayout.findViewById(R.id.btn_load); 
	    mCameraBtn = (LinearLayout) mAddPopWindowLayout.findViewById(R.id.btn_camera); 
	    // A measure spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so the buttons compute their
	    // natural size before their popup is first shown.
	    mLoadBtn.measure(0, 0);     
	    mCameraBtn.measure(0, 0); 
	    mImageProcessBtn = (LinearLayout) mMorePopWindowLayout.findViewById(R.id.btn_image_process);
	    mDeleteBtn = (LinearLayout) mMorePopWindowLayout.findViewById(R.id.btn_delete);
	    mImageProcessBtn.measure(0, 0);     
	    mDeleteBtn.measure(0, 0);  
		// Both turn buttons refuse an empty page (mWhichShow 0) with a toast. Otherwise they set
		// the direction before starting the task that reads it.
		mLinearLayoutTurnLeft.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) { 
				if(mCardCount.get(mUserSelectPosition).mWhichShow == 0) {
					Toast.makeText(CardViewerMain.this, getResources().getString(R.string.Tip_cardviewerMain_plz_add_card), Toast.LENGTH_SHORT).show();

				} else {
					mIsTurnRight = false;
					new RotateCardAsyncTask().execute();
				}
			}
		});
		mLinearLayoutTurnRight.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) { 
				if(mCardCount.get(mUserSelectPosition).mWhichShow == 0) {
					Toast.makeText(CardViewerMain.this, getResources().getString(R.string.Tip_cardviewerMain_plz_add_card), Toast.LENGTH_SHORT).show();
				} else {
					mIsTurnRight = true;
					new RotateCardAsyncTask().execute(); 
				}
			}
		});
   		// Closes the popups first, then opens the file explorer only if the card still exists. The
   		// chosen file comes back through request code 2000.
   		mLoadBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {   
				dismissProDialog();   
				Card mCard = DBManager.mCard;
				boolean isCardExist = Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL);
				if(isCardExist)
					callFileExplorer();
				else
					Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
			}
		});
   		// The camera target name is the card id plus Front or Back plus .jpg under
   		// FileManager.IMAGES_PATH. In replace mode the visible side decides the name; in add mode
   		// the missing side does. If no case matches, the name stays empty and isBack false. The
   		// result comes back as request code 2003.
   		mCameraBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				boolean isBack = false;
				String mCameraFileName = "";
				// pick the file name and side of the image to capture
				if(!mIsActionBarMoreSetting) {
					switch(mCardCount.get(mUserSelectPosition).mWhichShow) 
					{ 
						case 0: { 
							break; 
						} 
						case 1: {  
							mCameraFileName = mCardID + "Front" + ".jpg";
							break; 
						} 
						case 2: {
							mCameraFileName = mCardID + "Back" + ".jpg";
							isBack = true; 
							break; 
						} 
						default: {
							break; 
						} 
					}
				} else {
					if (mIsCanAddCardNegative && !mIsCanAddCardPositive) {
						mCameraFileName = mCardID + "Back" + ".jpg"; 
						isBack = true;
						
					} else if(mIsCanAddCardNegative && mIsCanAddCardPositive) {
						mCameraFileName = mCardID + "Front" + ".jpg";
					}
				}
				// recognition languages for this app version
				ArrayList<Byte> mKernelIDs = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(CardViewerMain.this);
				CameraPref mCameraPref = new CameraPref(FileManager.IMAGES_PATH,
						new String[] { mCameraFileName }, 
						CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(mKernelIDs),
						mKernelIDs, (byte)0,CardModelManager.getResIDFromKernelID((byte)0), 3, isBack);
				Bundle bundle = new Bundle();
				bundle.putSerializable("CAMERA_PREF", mCameraPref);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(CardViewerMain.this, Camera.class);
				dismissProDialog();  
				Card mCard = DBManager.mCard;
				boolean isCardExist = Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL);
				if(isCardExist)
					startActivityForResult(intent, 2003);
				else
					Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
				
			}
		});

		// Passes the visible side's path twice, with index 0, to the image processor; the result
		// comes back as request code 1000. With mWhichShow 0 no new pref is built, so the previous
		// mImageProcessPref, or null, is sent.
		mImageProcessBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {  
				ArrayList<String> allPath = new ArrayList<String>();  
				switch(mCardCount.get(mUserSelectPosition).mWhichShow) 
				{ 
					case 0: { 
						break; 
					} 
					case 1: {  
						allPath.add(mCardCount.get(mUserSelectPosition).mPositiveCard); 
						allPath.add(mCardCount.get(mUserSelectPosition).mPositiveCard); 
						mImageProcessPref = new ImageProcessPref(allPath, 0, null);
						break; 
					} 
					case 2: {  
						allPath.add(mCardCount.get(mUserSelectPosition).mNegativeCard); 
						allPath.add(mCardCount.get(mUserSelectPosition).mNegativeCard); 
						mImageProcessPref = new ImageProcessPref(allPath, 0, null);
						break; 
					} 
					default: {
						break; 
					} 
				}
				dismissProDialog();
				Intent mIntent = new Intent();
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("ImageProcessPref", mImageProcessPref);
				mIntent.putExtras(mBundle);
				mIntent.setClass(CardViewerMain.this, ImageProcessMain.class);
				Card mCard = DBManager.mCard;
				boolean isCardExist = Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL);
				if(isCardExist)
					startActivityForResult(mIntent, 1000);
				else
					Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
			}
		});
		
		mDeleteBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dismissProDialog();
				dialogForDeletePages();
			}
		});
		
		// Opens the popup holding image-process and delete, but only when a side is shown.
		mLinearLayoutMore.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) { 
				if(mCardCount.get(mUserSelectPosition).mWhichShow == 0) {
					Toast.makeText(CardViewerMain.this, getResources().getString(R.string.Tip_cardviewerMain_plz_add_card), Toast.LENGTH_SHORT).show();
				} else {  
					showPopWindow(1);
				}
			}
		});
		
		// Clears add mode so that load and camera results overwrite the side that is currently
		// visible.
		mLinearLayoutReplace.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {  
				if(mCardCount.get(mUserSelectPosition).mWhichShow == 0) {
					Toast.makeText(CardViewerMain.this, getResources().getString(R.string.Tip_cardviewerMain_plz_add_card), Toast.LENGTH_SHORT).show();
				} else {
					mIsActionBarMoreSetting = false;
					showPopWindow(0);
				}
			}
		}); 
		// setActionbar must run before resetAllStatus, because resetAllStatus sets the icon on
		// mActionBarMoreSetting, which setActionbar looks up.
		setActionbar();
		resetAllStatus();
		// Posting defers the first pager fill until after init returns and the pager is attached,
		// on the UI thread.
		mPagesViewPager.post(new  Runnable(){
	         @Override  
	         public  void  run() {   
	        	 resetViewPager();
	         }
		});
	}
	
	/**
	 * Opens the file explorer in DCIM filtered to jpg files. mYourResultCode is both inside FEPref
	 * and the request code, so the result lands in the 2000 case.
	 */
	private void callFileExplorer() {
		ArrayList<Integer> mUnCheckIconResIDs = new ArrayList<Integer>();
		ArrayList<Byte> mUnCheckBgKernelIDs = new ArrayList<Byte>();
		FEPref mFEPref = new FEPref(1, 
				0, 
				999, 
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), 
				"jpg", 
				com.zenvetia.fileexplorer.R.layout.mobile_file_explorer_main_layout, 
				0,
				0,
				R.drawable.cardviewer_sort_selector,
				0,
				0,
				0,
				R.drawable.file_explorer_select_all, 
				R.drawable.file_explorer_un_select_all, 
				R.drawable.zoom_view_selector, 
				R.drawable.zoom_view_open_selector, 
				mUnCheckIconResIDs, 
				mUnCheckBgKernelIDs, 
				R.string.Lang_B5, 
				(byte) 0, 
				false, 
				mYourResultCode, 
				false, 
				true);	
		Intent mIntent = new Intent();
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("FILE_EXPLORER_PREF", mFEPref);
		mIntent.putExtras(mBundle);
		mIntent.setClass(this,FileExplorerMainActivity.class);
		startActivityForResult(mIntent, mYourResultCode);
	}
	
	/**
	 * Deletes each page's virtual card file, but only when returnFunction took the non-empty path.
	 * Other exits, such as deleting an empty card, keep those files.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if(mIsFinish) {
			for(CardCount mIndex : mCardCount) {
				if(mIndex.mVirtualCard != null && mIndex.mVirtualCard.length() > 0) {
					File mFile = new File(mIndex.mVirtualCard);
					if(mFile.exists()) {
						mFile.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Has three outcomes. With both sides present it enables the toolbar and shows the icon for
	 * the other side: front shown means the negative icon. With no files it marks the page empty
	 * and shows add-front without enabling the toolbar. With only the front present it enables the
	 * toolbar and shows the add icon.
	 */
	private void resetAllStatus() {
		checkCardStatus();
		if(mIsCanSwitchPositive && mIsCanSwitchNegative) {
			setUI();
			if(mCardCount.get(mUserSelectPosition).mWhichShow == 1) {
				mActionBarMoreSetting.setImageResource(R.drawable.negative);
			} else {
				mActionBarMoreSetting.setImageResource(R.drawable.positive);
			}
		} else if(mIsCanAddCardNegative && mIsCanAddCardPositive) {
			mCardCount.get(mUserSelectPosition).mWhichShow = 0;
			mActionBarMoreSetting.setImageResource(R.drawable.cardviewer_add_font_card_selector);
			
		} else if(mIsCanAddCardNegative && !mIsCanAddCardPositive) {
			setUI();
			mActionBarMoreSetting.setImageResource(R.drawable.add);
		} 
	}
	
	/**
	 * Gives the four toolbar buttons their active background and enables them. Nothing in this
	 * class disables them again.
	 */
	private void setUI() { 
		mLinearLayoutTurnLeft.setBackgroundColor(getResources().getColor(com.zenvetia.imageprocess.R.color.new_background_language));
		mLinearLayoutTurnRight.setBackgroundColor(getResources().getColor(com.zenvetia.imageprocess.R.color.new_background_language)); 
		mLinearLayoutReplace.setBackgroundColor(getResources().getColor(com.zenvetia.imageprocess.R.color.new_background_language));  
		mLinearLayoutMore.setBackgroundColor(getResources().getColor(com.zenvetia.imageprocess.R.color.new_background_language));
		mLinearLayoutMore.setEnabled(true);
		mLinearLayoutReplace.setEnabled(true);
		mLinearLayoutTurnLeft.setEnabled(true);
		mLinearLayoutTurnRight.setEnabled(true);
	}
	
	/**
	 * Toggles a popup: 0 is the add popup and 1 is the more popup. A popup that is already showing
	 * is dismissed instead. The add popup anchors to the action-bar icon in add mode and to the
	 * more button otherwise, both offset down by pop_process_view_height.
	 */
	private void showPopWindow(int showWhichpop) {
		switch(showWhichpop) {
			case 0 : if( mAddPopWindow != null && !mAddPopWindow.isShowing()) {
						int mOffset = (int) getResources().getDimension(R.dimen.pop_process_view_height);
					    if(mIsActionBarMoreSetting) {
							mAddPopWindow.showAsDropDown(mActionBarMoreSetting, CommonUtility.getActionBarHeight(this), mOffset);
							
						} else {
							mAddPopWindow.showAsDropDown(mLinearLayoutMore, 0, mOffset);
						}
					} else { 
		                try {
							if(mAddPopWindow != null && mAddPopWindow.isShowing() && !CardViewerMain.this.isFinishing()) {
								mAddPopWindow.dismiss();
							}
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
				      break;
			case 1 : if( mMorePopWindow != null && !mMorePopWindow.isShowing()) {
						int mOffset = (int) getResources().getDimension(R.dimen.pop_process_view_height);
						mMorePopWindow.showAsDropDown(mLinearLayoutMore, 0, mOffset);
					} else { 
		                try {
							if(mMorePopWindow != null && mMorePopWindow.isShowing() && !CardViewerMain.this.isFinishing()) {
								mMorePopWindow.dismiss();
								
							}
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
			      break;
			default : break;
		}	
	}
	
	/**
	 * Runs for the back key and the action-bar back button. The card's thumbnail is deleted either
	 * way. A card with no completed model, or one CardModelManager reports empty, prompts
	 * delete-or-keep. Otherwise the activity returns JUDGE_CODE_ID 3 with the current pages right
	 * away.
	 */
	private void returnFunction() {
		Card mCard = DBManager.mCard;
		CardModel mCardModel = Card.queryCompletedCard(this, mCardID);
		boolean isEmptyCard = false;
		if(mCardModel != null) {
			isEmptyCard = CardModelManager.isEmptyCard(mCardID, mCardModel.mNormalizedFields);
		} else {
			isEmptyCard = true;
		}
		ImageManager.deleteThumbnail(mCardID);
		if (isEmptyCard) {
			new AlertDialog.Builder(CardViewerMain.this).setCancelable(false).setMessage(R.string.Tip_AskDeleteCardOrNot).setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Delete removes the record and images and queues a sync entry stamped with
					// the current time. It then broadcasts the deleted id and returns the same
					// result bundle as the non-empty path.
					Card.deleteCompletedCard(mCardID);
					ImageManager.deleteCardAllImage(mCardID);
					SyncEntry syncEntry = new SyncEntry();
					syncEntry.mLocalID = mCardID;
					// The sync and display modified times share one timestamp string with
					// millisecond precision.
					syncEntry.mSyncModifiedTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
					syncEntry.mDisplayModifiedTime = syncEntry.mSyncModifiedTime;
					syncEntry.mStatus = 1;
					syncEntry.mAction = 3;
					Sync.updateSyncContact(syncEntry);
					String[] cardIDs = new String[] { mCardID };
					Intent intent = new Intent();
					intent.setAction("com.zenvetia.wct.update");
					intent.putExtra("com.zenvetia.wct.card_deleted", cardIDs);
					CardViewerMain.this.sendBroadcast(intent);
					Intent mIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("JUDGE_CODE_ID", 3);
					bundle.putSerializable("CARDVIEWER", new CardViewerPref(mCardCount));
					mIntent.putExtras(bundle);
					CardViewerMain.this.setResult(RESULT_OK, mIntent);
					CardViewerMain.this.finish();

				}
			}).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {

				// Keep stays on this screen. If the card vanished in the meantime, the images of
				// the card held in CardEditorActivity.mCard are removed and the user is told.
				public void onClick(DialogInterface dialog, int which) {
					Card mCard = DBManager.mCard;
					boolean isCardExist = Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL);
					if (!isCardExist) {
						if(CardEditorActivity.mCard != null) {
							ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);
						}
						Toast.makeText(CardViewerMain.this, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
					}
				}
			}).show();
		} else { 
			
			Intent mIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("JUDGE_CODE_ID", 3);
			bundle.putSerializable("CARDVIEWER", new CardViewerPref(mCardCount));
			mIntent.putExtras(bundle);
			CardViewerMain.this.setResult(RESULT_OK, mIntent);
			CardViewerMain.this.finish();
			// finish() does not destroy the activity synchronously, so setting the flag afterwards
			// still reaches onDestroy.
			mIsFinish = true;
		}
	}
	
	/**
	 * Installs the custom action bar. The back frame calls returnFunction. The icon opens the add
	 * popup in add mode when a back image can be added; otherwise it flips the visible side
	 * between 1 and 2.
	 */
	private void setActionbar() {
		mActionBar = getActionBar();
		LayoutInflater mInflater = LayoutInflater.from(this);
		LinearLayout mView = (LinearLayout) mInflater.inflate(R.layout.pages_action_bar, null);  
		FrameLayout mBackLayout = (FrameLayout) mView.findViewById(R.id.frameLayout_BackButton);

		mBackLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				returnFunction();
			}
		});
		mActionBarMore = (LinearLayout) mView.findViewById(R.id.LinearLayout_more);
		mActionBarMoreSetting = (ImageView) mView.findViewById(R.id.imageView_more);
		
		mActionBarMore.setOnClickListener(new View.OnClickListener() {

			// Flip example: the front is shown (1), so it becomes 2 and the icon turns to
			// positive, offering the way back on the next tap. The card's existence is checked
			// first so a deleted card is not redrawn.
			public void onClick(View v) {
				if(mIsCanAddCardNegative) {
					mIsActionBarMoreSetting = true;
					showPopWindow(0);
				} else {
					Card mCard = DBManager.mCard;
					boolean isCardExist = Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL);
					if(isCardExist) {
						if(mCardCount.get(mUserSelectPosition).mWhichShow == 1) {
							mCardCount.get(mUserSelectPosition).mWhichShow = 2;
							mActionBarMoreSetting.setImageResource(R.drawable.positive);	
						} else {
							mCardCount.get(mUserSelectPosition).mWhichShow = 1;
							mActionBarMoreSetting.setImageResource(R.drawable.negative);	
						} 
						resetViewPager(); 
					} else {
						Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
					} 
				}
			} 
		});

		if (mActionBar != null) {
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setCustomView(mView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			// A transparent icon plus hidden title and home leave only the custom view in the bar.
			mActionBar.setIcon(new ColorDrawable(0x00000000));
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false); 
		}
	}
	
	/**
	 * Focusable popups with a background drawable, here fully transparent, close on an outside
	 * touch or the back key instead of trapping input.
	 */
	private void setPopWindowsWidthAndHeight(int mOrientation, int mActionbarHeight) {
		mAddPopWindow.setFocusable(true);    
		mAddPopWindow.setBackgroundDrawable(new ColorDrawable(0)); 
		mAddPopWindow.setOutsideTouchable(true);
		
		mMorePopWindow.setFocusable(true);    
		mMorePopWindow.setBackgroundDrawable(new ColorDrawable(0)); 
		mMorePopWindow.setOutsideTouchable(true);
	}
	
    /**
     * Rebuilds the pager at the current selection. It records which popup was open, closes both,
     * and reopens the same one 300 ms later against the re-laid-out anchor. Orientations other
     * than landscape and portrait only rebuild the pager.
     */
    public void onConfigurationChanged(Configuration newConfig) {  
        mAdapter = new PagesViewItemAdapter(getSupportFragmentManager(), mCardCount);
		mPagesViewPager.setAdapter(mAdapter);
		mPagesViewPager.setCurrentItem(mUserSelectPosition);
         
        // mIsShowing1 tracks the add popup and mIsShowing2 the more popup. Both must be read
        // before dismissProDialog closes them.
        boolean mIsShowing1 = false;
        boolean mIsShowing2 = false;
        switch (getScrOrientation()) { 
            case Configuration.ORIENTATION_LANDSCAPE:   
            	if(mAddPopWindow != null && mAddPopWindow.isShowing()) {
            		mIsShowing1 = true;
            	}
            	if(mMorePopWindow != null && mMorePopWindow.isShowing()) {
            		mIsShowing2 = true;
            	}
            	dismissProDialog();  
            	setPopWindowsWidthAndHeight(Configuration.ORIENTATION_LANDSCAPE, 0); 
            	
            	if(mIsShowing1) {
            		if(mIsActionBarMoreSetting) {
            			mPopHandler.postDelayed(new Runnable() {
							
							public void run() {
								int mOffset = (int) getResources().getDimension(R.dimen.pop_process_view_height);
								mAddPopWindow.showAsDropDown(mActionBarMoreSetting, 0, mOffset);
							}
						}, 300);
            		} else {
            			mPopHandler.postDelayed(new Runnable() {
							
							public void run() {
								int mOffset = (int) getResources().getDimension(R.dimen.pop_process_view_height);
								mAddPopWindow.showAsDropDown(mLinearLayoutMore, 0, mOffset);
							}
						}, 300);
            		} 
        		} 
        		
            	if(mIsShowing2) { 
            		mPopHandler.postDelayed(new Runnable() {
						
						public void run() {
							int mOffset = (int) getResources().getDimension(R.dimen.pop_process_view_height);
							mMorePopWindow.showAsDropDown(mLinearLayoutMore, 0, mOffset);
						}
            		}, 300);
            	}
            break; 
        case Configuration.ORIENTATION_PORTRAIT: 
        	if(mAddPopWindow != null && mAddPopWindow.isShowing()) {
        		mIsShowing1 = true;
        	}
        	if(mMorePopWindow != null && mMorePopWindow.isShowing()) {
        		mIsShowing2 = true;
        	}
        	dismissProDialog();  
        	setPopWindowsWidthAndHeight(Configuration.ORIENTATION_PORTRAIT, 0); 
        	
        	if(mIsShowing1) { 
        		if(mIsActionBarMoreSetting) {
        			mPopHandler.postDelayed(new Runnable() {
						
						public void run() {
							int mOffset = (int) getResources().getDimension(R.dimen.pop_process_view_height);
							mAddPopWindow.showAsDropDown(mActionBarMoreSetting, 0, mOffset);
						}
					}, 300);
        		} else {
        			mPopHandler.postDelayed(new Runnable() {
						
						public void run() {
							int mOffset = (int) getResources().getDimension(R.dimen.pop_process_view_height);
							mAddPopWindow.showAsDropDown(mLinearLayoutMore, 0, mOffset);
						}
					}, 300);   
        		} 
    		} 
    		
        	if(mIsShowing2) {  
        		mPopHandler.postDelayed(new Runnable() {
					
					public void run() {
						int mOffset = (int) getResources().getDimension(R.dimen.pop_process_view_height);
						mMorePopWindow.showAsDropDown(mLinearLayoutMore, 0, mOffset);
					}
        		}, 300);
        	}
        break;
    } 
        super.onConfigurationChanged(newConfig);
    } 
    
    /**
     * Closes both popups, not the progress dialog, skipping this while the activity is finishing.
     * Exceptions from dismissing are printed and ignored.
     */
    private void dismissProDialog() {
    	try {
			if(mAddPopWindow != null && mAddPopWindow.isShowing() && !CardViewerMain.this.isFinishing()) { 
				mAddPopWindow.dismiss();
				
			}
			if(mMorePopWindow != null && mMorePopWindow.isShowing() && !CardViewerMain.this.isFinishing()) {
				mMorePopWindow.dismiss();
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
    }
    
    /**
     * Uses the configuration orientation and falls back to comparing display sides only when it is
     * undefined. Example: 720 wide by 1280 high gives portrait; equal sides give square.
     */
    private int getScrOrientation() {  
        int mOrientation = getResources().getConfiguration().orientation; 
        if (mOrientation == Configuration.ORIENTATION_UNDEFINED) {
            Display mDisplay = getWindowManager().getDefaultDisplay(); 
            if (mDisplay.getWidth() == mDisplay.getHeight())
            	mOrientation = Configuration.ORIENTATION_SQUARE;
            else { 
                if (mDisplay.getWidth() < mDisplay.getHeight()) {
                	mOrientation = Configuration.ORIENTATION_PORTRAIT;
                }
                else {
                	mOrientation = Configuration.ORIENTATION_LANDSCAPE;
                }
            } 
        } 
        return mOrientation;
    } 
    
    /**
     * Ignores a null or empty path and a file that does not exist.
     */
    private void deleteTheFile(String mPath) {
		if(mPath != null && mPath.length() > 0) {
			File mFile = new File(mPath);
			if(mFile.exists()) {
				mFile.delete();
			}
		}
    }
    
	/**
	 * Request codes: 1000 is the image processor, 2000 the file explorer, 2003 the camera. Each
	 * branch rechecks that the card still exists before touching records.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) { 
			case 1000 :  
				Card mCard = DBManager.mCard;
				boolean isCardExist = Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL);
				if(isCardExist) {
					// Expects a result intent carrying JUDGE_CODE_ID; 0 means the image was
					// processed.
					int mStatusCode = data.getExtras().getInt("JUDGE_CODE_ID");
					switch (mStatusCode) {   
						// Status is refreshed before the side is chosen so the flags reflect the
						// new files. With both sides present the visible side is updated;
						// otherwise the front is. For IMAGE_PROCESS_TYPE 2 or 3, that side's rect
						// fields are cleared and a resized copy is made.
						case 0 : 
							resetViewPager();
							resetAllStatus();
							int imageProcessType = data.getExtras().getInt("IMAGE_PROCESS_TYPE", 0);
							if(mIsCanSwitchPositive && mIsCanSwitchNegative) {
								if(mCardCount.get(mUserSelectPosition).mWhichShow == 1) {
									if (imageProcessType == 2 || imageProcessType == 3) {
										CardModelManager.removeRectFields(getApplicationContext(), mCardID, true);
										FileUtil.copyFileForResize(ImageManager.getCardImagePath(mCardID, true));
									}
									String mDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
									Sync.updateContact(mCardID, mDate, false, true, false);
									Card.updateCardModifiedTime(mCardID, mDate);
				          		} else {
				          			if (imageProcessType == 2 || imageProcessType == 3) {
										CardModelManager.removeRectFields(getApplicationContext(), mCardID, false);
										FileUtil.copyFileForResize(ImageManager.getCardImagePath(mCardID, false));
									}
									String mDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
									Sync.updateContact(mCardID, mDate, false, false, true);
									Card.updateCardModifiedTime(mCardID, mDate);
				          		}
							} else {
								if (imageProcessType == 2 || imageProcessType == 3) {
									CardModelManager.removeRectFields(getApplicationContext(), mCardID, true);
									FileUtil.copyFileForResize(ImageManager.getCardImagePath(mCardID, true));
								}
								String mDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
								Sync.updateContact(mCardID, mDate, false, true, false);
								Card.updateCardModifiedTime(mCardID, mDate);
							}
							// As in every image change here, the card is removed from the
							// unverified group and a card_modified broadcast limited to this
							// package follows.
							Card.deleteGroupOfCard(mCardID, Global.DEFAULT_UUID.UNVERIFIED);
							String[] card_modified_ids = new String[] { mCardID };
							Intent intent = new Intent();
							intent.setPackage(getPackageName());
							intent.setAction("com.zenvetia.wct.update");
							intent.putExtra("com.zenvetia.wct.card_modified", card_modified_ids);
							CardViewerMain.this.sendBroadcast(intent);
				      		break;
							
				      	// Statuses 1, 2 and 5 report a missing file, 4 reports a processing
				      	// failure, and 3 is silent.
				      	case 1 : 
				    		Toast.makeText(this, getResources().getString(R.string.Tip_not_found_file), Toast.LENGTH_SHORT).show(); 
				    		break;
				    		
				      	case 2 : 
				          	Toast.makeText(this, getResources().getString(R.string.Tip_not_found_file), Toast.LENGTH_SHORT).show();
				    		break;
				    		
				      	case 3 : 
				    		break;
				    		
				      	case 4 : 
				      		Toast.makeText(this, getResources().getString(R.string.Tip_image_process_fail), Toast.LENGTH_SHORT).show(); 
				      		break;
				      		
				      	case 5 : 
				        	Toast.makeText(this, getResources().getString(R.string.Tip_not_found_file), Toast.LENGTH_SHORT).show();
				      		break;
				      		
						default:
							break;
					} 
				} else {
					FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mPositiveCard);
					FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mNegativeCard);
					mCardCount.get(mUserSelectPosition).mWhichShow = 0;
					mIsCanAddCardNegative = false;
					mIsCanAddCardPositive = true;
					mIsCanSwitchPositive = false;
					mIsCanSwitchNegative = false;
					resetViewPager();
					resetAllStatus();
					Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show(); 
				}
				break; 
				
			// Keeps the explorer result, which is also saved in instance state, and starts the
			// copy only if the first selected path is non-empty.
			case 2000: 
				mCard = DBManager.mCard;
				isCardExist = Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL);
				if(isCardExist) {
					mFEResult = (FEResult) data.getSerializableExtra("FERESULT");
					if(mFEResult.mAllPath != null && !mFEResult.mAllPath[0].equals("")) {
						new CopyCardAsyncTask().execute(); //Copy the selected image into the card
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show(); 
					FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mPositiveCard);
					FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mNegativeCard);
					mCardCount.get(mUserSelectPosition).mWhichShow = 0;
					mIsCanAddCardNegative = false;
					mIsCanAddCardPositive = true;
					mIsCanSwitchPositive = false;
					mIsCanSwitchNegative = false;
					resetViewPager();
					resetAllStatus();
				}
				break;
				
			// Only a result carrying JUDGE_CODE_ID 0 is handled; a null intent or any other code
			// leaves everything unchanged.
			case 2003:  
				if(data != null) {
					if(data.hasExtra("JUDGE_CODE_ID") && data.getExtras().getInt("JUDGE_CODE_ID") == 0){  
						mCard = DBManager.mCard;
						isCardExist = Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL);
						if(isCardExist){
							String mDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
							// In add mode the missing side is recorded and shown. Example: with
							// only the front present, mWhichShow becomes 2 and the back image is
							// resized and marked modified.
							if(mIsActionBarMoreSetting) {
								if(mIsCanAddCardNegative && !mIsCanAddCardPositive) {
									mCardCount.get(mUserSelectPosition).mWhichShow = 2;
									FileUtil.copyFileForResize(ImageManager.getCardImagePath(mCardID, false));
									Sync.updateContact(mCardID, mDate, false, false, true);
									Card.updateCardModifiedTime(mCardID, mDate);
									
								} else if(mIsCanAddCardNegative && mIsCanAddCardPositive) {
									mCardCount.get(mUserSelectPosition).mWhichShow = 1;
									FileUtil.copyFileForResize(ImageManager.getCardImagePath(mCardID, true));
									Sync.updateContact(mCardID, mDate, false, true, false);
									Card.updateCardModifiedTime(mCardID, mDate);
								}
							} else {
								// In replace mode the visible side is updated, and its rect fields
								// are also cleared.
								switch(mCardCount.get(mUserSelectPosition).mWhichShow) 
								{ 
									case 1: {  
										FileUtil.copyFileForResize(ImageManager.getCardImagePath(mCardID, true));
										Sync.updateContact(mCardID, mDate, false, true, false);
										Card.updateCardModifiedTime(mCardID, mDate);
										CardModelManager.removeRectFields(getApplicationContext(), mCardID, true);
										break; 
									} 
									case 2: { 
										FileUtil.copyFileForResize(ImageManager.getCardImagePath(mCardID, false));
										Sync.updateContact(mCardID, mDate, false, false, true);
										Card.updateCardModifiedTime(mCardID, mDate);
										CardModelManager.removeRectFields(getApplicationContext(), mCardID, false);
										break; 
									}
									default: {
										break; 
									} 
								}
							}
							Card.deleteGroupOfCard(mCardID, Global.DEFAULT_UUID.UNVERIFIED);
							resetViewPager();
							resetAllStatus();	
							String[] card_modified_ids = new String[] { mCardID };
							Intent intent = new Intent();
							intent.setPackage(getPackageName());
							intent.setAction("com.zenvetia.wct.update");
							intent.putExtra("com.zenvetia.wct.card_modified", card_modified_ids);
							CardViewerMain.this.sendBroadcast(intent);
						} else {
							FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mPositiveCard);
							FileUtil.deleteFile(mCardCount.get(mUserSelectPosition).mNegativeCard);
							mCardCount.get(mUserSelectPosition).mWhichShow = 0;
							mIsCanAddCardNegative = false;
							mIsCanAddCardPositive = true;
							mIsCanSwitchPositive = false;
							mIsCanSwitchNegative = false;
							resetViewPager();
							resetAllStatus();
							Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * The back key is consumed so that returnFunction, not the default finish, decides how the
	 * screen closes.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	    	returnFunction();
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Acts only when scrolling settles. The settled page becomes the selection and the status is
	 * refreshed.
	 */
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				long mTime = System.currentTimeMillis();
				int index = mPagesViewPager.getCurrentItem();
				// On the first or last page, mPrevTime advances at most once per second while
				// paging keeps settling on the same index.
				if (index == 0 && mPrevIndex == 0) {
					if (mTime - mPrevTime > 1000) {
						if (mPagesViewPager.getCurrentItem() == 0) {
							mPrevTime = mTime;
						}

					}
				} else if (index == mPrevIndex) {
					if (index == mCardCount.size() - 1 && mTime - mPrevTime > 1000) {
						mPrevTime = mTime;
					}

				}

				mUserSelectPosition = index;
				mPrevIndex = index; // Record the location of current page
				resetAllStatus();
			}
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		public void onPageSelected(int position) {
			
		}
	}

	/**
	 * Rotates the visible side of the selected page in place, then records the change. The loop
	 * sets mWhichCard to mUserSelectPosition when it is in range and leaves it at 0 otherwise; for
	 * example, with 3 pages and position 2, mWhichCard is 2.
	 */
	class RotateCardAsyncTask extends AsyncTask<Void, Integer, String> { 
		protected void onPreExecute() { 
			mLoadingDialog.show();
		} 

		protected String doInBackground(Void... v) {
			int mWhichCard = 0; 
			for(int index=0; index<mCardCount.size() ;index++) {
				if(mUserSelectPosition == index) { 
					mWhichCard = index;
				}
			}
			
			String mSingleName = "";
			switch(mCardCount.get(mWhichCard).mWhichShow) 
			{ 
				case 1: { 
				    mRawImage = CommonUtility.getJpegBuffer(mCardCount.get(mWhichCard).mPositiveCard);  
				    mSingleName = mCardCount.get(mWhichCard).mPositiveCard;
					break; 
				} 
				case 2: { 
					mRawImage = CommonUtility.getJpegBuffer(mCardCount.get(mWhichCard).mNegativeCard); 
					mSingleName = mCardCount.get(mWhichCard).mNegativeCard;
					break; 
				} 
				default: {
					break; 
				} 
			}
			
			// Right passes 90 and left passes 270 to JNISDK.JpegBufferRotation, together with the
			// file path as bytes in the platform charset.
			if(mIsTurnRight) {
				JNISDK.JpegBufferRotation(mRawImage, 90, mSingleName.getBytes()); 
				
			} else {
				JNISDK.JpegBufferRotation(mRawImage, 270, mSingleName.getBytes());
			} 
			FileUtil.copyFileForResize(mSingleName);
			String mDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS"); 
			Card mCard = DBManager.mCard;
			boolean isCardExist = Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL);
			if(isCardExist) {
				switch(mCardCount.get(mWhichCard).mWhichShow) 
				{ 
					case 1: { 
						Sync.updateContact(mCardID, mDate, false, true, false);
						Card.updateCardModifiedTime(mCardID, mDate);
						CardModelManager.removeRectFields(getApplicationContext(), mCardID, true);
						break; 
					} 
					case 2: { 
						Sync.updateContact(mCardID, mDate, false, false, true);
						Card.updateCardModifiedTime(mCardID, mDate);
						CardModelManager.removeRectFields(getApplicationContext(), mCardID, false);
						break; 
					} 
					default: {
						break; 
					} 
				}
			} else {
				// A card deleted meanwhile has its page marked empty; the get_all_path message
				// then resets the files and flags.
				mCardCount.get(mUserSelectPosition).mWhichShow = 0;
			}
			Card.deleteGroupOfCard(mCardID, Global.DEFAULT_UUID.UNVERIFIED);
			return "ok";  
		} 

		protected void onProgressUpdate(Integer... progress) {

		} 

		/**
		 * doInBackground always returns "ok". The card_modified broadcast is sent after the if
		 * block, so it goes out in every case.
		 */
		protected void onPostExecute(String result) {
			if(result.equals("ok")) {
				Card mCard = DBManager.mCard;
				boolean isCardExist = Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL);
				if(!isCardExist) {
					Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
				}   
				Message msg = new Message();  
				msg.what = R.id.get_all_path;    
			    mCardViewerHandler.sendMessage(msg);   
     			try { 
					if (mLoadingDialog != null && mLoadingDialog.isShowing() && !CardViewerMain.this.isFinishing()) {
						mLoadingDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}      
			}
			String[] card_modified_ids = new String[] { mCardID };
			Intent intent = new Intent();
			intent.setPackage(getPackageName());
			intent.setAction("com.zenvetia.wct.update");
			intent.putExtra("com.zenvetia.wct.card_modified", card_modified_ids); 
			CardViewerMain.this.sendBroadcast(intent);
		} 
	}
	
	/**
	 * Deletes the visible side. With the front shown and a back present, the back file is renamed
	 * onto the front path, so it becomes the front; the front language is taken from the old rear,
	 * and both sides are marked modified. With only the front, the page becomes empty. With the
	 * back shown, the front stays.
	 */
	class DeleteCardAsyncTask extends AsyncTask<Void, Integer, String> { 
		protected void onPreExecute() { 
			mLoadingDialog.show();
		} 

		protected String doInBackground(Void... v) {
			for(int index=0; index<mCardCount.size() ;index++) {
				if(mUserSelectPosition == index) { 
					String mDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
					switch(mCardCount.get(mUserSelectPosition).mWhichShow) 
					{ 
						case 1: { 
							deleteTheFile(mCardCount.get(mUserSelectPosition).mPositiveCard);
							// remove all row data in batch table
							Batch.deleteBatchCardField(mCardID);
							// The rename moves the remaining image onto the front path, which is
							// the path checkCardStatus tests first.
							if(checkFileExist(mCardCount.get(mUserSelectPosition).mNegativeCard)) {
								File mFile = new File(mCardCount.get(mUserSelectPosition).mNegativeCard);
								mFile.renameTo(new File(mCardCount.get(mUserSelectPosition).mPositiveCard));
								mCardCount.get(mUserSelectPosition).mWhichShow = 1;    
								
								Sync.updateContact(mCardID, mDate, false, true, true);
								Card.updateCardModifiedTime(mCardID, mDate);
								CardModel cardModel = Card.querySimpleCard(CardViewerMain.this, mCardID);
								// After the rename, the old rear's recognized language moves to
								// the front slot, and the rear gets the app's current rear
								// language setting.
								Card.updateCardRecognizedLang(mCardID, cardModel.mRearRecognizedLang, String.valueOf(AppPreferenceManager.getRecognizeLanguage(CardViewerMain.this, true)));
								
								
							} else {
								Sync.updateContact(mCardID, mDate, false, true, false);
								Card.updateCardModifiedTime(mCardID, mDate);
								mCardCount.get(mUserSelectPosition).mWhichShow = 0;
								Card.updateCardRecognizedLang(mCardID, String.valueOf(AppPreferenceManager.getRecognizeLanguage(CardViewerMain.this, false)), String.valueOf(AppPreferenceManager.getRecognizeLanguage(CardViewerMain.this, true)));
							}
							break; 
						} 
						case 2: { 
							CardModelManager.removeRectFields(getApplicationContext(), mCardID, false);
							deleteTheFile(mCardCount.get(mUserSelectPosition).mNegativeCard);
							mCardCount.get(mUserSelectPosition).mWhichShow = 1;
							Sync.updateContact(mCardID, mDate, false, false, true);
							Card.updateCardModifiedTime(mCardID, mDate);
							Card.updateCardRecognizedLang(mCardID, null, String.valueOf(AppPreferenceManager.getRecognizeLanguage(CardViewerMain.this, true)));
							break; 
						} 
						default: {
							break; 
						} 
					}
				}
				// These calls sit inside the loop, so they repeat once for each entry in
				// mCardCount.
				Card.deleteGroupOfCard(mCardID, Global.DEFAULT_UUID.UNVERIFIED);
		        String[] card_modified_ids = new String[] { mCardID };
				Intent intent = new Intent();
				intent.setPackage(getPackageName());
				intent.setAction("com.zenvetia.wct.update");
				intent.putExtra("com.zenvetia.wct.card_modified", card_modified_ids); 
				CardViewerMain.this.sendBroadcast(intent);
			} 
			return "ok";  
		} 

		protected void onProgressUpdate(Integer... progress) {

		} 

		/**
		 * The spinner is not dismissed here; the delete_card branch of the handler closes it after
		 * the pages are rebuilt.
		 */
		protected void onPostExecute(String result) {
			if(result.equals("ok")) {
				Card mCard = DBManager.mCard;
				boolean isCardExist = Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL);
				if(!isCardExist) {
					mCardCount.get(mUserSelectPosition).mWhichShow = 0;
				}   
				Message msg = new Message();  
				msg.what = R.id.delete_card;    
			    mCardViewerHandler.sendMessage(msg);         
			}
		} 
	}
	 
	/**
	 * Copies the first file picked in the explorer onto one side of the card. In replace mode the
	 * destination is the visible side; in add mode it is the missing side. Example: add mode with
	 * only the front present gives mTempPath = mNegativeCard.
	 */
	class CopyCardAsyncTask extends AsyncTask<Void, Integer, String> {
		protected void onPreExecute() {    
			mLoadingDialog.show();
		} 

		protected String doInBackground(Void... v) {
			if(!mIsActionBarMoreSetting) {
				switch(mCardCount.get(mUserSelectPosition).mWhichShow) 
				{ 
					case 1: {
						mTempPath = mCardCount.get(mUserSelectPosition).mPositiveCard;
						break; 
					} 
					case 2: {
						mTempPath = mCardCount.get(mUserSelectPosition).mNegativeCard;
						break; 
					} 
					default: {
						break; 
					} 
				}
			} else {
				if(mIsCanAddCardNegative && !mIsCanAddCardPositive) {
					 mTempPath = mCardCount.get(mUserSelectPosition).mNegativeCard;
				} else if(mIsCanAddCardNegative && mIsCanAddCardPositive) {
					mTempPath = mCardCount.get(mUserSelectPosition).mPositiveCard;
				}
			}
			// The old destination is removed before the copy. A false result from
			// copyFileForResize becomes "fail", which the handler's replace_fail branch handles.
			deleteTheFile(mTempPath);			
			boolean mIsConfirmCopy = FileUtil.copyFileForResize(mFEResult.mAllPath[0], mTempPath);   
			if(!mIsConfirmCopy) {
				return "fail";
			} 
			Card mCard = DBManager.mCard;
			Card.deleteGroupOfCard(mCardID, Global.DEFAULT_UUID.UNVERIFIED);
			return "ok"; 
		} 

		protected void onProgressUpdate(Integer... progress) {

		} 

		/**
		 * On success the modified side is recorded and load_image is posted; on failure
		 * replace_fail is posted. The spinner is dismissed after either outcome.
		 */
		protected void onPostExecute(String result) {
			if(result.equals("ok")) {
				Card mCard = DBManager.mCard;
				boolean isCardExist = Card.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL);
				if(isCardExist) {
					if(!mIsActionBarMoreSetting) {
	        			String mDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
						switch(mCardCount.get(mUserSelectPosition).mWhichShow) 
						{ 
							case 1: {
								Sync.updateContact(mCardID, mDate, false, true, false);
								Card.updateCardModifiedTime(mCardID, mDate);
								CardModelManager.removeRectFields(getApplicationContext(), mCardID, true);
								break; 
							} 
							case 2: {
								Sync.updateContact(mCardID, mDate, false, false, true);
								Card.updateCardModifiedTime(mCardID, mDate);
								CardModelManager.removeRectFields(getApplicationContext(), mCardID,false);
								break; 
							} 
							default: { 
								break; 
							} 
						}
					} else {  
	        			String mDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
	        			if(mIsCanAddCardNegative && !mIsCanAddCardPositive) {
							Sync.updateContact(mCardID, mDate, false, false, true);
							Card.updateCardModifiedTime(mCardID, mDate);
						} else if(mIsCanAddCardNegative && mIsCanAddCardPositive) {
							Sync.updateContact(mCardID, mDate, false, true, false);
							Card.updateCardModifiedTime(mCardID, mDate);
						}
					} 
				} else {
					Toast.makeText(getApplicationContext(), R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
					mCardCount.get(mUserSelectPosition).mWhichShow = 0;
				} 
				Message msg = new Message();  
				msg.what = R.id.load_image; 
			    mCardViewerHandler.sendMessage(msg); 
			    String[] card_modified_ids = new String[] { mCardID };
				Intent intent = new Intent();
				intent.setPackage(getPackageName());
				intent.setAction("com.zenvetia.wct.update");
				intent.putExtra("com.zenvetia.wct.card_modified", card_modified_ids); 
				CardViewerMain.this.sendBroadcast(intent); 
			} else if(result.equals("fail")){  
				Message msg = new Message();  
				msg.what = R.id.replace_fail; 
			    mCardViewerHandler.sendMessage(msg); 
			} 
			
			try { 
				if (mLoadingDialog != null && mLoadingDialog.isShowing() && !CardViewerMain.this.isFinishing()) {
					mLoadingDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} 
	}
}
