package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.app.Activity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.CustomFieldContentDto;
import com.zenvetia.retrofit.models.CustomFieldDto;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Fragment that lays out the card editor's field list from the card held by CardEditorActivity.
 */
public class CardEditorFragment extends Fragment {
	/**
	 * Pairs a spinner position with the card field subtype it stands for.
	 */
	private class CardFieldSubTypeItem {
		int mSpinnerID;
		int mSubTypeID;

		CardFieldSubTypeItem(int spinnerID, int subTypeID) {
			mSpinnerID = spinnerID;
			mSubTypeID = subTypeID;
		}
	}

	/**
	 * These are static, so they hold the account views of the most recently built export row.
	 */
	private static TextView mAccountGroupTextView;
	private static TextView mAccountNameTextView;

	/**
	 * Together with mIndexOfFieldToFocus, these select which entry requests focus during a
	 * rebuild. Focus is never requested while mIsTipsShowing is true.
	 */
	public int mTypeToFocus = 0;
	public int mIndexOfFieldToFocus = 0;
	private int mEditMode = 0;
	public ArrayList<CustomFieldDto> mCustomFieldDtoList = null;

	private Activity mActivity;

	private LinearLayout mCardFieldListLayout;
	private LinearLayout mProfileFrame;

	private LayoutInflater mLayoutInflater;

	private boolean mIsTipsShowing;

	private TextView mViewerAccount;

