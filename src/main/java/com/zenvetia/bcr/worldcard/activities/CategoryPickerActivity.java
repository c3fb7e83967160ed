/*
 * Hosts CategoryPickerFragment, configured from three optional intent extras: the mode, a list of
 * preselected category GUIDs and the xor flag. The static flags mIsEdited and mIsXor are reset on
 * each creation and stay readable from outside the class while the picker is open. The back key
 * leaves with RESULT_CANCELED.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.categorypicker.CategoryPickerFragment;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;

public class CategoryPickerActivity extends FragmentActivity {

    public static final int REQUEST_CODE_CATEGORY_PICKER = 9022;
    public static final String INTENT_ID_MODE = "mode";
    public static final String INTENT_ID_CATEGORY_ID_LIST = "category_id_list";
    public static final String INTENT_ID_UNFILED_XOR = "xor";
    public static ArrayList<CardModel> mCardList;
    public static boolean mIsEdited = false;
    public static boolean mIsXor = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categorypicker);

        // The static flags are reset on every creation so that values from an earlier picker
        // session do not carry over; mIsXor stays true unless the intent supplies it.
        mIsEdited = false;
        mIsXor = true;
        int mMode = CategoryPickerActivity.MODE.RETURN_CATEGORY_ID_LIST;
        ArrayList<String> CategoryGuidList = new ArrayList<>();
        // The fragment is added only when an intent exists; a missing extra falls back to mode
        // RETURN_CATEGORY_ID_LIST, an empty GUID list or the current xor value.
        if (getIntent() != null) {
            if (getIntent().hasExtra(INTENT_ID_UNFILED_XOR)) {
                mIsXor = getIntent().getBooleanExtra(INTENT_ID_UNFILED_XOR, true);
            }
            if (getIntent().hasExtra(INTENT_ID_MODE)) {
                mMode = getIntent().getIntExtra(INTENT_ID_MODE, MODE.RETURN_CATEGORY_ID_LIST);
            }
            if (getIntent().hasExtra(INTENT_ID_CATEGORY_ID_LIST)) {
                CategoryGuidList = getIntent().getStringArrayListExtra(INTENT_ID_CATEGORY_ID_LIST);
            }

            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_CategoryPickerFragment, CategoryPickerFragment.newInstance(mMode, CategoryGuidList, mIsXor)).commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns RESULT_CANCELED with no data, so any selection made in the fragment is not
        // reported by this path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static final class MODE {
        public static final int RETURN_CATEGORY_ID_LIST = 0;
        public static final int SAVE_TO_DB_AFTER_PRESS_DONE = 1;
        public static final int SEARCH_RETURN_CATEGORY_ID_LIST = 2;
    }
}
