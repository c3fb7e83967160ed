/*
 * onActivityCreated shows the card image and builds the form. After that, any change to the number
 * of entries edits mCard.mNormalizedFields and rebuilds the whole form through
 * loadFieldListLayouts. Typing, by contrast, writes into the field models in place and triggers no
 * rebuild. A caller that wants an entry focused sets mTypeToFocus and mIndexOfFieldToFocus just
 * before a rebuild, and the rebuild clears them. The image and recognition actions start the
 * camera or the file explorer through the activity.
 */
package com.zenvetia.bcr.worldcard.interfaces.mycardeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.MyCardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.interfaces.cardeditor.CardFieldImage;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.camera.Camera;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.fileexplorer.FEPref;
import com.zenvetia.fileexplorer.FileExplorerMainActivity;

import java.util.ArrayList;

/**
 * The editor of the user's own card, hosted by MyCardEditorActivity. It builds its form from
 * MyCardEditorActivity.mCard.mNormalizedFields in the same list order and data slots that the
 * activity's converters read, writes every edit back into those models and sets the activity's
 * mIsContentsEdited. The front image is MyCardEditorActivity.MYCARD_FILE and the logo its
 * PROFILE_FILE; the camera, file explorer and note results go to the activity, which calls back
 * refreshCardImage, refreshProfileFrame and loadFieldListLayouts.
 */
public class MyCardEditorFragment extends Fragment {
    /**
     * The side the image actions work on. My cards keep only a front image, so the activity sets
     * it back to true whenever it replaces that image.
     */
    public static boolean mIsFrontImage = true;

    /**
     * With mIndexOfFieldToFocus, selects the entry that takes focus when the form is rebuilt: a
     * field type as set by the activity's converters (1 name, 3 address, 4 and 5 job info, 6 phone,
     * 7 e-mail, 8 URL, 9 IM, 100 job info) and the entry's position in its list. -1 focuses none.
     */
    public int mTypeToFocus = -1;
    /**
     * Both focus values are reset to -1 at the end of every rebuild, so they must be set
     * immediately before loadFieldListLayouts is called.
     */
    public int mIndexOfFieldToFocus = -1;

    /** The lists shown, in form order: name, job info, phone, e-mail, address, URL, IM, social, birthday, date, nickname, uniform number. */
    private static final int[] SECTIONS = {0, 3, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11};
    /**
     * Parallel to SECTIONS: index s gives both the list and its title. For example, s = 1 is list
     * 3 with the company title. The two arrays must be changed together.
     */
    private static final int[] SECTION_TITLES = {R.string.Com_FieldType_Name, R.string.Com_FieldType_Company,
            R.string.Com_FieldType_Phone, R.string.Com_FieldType_Email, R.string.Com_FieldType_Address,
            R.string.Com_FieldType_Web, R.string.Com_FieldType_InstantMessage, R.string.Com_FieldType_SocialNetwork,
            R.string.Com_FieldType_Birthday, R.string.Com_FieldType_Date, R.string.Com_FieldType_Nickname,
            R.string.Com_FieldType_CompanyRegistrationNumber};
    /** Lists that hold one entry at most (birthday, nickname, uniform number). */
    private static final int[] SINGLE_ENTRY_LISTS = {8, 10, 11};

    /**
     * Set by a cast in onAttach, so the host must be a MyCardEditorActivity.
     */
    private MyCardEditorActivity mActivity;
    private View mRootView;
    private LayoutInflater mLayoutInflater;
    private LinearLayout mFieldListLayout;
    private CardFieldImage mCardImage;
    /**
     * Null until the first rebuild, and replaced by each rebuild. Until it is set,
     * refreshProfileFrame does nothing.
     */
    private View mProfileFrame;