	/**
	 * Clears and rebuilds every row of the editor from CardEditorActivity.mCard. The order is:
	 * Picture, profile, one section per field group, then Category, Export and Viewer Account
	 * unless in secretary mode, then Other and Custom. Building also changes the card. It may add
	 * default entries to slots 0, 10 and 11, and it reorders slot 13.
	 */
	public void loadFieldListLayouts() {
		View view;
		//=========================================================================
		// Clear all first.
		//=========================================================================
		mCardFieldListLayout.removeAllViews();
		//=========================================================================
		// Add Picture section
		//=========================================================================
		view = mLayoutInflater.inflate(R.layout.item_cardeditor_section_start, new FrameLayout(mActivity), false);
		TextView textView = view.findViewById(androidx.media.R.id.title);
		textView.setText(mActivity.getResources().getString(R.string.Com_Picture));
		mCardFieldListLayout.addView(view);
		//=========================================================================
		// Add Profile frame
		//=========================================================================
		mProfileFrame = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_profile, new LinearLayout(mActivity), false);
		Log.i("Dev20201203","loadFieldListLayouts mProfileFrame=" + mProfileFrame);
		// The profile frame is filled in before it is attached to the list.
		refreshProfileFrame();
		mCardFieldListLayout.addView(mProfileFrame);
		//=========================================================================
		// Focus the first name only while the card is still empty,
		//  and give the card an empty name entry to focus on.
		//=========================================================================
		((CardEditorActivity) mActivity).mToFocusFirstNameIfNull = ((CardEditorActivity) mActivity).mToFocusFirstNameIfNull & CardModelManager.isEmptyCard(CardEditorActivity.mCard.mID, CardEditorActivity.mCard.mNormalizedFields);
		if (((CardEditorActivity) mActivity).mToFocusFirstNameIfNull) {
			// Only an empty slot 0 gets a default entry, so repeated rebuilds add no second name
			// entry, and the name entry at index 0 exists to take focus.
			if (CardEditorActivity.mCard.mNormalizedFields.get(0).size() <= 0) {
				CardFieldModel model = CardModelManager.createDefaultNormalizedField(0);
				CardEditorActivity.mCard.mNormalizedFields.get(0).add(model);
			}
		}
		//=========================================================================
		// Add field groups, except the field types that get no section here
		//=========================================================================
		for (int i = 0; i < CardEditorActivity.mCard.mNormalizedFields.size(); i++) {
			ArrayList<CardFieldModel> models = CardEditorActivity.mCard.mNormalizedFields.get(i);
			int type = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(i);
			// The group types listed here produce nothing in this loop: no section header,
			// entries, add button or end separator.
			switch (type) {
				case 0:
				case 11:
				case 101:
				case 102:
				case 103:
				case 12:
				case 105:
				case 14:
					continue;
			}
			view = mLayoutInflater.inflate(R.layout.item_cardeditor_section_start, new FrameLayout(mActivity), false);
			textView = view.findViewById(androidx.media.R.id.title);
			textView.setText(CardModelManager.getCardFieldTypeString(mActivity, type));
			mCardFieldListLayout.addView(view);
			//=========================================================================
			// Add field items in the field type group
			// (view ID slots: 50 remove button, 51 sub-type spinner, 52 value)
			//=========================================================================
			for (int j = 0; j < models.size(); j++) {
				CardFieldModel model = models.get(j);
				if (j > 0) { // Add line
					view = mLayoutInflater.inflate(R.layout.item_cardeditor_section_sub, new FrameLayout(mActivity), false);
					mCardFieldListLayout.addView(view);
				}
				// Entries are dispatched on their own mType rather than on the group type. An
				// entry whose mType matches no case adds no view, but it still gets a separator
				// line when j > 0.
				switch (model.mType) {
					case 1: {
						//=========================================================================
						// Add Name Entry item
						//=========================================================================
						LinearLayout layout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_name, new LinearLayout(mActivity), false);
						// Removing button
						FrameLayout removingLayout = layout.findViewById(R.id.frameLayout_RemoveButton);
						removingLayout.setVisibility(View.VISIBLE);
						// The last argument of calcViewID is true for the fixed slot codes 50–52
						// and for row-level IDs such as the add button. It is false when the third
						// argument is an index into mData.
						removingLayout.setId(calcViewID(i, j, 50, true));
						removingLayout.setOnClickListener(mRemoveButtonListener);
						// EditText
						boolean eastLanguage = VersionManager.isEastLanguage(mActivity);
						ClearableEditText ceFirstNameText;
						ClearableEditText ceLastNameText;
						// In east languages the two views are swapped: mData[1] goes into the view
						// with ID editText_LastName and mData[3] into editText_FirstName. The
						// focus code below also follows the swap, so focus always lands on the
						// layout's editText_FirstName view.
						if (eastLanguage) {
							ceFirstNameText = layout.findViewById(R.id.editText_LastName);
							ceLastNameText = layout.findViewById(R.id.editText_FirstName);
						} else {
							ceFirstNameText = layout.findViewById(R.id.editText_FirstName);
							ceLastNameText = layout.findViewById(R.id.editText_LastName);
						}
						// setId replaces the layout ID, so every findViewById by R.id for this
						// entry must run before its view is renumbered.
						ceFirstNameText.setId(calcViewID(i, j, 1, false));
						ceFirstNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 1, null));
						ceFirstNameText.setText(model.mData[1]);
						ClearableEditText firstNameText = ceFirstNameText;
						// The watcher is attached on a later pass of the message queue, so text
						// set while the list is being built is not reported as an edit.
						ceFirstNameText.post(new Runnable() {
							@Override
							public void run() {
								firstNameText.addTextChangedListener(new NormalTextWatcher(firstNameText));
							}
						});
						limitTextLengthOfEditText(ceFirstNameText, CardModelManager.getMaxTextLengthOfField(model.mType, 1, null));
						ceLastNameText.setId(calcViewID(i, j, 3, false));
						ceLastNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 3, null));
						ceLastNameText.setText(model.mData[3]);
						ClearableEditText lastNameText = ceLastNameText;
						ceLastNameText.post(new Runnable() {
							@Override
							public void run() {
								lastNameText.addTextChangedListener(new NormalTextWatcher(lastNameText));
							}
						});
						limitTextLengthOfEditText(ceLastNameText, CardModelManager.getMaxTextLengthOfField(model.mType, 3, null));
						if (eastLanguage) {
							ceLastNameText.setOnFocusChangeListener(mFocusChangeListener);
							// The focus flag is cleared as soon as it is used, so only one entry
							// per rebuild takes focus through it. The entry index must still equal
							// mIndexOfFieldToFocus, which is 0 unless set from outside.
							if ((model.mType == mTypeToFocus || ((CardEditorActivity)mActivity).mToFocusFirstNameIfNull) && !mIsTipsShowing && (j == mIndexOfFieldToFocus)) {
								((CardEditorActivity)mActivity).mToFocusFirstNameIfNull = false;
								ceLastNameText.requestFocus();
							}
							ceFirstNameText.setOnFocusChangeListener(mFocusChangeListener);
						} else {
							ceFirstNameText.setOnFocusChangeListener(mFocusChangeListener);
							if ((model.mType == mTypeToFocus || ((CardEditorActivity)mActivity).mToFocusFirstNameIfNull) && !mIsTipsShowing && (j == mIndexOfFieldToFocus)) {
								((CardEditorActivity)mActivity).mToFocusFirstNameIfNull = false;
								ceFirstNameText.requestFocus();
							}
							ceLastNameText.setOnFocusChangeListener(mFocusChangeListener);
						}
						// PrefixName
						ClearableEditText prefixNameText = layout.findViewById(R.id.editText_PrefixName);
						prefixNameText.setId(calcViewID(i, j, 0, false));
						prefixNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 0, null));
						prefixNameText.setText(model.mData[0]);
						prefixNameText.post(new Runnable() {
							@Override
							public void run() {
								prefixNameText.addTextChangedListener(new NormalTextWatcher(prefixNameText));
							}
						});
						prefixNameText.setOnFocusChangeListener(mFocusChangeListener);
						limitTextLengthOfEditText(prefixNameText, CardModelManager.getMaxTextLengthOfField(model.mType, 0, null));
						// MiddleName
						ClearableEditText middleNameText = layout.findViewById(R.id.editText_MiddleName);
						middleNameText.setId(calcViewID(i, j, 2, false));
						middleNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 2, null));
						middleNameText.setText(model.mData[2]);
						middleNameText.post(new Runnable() {
							@Override
							public void run() {
								middleNameText.addTextChangedListener(new NormalTextWatcher(middleNameText));
							}
						});
						middleNameText.setOnFocusChangeListener(mFocusChangeListener);
						limitTextLengthOfEditText(middleNameText, CardModelManager.getMaxTextLengthOfField(model.mType, 2, null));
						// SuffixName
						ClearableEditText suffixNameText = layout.findViewById(R.id.editText_SuffixName);
						suffixNameText.setId(calcViewID(i, j, 4, false));
						suffixNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 4, null));
						suffixNameText.setText(model.mData[4]);
						suffixNameText.post(new Runnable() {
							@Override
							public void run() {
								suffixNameText.addTextChangedListener(new NormalTextWatcher(suffixNameText));
							}
						});
						suffixNameText.setOnFocusChangeListener(mFocusChangeListener);
						limitTextLengthOfEditText(suffixNameText, CardModelManager.getMaxTextLengthOfField(model.mType, 4, null));
						// FirstPhoneticName
						int lang = VersionManager.getUILanguage(mActivity);
						ClearableEditText firstPhoneticNameText = layout.findViewById(R.id.editText_FirstPhoneticName);
						// Phonetic name fields appear only for UI languages 2 and 3. Otherwise
						// they are hidden and keep their layout IDs with no watcher, so mData[5]
						// and mData[7] are left as they were.
						if (lang == 2 || lang == 3) {
							firstPhoneticNameText.setVisibility(View.VISIBLE);
							firstPhoneticNameText.setId(calcViewID(i, j, 5, false));
							firstPhoneticNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 5, null));
							firstPhoneticNameText.setText(model.mData[5]);
							firstPhoneticNameText.post(new Runnable() {
								@Override
								public void run() {
									firstPhoneticNameText.addTextChangedListener(new NormalTextWatcher(firstPhoneticNameText));
								}
							});
							firstPhoneticNameText.setOnTouchListener(mEditTextTouchListener);
							firstPhoneticNameText.setOnFocusChangeListener(mFocusChangeListener);
							limitTextLengthOfEditText(firstPhoneticNameText, CardModelManager.getMaxTextLengthOfField(model.mType, 5, null));
						} else {
							firstPhoneticNameText.setVisibility(View.GONE);
						}

						// LastPhoneticName
						ClearableEditText lastPhoneticNameText = layout.findViewById(R.id.editText_LastPhoneticName);
						if (lang == 2 || lang == 3) {
							lastPhoneticNameText.setVisibility(View.VISIBLE);
							lastPhoneticNameText.setId(calcViewID(i, j, 7, false));
							lastPhoneticNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 7, null));
							lastPhoneticNameText.setText(model.mData[7]);
							lastPhoneticNameText.post(new Runnable() {
								@Override
								public void run() {
									lastPhoneticNameText.addTextChangedListener(new NormalTextWatcher(lastPhoneticNameText));
								}
							});
							lastPhoneticNameText.setOnTouchListener(mEditTextTouchListener);
							lastPhoneticNameText.setOnFocusChangeListener(mFocusChangeListener);
							limitTextLengthOfEditText(lastPhoneticNameText, CardModelManager.getMaxTextLengthOfField(model.mType, 7, null));
						} else {
							lastPhoneticNameText.setVisibility(View.GONE);
						}
						mCardFieldListLayout.addView(layout);
						break;
					}
					case 3: {
						//=========================================================================
						// Add Address Entry item
						//=========================================================================
						LinearLayout layout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_address, new LinearLayout(mActivity), false);
						// Removing button
						FrameLayout removingLayout = layout.findViewById(R.id.frameLayout_RemoveButton);
						removingLayout.setVisibility(View.VISIBLE);
						removingLayout.setId(calcViewID(i, j, 50, true));
						removingLayout.setOnClickListener(mRemoveButtonListener);
						// Spinner
						Spinner spinner = layout.findViewById(R.id.spinner_SubType);
						spinner.setId(calcViewID(i, j, 51, true));
						ArrayList<CardFieldSubTypeItem> subTypeItems = getSubTypeItems(model.mType, false);
						ArrayList<String> subTypeList = new ArrayList<String>();
						int selectPosition = 0;
						for (CardFieldSubTypeItem item : subTypeItems) {
							if (model.mSubtype == item.mSubTypeID)
								selectPosition = item.mSpinnerID;
							subTypeList.add(CardModelManager.getCardFieldSubTypeString(mActivity, model.mType, item.mSubTypeID));
						}
						ArrayAdapter<String> subTypeAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, subTypeList);
						subTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(subTypeAdapter);
						spinner.setSelection(selectPosition);
						spinner.post(new Runnable() {
							@Override
							public void run() {
								spinner.setOnItemSelectedListener(mSpinnerListener);
							}
						});
						// Extra address data that is passed on to pick the hints
						String hintOption = model.mData[5];
						// Street
						ClearableEditText streetText = layout.findViewById(R.id.editText_Street);
						streetText.setId(calcViewID(i, j, 0, false));
						streetText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 0, hintOption));
						streetText.setText(model.mData[0]);
						streetText.post(new Runnable() {
							@Override
							public void run() {
								streetText.addTextChangedListener(new NormalTextWatcher(streetText));
							}
						});
						streetText.setOnTouchListener(mEditTextTouchListener);
						streetText.setOnFocusChangeListener(mFocusChangeListener);
						limitTextLengthOfEditText(streetText, CardModelManager.getMaxTextLengthOfField(type, 0, null));
						if (model.mType == mTypeToFocus && !mIsTipsShowing && (j == mIndexOfFieldToFocus)) { streetText.requestFocus(); }
						// City
						ClearableEditText cityText = layout.findViewById(R.id.editText_City);
						cityText.setId(calcViewID(i, j, 1, false));
						cityText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 1, hintOption));
						cityText.setText(model.mData[1]);
						cityText.post(new Runnable() {
							@Override
							public void run() {
								cityText.addTextChangedListener(new NormalTextWatcher(cityText));
							}
						});
						cityText.setOnTouchListener(mEditTextTouchListener);
						cityText.setOnFocusChangeListener(mFocusChangeListener);
						limitTextLengthOfEditText(cityText, CardModelManager.getMaxTextLengthOfField(type, 1, null));
						// State
						ClearableEditText stateText = layout.findViewById(R.id.editText_State);
						stateText.setId(calcViewID(i, j, 2, false));
						stateText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 2, hintOption));
						stateText.setText(model.mData[2]);
						stateText.post(new Runnable() {
							@Override
							public void run() {
								stateText.addTextChangedListener(new NormalTextWatcher(stateText));
							}
						});
						stateText.setOnTouchListener(mEditTextTouchListener);
						stateText.setOnFocusChangeListener(mFocusChangeListener);
						limitTextLengthOfEditText(stateText, CardModelManager.getMaxTextLengthOfField(type, 2, null));
						// Country
						ClearableEditText countryText = layout.findViewById(R.id.editText_Country);
						countryText.setId(calcViewID(i, j, 4, false));
						countryText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 4, hintOption));
						countryText.setText(model.mData[4]);
						countryText.post(new Runnable() {
							@Override
							public void run() {
								countryText.addTextChangedListener(new NormalTextWatcher(countryText));
							}
						});
						countryText.setOnTouchListener(mEditTextTouchListener);
						countryText.setOnFocusChangeListener(mFocusChangeListener);
						limitTextLengthOfEditText(countryText, CardModelManager.getMaxTextLengthOfField(type, 4, null));
						// PostalCode
						ClearableEditText postalCodeText = layout.findViewById(R.id.editText_PostalCode);
						// The postal code box uses mData[3] even though it comes after the country
						// box, which uses mData[4]. The view order differs from the data index
						// order.
						postalCodeText.setId(calcViewID(i, j, 3, false));
						postalCodeText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 3, hintOption));
						postalCodeText.setText(model.mData[3]);
						postalCodeText.post(new Runnable() {
							@Override
							public void run() {
								postalCodeText.addTextChangedListener(new NormalTextWatcher(postalCodeText));
							}
						});
						postalCodeText.setOnTouchListener(mEditTextTouchListener);
						postalCodeText.setOnFocusChangeListener(mFocusChangeListener);
						limitTextLengthOfEditText(postalCodeText, CardModelManager.getMaxTextLengthOfField(type, 3, null));
						mCardFieldListLayout.addView(layout);
						break;
					}
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 15: {
						//=========================================================================
						// Add Entry item
						//=========================================================================
						LinearLayout layout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry, new LinearLayout(mActivity), false);
						// Removing button
						FrameLayout removingLayout = layout.findViewById(R.id.frameLayout_RemoveButton);
						removingLayout.setVisibility(View.VISIBLE);
						removingLayout.setId(calcViewID(i, j, 50, true));
						removingLayout.setOnClickListener(mRemoveButtonListener);
						// Spinner
						Spinner spinner = layout.findViewById(R.id.spinner_SubType);
						spinner.setId(calcViewID(i, j, 51, true));
						ArrayList<CardFieldSubTypeItem> subTypeItems = getSubTypeItems(type, false);
						ArrayList<String> subTypeList = new ArrayList<String>();
						int selectPosition = 0;
						for (CardFieldSubTypeItem item : subTypeItems) {
							if (model.mSubtype == item.mSubTypeID)
								selectPosition = item.mSpinnerID;
							subTypeList.add(CardModelManager.getCardFieldSubTypeString(mActivity, model.mType, item.mSubTypeID));
						}
						ArrayAdapter<String> subTypeAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, subTypeList);
						subTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(subTypeAdapter);
						spinner.setSelection(selectPosition);
						spinner.post(new Runnable() {
							@Override
							public void run() {
								spinner.setOnItemSelectedListener(mSpinnerListener);
							}
						});
						// EditText
						ClearableEditText valueEditText = layout.findViewById(R.id.editText_Value);
						valueEditText.setId(calcViewID(i, j, 52, true));
						valueEditText.setHint(CardModelManager.getCardFieldTypeString(mActivity, model.mType));
						switch (type) {
							case 6: {
								valueEditText.setInputType(InputType.TYPE_CLASS_PHONE);
								valueEditText.setText(model.mValue);
								break;
							}
							case 7:
							case 9: {
								valueEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
								valueEditText.setText(model.mValue);
								break;
							}
							case 8: {
								valueEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
								valueEditText.setText(model.mValue);
								break;
							}
							// With no key listener the date cannot be typed. Date entries also
							// skip the length limit and focus request below.
							case 10: {
								valueEditText.setText(DateTimeUtil.convertViewerDateToString(model.mValue));
								valueEditText.setKeyListener(null);
								break;
							}
							default: {
								valueEditText.setText(model.mValue);
								break;
							}
						}
						valueEditText.post(new Runnable() {
							@Override
							public void run() {
								valueEditText.addTextChangedListener(new NormalTextWatcher(valueEditText));
							}
						});
						valueEditText.setOnTouchListener(mEditTextTouchListener);
						valueEditText.setOnFocusChangeListener(mFocusChangeListener);
						if (model.mType != 10) {
							limitTextLengthOfEditText(valueEditText, CardModelManager.getMaxTextLengthOfField(type, 0, null));
							if (model.mType == mTypeToFocus && !mIsTipsShowing && (j == mIndexOfFieldToFocus)) { valueEditText.requestFocus(); }
						}
						mCardFieldListLayout.addView(layout);
						break;
					}
					case 100: {
						//=========================================================================
						// Add Organization Entry item
						//=========================================================================
						LinearLayout layout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_organization, new LinearLayout(mActivity), false);
						// Removing button
						FrameLayout removingLayout = layout.findViewById(R.id.frameLayout_RemoveButton);
						removingLayout.setVisibility(View.VISIBLE);
						removingLayout.setId(calcViewID(i, j, 50, true));
						removingLayout.setOnClickListener(mRemoveButtonListener);
						// CompanyName
						ClearableEditText companyNameText = layout.findViewById(R.id.editText_CompanyName);
						companyNameText.setId(calcViewID(i, j, 1, false));
						companyNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 1, null));
						companyNameText.setText(model.mData[1]);
						companyNameText.post(new Runnable() {
							@Override
							public void run() {
								companyNameText.addTextChangedListener(new NormalTextWatcher(companyNameText));
							}
						});
						companyNameText.setOnFocusChangeListener(mFocusChangeListener);
						limitTextLengthOfEditText(companyNameText, CardModelManager.getMaxTextLengthOfField(type, 1, null));
						// In an organization entry, focus uses its own codes: 100 focuses the
						// company name, 4 the department and 5 the job title.
						if (mTypeToFocus == 100 && !mIsTipsShowing && (j == mIndexOfFieldToFocus)) { companyNameText.requestFocus(); }
						// PhoneticCompanyName
						int lang = VersionManager.getUILanguage(mActivity);
						ClearableEditText companyPhoneticNameText = layout.findViewById(R.id.editText_CompanyPhoneticName);
						// The phonetic company name appears only for UI language 2.
						if (lang == 2) {
							companyPhoneticNameText.setVisibility(View.VISIBLE);
							companyPhoneticNameText.setId(calcViewID(i, j, 2, false));
							companyPhoneticNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 2, null));
							companyPhoneticNameText.setText(model.mData[2]);
							companyPhoneticNameText.post(new Runnable() {
								@Override
								public void run() {
									companyPhoneticNameText.addTextChangedListener(new NormalTextWatcher(companyPhoneticNameText));
								}
							});
							companyPhoneticNameText.setOnTouchListener(mEditTextTouchListener);
							companyPhoneticNameText.setOnFocusChangeListener(mFocusChangeListener);
							limitTextLengthOfEditText(companyPhoneticNameText, CardModelManager.getMaxTextLengthOfField(type, 2, null));
						} else {
							companyPhoneticNameText.setVisibility(View.GONE);
						}
						// Department
						ClearableEditText departmentText = layout.findViewById(R.id.editText_Department);
						departmentText.setId(calcViewID(i, j, 4, false));
						departmentText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 4, null));
						departmentText.setText(model.mData[4]);
						departmentText.post(new Runnable() {
							@Override
							public void run() {
								departmentText.addTextChangedListener(new NormalTextWatcher(departmentText));
							}
						});
						departmentText.setOnFocusChangeListener(mFocusChangeListener);
						limitTextLengthOfEditText(departmentText, CardModelManager.getMaxTextLengthOfField(type, 4, null));
						if (mTypeToFocus == 4 && !mIsTipsShowing && (j == mIndexOfFieldToFocus)) { departmentText.requestFocus(); }
						// JobTitle
						ClearableEditText jobTitleText = layout.findViewById(R.id.editText_JobTitle);
						jobTitleText.setId(calcViewID(i, j, 6, false));
						jobTitleText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 6, null));
						jobTitleText.setText(model.mData[6]);
						jobTitleText.post(new Runnable() {
							@Override
							public void run() {
								jobTitleText.addTextChangedListener(new NormalTextWatcher(jobTitleText));
							}
						});
						jobTitleText.setOnFocusChangeListener(mFocusChangeListener);
						limitTextLengthOfEditText(jobTitleText, CardModelManager.getMaxTextLengthOfField(type, 6, null));
						if (mTypeToFocus == 5 && !mIsTipsShowing  && (j == mIndexOfFieldToFocus)) { jobTitleText.requestFocus(); }
						mCardFieldListLayout.addView(layout);
						break;
					}
					case 104: {
						//=========================================================================
						// Add Single Text Entry item
						//=========================================================================
						LinearLayout layout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_singletext, new LinearLayout(mActivity), false);
						// Removing button
						FrameLayout removingLayout = layout.findViewById(R.id.frameLayout_RemoveButton);
						removingLayout.setVisibility(View.VISIBLE);
						removingLayout.setId(calcViewID(i, j, 50, true));
						removingLayout.setOnClickListener(mRemoveButtonListener);
						// EditText
						ClearableEditText singleValueText = layout.findViewById(R.id.editText_Value);
						singleValueText.setId(calcViewID(i, j, 52, true));
						singleValueText.setHint(CardModelManager.getCardFieldTypeString(mActivity, model.mType));
						// In this branch model.mType is 104, so this always passes true.
						singleValueText.setSingleLine(model.mType != 11);
						// Both branches remove the key listener, so the value cannot be typed in
						// either case.
						switch (type) {
							case 104: {
								singleValueText.setText(DateTimeUtil.convertViewerDateToString(model.mValue));
								singleValueText.setKeyListener(null);
								break;
							}
							default: {
								singleValueText.setText(model.mValue);
								singleValueText.setKeyListener(null);
								break;
							}
						}
						singleValueText.post(new Runnable() {
							@Override
							public void run() {
								singleValueText.addTextChangedListener(new NormalTextWatcher(singleValueText));
							}
						});
						singleValueText.setOnTouchListener(mEditTextTouchListener);
						mCardFieldListLayout.addView(layout);
						break;
					}
				}
			}
			//=========================================================================
			// Add "add item" button
			//=========================================================================
			if (models.size() < CardModelManager.getMaxNumberOfCardField(type)) {
				// Add line
				if (models.size() > 0) {
					view = mLayoutInflater.inflate(R.layout.item_cardeditor_section_sub, new FrameLayout(mActivity), false);
					mCardFieldListLayout.addView(view);
				}
				// Add "add item" button
				LinearLayout layout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_additem, new LinearLayout(mActivity), false);
				// The add button's ID encodes only the group ordinal, with entry 0 and slot 0.
				layout.setId(calcViewID(i, 0, 0, true));
				layout.setOnClickListener(mAddButtonListener);
				TextView textView1 = layout.findViewById(R.id.textView_AddItem);
				String add = mActivity.getResources().getString(R.string.Data_Add);
				if (!VersionManager.isEastLanguage(mActivity))
					add += " ";
				textView1.setText(add + CardModelManager.getCardFieldTypeString(mActivity, type));
				mCardFieldListLayout.addView(layout);
			}
			//=========================================================================
			// Add Separator line
			//=========================================================================
			view = mLayoutInflater.inflate(R.layout.item_cardeditor_section_end, new FrameLayout(mActivity), false);
			mCardFieldListLayout.addView(view);
		}
		//=========================================================================
		// Add Category section.
		//=========================================================================
		if (!((CardEditorActivity) mActivity).mIsSecretary) {
			view = mLayoutInflater.inflate(R.layout.item_cardeditor_section_start, new FrameLayout(mActivity), false);
			textView = view.findViewById(androidx.media.R.id.title);
			textView.setText(mActivity.getResources().getString(R.string.Com_Category));
			mCardFieldListLayout.addView(view);
			//=========================================================================
			// Add Category Entry item
			//=========================================================================
			LinearLayout layout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);
			layout.setOnClickListener(mGroupsOnClickListener);
			FrameLayout removingLayout = layout.findViewById(R.id.frameLayout_Avatar);
			removingLayout.setVisibility(View.GONE);
			TextView textView2 = layout.findViewById(R.id.textView_Text);
			StringBuilder sb = new StringBuilder();
			for (CategoryModel group : CardEditorActivity.mCard.mGroups) {
				// The default All, Unverified and Favorites groups are left out. Trees are joined
				// with ";" and no trailing separator, for example "Work;Clients".
				if (StringUtil.isValid(group.mGUID)
						&& (!group.mGUID.equals(Global.DEFAULT_UUID.ALL))
						&& (!group.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED))
						&& (!group.mGUID.equals(Global.DEFAULT_UUID.FAVORITES))) { // Don't display the default groups
					String tree = GroupManager.queryTreeOfCategory(mActivity, group);
					if (StringUtil.isValid(sb.toString()))
						sb.append(";");
					sb.append(tree);
				}
			}
			textView2.setText(sb.toString());
			ImageView arrowImageView = layout.findViewById(R.id.imageView_ActionIcon);
			arrowImageView.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_button_chevron));
			removingLayout = layout.findViewById(R.id.frameLayout_ActionButton);
			removingLayout.setVisibility(View.VISIBLE);
			removingLayout.setOnClickListener(mGroupsOnClickListener);
			mCardFieldListLayout.addView(layout);

			// Add line
			view = mLayoutInflater.inflate(R.layout.item_cardeditor_section_sub, new FrameLayout(mActivity), false);
			mCardFieldListLayout.addView(view);

			// The export row is built only when mEditMode is not 0.
			if (mEditMode != 0) {
				//=========================================================================
				// Add export Entry item
				//=========================================================================
				LinearLayout exportLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_export, new FrameLayout(mActivity), false);
				LinearLayout itemChange = exportLayout.findViewById(R.id.account_change);
				itemChange.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ExportAccountFragment exportAccountFragment =
								new ExportAccountFragment();
						exportAccountFragment.show(mActivity.getFragmentManager(), "export_account");
					}
				});
				textView = exportLayout.findViewById(androidx.media.R.id.title);
				textView.setText(mActivity.getResources().getString(R.string.Com_FieldType_Export));

				String account = AppPreferenceManager.getInstance().getTargetAccountName(mActivity);

				String accountName = account;

				// An empty target account name is shown as the phone contacts label.
				if (accountName.length() == 0)
					accountName = mActivity.getResources().getString(R.string.Com_PhoneContacts);

				mAccountNameTextView = exportLayout.findViewById(R.id.account_name);
				mAccountNameTextView.setText(accountName);

				account = AppPreferenceManager.getInstance().getTargetAccountCategory(mActivity);

				String groupName = account;

				// The local category index is shown as the All Contacts label, not the stored
				// category name.
				if (AppPreferenceManager.getInstance().getTargetAccountCategoryID(mActivity) == GroupDefs.LOCAL_CATEGORY_INDEX)
					groupName = mActivity.getResources().getString(R.string.Com_AllContacts);

				mAccountGroupTextView = exportLayout.findViewById(R.id.account_group);
				mAccountGroupTextView.setText(groupName);
				final CheckBox checkBoxExport = exportLayout.findViewById(R.id.checkBox_ExportButton);
				checkBoxExport.setChecked(AppPreferenceManager.getExportToContact(mActivity));
				FrameLayout frameLayoutExport = exportLayout.findViewById(R.id.frameLayout_ExportButton);
				frameLayoutExport.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The stored preference is flipped, then read back, so the checkbox shows
						// what was actually stored. Users without export ability get a toast
						// instead.
						if (AppPreferenceManager.getInstance().getUserExportAbility(mActivity)) {
							AppPreferenceManager.setExportToContact(mActivity, !AppPreferenceManager.getExportToContact(mActivity));
							checkBoxExport.setChecked(AppPreferenceManager.getExportToContact(mActivity));
						} else {
							Toast.makeText(mActivity, R.string.Com_Export_Permission_Failed, Toast.LENGTH_LONG).show();
						}
					}
				});
				// Mode 3 shows the export state but disables toggling it.
				if (mEditMode == 3) {
					frameLayoutExport.setEnabled(false);
				}
				// Without export ability the stored preference is forced off and the account
				// chooser is disabled.
				if (!AppPreferenceManager.getInstance().getUserExportAbility(mActivity)) {
					AppPreferenceManager.setExportToContact(mActivity, false);
					itemChange.setEnabled(false);
				}
				arrowImageView = exportLayout.findViewById(R.id.imageView_ActionIcon);
				arrowImageView.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_button_chevron));
				mCardFieldListLayout.addView(exportLayout);
			}
			//=========================================================================
			// Add Viewer Account section.
			//=========================================================================
			view = mLayoutInflater.inflate(R.layout.item_cardeditor_section_start, new FrameLayout(mActivity), false);
			textView = view.findViewById(androidx.media.R.id.title);
			textView.setText(mActivity.getResources().getString(R.string.Com_Contact_Viewer_Title));
			mCardFieldListLayout.addView(view);
			String globalShareRule = AppPreferenceManager.getInstance().getGlobalShareRule(mActivity);
			boolean condShareAll;
			// When the global share rule is "ALL", the viewer row gets no click listeners and
			// setViewerAccount receives true.
			if(StringUtil.isValid(globalShareRule) && globalShareRule.equals("ALL"))
				condShareAll = true;
			else
				condShareAll = false;
			//=========================================================================
			// Add Viewer Account Entry item
			//=========================================================================
			layout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardviewer_entry_singletext, new LinearLayout(mActivity), false);
			if (!condShareAll)
				layout.setOnClickListener(mViewerAccountOnClickListener);
			FrameLayout removingLayout2 = layout.findViewById(R.id.frameLayout_Avatar);
			removingLayout2.setVisibility(View.GONE);
			mViewerAccount = layout.findViewById(R.id.textView_Text);
			setViewerAccount(condShareAll);
			arrowImageView = layout.findViewById(R.id.imageView_ActionIcon);
			arrowImageView.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_button_chevron));
			removingLayout2 = layout.findViewById(R.id.frameLayout_ActionButton);
			removingLayout2.setVisibility(View.VISIBLE);
			if (!condShareAll)
				removingLayout2.setOnClickListener(mViewerAccountOnClickListener);
			mCardFieldListLayout.addView(layout);
		}
		//=========================================================================
		// Add Other section.
		//=========================================================================
		view = mLayoutInflater.inflate(R.layout.item_cardeditor_section_start, new FrameLayout(mActivity), false);
		textView = view.findViewById(androidx.media.R.id.title);
		textView.setText(mActivity.getResources().getString(R.string.Com_FieldType_Other));
		mCardFieldListLayout.addView(view);
		//=========================================================================
		// Add CompanyNumber item
		//=========================================================================
		if (CardEditorActivity.mCard.mNormalizedFields.get(11).size() == 0) {
			CardFieldModel model = CardModelManager.createDefaultNormalizedField(11);
			CardEditorActivity.mCard.mNormalizedFields.get(11).add(model);
		}
		LinearLayout layout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_labeltext, new LinearLayout(mActivity), false);
		// Removing button
		FrameLayout removingLayout = layout.findViewById(R.id.frameLayout_RemoveButton);
		removingLayout.setVisibility(View.GONE);
		String str_Number = CardModelManager.getCardFieldTypeString(mActivity, 14);
		TextView textView1 = layout.findViewById(R.id.textView_Label);
		textView1.setText(str_Number);
		// EditText
		ClearableEditText valueEditText = layout.findViewById(R.id.editText_Value);
		// The ID uses slot ordinal 11 directly, entry 0, slot 0.
		valueEditText.setId(calcViewID(11, 0, 0, true));
		valueEditText.setHint(str_Number);
		valueEditText.setSingleLine(true);
		valueEditText.setText(CardEditorActivity.mCard.mNormalizedFields.get(11).get(0).mValue);
		ClearableEditText companyNumberText = valueEditText;
		valueEditText.post(new Runnable() {
			@Override
			public void run() {
				companyNumberText.addTextChangedListener(new NormalTextWatcher(companyNumberText));
			}
		});
		valueEditText.setOnTouchListener(mEditTextTouchListener);
		valueEditText.setOnFocusChangeListener(mFocusChangeListener);
		limitTextLengthOfEditText(valueEditText, CardModelManager.getMaxTextLengthOfField(14, 0, null));
		mCardFieldListLayout.addView(layout);
		// Add line
		view = mLayoutInflater.inflate(R.layout.item_cardeditor_section_sub, new FrameLayout(mActivity), false);
		mCardFieldListLayout.addView(view);
		//=========================================================================
		// Add Nickname item
		//=========================================================================
		if (CardEditorActivity.mCard.mNormalizedFields.get(10).size() == 0) {
			CardFieldModel model = CardModelManager.createDefaultNormalizedField(10);
			CardEditorActivity.mCard.mNormalizedFields.get(10).add(model);
		}
		layout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_labeltext, new LinearLayout(mActivity), false);
		// Removing button
		removingLayout = layout.findViewById(R.id.frameLayout_RemoveButton);
		removingLayout.setVisibility(View.GONE);
		String str_Alias = CardModelManager.getCardFieldTypeString(mActivity, 105);
		textView1 = layout.findViewById(R.id.textView_Label);
		textView1.setText(str_Alias);

		// EditText
		valueEditText = layout.findViewById(R.id.editText_Value);
		valueEditText.setId(calcViewID(10, 0, 0, true));
		valueEditText.setHint(str_Alias);
		valueEditText.setSingleLine(true);
		valueEditText.setText(CardEditorActivity.mCard.mNormalizedFields.get(10).get(0).mValue);
		ClearableEditText nicknameText = valueEditText;
		valueEditText.post(new Runnable() {
			@Override
			public void run() {
				nicknameText.addTextChangedListener(new NormalTextWatcher(nicknameText));
			}
		});
		valueEditText.setOnTouchListener(mEditTextTouchListener);
		limitTextLengthOfEditText(valueEditText, CardModelManager.getMaxTextLengthOfField(105, 0, null));
		mCardFieldListLayout.addView(layout);
		//=========================================================================
		// Add Custom field section and items
		//=========================================================================
		if ((mCustomFieldDtoList != null) && (mCustomFieldDtoList.size() > 0)) {
			view = mLayoutInflater.inflate(R.layout.item_cardeditor_section_start, new FrameLayout(mActivity), false);
			textView = view.findViewById(androidx.media.R.id.title);
			textView.setText(mActivity.getResources().getString(R.string.Com_FieldType_Custom));
			mCardFieldListLayout.addView(view);
			// ArrayList.clone is shallow, so the models in the copy are the same objects that go
			// back into the card.
			ArrayList<CardFieldModel> modelsClone = (ArrayList<CardFieldModel>) (CardEditorActivity.mCard.mNormalizedFields.get(13)).clone();
			CardEditorActivity.mCard.mNormalizedFields.get(13).clear();
			for (int i = 0; i < mCustomFieldDtoList.size(); i++) {
				if (i > 0) { // Add line
					view = mLayoutInflater.inflate(R.layout.item_cardeditor_section_sub, new FrameLayout(mActivity), false);
					mCardFieldListLayout.addView(view);
				}
				CustomFieldDto customFieldDto = mCustomFieldDtoList.get(i);
				CardFieldModel model = null;
				for (CardFieldModel modelAtIndex : modelsClone) {
					if (customFieldDto.guid.equals(modelAtIndex.mData[1])) {
						model = modelAtIndex;
						break;
					}
				}
				if (model == null) {
					model = CardModelManager.createDefaultNormalizedField(13);
					model.mData[1] = customFieldDto.guid;
					CardEditorActivity.mCard.mNormalizedFields.get(13).add(model);
				} else {
					CardEditorActivity.mCard.mNormalizedFields.get(13).add(model);
				}
				// Attributes not listed here get no row, but their entry stays in slot 13 and
				// their index still counts toward the separator lines.
				switch (customFieldDto.customFieldContactAttribute) {
					case "TEXT":
					case "EMAIL":
					case "NUMBER":
					case "URL":
					case "DATE":
					case "DATE_TIME":
					case "FLOAT":
					{
						// By this point model.mData[1] always equals the field guid, because it
						// was either matched on it or set to it above, so this is always
						// model.mValue.
						String strValue = customFieldDto.guid.equals(model.mData[1]) ? model.mValue : "";
						//=========================================================================
						// Add Label Text Entry item
						//=========================================================================
						layout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_labeltext, new LinearLayout(mActivity), false);
						// Removing button
						removingLayout = layout.findViewById(R.id.frameLayout_RemoveButton);
						removingLayout.setVisibility(View.GONE);
						// TextView
						textView1 = layout.findViewById(R.id.textView_Label);
						textView1.setText(customFieldDto.customFieldName);
						// EditText
						valueEditText = layout.findViewById(R.id.editText_Value);
						// Position i is the same in the DTO list and in the rebuilt slot 13, so
						// the ID leads back to this entry's mData[1] slot.
						valueEditText.setId(calcViewID(13, i, 1, false));
						valueEditText.setSingleLine(true);
						switch (customFieldDto.customFieldContactAttribute) {
							case "TEXT":
							case "EMAIL":
							case "NUMBER":
							case "URL":
							case "FLOAT": {
								valueEditText.setText(strValue);
								ClearableEditText customValueText = valueEditText;
								valueEditText.post(new Runnable() {
									@Override
									public void run() {
										customValueText.addTextChangedListener(new CustomTextWatcher(customValueText));
									}
								});
								break;
							}
							case "DATE": {
								String strDatetime = "";
								// The stored form yyyy-MM-dd HH:mm:ss.SSS is shown as yyyy/MM/dd.
								// On ParseException the box shows an empty string.
								try {
									strDatetime = DateTimeUtil.changeDateFormat(strValue, "yyyy-MM-dd HH:mm:ss.SSS",
											"yyyy/MM/dd");
								} catch (ParseException e) {
									e.printStackTrace();
								}
								valueEditText.setText(strDatetime);
								valueEditText.setKeyListener(null);
								break;
							}
							case "DATE_TIME": {
								String strDatetime = "";
								// The same conversion applies here, but the time is kept to
								// minutes as yyyy/MM/dd HH:mm.
								try {
									strDatetime = DateTimeUtil.changeDateFormat(strValue, "yyyy-MM-dd HH:mm:ss.SSS",
											"yyyy/MM/dd HH:mm");
								} catch (ParseException e) {
									e.printStackTrace();
								}
								valueEditText.setText(strDatetime);
								valueEditText.setKeyListener(null);
								break;
							}
							default: {
								valueEditText.setText(strValue);
								ClearableEditText otherValueText = valueEditText;
								valueEditText.post(new Runnable() {
									@Override
									public void run() {
										otherValueText.addTextChangedListener(new CustomTextWatcher(otherValueText));
									}
								});
								break;
							}
						}
						// DATE and DATE_TIME keep the default input type. They are read-only
						// because the key listener was removed above.
						switch (customFieldDto.customFieldContactAttribute) {
							case "EMAIL": {
								valueEditText.setHint(R.string.Com_CustomFieldType_Email);
								valueEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
								break;
							}
							case "NUMBER": {
								valueEditText.setHint(R.string.Com_CustomFieldType_Number);
								valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
								break;
							}
							case "FLOAT": {
								valueEditText.setHint(R.string.Com_CustomFieldType_Float);
								valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
								break;
							}
							case "URL": {
								valueEditText.setHint(R.string.Com_CustomFieldType_URL);
								valueEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
								break;
							}
							case "TEXT": {
								valueEditText.setHint(R.string.Com_CustomFieldType_Text);
								valueEditText.setInputType(InputType.TYPE_CLASS_TEXT);
								break;
							}
							case "DATE": {
								valueEditText.setHint(R.string.Com_CustomFieldType_Date);
								break;
							}
							case "DATE_TIME": {
								valueEditText.setHint(R.string.Com_CustomFieldType_DateTime);
								break;
							}
						}
						valueEditText.setOnTouchListener(mEditTextTouchListener);
						// Custom fields take their length limit from type 101, chosen by the field
						// attribute.
						limitTextLengthOfEditText(valueEditText, CardModelManager.getMaxTextLengthOfField(101, 0, customFieldDto.customFieldContactAttribute));
						mCardFieldListLayout.addView(layout);
						break;
					}
					case "PICKLIST": {
						//=========================================================================
						// Add Single Spinner Entry item
						//=========================================================================
						layout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_labelspinner, new LinearLayout(mActivity), false);
						// Removing button
						removingLayout = layout.findViewById(R.id.frameLayout_RemoveButton);
						removingLayout.setVisibility(View.GONE);
						// TextView
						textView1 = layout.findViewById(R.id.textView_Label);
						textView1.setText(customFieldDto.customFieldName);
						// Spinner
						Spinner spinner = layout.findViewById(R.id.spinner_PickList);
						spinner.setId(calcViewID(13, i, 1, false));
						int selectPosition = 0;
						ArrayList<String> contents = new ArrayList<String>();
						ArrayList<CustomFieldContentDto> customFieldContentDto = customFieldDto.picklistContents;
						// For a picklist, mData[1] holds the field guid and mValue holds the guid
						// of the chosen content item.
						String strValue = model.mData[1];
						if (customFieldDto.guid.equals(strValue)) {
							// Position 0 is the empty entry, so the contents start at 1
							int j = 0;
							for (CustomFieldContentDto item : customFieldContentDto) {
								if (item.guid.equals(model.mValue)) {
									selectPosition = j + 1;
								}
								j++;
							}
						}
						contents.add("");
						for (CustomFieldContentDto item : customFieldDto.picklistContents) {
							contents.add(item.content);
						}
						ArrayAdapter<String> subTypeAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, contents);
						subTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(subTypeAdapter);
						spinner.setSelection(selectPosition);
						spinner.post(new Runnable() {
							@Override
							public void run() {
								spinner.setOnItemSelectedListener(mCustomSpinnerListener);
							}
						});
						mCardFieldListLayout.addView(layout);
						break;
					}
				}
			}
		}
	}
}
