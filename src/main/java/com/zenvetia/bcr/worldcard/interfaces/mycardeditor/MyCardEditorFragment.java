package com.zenvetia.bcr.worldcard.interfaces.mycardeditor;

import androidx.fragment.app.Fragment;

/**
 * The editor of the user's own card, hosted by MyCardEditorActivity.
 */
public class MyCardEditorFragment extends Fragment {
    public static boolean mIsFrontImage = true;
    public int mTypeToFocus = -1;
    public int mIndexOfFieldToFocus = -1;

    public static MyCardEditorFragment newInstance() {
        return new MyCardEditorFragment();
    }

    public void loadFieldListLayouts() {
    }

    public void refreshCardImage() {
    }

    public void refreshProfileFrame() {
    }
}
