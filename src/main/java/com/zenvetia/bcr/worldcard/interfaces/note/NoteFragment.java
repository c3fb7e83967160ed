/*
 * Shows and edits one card's note inside a host that must be a NoteActivity, mirroring the
 * editor's text into the activity's mContentEditing on every change. The card id is passed through
 * the fragment arguments and read back in onAttach. onCreateView wires the back, date and save
 * buttons to the activity; back and save call its finishChecking and finishSaving.
 * onActivityCreated runs after the view exists. In edit mode 0 it loads the note from DBManager
 * into mContentEditing and mContentSaved, then puts the text into the editor. When the activity's
 * mIsEditable is false, the editor is disabled and the save and date buttons are hidden.
 */
package com.zenvetia.bcr.worldcard.interfaces.note;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.NoteActivity;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.TimeZone;

/**
 * 
 * 名片筆記Fragment
 *
 */
public class NoteFragment extends Fragment
{
    /**
     * Set in onAttach and cast to NoteActivity in onCreateView and onActivityCreated, so both
     * depend on attachment having happened first.
     */
    private Activity mActivity = null;

    private static final String ARG_CARD_ID = "cardID";

    /**
     * Card whose note is loaded through DBManager.mCard.queryCardNote in edit mode 0.
     */
    private String mCardID = null;

    private EditText mEditText = null;
    private FrameLayout mButtonSave = null;

    /**
     * The card ID is kept in the arguments and read in onActivityCreated to load the note.
     */
    public static synchronized NoteFragment newInstance(String cardID)
    {
        NoteFragment noteFragment = new NoteFragment();
        // The field gives the id at once, while the argument copy survives the system recreating
        // the fragment, where onAttach reads it back.
        noteFragment.mCardID = cardID;
        Bundle args = new Bundle();
        args.putString(ARG_CARD_ID, cardID);
        noteFragment.setArguments(args);

        return noteFragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // keep a reference to the host activity
        mActivity = activity;

        // Reading the arguments here restores the id even when the fragment was recreated without
        // newInstance.
        if (getArguments() != null)
        {
            mCardID = getArguments().getString(ARG_CARD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_note, container, false);

        mEditText = (EditText)mView.findViewById(R.id.editText_Note);
        // setText also fires onTextChanged, so programmatic text changes here and in
        // onActivityCreated reach mContentEditing too.
        mEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2)
            {
                // 變更文字時，記錄變更
                ((NoteActivity)getActivity()).mContentEditing = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        FrameLayout mButtonBack = (FrameLayout)mView.findViewById(R.id.frameLayout_BackButton);
        mButtonBack.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((NoteActivity)getActivity()).finishChecking();
            }
        });

        FrameLayout mButtonDate = (FrameLayout)mView.findViewById(R.id.frameLayout_DateButton);
        mButtonDate.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // 插入日期到目前游標位置
                String stringDate = "\n" + DateTimeUtil.getCurrentDate("yyyy'/'MM'/'dd", TimeZone.getDefault());

                // Example: with the cursor at 3 and an 11-character date string (newline plus
                // yyyy/MM/dd), the text is inserted at index 3 and the cursor moves to 14. The
                // index is taken from the editor but applied to mContentEditing, which the watcher
                // keeps equal to the editor's text.
                int position = mEditText.getSelectionStart();
                ((NoteActivity)getActivity()).mContentEditing = new StringBuilder(((NoteActivity)getActivity()).mContentEditing).insert(position, stringDate).toString();

                // Replacing the whole text resets the cursor, so the selection is set afterwards
                // to land just past the inserted date.
                mEditText.setText(((NoteActivity)getActivity()).mContentEditing);
                mEditText.setSelection(position + stringDate.length());
            }
        });

        mButtonSave = (FrameLayout)mView.findViewById(R.id.frameLayout_SaveButton);
        mButtonSave.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((NoteActivity)getActivity()).finishSaving();
            }
        });

        // Read-only notes get a disabled editor and hidden save and date buttons before the view
        // is returned.
        if (!((NoteActivity)mActivity).mIsEditable)
        {
            // 如果不能編輯，按鈕都要關閉
            mEditText.setEnabled(false);
            mButtonSave.setVisibility(View.INVISIBLE);
            mButtonDate.setVisibility(View.INVISIBLE);
        }

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // 新增或編輯筆記的編輯模式下
        if (((NoteActivity)mActivity).mEditMode == 0)
        {
            // 把備註文字讀取出來，如果有文字，要在前面補上一個換行
            ((NoteActivity) mActivity).mContentEditing = DBManager.mCard.queryCardNote(mCardID);

            // Only text that StringUtil.isValid accepts gets the leading line separator, so stored
            // "abc" becomes the separator followed by "abc". The same string is then stored as
            // mContentSaved, so both fields start out equal.
            if (StringUtil.isValid(((NoteActivity) mActivity).mContentEditing))
            {
                ((NoteActivity) mActivity).mContentEditing = System.getProperty("line.separator") + ((NoteActivity) mActivity).mContentEditing;
            }

            ((NoteActivity)mActivity).mContentSaved = ((NoteActivity)mActivity).mContentEditing;
        }

        // The watcher runs on this setText and writes the same text back into mContentEditing.
        mEditText.setText(((NoteActivity)mActivity).mContentEditing);

        if (((NoteActivity)mActivity).mEditMode == 0)
        {
            // 編輯模式時才出現
            mButtonSave.setVisibility(View.VISIBLE);
            // In mode 0 the save button gets the toolbar button width from resources; other modes
            // shrink it to 1 pixel, since an INVISIBLE view still takes its layout space.
            mButtonSave.getLayoutParams().width = (int)getResources().getDimension(R.dimen.width_toolbar_button_area);
        }

        else
        {
            // 其他模式時不顯示
            mButtonSave.setVisibility(View.INVISIBLE);
            mButtonSave.getLayoutParams().width = 1;
        }

        // Repeated after the mode check because mode 0 has just made the save button visible
        // again; read-only notes must keep it hidden.
        if (!((NoteActivity)mActivity).mIsEditable)
        {
            // 如果不能編輯，按鈕都要關閉
            mEditText.setEnabled(false);
            mButtonSave.setVisibility(View.INVISIBLE);
        }
    }
}
