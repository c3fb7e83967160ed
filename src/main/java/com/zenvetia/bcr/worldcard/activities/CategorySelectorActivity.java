/*
 * Hosts CategorySelectorFragment in its frame, and the public constants are a request code, three
 * mode values and intent keys tied to this screen. The back key passes control to the fragment's
 * saveGroup instead of finishing directly, so leaving the screen runs through the fragment's save
 * step.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.groupeditor.CategorySelectorFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class CategorySelectorActivity extends FragmentActivity {

    public static final int REQUEST_CODE_SELECTOR = 9009;
    public static final int MODE_SELECT = 0;
    public static final int MODE_MOVE = 1;
    public static final int MODE_TOGGLED = 2;
    public static final String SELECT_CATEGORY_MODE = "SELECT_CATEGORY_MODE";
    public static final String SELECT_CATEGORY_GUID = "SELECT_CATEGORY_GUID";
    public static final String INTENT_CATEGORY_GUID = "INTENT_CATEGORY_GUID";
    private CategorySelectorFragment mCategorySelectorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_selector);

        mCategorySelectorFragment = CategorySelectorFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frameLayout_CategorySelectorFragment, mCategorySelectorFragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The fragment is assigned in onCreate, so after creation this branch is taken, and
            // the activity itself neither sets a result nor finishes here; the else branch only
            // runs when no fragment was created.
            if (mCategorySelectorFragment != null){
                mCategorySelectorFragment.saveGroup();
            } else {
                setResult(RESULT_OK);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
