package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.interfaces.setting.InfoDetailsAdapter;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.AccountInfoLess;
import java.util.ArrayList;

public class CardEditorFragment extends Fragment {

    /**
     * Static, so the chosen side is shared by every instance and outlives a recreated fragment.
     */
    public static boolean mIsFrontImage = true;
    private float CARD_IMAGE_WIDTH;
	private float CARD_IMAGE_HEIGHT;
	/**
	 * Static so the nested ExportAccountFragment dialog can write the chosen account into these
	 * labels.
	 */
	private static TextView mAccountNameTextView;
	private static TextView mAccountGroupTextView;
	public int mFocusFieldID = -1;

	private TextView mViewerAccount;


	// ============================================================================================
	//
	// Private Parameters
	//
	// ============================================================================================
	
	private Activity mActivity;

	private CardFieldImage mFieldImage;
	private RelativeLayout mRelativeLayoutToolBar;
	private Bitmap mImageBitmap = null;

	private class CardFieldSubTypeItem {
		int mSpinnerID;
		int mSubTypeID;

		CardFieldSubTypeItem(final int aSpinnerID, final int aSubTypeID) {
			mSpinnerID = aSpinnerID;
			mSubTypeID = aSubTypeID;
		}		
	};	


	/**
	 * Builds a "; "-separated list: the owner name with the owner label, then the current user's
	 * name if the user is not the owner, then each shared account that is neither owner nor
	 * current user. The text always ends with the boss and administrator string. For owner O, user
	 * U and shared S this gives "O(owner); U; S; <boss text>". With aShareAllCards set, only the
	 * share-all text is shown.
	 */
	private void setViewerAccount(boolean aShareAllCards) {
		if (mViewerAccount != null) {
			String aText = "";
			if (aShareAllCards) {
				aText = mActivity.getResources().getString(R.string.Com_GlobalShareRuleAll);
			} else {
				String aVerOwnerAccount = "";

				// The owner appears only when both a GUID and a non-empty name exist.
				if (StringUtil.isValid(CardEditorActivity.mCard.mOwnerGuid)) {
					aVerOwnerAccount = StringUtil.filterNull(CardEditorActivity.mCard.mOwnerName);

					if (StringUtil.isValid(aVerOwnerAccount)) {
						aVerOwnerAccount = aVerOwnerAccount + "(" + mActivity.getResources().getString(R.string.Com_Contact_Owner) + ")";
					}
				}

				String aCurrentAccount = AppPreferenceManager.getInstance().getUserGUID(mActivity);

				if (StringUtil.isValid(aCurrentAccount)) {
					if (!StringUtil.isValid(CardEditorActivity.mCard.mOwnerGuid) ||
							(CardEditorActivity.mCard.mOwnerGuid.compareToIgnoreCase(aCurrentAccount) != 0)) {
						if (StringUtil.isValid(aVerOwnerAccount)) {
							aVerOwnerAccount += "; ";
						}

						aVerOwnerAccount += (StringUtil.filterNull(AppPreferenceManager.getInstance().getUserName(mActivity)));
					}
				}

				for (AccountInfoLess aTempAccount : CardEditorActivity.mCard.mBeSharedAccountList) {
					// Shared entries without a GUID are skipped, and the two continue checks keep
					// the owner and the current user from being listed twice.
					if (StringUtil.isValid(aTempAccount.guid)) {
						if (StringUtil.isValid(CardEditorActivity.mCard.mOwnerGuid) &&
								CardEditorActivity.mCard.mOwnerGuid.equals(aTempAccount.guid)) {
							continue;
						} else if (StringUtil.isValid(aCurrentAccount) && aCurrentAccount.equals(aTempAccount.guid)) {
							continue;
						}

						if (StringUtil.isValid(aVerOwnerAccount)) {
							aVerOwnerAccount += "; ";
						}

						aVerOwnerAccount += (StringUtil.filterNull(aTempAccount.name));
					}
				}

				if (StringUtil.isValid(aVerOwnerAccount)) {
					aVerOwnerAccount += "; ";
				}

				aVerOwnerAccount += (mActivity.getResources().getString(R.string.Com_BossAndAdministerOfUser));

				aText = aVerOwnerAccount;
			}

			mViewerAccount.setText(aText);
		}
	}
	/**
	 * Decodes the top digits written by calcViewID; 2030401 gives 2.
	 */
	private int getFieldsPosition(int aViewID) {
		return (aViewID / 1000000);
	}

