package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.interfaces.normals.sheets.TopSheet;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.AddressUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.CustomFieldDto;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Builds the card editing form from CardEditorActivity.mCard.mNormalizedFields and writes each
 * edit back into those models. Every edit sets the activity's mIsContentsEdited flag.
 */
public class CardEditorFragment extends Fragment {
    // Multipliers used to encode field-list, field and data positions into view ids.
    private static final int INDEX_MULTIPLE_FIELDS_POSITION = 1000000;

    private static final int INDEX_MULTIPLE_FIELD_POSITION = 10000;

    private static final int INDEX_MULTIPLE_DATA_POSITION = 100;

    /**
     * These control ids (50 to 52) are all below INDEX_MULTIPLE_DATA_POSITION (100), the smallest
     * multiplier.
     */
    private static final int REMOVE_BUTTON_ID = 50;

    private static final int SPINNER_ID = 51;

    private static final int FIELD_ID = 52;

    private final static String TAG = "CardEditorFragment";

    private static final float CARD_IMAGE_HEIGHT_RATIO = 0.33f;
    private float CARD_IMAGE_WIDTH;
    private float CARD_IMAGE_HEIGHT;

    public static boolean mIsFrontImage = true;

    private View mRootView;
    public int mTypeToFocus = 0;
    public int mIndexOfFieldToFocus = 0;
    public int mFocusFieldID = -1;
    private LinearLayout mProfileFrame;
    private static TextView mAccountNameTextView;
    private static TextView mAccountGroupTextView;
    private TextView mViewerAccount;

    public ArrayList<CustomFieldDto> mCustomFieldDtoList = null;
    private LinearLayout mCardFieldListLayout;
    private TopSheet mTopSheet;

    private RelativeLayout mSecretaryToolBar;
    private RelativeLayout mRelativeLayoutToolBar;

    private ImageView mImageViewFavorites;

    private LayoutInflater mLayoutInflater;
    private Activity mActivity;

    private boolean mIsTipsShowing;

    private Bitmap mImageBitmap = null;
    private ProgressDialog mProgressDialog = null;
    private CardFieldImage mFieldImage;

