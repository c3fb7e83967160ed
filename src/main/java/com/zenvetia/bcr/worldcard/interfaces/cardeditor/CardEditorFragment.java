package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.CategoryPickerActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.OtherAccountListTask;
import com.zenvetia.bcr.worldcard.interfaces.company.main.MultipleSelectedAccountFragment;
import com.zenvetia.bcr.worldcard.interfaces.normals.sheets.TopSheet;
import com.zenvetia.bcr.worldcard.interfaces.setting.InfoDetailsAdapter;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.GroupManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.MySetting;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.AccountUtil;
import com.zenvetia.bcr.worldcard.utilities.AddressUtil;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.camera.Camera;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.fileexplorer.FEPref;
import com.zenvetia.fileexplorer.FileExplorerMainActivity;
import com.zenvetia.imageprocess.ImageProcessMain;
import com.zenvetia.imageprocess.ImageProcessPref;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.models.CustomFieldContentDto;
import com.zenvetia.retrofit.models.CustomFieldDto;
import com.zenvetia.retrofit.task.GetOtherAccountTask;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Builds the card editing form from CardEditorActivity.mCard.mNormalizedFields and writes each
 * edit back into those models. Every edit sets the activity's mIsContentsEdited flag.
 * The host is always cast to CardEditorActivity, so it must be that activity.
 */
public class CardEditorFragment extends Fragment {
    // Multipliers used to encode field-list, field and data positions into view ids.
    private static final int INDEX_MULTIPLE_FIELDS_POSITION = 1000000;

    /**
     * An id is list * 1000000 + entry * 10000 + slot * 100 + value flag, so the entry index and
     * the data slot must each stay below 100, or they carry into the next part and decode as
     * another list or entry. calcViewID and the three position decoders write these same numbers
     * as literals, so changing a constant here does not change the encoding by itself.
     */
    private static final int INDEX_MULTIPLE_FIELD_POSITION = 10000;

    private static final int INDEX_MULTIPLE_DATA_POSITION = 100;

    /**
     * Slots 50, 51 and 52 lie above every data index the editor uses (0 to 7), so a remove button,
     * a sub-type spinner or a single value box never shares an id with a data box of the same
     * entry; loadFieldListLayouts and findFieldRect write these slots as literals.
     */
    private static final int REMOVE_BUTTON_ID = 50;

    private static final int SPINNER_ID = 51;

    private static final int FIELD_ID = 52;

    private final static String TAG = "CardEditorFragment";

    private static final float CARD_IMAGE_HEIGHT_RATIO = 0.33f;
    /**
     * Pixel size of the card image box. calcCardImageSize recomputes both from the screen size and
     * orientation, LoadCardImageTask can lower the height to the toolbar height when no front
     * image is readable, and the view is resized from whatever values are current when the load
     * finishes.
     */
    private float CARD_IMAGE_WIDTH;
    private float CARD_IMAGE_HEIGHT;

    /**
     * Static, so the selected side is shared by every instance and outlives this fragment. It picks
     * the face used by crop and by the change-image dialog.
     */
    public static boolean mIsFrontImage = true;

    private View mRootView;
    /**
     * mTypeToFocus and mIndexOfFieldToFocus name the entry, by field type and index within its
     * list, that the next loadFieldListLayouts asks to focus; touching a picker field writes 0 and
     * 0. mFocusFieldID keeps the encoded id of the box that last gained focus, or -1 for none, and
     * LoadCardImageTask uses it to highlight that field again after an image load.
     */
    public int mTypeToFocus = 0;
    public int mIndexOfFieldToFocus = 0;
    public int mFocusFieldID = -1;
    /**
     * Replaced by every loadFieldListLayouts call. refreshProfileFrame and the tips in onResume
     * look up the turn-over button inside it, so both need a form that has been built at least
     * once.
     */
    private LinearLayout mProfileFrame;
    /**
     * Static so the nested ExportAccountFragment dialog can write the chosen account into these
     * labels; they hold the account views of the most recently built export row.
     */
    private static TextView mAccountNameTextView;
    /**
     * Points at the group label of the most recently built export row; it stays null until a row
     * is built with a non-zero mEditMode.
     */
    private static TextView mAccountGroupTextView;
    /**
     * Text view of the viewer-account row. setViewerAccount does nothing while it is null, which
     * is the case in secretary mode, where that row is never built.
     */
    private TextView mViewerAccount;

    /**
     * Custom field definitions read in onActivityCreated. The custom list, mNormalizedFields index
     * 13, is rebuilt in this list's order, so entry j of that list and element j here describe the
     * same field; the custom spinner listener and CustomTextWatcher index this list by entry
     * position and depend on that match.
     */
    public ArrayList<CustomFieldDto> mCustomFieldDtoList = null;
    private LinearLayout mCardFieldListLayout;
    private TopSheet mTopSheet;

    /**
     * Only one of the two toolbars is visible at a time, chosen in onCreateView from the
     * activity's mIsSecretary.
     */
    private RelativeLayout mSecretaryToolBar;
    private RelativeLayout mRelativeLayoutToolBar;

    private ImageView mImageViewFavorites;

    private LayoutInflater mLayoutInflater;
    private Activity mActivity;

    // Save whether tips are showing
    private boolean mIsTipsShowing;

    /**
     * Last bitmap handed to mFieldImage, whether a loaded face or the landscape placeholder;
     * onDestroy recycles it.
     */
    private Bitmap mImageBitmap = null;
    /**
     * Created by the viewer-account click and dismissed by mExportHandler on whichever branch ends
     * the request, and only while isFragmentAlive holds.
     */
    private ProgressDialog mProgressDialog = null;
    private CardFieldImage mFieldImage;

