/*
 * A screen for viewing the category tree and adding, renaming, moving or deleting the selected
 * category. Each button first checks the selection locally, then shows the shared progress dialog
 * and starts an asynchronous task that reports back to mActionHandler. On success the handler
 * updates the selection and runs GetCategoryListTask again. When that task finishes,
 * LoadGroupListTask reads the categories from the local database and rebuilds the list adapter.
 * The selection is held in the static fields mCurrentCategoryGUID and mCurrentCategory, which are
 * also changed by row clicks and by messages from the adapter.
 */
package com.zenvetia.bcr.worldcard.interfaces.groupeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CategorySelectorActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.interfaces.cardeditor.ClearableEditText;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.task.CreateCategoryTask;
import com.zenvetia.retrofit.task.DeleteCategoryTask;
import com.zenvetia.retrofit.task.GetCategoryListTask;
import com.zenvetia.retrofit.task.MoveCategoryTask;
import com.zenvetia.retrofit.task.RenameCategoryTask;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;

import java.util.ArrayList;

public class GroupEditorFragment extends Fragment {
	/**
	 * Host activity, set in onAttach and used by every dialog, toast, database query and task. It
	 * is null until the fragment is attached.
	 */
	private Activity mActivity;

	private RecyclerView mListViewItemList;
	private GroupEditorAdapter mGroupEditorAdapter;

	/**
	 * Category IDs handed to loadCategoryList when the list is built in LoadGroupListTask.
	 */
	private static final String[] mUnEditableGroupIDs = { Global.DEFAULT_UUID.FAVORITES, Global.DEFAULT_UUID.UNVERIFIED, Global.DEFAULT_UUID.UNFILED };