    private View.OnClickListener mRemoveButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The list and the field are both found from the ids encoded in the button's view id,
            // so the button must carry an encoded id.
            ArrayList<CardFieldModel> fieldList = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(v.getId()));
            CardFieldModel field = fieldList.get(getFieldPosition(v.getId()));
            fieldList.remove(field);

            hideKeyboard(v);

            ((CardEditorActivity) mActivity).mIsContentsEdited = true;

            // The view ids hold field positions, so removing a field shifts the positions of the
            // fields after it. The whole form is rebuilt so that no view keeps a stale position.
            loadFieldListLayouts();
        }
    };

    private View.OnClickListener mAddButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ArrayList<CardFieldModel> cardFieldList = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(v.getId()));
            CardFieldModel cardFieldModel = CardModelManager.createDefaultNormalizedField(getFieldsPosition(v.getId()));
            // Field list 4 needs its country set up front. The code goes in slot 5 first because
            // the name in slot 4 is looked up from it; these are the same two slots the country
            // picker in the touch handler reads and writes.
            if (getFieldsPosition(v.getId()) == 4) {
                cardFieldModel.mData[5] = StringUtil.filterNull(AddressUtil.getDefaultCountryCode(mActivity));
                cardFieldModel.mData[4] = StringUtil.filterNull(AddressUtil.queryCountryNameByCode(mActivity, cardFieldModel.mData[5], -1));
            }
            cardFieldList.add(cardFieldModel);

            // Types 10 and 104 are edited through a date picker, not the keyboard, so no field is
            // marked for focus after the rebuild.
            if (cardFieldModel.mType == 10
                    || cardFieldModel.mType == 104) {
                hideKeyboard(v);
                mTypeToFocus = 0;
                mIndexOfFieldToFocus = 0;
            } else {
                mTypeToFocus = cardFieldModel.mType;
                // The new field was appended, so it is the last one in the list.
                mIndexOfFieldToFocus = cardFieldList.size() - 1;
            }

            ((CardEditorActivity) mActivity).mIsContentsEdited = true;

            // Rebuilding gives the new field a view whose id encodes its position. It also applies
            // the focus target set above.
            loadFieldListLayouts();
        }
    };

    private AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            final CardFieldModel cardFieldModel = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(adapterView.getId())).get(getFieldPosition(adapterView.getId()));
            // The position indexes the same list getSubTypeItems returns, so the spinner's entries
            // must be built from that list in the same order.
            final int subTypeID = getSubTypeItems(cardFieldModel.mType, false).get(position).mSubTypeID;
            // Android also calls onItemSelected when a spinner is first filled. The edited flag is
            // only set when the subtype really changes.
            if (cardFieldModel.mSubtype != subTypeID) {
                cardFieldModel.mSubtype = subTypeID;
                ((CardEditorActivity) mActivity).mIsContentsEdited = true;
            }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> adapterView) {
        }
    };

    /**
     * Spinner for a custom picklist field: slot getDataPosition of the field gets the custom
     * field's guid, and mValue gets the chosen entry's guid.
     */
    private AdapterView.OnItemSelectedListener mCustomSpinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            final CardFieldModel cardFieldModel = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(adapterView.getId())).get(getFieldPosition(adapterView.getId()));
            // mCustomFieldDtoList is indexed by the field position, so its order must match the
            // order of the field list.
            final CustomFieldDto customFieldDto = mCustomFieldDtoList.get(getFieldPosition(adapterView.getId()));
            cardFieldModel.mData[getDataPosition(adapterView.getId())] = customFieldDto.guid;
            // Spinner position 0 stands for no choice and stores "". Any other position maps to
            // the entry one below it, e.g. position 3 gives picklistContents entry 2. A position
            // past the end also stores "".
            cardFieldModel.mValue = position - 1 >= 0 && position - 1 < customFieldDto.picklistContents.size() ? customFieldDto.picklistContents.get(position - 1).guid : "";
            Log.d("ZenveTia", String.format("mCustomSpinnerListener onItemSelected: [%s] [%s]", cardFieldModel.mData[getDataPosition(adapterView.getId())], cardFieldModel.mValue));
            ((CardEditorActivity) mActivity).mIsContentsEdited = true;
        }

        @Override
        public void onNothingSelected(final AdapterView<?> adapterView) {
        }
    };

    /**
     * Pairs a spinner entry id with the subtype id stored in CardFieldModel.mSubtype.
     */
    private class CardFieldSubTypeItem {
        int mSpinnerID;
        int mSubTypeID;

        CardFieldSubTypeItem(int spinnerID, int subTypeID) {
            mSpinnerID = spinnerID;
            mSubTypeID = subTypeID;
        }
    }

    private int mWhichCountry = 0;
    private int mWhichCountryArea = 0;

    private int mEditMode = 0;

    /**
     * One instance serves every field view, so the date and calendar members below are shared.
     * They are reset each time a date picker is opened.
     */
    private View.OnTouchListener mEditTextTouchListener = new View.OnTouchListener() {

        String mCustomFieldType;
        int mYear;
        int mMonth;
        int mDayOfMonth;
        int mHour;
        int mMinute;
        Calendar mCalendar;
        boolean mIsFoundDate;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            CardFieldModel field = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(v.getId())).get(getFieldPosition(v.getId()));
            int dataPosition = getDataPosition(v.getId());
            int UILanguage = VersionManager.getUILanguage(mActivity);
            // Stays null unless this is a type 101 field whose guid in slot 1 matches a loaded
            // custom field definition.
            mCustomFieldType = null;

            if (field.mType == 101
                    && mCustomFieldDtoList != null) {
                for (CustomFieldDto customFieldDto : mCustomFieldDtoList) {
                    if (customFieldDto.guid.equals(field.mData[1])) {
                        mCustomFieldType = customFieldDto.customFieldContactAttribute;
                        break;
                    }
                }
            }

            // Returning true on ACTION_DOWN consumes the touch so the text view neither takes
            // focus nor opens the keyboard. Those slots get their dialog on ACTION_UP instead.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    switch (field.mType) {
                        case 1:
                            if (UILanguage == 3
                                    || UILanguage == 2) {
                                // Only UI languages 2 and 3 have phonetic dialogs, on data slots 5
                                // and 7.
                                if (dataPosition == 5
                                        || dataPosition == 7) {
                                    return true;
                                }
                            }
                            return false;
                        case 3:
                            return dataPosition == 4;
                        case 10:
                        case 104:
                            return true;
                        case 100:
                            if (UILanguage == 3
                                    || UILanguage == 2) {
                                if (dataPosition == 2) {
                                    return true;
                                }
                            }
                            return false;
                        case 101:
                            if (StringUtil.isValid(mCustomFieldType)) {
                                switch (mCustomFieldType) {
                                    case "DATE_TIME":
                                    case "DATE":
                                        return true;
                                }
                            }
                            return dataPosition == 4;
                    }
                    // Other field types continue with the ACTION_UP handling.
                case MotionEvent.ACTION_UP:
                    break;
                default:
                    return false;
            }

            // Records which field should get focus after a rebuild. Date-picked fields clear the
            // target and hide the keyboard instead.
            switch (field.mType) {
                case 10:
                case 104:
                    hideKeyboard(v);
                    mTypeToFocus = 0;
                    mIndexOfFieldToFocus = 0;
                    break;
                case 101:
                    if (StringUtil.isValid(mCustomFieldType)) {
                        switch (mCustomFieldType) {
                            default:
                                mTypeToFocus = field.mType;
                                mIndexOfFieldToFocus = getFieldPosition(v.getId());
                                break;
                            case "DATE_TIME":
                            case "DATE":
                                hideKeyboard(v);
                                mTypeToFocus = 0;
                                mIndexOfFieldToFocus = 0;
                                break;
                        }
                    } else {
                        mTypeToFocus = field.mType;
                        mIndexOfFieldToFocus = getFieldPosition(v.getId());
                    }
                    break;
                default:
                    mTypeToFocus = field.mType;
                    mIndexOfFieldToFocus = getFieldPosition(v.getId());
                    break;
            }

            // Opens a dialog for the slots that were blocked on ACTION_DOWN. Returning false lets
            // the text view handle the touch as normal typing.
            switch (field.mType) {
                case 1:
                    if (dataPosition == 5
                            || dataPosition == 7) {
                        if (UILanguage == 2) {
                            if (dataPosition == 5) {
                                // Slot 5 is filled from slot 1 and slot 7 from slot 3. The dialog
                                // gets both the current value and the source text.
                                showPhoneticNameDialogJapan(v, field.mData[dataPosition], StringUtil.filterNull(field.mData[1]));
                            } else {
                                showPhoneticNameDialogJapan(v, field.mData[dataPosition], StringUtil.filterNull(field.mData[3]));
                            }
                        } else if (UILanguage == 3) {
                            // An existing phonetic value is edited as it is. Otherwise a
                            // suggestion is generated from the matching name slot.
                            if (StringUtil.isValid(field.mData[dataPosition])) {
                                showPhoneticNameDialogCustom(v, field.mData[dataPosition]);
                            } else if (dataPosition == 5) {
                                showPhoneticNameDialogCustom(v, StringUtil.filterNull(CardModelManager.getPhonetic(mActivity, StringUtil.filterNull(field.mData[1]))));
                            } else {
                                showPhoneticNameDialogCustom(v, StringUtil.filterNull(CardModelManager.getPhonetic(mActivity, StringUtil.filterNull(field.mData[3]))));
                            }
                        }
                        return true;
                    }
                    return false;
                case 3:
                    if (dataPosition == 4) {
                        final int localDefaultLanguage = AddressUtil.getLocalDefaultLanguage(mActivity);
                        // The names shown here and the codes read back in the click handler must
                        // come from the same table order. The chosen index is used on the codes
                        // table, both built from slot 5 and the same language.
                        final String[] items = AddressUtil.getFrequentlyCountryNameTable(mActivity, field.mData[5], localDefaultLanguage);
                        new AlertDialog.Builder(mActivity)
                                .setCancelable(true)
                                .setTitle(R.string.Tip_SelectCountry)
                                .setItems(items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // -1 marks that no second-level area list was used. A
                                        // numeric code means the choice opens a second list, and
                                        // the number is kept as the area.
                                        mWhichCountryArea = -1;
                                        mWhichCountry = which;
                                        dialog.dismiss();
                                        int localDefaultLanguage = AddressUtil.getLocalDefaultLanguage(mActivity);
                                        final String[] contryData = AddressUtil.getFrequentlyDisplayCountryCodeTable(mActivity, field.mData[5], localDefaultLanguage);

                                        String counntry = contryData[mWhichCountry];
                                        if (StringUtil.isInteger(counntry)) {
                                            mWhichCountryArea = Integer
                                                    .valueOf(counntry);
                                            String[] items = AddressUtil
                                                    .getSecondDisplayCountryNameTable(
                                                            mActivity,
                                                            localDefaultLanguage);

                                            new AlertDialog.Builder(mActivity)
                                                    .setCancelable(true)
                                                    .setTitle(R.string.Tip_SelectCountry)
                                                    .setItems(items,
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(
                                                                        DialogInterface dialog, int which) {
                                                                    // From here on mWhichCountry indexes the
                                                                    // second-level list, not the first.
                                                                    mWhichCountry = which;
                                                                    showCountryDisplayLanguageDialog(v);
                                                                }
                                                            }).show();
                                        } else {
                                            showCountryDisplayLanguageDialog(v);
                                        }
                                    }
                                })
                                .show();
                        return true;
                    }
                    return false;
                case 100:
                    if (dataPosition == 2) {
                        if (UILanguage == 2) {
                            showPhoneticNameDialogJapan(v, field.mData[dataPosition], CardModelManager.getTrimCompany(StringUtil.filterNull(field.mData[1])));
                        } else if (UILanguage == 3) {
                            if (StringUtil.isValid(field.mData[dataPosition])) {
                                showPhoneticNameDialogCustom(v, field.mData[dataPosition]);
                            } else {
                                showPhoneticNameDialogCustom(v, StringUtil.filterNull(CardModelManager.getPhonetic(mActivity, StringUtil.filterNull(field.mData[1]))));
                            }
                        }
                        return true;
                    }
                    return false;
                case 10:
                case 104:
                case 101:
                    // Type 101 only gets a date picker when its custom field type is DATE or
                    // DATE_TIME. Any other type, or none, is typed as text.
                    if (field.mType == 101) {
                        if (!StringUtil.isValid(mCustomFieldType)) {
                            return false;
                        }
                        switch (mCustomFieldType) {
                            case "DATE_TIME":
                            case "DATE":
                                break;
                            default:
                                return false;
                        }
                    }
                    mCalendar = Calendar.getInstance();
                    mCalendar.setTimeZone(TimeZone.getDefault());
                    mIsFoundDate = true;
                    try {
                        // mValue is stored as "yyyy-MM-dd HH:mm:ss.SSS" with a 1-based month. A
                        // value that fails to parse falls back to today, and mIsFoundDate is
                        // cleared so the time also defaults to now.
                        mYear = Integer.valueOf(DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd HH:mm:ss.SSS", "yyyy"));
                        mMonth = Integer.valueOf(DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd HH:mm:ss.SSS", "MM"));
                        mDayOfMonth = Integer.valueOf(DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd HH:mm:ss.SSS", "dd"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        mYear = mCalendar.get(Calendar.YEAR);
                        mMonth = mCalendar.get(Calendar.MONTH) + 1;
                        mDayOfMonth = mCalendar.get(Calendar.DATE);
                        mIsFoundDate = false;
                    }
                    final DatePicker datePicker = new DatePicker(mActivity);
                    // DatePicker months are 0-based, so a stored month of 3 opens as 2. Each OK
                    // handler adds 1 back.
                    datePicker.init(mYear, mMonth - 1, mDayOfMonth, null);
                    datePicker.setCalendarViewShown(false);
                    // Not cancelable, so only OK or Cancel closes it. Cancel leaves both the text
                    // and mValue unchanged.
                    new AlertDialog.Builder(mActivity).setCancelable(false)
                            .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mCalendar.set(Calendar.YEAR, datePicker.getYear());
                                    mCalendar.set(Calendar.MONTH, datePicker.getMonth());
                                    mCalendar.set(Calendar.DATE, datePicker.getDayOfMonth());

                                    if (field.mType == 101
                                            && StringUtil.isValid(mCustomFieldType)
                                            && mCustomFieldType.equals("DATE_TIME")) {
                                        // The stored time is only reused when the stored date
                                        // parsed. A value that could not be parsed gets the
                                        // current hour and minute.
                                        if (mIsFoundDate == true) {
                                            try {
                                                mHour = Integer.valueOf(DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd HH:mm:ss.SSS", "HH"));
                                                mMinute = Integer.valueOf(DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd HH:mm:ss.SSS", "mm"));
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                                mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
                                                mMinute = mCalendar.get(Calendar.MINUTE);
                                            }
                                        } else {
                                            mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
                                            mMinute = mCalendar.get(Calendar.MINUTE);
                                        }

                                        final TimePicker timePicker = new TimePicker(mActivity);
                                        timePicker.setHour(mHour);
                                        timePicker.setMinute(mMinute);
                                        timePicker.setIs24HourView(true);

                                        new AlertDialog.Builder(mActivity).setCancelable(false)
                                                .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                                                        mCalendar.set(Calendar.MINUTE, timePicker.getMinute());
                                                        ((ClearableEditText) v).setText(DateTimeUtil.convertDateToString(mCalendar.getTime(), "yyyy/MM/dd HH:mm", TimeZone.getDefault()));
                                                        field.mValue = DateTimeUtil.convertDateToString(mCalendar.getTime(), "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getDefault());
                                                        mYear = datePicker.getYear();
                                                        mMonth = datePicker.getMonth() + 1;
                                                        mDayOfMonth = datePicker.getDayOfMonth();
                                                        mHour = timePicker.getHour();
                                                        mMinute = timePicker.getMinute();

                                                        ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                                                    }
                                                })
                                                .setNegativeButton(R.string.Com_Button_Cancel,
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        })
                                                .setView(timePicker).show();
                                    } else {
                                        if (field.mType == 101
                                                && StringUtil.isValid(mCustomFieldType)
                                                && mCustomFieldType.equals("DATE")) {

                                            ((ClearableEditText) v).setText(
                                                    DateTimeUtil.convertDateToString(
                                                            mCalendar.getTime(),
                                                            "yyyy/MM/dd",
                                                            TimeZone.getDefault()));
                                        } else {
                                            ((ClearableEditText) v).setText(DateTimeUtil.convertDateToString(mCalendar.getTime(), "MM-dd", TimeZone.getDefault()));
                                        }
                                        // Digits are not pattern letters, so the time part is
                                        // written literally as midnight. For types 10 and 104 only
                                        // "MM-dd" is shown, but the year is still stored.
                                        field.mValue = DateTimeUtil.convertDateToString(mCalendar.getTime(), "yyyy-MM-dd 00:00:00.000", TimeZone.getDefault());

                                        mYear = datePicker.getYear();
                                        mMonth = datePicker.getMonth() + 1;
                                        mDayOfMonth = datePicker.getDayOfMonth();

                                        ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                                    }
                                }
                            }).setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setView(datePicker).show();
                    // Consumes the touch so the keyboard does not open behind the picker.
                    return true;
                default:
                    return false;
            }
        }
    };
}