    public static MyCardEditorFragment newInstance() {
        return new MyCardEditorFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MyCardEditorActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        mRootView = inflater.inflate(R.layout.fragment_cardeditor, container, false);
        mFieldListLayout = mRootView.findViewById(R.id.linearLayout_FieldList);
        mCardImage = mRootView.findViewById(R.id.card_editor_image);
        // The layout also carries a favourites button and a secretary toolbar, which are hidden
        // for this card.
        mRootView.findViewById(R.id.frameLayout_FavoritesButton).setVisibility(View.GONE);
        mRootView.findViewById(R.id.relativeLayout_ToolBar_Secretary).setVisibility(View.GONE);

        mRootView.findViewById(R.id.frameLayout_BackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finishAsking();
            }
        });
        mRootView.findViewById(R.id.frameLayout_SaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finishSaving();
            }
        });
        mRootView.findViewById(R.id.frameLayout_OtherButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreDialog();
            }
        });
        mCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera mode 1 and the FRONT_IMAGE result type both target the front image.
                showImageDialog(1, MyCardEditorActivity.FILE_EXPLORER_RESULT_TYPE.FRONT_IMAGE);
            }
        });
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Building waits until the activity exists. If MyCardEditorActivity.mCard is still null at
        // this point, the form stays empty until loadFieldListLayouts is called again.
        refreshCardImage();
        loadFieldListLayouts();
    }

    /** Shows MYCARD_FILE, or no image when there is none. */
    public void refreshCardImage() {
        // Before onCreateView the image view is null, so an early call from the activity is
        // ignored.
        if (mCardImage == null) {
            return;
        }
        if (FileUtil.isFileExists(MyCardEditorActivity.MYCARD_FILE)) {
            mCardImage.setImageBitmap(BitmapFactory.decodeFile(MyCardEditorActivity.MYCARD_FILE));
        } else {
            mCardImage.setImageBitmap(null);
        }
    }

    /** Shows PROFILE_FILE (the logo) in the profile row at the top of the form. */
    public void refreshProfileFrame() {
        if (mProfileFrame == null) {
            return;
        }
        ImageView profile = mProfileFrame.findViewById(R.id.imageView_Profile);
        if (FileUtil.isFileExists(MyCardEditorActivity.PROFILE_FILE)) {
            profile.setImageBitmap(BitmapFactory.decodeFile(MyCardEditorActivity.PROFILE_FILE));
        } else {
            profile.setImageResource(R.drawable.ic_no_profile_editor);
        }
    }

    /**
     * Rebuilds the whole form from mCard. Entry views are rebuilt rather than updated, so a removed
     * or recognised field never leaves a view bound to a stale model.
     */
    public void loadFieldListLayouts() {
        if (mFieldListLayout == null || MyCardEditorActivity.mCard == null) {
            return;
        }
        // The old entry views are dropped together with their text watchers, so no earlier watcher
        // writes into the models again.
        mFieldListLayout.removeAllViews();

        mProfileFrame = mLayoutInflater.inflate(R.layout.item_cardeditor_profile, mFieldListLayout, false);
        // The turn-over button is hidden because this card has no back side to turn to.
        mProfileFrame.findViewById(R.id.frameLayout_TurnOverButton).setVisibility(View.GONE);
        mProfileFrame.findViewById(R.id.frameLayout_ProfileArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageDialog(2, MyCardEditorActivity.FILE_EXPLORER_RESULT_TYPE.PROFILE);
            }
        });
        mFieldListLayout.addView(mProfileFrame);
        // mProfileFrame must be assigned before this call, because refreshProfileFrame returns
        // early while it is null.
        refreshProfileFrame();

        View focusView = null;
        for (int s = 0; s < SECTIONS.length; s++) {
            final int listIndex = SECTIONS[s];
            // Every index in SECTIONS, and index 12, must have a non-null list in
            // mNormalizedFields.
            ArrayList<CardFieldModel> fields = MyCardEditorActivity.mCard.mNormalizedFields.get(listIndex);

            View sectionStart = mLayoutInflater.inflate(R.layout.item_cardeditor_section_start, mFieldListLayout, false);
            ((TextView) sectionStart.findViewById(R.id.title)).setText(SECTION_TITLES[s]);
            mFieldListLayout.addView(sectionStart);

            for (int i = 0; i < fields.size(); i++) {
                View entry = createEntry(listIndex, fields.get(i));
                mFieldListLayout.addView(entry);
                // If more than one entry matches, the last one wins.
                if (isFocusTarget(listIndex, i)) {
                    focusView = entry;
                }
            }

            // Multi-entry lists always get an add row. Single-entry lists get one only while
            // empty: a birthday list holding one entry shows none, and an empty nickname list
            // shows one.
            if (!isSingleEntryList(listIndex) || fields.isEmpty()) {
                View addItem = mLayoutInflater.inflate(R.layout.item_cardeditor_entry_additem, mFieldListLayout, false);
                ((TextView) addItem.findViewById(R.id.textView_AddItem)).setText(SECTION_TITLES[s]);
                addItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Worked example: a phone list holding 2 entries gets a third at index 2.
                        // The focus targets are set to the list's field type and index 2, so the
                        // rebuild focuses the new entry.
                        MyCardEditorActivity.mCard.mNormalizedFields.get(listIndex).add(CardModelManager.createDefaultNormalizedField(listIndex));
                        mActivity.mIsContentsEdited = true;
                        mTypeToFocus = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(listIndex);
                        mIndexOfFieldToFocus = MyCardEditorActivity.mCard.mNormalizedFields.get(listIndex).size() - 1;
                        loadFieldListLayouts();
                    }
                });
                mFieldListLayout.addView(addItem);
            }
        }

        // The note is kept in entry 0 of list 12 and edited in NoteActivity; its result (9003)
        // goes to the activity.
        View noteItem = mLayoutInflater.inflate(R.layout.item_cardeditor_entry_additem, mFieldListLayout, false);
        TextView noteText = noteItem.findViewById(R.id.textView_AddItem);
        // An empty note shows the Note label instead. The text is captured when the form is built,
        // so the intent carries the note as it stood at the last rebuild.
        final String note = MyCardEditorActivity.mCard.mNormalizedFields.get(12).size() > 0
                ? StringUtil.filterNull(MyCardEditorActivity.mCard.mNormalizedFields.get(12).get(0).mValue) : "";
        noteText.setText(note.length() > 0 ? note : getString(R.string.Com_FieldType_Note));
        noteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, NoteActivity.class);
                intent.putExtra("card_id", MyCardEditorActivity.mCard.mID);
                intent.putExtra("edit_mode", 1);
                intent.putExtra("note_content", note);
                intent.putExtra("is_editable", true);
                mActivity.startActivityForResult(intent, NoteActivity.REQUEST_CODE_NOTE);
            }
        });
        mFieldListLayout.addView(noteItem);

        // Focus is requested only after every view has been added to the form.
        if (focusView != null) {
            EditText first = firstEditText(focusView);
            if (first != null) {
                first.requestFocus();
            }
        }
        // Cleared so that a later rebuild, for example after a removal, does not focus the same
        // entry again.
        mTypeToFocus = -1;
        mIndexOfFieldToFocus = -1;
    }

    private static boolean isSingleEntryList(int listIndex) {
        for (int single : SINGLE_ENTRY_LISTS) {
            if (single == listIndex) {
                return true;
            }
        }
        return false;
    }

    private boolean isFocusTarget(int listIndex, int position) {
        if (position != mIndexOfFieldToFocus) {
            return false;
        }
        int listType = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(listIndex);
        // The job info list (3) also matches field types 4 and 5. For example, type 5 with index 0
        // focuses the first job info entry.
        return mTypeToFocus == listType || (listIndex == 3 && (mTypeToFocus == 4 || mTypeToFocus == 5));
    }

    /**
     * A depth-first search in child order. Returns null when the view holds no EditText.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** One entry: the name, job info and address slots as the activity's converters read them; any other list edits mValue. */
    private View createEntry(final int listIndex, final CardFieldModel field) {
        View entry;
        switch (listIndex) {
            case 0:
                entry = mLayoutInflater.inflate(R.layout.item_cardeditor_entry_name, mFieldListLayout, false);
                bind(entry, R.id.editText_PrefixName, field, 0, listIndex);
                bind(entry, R.id.editText_FirstName, field, 1, listIndex);
                bind(entry, R.id.editText_MiddleName, field, 2, listIndex);
                bind(entry, R.id.editText_LastName, field, 3, listIndex);
                bind(entry, R.id.editText_SuffixName, field, 4, listIndex);
                bind(entry, R.id.editText_FirstPhoneticName, field, 5, listIndex);
                bind(entry, R.id.editText_LastPhoneticName, field, 7, listIndex);
                break;
            case 3:
                entry = mLayoutInflater.inflate(R.layout.item_cardeditor_entry_organization, mFieldListLayout, false);
                // Only company name, department and job title are edited. The phonetic company
                // field is hidden and left unbound.
                bind(entry, R.id.editText_CompanyName, field, 1, listIndex);
                bind(entry, R.id.editText_Department, field, 4, listIndex);
                bind(entry, R.id.editText_JobTitle, field, 6, listIndex);
                entry.findViewById(R.id.editText_CompanyPhoneticName).setVisibility(View.GONE);
                break;
            case 4:
                entry = mLayoutInflater.inflate(R.layout.item_cardeditor_entry_address, mFieldListLayout, false);
                bind(entry, R.id.editText_Street, field, 0, listIndex);
                bind(entry, R.id.editText_City, field, 1, listIndex);
                bind(entry, R.id.editText_State, field, 2, listIndex);
                bind(entry, R.id.editText_PostalCode, field, 3, listIndex);
                bind(entry, R.id.editText_Country, field, 4, listIndex);
                // The subtype spinner is hidden, so an address's subtype cannot be changed here.
                entry.findViewById(R.id.spinner_SubType).setVisibility(View.GONE);
                break;
            default:
                entry = mLayoutInflater.inflate(R.layout.item_cardeditor_entry_singletext, mFieldListLayout, false);
                bind(entry, R.id.editText_Value, field, -1, listIndex);
                break;
        }
        entry.findViewById(R.id.frameLayout_RemoveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the model this entry was built for. The rebuild then renumbers the
                // remaining entries.
                MyCardEditorActivity.mCard.mNormalizedFields.get(listIndex).remove(field);
                mActivity.mIsContentsEdited = true;
                loadFieldListLayouts();
            }
        });
        return entry;
    }

    /**
     * Shows the slot (or mValue for slot -1) and writes each change back. A name or address also
     * keeps its combined mValue in step, as the activity's converters build it.
     */
    private void bind(View entry, int editTextId, final CardFieldModel field, final int slot, final int listIndex) {
        EditText editText = entry.findViewById(editTextId);
        editText.setText(StringUtil.filterNull(slot < 0 ? field.mValue : field.mData[slot]));
        // The watcher is attached after the initial setText, so filling the form on a rebuild does
        // not mark the card as edited.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (slot < 0) {
                    field.mValue = s.toString();
                } else {
                    field.mData[slot] = s.toString();
                    if (listIndex == 0) {
                        // The full name is combined from slots 1, 2 and 3 only. Prefix, suffix and
                        // phonetic slots do not change mValue.
                        field.mValue = CardModelManager.getCombinedFullName(mActivity, StringUtil.filterNull(field.mData[1]),
                                StringUtil.filterNull(field.mData[2]), StringUtil.filterNull(field.mData[3]));
                    } else if (listIndex == 4) {
                        // The whole data array is passed, so every address slot feeds the combined
                        // address.
                        field.mValue = CardModelManager.getCombinedFullAddress(field.mData);
                    }
                }
                // Any change, including one that empties a field, marks the card as edited.
                mActivity.mIsContentsEdited = true;
            }
        });
    }

    /**
     * Take a photo (camera in the given mode: 1 replaces the front image, 2 the logo) or choose one
     * in the file explorer (the result type tells the activity which image it is for).
     */
    private void showImageDialog(final int cameraMode, final int fileExplorerResultType) {
        final CharSequence[] items = {getString(R.string.Data_TakePhoto), getString(R.string.Data_ChoosePhoto)};
        new AlertDialog.Builder(mActivity).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    startCamera(cameraMode);
                } else {
                    // Stored statically before launch, so the activity knows which image the
                    // picked file should replace.
                    MyCardEditorActivity.mFileExplorerResultType = fileExplorerResultType;
                    startFileExplorer(MyCardEditorActivity.REQUEST_CODE_REPLACE_FILE_EXPLORER);
                }
            }
        }).show();
    }

    /** Recognise the card from a new photo (camera mode 5) or from a chosen one. */
    private void showMoreDialog() {
        final CharSequence[] items = {getString(R.string.Data_TakePhoto), getString(R.string.Data_ChoosePhoto)};
        new AlertDialog.Builder(mActivity).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // Recognition sets no result type. The activity tells this flow apart by its
                    // own request code.
                    startCamera(5);
                } else {
                    startFileExplorer(MyCardEditorActivity.REQUEST_CODE_RECOGNIZE_FILE_EXPLORER);
                }
            }
        }).show();
    }

    private void startCamera(int cameraMode) {
        // The recognition languages are derived from the app and passed to the camera both as
        // kernel ids and as resource ids.
        ArrayList<Byte> languageKernelIDs = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(mActivity);
        // The photo is written to TEMP_IMAGE_NAME.jpg in FileManager.TEMP_PATH, and the pref
        // travels in the intent under "CAMERA_PREF".
        CameraPref pref = new CameraPref(FileManager.TEMP_PATH, new String[]{MyCardEditorActivity.TEMP_IMAGE_NAME + ".jpg"},
                CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(languageKernelIDs),
                languageKernelIDs, (byte) 0, CardModelManager.getResIDFromKernelID((byte) 0), cameraMode, false);
        Bundle bundle = new Bundle();
        bundle.putSerializable("CAMERA_PREF", pref);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(mActivity, Camera.class);
        // Every camera launch uses request code 2003. The camera mode travels inside CameraPref.
        mActivity.startActivityForResult(intent, 2003);
    }

    private void startFileExplorer(int requestCode) {
        // The explorer starts in the public DCIM folder and filters for jpg. The request code is
        // given both inside the pref and to startActivityForResult.
        FEPref fePref = new FEPref(1, 0, 999, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), "jpg",
                com.zenvetia.fileexplorer.R.layout.mobile_file_explorer_main_layout, 0, 0, R.drawable.cardviewer_sort_selector,
                0, 0, 0, R.drawable.file_explorer_select_all, R.drawable.file_explorer_un_select_all,
                R.drawable.zoom_view_selector, R.drawable.zoom_view_open_selector, false, requestCode, false, true);
        Bundle bundle = new Bundle();
        bundle.putSerializable("FILE_EXPLORER_PREF", fePref);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(mActivity, FileExplorerMainActivity.class);
        mActivity.startActivityForResult(intent, requestCode);
    }
}
