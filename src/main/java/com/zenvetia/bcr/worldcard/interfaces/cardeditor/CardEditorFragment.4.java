package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.AddressUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CardEditorFragment extends Fragment {

	private Activity mActivity;
	
	private CardFieldImage mFieldImage;
	private LinearLayout mProfileFrame;
	
	private int mWhichCountry = 0;
	private int mWhichCountryArea = 0;
	
	private Bitmap mImageBitmap = null;
	
	// Save whether tips are showing
	private boolean mIsTipsShowing = false;

	@Override
	public void onResume() {
		super.onResume();
		
		// These three lists are parallel: entry i of each describes one tip window, so every add
		// must touch all three.
		ArrayList<String> tipsTitleArray = new ArrayList<String>();
		ArrayList<String> tipsMessageArray = new ArrayList<String>();
		ArrayList<Integer> tipsViewIDArray = new ArrayList<Integer>();

		// Show tips.
		if (((CardEditorActivity) mActivity).mIsSecretary == false) {
			// Prevent that doesn't have front image when card is imported and want to show front image tip.
			if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithAddFrontImage(mActivity) 
					&& !FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))) {
				tipsTitleArray.add(mActivity.getResources().getString(R.string.Tip_title_cardeditor_add_frontimage));
				tipsMessageArray.add(mActivity.getResources().getString(R.string.Tip_content_cardeditor_add_frontimage));
				Log.i("Editor20201203", "onResume mProfileFrame=" + mProfileFrame);
				tipsViewIDArray.add(((FrameLayout) mProfileFrame.findViewById(R.id.frameLayout_TurnOverButton)).getId());
				
				AppPreferenceManager.getInstance().setIsFirstOpenCardEditorWithAddFrontImage(mActivity, false);
			} else if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithAddRearImage(mActivity) 
					&& FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))
					&& !FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false))) {
				tipsTitleArray.add(mActivity.getResources().getString(R.string.Tip_title_cardeditor_add_rearimage));
				tipsMessageArray.add(mActivity.getResources().getString(R.string.Tip_content_cardeditor_add_rearimage));
				tipsViewIDArray.add(((FrameLayout) mProfileFrame.findViewById(R.id.frameLayout_TurnOverButton)).getId());
				
				AppPreferenceManager.getInstance().setIsFirstOpenCardEditorWithAddRearImage(mActivity, false);
			} else if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithTurnOverButton(mActivity) 
					&& FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))
					&& FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false))) {
				tipsTitleArray.add(mActivity.getResources().getString(R.string.Tip_title_cardeditor_turnover_image));
				tipsMessageArray.add(mActivity.getResources().getString(R.string.Tip_content_cardeditor_turnover_image));
				tipsViewIDArray.add(((FrameLayout) mProfileFrame.findViewById(R.id.frameLayout_TurnOverButton)).getId());
				
				AppPreferenceManager.getInstance().setIsFirstOpenCardEditorWithTurnOverButton(mActivity, false);
			} 
			
			if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditor(mActivity)) {
				tipsTitleArray.add(mActivity.getResources().getString(R.string.Tip_title_cardeditor_more));
				tipsMessageArray.add(mActivity.getResources().getString(R.string.Tip_content_cardeditor_more));
				tipsViewIDArray.add(R.id.frameLayout_OtherButton);
				
				AppPreferenceManager.getInstance().setIsFirstOpenCardEditor(mActivity, false);
			}
		} else {
			if (AppPreferenceManager.getInstance().getIsFirstSecretaryEditor(mActivity)) {
				// Secretary tips have an empty title; only the message is shown.
				tipsTitleArray.add("");
				tipsMessageArray.add(mActivity.getResources().getString(R.string.Tips_Secretary_Editor_Save_Card));
				tipsViewIDArray.add(R.id.frameLayout_SaveButton_Secretary);

				tipsTitleArray.add("");
				tipsMessageArray.add(mActivity.getResources().getString(R.string.Tips_Secretary_Editor_Next_Card));
				tipsViewIDArray.add(R.id.frameLayout_NextButton_Secretary);
				
				AppPreferenceManager.getInstance().setIsFirstSecretaryEditor(mActivity, false);
			}
		}
		
		// Reset on every resume, so the flag is true only while this resume has queued tips that
		// have not yet been clicked.
		mIsTipsShowing = false;
		
		if (tipsTitleArray.size() > 0) {
			mIsTipsShowing = true;
			
			// The windows are built 50 ms after onResume returns, not inside it.
			new Handler().postDelayed(new Runnable(){
		        public void run() {
		        	// Orientation stays locked from here until a click_tips message arrives, which
		        	// also clears mIsTipsShowing.
		        	lockOrientation();
		            TipsManager tipsManager = new TipsManager(new Handler() {
		    			@Override
		    			public void handleMessage(Message msg) {
		    				switch (msg.what) {
		    				case R.id.click_tips:
		    					unlockOrientation();
		    					mIsTipsShowing = false;
		    					break;
		    				}
		    			    super.handleMessage(msg);
		    			}
					});
		            
		    		for (int index = 0; index < tipsTitleArray.size(); index++) {
		            	TipsWindow window = new TipsWindow(mActivity);
		            	window.setTitle(tipsTitleArray.get(index));
		            	window.setDescription(tipsMessageArray.get(index));
		            	window.setMainTarget(new ViewTarget((int)tipsViewIDArray.get(index), mActivity));
		            	window.setMainTargetVisible(true);
		            	window.setButtonDismiss(true);
		            	window.setDrawType(FocusRegionType.CIRCLE);
		            	tipsManager.add(window);
		            }
		    		tipsManager.play();
		        }
		    }, 50);
		}
	}
	
	/**
	 * Shows or hides the field-highlight image; with a null rect while shown, the image is reset
	 * but its visibility is left as it was.
	 */
	private void showClipCorner(boolean aShowRegion, final boolean aIsFrontImage, final Rect aFiledRect) {
		if (aShowRegion) {
			if (aFiledRect != null) {
				ViewTreeObserver vtoDraw = mFieldImage.getViewTreeObserver();
		        vtoDraw.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		            public void onGlobalLayout() {
		            	
		            	// Layout passes can report a zero height before the view is measured; the
		            	// listener stays attached until a real height arrives, then removes itself
		            	// so the move runs only once.
		            	if (mFieldImage.getHeight() > 0) {
		            		mFieldImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		            		// The portrait flag is read when layout completes, not when the
		            		// listener was added.
		            		mFieldImage.moveToLocation(aIsFrontImage, aFiledRect, mActivity
									.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		            	}
		            }
		        });					
				mFieldImage.setVisibility(View.VISIBLE);
			} else {
				mFieldImage.resetImageAndCleanHighLine();
			}
		} else {
			mFieldImage.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		// The bitmap is recycled before super.onDestroy(); it must not be drawn after this.
		if (mImageBitmap != null) {
			mImageBitmap.recycle();
        }
		super.onDestroy();
	}

	
	/**
	 * Dialog cannot be dismissed by back/outside touch; OK writes the null-filtered text into the
	 * field's data slot, mirrors it to the view and marks the card edited. Cancel changes nothing.
	 */
	private void showPhoneticNameDialogCustom(final View aView, String aOldPhoneticName) {
		final CardFieldModel field = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(aView.getId())).get(getFieldPosition(aView.getId()));
		final EditText textView = new EditText(mActivity);
		textView.setText(aOldPhoneticName);
		
		new AlertDialog.Builder(mActivity)
		.setCancelable(false)
		.setView(textView)
		.setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				field.mData[getDataPosition(aView.getId())] = StringUtil.filterNull(textView.getText().toString());

				((ClearableEditText) aView).setText(field.mData[getDataPosition(aView.getId())]);
				((CardEditorActivity) mActivity).mIsContentsEdited = true;
			}
		})
		.setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).show();
	}
	
	
	
	private void showPhoneticNameDialogJapan(final View aView, final String aOldPhoneticName, final String aPhoneticLanguage) {
		final CardFieldModel field = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(aView.getId())).get(getFieldPosition(aView.getId()));
		String phoneticList = StringUtil.filterNull(CardModelManager.getPhoneticList(mActivity, aPhoneticLanguage)).trim();;
		// Counts '|' separators; each item must end with '|'. Example: "a|b|c" gives a count of 2
		// and items "a","b"; the trailing "c" is never listed.
		int nSharpItemCount = 0;
		
		if (StringUtil.isValid(phoneticList)) {
			for (int index = 0; index < phoneticList.length(); index++) {
				if (phoneticList.charAt(index) == '|') {
					nSharpItemCount++;
				}
			}
		}
		
		// One slot per separator plus the leading custom-entry item.
		final ArrayList<String> getPhoneticName = new ArrayList<String>(nSharpItemCount + 1);

		getPhoneticName.add(mActivity.getResources().getString(R.string.Com_CustomPhonetic));
		
		if (phoneticList.length() > 0) {
			String strum = "";
			int nItemIndex = 0;
			
			// Stops once nSharpItemCount items are added, so text after the last '|' is dropped.
			for (int index = 0; index < phoneticList.length() && nItemIndex < nSharpItemCount; index++) {
				if (phoneticList.charAt(index) == '|') {
					getPhoneticName.add(strum);
					nItemIndex++;
					strum = "";
				} else {
					strum += phoneticList.charAt(index);
				}
			}
		}
		
		new AlertDialog.Builder(mActivity)
			.setCancelable(true)
			.setItems(getPhoneticName.toArray(new CharSequence[getPhoneticName.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 is the custom entry; other indices map straight into getPhoneticName
					// because the custom entry shifted them by one.
					if (which == 0) {
						showPhoneticNameDialogCustom(aView, StringUtil.filterNull(aOldPhoneticName));
					} else {
						field.mData[getDataPosition(aView.getId())] = StringUtil.filterNull(getPhoneticName.get(which));

						((ClearableEditText) aView).setText(field.mData[getDataPosition(aView.getId())]);
						((CardEditorActivity) mActivity).mIsContentsEdited = true;
					}
				}
			})
			.show();
	}
	
	
	
	private void showCountryDisplayLanguageDialog(final View aView) {
		final CardFieldModel field = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(aView.getId())).get(getFieldPosition(aView.getId()));

		final List<Integer> supportRecogLangTable = CardModelManager.getSupportRecogLangTable(mActivity);
		final List<String> supportRecogLangName = CardModelManager.getSupportRecogLangName(mActivity, false);
		
		// "which" in the click handler indexes both this array and supportRecogLangTable, so the
		// two lists must stay the same length and order.
		String[] languageSpellingClasses = new String[supportRecogLangName.size()];
		
		for (int index = 0; index < supportRecogLangName.size(); index++) {
			languageSpellingClasses[index] = supportRecogLangName.get(index);
		}
		
		int nCurCountryCode = AddressUtil.getLocalDefaultLanguage(mActivity);
		String []strCountry_InDefineLang = null;
		
		// mWhichCountryArea == -1 selects the frequently-used table keyed by the current country
		// code in mData[5]; any other value selects the second-display table.
		if (mWhichCountryArea != -1){
			strCountry_InDefineLang = AddressUtil.getSecondDisplayCountryNameTable(mActivity, nCurCountryCode);
		} else {
			strCountry_InDefineLang = AddressUtil.getFrequentlyCountryNameTable(mActivity, field.mData[5], nCurCountryCode);
		}
		
		// mWhichCountry must be a valid index into whichever name table was chosen above.
		String SelectCountryDisplayLanguage = String.format(mActivity.getResources().getString(R.string.Tip_SelectCountryDisplayLanguage)
				, strCountry_InDefineLang[mWhichCountry]);		
		
		new AlertDialog.Builder(mActivity)
			.setCancelable(true)
			.setTitle(SelectCountryDisplayLanguage)
			.setItems(languageSpellingClasses, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String []FrequentlyCountryNameTable = null;
					String []FrequentlyDisplayCountryCodeTable = null;

					// mData[5] is read here before it is overwritten below; moving the assignments
					// earlier would look up the table with the new code.
					if (mWhichCountryArea == -1) {
						// When user changes the country name dialog.
						FrequentlyCountryNameTable = AddressUtil.getFrequentlyCountryNameTable(mActivity, field.mData[5], supportRecogLangTable.get(which));
						FrequentlyDisplayCountryCodeTable = AddressUtil.getFrequentlyDisplayCountryCodeTable(mActivity, field.mData[5], supportRecogLangTable.get(which));
					} else {
						// Get the setting of the mobile language setting when country code is different. 
						FrequentlyCountryNameTable = AddressUtil.getSecondDisplayCountryNameTable(mActivity, supportRecogLangTable.get(which));
						FrequentlyDisplayCountryCodeTable = AddressUtil.getSecondDisplayCountryCodeTable(mActivity);
					}
					// The name and code tables are indexed with the same mWhichCountry, so they
					// must be parallel.
					AddressUtil.updateUserDefineCountryCode(mActivity, FrequentlyDisplayCountryCodeTable[mWhichCountry]);
					field.mData[4] = FrequentlyCountryNameTable[mWhichCountry];
					field.mData[5] = FrequentlyDisplayCountryCodeTable[mWhichCountry];
					
					short nAddrRuleID = CardModelManager.getSystemLanguageID();
					// Must follow the mData[4]/mData[5] updates, since the format ID is derived
					// from the new country name and code.
					int nAddressFormatID = CardModelManager.getAddressFormatID(field.mData[0], field.mData[1], field.mData[2], field.mData[3], field.mData[4], field.mData[5],
							-1, supportRecogLangTable.get(which), nAddrRuleID);
					
					field.mData[7] = String.valueOf(nAddressFormatID);
					
					// String.trim() strips every char <= ' ', including '\0', so an invalid
					// country name is replaced by an empty string.
					char[] nullValue = new char[128];
					Arrays.fill(nullValue, '\0');
					
					if (StringUtil.isValid(field.mData[4]) == false) {
						field.mData[4] = String.valueOf(nullValue).trim();
					} else {
						field.mData[4] = FrequentlyCountryNameTable[mWhichCountry];
					}

					((ClearableEditText) aView).setText(FrequentlyCountryNameTable[mWhichCountry]);
					((CardEditorActivity) mActivity).mIsContentsEdited = true;
					// Rebuilds the field layouts so the new address format takes effect.
					loadFieldListLayouts();
				}
			})
			.show();
	}
	
	// To get card subtype items array.
	private class CardFieldSubTypeItem {
		/**
		 * Position of the item among the valid subtypes only, so spinner indices stay contiguous
		 * even when some subtypes are skipped.
		 */
		int mSpinnerID = 0;
		int mSubTypeID = 0;
		
		CardFieldSubTypeItem(int aSpinnerID, int aSubTypeID) {
			mSpinnerID = aSpinnerID;
			mSubTypeID = aSubTypeID;
		}
	}
	
	// Cached sub type items, one list per field type.
	ArrayList<ArrayList<CardFieldSubTypeItem>> mItemsArray = new ArrayList<ArrayList<CardFieldSubTypeItem>>();
	
	/**
	 * Returns cached subtype items for a field type, building them on first use; isRefresh
	 * discards every cached list. Unknown types get a new, uncached empty list.
	 */
	private ArrayList<CardFieldSubTypeItem> getSubTypeItems(final int aFiledType, final boolean isRefresh) {
		if (mItemsArray == null || isRefresh) {
			mItemsArray = new ArrayList<ArrayList<CardFieldSubTypeItem>>();
		}
		
		if (mItemsArray.size() == 0) {
			mItemsArray = new ArrayList<ArrayList<CardFieldSubTypeItem>>();
			
			for (int index = 0; index < 7; index++) {
				mItemsArray.add(new ArrayList<CardFieldSubTypeItem>());
			}
		}
		
		int nPosition = 0;
		switch (aFiledType) {
		case 3:
			nPosition = 4;
			break;
		case 6:
			nPosition = 0;
			break;
		case 7:
			nPosition = 1;
			break;
		case 8:
			nPosition = 5;
			break;
		case 9:
			nPosition = 2;
			break;
		case 10:
			nPosition = 6;
			break;
		case 15:
			nPosition = 3;
			break;
		default:
			nPosition = -1;
			break;
		}
		
		if (nPosition != -1) {
			// An empty slot means "not built yet"; if no subtype of a type has a valid string,
			// that slot is rebuilt on every call.
			if (mItemsArray.get(nPosition) == null || mItemsArray.get(nPosition).size() != 0) {
				return mItemsArray.get(nPosition);
			}
			
			ArrayList<Integer> nSubField = new ArrayList<Integer>();
			
			// The order added here is the order shown in the spinner.
			switch (aFiledType) {
			case 3:
				nSubField.add(302);
				nSubField.add(301);
				nSubField.add(303);
				break;
			case 6:
				nSubField.add(602);
				nSubField.add(603);
				nSubField.add(601);
				nSubField.add(607);
				nSubField.add(608);
				nSubField.add(606);
				nSubField.add(604);
				nSubField.add(611);
				nSubField.add(605);
				nSubField.add(609);
				break;
			case 7:
				nSubField.add(702);
				nSubField.add(701);
				nSubField.add(703);
				break;
			case 8:
				nSubField.add(803);
				nSubField.add(802);
				nSubField.add(801);
				nSubField.add(810);
				nSubField.add(809);
				nSubField.add(804);
				break;
			case 9:
				nSubField.add(908);
				nSubField.add(902);
				nSubField.add(903);
				nSubField.add(901);
				nSubField.add(905);
				nSubField.add(907);
				nSubField.add(904);
				nSubField.add(906);
				nSubField.add(911);
				nSubField.add(909);
				break;
			case 10:
				nSubField.add(1002);
				nSubField.add(1003);
				break;
			case 15:
				nSubField.add(1501);
				nSubField.add(1502);
				nSubField.add(1503);
				nSubField.add(1504);
				nSubField.add(1505);
				nSubField.add(1506);
				nSubField.add(1507);
				break;
			default:
				break;
			}
			
			for (int index = 0; index < nSubField.size(); index++) {
				int nSubType = nSubField.get(index);
				String strSubType = CardModelManager.getCardFieldSubTypeString(mActivity, aFiledType, nSubType);

				// Subtypes with no valid display string are left out and do not consume a spinner
				// position.
				if (StringUtil.isValid(strSubType)) {
					CardFieldSubTypeItem newItem = new CardFieldSubTypeItem(mItemsArray.get(nPosition).size(), nSubType);
					mItemsArray.get(nPosition).add(newItem);
				}
			}
				
			return mItemsArray.get(nPosition);
		} else {
			return new ArrayList<CardFieldSubTypeItem>();
		}
	}
}