	/**
	 * One progress dialog shared by every action. Each action creates it if needed and shows it.
	 * It is dismissed when a task fails or when the category list task finishes.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Set only on the first opening of the editor, to show the tip once the list has a real size.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = null;

	/**
	 * Static, so it is shared by every instance and outlives the fragment. LoadGroupListTask
	 * replaces the whole list on each load.
	 */
	public static ArrayList<CategoryNode> mNoteList = new ArrayList<CategoryNode>();
	/**
	 * GUID of the selected row. onCreateView resets it to ALL, and every button reads it to decide
	 * what to act on.
	 */
	public static String mCurrentCategoryGUID = "";
	/**
	 * Node for the selection, taken from the adapter's setCategoryGUID. It can be null before the
	 * first load finishes.
	 */
	public static CategoryNode mCurrentCategory = null;
	public static synchronized GroupEditorFragment newInstance() {
		return new GroupEditorFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	/**
	 * Only sets RESULT_OK and closes the host, the same as the back button. Category changes have
	 * already been applied by the tasks when they finished.
	 */
	public void saveGroup() {
		mActivity.setResult(Activity.RESULT_OK);
		mActivity.finish();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle saveInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_groupeditor, container, false);

		RelativeLayout frameLayout_RenameButton = (RelativeLayout) v.findViewById(R.id.frameLayout_RenameButton);
		frameLayout_RenameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looks up the selected category in the local database to read its name and its
				// secretary account GUID.
				CategoryModel categoryModel = DBManager.mCategory.queryCategory(mActivity, mCurrentCategoryGUID);

				String uuid = Global.DEFAULT_UUID.ALL;
				String uuid2 = Global.DEFAULT_UUID.UNFILED;

				// Rename is refused for ALL, for UNFILED and for any category whose secretary
				// account GUID is non-empty.
				if (mCurrentCategoryGUID.compareTo(uuid) == 0 || mCurrentCategoryGUID.compareTo(uuid2) == 0
						|| (categoryModel.mSecretaryAccountGUID != null && categoryModel.mSecretaryAccountGUID.length() > 0)) {
					Toast.makeText(mActivity, R.string.Tip_category_default_node, Toast.LENGTH_LONG).show();

					return;
				}

				// The field is prefilled with the current name when the category is found,
				// otherwise it starts empty. The cursor is placed after the last character.
				String prefillNoteText = "";

				if (categoryModel != null)
					prefillNoteText = categoryModel.mName;

				final ClearableEditText editText = new ClearableEditText(mActivity);
				editText.setText(prefillNoteText);
				editText.setInputType(InputType.TYPE_CLASS_TEXT);
				editText.setSelection(prefillNoteText.length());
				editText.setSingleLine(true);
				// The length filter stops typing past 40 characters. The check on the trimmed name
				// below still reports a name that is too long.
				editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });

				// The empty button listeners only make the buttons exist. The positive button's
				// click is replaced after show(), so an invalid name leaves the dialog open
				// instead of closing it.
				final AlertDialog d = new AlertDialog.Builder(mActivity)
						.setCancelable(false)
						.setMessage(R.string.Com_category_rename)
						.setView(editText)
						.setPositiveButton(R.string.Com_Button_OK,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								})
						.setNegativeButton(R.string.Com_Button_Cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								}).show();
				
				// getButton only returns the button after show(), so this replacement has to come
				// after the builder call.
				d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String newName = editText.getText().toString().trim();

						// Rejected names show a toast and keep the dialog open so the user can
						// edit the text.
						if (StringUtil.isValid(newName)) {
							if (newName.length() <= 40) {
								if (mProgressDialog == null)
									mProgressDialog = new ProgressDialog(mActivity);

								mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								mProgressDialog.setCancelable(false);
								mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
								// The spinner stays up until mActionHandler receives the rename
								// result and the list reload that follows it.
								mProgressDialog.show();

								//Modify category item
								new RenameCategoryTask(mActivity,
										mActionHandler,
										mCurrentCategoryGUID,
										newName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								// The dialog is closed only when the task has actually started.
								d.dismiss();
							} else {
								// The length limit 40 is put into the localized message through
								// String.format.
								Toast.makeText(mActivity, String.format(
										GroupEditorFragment.this.getString(R.string.Tip_InvalidCategoryNameLength),
										40), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(mActivity, R.string.Tip_InvalidCategoryName, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});

		RelativeLayout frameLayout_ChangePathButton = (RelativeLayout) v.findViewById(R.id.frameLayout_ChangePathButton);
		frameLayout_ChangePathButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CategoryModel categoryModel = DBManager.mCategory.queryCategory(mActivity, mCurrentCategoryGUID);
				// Despite its name, this flag ends up true for ALL and UNFILED as well as for
				// secretary categories. Any of those blocks the move.
				boolean isSecretaryCategory = false;
				if (categoryModel != null && categoryModel.mSecretaryAccountGUID != null && categoryModel.mSecretaryAccountGUID.length() > 0)
					isSecretaryCategory = true;

				String uuid = Global.DEFAULT_UUID.ALL;
				String uuid2 = Global.DEFAULT_UUID.UNFILED;

				if (mCurrentCategoryGUID.compareTo(uuid) == 0 || mCurrentCategoryGUID.compareTo(uuid2) == 0
						|| (categoryModel.mSecretaryAccountGUID != null && categoryModel.mSecretaryAccountGUID.length() > 0)) {
					isSecretaryCategory = true;
				}

				if (isSecretaryCategory) {
					Toast.makeText(mActivity, R.string.Tip_category_default_node, Toast.LENGTH_LONG).show();
				} else {
					// Opens the category picker with the current GUID and mode 1. The chosen
					// target comes back in onActivityResult, which starts the move.
					Intent intent = new Intent(mActivity, CategorySelectorActivity.class);
					intent.putExtra("INTENT_CATEGORY_GUID", mCurrentCategoryGUID);
					intent.putExtra("SELECT_CATEGORY_MODE", 1);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, CategorySelectorActivity.REQUEST_CODE_SELECTOR);
				}
			}
		});

		final RelativeLayout frameLayout_DeleteButton = (RelativeLayout) v.findViewById(R.id.frameLayout_DeleteButton);
		frameLayout_DeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String uuid = Global.DEFAULT_UUID.ALL;
				String uuid2 = Global.DEFAULT_UUID.UNFILED;

				boolean isSecretaryCategory = false;

				// Here the flag covers only ALL and UNFILED. The delete path does not check the
				// secretary account GUID.
				if (mCurrentCategoryGUID.compareTo(uuid) == 0 || mCurrentCategoryGUID.compareTo(uuid2) == 0)
					isSecretaryCategory = true;

				// The checks run in this order: a category with children is refused first, then a
				// category that has cards, then a default node. Only a leaf with no cards reaches
				// the confirmation dialog.
				if (null != mCurrentCategory 
						&& mCurrentCategory.mChildren != null && mCurrentCategory.mChildren.size() > 0)
				{
					Toast.makeText(mActivity, R.string.Tip_category_not_leaf, Toast.LENGTH_LONG).show();
				}
				else if ((null != mCurrentCategory) && (DBManager.mCard.queryCardExistOnCategory(mCurrentCategory.mGUID))) {
					Toast.makeText(mActivity, R.string.Tip_category_has_card, Toast.LENGTH_LONG).show();
				} else if (isSecretaryCategory) {
					Toast.makeText(mActivity, R.string.Tip_category_default_node, Toast.LENGTH_LONG).show();
				} else {
					final AlertDialog d = new AlertDialog.Builder(mActivity)
							.setCancelable(false)
							.setMessage(R.string.Data_AskDeleteGroup)
							.setPositiveButton(R.string.Com_Button_OK,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									})
							.setNegativeButton(R.string.Com_Button_Cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									}).show();

					// As in rename, the positive button is replaced after show(). The dialog
					// closes whether or not a task starts.
					d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (null != mCurrentCategory) {
								// Without a valid GUID the dialog just closes: no spinner is shown
								// and no task starts.
								if (StringUtil.isValid(mCurrentCategory.getGUID())) {
									if (mProgressDialog == null)
										mProgressDialog = new ProgressDialog(mActivity);

									mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									mProgressDialog.setCancelable(false);
									mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
									mProgressDialog.show();

									// The whole node is passed, not just its GUID. The result
									// arrives in the DeleteCategoryTask branch of mActionHandler.
									new DeleteCategoryTask(mActivity, mActionHandler, mCurrentCategory).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}

							d.dismiss();
						}
					});
				}
			}
		});

		// Back closes the editor with RESULT_OK, the same as saveGroup.
		FrameLayout frameLayout_BackButton = (FrameLayout) v.findViewById(R.id.frameLayout_BackButton);
		frameLayout_BackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
			}
		});

		FrameLayout frameLayout_AddButton = (FrameLayout) v.findViewById(R.id.frameLayout_AddButton);
		frameLayout_AddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CategoryModel categoryModel = DBManager.mCategory.queryCategory(mActivity, mCurrentCategoryGUID);
				boolean isSecretaryCategory = false;
				if (categoryModel != null && categoryModel.mSecretaryAccountGUID != null && categoryModel.mSecretaryAccountGUID.length() > 0)
					isSecretaryCategory = true;

				String uuid2 = Global.DEFAULT_UUID.UNFILED;
				// Adding is blocked under UNFILED and under secretary categories. ALL is allowed,
				// and becomes the parent of the new category.
				if (mCurrentCategoryGUID.compareTo(uuid2) == 0 || isSecretaryCategory
						|| (categoryModel != null && categoryModel.mSecretaryAccountGUID != null && categoryModel.mSecretaryAccountGUID.length() > 0)) {
					isSecretaryCategory = true;
				}

				if (isSecretaryCategory) {
					Toast.makeText(mActivity, R.string.Tip_category_default_node, Toast.LENGTH_LONG).show();
				} else {
					// Check hierarchy of current category
					int nLevel = 0;

					String uuid = Global.DEFAULT_UUID.ALL;

					// ALL is treated as level 0 without a database query. Any other category gets
					// its depth from queryCategoryHierarchyByGuid.
					if (mCurrentCategoryGUID.compareTo(uuid) != 0)
						nLevel = DBManager.mCategory.queryCategoryHierarchyByGuid(mActivity,
								mCurrentCategoryGUID,
								VersionManager.isEastLanguage(mActivity));

					// With a limit of L, a category at level L or deeper cannot get a child. For
					// example, if L is 3, a category at level 3 is refused while one at level 2 is
					// accepted.
					if (nLevel >= GroupDefs.LIMIT_HIERARCHY_OF_CATEGORY) {
						Toast.makeText(mActivity, R.string.Tip_category_hierarchy_invalid, Toast.LENGTH_LONG).show();
					} else {
						// A plain EditText that starts empty, unlike the clearable, prefilled
						// field used for rename.
						final EditText editText = new EditText(mActivity);
						editText.setText("");
						editText.setSingleLine(true);
						editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40) });

						final AlertDialog d = new AlertDialog.Builder(mActivity)
								.setCancelable(false)
								.setMessage(R.string.Data_AddNewGroup)
								.setView(editText)
								.setPositiveButton(R.string.Com_Button_OK,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										})
								.setNegativeButton(R.string.Com_Button_Cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										}).show();

						d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								String newName = editText.getText().toString().trim();

								if (StringUtil.isValid(newName)) {
									if (newName.length() <= 40) {
										if (mProgressDialog == null)
											mProgressDialog = new ProgressDialog(mActivity);

										mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
										mProgressDialog.setCancelable(false);
										mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
										mProgressDialog.show();

										// The new category is created for the stored user GUID,
										// under mCurrentCategoryGUID as its parent.
										String userGuid = AppPreferenceManager.getInstance().getUserGUID(mActivity);
										new CreateCategoryTask(mActivity,
												mActionHandler,
												userGuid,
												newName,
												mCurrentCategoryGUID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										d.dismiss();
									} else {
										Toast.makeText(mActivity, String.format(
												GroupEditorFragment.this.getString(R.string.Tip_InvalidCategoryNameLength),
												40), Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(mActivity, R.string.Tip_InvalidCategoryName, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}
			}
		});

		mListViewItemList = (RecyclerView) v.findViewById(R.id.listView_ItemList);
		mListViewItemList.setLayoutManager(new LinearLayoutManager(mActivity));
		
		// The spinner is shown before the first load and stays up until GetCategoryListTask
		// reports back.
		if (mProgressDialog == null)
			mProgressDialog = new ProgressDialog(mActivity);

		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
		mProgressDialog.show();

		// The selection is reset to ALL each time the view is built, replacing any GUID left in
		// the static field. mCurrentCategory is not reset here; it is replaced after the load.
		mCurrentCategoryGUID = Global.DEFAULT_UUID.ALL;
		// Starts the chain GetCategoryListTask, then mActionHandler, then LoadGroupListTask, which
		// fills the list.
		new GetCategoryListTask(mActivity, mActionHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, not the request code. Any RESULT_OK result is treated
		// as a picked move target, and its extras are read from data.
		switch (resultCode) {
			case Activity.RESULT_OK:
				Bundle bundle = data.getExtras();
				String resultTargetCategoryGUID = bundle.getString("SELECT_CATEGORY_GUID");

				if (resultTargetCategoryGUID != null) {
					// Picking ALL is sent as an empty parent GUID.
					if (resultTargetCategoryGUID.compareTo(Global.DEFAULT_UUID.ALL) == 0) {
						resultTargetCategoryGUID = "";
					}

					if (mProgressDialog == null)
						mProgressDialog = new ProgressDialog(mActivity);

					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
					mProgressDialog.show();

					// The category to move is the current selection, and the parent is the chosen
					// target. mActionHandler handles the outcome.
					final String originalParentGUID = resultTargetCategoryGUID;
					final String originalCategoryGUID = mCurrentCategoryGUID;
					String userGuid = AppPreferenceManager.getInstance().getUserGUID(mActivity);
					new MoveCategoryTask(mActivity,
							mActionHandler,
							originalCategoryGUID,
							originalParentGUID,
							userGuid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;
		}
	}

	/**
	 * Fixes the screen to the sensor variant of its current orientation, so it cannot rotate while
	 * the first-run tip is shown.
	 */
	private void lockOrientation() {
		final int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	/**
	 * Called when the tip is clicked, to give orientation control back to the user setting.
	 */
	private void unlockOrientation() {
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	/**
	 * Reads the category tree from the local database off the main thread. It then rebuilds the
	 * adapter and shows the one-time tip on the main thread.
	 */
	private class LoadGroupListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The static list is replaced on the worker thread and is only read after
			// onPostExecute runs.
			mNoteList = DBManager.mCategory.loadCategoryList(mActivity,
					mUnEditableGroupIDs,
					VersionManager.isEastLanguage(mActivity));

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// When nothing is selected, the first node of the new list is used.
			if (null == mCurrentCategory)
				mCurrentCategory = mNoteList.get(0);

			try {
				// The spinner is dismissed only while the fragment is still attached to a live
				// activity. Any exception from dismissing is printed and ignored.
				if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
					mProgressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try{
				// A new adapter is made for every load. setCategoryGUID returns the node for the
				// selected GUID, which becomes mCurrentCategory. expandOrCollapse is then called
				// with that GUID.
				mGroupEditorAdapter = new GroupEditorAdapter(mActivity, mNoteList, 0, mOnClickListener);
				mCurrentCategory = mGroupEditorAdapter.setCategoryGUID(mCurrentCategoryGUID);
				mGroupEditorAdapter.setHandler(mHandler);
				mListViewItemList.setAdapter(mGroupEditorAdapter);
				mGroupEditorAdapter.expandOrCollapse(mCurrentCategoryGUID);
			}catch(Exception ex){
				ex.printStackTrace();
			}

			// The preference is cleared at once, so the tip is only scheduled on the first load
			// that sees the flag set.
			if (AppPreferenceManager.getInstance().getIsFirstOpenCategoryEditor(mActivity)) {
				//Only first time will show tip.
				AppPreferenceManager.getInstance().setIsFirstOpenCategoryEditor(mActivity, false);

				mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Layout can run before the list has a size. The listener waits for a
						// non-zero width and height, then removes itself so the tip is built only
						// once.
						if (mListViewItemList.getHeight() > 0 &&
								mListViewItemList.getWidth() > 0) {
							mListViewItemList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

							lockOrientation();

							// The tips manager sends click_tips through this handler when the tip
							// is clicked. That is the only path that unlocks the orientation.
							TipsManager tipsManager = new TipsManager(new Handler() {
								@Override
								public void handleMessage(Message msg) {
									int id = msg.what;
									if (id == R.id.click_tips) {
										unlockOrientation();
									}
									super.handleMessage(msg);
								}
							});

							// Single-entry arrays: one tip, whose target is the add button.
							String[] title = {
									getString(R.string.Tip_title_categoryeditor_add_category)
							};

							String[] desc = {
									getString(R.string.Tip_content_categoryeditor_add_category)
							};

							int[] targetID = {
									R.id.frameLayout_AddButton
							};

							TipsWindow tipsWindow = new TipsWindow(mActivity);
							tipsWindow.setTitle(title[0]);
							tipsWindow.setDescription(desc[0]);
							tipsWindow.setMainTarget(new ViewTarget(targetID[0], mActivity));
							tipsWindow.setMainTargetVisible(true);
							tipsWindow.setButtonDismiss(true);
							tipsManager.add(tipsWindow);
							tipsManager.play();
						}
					}
				};

				mListViewItemList.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Row click handler given to the adapter. Each row's tag is its CategoryNode. Selecting a row
	 * updates both static selection fields and redraws the list.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			CategoryNode tag = (CategoryNode) view.getTag();
			String rowGUID = "";
			if (tag != null) {
				rowGUID = tag.getGUID();
				mCurrentCategoryGUID = rowGUID;
				mCurrentCategory = mGroupEditorAdapter.setCategoryGUID(mCurrentCategoryGUID);

				mGroupEditorAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Receives selection changes from the adapter as what 0 with the GUID in obj. Unlike a row
	 * click, it does not call notifyDataSetChanged.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (msg.obj != null) {
					String rowGUID = (String) msg.obj;
					mCurrentCategoryGUID = rowGUID;
					mCurrentCategory = mGroupEditorAdapter.setCategoryGUID(mCurrentCategoryGUID);
				}
			}
		}
	};

	/**
	 * Result handler for every task. arg1 0 means success, and obj carries a GUID or, on failure,
	 * a message. After a success the list is reloaded. After a failure it is reloaded only when
	 * arg1 is -2.
	 */
	private Handler mActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case CreateCategoryTask.EXECUTE_TASK_DONE:
					if (msg.arg1 == 0) {
						// Use the returned GUID as the current category
						mCurrentCategoryGUID = (String) msg.obj;
						// The GUID is matched against the old adapter before the reload.
						// LoadGroupListTask sets mCurrentCategory again from the new adapter.
						mCurrentCategory = mGroupEditorAdapter.setCategoryGUID(mCurrentCategoryGUID);

						new GetCategoryListTask(mActivity, mActionHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						try {
							if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
								mProgressDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}

						Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_LONG).show();

						// Failure code -2 also reloads the list; any other code only dismisses the
						// spinner and shows the message.
						if (msg.arg1 == -2) {
							new GetCategoryListTask(mActivity, mActionHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
					break;
				case MoveCategoryTask.EXECUTE_TASK_DONE:
					if (msg.arg1 == 0) {
						// A move keeps the same GUID, so only the node is refreshed before the
						// reload.
						mCurrentCategory = mGroupEditorAdapter.setCategoryGUID(mCurrentCategoryGUID);

						new GetCategoryListTask(mActivity, mActionHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						try {
							if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
								mProgressDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}

						Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_LONG).show();

						if (msg.arg1 == -2) {
							new GetCategoryListTask(mActivity, mActionHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
					break;
				case RenameCategoryTask.EXECUTE_TASK_DONE:
					if (msg.arg1 == 0) {
						// A successful rename returns in obj the GUID to select.
						mCurrentCategoryGUID = (String) msg.obj;
						mCurrentCategory = mGroupEditorAdapter.setCategoryGUID(mCurrentCategoryGUID);

						new GetCategoryListTask(mActivity, mActionHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						try {
							if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
								mProgressDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}

						Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_LONG).show();

						if (msg.arg1 == -2) {
							new GetCategoryListTask(mActivity, mActionHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
					break;
				case GetCategoryListTask.EXECUTE_TASK_DONE:
					try {
						// The spinner is dismissed here, before the local load in
						// LoadGroupListTask starts.
						if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
							mProgressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (msg.arg1 == 0) {
						new LoadGroupListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						// If the list cannot be fetched, the message for the error code is shown
						// and the editor closes with RESULT_OK.
						String message = ErrorCodeUtil.queryErrorMessage(mActivity, msg.arg1);
						Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();

						mActivity.setResult(Activity.RESULT_OK);
						mActivity.finish();
					}

					break;
				case DeleteCategoryTask.EXECUTE_TASK_DONE:
					if (msg.arg1 == 0) {
						String rowGUID = null;
						if (msg.obj != null)
							rowGUID = (String) msg.obj;

						// After a delete, obj may name the category to select. A null or empty
						// value falls back to ALL.
						if (rowGUID != null && rowGUID.length() != 0)
							mCurrentCategoryGUID = rowGUID;
						else
							mCurrentCategoryGUID = Global.DEFAULT_UUID.ALL;

						mCurrentCategory = mGroupEditorAdapter.setCategoryGUID(mCurrentCategoryGUID);

						new GetCategoryListTask(mActivity, mActionHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						try {
							if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
								mProgressDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}

						// A failed delete shows a toast only when a message is present, and never
						// reloads the list.
						if (msg.obj != null) {
							Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_LONG).show();
						}
					}

					break;
				default:
					break;
			}
		}
	};

	/**
	 * Returns false when there is no activity, when it is finishing, or when the fragment is not
	 * added, is being removed, or is detached. Dialog dismissal is skipped in those cases.
	 */
	private boolean isFragmentAlive() {
		boolean alive = true;

		if ((null == mActivity)
				|| (mActivity.isFinishing())
				|| (!isAdded())
				|| (isRemoving())
				|| (isDetached()))
			alive = false;

		return alive;
	}
}