    /**
     * Deletes the entry whose remove button was clicked. The button id was built with slot 50, so
     * only its list and entry parts are decoded here. Every later entry in that list moves down by
     * one after the removal, which is why the whole form is rebuilt and every id reassigned rather
     * than one row taken out.
     */
    private View.OnClickListener mRemoveButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Example: a button id of 2015001 decodes to list 2, entry 1.
            ArrayList<CardFieldModel> fieldList = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(v.getId()));
            CardFieldModel field = fieldList.get(getFieldPosition(v.getId()));
            fieldList.remove(field);

            hideKeyboard(v);

            ((CardEditorActivity) mActivity).mIsContentsEdited = true;

            loadFieldListLayouts();
        }
    };

    /**
     * Appends a default entry to the list encoded in the add row's id. That id is built with entry
     * 0 and slot 0, so only the list part carries meaning; an add row with id 4000001 adds to list
     * 4.
     */
    private View.OnClickListener mAddButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ArrayList<CardFieldModel> cardFieldList = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(v.getId()));
            CardFieldModel cardFieldModel = CardModelManager.createDefaultNormalizedField(getFieldsPosition(v.getId()));
            // New entries in list 4 get the default country code in mData[5] and that code's
            // country name in mData[4], the same slots the country dialogs fill. The name is
            // looked up from the code, so the code has to be written first.
            if (getFieldsPosition(v.getId()) == 4) {
                cardFieldModel.mData[5] = StringUtil.filterNull(AddressUtil.getDefaultCountryCode(mActivity));
                cardFieldModel.mData[4] = StringUtil.filterNull(AddressUtil.queryCountryNameByCode(mActivity, cardFieldModel.mData[5], -1));
            }
            cardFieldList.add(cardFieldModel);

            // Types 10 and 104 are edited through a date picker rather than the keyboard, so no
            // box is focused and the keyboard is hidden; any other new entry becomes the focus
            // target, its index being the last position of its list.
            if (cardFieldModel.mType == 10
                    || cardFieldModel.mType == 104) {
                hideKeyboard(v);
                mTypeToFocus = 0;
                mIndexOfFieldToFocus = 0;
            } else {
                mTypeToFocus = cardFieldModel.mType;
                mIndexOfFieldToFocus = cardFieldList.size() - 1;
            }

            ((CardEditorActivity) mActivity).mIsContentsEdited = true;

            // The rebuild draws the new entry and, through the focus target set above, requests
            // focus on its main box.
            loadFieldListLayouts();
        }
    };

    /**
     * Maps the chosen spinner position back to a sub type through the same cached list that
     * getSubTypeItems gave the adapter, so adapter order and list order must match. Example: if
     * all three labels of type 7 exist, its list is 702, 701, 703 and position 1 stores sub type
     * 701.
     */
    private AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            final CardFieldModel cardFieldModel = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(adapterView.getId())).get(getFieldPosition(adapterView.getId()));
            final int subTypeID = getSubTypeItems(cardFieldModel.mType, false).get(position).mSubTypeID;
            // Only a real change marks the card edited, so a call that reports the sub type
            // already stored leaves the flag alone.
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
     * Handles picklist custom fields. Position p maps to picklistContents[p - 1]; position 0, the
     * blank entry, or a position past the list stores an empty value. Example: position 3 stores
     * the guid of the third content item.
     */
    private AdapterView.OnItemSelectedListener mCustomSpinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            final CardFieldModel cardFieldModel = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(adapterView.getId())).get(getFieldPosition(adapterView.getId()));
            // Indexing definitions by entry position works only because loadFieldListLayouts
            // rebuilt list 13 in mCustomFieldDtoList order.
            final CustomFieldDto customFieldDto = mCustomFieldDtoList.get(getFieldPosition(adapterView.getId()));
            // The data slot, 1 for custom rows, receives the definition's guid, so the entry stays
            // tied to its definition when list 13 is rebuilt.
            cardFieldModel.mData[getDataPosition(adapterView.getId())] = customFieldDto.guid;
            cardFieldModel.mValue = position - 1 >= 0 && position - 1 < customFieldDto.picklistContents.size() ? customFieldDto.picklistContents.get(position - 1).guid : "";
            Log.d("ZenveTia", String.format("mCustomSpinnerListener onItemSelected: [%s] [%s]", cardFieldModel.mData[getDataPosition(adapterView.getId())], cardFieldModel.mValue));
            ((CardEditorActivity) mActivity).mIsContentsEdited = true;
        }

        @Override
        public void onNothingSelected(final AdapterView<?> adapterView) {
        }
    };

    /**
     * Pairs a sub type code with its spinner position. mSpinnerID is the item's index in the
     * filtered list built by getSubTypeItems, not a view id, and it is what setSelection receives.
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
     * mWhichCountry is the index chosen in the most recent country list. mWhichCountryArea is -1
     * when that choice came from the first list; otherwise it holds the integer read from the code
     * table, and the later dialogs only compare it with -1 to choose the second-level tables. Both
     * carry state from one dialog to the next, so only one country selection can be under way at a
     * time.
     */
    private int mWhichCountry = 0;
    private int mWhichCountryArea = 0;

    /**
     * 0 leaves out the export row in loadFieldListLayouts, and 3 builds it with the export toggle
     * disabled; other non-zero values leave the toggle usable, subject to the user's export
     * ability.
     */
    private int mEditMode = 0;

    /**
     * Turns some boxes into dialog launchers. On ACTION_DOWN it returns true for boxes that open a
     * dialog, which consumes the touch so the box neither takes focus nor raises the keyboard; the
     * dialog itself opens on the following ACTION_UP. Boxes that open nothing get false and behave
     * as ordinary text boxes.
     */
    private View.OnTouchListener mEditTextTouchListener = new View.OnTouchListener() {

        // These fields belong to the single listener instance, so the date parts, mCalendar and
        // mIsFoundDate are shared by every box it serves and are overwritten on each touch; the
        // dialog callbacks read them later, after onTouch has returned.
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
            // Cleared on every event so a non-custom box never sees the attribute left by a custom
            // box touched earlier.
            mCustomFieldType = null;

            // A custom entry keeps its definition's guid in mData[1]; the matching definition's
            // contact attribute, such as DATE or DATE_TIME, decides whether a picker opens.
            if (field.mType == 101
                    && mCustomFieldDtoList != null) {
                for (CustomFieldDto customFieldDto : mCustomFieldDtoList) {
                    if (customFieldDto.guid.equals(field.mData[1])) {
                        mCustomFieldType = customFieldDto.customFieldContactAttribute;
                        break;
                    }
                }
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Decides per type whether ACTION_DOWN is consumed. Types 1 and 100 consume it
                    // only for their phonetic slots (5 and 7, or 2) and only when the UI language
                    // is 2 or 3; type 3 only for the country slot 4; types 10 and 104 always;
                    // custom type 101 for DATE and DATE_TIME fields and otherwise only for slot 4.
                    switch (field.mType) {
                        case 1:
                            if (UILanguage == 3
                                    || UILanguage == 2) {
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

            // Reached on ACTION_UP, and on ACTION_DOWN for types with no case above. Records which
            // entry to focus on the next rebuild; picker fields clear the target and hide the
            // keyboard instead, so the rebuild leaves no box focused.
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

            // Opens the dialog for the touched slot and returns true when it does, which consumes
            // the ACTION_UP as well; returning false lets the box handle the touch itself.
            switch (field.mType) {
                case 1:
                    if (dataPosition == 5
                            || dataPosition == 7) {
                        if (UILanguage == 2) {
                            if (dataPosition == 5) {
                                // For UI language 2 the phonetic slot offers readings of the
                                // matching name part: slot 5 uses mData[1] and slot 7 uses
                                // mData[3].
                                showPhoneticNameDialogJapan(v, field.mData[dataPosition], StringUtil.filterNull(field.mData[1]));
                            } else {
                                showPhoneticNameDialogJapan(v, field.mData[dataPosition], StringUtil.filterNull(field.mData[3]));
                            }
                        } else if (UILanguage == 3) {
                            // For UI language 3 the free-text dialog starts from the stored
                            // phonetic value or, when that is empty, from
                            // CardModelManager.getPhonetic of the matching name part.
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
                        // Country selection is a chain of up to three dialogs: this list, a second
                        // list when the chosen code-table entry is an integer, and then
                        // showCountryDisplayLanguageDialog for the spelling language. Nothing is
                        // written to the entry before the last step.
                        final int localDefaultLanguage = AddressUtil.getLocalDefaultLanguage(mActivity);
                        final String[] items = AddressUtil.getFrequentlyCountryNameTable(mActivity, field.mData[5], localDefaultLanguage);
                        new AlertDialog.Builder(mActivity)
                                .setCancelable(true)
                                .setTitle(R.string.Tip_SelectCountry)
                                .setItems(items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Reset first, so a choice made from the first list alone
                                        // leaves -1 and the last dialog reads the first-level
                                        // tables.
                                        mWhichCountryArea = -1;
                                        mWhichCountry = which;
                                        dialog.dismiss();
                                        int localDefaultLanguage = AddressUtil.getLocalDefaultLanguage(mActivity);
                                        // The code table is built from the same country code and
                                        // language as the name table that was shown, so index
                                        // which points at the same country in both.
                                        final String[] contryData = AddressUtil.getFrequentlyDisplayCountryCodeTable(mActivity, field.mData[5], localDefaultLanguage);

                                        String counntry = contryData[mWhichCountry];
                                        // An integer entry in the code table opens a second list
                                        // instead of naming a country; mWhichCountry is then
                                        // overwritten with the index chosen in that second list.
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
                        // Consumes the ACTION_UP; the country box changes only through these
                        // dialogs.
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
                    // Custom entries reach the picker only when their definition is DATE or
                    // DATE_TIME; any other or unknown attribute returns false and the box is typed
                    // into normally.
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
                    // The calendar starts at the current time in the default zone and then takes
                    // only the picked date, so its hour, minute and second stay at the current
                    // time until the time picker sets them.
                    mCalendar = Calendar.getInstance();
                    mCalendar.setTimeZone(TimeZone.getDefault());
                    mIsFoundDate = true;
                    // Stored values use the pattern yyyy-MM-dd HH:mm:ss.SSS. When the value does
                    // not parse, for example in an empty new entry, the picker opens at today's
                    // date and mIsFoundDate records that no stored time exists either.
                    try {
                        mYear = Integer.valueOf(DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd HH:mm:ss.SSS", "yyyy"));
                        mMonth = Integer.valueOf(DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd HH:mm:ss.SSS", "MM"));
                        mDayOfMonth = Integer.valueOf(DateTimeUtil.parseSpecificPattern(field.mValue, "yyyy-MM-dd HH:mm:ss.SSS", "dd"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        mYear = mCalendar.get(Calendar.YEAR);
                        // Calendar counts months from 0, so one is added to keep mMonth in the
                        // same 1-based form as the parsed text.
                        mMonth = mCalendar.get(Calendar.MONTH) + 1;
                        mDayOfMonth = mCalendar.get(Calendar.DATE);
                        mIsFoundDate = false;
                    }
                    final DatePicker datePicker = new DatePicker(mActivity);
                    // DatePicker also counts months from 0, hence mMonth - 1: a stored month of 3
                    // opens the picker at index 2.
                    datePicker.init(mYear, mMonth - 1, mDayOfMonth, null);
                    datePicker.setCalendarViewShown(false);
                    // Both dialogs are not cancelable by touching outside; Cancel only closes
                    // them, leaving the model and the edited flag untouched.
                    new AlertDialog.Builder(mActivity).setCancelable(false)
                            .setPositiveButton(R.string.Com_Button_OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mCalendar.set(Calendar.YEAR, datePicker.getYear());
                                    mCalendar.set(Calendar.MONTH, datePicker.getMonth());
                                    mCalendar.set(Calendar.DATE, datePicker.getDayOfMonth());

                                    // DATE_TIME custom fields open a second dialog for the time
                                    // after the date is confirmed. Nothing is written until that
                                    // second OK, so cancelling the time also discards the chosen
                                    // date.
                                    if (field.mType == 101
                                            && StringUtil.isValid(mCustomFieldType)
                                            && mCustomFieldType.equals("DATE_TIME")) {
                                        // The time picker starts from the stored hour and minute
                                        // only when the stored date parsed; otherwise it starts
                                        // from the calendar's current hour and minute.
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
                                                        // The box shows yyyy/MM/dd HH:mm, while the model
                                                        // keeps the full yyyy-MM-dd HH:mm:ss.SSS form, whose
                                                        // seconds and milliseconds come from the calendar's
                                                        // current time.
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
                                        // Custom DATE fields show year, month and day; types 10
                                        // and 104 show only MM-dd, though the chosen year is still
                                        // kept in the model.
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
                                        // The 00:00:00.000 in this pattern is literal text rather
                                        // than pattern letters, so every date-only value is stored
                                        // at midnight whatever the calendar's time of day.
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
                    // Consumes the ACTION_UP that opened the picker.
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Opens the category picker preloaded with the card's current category GUIDs, leaving out the
     * unverified default group, compared ignoring case.
     */
    View.OnClickListener mGroupsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ArrayList<String> cardCategoryGuids = new ArrayList();
            for (CategoryModel category : CardEditorActivity.mCard.mGroups) {
                if (category.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.UNVERIFIED) != 0)
                    cardCategoryGuids.add(category.mGUID);
            }
            Intent categoryIntent = new Intent(mActivity, CategoryPickerActivity.class);
            categoryIntent.putExtra("mode", 0);
            categoryIntent.putExtra("category_id_list", cardCategoryGuids);
            categoryIntent.putExtra("xor", true);
            // Started from the activity, not the fragment, so the result with request code REQUEST_CODE_CATEGORY_PICKER
            // goes to the activity's onActivityResult.
            mActivity.startActivityForResult(categoryIntent, CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER);
        }
    };

    /**
     * Takes effect only at the next loadFieldListLayouts, which reads mEditMode when it decides
     * whether and how to build the export row.
     */
    public void setEditMode(int editMode) {
        mEditMode = editMode;
    }

    /**
     * Returns a fresh fragment with no arguments; everything it edits comes from
     * CardEditorActivity's static mCard.
     */
    public static synchronized CardEditorFragment newInstance() {
        return new CardEditorFragment();
    }

    /**
     * mActivity is assigned only here; isFragmentAlive checks it together with the fragment's own
     * state before dialogs are dismissed.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * First step of the viewer-account flow: GetOtherAccountTask runs on the thread pool and
     * reports to mExportHandler, which may start OtherAccountListTask and finally open
     * MultipleSelectedAccountFragment.
     */
    View.OnClickListener mViewerAccountOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //Show progress while loading the account list
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Prot_license_validating_message_wait));
            mProgressDialog.show();

            // The task reports back through mExportHandler, whose OtherAccountListTask and GetOtherAccountTask EXECUTE_TASK_DONE branches dismiss
            // the dialog shown above.
            GetOtherAccountTask getTask = new GetOtherAccountTask();
            getTask.setInit(mActivity, mExportHandler, false);
            getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Receives every step of the viewer-account flow. The two EXECUTE_TASK_DONE constants come
     * from different task classes and must hold different values, since Java rejects duplicate
     * case labels. Each branch that ends the flow dismisses the progress dialog, but only while
     * the fragment is alive.
     */
    private Handler mExportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case OtherAccountListTask.EXECUTE_TASK_DONE:// Get Other Account List
                        // GUIDs of the accounts the card is already shared with, handed to the
                        // picker as the previously shared set.
                        ArrayList<String> prevSharedAcountList = new ArrayList();
                        for (AccountInfoLess beSharedAccount : CardEditorActivity.mCard.mBeSharedAccountList) {
                            prevSharedAcountList.add(beSharedAccount.guid);
                        }
                        Card mCardRow = DBManager.mCard;
                        // Reads the other-account list through DBManager rather than from the
                        // message object; a null result is treated as an empty list below.
                        ArrayList<AccountInfoLess> accountList = mCardRow.queryAllOtherAccount(false);
                        String myBossGuid = AppPreferenceManager.getInstance().getUserBossGuid(mActivity);
                        String myAccountGuid = AppPreferenceManager.getInstance().getUserGUID(mActivity);
                        AccountInfoLess myAccount = new AccountInfoLess();
                        myAccount.guid = myAccountGuid;
                        // Which stored e-mail is shown for the current user depends on the public
                        // URL setting.
                        if (!AppPreferenceManager.getInstance().getIsPublicURL(getActivity()))
                            myAccount.email = AppPreferenceManager.getInstance().getUserAccount(mActivity);
                        else
                            myAccount.email = AppPreferenceManager.getInstance().getUserAccountPublic(mActivity);

                        myAccount.name = AppPreferenceManager.getInstance().getUserName(mActivity);

                        ArrayList<AccountInfoLess> checkedAccountList;
                        if (accountList != null)
                            checkedAccountList = accountList;
                        else
                            checkedAccountList = new ArrayList<>();
                        // The current user is appended when the query did not return that GUID,
                        // compared ignoring case, so the picker lists the user exactly once.
                        boolean isContain = false;
                        for (AccountInfoLess account : checkedAccountList) {
                            if (account.guid.equalsIgnoreCase(myAccountGuid)) {
                                isContain = true;
                                break;
                            }
                        }

                        if (!isContain)
                            checkedAccountList.add(myAccount);


                        MultipleSelectedAccountFragment multipleFragment = new MultipleSelectedAccountFragment();
                        // setHandler returns a count; at 0 no picker opens and a toast is shown
                        // instead.
                        int selectedAccountCount = multipleFragment.setHandler(mExportHandler, checkedAccountList, myBossGuid, CardEditorActivity.mCard.mOwnerGuid, myAccountGuid, prevSharedAcountList, true, "");
                        if (selectedAccountCount > 0)
                            multipleFragment.show(mActivity.getFragmentManager(), "show_account");
                        else
                            Toast.makeText(getActivity(), R.string.Com_Selected_No_Account, Toast.LENGTH_SHORT).show();
                        //Stop animation
                        try {
                            if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
                                mProgressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // arg1 0 continues the flow, and any other arg1 ends it with a network error
                    // toast. Within arg1 0, arg2 1 ends it with the create-account tip, and any
                    // other arg2 starts OtherAccountListTask, whose result arrives as the first
                    // case.
                    case GetOtherAccountTask.EXECUTE_TASK_DONE:
                        if (msg.arg1 == 0) {
                            if (msg.arg2 == 1) {
                                try {
                                    if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
                                        mProgressDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                new android.app.AlertDialog.Builder(mActivity).setCancelable(false).setMessage(R.string.Com_Create_Account_Tip).setNegativeButton(R.string.Com_Button_close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).show();
                            } else {
                                OtherAccountListTask task = new OtherAccountListTask();
                                task.setInit(mActivity, mExportHandler, null, null, false, "");
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3);
                            }
                        } else {
                            try {
                                if (mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
                                    mProgressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Toast.makeText(mActivity, R.string.Net_network_error_unavailable, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Result of MultipleSelectedAccountFragment: the chosen accounts replace the
                    // card's shared list. This case falls into default, which only breaks.
                    case MultipleSelectedAccountFragment.ACCOUNT_SELECTED_DONE:
                        if (msg.obj != null) {
                            myAccountGuid = AppPreferenceManager.getInstance().getUserGUID(mActivity);
                            ArrayList<AccountInfoLess> afterProcessingBeSharedAccountList = (ArrayList<AccountInfoLess>) msg.obj;
                            // The current user is taken out before the list is stored;
                            // setViewerAccount names the current user separately when the user is
                            // not the owner. The loop stops right after the first removal, so at
                            // most one entry goes.
                            for (AccountInfoLess account : afterProcessingBeSharedAccountList) {
                                if (account.guid != null && account.guid.equalsIgnoreCase(myAccountGuid)) {
                                    afterProcessingBeSharedAccountList.remove(account);
                                    break;
                                }
                            }

                            CardEditorActivity.mCard.mBeSharedAccountList = afterProcessingBeSharedAccountList;
                            boolean isShareAll;
                            // The row text follows the global share rule the same way
                            // loadFieldListLayouts builds it.
                            String globalShareRule = AppPreferenceManager.getInstance().getGlobalShareRule(mActivity);
                            isShareAll = StringUtil.isValid(globalShareRule) && globalShareRule.equals("ALL");
                            setViewerAccount(isShareAll);
                            ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                        }
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    // Cached sub type items, one list per field type.
    ArrayList<ArrayList<CardFieldSubTypeItem>> mItemsArray = new ArrayList<>();

    /**
     * On gaining focus, finds the entry behind the box and highlights its source rectangle on the
     * card image, switching faces when the field was read from the other side. mSource 1 selects
     * the front and 2 the back; any other source keeps the face shown now.
     */
    private View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // findFieldRect returns null for ids it cannot match, such as the company-number
                // box, and then nothing changes, not even mFocusFieldID.
                CardFieldModel field = findFieldRect(v.getId());
                if (field != null) {
                    mFocusFieldID = v.getId();
                    Rect rect = field.mRect;
                    // For organization entries the highlighted rectangle depends on the box: slot
                    // 4 uses mDepartmentRect, slot 6 mJobTitleRect, and the rest the entry's own
                    // mRect.
                    if (field.mType == 100) {

                        int position = getDataPosition(v.getId());

                        // Department and job title share one field; pick the sub-rect by layout position
                        if (position == 4) {
                            rect = field.mDepartmentRect;
                        } else if (position == 6) {
                            rect = field.mJobTitleRect;
                        }
                    }
                    // refresh becomes true only when the face must change, so focusing another
                    // field on the same side does not reload the image.
                    boolean refresh = false;
                    if (field.mSource == 1) {
                        refresh = !mIsFrontImage;
                        mIsFrontImage = true;
                    } else if (field.mSource == 2) {
                        refresh = mIsFrontImage == true;
                        mIsFrontImage = false;
                    }

                    // refreshCardImage loads asynchronously, and its onPostExecute highlights
                    // mFocusFieldID again, so the rectangle also appears on the newly loaded face.
                    if (refresh)
                        refreshCardImage();

                    // A field without a rectangle clears any earlier highlight instead.
                    if (rect != null)
                        showClipCorner(true, mIsFrontImage, rect);
                    else if (mFieldImage != null)
                        mFieldImage.resetImageAndCleanHighLine();
                }
            }
        }
    };

    /**
     * Looks up the platform's status_bar_height dimension by name; 0 comes back when the resource
     * is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Builds the fixed parts of the screen: image view, toolbars and the top sheet. The field list
     * is left empty here; onActivityCreated fills it once mCard has been checked.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;

        // Each new view starts on the front face, overriding the static side left by an earlier
        // instance.
        mIsFrontImage = true;
        mRootView = inflater.inflate(R.layout.fragment_cardeditor, container, false);
        mFieldImage = (CardFieldImage) mRootView.findViewById(R.id.card_editor_image);
        mFieldImage.setCenterImage(true, true);
        // The first size uses the portrait formula; refreshCardImage recomputes it for the real
        // orientation before loading.
        CARD_IMAGE_WIDTH = (float) mActivity.getResources().getDisplayMetrics().widthPixels;
        CARD_IMAGE_HEIGHT = (float) mActivity.getResources().getDisplayMetrics().heightPixels * 0.33f;

        mCardFieldListLayout = (LinearLayout) mRootView.findViewById(R.id.linearLayout_FieldList);
        mImageViewFavorites = (ImageView) mRootView.findViewById(R.id.imageView_FavoritesButton);

        FrameLayout frameLayoutFavoritesButton = (FrameLayout) mRootView.findViewById(R.id.frameLayout_FavoritesButton);
        frameLayoutFavoritesButton.setVisibility(View.VISIBLE);
        // Toggles the activity's static mIsFavorites flag and redraws the star from it.
        frameLayoutFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                CardEditorActivity.mIsFavorites = !CardEditorActivity.mIsFavorites;
                refreshFavoritesTag();
            }
        });

        FrameLayout frameLayoutBack = (FrameLayout) mRootView.findViewById(R.id.frameLayout_BackButton);
        frameLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CardEditorActivity) mActivity).finishAsking();
            }
        });


        FrameLayout frameLayoutSave = (FrameLayout) mRootView.findViewById(R.id.frameLayout_SaveButton);
        frameLayoutSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CardEditorActivity) mActivity).finishSaving(false);
            }
        });


        // Top sheet items in order: note, crop, change card image, delete. The click switch uses
        // the same positions, so both arrays and the switch must stay aligned.
        int icons[] = {
                R.drawable.selector_sheet_item_note,
                R.drawable.selector_sheet_item_crop,
                R.drawable.selector_sheet_item_change_cardimage,
                R.drawable.selector_sheet_item_delete
        };

        int labels[] = {
                R.string.Com_FieldType_Note,
                R.string.Data_Crop,
                R.string.Data_ChangeCardImage,
                R.string.Data_Delete
        };
        mTopSheet = new TopSheet(mActivity, inflater, icons, labels, 3, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // Note
                        String n = "";
                        // List 12 holds the note; its first entry's value, or an empty string when
                        // the list is empty, is passed to the note screen.
                        if (CardEditorActivity.mCard.mNormalizedFields.get(12).size() > 0) {
                            n = CardEditorActivity.mCard.mNormalizedFields.get(12).get(0).mValue;
                        }
                        Intent intent = new Intent(mActivity, NoteActivity.class);
                        intent.putExtra("edit_mode", 1);
                        intent.putExtra("note_content", n);
                        mActivity.startActivityForResult(intent, NoteActivity.REQUEST_CODE_NOTE);
                        break;
                    case 1:
                        // Crop
                        if (FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))) {

                            // Both face paths are passed even when the back image does not exist;
                            // the face index further down picks where cropping starts.
                            ArrayList<String> imagePathList = new ArrayList<>();
                            imagePathList.add(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true));
                            imagePathList.add(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false));

                            ArrayList<Byte> languageKernelIDList = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);

                            // Each face's language starts from the stored preference and is
                            // replaced by the card's recognized language when that text parses as
                            // a byte. Example: a stored value of abc throws, is logged, and the
                            // preference value stays.
                            byte front = (byte) AppPreferenceManager.getRecognizeLanguage(mActivity, false);
                            if (StringUtil.isValid(CardEditorActivity.mCard.mFrontRecognizedLang)) {
                                try {
                                    front = Byte.valueOf(CardEditorActivity.mCard.mFrontRecognizedLang);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            boolean frontIsExist = false;
                            for (int i = 0; i < languageKernelIDList.size(); i++) {
                                if (front == languageKernelIDList.get(i)) {
                                    frontIsExist = true;
                                    break;
                                }
                            }
                            if (!frontIsExist) {
                                // language not available in this app version: fall back to kernel language 3
                                front = 3;
                            }

                            // Same resolution as for the front, using the rear preference and the
                            // card's rear recognized language.
                            byte rear = (byte) AppPreferenceManager.getRecognizeLanguage(mActivity, true);
                            if (StringUtil.isValid(CardEditorActivity.mCard.mRearRecognizedLang)) {
                                try {
                                    rear = Byte.valueOf(CardEditorActivity.mCard.mRearRecognizedLang);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            boolean rearIsExist = false;
                            for (int i = 0; i < languageKernelIDList.size(); i++) {
                                if (rear == languageKernelIDList.get(i)) {
                                    rearIsExist = true;
                                    break;
                                }
                            }
                            if (!rearIsExist) {
                                rear = 3;
                            }

                            // The face index is 0 for the front and 1 for the back, taken from the
                            // static mIsFrontImage at the time of the click.
                            ImageProcessPref imageProcessPref = new ImageProcessPref(imagePathList, CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(languageKernelIDList), languageKernelIDList, 2, (byte) AppPreferenceManager.getInstance().getExportLang(mActivity), front,
                                    CardModelManager.getResIDFromKernelID(front), FileManager.PRIVATE_ROOT_PATH,
                                    mIsFrontImage ? 0 : 1, rear, CardModelManager.getResIDFromKernelID(rear));
                            Intent crop_intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("ImageProcessPref", imageProcessPref);
                            crop_intent.putExtras(bundle);
                            crop_intent.setClass(mActivity, ImageProcessMain.class);
                            // The crop result goes to the host activity's onActivityResult with
                            // request code 1000, not to this fragment, because the activity starts
                            // it. The same applies to the note screen with code REQUEST_CODE_NOTE.
                            mActivity.startActivityForResult(crop_intent, 1000);
                        }
                        else {
                            Toast.makeText(mActivity, R.string.Tip_cardviewerMain_plz_add_card, Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 2:
                        // Change cardimage
                        if (!(FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true)) || FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false)))) {
                            // Shown when neither face has an image; with at least one image the
                            // dialog targets the face now displayed.
                            Toast.makeText(mActivity, R.string.Tip_cardviewerMain_plz_add_card, Toast.LENGTH_LONG).show();
                        }
                        else {
                            showSelectCardImageDialog(mIsFrontImage ? "Front" : "Back");
                        }
                        break;
                    case 3:
                        // Delete
                        if (CardModelManager.isEmptyCard(CardEditorActivity.mCard.mID, CardEditorActivity.mCard.mNormalizedFields)) {
                            // An empty card is deleted without asking: card row, sync contact and
                            // every image, then a broadcast lists the deleted id and the activity
                            // finishes with return_to_main set.
                            DBManager.mCard.deleteCompletedCard(CardEditorActivity.mCard.mID);
                            DBManager.mSync.deleteContact(CardEditorActivity.mCard.mID);
                            ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);
                            {
                                String[] WCTUidStr = {CardEditorActivity.mCard.mID};

                                Intent intent_wct_upd = new Intent();
                                intent_wct_upd.setAction("com.zenvetia.wct.update");
                                intent_wct_upd.putExtra("com.zenvetia.wct.card_deleted", WCTUidStr);
                                mActivity.sendBroadcast(intent_wct_upd);
                            }
                            Intent resultIntent = new Intent();
                            resultIntent.setPackage(mActivity.getPackageName());
                            resultIntent.putExtra("return_to_main", true);
                            mActivity.setResult(Activity.RESULT_OK, resultIntent);
                            mActivity.finish();
                        } else {
                            // A card with content asks first; OK runs the same deletion, result
                            // and broadcast.
                            new android.app.AlertDialog.Builder(mActivity)
                                    .setCancelable(false)
                                    .setMessage(R.string.Tip_AskDeleteCardOrNot)
                                    .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DBManager.mCard.deleteCompletedCard(CardEditorActivity.mCard.mID);
                                            DBManager.mSync.deleteContact(CardEditorActivity.mCard.mID);
                                            ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);

                                            Intent intent = new Intent();
                                            intent.setPackage(mActivity.getPackageName());
                                            intent.putExtra("return_to_main", true);
                                            mActivity.setResult(Activity.RESULT_OK, intent);

                                            {
                                                String[] WCTUidStr = {CardEditorActivity.mCard.mID};

                                                Intent intent_wct_upd = new Intent();
                                                intent_wct_upd.setAction("com.zenvetia.wct.update");
                                                intent_wct_upd.putExtra("com.zenvetia.wct.card_deleted", WCTUidStr);
                                                mActivity.sendBroadcast(intent_wct_upd);
                                            }

                                            mActivity.finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.Com_Button_Cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // On cancel, images are deleted only when no stored
                                            // card with this id exists in the all-cards category,
                                            // so a card that was never saved does not leave its
                                            // images behind.
                                            if (!DBManager.mCard.queryCardExist(CardEditorActivity.mCard.mID, Global.DEFAULT_UUID.ALL)) {
                                                ImageManager.deleteCardAllImage(CardEditorActivity.mCard.mID);
                                            }
                                        }
                                    }).show();
                        }
                        break;
                }
                // The sheet is dismissed after every item, including those that start another
                // screen or finish the activity.
                try {
                    if (mTopSheet != null && mTopSheet.isShowing()) {
                        mTopSheet.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mRelativeLayoutToolBar = (RelativeLayout) mRootView.findViewById(R.id.relativeLayout_ToolBar);
        // Starts transparent; LoadCardImageTask later sets the toolbar colour from whether an
        // image exists and from the orientation.
        mRelativeLayoutToolBar.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
        FrameLayout frameLayoutOther = (FrameLayout) mRootView.findViewById(R.id.frameLayout_OtherButton);
        frameLayoutOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTopSheet.show(mRelativeLayoutToolBar, 0);
            }
        });


        mSecretaryToolBar = (RelativeLayout) mRootView.findViewById(R.id.relativeLayout_ToolBar_Secretary);
        // Secretary mode uses its own toolbar with back, note, save and next buttons; next calls
        // finishSaving(true) where save passes false.
        if (((CardEditorActivity) mActivity).mIsSecretary) {
            mSecretaryToolBar.setVisibility(View.VISIBLE);
            mRelativeLayoutToolBar.setVisibility(View.GONE);

            FrameLayout frameLayoutBackSecretary = (FrameLayout) mRootView.findViewById(R.id.frameLayout_BackButton_Secretary);
            frameLayoutBackSecretary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CardEditorActivity) mActivity).finishAsking();
                }
            });

            FrameLayout frameLayoutNoteSecretary = (FrameLayout) mRootView.findViewById(R.id.frameLayout_NoteButton_Secretary);
            frameLayoutNoteSecretary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CardEditorActivity) mActivity).mIsContentsEdited = true;
                    // Unlike the top-sheet note item, this button marks the card edited before the
                    // note screen opens and also passes the card id and is_editable.
                    String n = "";
                    if (CardEditorActivity.mCard.mNormalizedFields.get(12).size() > 0) {
                        n = CardEditorActivity.mCard.mNormalizedFields.get(12).get(0).mValue;
                    }
                    Intent intent = new Intent(mActivity, NoteActivity.class);
                    intent.putExtra("card_id", CardEditorActivity.mCard.mID);
                    intent.putExtra("edit_mode", 1);
                    intent.putExtra("note_content", n);
                    intent.putExtra("is_editable", true);
                    mActivity.startActivityForResult(intent, NoteActivity.REQUEST_CODE_NOTE);
                }
            });

            FrameLayout frameLayoutSaveSecretary = (FrameLayout) mRootView.findViewById(R.id.frameLayout_SaveButton_Secretary);
            frameLayoutSaveSecretary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CardEditorActivity) mActivity).finishSaving(false);
                }
            });

            FrameLayout frameLayoutNextSecretary = (FrameLayout) mRootView.findViewById(R.id.frameLayout_NextButton_Secretary);
            frameLayoutNextSecretary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CardEditorActivity) mActivity).finishSaving(true);
                }
            });
        } else {
            mSecretaryToolBar.setVisibility(View.GONE);
            mRelativeLayoutToolBar.setVisibility(View.VISIBLE);
        }
        return mRootView;
    }

    /**
     * Loads the custom field definitions, decides whether tips will show, lays out for the current
     * orientation, starts the image load and builds the form. mIsTipsShowing is set before
     * loadFieldListLayouts, which skips every focus request while it is true.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.i("Dev20201203", "onActivityCreated=" + CardEditorActivity.mCard);
        // Without a card nothing is built, so the field list and profile frame stay empty.
        if (CardEditorActivity.mCard == null) {
            return;
        }

        mCustomFieldDtoList = DBManager.mSync.queryAllCustomFieldSetting();
        // Computed without clearing any first-run flag; onResume clears them when it actually
        // queues the tips.
        mIsTipsShowing = willTipsShow();
        setLayoutContainer(mActivity.getResources().getConfiguration().orientation);
        refreshCardImage();
        loadFieldListLayouts();
        // Only ever sets the flag; a card outside the favorites group keeps whatever mIsFavorites
        // already held.
        if (DBManager.mCard.queryCardExist(CardEditorActivity.mCard.mID, Global.DEFAULT_UUID.FAVORITES)) {
            CardEditorActivity.mIsFavorites = true;
        }
        refreshFavoritesTag();
    }

    /**
     * Example in portrait on a 1080 x 2400 screen: 1080 x 792. In landscape the image takes half
     * the width less two margins, and the full height less toolbar, status bar and two margins.
     * Other orientation values leave both sizes unchanged.
     */
    private void calcCardImageSize(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                CARD_IMAGE_WIDTH = (float) mActivity.getResources().getDisplayMetrics().widthPixels;
                CARD_IMAGE_HEIGHT = (float) mActivity.getResources().getDisplayMetrics().heightPixels * 0.33f;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                int margin = (int) mActivity.getResources().getDimension(R.dimen.margin_default_normal);
                // widthPixels / 2 is integer division before the margins are subtracted; a
                // 2400-pixel width with a 16-pixel margin gives 1200 - 32 = 1168.
                CARD_IMAGE_WIDTH = (mActivity.getResources().getDisplayMetrics().widthPixels / 2) - (margin * 2);
                CARD_IMAGE_HEIGHT = (float) mActivity.getResources().getDisplayMetrics().heightPixels - mActivity.getResources().getDimension(R.dimen.height_toolbar) - getStatusBarHeight() - (margin * 2);
                break;
        }
    }

    /**
     * Portrait stacks the image frame above the list with weight 0; landscape puts them side by
     * side with weight 1 each, pads both below the toolbar and gives the image frame margins.
     * Views not found are skipped.
     */
    private void setLayoutContainer(int orientation) {
        if (mRootView != null) {
            LinearLayout llContainer = (LinearLayout) mRootView.findViewById(com.zenvetia.mapmanager.R.id.linearLayout_Container);
            FrameLayout flFrame1 = (FrameLayout) mRootView.findViewById(R.id.frameLayout_Frame1);
            FrameLayout flFrame2 = (FrameLayout) mRootView.findViewById(R.id.frameLayout_Frame2);

            int tmpOrientation = orientation;
            float weight = 0;
            int margin = 0;
            int scrollViewPaddingTop = 0;

            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    tmpOrientation = LinearLayout.VERTICAL;

                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    tmpOrientation = LinearLayout.HORIZONTAL;

                    weight = 1;
                    scrollViewPaddingTop = (int) mActivity.getResources().getDimension(R.dimen.height_toolbar);
                    margin = (int) mActivity.getResources().getDimension(R.dimen.margin_default_normal);
                    break;
            }

            if (llContainer != null) {
                llContainer.setOrientation(tmpOrientation);
            }

            if (flFrame1 != null) {
                LinearLayout.LayoutParams layoutParamsFrame1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
                layoutParamsFrame1.setMargins(margin, margin, margin, margin);
                flFrame1.setPadding(0, scrollViewPaddingTop, 0, 0);
                flFrame1.setLayoutParams(layoutParamsFrame1);
            }

            if (flFrame2 != null) {
                LinearLayout.LayoutParams layoutParamsFrame2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
                layoutParamsFrame2.setMargins(0, 0, 0, 0);
                flFrame2.setPadding(0, scrollViewPaddingTop, 0, 0);
                flFrame2.setLayoutParams(layoutParamsFrame2);
            }
        }
    }

    /**
     * Only rearranges the containers; the image size is recomputed the next time refreshCardImage
     * runs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isFragmentAlive()) {
            setLayoutContainer(newConfig.orientation);
        }
    }

    private void refreshFavoritesTag() {
        if (mImageViewFavorites != null) {
            if (CardEditorActivity.mIsFavorites) {
                mImageViewFavorites.setBackgroundResource(R.drawable.selector_toolbar_button_favorites_checked);
            } else {
                mImageViewFavorites.setBackgroundResource(R.drawable.selector_toolbar_button_favorites_unchecked);
            }
        }
    }

    /**
     * Predicts, without clearing any flag, whether onResume will queue tips, using the same
     * first-open and image-existence checks. The two methods must keep the same conditions, or
     * boxes could take focus while a tip is on screen.
     */
    private boolean willTipsShow() {
        boolean tipsShowing = false;
        if (mActivity != null && ((CardEditorActivity) mActivity).mCard != null) {
            if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithAddFrontImage(mActivity) && !FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, true))) {
                tipsShowing = true;
            } else if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithAddRearImage(mActivity) && FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, true)) && !FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, false))) {
                tipsShowing = true;
            } else if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditorWithTurnOverButton(mActivity) && FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, true)) && FileUtil.isFileExists(ImageManager.getCardImagePath(((CardEditorActivity) mActivity).mCard.mID, false))) {
                tipsShowing = true;
            }
            // Checked independently of the image tips, so it can come on top of one of them.
            if (AppPreferenceManager.getInstance().getIsFirstOpenCardEditor(mActivity)) {
                tipsShowing = true;
            }
        }
        return tipsShowing;
    }

	/**
	 * Queues first-run tips and clears each flag right after queuing it, so each tip appears once:
	 * in normal mode at most one of the three image tips plus the more tip, in secretary mode the
	 * save and next tips together. Image tips point at the turn-over button inside mProfileFrame,
	 * which loadFieldListLayouts created during onActivityCreated.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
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
				// The tip targets the view id read from the button inside the current profile
				// frame.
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
				tipsTitleArray.add("");
				tipsMessageArray.add(mActivity.getResources().getString(R.string.Tips_Secretary_Editor_Save_Card));
				tipsViewIDArray.add(R.id.frameLayout_SaveButton_Secretary);

				tipsTitleArray.add("");
				tipsMessageArray.add(mActivity.getResources().getString(R.string.Tips_Secretary_Editor_Next_Card));
				tipsViewIDArray.add(R.id.frameLayout_NextButton_Secretary);
				
				AppPreferenceManager.getInstance().setIsFirstSecretaryEditor(mActivity, false);
			}
		}
		
		// Reset here, so a resume without tips lets later rebuilds request focus again.
		mIsTipsShowing = false;
		
		if (tipsTitleArray.size() > 0) {
			mIsTipsShowing = true;
			
			// Runs 50 ms later, after the current message, so the views built so far have had a
			// chance to be laid out before the tips target them.
			new Handler().postDelayed(new Runnable(){
		        public void run() {
		        	// Orientation stays locked from the start of the tips until TipsManager
		        	// reports click_tips.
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
		            
		    		// The three lists run in parallel: index k of each gives the title, text and
		    		// anchor of the k-th window, played in order.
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
	 * Highlights aFiledRect on the card image once the image view has a height. The layout
	 * listener stays registered through passes with zero height and removes itself on the first
	 * pass with a height, so it moves the view once per call. aShowRegion false hides the image
	 * view entirely.
	 */
	private void showClipCorner(boolean aShowRegion, final boolean aIsFrontImage, final Rect aFiledRect) {
		if (aShowRegion) {
			if (aFiledRect != null) {
				ViewTreeObserver vtoDraw = mFieldImage.getViewTreeObserver();
		        vtoDraw.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		            public void onGlobalLayout() {
		            	
		            	if (mFieldImage.getHeight() > 0) {
		            		mFieldImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		            		// The last argument tells moveToLocation whether the screen is in
		            		// portrait.
		            		mFieldImage.moveToLocation(aIsFrontImage, aFiledRect, mActivity
									.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		            	}
		            }
		        });					
				// Made visible right away; the move waits for the layout listener above.
				mFieldImage.setVisibility(View.VISIBLE);
			} else {
				mFieldImage.resetImageAndCleanHighLine();
			}
		} else {
			mFieldImage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Recycles the last loaded bitmap as the fragment is destroyed; mFieldImage must not draw it
	 * after this.
	 */
	@Override
	public void onDestroy() {
		if (mImageBitmap != null) {
			mImageBitmap.recycle();
        }
		super.onDestroy();
	}

	
	/**
	 * Free-text phonetic editor: the typed text goes into the data slot encoded in aView's id and
	 * is copied back into the box; Cancel changes nothing.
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
				// Setting the box text afterwards also reaches the box's NormalTextWatcher, which
				// stores the same text into the same slot again.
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
	
	
	
	/**
	 * Offers readings from CardModelManager.getPhoneticList, a '|'-terminated list, after a first
	 * item that opens the free-text editor. Example: ab|cd| gives the custom item, ab and cd; in
	 * ab|cd only ab is offered, because text after the last '|' is never added.
	 */
	private void showPhoneticNameDialogJapan(final View aView, final String aOldPhoneticName, final String aPhoneticLanguage) {
		final CardFieldModel field = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(aView.getId())).get(getFieldPosition(aView.getId()));
		String phoneticList = StringUtil.filterNull(CardModelManager.getPhoneticList(mActivity, aPhoneticLanguage)).trim();;
		int nSharpItemCount = 0;
		
		if (StringUtil.isValid(phoneticList)) {
			for (int index = 0; index < phoneticList.length(); index++) {
				if (phoneticList.charAt(index) == '|') {
					nSharpItemCount++;
				}
			}
		}
		
		// Capacity is the separator count plus one slot for the custom item.
		final ArrayList<String> getPhoneticName = new ArrayList<String>(nSharpItemCount + 1);

		getPhoneticName.add(mActivity.getResources().getString(R.string.Com_CustomPhonetic));
		
		if (phoneticList.length() > 0) {
			String strum = "";
			int nItemIndex = 0;
			
			// Characters collect in strum until a '|' closes the item; the loop ends once as many
			// items as separators were added.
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
					// Item 0 opens the free-text editor with the old value; any other item is
					// written straight into the slot and the box.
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
	
	
	
	/**
	 * Last step of country selection: asks in which supported language to spell the chosen
	 * country, then writes name, code and address format id into the entry and rebuilds the form.
	 * mWhichCountry indexes tables rebuilt in the chosen language, which must list countries in
	 * the same order as the tables shown earlier.
	 */
	private void showCountryDisplayLanguageDialog(final View aView) {
		final CardFieldModel field = CardEditorActivity.mCard.mNormalizedFields.get(getFieldsPosition(aView.getId())).get(getFieldPosition(aView.getId()));

		final List<Integer> supportRecogLangTable = CardModelManager.getSupportRecogLangTable(mActivity);
		final List<String> supportRecogLangName = CardModelManager.getSupportRecogLangName(mActivity, false);
		
		String[] languageSpellingClasses = new String[supportRecogLangName.size()];
		
		for (int index = 0; index < supportRecogLangName.size(); index++) {
			languageSpellingClasses[index] = supportRecogLangName.get(index);
		}
		
		// The title names the chosen country in the local default language, from the same table
		// the previous dialog showed.
		int nCurCountryCode = AddressUtil.getLocalDefaultLanguage(mActivity);
		String []strCountry_InDefineLang = null;
		
		if (mWhichCountryArea != -1){
			strCountry_InDefineLang = AddressUtil.getSecondDisplayCountryNameTable(mActivity, nCurCountryCode);
		} else {
			strCountry_InDefineLang = AddressUtil.getFrequentlyCountryNameTable(mActivity, field.mData[5], nCurCountryCode);
		}
		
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

					// -1 means the country came from the first list, so the first-level tables are
					// rebuilt around the entry's current code; otherwise the second-level tables
					// are used.
					if (mWhichCountryArea == -1) {
						// When user changes the country name dialog.
						FrequentlyCountryNameTable = AddressUtil.getFrequentlyCountryNameTable(mActivity, field.mData[5], supportRecogLangTable.get(which));
						FrequentlyDisplayCountryCodeTable = AddressUtil.getFrequentlyDisplayCountryCodeTable(mActivity, field.mData[5], supportRecogLangTable.get(which));
					} else {
						// Get the setting of the mobile language setting when country code is different. 
						FrequentlyCountryNameTable = AddressUtil.getSecondDisplayCountryNameTable(mActivity, supportRecogLangTable.get(which));
						FrequentlyDisplayCountryCodeTable = AddressUtil.getSecondDisplayCountryCodeTable(mActivity);
					}
					// The chosen code is recorded as the user's country code before the entry
					// itself is updated.
					AddressUtil.updateUserDefineCountryCode(mActivity, FrequentlyDisplayCountryCodeTable[mWhichCountry]);
					field.mData[4] = FrequentlyCountryNameTable[mWhichCountry];
					field.mData[5] = FrequentlyDisplayCountryCodeTable[mWhichCountry];
					
					short nAddrRuleID = CardModelManager.getSystemLanguageID();
					// The format id is recomputed from all address parts, the new country and the
					// chosen spelling language, and stored as text in mData[7].
					int nAddressFormatID = CardModelManager.getAddressFormatID(field.mData[0], field.mData[1], field.mData[2], field.mData[3], field.mData[4], field.mData[5],
							-1, supportRecogLangTable.get(which), nAddrRuleID);
					
					field.mData[7] = String.valueOf(nAddressFormatID);
					
					// trim() drops characters at or below the space character, so 128 NUL
					// characters trim to nothing and an invalid name becomes a zero-length string
					// instead of null.
					char[] nullValue = new char[128];
					Arrays.fill(nullValue, '\0');
					
					if (StringUtil.isValid(field.mData[4]) == false) {
						field.mData[4] = String.valueOf(nullValue).trim();
					} else {
						field.mData[4] = FrequentlyCountryNameTable[mWhichCountry];
					}

					((ClearableEditText) aView).setText(FrequentlyCountryNameTable[mWhichCountry]);
					((CardEditorActivity) mActivity).mIsContentsEdited = true;
					// The rebuild redraws the address hints, which depend on mData[5], for the new
					// country.
					loadFieldListLayouts();
				}
			})
			.show();
	}
	
	/**
	 * Returns the cached spinner items for a field type, building them on first use. Seven slots
	 * serve types 3, 6, 7, 8, 9, 10 and 15; sub types whose label is empty are left out and
	 * mSpinnerID numbers the rest from 0. Other types get a new empty list on each call, and
	 * isRefresh throws the cache away.
	 */
	private ArrayList<CardFieldSubTypeItem> getSubTypeItems(final int aFiledType, final boolean isRefresh) {
		if (mItemsArray == null || isRefresh) {
			mItemsArray = new ArrayList<ArrayList<CardFieldSubTypeItem>>();
		}
		
		// A new or discarded cache gets its seven empty slots here; an empty slot means that type
		// has not been built yet.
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
			// A filled slot is returned as it is, so labels stay as they were at first use until
			// isRefresh is passed.
			if (mItemsArray.get(nPosition) == null || mItemsArray.get(nPosition).size() != 0) {
				return mItemsArray.get(nPosition);
			}
			
			ArrayList<Integer> nSubField = new ArrayList<Integer>();
			
			// This order is the spinner order, not numeric order; type 3, for example, lists 302,
			// 301, 303.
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

				// Example: if 701 has no label, type 7 yields 702 at position 0 and 703 at
				// position 1, so spinner position 1 means 703.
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


    /**
     * Ask user which is way to set card image.
     * @param aImageType "Front","Back".
     */
    private void showSelectCardImageDialog(final String aImageType) {
        // Item 0 takes a photo with the camera (request code 2003) and item 1 picks a file from
        // the DCIM folder (request code 2000); both results reach the host activity.
        final CharSequence[] items = {mActivity.getResources().getString(R.string.Data_TakePhoto), mActivity.getResources().getString(R.string.Data_ChoosePhoto)};
        AlertDialog alert = new AlertDialog.Builder(mActivity).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    //Capture
                    case 0:
                        Intent intent = new Intent();
                        boolean isReverse = aImageType.equals("Back");
                        ArrayList<Byte> languageKernelIDs = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);
                        // The camera saves into the images folder under the card id followed by
                        // Front or Back and .jpg; isReverse is true for the back face.
                        CameraPref pref = new CameraPref(FileManager.IMAGES_PATH, new String[]{CardEditorActivity.mCard.mID + aImageType + ".jpg"},
                                CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(languageKernelIDs),
                                languageKernelIDs, (byte) 0, CardModelManager.getResIDFromKernelID((byte) 0), 3, isReverse);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("CAMERA_PREF", pref);
                        intent.putExtras(bundle);
                        intent.setClass(mActivity, Camera.class);
                        mActivity.startActivityForResult(intent, 2003);
                        break;
                    //Get image from file explorer
                    case 1:
                        // Set to 1 for the front and 2 for the back, while the profile picker sets
                        // 0. All three start the file explorer with the same request code 2000, so
                        // this static value is what tells the uses apart.
                        if (aImageType.equals("Front"))
                            CardEditorActivity.mFileExplorerResultType = 1;
                        else
                            CardEditorActivity.mFileExplorerResultType = 2;
                        FEPref fePref = new FEPref(1, 0, 999, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), "jpg",
                                com.zenvetia.fileexplorer.R.layout.mobile_file_explorer_main_layout, 0, 0, R.drawable.cardviewer_sort_selector,
                                0, 0, 0, R.drawable.file_explorer_select_all, R.drawable.file_explorer_un_select_all,
                                R.drawable.zoom_view_selector, R.drawable.zoom_view_open_selector, false, 2000, false, true);
                        Bundle bundle1 = new Bundle();
                        bundle1.putSerializable("FILE_EXPLORER_PREF", fePref);
                        Intent intent1 = new Intent();
                        intent1.putExtras(bundle1);
                        intent1.setClass(mActivity, FileExplorerMainActivity.class);
                        mActivity.startActivityForResult(intent1, 2000);
                        break;
                }

            }
        }).create();
        alert.show();
    }


    /**
     * Capture image to set profile.
     */
    private void profileFunctionCapture(){
        // Uses the same request code 2003 as the card camera, but the photo goes to temp_image.jpg
        // in the temp folder with mode 2 instead of 3.
        ArrayList<Byte> languageKernelIDs = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);
        CameraPref pref = new CameraPref(FileManager.TEMP_PATH, new String[]{"temp_image.jpg"},
                CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(languageKernelIDs),
                languageKernelIDs, (byte)0, CardModelManager.getResIDFromKernelID((byte)0), 2, false);
        Bundle bundle = new Bundle();
        bundle.putSerializable("CAMERA_PREF", pref);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(mActivity, Camera.class);
        mActivity.startActivityForResult(intent, 2003);
    }

    /**
     * Crop card image to set profile.
     */
    private void profileFunctionCrop(){
        // Cropping needs the front card image: it is the source, and the profile image path is the
        // destination.
        if(FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))){
            ArrayList<String> filePaths= new ArrayList<String>();
            filePaths.add(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true));
            filePaths.add(ImageManager.getProfileImagePath(CardEditorActivity.mCard.mID));
            ImageProcessPref pref = new ImageProcessPref(filePaths, 1, mActivity.getApplicationInfo().dataDir+File.separator);
            Bundle bundle = new Bundle();
            bundle.putSerializable("ImageProcessPref", pref);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(mActivity, ImageProcessMain.class);
            mActivity.startActivityForResult(intent, 1000);
        }else{
            Toast.makeText(mActivity, R.string.Tip_cardviewerMain_plz_add_card, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Select image file from file explorer to set profile.
     */
    private void profileFunctionSelectPicture(){
        CardEditorActivity.mFileExplorerResultType = 0;
        FEPref fePref = new FEPref(1, 0, 999, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), "jpg",
                com.zenvetia.fileexplorer.R.layout.mobile_file_explorer_main_layout, 0, 0, R.drawable.cardviewer_sort_selector,
                0, 0, 0, R.drawable.file_explorer_select_all, R.drawable.file_explorer_un_select_all,
                R.drawable.zoom_view_selector, R.drawable.zoom_view_open_selector, false, 2000, false, true);
        Bundle bundle1 = new Bundle();
        bundle1.putSerializable("FILE_EXPLORER_PREF", fePref);
        Intent intent1 = new Intent();
        intent1.putExtras(bundle1);
        intent1.setClass(mActivity, FileExplorerMainActivity.class);
        mActivity.startActivityForResult(intent1, 2000);
    }

    /**
     * Delete profile.
     */
    private void profileFunctionDelete(){
        // Deletes right after confirmation rather than at save: profile and thumbnail files go
        // first, then the sync contact and the card both get the same new modification time.
        new android.app.AlertDialog.Builder(mActivity)
                .setMessage(R.string.Tip_DeleteImage)
                .setPositiveButton(R.string.Data_Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //deleteProfileImage
                        ImageManager.deleteProfileImage(CardEditorActivity.mCard.mID);
                        ImageManager.deleteThumbnail(CardEditorActivity.mCard.mID);
                        refreshProfileFrame();

                        //updateCardModifiedTime
                        String currentTimeStamp = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
                        // One timestamp string is used for both updates, so the sync record and
                        // the card row carry the same modification time.
                        DBManager.mSync.updateContact(CardEditorActivity.mCard.mID, currentTimeStamp, true, false, false);
                        DBManager.mCard.updateCardModifiedTime(CardEditorActivity.mCard.mID, currentTimeStamp);
                        ((CardEditorActivity)mActivity).mIsImageEdited = true;
                    }
                })
                .setNegativeButton(R.string.Com_Button_Cancel, null)
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Back closes the dialog; search and menu keys are swallowed so they do
                    // nothing while it is shown.
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            return true;
                        }

                        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
                            return true;
                        }

                        return false;
                    }
                })
                .show();
    }

    /**
     * Refresh profile's action menu.
     */
    public void refreshProfileFrame(){
        // Returns without doing anything until loadFieldListLayouts has created the frame.
        if((mLayoutInflater == null) || (mProfileFrame == null))
            return;
        // hasImage refers to the front card image, which decides whether Crop is offered.
        final boolean hasImage = FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true));
        FrameLayout frameLayout_profileArea = (FrameLayout) mProfileFrame.findViewById(R.id.frameLayout_ProfileArea);
        //prepare actionList
        final ArrayList<String> itemStrings = new ArrayList<String>();
        itemStrings.add(mActivity.getResources().getString(R.string.Data_TakePhoto));
        if(hasImage)
            itemStrings.add(mActivity.getResources().getString(R.string.Data_CropPhoto));
        itemStrings.add(mActivity.getResources().getString(R.string.Data_ChoosePhoto));
        // Delete is offered only when a profile image file exists.
        if(FileUtil.isFileExists(ImageManager.getProfileImagePath(CardEditorActivity.mCard.mID)))
            itemStrings.add(mActivity.getResources().getString(R.string.Data_Delete));


        frameLayout_profileArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                builder.setItems(itemStrings.toArray(new CharSequence[itemStrings.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Menu indexes depend on which items were added: with a front image 0
                        // take, 1 crop, 2 choose, 3 delete; without it 0 take, 1 choose, 2 delete.
                        // Delete is always last, so when it was not added its case cannot be
                        // reached.
                        if(hasImage){
                            switch(which){
                                case 0:
                                    //Capture
                                    profileFunctionCapture();
                                    break;
                                case 1:
                                    //Crop
                                    profileFunctionCrop();
                                    break;
                                case 2:
                                    //Select
                                    profileFunctionSelectPicture();
                                    break;
                                case 3:
                                    //Delete
                                    profileFunctionDelete();
                                    break;
                            }
                        }else{
                            switch(which){
                                case 0:
                                    //Capture
                                    profileFunctionCapture();
                                    break;
                                case 1:
                                    //Select
                                    profileFunctionSelectPicture();
                                    break;
                                case 2:
                                    //Delete
                                    profileFunctionDelete();
                                    break;
                            }
                        }
                    }
                });

                builder.show();

            }
        });

        //Load profile
        ImageView imageView_Profile = (ImageView)mProfileFrame.findViewById(R.id.imageView_Profile);
        // The profile image is scaled to the editor's profile dimensions; with no profile image
        // the placeholder is shown.
        Bitmap bitmap = ImageManager.loadProfileImageForLayout(CardEditorActivity.mCard.mID, (int)mActivity.getResources().getDimension(R.dimen.width_cardditor_profile), (int)mActivity.getResources().getDimension(R.dimen.height_cardeditor_profile));
        if(bitmap == null){
            imageView_Profile.setImageResource(R.drawable.ic_no_profile_editor);
        }else{
            imageView_Profile.setImageBitmap(bitmap);
        }

        //refresh Turn over button
        FrameLayout frameLayout_TurnOverButton = (FrameLayout) mProfileFrame.findViewById(R.id.frameLayout_TurnOverButton);
        final ImageView imageView_TurnOverButton = (ImageView) mProfileFrame.findViewById(R.id.imageView_TurnOverButton);
        frameLayout_TurnOverButton.setVisibility(View.VISIBLE);
        frameLayout_TurnOverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true)) &&
                        FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false))){

                    // Clearing the focus id keeps LoadCardImageTask from highlighting the focused
                    // field again, which could switch the face straight back to that field's side.
                    mFocusFieldID = -1;
                    mIsFrontImage=!mIsFrontImage;
                    refreshCardImage();
                }else if(FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))){

                    // With only the front image the button adds the back; with no image it adds
                    // the front.
                    showSelectCardImageDialog("Back");
                }else{

                    showSelectCardImageDialog("Front");
                    ImageView imageView_TurnOverButton = (ImageView) mProfileFrame.findViewById(R.id.imageView_TurnOverButton);
                    imageView_TurnOverButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_add_frontcard_editor));
                }
            }
        });
        // The icon shows the button's current action: turn over, add the back or add the front.
        if(FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true)) &&
                FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, false))){
            imageView_TurnOverButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_turnover_editor));
        }else if(FileUtil.isFileExists(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, true))){
            imageView_TurnOverButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_add_backcard_editor));
        }else{
            imageView_TurnOverButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.selector_toolbar_button_add_frontcard_editor));
        }
    }

    /**
     * Load card's image from File.(LoadCardImageTask)
     */
    public void refreshCardImage(){
        // Sizes the image view for the current orientation, then loads the bitmap on the thread
        // pool; each call starts a new task.
        calcCardImageSize(mActivity.getResources().getConfiguration().orientation);
        if(mFieldImage != null){
            mFieldImage.setLayoutParams(new FrameLayout.LayoutParams((int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT));

            LoadCardImageTask loadCardImageTask = new LoadCardImageTask();
            loadCardImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

	/**
	 * Removes and recreates every row, so ids, listeners and focus are rebuilt from the models
	 * each time. It also changes the card: lists 0, 10 and 11 can gain a default entry and list 13
	 * is reordered. Rows come in this order: picture section and profile frame, one section per
	 * remaining list, category, export and viewer rows outside secretary mode, then the Other and
	 * Custom sections.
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
		refreshProfileFrame();
		mCardFieldListLayout.addView(mProfileFrame);
		//=========================================================================
		// Focus the first name only while the card is still empty,
		//  and give the card an empty name entry to focus on.
		//=========================================================================
		((CardEditorActivity) mActivity).mToFocusFirstNameIfNull = ((CardEditorActivity) mActivity).mToFocusFirstNameIfNull & CardModelManager.isEmptyCard(CardEditorActivity.mCard.mID, CardEditorActivity.mCard.mNormalizedFields);
		// Because of the AND above, a card that once had content clears the flag for good. An
		// empty name list gets a default entry so there is a name row to receive focus.
		if (((CardEditorActivity) mActivity).mToFocusFirstNameIfNull) {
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
			// The type comes from the list position, not from the entries, so an empty list still
			// gets its section header and add row.
			int type = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(i);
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
				// Separators go between entries, never before the first one.
				if (j > 0) { // Add line
					view = mLayoutInflater.inflate(R.layout.item_cardeditor_section_sub, new FrameLayout(mActivity), false);
					mCardFieldListLayout.addView(view);
				}
				// model.mType picks the layout; an entry whose type is not listed here draws
				// nothing in the section body.
				switch (model.mType) {
					case 1: {
						//=========================================================================
						// Add Name Entry item
						//=========================================================================
						LinearLayout layout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_name, new LinearLayout(mActivity), false);
						// Removing button
						FrameLayout removingLayout = layout.findViewById(R.id.frameLayout_RemoveButton);
						removingLayout.setVisibility(View.VISIBLE);
						// Remove buttons use slot 50 with the value flag; list 2, entry 1 gives
						// 2000000 + 10000 + 5000 + 1 = 2015001.
						removingLayout.setId(calcViewID(i, j, 50, true));
						removingLayout.setOnClickListener(mRemoveButtonListener);
						// EditText
						boolean eastLanguage = VersionManager.isEastLanguage(mActivity);
						ClearableEditText ceFirstNameText;
						ClearableEditText ceLastNameText;
						// In east languages the layout's LastName view receives data slot 1 and
						// its FirstName view slot 3; elsewhere each view gets its own slot. The
						// ids, not the view names, tie each box to its data.
						if (eastLanguage) {
							ceFirstNameText = layout.findViewById(R.id.editText_LastName);
							ceLastNameText = layout.findViewById(R.id.editText_FirstName);
						} else {
							ceFirstNameText = layout.findViewById(R.id.editText_FirstName);
							ceLastNameText = layout.findViewById(R.id.editText_LastName);
						}
						// Data boxes use value flag 0, so NormalTextWatcher writes mData[slot]
						// rather than mValue.
						ceFirstNameText.setId(calcViewID(i, j, 1, false));
						ceFirstNameText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 1, null));
						ceFirstNameText.setText(model.mData[1]);
						ClearableEditText firstNameText = ceFirstNameText;
						// The watcher is added through post, after setText has already run, so
						// filling the box here is not recorded as an edit.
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
						// In both branches the focus request lands on the layout's FirstName view:
						// data slot 3 in east languages, slot 1 otherwise.
						if (eastLanguage) {
							ceLastNameText.setOnFocusChangeListener(mFocusChangeListener);
							// mToFocusFirstNameIfNull is cleared after its first request, so only
							// one name row takes that focus per pass.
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
						// Phonetic name boxes appear only for UI languages 2 and 3; their touch
						// listener sends taps to the phonetic dialogs.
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
						// Spinners use slot 51 with the value flag.
						spinner.setId(calcViewID(i, j, 51, true));
						// selectPosition stays 0 when the stored sub type is not in the list, so
						// the first item is shown while the model keeps its old sub type until the
						// user picks one.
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
						// Attached through post rather than before setSelection, so the selection
						// made here is not delivered as a user change when it is set.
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
						// Address hints are picked with mData[5] as extra input, so they follow
						// the entry's country code; the country dialog rebuilds the form to
						// refresh them.
						streetText.setHint(CardModelManager.getCardFieldDataString(mActivity, model.mType, 0, hintOption));
						streetText.setText(model.mData[0]);
						streetText.post(new Runnable() {
							@Override
							public void run() {
								streetText.addTextChangedListener(new NormalTextWatcher(streetText));
							}
						});
						// Every address box has the touch listener, but it intercepts only the
						// country slot 4; the other boxes are typed into normally.
						streetText.setOnTouchListener(mEditTextTouchListener);
						streetText.setOnFocusChangeListener(mFocusChangeListener);
						limitTextLengthOfEditText(streetText, CardModelManager.getMaxTextLengthOfField(type, 0, null));
						// A focus target on an address entry lands on its street box.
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
						// Typing into the country box is intercepted by the touch listener; its
						// text changes only through the country dialogs.
						countryText.setOnTouchListener(mEditTextTouchListener);
						countryText.setOnFocusChangeListener(mFocusChangeListener);
						limitTextLengthOfEditText(countryText, CardModelManager.getMaxTextLengthOfField(type, 4, null));
						// PostalCode
						ClearableEditText postalCodeText = layout.findViewById(R.id.editText_PostalCode);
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
						// These rows take their spinner items and keyboard type from the list's
						// type, while labels come from model.mType.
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
						// Value boxes use slot 52 with the value flag, so the watcher stores into
						// mValue and findFieldRect's default case matches them.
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
							// Type 10 shows the stored value through convertViewerDateToString and
							// has no key listener, so only the date picker changes it; it also
							// gets no length limit and no focus request below.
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
						if (mTypeToFocus == 100 && !mIsTipsShowing && (j == mIndexOfFieldToFocus)) { companyNameText.requestFocus(); }
						// PhoneticCompanyName
						int lang = VersionManager.getUILanguage(mActivity);
						ClearableEditText companyPhoneticNameText = layout.findViewById(R.id.editText_CompanyPhoneticName);
						// The phonetic company box appears for UI language 2 only, while the
						// name's phonetic boxes also appear for 3.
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
						// Single-text rows are read-only in both branches; for type 104 only the
						// touch listener's date picker edits the value. They get no focus
						// listener, so they never highlight the card image.
						singleValueText.setId(calcViewID(i, j, 52, true));
						singleValueText.setHint(CardModelManager.getCardFieldTypeString(mActivity, model.mType));
						singleValueText.setSingleLine(model.mType != 11);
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
					// A separator comes before the add row only when entries exist above it; the
					// add row disappears once the list reaches getMaxNumberOfCardField for its
					// type.
					view = mLayoutInflater.inflate(R.layout.item_cardeditor_section_sub, new FrameLayout(mActivity), false);
					mCardFieldListLayout.addView(view);
				}
				// Add "add item" button
				LinearLayout layout = (LinearLayout) mLayoutInflater.inflate(R.layout.item_cardeditor_entry_additem, new LinearLayout(mActivity), false);
				// The add row encodes only the list position (entry 0, slot 0, flag 1); list 5
				// gives 5000001.
				layout.setId(calcViewID(i, 0, 0, true));
				layout.setOnClickListener(mAddButtonListener);
				TextView textView1 = layout.findViewById(R.id.textView_AddItem);
				String add = mActivity.getResources().getString(R.string.Data_Add);
				// Languages that are not east languages get a space between the Add label and the
				// type name; east languages join them directly.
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
				// The all, unverified and favorites default groups are left out; each remaining
				// category appears as its tree path, the paths joined with ';'.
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

			// The export row, with its account picker and export toggle, is built only for a
			// non-zero edit mode.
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

				// An empty target account name is shown as the local phone contacts, and the local
				// category index is shown as all contacts.
				if (accountName.length() == 0)
					accountName = mActivity.getResources().getString(R.string.Com_PhoneContacts);

				mAccountNameTextView = exportLayout.findViewById(R.id.account_name);
				mAccountNameTextView.setText(accountName);

				account = AppPreferenceManager.getInstance().getTargetAccountCategory(mActivity);

				String groupName = account;

				if (AppPreferenceManager.getInstance().getTargetAccountCategoryID(mActivity) == GroupDefs.LOCAL_CATEGORY_INDEX)
					groupName = mActivity.getResources().getString(R.string.Com_AllContacts);

				mAccountGroupTextView = exportLayout.findViewById(R.id.account_group);
				mAccountGroupTextView.setText(groupName);
				final CheckBox checkBoxExport = exportLayout.findViewById(R.id.checkBox_ExportButton);
				// The checkbox mirrors the export preference. A click flips the preference only
				// when the user has export ability; otherwise a toast reports the refusal and
				// nothing changes.
				checkBoxExport.setChecked(AppPreferenceManager.getExportToContact(mActivity));
				FrameLayout frameLayoutExport = exportLayout.findViewById(R.id.frameLayout_ExportButton);
				frameLayoutExport.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (AppPreferenceManager.getInstance().getUserExportAbility(mActivity)) {
							AppPreferenceManager.setExportToContact(mActivity, !AppPreferenceManager.getExportToContact(mActivity));
							checkBoxExport.setChecked(AppPreferenceManager.getExportToContact(mActivity));
						} else {
							Toast.makeText(mActivity, R.string.Com_Export_Permission_Failed, Toast.LENGTH_LONG).show();
						}
					}
				});
				// Edit mode 3 disables the toggle and leaves the preference as it is.
				if (mEditMode == 3) {
					frameLayoutExport.setEnabled(false);
				}
				// Without export ability the preference is forced off on every rebuild and the
				// account picker row is disabled.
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
			// With the global rule ALL the viewer row is not clickable and reads as shared with
			// everyone; otherwise both the row and its action button start the account flow.
			String globalShareRule = AppPreferenceManager.getInstance().getGlobalShareRule(mActivity);
			boolean condShareAll;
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
			// Lists 11 and 10 get one default entry here when empty, so get(0) below always finds
			// one and these rows appear even on a blank card.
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
		// Built with entry 0, slot 0 and the value flag, so the watcher stores the text in mValue;
		// findFieldRect finds no field for this id, so focusing it leaves the card image
		// unchanged.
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
		// Same encoding in list 10; this box has no focus listener, so it never affects the card
		// image.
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
			// List 13 is rebuilt in definition order: each definition takes the first entry whose
			// mData[1] holds its guid, or a new default entry carrying that guid. Entries that
			// match no current definition, and later duplicates of one, are dropped from the card.
			ArrayList<CardFieldModel> modelsClone = (ArrayList<CardFieldModel>) (CardEditorActivity.mCard.mNormalizedFields.get(13)).clone();
			CardEditorActivity.mCard.mNormalizedFields.get(13).clear();
			// Loop index i becomes the entry position in list 13, which lets the listeners look up
			// a definition by entry position.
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
				// Attributes not named in any case get no row, though their entry stays in list
				// 13.
				switch (customFieldDto.customFieldContactAttribute) {
					case "TEXT":
					case "EMAIL":
					case "NUMBER":
					case "URL":
					case "DATE":
					case "DATE_TIME":
					case "FLOAT":
					{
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
						// Custom boxes use slot 1 without the value flag; CustomTextWatcher writes
						// the guid into mData[1] and the text into mValue, regardless of the flag.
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
							// DATE and DATE_TIME boxes are read-only and get no watcher; a value
							// that does not parse shows as empty. The touch listener's pickers
							// write these fields.
							case "DATE": {
								String strDatetime = "";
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
						// Hints and keyboards follow the attribute; DATE and DATE_TIME keep the
						// default input type since they cannot be typed into.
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
						// The length limit depends on the definition's attribute rather than on
						// the entry's type.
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
						String strValue = model.mData[1];
						// Example: contents x, y and z with y's guid in mValue select position 2.
						// If several contents match, the last one wins, and with no match the
						// blank entry stays selected.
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
						// The blank first entry lets the user clear the choice; the custom spinner
						// listener maps it to an empty value.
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


	/**
	 * Builds the viewer list: the owner's name marked as owner, then the current user when not the
	 * owner, then each shared account other than those two, and last the boss-and-administrator
	 * label, joined by '; '. Example: owner A, current user B and shared accounts A, C and B give
	 * A(Owner); B; C; followed by the boss label.
	 */
	private void setViewerAccount(boolean aShareAllCards) {
		if (mViewerAccount != null) {
			String aText = "";
			// With the share-all rule only the global label is shown and the card's own lists are
			// ignored.
			if (aShareAllCards) {
				aText = mActivity.getResources().getString(R.string.Com_GlobalShareRuleAll);
			} else {
				String aVerOwnerAccount = "";

				// The owner appears only when both an owner GUID and a non-empty owner name exist.
				if (StringUtil.isValid(CardEditorActivity.mCard.mOwnerGuid)) {
					aVerOwnerAccount = StringUtil.filterNull(CardEditorActivity.mCard.mOwnerName);

					if (StringUtil.isValid(aVerOwnerAccount)) {
						aVerOwnerAccount = aVerOwnerAccount + "(" + mActivity.getResources().getString(R.string.Com_Contact_Owner) + ")";
					}
				}

				String aCurrentAccount = AppPreferenceManager.getInstance().getUserGUID(mActivity);

				// The current user is added when a user GUID is stored and either the card has no
				// owner or the owner differs, compared ignoring case.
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
					if (StringUtil.isValid(aTempAccount.guid)) {
						// Owner and current user were named above, so their entries in the shared
						// list are skipped here.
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

				// The boss-and-administrator label is appended in every case, even when nothing
				// precedes it.
				aVerOwnerAccount += (mActivity.getResources().getString(R.string.Com_BossAndAdministerOfUser));

				aText = aVerOwnerAccount;
			}

			mViewerAccount.setText(aText);
		}
	}
	/**
	 * Decoders for calcViewID. Example: 4025201 gives list 4025201 / 1000000 = 4, entry 25201 /
	 * 10000 = 2 and slot 5201 / 100 = 52.
	 */
	private int getFieldsPosition(int aViewID) {
		return (aViewID / 1000000);
	}

	private int getFieldPosition(int aViewID) {
		return ((aViewID % 1000000) / 10000);
	}

	private int getDataPosition(int aViewID) {
		return ((aViewID % 10000) / 100);
	}

	/**
	 * True when the id ends in the value flag 1, meaning the box edits mValue; data boxes end in
	 * 00 and edit mData.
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
	 * Searches every entry for one whose expected control id equals aFocusFieldID and returns it,
	 * or null. Types 1, 3 and 100 are compared against their data-slot ids, every other type
	 * against its slot 52 value box. The company-number and nickname ids never match any of these,
	 * so they return null.
	 */
	private CardFieldModel findFieldRect(int aFocusFieldID) {
		CardFieldModel aReturnValue = null;

		// The label lets a match leave both loops at once, so the first matching entry is
		// returned.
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
							if (aFocusFieldID == calcViewID(aFieldsPosition, aFieldPosition, 52, true)) {
								aReturnValue = aTargetField;
								break searchAll;
							}
					}
				}
			}

		return aReturnValue;
	}

	/**
	 * Loads one face of the card image and then refreshes everything that depends on it: box size,
	 * toolbar colour, profile frame and the focused field's highlight.
	 */
	public class LoadCardImageTask extends AsyncTask<Void, Integer, Bitmap> {
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * Runs on a pool thread. Without a readable front image the portrait height shrinks to the
		 * toolbar height, leaving a strip in place of the image; landscape keeps the full size.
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
			
			// Loads the face selected by mIsFrontImage when the task runs, scaled to the current
			// box size.
			Bitmap aCardImageBitmap = ImageManager.loadCardImageForLayout(
				CardEditorActivity.mCard.mID,
				mIsFrontImage,
				(int) CARD_IMAGE_WIDTH,
				(int) CARD_IMAGE_HEIGHT);	

			return aCardImageBitmap;
		}
		
		/**
		 * Runs on the UI thread after the load.
		 */
		protected void onPostExecute(Bitmap result) {	
			if (mFieldImage != null) {
				BitmapFactory.Options aImageSize;
				
				if (result != null) {
					aImageSize = BitmapUtil.getSizeOptions(ImageManager.getCardImagePath(CardEditorActivity.mCard.mID, mIsFrontImage));
					
					// The rate is computed from the file's own dimensions (outWidth and outHeight)
					// against the box size, not from the loaded bitmap.
					int scaleRate = BitmapUtil.computeSampleSizeTwoSide(
							aImageSize.outWidth, aImageSize.outHeight, (int) CARD_IMAGE_WIDTH, (int) CARD_IMAGE_HEIGHT);
	
					mImageBitmap = result;
					mFieldImage.initial(mActivity, mImageBitmap, scaleRate);
					mFieldImage.setFrontImage(mIsFrontImage);
					
				} else {
					// With no bitmap a placeholder is shown in landscape only; in portrait the
					// view keeps what it already had, at the reduced height.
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

			// The toolbar is transparent over the image only in portrait when an image exists;
			// otherwise it takes the toolbar colour.
			if (mRelativeLayoutToolBar != null) {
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
			
			// Turn-over icon and profile menu are redrawn because image files may have changed
			// since the last build.
			refreshProfileFrame();

			// Same face switch and highlight as the focus listener. A second refreshCardImage
			// started here finds the face already matching the field, so the chain stops after one
			// more load.
			if (mFocusFieldID != -1) {
				CardFieldModel aFocusField = findFieldRect(mFocusFieldID);

				if (aFocusField != null) {
					Rect aFiledRect = aFocusField.mRect;

					if (aFocusField.mType == 100) {
						int aSubType = getDataPosition(mFocusFieldID);

						if (aSubType == 4) {
							aFiledRect = aFocusField.mDepartmentRect;
						} else if (aSubType == 6) {
							aFiledRect = aFocusField.mJobTitleRect;
						}
					}

					boolean aNeedUpdateImage = false;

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

					if (aFiledRect != null) {
						showClipCorner(true, mIsFrontImage, aFiledRect);
					} else {
						if (mFieldImage != null) {
							mFieldImage.resetImageAndCleanHighLine();
						}
					}
				}
			}

			// Without a focused field the image keeps no highlight from this load.
			super.onPostExecute(result);
		}

	}

	/**
	 * Lets the user pick the contacts account and group for export, storing the choice in
	 * preferences and showing it in the export row's static labels. Those labels are assigned by
	 * loadFieldListLayouts, and the dialog is opened only from the row that assigns them.
	 */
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
			// When the account data update succeeds, the labels are refreshed from the stored
			// target, with an empty account name shown as the local phone contacts.
			if (AccountUtil.updateAccountData(getActivity())) {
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

			// Fills the four parallel lists, one group per account, and returns the group to
			// expand first.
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

						// Only one group stays open: expanding another collapses the previous one
						// and records the new index.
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

						// A child click stores the chosen account and group, updates the labels
						// and closes the dialog.
						mExpandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
							@Override
							public boolean onChildClick(ExpandableListView aExpandableListView, View aView, int aGroupPosition, int aChildPosition, long aId) {
								mAccountNameTextView.setText(mAccountNameList.get(aGroupPosition));
								mAccountGroupTextView.setText(mGroupList.get(aGroupPosition).get(aChildPosition));

								// Group 0 is stored with an empty account name and type; other
								// groups store their own name and type. Category name and id come
								// from the same child position in the parallel lists.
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

			// Back closes the dialog; menu and search keys are swallowed.
			return new android.app.AlertDialog.Builder(getActivity())
					.setTitle(R.string.Menu_export_contact_title)
					.setView(inflate)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
										@Override
										public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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
	 * Locks to the sensor variant of the current orientation, so the screen can still flip 180
	 * degrees but not rotate to the other orientation.
	 */
	private void lockOrientation() {
		if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	/**
	 * Returns orientation control to the user's setting.
	 */
	private void unlockOrientation()  {
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	/**
	 * Uses the given view's window token, so the view must be attached to a window.
	 */
	public void hideKeyboard(View aView) {
		InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(aView.getWindowToken(), 0);
	}

	/**
	 * setFilters replaces any filters the box already had with this single length filter.
	 */
	private void limitTextLengthOfEditText(TextView aTextView, int aMaxLength) {
		if (aTextView != null) {
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(aMaxLength);
			aTextView.setFilters(FilterArray);
		}
	}

	/**
	 * False once the host is finishing or the fragment is not added, is being removed or is
	 * detached; callers check it before dismissing the progress dialog and before changing the
	 * layout.
	 */
	private boolean isFragmentAlive() {
		if (mActivity == null || mActivity.isFinishing() || (!isAdded()) || isRemoving() || isDetached())
			return false;
		return true;
	}

	/**
	 * Example: list 4, entry 2, slot 52 with the value flag gives 4000000 + 20000 + 5200 + 1 =
	 * 4025201. Entry and slot must each stay below 100.
	 */
	private int calcViewID(int aFieldsPosition, int aFieldPosition, int aDataPosition, boolean aIsValue) {
		return (aFieldsPosition * 1000000 + aFieldPosition * 10000 + aDataPosition * 100 + (aIsValue ? 1 : 0));
	}

  /**
   * Writes each change into the model found from the box's id at the time of the change; value
   * boxes store into mValue, data boxes into mData[slot].
   */
  private class NormalTextWatcher implements TextWatcher {

    public ClearableEditText mView;

    NormalTextWatcher(ClearableEditText v) {
      mView = v;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      CardFieldModel currentCardField = CardEditorActivity
              .mCard.mNormalizedFields.get(getFieldsPosition(mView.getId()))
              .get(getFieldPosition(mView.getId()));
      // The flag in the id, not the field type, decides whether the text goes to mValue or to a
      // data slot.
      if (checkIsChangingValueNotData(mView.getId())) {
        currentCardField.mValue = s.toString();
      } else {
        currentCardField.mData[getDataPosition(mView.getId())] = s.toString();
      }
      ((CardEditorActivity) mActivity).mIsContentsEdited = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){
    }

    @Override
    public void afterTextChanged(Editable s){
    }
  }

  /**
   * Stores custom field text together with the definition guid. The definition is found by entry
   * position, which relies on list 13 being kept in definition order.
   */
  private class CustomTextWatcher implements TextWatcher {

    public ClearableEditText mView;

    CustomTextWatcher(ClearableEditText v) {
      mView = v;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      CardFieldModel currentCardField = CardEditorActivity
              .mCard.mNormalizedFields.get(getFieldsPosition(mView.getId()))
              .get(getFieldPosition(mView.getId()));
      CustomFieldDto dto = mCustomFieldDtoList.get(getFieldPosition(mView.getId()));
      // The guid is written on every keystroke, so the entry stays linked to its definition even
      // if it was created empty.
      currentCardField.mData[getDataPosition(mView.getId())] = dto.guid;
      currentCardField.mValue = s.toString();

      // Custom field: mark the text red when it is not a valid number for its attribute
      if (currentCardField.mType == 101) {
        // NUMBER and FLOAT text turns red when CardModelManager rejects it and black when it
        // accepts it. NUMBER text that Integer.valueOf cannot parse, including an empty box,
        // raises NumberFormatException and leaves the colour unchanged.
        switch (dto.customFieldContactAttribute) {
          case "NUMBER": {
            try {
              if (CardModelManager.checkCustomIntegerValid(Integer.valueOf(currentCardField.mValue))) {
                mView.setTextColor(getResources().getColor(com.zenvetia.tipsmanager.R.color.black, null));
              } else {
                mView.setTextColor(getResources().getColor(R.color.red, null));
              }
            } catch (NumberFormatException e) {
              e.getStackTrace();
            }
            break;
          }
          case "FLOAT": {
            try {
              if (CardModelManager.checkCustomFloatValid(currentCardField.mValue)) {
                mView.setTextColor(getResources().getColor(com.zenvetia.tipsmanager.R.color.black, null));
              } else {
                mView.setTextColor(getResources().getColor(R.color.red, null));
              }
            } catch (NumberFormatException e) {
              e.getStackTrace();
            }
            break;
          }
        }
      }
      Log.d("CardApp", String.format("CustomTextWatcher onTextChanged: [%s] [%s]",
              currentCardField.mData[getDataPosition(mView.getId())], currentCardField.mValue));
      ((CardEditorActivity) mActivity).mIsContentsEdited = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){
    }

    @Override
    public void afterTextChanged(Editable s){
    }
  }
}