	/**
	 * Decodes the field index; 2030401 gives 3.
	 */
	private int getFieldPosition(int aViewID) {
		return ((aViewID % 1000000) / 10000);
	}

	/**
	 * Decodes the data slot; 2030401 gives 4. onPostExecute uses this to pick the department or
	 * job title rectangle.
	 */
	private int getDataPosition(int aViewID) {
		return ((aViewID % 10000) / 100);
	}

	/**
	 * True only when the last two digits are 01, that is, the ID was built with the value flag
	 * set.
	 */
	private boolean checkIsChangingValueNotData(int aViewID) {
		boolean aReturnValue = false;

		int aPosition = aViewID % 100;

		if (aPosition == 1) {
			aReturnValue = true;
		}

		return aReturnValue;
	}
	
	/**
	 * Returns the first field whose encoded control IDs include the given ID, or null when nothing
	 * matches. The set of data positions differs by type, so a new control slot must be added both
	 * here and wherever its ID is built.
	 */
	private CardFieldModel findFieldRect(int aFocusFieldID) {
		CardFieldModel aReturnValue = null;

		searchAll:
			for (int aFieldsPosition = 0; aFieldsPosition < CardEditorActivity.mCard.mNormalizedFields.size(); aFieldsPosition++) {
				ArrayList<CardFieldModel> aFields = CardEditorActivity.mCard.mNormalizedFields.get(aFieldsPosition);

				for (int aFieldPosition = 0; aFieldPosition < aFields.size(); aFieldPosition++) {
					CardFieldModel aTargetField = aFields.get(aFieldPosition);

					// each field type is matched against the data positions of its own controls
					switch (aTargetField.mType) {
						case 1:
							if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 0, false)) {
								aReturnValue = aTargetField;
								break searchAll;
							} else if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 1, false)) {
								aReturnValue = aTargetField;
								break searchAll;
							} else if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 2, false)) {
								aReturnValue = aTargetField;
								break searchAll;
							} else if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 3, false)) {
								aReturnValue = aTargetField;
								break searchAll;
							} else if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 4, false)) {
								aReturnValue = aTargetField;
								break searchAll;
							} else if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 5, false)) {
								aReturnValue = aTargetField;
								break searchAll;
							} else if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 7, false)) {
								aReturnValue = aTargetField;
								break searchAll;
							}

							break;
						case 3:
							if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 0, false)) {
								aReturnValue = aTargetField;
								break searchAll;
							} else if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 1, false)) {
								aReturnValue = aTargetField;
								break searchAll;
							} else if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 2, false)) {
								aReturnValue = aTargetField;
								break searchAll;
							} else if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 4, false)) {
								aReturnValue = aTargetField;
								break searchAll;
							} else if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 3, false)) {
								aReturnValue = aTargetField;
								break searchAll;
							}
	
						break;
						case 100:
							if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 1, false)) {
								aReturnValue = aTargetField;
								break searchAll;
							} else if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 2, false)) {
								aReturnValue = aTargetField;
								break searchAll;
							} else if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 4, false)) {
								aReturnValue = aTargetField;
								break searchAll;
							} else if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 6, false)) {
								aReturnValue = aTargetField;
								break searchAll;
							}

							break;
						default:
							// Every other type is reached only through its value control, slot 52
							// with the flag set.
							if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 52, true)) {
								aReturnValue = aTargetField;
								break searchAll;
							}
					}
				}
			}

		return aReturnValue;
	}

	public class LoadCardImageTask extends AsyncTask<Void, Integer, Bitmap> {
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * When the front image cannot be read and the screen is in portrait, only the height is
		 * set, to the toolbar height. The width keeps whatever value it already had.
		 */
		protected Bitmap doInBackground(Void...params) {
			if (!FileUtil.isReadableFile(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))) {
				if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					calcCardImageSize(mActivity.getResources().getConfiguration().orientation);
				} else {
					CARD_IMAGE_HEIGHT = mActivity.getResources().getDimension(R.dimen.height_toolbar); 
				}
			} else {
				calcCardImageSize(mActivity.getResources().getConfiguration().orientation);
			}
			
			CardEditorActivity aCardEditorActivity = (CardEditorActivity) mActivity;
			
			Bitmap aCardImageBitmap = ImageManager.loadCardImageForLayout(
				CardEditorActivity.mCard.mID,
				mIsFrontImage,
				(int) CARD_IMAGE_WIDTH,
				(int) CARD_IMAGE_HEIGHT);	

			return aCardImageBitmap;
		}
		
		protected void onPostExecute(Bitmap result) {	
			if (mFieldImage != null) {
				BitmapFactory.Options aImageSize;
				
				if (result != null) {
					// The sample rate is measured on the stored file for the current side, so the
					// image can be scaled back to file coordinates.
					aImageSize = BitmapUtil.getSizeOptions(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, mIsFrontImage));
					
					int scaleRate = BitmapUtil.computeSampleSizeTwoSide(
							aImageSize.outWidth, aImageSize.outHeight, (int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT);
	
					mImageBitmap = result;
					mFieldImage.initial(mActivity, mImageBitmap, scaleRate);
					mFieldImage.setFrontImage(mIsFrontImage);
					
				} else {
					// In portrait a missing image leaves mFieldImage as it was. Landscape shows a
					// generated placeholder instead.
					if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						aImageSize = BitmapUtil.getSizeOptions(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, mIsFrontImage));
						int scaleRate = BitmapUtil.computeSampleSizeTwoSide(
								aImageSize.outWidth, aImageSize.outHeight, (int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT);
						
						mImageBitmap = ImageManager.createNoCardImage(mActivity, mActivity.getLayoutInflater());
						mFieldImage.initial(mActivity, mImageBitmap, scaleRate);
						mFieldImage.setFrontImage(mIsFrontImage);	
					}					
				}

				// 設置圖片容器大小
				FrameLayout.LayoutParams aNewLayout;
				
				aNewLayout = new FrameLayout.LayoutParams((int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT);

				mFieldImage.setLayoutParams(aNewLayout);
			}

			if (mRelativeLayoutToolBar != null) {
				// The toolbar is transparent only in portrait when the front image file exists.
				// Otherwise it keeps the solid toolbar color.
				if (FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true)) || 
					FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))) {
					if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						mRelativeLayoutToolBar.setBackgroundColor(mActivity.getResources().getColor(R.color.background_toolbar));
					} else {
						mRelativeLayoutToolBar.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
					}
				} else {
					mRelativeLayoutToolBar.setBackgroundColor(mActivity.getResources().getColor(R.color.background_toolbar));
				}
			}
			
			refreshProfileFrame();

			if (mFocusFieldID != -1) {
				CardFieldModel aFocusField = findFieldRect(mFocusFieldID);

				if (aFocusField != null) {
					Rect aFiledRect = aFocusField.mRect;

					// A type 100 field has separate rectangles. Slot 4 selects the department,
					// slot 6 the job title, and any other slot keeps mRect.
					if (aFocusField.mType == 100) {
						int aSubType = getDataPosition(mFocusFieldID);

						if (aSubType == 4) {
							aFiledRect = aFocusField.mDepartmentRect;
						} else if (aSubType == 6) {
							aFiledRect = aFocusField.mJobTitleRect;
						}
					}

					boolean aNeedUpdateImage = false;

					// Source 1 forces the front side and source 2 the back; any other source
					// leaves the side unchanged. The image is reloaded only when the side actually
					// flips.
					if (aFocusField.mSource == 1) {
						aNeedUpdateImage = !mIsFrontImage;
						mIsFrontImage = true;
					} else if (aFocusField.mSource == 2) {
						aNeedUpdateImage = mIsFrontImage;
						mIsFrontImage = false;
					}

					if (aNeedUpdateImage) {
						refreshCardImage();
					}

					// With no rectangle to outline, any earlier highlight is cleared.
					if (aFiledRect != null) {
						showClipCorner(true, mIsFrontImage, aFiledRect);
					} else {
						if (mFieldImage != null) {
							mFieldImage.resetImageAndCleanHighLine();
						}
					}
				}
			}

			super.onPostExecute(result);
		}

	}

	public static class ExportAccountFragment extends DialogFragment {
		private ExpandableListView mExpandList;
		private ArrayList<String> mAccountNameList;
		private ArrayList<String> mAccountTypeList;
		private ArrayList<ArrayList<String>> mGroupList;
		private ArrayList<ArrayList<Long>> mGroupIDList;
		private InfoDetailsAdapter mAdapter;
		private int mExpandID = 0;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (AccountUtil.updateAccountData(getActivity())) {
				// An empty target account name stands for the local phone contacts. The category
				// label falls back to "all contacts" only when the stored category is the local
				// index.
				if (AppPreferenceManager.getInstance().getTargetAccountName(getActivity()).length() == 0) {
					String aLocalAccountName = getActivity().getResources().getString(R.string.Com_PhoneContacts);
					String aLocalAccountCategoryName = getActivity().getResources().getString(R.string.Com_AllContacts);

					if (AppPreferenceManager.getInstance().getTargetAccountCategoryID(getActivity()) != GroupDefs.LOCAL_CATEGORY_INDEX) {
						aLocalAccountCategoryName = AppPreferenceManager.getInstance().getTargetAccountCategory(getActivity());
					}

					mAccountNameTextView.setText(aLocalAccountName);
					mAccountGroupTextView.setText(aLocalAccountCategoryName);
				} else {
					mAccountNameTextView.setText(AppPreferenceManager.getInstance().getTargetAccountName(getActivity()));
					mAccountGroupTextView.setText(AppPreferenceManager.getInstance().getTargetAccountCategory(getActivity()));
				}
			}

			mAccountNameList = new ArrayList<String>();
			mAccountTypeList = new ArrayList<String>();
			mGroupList = new ArrayList<ArrayList<String>>();
			mGroupIDList = new ArrayList<ArrayList<Long>>();

			AppPreferenceManager.getInstance().getTargetAccountName(getActivity());

			String aTargetAccount = MySetting.queryData(100);

			mExpandID = AccountUtil.getAccountExpandList(getActivity(), "", mAccountNameList,
					mAccountTypeList, mGroupList, mGroupIDList, aTargetAccount);

			LinearLayout inflate = null;
			LayoutInflater aParentLayoutInflater = getActivity().getLayoutInflater();

			if (aParentLayoutInflater != null) {
				inflate = (LinearLayout) aParentLayoutInflater.inflate(R.layout.account_expand_list, null);

				if (inflate != null) {
					inflate.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);

					float aDensity = getActivity().getResources().getDisplayMetrics().density;

					mExpandList = (ExpandableListView)inflate.findViewById(R.id.accountexpand);
					mExpandList.setBackgroundResource(com.zenvetia.tipsmanager.R.color.white);

					mAdapter = new InfoDetailsAdapter(getActivity(), mAccountNameList, mAccountTypeList,
							mGroupList, aDensity);

					if (mExpandList != null) {
						mExpandList.setAdapter(mAdapter);
						mExpandList.expandGroup(mExpandID);

						// Keeps at most one group expanded: opening another group collapses the
						// previous one.
						mExpandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
							@Override
							public void onGroupExpand(int aGroupPosition) {
								if (mExpandID != aGroupPosition) {
									mExpandList.collapseGroup(mExpandID);
									mExpandID = aGroupPosition;
								}
							}
						});

						mExpandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
							@Override
							public boolean onGroupClick(ExpandableListView aExpandableListView, View aView, int aGroupPosition, long aId) {
								return false;
							}
						});

						mExpandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
							@Override
							public boolean onChildClick(ExpandableListView aExpandableListView, View aView, int aGroupPosition, int aChildPosition, long aId) {
								mAccountNameTextView.setText(mAccountNameList.get(aGroupPosition));
								mAccountGroupTextView.setText(mGroupList.get(aGroupPosition).get(aChildPosition));

								// Group 0 is the local phone contacts, stored with an empty name
								// and type. onCreateDialog depends on that empty name to recognise
								// the local account.
								if (aGroupPosition == 0) {
									AppPreferenceManager.getInstance().setTargetAccountName(getActivity(), "");
									AppPreferenceManager.getInstance().setTargetAccountType(getActivity(), "");
									AppPreferenceManager.getInstance().setTargetAccountCategory(getActivity(), mGroupList.get(aGroupPosition).get(aChildPosition));
									AppPreferenceManager.getInstance().setTargetAccountCategoryID(getActivity(), mGroupIDList.get(aGroupPosition).get(aChildPosition));
								} else {
									AppPreferenceManager.getInstance().setTargetAccountName(getActivity(), mAccountNameList.get(aGroupPosition));
									AppPreferenceManager.getInstance().setTargetAccountType(getActivity(), mAccountTypeList.get(aGroupPosition));
									AppPreferenceManager.getInstance().setTargetAccountCategory(getActivity(), mGroupList.get(aGroupPosition).get(aChildPosition));
									AppPreferenceManager.getInstance().setTargetAccountCategoryID(getActivity(), mGroupIDList.get(aGroupPosition).get(aChildPosition));
								}

								dismiss();

								return false;
							}
						});
					}
				}
			}

			return new android.app.AlertDialog.Builder(getActivity())
					.setTitle(R.string.Menu_export_contact_title)
					.setView(inflate)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
										@Override
										public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
											// Back closes the dialog. Menu and Search are consumed
											// so they reach nothing else.
											if (keyCode == KeyEvent.KEYCODE_BACK) {
												dialog.dismiss();
												return true;
											} else if (keyCode == KeyEvent.KEYCODE_MENU) {
												return true;
											} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
												return true;
											}

											return false;
										}
									}
					)
					.create();
		}
	}

	/**
	 * The sensor variants still allow a 180-degree flip while staying in the current orientation.
	 */
	private void lockOrientation() {
		if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	/**
	 * Gives orientation control back to the user's system setting.
	 */
	private void unlockOrientation()  {
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	/**
	 * The view must be attached to a window, since its window token names the target window.
	 */
	public void hideKeyboard(View aView) {
		InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(aView.getWindowToken(), 0);
	}

	/**
	 * This replaces every filter already on the view with the single length limit.
	 */
	private void limitTextLengthOfEditText(TextView aTextView, int aMaxLength) {
		if (aTextView != null) {
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(aMaxLength);
			aTextView.setFilters(FilterArray);
		}
	}

	/**
	 * False once the activity is finishing or the fragment is not added, is being removed or is
	 * detached. Callers use it before touching views or the activity.
	 */
	private boolean isFragmentAlive() {
		if (mActivity == null || mActivity.isFinishing() || (!isAdded()) || isRemoving() || isDetached())
			return false;
		return true;
	}

	/**
	 * Packs four indexes into one view ID as fieldsPosition*1000000 + fieldPosition*10000 +
	 * dataPosition*100 + value flag; for example (2, 3, 4, true) gives 2030401. fieldPosition and
	 * dataPosition must stay below 100 to decode back, and a fieldsPosition above 2146 overflows
	 * int.
	 */
	private int calcViewID(int aFieldsPosition, int aFieldPosition, int aDataPosition, boolean aIsValue) {
		return (aFieldsPosition * 1000000 + aFieldPosition * 10000 + aDataPosition * 100 + (aIsValue ? 1 : 0));
	}
}
