/*
 * Lets the user choose a target category, then imports cards from a vCard file, a WCXF file or
 * selected device contacts. The click listeners in onCreateView keep mSelectedPosition in step
 * with the list. The import button starts ImportFileTask or ImportContactTask, which read that
 * index and mCategoryList on a worker thread. File imports go through VCard_IO or WCXF_IO, which
 * report progress through a Handler. Contact imports call saveContact2DB once per contact; it
 * stores a card, a sync entry and a mapping row, and calls doMergeCards when the contact already
 * maps to a stored card.
 */
package com.zenvetia.bcr.worldcard.interfaces.importPage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.ImportActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.exchange.VCard_IO;
import com.zenvetia.bcr.worldcard.exchange.WCXF_IO;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Mapping;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.models.sync.SyncEntry;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.retrofit.task.CreateCategoryWithLayersTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImportCategoryFragment extends Fragment {
	/**
	 * Base data types. newInstance receives one of these, optionally plus TYPE_OPEN_IN, and keeps
	 * only the remainder modulo 100 in mDataType.
	 */
	public final static int TYPE_VCF = 0;
	public final static int TYPE_WCXF = 1;
	public final static int TYPE_CONTACT = 2;
	/**
	 * Offset flag a caller adds to a base type. newInstance(101, ...) gives 101 % 100 = 1
	 * (TYPE_WCXF) and 101 / 100 = 1 > 0, which sets mIsFinish so the back button also finishes the
	 * activity.
	 */
	public final static int TYPE_OPEN_IN = 100;

	/**
	 * Holds the base type once newInstance has stripped the offset. Only TYPE_WCXF and
	 * TYPE_CONTACT get their own handling; every other value takes the vCard path in both the
	 * import button and ImportFileTask.
	 */
	private int mDataType;
	/**
	 * Set in onAttach and used wherever the activity's window, package name or context is needed,
	 * including from onPostExecute.
	 */
	private Activity mActivity;
	/**
	 * Source file for ImportFileTask. A path ending in .wcbk hides the on-screen back button and
	 * makes the Back key finish the activity.
	 */
	private String mImportFilePath;
	private RecyclerView mRecyclerViewCategoryList;
	private ImportCategoryAdapter mImportCategoryAdapter;
	/**
	 * Being static, the flag is shared by every instance. This class only ever sets it to true, so
	 * once one open-in launch sets it, it stays set for later instances in the same process.
	 */
	private static boolean mIsFinish = false;
	/**
	 * When true, ImportFileTask deletes the source file in onPostExecute, whether the import
	 * succeeded or failed, as long as the view still exists.
	 */
	private boolean mIsDeleteFile = false;
	/**
	 * Visible groups, loaded once in onCreateView. The adapter draws this list, and both tasks
	 * resolve mSelectedPosition against it to get a GUID.
	 */
	private ArrayList<CategoryModel> mCategoryList;
	/**
	 * -1 means keep the categories stored in the WCXF file; any other value is an index into
	 * mCategoryList. Every reader checks it against the list bounds, so an out-of-range value
	 * falls back to a default group instead of throwing.
	 */
	private int mSelectedPosition;
	/**
	 * True from onDestroyView until the next onResume. While it is set, both onPostExecute methods
	 * skip their dialog, toast, broadcast and finish steps.
	 */
	private boolean mIsDestroy = false;

	/**
	 * Splits dataType into a base type and the open-in flag. 2 gives TYPE_CONTACT and leaves
	 * mIsFinish as it is, while 102 gives TYPE_CONTACT and sets mIsFinish. The class lock covers
	 * the write to the static flag.
	 */
	public synchronized static ImportCategoryFragment newInstance(int dataType, String importFilePath, boolean isDeleteFile){
		ImportCategoryFragment fragment = new ImportCategoryFragment();
		fragment.mDataType = dataType % TYPE_OPEN_IN;
		fragment.mImportFilePath = importFilePath;
		fragment.mIsDeleteFile = isDeleteFile;
		if(dataType / TYPE_OPEN_IN > 0){
			mIsFinish = true;
		}
		return fragment;
	}

	/**
	 * The fragment framework calls a public no-argument constructor when it re-creates a fragment;
	 * callers here use newInstance to set the import fields.
	 */
	public ImportCategoryFragment(){

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Cached so that tasks and listeners can reach the activity through mActivity as well as
		// through getActivity().
		this.mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds one of two layouts. For WCXF, two option rows choose between keeping the file's
		// categories and picking one from the list, which starts hidden. For every other type the
		// option rows are hidden and the list is shown with the unfiled category preselected.
		View view = inflater.inflate(R.layout.fragment_importcategory, container, false);

		FrameLayout frameLayoutBackButton = view.findViewById(R.id.frameLayout_BackButton);//取得FrameLayout物件
		frameLayoutBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removes only this fragment. For contact imports and open-in launches, the host
				// activity is finished as well.
				getActivity().getSupportFragmentManager().beginTransaction().remove(ImportCategoryFragment.this).commit();
				if(mDataType == TYPE_CONTACT || mIsFinish){
					getActivity().finish();
				}
			}
		});
		// For .wcbk files the on-screen back button is hidden, and the Back key handler further
		// down finishes the activity instead.
		if(mImportFilePath != null && mImportFilePath.endsWith(".wcbk")){
			frameLayoutBackButton.setVisibility(View.GONE);
		}
		FrameLayout ImportButton = view.findViewById(R.id.frameLayout_ImportButton);//取得FrameLayout物件
		ImportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Contact imports take their IDs from the activity's Intent; file imports take
				// mImportFilePath. THREAD_POOL_EXECUTOR runs the task on the shared pool rather
				// than on AsyncTask's default serial executor.
				if (mDataType == TYPE_CONTACT) {
					new ImportContactTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else {
					new ImportFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mImportFilePath);
				}
			}
		});

		final boolean isImportWcxf = mDataType == TYPE_WCXF;

		TextView textView_Section_SelectImportCategoryMode = view.findViewById(R.id.textView_Section_SelectImportCategoryMode);
		textView_Section_SelectImportCategoryMode.setVisibility(isImportWcxf ? View.VISIBLE : View.GONE);

		mCategoryList = GroupManager.loadVisibleGroups(mActivity);
		// WCXF starts in keep-original mode (-1). Other types preselect the unfiled category, or
		// index 0 when there is none.
		mSelectedPosition = isImportWcxf ? -1 : getUnFiledCategoryPosition();
		mImportCategoryAdapter = new ImportCategoryAdapter(mActivity, mCategoryList, mSelectedPosition);
		mImportCategoryAdapter.setOnItemClickListener(new ImportCategoryAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int source, int position, int tag) {
				// putItems hands the new index to the adapter so the highlight can be redrawn. The
				// choice only takes effect when the import button is pressed.
				mSelectedPosition = position;
				mImportCategoryAdapter.putItems(getActivity(), mCategoryList, mSelectedPosition);
			}

			@Override
			public boolean onItemLongClick(View view, int source, int position, int tag) {
				return false;
			}
		});
		mImportCategoryAdapter.notifyDataSetChanged();
		LinearLayoutManager layoutManagerCategoryList = new LinearLayoutManager(mActivity);
		mRecyclerViewCategoryList = view.findViewById(R.id.recyclerView_CategoryList);
		mRecyclerViewCategoryList.setLayoutManager(layoutManagerCategoryList);
		mRecyclerViewCategoryList.scrollToPosition(0);
		mRecyclerViewCategoryList.setAdapter(mImportCategoryAdapter);
		mRecyclerViewCategoryList.setVisibility(isImportWcxf ? View.GONE : View.VISIBLE);

		final TextView textViewSelectImportCategory = view.findViewById(R.id.textView_Section_SelectImportCategory);
		textViewSelectImportCategory.setVisibility(isImportWcxf ? View.GONE : View.VISIBLE);

		final CheckBox checkBoxRemainOriginalCategory = view.findViewById(R.id.checkBox_RemainOriginalCategory);
		// These defaults match mSelectedPosition = -1, the keep-original mode set above for WCXF.
		checkBoxRemainOriginalCategory.setChecked(true);
		final CheckBox checkBoxSelectImportCategory = view.findViewById(R.id.checkBox_SelectImportCategory);
		checkBoxSelectImportCategory.setChecked(false);

		LinearLayout linearLayout_RemainOriginalCategory = view.findViewById(R.id.linearLayout_RemainOriginalCategory);
		linearLayout_RemainOriginalCategory.setVisibility(isImportWcxf ? View.VISIBLE : View.GONE);
		linearLayout_RemainOriginalCategory.setOnClickListener(new View.OnClickListener() {//整行點選
			@Override
			public void onClick(View v) {
				// Switching to keep-original resets the index to -1. ImportFileTask then passes
				// the string GROUP_NOT_FOUND to importWCXF instead of a GUID.
				checkBoxRemainOriginalCategory.setChecked(true);
				checkBoxSelectImportCategory.setChecked(false);
				textViewSelectImportCategory.setVisibility(View.GONE);
				mRecyclerViewCategoryList.setVisibility(View.GONE);
				mSelectedPosition = -1;
			}
		});

		LinearLayout linearLayout_SelectImportCategory = view.findViewById(R.id.linearLayout_SelectImportCategory);
		linearLayout_SelectImportCategory.setVisibility(isImportWcxf ? View.VISIBLE : View.GONE);
		linearLayout_SelectImportCategory.setOnClickListener(new View.OnClickListener() {//整行點選
			@Override
			public void onClick(View v) {
				// Every switch into select mode re-selects the unfiled category and discards any
				// earlier pick in the list.
				mSelectedPosition = getUnFiledCategoryPosition();
				mImportCategoryAdapter.putItems(getActivity(), mCategoryList, mSelectedPosition);
				mImportCategoryAdapter.notifyDataSetChanged();
				checkBoxSelectImportCategory.setChecked(true);
				checkBoxRemainOriginalCategory.setChecked(false);
				textViewSelectImportCategory.setVisibility(View.VISIBLE);
				mRecyclerViewCategoryList.setVisibility(View.VISIBLE);
			}
		});

		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Every Back key event, both down and up, is consumed here whatever the path. Only
				// a .wcbk import finishes the activity; other imports do nothing on Back through
				// this listener.
				if(keyCode == KeyEvent.KEYCODE_BACK){//攔截返回鍵
					if(mImportFilePath != null && mImportFilePath.endsWith(".wcbk")){
						mActivity.finish();
					}
					return true;
				}
				return false; //最後要return false
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		// Empties ImportActivity's shared adapter while this screen is showing. onDestroyView
		// refills it with putItems.
		super.onResume();
		mIsDestroy = false;

		if(ImportActivity.mImportAdapter != null) {
			ImportActivity.mImportAdapter.clearItems();
		}

	}

	@Override
	public void onDestroyView() {
		// Set first, so a task that finishes after this point skips its UI work. Both temporary
		// download files are deleted, whichever type was imported.
		mIsDestroy = true;

		FileUtil.deleteFile(FileManager.TEMP_PATH + "cloud_download.wcxf");
		FileUtil.deleteFile(FileManager.TEMP_PATH + "cloud_download.vcf");


		// Refills and redraws the adapter that onResume emptied.
		if(ImportActivity.mImportAdapter != null) {
			ImportActivity.mImportAdapter.putItems();
			ImportActivity.mImportAdapter.notifyDataSetChanged();
		}
		super.onDestroyView();
	}

	/**
	 * Searches linearly for an exact, case-sensitive match with Global.DEFAULT_UUID.UNFILED. A
	 * null or empty list, or a list without that GUID, gives 0, so the first visible category is
	 * selected. With GUIDs [A, UNFILED, B] the result is 1.
	 */
	private int getUnFiledCategoryPosition(){
		if(mCategoryList != null && mCategoryList.size() > 0){
			for(int i = 0; i < mCategoryList.size(); i ++){
				if(mCategoryList.get(i).mGUID.equals(Global.DEFAULT_UUID.UNFILED)){
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Imports one vCard or WCXF file on a worker thread. Progress shows in a horizontal dialog,
	 * and onPostExecute reports the outcome.
	 */
	public class ImportFileTask extends AsyncTask<String, Integer, Boolean> {
		private ProgressDialog mProgressDialog = null;
		/**
		 * Count shown in the finish toast. For WCXF it starts as the record count read before the
		 * import and is then replaced by arg2 of each progress message. For vCard it is fixed at
		 * 1.
		 */
		private int mNumberOfImportCard = 0;
		/**
		 * Return code of importWCXF; 0 or more counts as success. The vCard path never sets it, so
		 * there it stays 0.
		 */
		private int mErrorCode = 0;

		ImportFileTask() {}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. Back and outside touches cannot cancel
			// the dialog, so it stays up until onPostExecute dismisses it, and its window keeps
			// the screen on. The empty number format leaves the x/y count beside the bar blank.
			super.onPreExecute();

			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setProgressNumberFormat("");
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mProgressDialog.show();

			//以私有資料夾路徑讓JNISDK_LITE完成初始化
			JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 2);
		}

		@Override
		protected Boolean doInBackground(String... importFilePath) {
			// Chooses the reader from mDataType. An unreadable file returns false with mErrorCode
			// still 0, and onPostExecute turns that into the generic failure toast.
			final boolean isImportWcxf = mDataType == TYPE_WCXF;
			final String filePath = importFilePath[0];
			if (isImportWcxf) {
				if (FileUtil.isReadableFile(filePath)) {
					mNumberOfImportCard = WCXF_IO.getWCXFRecordNumber(filePath);

					// Because the index is bounds-checked, -1 from keep-original mode sends the
					// string GROUP_NOT_FOUND in place of a GUID. The record count is read first,
					// so the toast has a number even if no progress message arrives.
					mErrorCode = WCXF_IO.importWCXF(getActivity(), mHandler, filePath,
							mCategoryList != null && mSelectedPosition >= 0 && mSelectedPosition < mCategoryList.size() ? mCategoryList.get(mSelectedPosition).mGUID : "GROUP_NOT_FOUND",
							true, true);
					if (mErrorCode >= 0) {
						return true;
					}
				}
			}else {
				if (FileUtil.isReadableFile(filePath)) {
					mNumberOfImportCard = 1;
					// Here an out-of-range index falls back to the unfiled GUID rather than a
					// placeholder string. The boolean result is returned as it is, and mErrorCode
					// stays 0.
					return VCard_IO.importVCard(getActivity(), mHandler, filePath,
							mCategoryList != null && mSelectedPosition >= 0 && mSelectedPosition < mCategoryList.size() ? mCategoryList.get(mSelectedPosition).mGUID : Global.DEFAULT_UUID.UNFILED,
							false);
				}
			}
			return false;
		}

		//更新狀態
		private Handler mHandler = new Handler() {
			// The Handler is created together with the task object, and the import button creates
			// that object on the UI thread. The Handler therefore uses the main looper, so
			// handleMessage can update the dialog. Each branch reacts only to the message codes of
			// the running import type and ignores all others.
			@Override
			public void handleMessage(Message msg) {
				final boolean isImportWcxf = mDataType == TYPE_WCXF;
				if (isImportWcxf) {
					// For WCXF, message MESSAGE_WCXF_STEP_COUNT carries the progress in arg1 and the running card
					// count in arg2. That count is what the finish toast reports.
					if (msg.what == WCXF_IO.MESSAGE_WCXF_STEP_COUNT) {
						mProgressDialog.setProgress(msg.arg1);
						mNumberOfImportCard = msg.arg2;
					} else if (msg.what == 1001) {
						VersionManager.showDialogLiteWarning(getActivity(), true);
					}
					else if (msg.what == CreateCategoryWithLayersTask.EXECUTE_TASK_DONE) {
						// A task-done message with a negative arg1 and a non-null obj shows obj as
						// a toast. Every other result of that message is silent.
						if (msg.obj != null && msg.arg1 < 0) {
							Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
						}
					}
				}else {
					if (msg.what == VCard_IO.MESSAGE_VCARD_STEP_COUNT) {
						// The vCard path only moves the bar; the count in the toast stays at 1.
						mProgressDialog.setProgress(msg.arg1);
					}
				}
				super.handleMessage(msg);
			}
		};

		@Override
		protected void onPostExecute(Boolean result) {
			// Once the view has been destroyed, everything here is skipped, including the file
			// deletion and the activity finish. Any exception thrown by the dismiss is logged, and
			// the remaining steps still run.
			if(!mIsDestroy){
				try {
					if(mProgressDialog != null && mProgressDialog.isShowing() && !getActivity().isFinishing()){
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The source file is deleted after a failure as well as after a success.
				if(mIsDeleteFile) {
					FileUtil.deleteFile(mImportFilePath);
				}

				Intent intentImportData = new Intent();
				// setPackage limits delivery to receivers in this app, and the import_data extra
				// marks the broadcast as coming from an import. It is sent before the result
				// check, so listeners refresh even after a failed import.
				intentImportData.setPackage(mActivity.getPackageName());
				intentImportData.setAction("com.zenvetia.wct.update");
				intentImportData.putExtra("com.zenvetia.wct.import_data", true);
				getActivity().sendBroadcast(intentImportData);

				if(result) {
					// The count is formatted into the finish text; for example, with
					// mNumberOfImportCard = 12 the toast reports 12. The activity then returns
					// RESULT_OK and closes.
					Toast.makeText(getActivity(), String.format(getString(R.string.Tip_ImportFinished), mNumberOfImportCard), Toast.LENGTH_SHORT).show();
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}else{
					// ERROR_NO_INTENT shows the network error toast and ERROR_CREATE_CATEGORY_FAILED shows nothing. Every other
					// failure code shows the generic import-failed toast.
					if (mErrorCode == WCXF_IO.ERROR_NO_INTENT) {
						Toast.makeText(getActivity(), R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
					}else if(mErrorCode != WCXF_IO.ERROR_CREATE_CATEGORY_FAILED){
						Toast.makeText(getActivity(), R.string.Tip_ImportFailed, Toast.LENGTH_SHORT).show();
					}
				}

				if(!SyncService.isSyncing()) {
					// The keep-screen-on flag stays on the activity window while SyncService
					// reports a sync in progress.
					mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Imports the device contacts whose IDs the host activity received, with one saveContact2DB
	 * call per contact, then closes the activity.
	 */
	public class ImportContactTask extends AsyncTask<String, Integer, Boolean> {
		private ProgressDialog mProgressDialog = null;
		private int mNumberOfImportCard = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Unlike ImportFileTask, this task also sets keep-screen-on on the activity window;
			// onPostExecute clears it again.
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setProgressNumberFormat("");
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mProgressDialog.show();

			//以私有資料夾路徑讓JNISDK_LITE完成初始化
			JNISDK_LITE.GetCount(FileManager.PRIVATE_ROOT_PATH.getBytes(), 2);
		}


		@Override
		protected Boolean doInBackground(String... strings) {
			// The selected index resolves to a single GUID, falling back to the unfiled category
			// when out of range. That one group is used for every contact in the batch.
			String sGroupId = Global.DEFAULT_UUID.UNFILED;
			if (mCategoryList != null && mSelectedPosition >= 0 && mSelectedPosition < mCategoryList.size()) {
				sGroupId = mCategoryList.get(mSelectedPosition).mGUID;
			}

			//取得ids
			String[] ids = getActivity().getIntent().getStringArrayExtra("CONTACT_ID");
			// The two extras are parallel arrays: ids[i] is the aggregate contact and idsRaw[i]
			// the raw contact imported from it. Both must be present, and idsRaw must be at least
			// as long as ids.
			String[] idsRaw = getActivity().getIntent().getStringArrayExtra("RAW_CONTACT_ID");
			mNumberOfImportCard = ids.length;

			int step = 0;
			//逐項處理
			for(int i = 0; i < ids.length; i++) {
				String sId = ids[i];
				String sidRaw = idsRaw[i];

				saveContact2DB(sId, sidRaw, sGroupId);

				//更新ProgressDialog畫面
				step++;
				// Integer percent of contacts done; with 3 contacts the bar goes 33, 66, 100. The
				// count always ends equal to ids.length, because saveContact2DB's result is
				// ignored and contacts it skips are still counted.
				int progress = step * 100 / ids.length;
				mProgressDialog.setProgress(progress);
				mNumberOfImportCard = step;
			}

			// Always true, so onPostExecute always shows the finish toast when the view still
			// exists.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// Cleared before the destroy check, so the flag comes off even when the view is
			// already gone.
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if(!mIsDestroy){
				try {
					if(mProgressDialog != null && mProgressDialog.isShowing() && !getActivity().isFinishing()){
						mProgressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Toast.makeText(getActivity(), String.format(getString(R.string.Tip_ImportFinished), mNumberOfImportCard), Toast.LENGTH_SHORT).show();

				if(!SyncService.isSyncing()) {
					mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}

				Intent intentImportData = new Intent();
				intentImportData.setPackage(mActivity.getPackageName());
				intentImportData.setAction("com.zenvetia.wct.update");
				intentImportData.putExtra("com.zenvetia.wct.import_data", true);
				getActivity().sendBroadcast(intentImportData);

				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
			super.onPostExecute(aBoolean);
		}
	}

	//儲存聯絡人資料到資料庫
	private boolean saveContact2DB(String id, String idRaw, String sGroupId) {
		// Reads one raw contact (idRaw) of the aggregate id from the contacts provider and builds
		// a CardModel from it. It inserts the card with a sync entry, then either adds a mapping
		// row or merges with the mapped card. Returns false only for a null or empty id or a null
		// Data cursor.
		if (id != null && id.length() > 0) {
			ContentResolver cResolver = getActivity().getContentResolver();

			//取得raw contact的sync1
			String sSyncID = "";
			// sync1 of the raw contact, or the empty string when the row or its value is missing.
			// It is used when matching against earlier imports.
			Cursor syncCursor = cResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"sync1"}, "_id=?", new String[]{idRaw}, null);
			if (syncCursor != null) {
				if (syncCursor.moveToNext()) {
					String syncId = syncCursor.getString(0);
					if (syncId != null) {
						sSyncID = syncId;
					}
				}
				syncCursor.close();
			}

			//取得raw contact的帳號名稱
			String googleAccount = "";
			// Account name of the same raw contact, empty when no row is found. It is stored with
			// a new mapping row and used to check for an existing one.
			Cursor accountCursor = cResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"account_name"}, "_id=?", new String[]{idRaw}, null);
			if (accountCursor != null) {
				googleAccount = accountCursor.moveToNext() ? accountCursor.getString(0) : "";
				accountCursor.close();
			}

			//查詢資料庫中是否已有相同SYNC_ID的名片
			Mapping mMapping = DBManager.mMapping;
			// An empty result means no stored card is mapped to this raw contact and sync ID.
			// Anything else is the ID of a card the new one will be merged into.
			String cardID = mMapping.queryCardId(idRaw, sSyncID, getContext());

			//Data.CONTENT_URI是儲存聯絡人號碼、Email..等資料的位置。
			Cursor cursor = cResolver.query(ContactsContract.Data.CONTENT_URI, null, "contact_id=?", new String[]{id}, null);
			// Data rows come back for every raw contact of the aggregate; the loop below keeps
			// only the rows of idRaw.
			if (cursor != null) {
				CardModel card = new CardModel();

				//存入資料庫資料
				if (cardID.equals("")) {
					// No mapped card, so this is a plain new card.
					card.mID = CardModelManager.createUniqueID(18);
				} else {
					// Every branch gives the new card a fresh ID; the branches only decide whether
					// cardID survives. A different non-empty stored target sync ID clears cardID,
					// so the contact is imported as unrelated. Otherwise the mapped card is kept
					// for merging, and an empty stored target is filled with sync1 when sync1 is
					// known.
					String tagetGoogleID = mMapping.queryTargetGoogleId(cardID, idRaw, getContext());
					if (!tagetGoogleID.equals("") && !tagetGoogleID.equals(sSyncID)) {
						cardID = "";
						card.mID = CardModelManager.createUniqueID(18);
					} else {
						//更新重複聯絡人的syncid
						if (tagetGoogleID.equals("") && !sSyncID.equals("")) {
							mMapping.updateTargetGoogleId(cardID, idRaw, sSyncID, getContext());
						}
						card.mID = CardModelManager.createUniqueID(18);
					}
				}
				// All three timestamps share one formatted value of the current time.
				card.mCreatedTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS");
				card.mRecognizedTime = card.mCreatedTime;
				card.mModifiedTime = card.mCreatedTime;
				card.mFrontRecognizedLang = String.valueOf(3);
				card.mRearRecognizedLang = String.valueOf(3);

				CategoryModel category = new CategoryModel();
				// Choosing the ALL group means the group currently open in MainActivity, or the
				// unfiled group if that is ALL too. For example, sGroupId ALL with
				// MainActivity.mGroupID G gives G; if both are ALL, the result is UNFILED.
				if (sGroupId.compareToIgnoreCase(Global.DEFAULT_UUID.ALL) == 0) {
					if (MainActivity.mGroupID.compareToIgnoreCase(Global.DEFAULT_UUID.ALL) == 0) {
						category.mGUID = Global.DEFAULT_UUID.UNFILED;
					} else {
						category.mGUID = MainActivity.mGroupID;
					}
				} else {
					category.mGUID = sGroupId;
				}
				card.mGroups.add(category);

				//因為可能是合併名片 將原來的名片類別重新加入mGroups裡面
				if (!cardID.equals("")) {
					// Ahead of a merge, the mapped card's groups are carried over unless the
					// target is unfiled, skipping the target itself and UNFILED. Target X with
					// stored groups [X, UNFILED, Y] gives [X, Y].
					if (category.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNFILED) != 0) {
						ArrayList<CategoryModel> cardGroups = Card.queryGroupsOfCard(cardID);
						for (CategoryModel groupModel : cardGroups) {
							if (groupModel.mGUID.compareToIgnoreCase(category.mGUID) != 0 && groupModel.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNFILED) != 0) {
								card.mGroups.add(groupModel);
							}
						}
					}
				}

				// Hold the first value found for the card's display fields; later names and
				// companies only add field entries.
				String fullName = "";
				String firstName = "";
				String lastName = "";
				String address = "";
				String organization = "";
				String jobTitle = "";
				String nickname = "";

				while (cursor.moveToNext()) {

					//只處理raw_contact_id相同的資料
					String tempRaw = cursor.getString(cursor.getColumnIndex("raw_contact_id"));
					// Case-insensitive match on the raw contact ID. Rows from other raw contacts
					// of the same aggregate are skipped.
					if (!idRaw.equalsIgnoreCase(tempRaw)) {
						continue;
					}
					//mimetype資料型態
					String mimeType = cursor.getString(cursor.getColumnIndex("mimetype"));

					//如果是姓名的型態
					///存放姓名到《姓名》ArrayList
					if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
						//姓(family) data3
						String familyName = cursor.getString(cursor.getColumnIndex("data3"));
						//名(given) name data2
						String givenName = cursor.getString(cursor.getColumnIndex("data2"));
						//（middle) data5
						String middleName = cursor.getString(cursor.getColumnIndex("data5"));

						//姓拼音 (phonetic family) data9
						String phoneticSort = cursor.getString(cursor.getColumnIndex("data9"));
						//名拼音(phonetic) (given) data7
						String phoneticGivenName = cursor.getString(cursor.getColumnIndex("data7"));

						//前綴（prefix) data4
						String prefix = cursor.getString(cursor.getColumnIndex("data4"));
						//後綴 (suffix) data6
						String suffix = cursor.getString(cursor.getColumnIndex("data6"));

						// Name parts go to fixed mData slots: prefix 0, given 1, middle 2, family
						// 3, suffix 4, phonetic given 5, phonetic family 7. Slot 8 later takes the
						// nickname, and section 0 of mNormalizedFields holds names.
						CardFieldModel fieldModel = new CardFieldModel();
						fieldModel.mSource = 0;
						fieldModel.mType = 1;

						fieldModel.mData[3] = familyName;
						fieldModel.mData[1] = givenName;
						fieldModel.mData[2] = middleName;
						fieldModel.mData[7] = phoneticSort;
						fieldModel.mData[5] = phoneticGivenName;
						fieldModel.mData[0] = prefix;
						fieldModel.mData[4] = suffix;

						//存放《姓名》ArrayList
						card.mNormalizedFields.get(0).add(fieldModel);

						if (fullName == null || fullName.length() == 0) {
							fullName = CardModelManager.getCombinedFullName(getActivity(), givenName, middleName, familyName);
							char firstSort;
							char lastSort;

							if (phoneticGivenName != null && phoneticGivenName.length() > 0) {
								firstSort = phoneticGivenName.charAt(0);
							} else {
								firstSort = '\u00ff';
							}

							if (givenName != null && givenName.length() > 0) {
								card.mFirstNameSectionTitle = CardModelManager.getPhoneticSection(getActivity(), givenName.toCharArray(), firstSort);
							}

							if (phoneticSort != null && phoneticSort.length() > 0) {
								lastSort = phoneticSort.charAt(0);
							} else {
								lastSort = '\u00ff';
							}

							if (familyName != null && familyName.length() > 0) {
								card.mLastNameSectionTitle = CardModelManager.getPhoneticSection(getActivity(), familyName.toCharArray(), lastSort);
							}

							firstName = givenName;
							lastName = familyName;
						}

					} else if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
						// Each Nickname row overwrites the previous one, so the last one read is
						// kept.
						nickname = cursor.getString(cursor.getColumnIndex("data1"));
						//如果是組織的型態
						///存放組織到《組織》ArrayList
					} else if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
						// Organization parts go to slots 1 company, 2 phonetic company, 4
						// department and 6 title, in section 3. The display company and its
						// section title come from the first row with a non-empty company; a row
						// without one leaves them for a later row.
						String company = cursor.getString(cursor.getColumnIndex("data1"));
						String phoneticCompany = cursor.getString(cursor.getColumnIndex("data8")); //data8用來取得公司名稱拼音
						String department = cursor.getString(cursor.getColumnIndex("data5")); //data5 用來取得組織裡的部門
						String jobDescription = cursor.getString(cursor.getColumnIndex("data4")); //data4 用來取得職稱

						CardFieldModel fieldModel = new CardFieldModel();
						fieldModel.mSource = 0;
						fieldModel.mType = 100;

						fieldModel.mData[1] = company;
						fieldModel.mData[2] = phoneticCompany;
						fieldModel.mData[4] = department;
						fieldModel.mData[6] = jobDescription;

						//存放《組織》ArrayList
						if (organization == null || organization.length() == 0) {
							char companySortRule;
							if (phoneticCompany != null && phoneticCompany.length() > 0) {
								companySortRule = phoneticCompany.charAt(0);
							} else {
								companySortRule = '\u00ff';
							}

							if (company != null && company.length() > 0) {
								card.mCompanySectionTitle = CardModelManager.getPhoneticSection(getActivity(), company.toCharArray(), companySortRule);
								organization = company;
							}
						}
						card.mNormalizedFields.get(3).add(fieldModel);

						if (jobTitle == null || jobTitle.length() == 0) {
							jobTitle = jobDescription;
						}
					} else if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
						// Provider phone types map to card subtypes here. Types not listed leave
						// mSubtype at the CardFieldModel default, and every phone still goes to
						// section 1.
						String phone = cursor.getString(cursor.getColumnIndex("data1"));
						int phoneType = cursor.getInt(cursor.getColumnIndex("data2"));

						CardFieldModel fieldModel = new CardFieldModel();
						fieldModel.mSource = 0;
						fieldModel.mType = 6;
						fieldModel.mValue = phone;

						switch (phoneType) {
							case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
								fieldModel.mSubtype = 602;
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
								fieldModel.mSubtype = 603;
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
								fieldModel.mSubtype = 601;
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
								fieldModel.mSubtype = 607;
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
								fieldModel.mSubtype = 608;
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
								fieldModel.mSubtype = 606;
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
							case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
								fieldModel.mSubtype = 604;
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
							case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
								fieldModel.mSubtype = 609;
								break;
							default:
								break;
						}

						card.mNormalizedFields.get(1).add(fieldModel);

					} else if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
						// Unlisted email types get 703, the same subtype as TYPE_OTHER, so every
						// email gets a set subtype before going to section 2.
						String email = cursor.getString(cursor.getColumnIndex("data1"));
						int emailType = cursor.getInt(cursor.getColumnIndex("data2"));

						CardFieldModel fieldModel = new CardFieldModel();
						fieldModel.mSource = 0;
						fieldModel.mType = 7;
						fieldModel.mValue = email;

						switch (emailType) {
							case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
								fieldModel.mSubtype = 702;
								break;
							case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
								fieldModel.mSubtype = 701;
								break;
							case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
							default:
								fieldModel.mSubtype = 703;
								break;
						}

						card.mNormalizedFields.get(2).add(fieldModel);

					} else if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
						//取得地址
						CardFieldModel fieldModel = new CardFieldModel();
						// Address parts fill slots 0 street, 1 city, 2 region, 3 zip and 4
						// country, and mValue is the joined address. Only the first postal row
						// supplies the map-searchable display address.
						fieldModel.mSource = 0;
						fieldModel.mType = 3;

						String street = cursor.getString(cursor.getColumnIndex("data4"));
						String city = cursor.getString(cursor.getColumnIndex("data7"));
						String region = cursor.getString(cursor.getColumnIndex("data8"));
						String country = cursor.getString(cursor.getColumnIndex("data10"));
						String zip = cursor.getString(cursor.getColumnIndex("data9"));

						fieldModel.mData[0] = street;
						fieldModel.mData[1] = city;
						fieldModel.mData[2] = region;
						fieldModel.mData[4] = country;
						fieldModel.mData[3] = zip;

						fieldModel.mValue = CardModelManager.getCombinedFullAddress(fieldModel.mData);

						//地址紀錄第一筆「最主要地址」顯示在地圖上
						if (address == null || address.length() == 0) {
							address = CardModelManager.getMapSearchableAddress(fieldModel.mData);
						}
						//存放《地址》ArrayList
						int addressType = cursor.getInt(cursor.getColumnIndex("data2"));
						// Unlisted address types keep the default subtype, unlike emails, which
						// always get one.
						switch (addressType) {
							case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
								fieldModel.mSubtype = 302;
								break;
							case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
								fieldModel.mSubtype = 301;
								break;
							case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
								fieldModel.mSubtype = 303;
								break;
							default:
								break;
						}

						card.mNormalizedFields.get(4).add(fieldModel);

					} else if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
						// Empty websites are skipped. Every type lands in section 5, and types not
						// listed get 804.
						String website = cursor.getString(cursor.getColumnIndex("data1"));

						if (website != null && website.length() > 0) {
							int websiteType = cursor.getInt(cursor.getColumnIndex("data2"));

							CardFieldModel fieldModel = new CardFieldModel();
							fieldModel.mSource = 0;
							fieldModel.mType = 8;
							fieldModel.mValue = website;

							//存放《網頁》 ArrayList
							switch (websiteType) {
								case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
									fieldModel.mSubtype = 801;
									card.mNormalizedFields.get(5).add(fieldModel);
									break;
								case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
									fieldModel.mSubtype = 809;
									card.mNormalizedFields.get(5).add(fieldModel);
									break;
								case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
									fieldModel.mSubtype = 810;
									card.mNormalizedFields.get(5).add(fieldModel);
									break;
								case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
									fieldModel.mSubtype = 803;
									card.mNormalizedFields.get(5).add(fieldModel);
									break;
								case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
									fieldModel.mSubtype = 802;
									card.mNormalizedFields.get(5).add(fieldModel);
									break;
								default:
									fieldModel.mSubtype = 804;
									card.mNormalizedFields.get(5).add(fieldModel);
									break;
							}
						}

					} else if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
						String im = cursor.getString(cursor.getColumnIndex("data1"));

						if (im != null && im.length() > 0) {
							//通訊協定
							int imType = cursor.getInt(cursor.getColumnIndex("data5"));

							// The IM subtype comes from the protocol column data5, not the type
							// column data2. Unlisted protocols keep the default subtype, but the
							// entry is still stored in section 6.
							CardFieldModel fieldModel = new CardFieldModel();
							fieldModel.mSource = 0;
							fieldModel.mType = 9;
							fieldModel.mValue = im;

							switch (imType) {
								case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:
									fieldModel.mSubtype = 902;
									break;
								case ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE:
									fieldModel.mSubtype = 901;
									break;
								case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
									fieldModel.mSubtype = 903;
									break;
								case ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
									fieldModel.mSubtype = 907;
									break;
								case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
									fieldModel.mSubtype = 908;
									break;
								case ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ:
									fieldModel.mSubtype = 904;
									break;
								case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
									fieldModel.mSubtype = 906;
									break;
								case ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ:
									fieldModel.mSubtype = 905;
									break;
								default:
									break;
							}
							card.mNormalizedFields.get(6).add(fieldModel);
						}

					} else if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
						// Birthdays go to section 8, and anniversaries and other events to section
						// 9. Event types not listed are dropped.
						String eventValue = cursor.getString(cursor.getColumnIndex("data1"));

						int eventType = cursor.getInt(cursor.getColumnIndex("data2"));

						CardFieldModel fieldModel = new CardFieldModel();
						fieldModel.mSource = 0;
						fieldModel.mType = 10;
						fieldModel.mValue = eventValue;

						switch (eventType) {
							case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
								fieldModel.mSubtype = 1001;
								card.mNormalizedFields.get(8).add(fieldModel);
								break;
							case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
								fieldModel.mSubtype = 1002;
								card.mNormalizedFields.get(9).add(fieldModel);
								break;
							case ContactsContract.CommonDataKinds.Event.TYPE_OTHER:
								fieldModel.mSubtype = 1003;
								card.mNormalizedFields.get(9).add(fieldModel);
								break;
							default:
								break;
						}

					} else if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
						// Every note row is stored, so several notes can end up in section 12.
						String note = cursor.getString(cursor.getColumnIndex("data1"));

						CardFieldModel fieldModel = new CardFieldModel();
						fieldModel.mSource = 0;
						fieldModel.mType = 11;
						fieldModel.mValue = note;
						card.mNormalizedFields.get(12).add(fieldModel);

					} else if (mimeType.equalsIgnoreCase(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
						// The photo blob is written to IMAGES_PATH as the card ID followed by
						// Photo.jpg, replacing any file of that name. card.mID was assigned before
						// the loop, so the name matches the new card. Write errors are logged, and
						// the import goes on without a photo.
						byte[] ImgBite = cursor.getBlob(cursor.getColumnIndex("data15"));

						if (ImgBite != null && ImgBite.length > 0) {
							File imgFile = new File(FileManager.IMAGES_PATH, card.mID + "Photo.jpg");
							if (imgFile.exists()) imgFile.delete();

							FileOutputStream fout;
							try {
								fout = new FileOutputStream(imgFile.getPath());
								fout.write(ImgBite);
								fout.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

					}
				}

				//聯絡人的別名存入姓名欄位
				if (nickname != null && nickname.length() > 0) {
					// The nickname goes into slot 8 of the first name entry, or into a new name
					// entry when the contact had no structured name.
					if (card.mNormalizedFields.get(0).size() > 0) {
						card.mNormalizedFields.get(0).get(0).mData[8] = nickname;
					} else {
						CardFieldModel fieldModeName = new CardFieldModel();
						fieldModeName.mSource = 0;
						fieldModeName.mType = 1;
						fieldModeName.mData[8] = nickname;
						card.mNormalizedFields.get(0).add(fieldModeName);
					}
				}

				card.mDisplayCompany = organization;
				card.mDisplayName = fullName;
				card.mFirstName = firstName;
				card.mLastName = lastName;
				card.mDisplayAddress = address;

				card.mDisplayGPS = String.valueOf(0);
				card.mReserved1 = String.valueOf(0);
				card.mReserved2 = "";

				//將名片存到資料庫
				Card mCard = DBManager.mCard;
				// The card is stored before its sync entry and mapping row are written, and before
				// any merge reads it back by ID.
				mCard.insertCompletedCard(getActivity(), card, true, true, false);

				//塞入Sync
				SyncEntry entry = new SyncEntry();
				// One sync entry is written per new card, with action 2 marking an add; the status
				// fields start at 1 and 0.
				entry.mLocalID = card.mID;
				entry.mDisplayModifiedTime = card.mModifiedTime;
				entry.mSyncModifiedTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
				entry.mStatus = 1;
				//新增資料
				entry.mAction = 2;
				entry.mServerStatus = 0;
				Sync mSync = DBManager.mSync;
				mSync.insertSyncContact(entry);


				//插入mapping
				if (cardID.equals("")) {
					// A mapping row is added only for a card not matched to an earlier import, and
					// only when none exists yet for this card ID and account.
					if (mMapping.queryRawId(card.mID, googleAccount, mActivity)[0].equals("")) {
						mMapping.insertMappingTable(card.mID, idRaw, sSyncID, googleAccount, mActivity);
					}
				}

				if (!cardID.equals("")) {
					// The earlier card is listed first, so doMergeCards keeps it, folds the new
					// card into it and then deletes the new card.
					ArrayList<String> newMergeCardIDList = new ArrayList<String>();
					newMergeCardIDList.add(cardID);
					newMergeCardIDList.add(card.mID);
					doMergeCards(newMergeCardIDList);
					newMergeCardIDList.clear();
				}

				cursor.close();
				return true;
			}
		}
		return false;
	}

	private void doMergeCards(ArrayList<String> idList) {
		// Loads each listed ID that still exists as a completed card. The first card loaded is
		// kept, and the rest are folded into it and then deleted. Nothing happens unless at least
		// two cards load.
		ArrayList<CardModel> cardList = new ArrayList<CardModel>();
		for (String cardID : idList) {
			Card mCard = DBManager.mCard;
			if (mCard.queryCardExist(cardID, Global.DEFAULT_UUID.ALL)) {
				CardModel cardModel = mCard.queryCompletedCard(getContext(), cardID);
				if (cardModel != null) {
					cardList.add(cardModel);
				}
			}
		}

		//接下來再merge名片
		if (cardList.size() > 1) {
			CardModel currentModel = cardList.get(0);

			// Records which images the kept card has. The flags are checked once and set when an
			// image is moved over, so only the first source card that has a missing kind supplies
			// it.
			boolean isOriginalFrontImageExist = FileUtil.isFileExists(ImageManager.getCardImagePath(currentModel.mID, true));
			boolean isOriginalRearImageExist = FileUtil.isFileExists(ImageManager.getCardImagePath(currentModel.mID, false));
			boolean isOriginalProfileImageExist = FileUtil.isFileExists(ImageManager.getProfileImagePath(currentModel.mID));

			String tempGroupKey = "";
			// Group GUIDs are joined with '|' so that membership can be tested with contains on
			// one string.
			for (CategoryModel groupModel : currentModel.mGroups) {
				tempGroupKey += groupModel.mGUID + "|";
			}

			//合併名片
			for (int i = 1; i < cardList.size(); i++) {
				CardModel sourceModel = cardList.get(i);
				if (sourceModel == null) continue;
				for (CategoryModel groupModel : sourceModel.mGroups) {
					String checkGroupKey = groupModel.mGUID + "|";
					if (tempGroupKey.contains(checkGroupKey)) continue;
					currentModel.mGroups.add(groupModel);
					tempGroupKey += checkGroupKey + "|";
				}

				//姓名
				currentModel.mNormalizedFields.get(0).addAll(sourceModel.mNormalizedFields.get(0));
				//電話
				currentModel.mNormalizedFields.get(1).addAll(sourceModel.mNormalizedFields.get(1));
				//電子郵件
				currentModel.mNormalizedFields.get(2).addAll(sourceModel.mNormalizedFields.get(2));
				//公司
				currentModel.mNormalizedFields.get(3).addAll(sourceModel.mNormalizedFields.get(3));
				//地址
				currentModel.mNormalizedFields.get(4).addAll(sourceModel.mNormalizedFields.get(4));
				//網頁
				currentModel.mNormalizedFields.get(5).addAll(sourceModel.mNormalizedFields.get(5));
				//社群
				currentModel.mNormalizedFields.get(6).addAll(sourceModel.mNormalizedFields.get(6));
				//事件
				currentModel.mNormalizedFields.get(9).addAll(sourceModel.mNormalizedFields.get(9));
				//別名
				currentModel.mNormalizedFields.get(10).addAll(sourceModel.mNormalizedFields.get(10));
				//編號
				currentModel.mNormalizedFields.get(11).addAll(sourceModel.mNormalizedFields.get(11));
				//note
				currentModel.mNormalizedFields.get(12).addAll(sourceModel.mNormalizedFields.get(12));
				//自訂欄位
				currentModel.mNormalizedFields.get(13).addAll(sourceModel.mNormalizedFields.get(13));
				//生日
				currentModel.mNormalizedFields.get(8).addAll(sourceModel.mNormalizedFields.get(8));
				//原本沒有資料時才合併
				if (currentModel.mNormalizedFields.get(15).size() == 0) {
					// Sections 15 and 14 come from a source only while the kept card has none. The
					// sections above are appended whole and are filtered and capped after the
					// loop.
					currentModel.mNormalizedFields.get(15).addAll(sourceModel.mNormalizedFields.get(15));
				}
				if (currentModel.mNormalizedFields.get(14).size() == 0) {
					currentModel.mNormalizedFields.get(14).addAll(sourceModel.mNormalizedFields.get(14));
				}

				Card mCard = DBManager.mCard;
				// The source card and its sync entry are removed from the database before its
				// image files are handled.
				mCard.deleteCompletedCard(sourceModel.mID);
				Sync mSync = DBManager.mSync;
				mSync.deleteSyncContact(sourceModel.mID);

				//不管如何三種圖片都留一種過來
				if (isOriginalFrontImageExist && isOriginalRearImageExist && isOriginalProfileImageExist) {
					// When the kept card already has front, rear and profile images, all of the
					// source's images are deleted. Otherwise each kind is handled on its own: the
					// source's copy is deleted if the kept card has one, or else renamed to the
					// kept card's ID and marked present.
					ImageManager.deleteCardAllImage(sourceModel.mID);
				} else {
					if (isOriginalFrontImageExist) {
						FileUtil.deleteFile(ImageManager.getCardImagePath(sourceModel.mID, true));
						FileUtil.deleteFile(ImageManager.getCardBitmapPath(sourceModel.mID, true));
					} else {
						//原本拿來合併的沒有檔案就要重新命名原本的撿到目前edit的名片
						if (FileUtil.isFileExists(ImageManager.getCardImagePath(sourceModel.mID, true))) {
							FileUtil.renameFile(ImageManager.getCardImagePath(sourceModel.mID, true), ImageManager.getCardImagePath(currentModel.mID, true));
							FileUtil.renameFile(ImageManager.getCardBitmapPath(sourceModel.mID, true), ImageManager.getCardBitmapPath(currentModel.mID, true));
							isOriginalFrontImageExist = true;
						}
					}

					if (isOriginalRearImageExist) {
						FileUtil.deleteFile(ImageManager.getCardImagePath(sourceModel.mID, false));
						FileUtil.deleteFile(ImageManager.getCardBitmapPath(sourceModel.mID, false));
					} else {
						//原本拿來合併的沒有檔案就要重新命名原本的撿到目前edit的名片
						if (FileUtil.isFileExists(ImageManager.getCardImagePath(sourceModel.mID, false))) {
							FileUtil.renameFile(ImageManager.getCardImagePath(sourceModel.mID, false), ImageManager.getCardImagePath(currentModel.mID, false));
							FileUtil.renameFile(ImageManager.getCardBitmapPath(sourceModel.mID, false), ImageManager.getCardBitmapPath(currentModel.mID, false));
							isOriginalRearImageExist = true;
						}
					}

					if (isOriginalProfileImageExist) {
						ImageManager.deleteProfileImage(sourceModel.mID);
					} else {
						//原本拿來合併的沒有檔案就要重新命名原本的撿到目前edit的名片
						if (FileUtil.isFileExists(ImageManager.getProfileImagePath(sourceModel.mID))) {
							FileUtil.renameFile(ImageManager.getProfileImagePath(sourceModel.mID), ImageManager.getProfileImagePath(currentModel.mID));
							isOriginalProfileImageExist = true;
						}
					}
					// On this path the source's thumbnail is removed as well.
					ImageManager.deleteThumbnail(sourceModel.mID);
				}
			}//for end...

			//移除未分類類別
			if (currentModel.mGroups.size() > 1) {
				// UNFILED is dropped only if the card has some group other than UNFILED, FAVORITES
				// and UNVERIFIED. [UNFILED, FAVORITES] counts 2 of 2 and is kept; [UNFILED, X]
				// counts 1 of 2, so UNFILED is removed.
				boolean isUnFiledExist = false;
				int checkGroupCount = 0;
				for (CategoryModel groupModel : currentModel.mGroups) {
					if (groupModel.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNFILED) == 0) {
						isUnFiledExist = true;
						checkGroupCount++;
						continue;
					}
					if (groupModel.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.FAVORITES) == 0 || groupModel.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNVERIFIED) == 0) {
						checkGroupCount++;
					}
				}

				if (isUnFiledExist == true && checkGroupCount != currentModel.mGroups.size()) {
					for (CategoryModel groupModel : currentModel.mGroups) {
						if (groupModel.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNFILED) == 0) {
							// break is needed here: iterating on over the list after removing from
							// it would throw ConcurrentModificationException.
							currentModel.mGroups.remove(groupModel);
							break;
						}
					}
				}
			}

			//合併完後每個folder只保留限定筆數的Fields，
			//其他多餘的部份要新增到Note。然後要把多餘的部份資料清掉。
			CardModelManager.filterEmptyOrDuplicateFields(currentModel.mNormalizedFields);
			// After empty and duplicate fields are filtered out, each section is cut to a cap:
			// names 4, phones 16, emails 6, companies 6, addresses 6, websites 6, social 10,
			// birthday 1, events 4, nickname 1, ID 1, free text 100, note 1. Entries past a cap
			// are written to note as labelled lines and then removed. With 8 emails, indexes 0 to
			// 5 stay and 6 and 7 move to the note.
			String note = "";
			//1.處理 Name folder(4)
			if (currentModel.mNormalizedFields.get(0).size() > 4) {
				//超過4筆要處理
				for (int i = 4; i < currentModel.mNormalizedFields.get(0).size(); i++) {
					// The middle name (slot 2) and the nickname (slot 8) are not carried into the
					// note.
					CardFieldModel field = currentModel.mNormalizedFields.get(0).get(i);
					String temp = "";
					if (field.mData[0] != null && field.mData[0].length() > 0) {
						temp += getString(R.string.Com_FieldData_PrefixName) + ":" + field.mData[0] + "\n";
					}
					if (field.mData[1] != null && field.mData[1].length() > 0) {
						temp += getString(R.string.Com_FieldData_FirstName) + ":" + field.mData[1] + "\n";
					}
					if (field.mData[3] != null && field.mData[3].length() > 0) {
						temp += getString(R.string.Com_FieldData_LastName) + ":" + field.mData[3] + "\n";
					}
					if (field.mData[5] != null && field.mData[5].length() > 0) {
						temp += getString(R.string.Com_FieldData_FirstPhoneticName) + ":" + field.mData[5] + "\n";
					}
					if (field.mData[7] != null && field.mData[7].length() > 0) {
						temp += getString(R.string.Com_FieldData_LastPhoneticName) + ":" + field.mData[7] + "\n";
					}
					if (field.mData[4] != null && field.mData[4].length() > 0) {
						temp += getString(R.string.Com_FieldData_SuffixName) + ":" + field.mData[4] + "\n";
					}
					note += temp;
				}
				//刪除第四筆之後的欄位內容
				for (int i = currentModel.mNormalizedFields.get(0).size(); i > 4; i--) {
					// Removing from the end keeps the earlier indexes stable: size 6 with cap 4
					// removes index 5, then index 4.
					currentModel.mNormalizedFields.get(0).remove(i - 1);
				}
			}

			//2.處理 Phone folder(16)
			if (currentModel.mNormalizedFields.get(1).size() > 16) {
				//超過筆數要處理
				for (int i = 16; i < currentModel.mNormalizedFields.get(1).size(); i++) {
					CardFieldModel field = currentModel.mNormalizedFields.get(1).get(i);
					String temp = "";
					if (field.mValue != null && field.mValue.length() > 0) {
						// Each phone subtype selects a label, and any subtype not listed is
						// labelled Other.
						switch (field.mSubtype) {
							case 611:
								temp += getString(R.string.Com_FieldSubType_GoogleVoice) + ":" + field.mValue + "\n";
								break;
							case 605:
								temp += getString(R.string.Com_FieldSubType_IPhone) + ":" + field.mValue + "\n";
								break;
							case 604:
								temp += getString(R.string.Com_FieldSubType_Main) + ":" + field.mValue + "\n";
								break;
							case 603:
								temp += getString(R.string.Com_FieldSubType_Mobile) + ":" + field.mValue + "\n";
								break;
							case 601:
								temp += getString(R.string.Com_FieldSubType_Work) + ":" + field.mValue + "\n";
								break;
							case 602:
								temp += getString(R.string.Com_FieldSubType_Home) + ":" + field.mValue + "\n";
								break;
							case 607:
								temp += getString(R.string.Com_FieldSubType_WorkFax) + ":" + field.mValue + "\n";
								break;
							case 608:
								temp += getString(R.string.Com_FieldSubType_HomeFax) + ":" + field.mValue + "\n";
								break;
							case 606:
								temp += getString(R.string.Com_FieldSubType_Pager) + ":" + field.mValue + "\n";
								break;
							default:
								temp += getString(R.string.Com_FieldSubType_Other) + ":" + field.mValue + "\n";
								break;
						}
						note += temp;
					}
				}
				//刪除超過筆數的欄位內容
				for (int i = currentModel.mNormalizedFields.get(1).size(); i > 16; i--) {
					currentModel.mNormalizedFields.get(1).remove(i - 1);
				}
			}
			//3.處理 email folder(6)
			if (currentModel.mNormalizedFields.get(2).size() > 6) {
				//超過筆數要處理
				for (int i = 6; i < currentModel.mNormalizedFields.get(2).size(); i++) {
					CardFieldModel field = currentModel.mNormalizedFields.get(2).get(i);
					String temp = "";
					if (field.mValue != null && field.mValue.length() > 0) {
						switch (field.mSubtype) {
							case 701:
								temp += getString(R.string.Com_FieldSubType_Work) + ":" + field.mValue + "\n";
								break;
							case 702:
								temp += getString(R.string.Com_FieldSubType_Home) + ":" + field.mValue + "\n";
								break;
							default:
								temp += getString(R.string.Com_FieldSubType_Other) + ":" + field.mValue + "\n";
								break;
						}
						note += temp;
					}
				}
				//刪除超過筆數的欄位內容
				for (int i = currentModel.mNormalizedFields.get(2).size(); i > 6; i--) {
					currentModel.mNormalizedFields.get(2).remove(i - 1);
				}
			}
			//4.處理 company folder(6)
			if (currentModel.mNormalizedFields.get(3).size() > 6) {
				//超過筆數要處理
				for (int i = 6; i < currentModel.mNormalizedFields.get(3).size(); i++) {
					CardFieldModel field = currentModel.mNormalizedFields.get(3).get(i);
					String temp = "";
					if (field.mData[1] != null && field.mData[1].length() > 0) {
						temp += getString(R.string.Com_FieldData_CompanyName) + ":" + field.mData[1] + "\n";
					}
					if (field.mData[2] != null && field.mData[2].length() > 0) {
						temp += getString(R.string.Com_FieldData_CompanyPhoneticName) + ":" + field.mData[2] + "\n";
					}
					if (field.mData[4] != null && field.mData[4].length() > 0) {
						temp += getString(R.string.Com_FieldData_Department) + ":" + field.mData[4] + "\n";
					}
					if (field.mData[6] != null && field.mData[6].length() > 0) {
						temp += getString(R.string.Com_FieldData_JobTitle) + ":" + field.mData[6] + "\n";
					}
					note += temp;
				}
				//刪除超過筆數的欄位內容
				for (int i = currentModel.mNormalizedFields.get(3).size(); i > 6; i--) {
					currentModel.mNormalizedFields.get(3).remove(i - 1);
				}
			}
			//5.處理 address folder(6)
			if (currentModel.mNormalizedFields.get(4).size() > 6) {
				//超過筆數要處理
				for (int i = 6; i < currentModel.mNormalizedFields.get(4).size(); i++) {
					CardFieldModel field = currentModel.mNormalizedFields.get(4).get(i);
					String temp = "";
					// Addresses are written to the note even when empty, unlike the value
					// sections, which skip empty entries.
					String address2 = CardModelManager.getCombinedFullAddress(field.mData);
					switch (field.mSubtype) {
						case 301:
							temp += getString(R.string.Com_FieldSubType_Work) + ":" + address2 + "\n";
							break;
						case 302:
							temp += getString(R.string.Com_FieldSubType_Home) + ":" + address2 + "\n";
							break;
						default:
							temp += getString(R.string.Com_FieldSubType_Other) + ":" + address2 + "\n";
							break;
					}
					note += temp;
				}
				//刪除超過筆數的欄位內容
				for (int i = currentModel.mNormalizedFields.get(4).size(); i > 6; i--) {
					currentModel.mNormalizedFields.get(4).remove(i - 1);
				}
			}
			//6.處理 website folder(6)
			if (currentModel.mNormalizedFields.get(5).size() > 6) {
				//超過筆數要處理
				for (int i = 6; i < currentModel.mNormalizedFields.get(5).size(); i++) {
					CardFieldModel field = currentModel.mNormalizedFields.get(5).get(i);
					String temp = "";
					if (field.mValue != null && field.mValue.length() > 0) {
						switch (field.mSubtype) {
							case 801:
								temp += getString(R.string.Com_FieldSubType_Homepage) + ":" + field.mValue + "\n";
								break;
							case 802:
								temp += getString(R.string.Com_FieldSubType_Work) + ":" + field.mValue + "\n";
								break;
							case 803:
								temp += getString(R.string.Com_FieldSubType_Home) + ":" + field.mValue + "\n";
								break;
							case 809:
								temp += getString(R.string.Com_FieldSubType_Blog) + ":" + field.mValue + "\n";
								break;
							case 810:
								temp += getString(R.string.Com_FieldSubType_Profile) + ":" + field.mValue + "\n";
								break;
							default:
								temp += getString(R.string.Com_FieldSubType_Other) + ":" + field.mValue + "\n";
								break;
						}
						note += temp;
					}
				}
				//刪除超過筆數的欄位內容
				for (int i = currentModel.mNormalizedFields.get(5).size(); i > 6; i--) {
					currentModel.mNormalizedFields.get(5).remove(i - 1);
				}
			}
			//7.處理 social folder(10)
			if (currentModel.mNormalizedFields.get(6).size() > 10) {
				//超過筆數要處理
				for (int i = 10; i < currentModel.mNormalizedFields.get(6).size(); i++) {
					CardFieldModel field = currentModel.mNormalizedFields.get(6).get(i);
					String temp = "";
					if (field.mValue != null && field.mValue.length() > 0) {
						switch (field.mSubtype) {
							case 908:
								temp += getString(R.string.Com_FieldSubType_AIM) + ":" + field.mValue + "\n";
								break;
							case 902:
								temp += getString(R.string.Com_FieldSubType_MSN) + ":" + field.mValue + "\n";
								break;
							case 903:
								temp += getString(R.string.Com_FieldSubType_Yahoo) + ":" + field.mValue + "\n";
								break;
							case 901:
								temp += getString(R.string.Com_FieldSubType_Skype) + ":" + field.mValue + "\n";
								break;
							case 905:
								temp += getString(R.string.Com_FieldSubType_QQ) + ":" + field.mValue + "\n";
								break;
							case 907:
								temp += getString(R.string.Com_FieldSubType_GoogleTalk) + ":" + field.mValue + "\n";
								break;
							case 904:
								temp += getString(R.string.Com_FieldSubType_ICQ) + ":" + field.mValue + "\n";
								break;
							case 906:
								temp += getString(R.string.Com_FieldSubType_Jabber) + ":" + field.mValue + "\n";
								break;
							default:
								temp += getString(R.string.Com_FieldSubType_Other) + ":" + field.mValue + "\n";
								break;
						}
						note += temp;
					}
				}
				//刪除超過筆數的欄位內容
				for (int i = currentModel.mNormalizedFields.get(6).size(); i > 10; i--) {
					currentModel.mNormalizedFields.get(6).remove(i - 1);
				}
			}
			//8.birthday folder(1)
			if (currentModel.mNormalizedFields.get(8).size() > 1) {
				//超過筆數要處理
				for (int i = 1; i < currentModel.mNormalizedFields.get(8).size(); i++) {
					CardFieldModel field = currentModel.mNormalizedFields.get(8).get(i);
					String temp = "";
					if (field.mValue != null && field.mValue.length() > 0) {
						// Dates go through convertViewerDateToString before being written to the
						// note.
						temp += getString(R.string.Com_FieldSubType_Birthday) + ":" + DateTimeUtil.convertViewerDateToString(field.mValue) + "\n";
						note += temp;
					}
				}
				//刪除超過筆數的欄位內容
				for (int i = currentModel.mNormalizedFields.get(8).size(); i > 1; i--) {
					currentModel.mNormalizedFields.get(8).remove(i - 1);
				}
			}
			//9.event folder(4)
			if (currentModel.mNormalizedFields.get(9).size() > 4) {
				//超過筆數要處理
				for (int i = 4; i < currentModel.mNormalizedFields.get(9).size(); i++) {
					CardFieldModel field = currentModel.mNormalizedFields.get(9).get(i);
					String temp = "";
					if (field.mValue != null && field.mValue.length() > 0) {
						switch (field.mSubtype) {
							case 1002:
								temp += getString(R.string.Com_FieldSubType_Anniversary) + ":" + DateTimeUtil.convertViewerDateToString(field.mValue) + "\n";
								break;
							default:
								temp += getString(R.string.Com_FieldSubType_Other) + ":" + DateTimeUtil.convertViewerDateToString(field.mValue) + "\n";
								break;
						}
						note += temp;
					}
				}
				//刪除超過筆數的欄位內容
				for (int i = currentModel.mNormalizedFields.get(9).size(); i > 4; i--) {
					currentModel.mNormalizedFields.get(9).remove(i - 1);
				}
			}
			//10.nickname(1)
			if (currentModel.mNormalizedFields.get(10).size() > 1) {
				//超過筆數要處理
				for (int i = 1; i < currentModel.mNormalizedFields.get(10).size(); i++) {
					CardFieldModel field = currentModel.mNormalizedFields.get(10).get(i);
					String temp = "";
					if (field.mValue != null && field.mValue.length() > 0) {
						temp += getString(R.string.Com_FieldType_Nickname) + ":" + field.mValue + "\n";
						note += temp;
					}
				}
				//刪除超過筆數的欄位內容
				for (int i = currentModel.mNormalizedFields.get(10).size(); i > 1; i--) {
					currentModel.mNormalizedFields.get(10).remove(i - 1);
				}
			}
			//11.ID(1)
			if (currentModel.mNormalizedFields.get(11).size() > 1) {
				//超過筆數要處理
				for (int i = 1; i < currentModel.mNormalizedFields.get(11).size(); i++) {
					CardFieldModel field = currentModel.mNormalizedFields.get(11).get(i);
					String temp = "";
					if (field.mValue != null && field.mValue.length() > 0) {
						temp += getString(R.string.Com_FieldType_CompanyRegistrationNumber) + ":" + field.mValue + "\n";
						note += temp;
					}
				}
				//刪除超過筆數的欄位內容
				for (int i = currentModel.mNormalizedFields.get(11).size(); i > 1; i--) {
					currentModel.mNormalizedFields.get(11).remove(i - 1);
				}
			}

			//12.freetext(100)
			if (currentModel.mNormalizedFields.get(13).size() > 100) {
				//超過筆數要處理
				for (int i = 100; i < currentModel.mNormalizedFields.get(13).size(); i++) {
					CardFieldModel field = currentModel.mNormalizedFields.get(13).get(i);
					String temp = "";
					if (field.mValue != null && field.mValue.length() > 0) {
						// Free-text entries use their own slot 0 as the label.
						temp += field.mData[0] + ":" + field.mValue + "\n";
						note += temp;
					}
				}
				//刪除超過筆數的欄位內容
				for (int i = currentModel.mNormalizedFields.get(13).size(); i > 100; i--) {
					currentModel.mNormalizedFields.get(13).remove(i - 1);
				}
			}
			//13.note(1)
			if (currentModel.mNormalizedFields.get(12).size() > 1) {
				//超過筆數要處理
				for (int i = 1; i < currentModel.mNormalizedFields.get(12).size(); i++) {
					// Notes are handled last, after every other section has added its overflow.
					// Notes beyond the first are moved into the overflow text, which is then put
					// in front of the one note that remains.
					CardFieldModel field = currentModel.mNormalizedFields.get(12).get(i);
					String temp = "";
					if (field.mValue != null && field.mValue.length() > 0) {
						temp += getString(R.string.Com_FieldType_Note) + ":" + field.mValue + "\n";
						note += temp;
					}
				}
				//刪除超過筆數的欄位內容
				for (int i = currentModel.mNormalizedFields.get(12).size(); i > 1; i--) {
					currentModel.mNormalizedFields.get(12).remove(i - 1);
				}
			}

			//將多餘的內容塞到note欄位裡
			if (note != null && note.length() > 0) {
				// The merge header holds the formatted note date, followed by the overflow text;
				// when a note exists, a blank line and that note's text come after.
				String mergeLog = DateTimeUtil.getNoteDate();
				mergeLog = String.format(getString(R.string.Tip_find_duplicate_merge_title), mergeLog) + "\n";
				mergeLog += note;
				if (currentModel.mNormalizedFields.get(12).size() > 0) {//如果原本便有note這裡的值不會是0
					CardFieldModel field = currentModel.mNormalizedFields.get(12).get(0);
					field.mValue = mergeLog + "\n" + field.mValue;
				} else {
					CardFieldModel field = new CardFieldModel();
					field.mCardID = currentModel.mID;
					// A new note field needs its own ID, so it takes one past the current maximum
					// from Card.
					field.mID = Card.getMaxFieldID() + 1;
					field.mSource = 0;
					field.mType = 11;
					field.mOrder = 0;
					field.mIsMain = true;
					field.mValue = mergeLog;
					currentModel.mNormalizedFields.get(12).add(field);
				}
			}

			//初步完成，最後更新姓名/公司/地址，然後更新名片
			if (currentModel.mNormalizedFields.get(0).size() > 0) {
				currentModel.mFirstName = currentModel.mNormalizedFields.get(0).get(0).mData[1];
				currentModel.mLastName = currentModel.mNormalizedFields.get(0).get(0).mData[3];
				currentModel.mDisplayName = CardModelManager.getCombinedFullName(getContext(), currentModel.mFirstName, currentModel.mNormalizedFields.get(0).get(0).mData[2], currentModel.mLastName);

				if (currentModel.mFirstName != null && currentModel.mFirstName.length() > 0) {
					CardFieldModel field = currentModel.mNormalizedFields.get(0).get(0);
					char firstSort;
					if (field.mData[5] != null && field.mData[5].length() > 0) {
						firstSort = field.mData[5].charAt(0);
					} else {
						firstSort = '\uffff';
					}

					currentModel.mFirstNameSectionTitle = CardModelManager.getPhoneticSection(getContext(), currentModel.mFirstName.toCharArray(), firstSort);
				}

				if (currentModel.mLastName != null && currentModel.mLastName.length() > 0) {
					CardFieldModel field = currentModel.mNormalizedFields.get(0).get(0);
					char lastSort;
					if (field.mData[7] != null && field.mData[7].length() > 0) {
						lastSort = field.mData[7].charAt(0);
					} else {
						lastSort = '\uffff';
					}
					currentModel.mLastNameSectionTitle = CardModelManager.getPhoneticSection(getContext(), currentModel.mLastName.toCharArray(), lastSort);
				}
			}

			if (currentModel.mNormalizedFields.get(3).size() > 0) {
				// The section title is built from the company after getTrimCompany, while the
				// display company keeps the untrimmed text.
				currentModel.mDisplayCompany = currentModel.mNormalizedFields.get(3).get(0).mData[1];
				if (currentModel.mDisplayCompany != null && currentModel.mDisplayCompany.length() > 0) {
					CardFieldModel field = currentModel.mNormalizedFields.get(3).get(0);
					char sort;
					if (field.mData[2] != null && field.mData[2].length() > 0) {
						sort = field.mData[2].charAt(0);
					} else {
						sort = '\uffff';
					}
					String tempCompany = CardModelManager.getTrimCompany(currentModel.mDisplayCompany);
					currentModel.mCompanySectionTitle = CardModelManager.getPhoneticSection(getContext(), tempCompany.toCharArray(), sort);
				}
			}

			if (currentModel.mNormalizedFields.get(4).size() > 0) {
				CardFieldModel field = currentModel.mNormalizedFields.get(4).get(0);
				// The first address supplies the display address, and its slot 5 goes to
				// mReserved2. With no addresses, these fields keep their earlier values.
				currentModel.mDisplayAddress = CardModelManager.getMapSearchableAddress(field.mData);
				currentModel.mDisplayGPS = String.valueOf(0);
				currentModel.mReserved1 = String.valueOf(0);
				currentModel.mReserved2 = field.mData[5];
			}

			Card mCard = DBManager.mCard;
			// The kept card and its sync entry are written only after every in-memory change is
			// done.
			mCard.updateCompletedCard(getContext(), currentModel);
			//更新Sync資料
			Sync mSync = DBManager.mSync;
			mSync.updateSyncContact(currentModel.mID, false);

		}//end of 至少兩張名片才作合併

	}


}
