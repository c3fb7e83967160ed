/*
 * Multi-select screen over the static mSelectingCardList, with a parallel static mCheckedList that
 * holds one flag per card at the same index. On first creation the flags all start false and the
 * clicked position is checked; on recreation they are restored from saved state. Item clicks
 * recount the flags to update the fragment's select-all button and title. The activity leaves with
 * RESULT_OK plus the data-change extra once a category picker has returned OK, and otherwise with
 * RESULT_CANCELED.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.company.selecting.SelectingAdapter;
import com.zenvetia.bcr.worldcard.interfaces.company.selecting.SelectingFragment;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;

public class CompanySelectingActivity extends FragmentActivity {

    public static final int REQUEST_CODE_SELECTING = 9018;
    public static final String KEY_ACTION_DATA_CHANGE = "KEY_ACTION_DATA_CHANGE";
    public static final String KEY_ACTION_DATA_RELOAD = "KEY_ACTION_DATA_RELOAD";
    public static final int ACTION_DATA_CHANGE = 1000;
    public static final int ACTION_DATA_RELOAD = 1001;
    public static final int ACTION_NOTHING = 0;
    public static final String CHECKED_LIST = "CHECKED_LIST";
    /**
     * Static state reassigned in each onCreate; the adapter wraps mSelectingCardList, and
     * mCheckedList must stay the same length as that list.
     */
    public static SelectingAdapter mCardAdapter;
    public static ArrayList<Boolean> mCheckedList;
    public static int mTotalPage;
    public static int mTotalCount;
    public static int mIndexPage;
    public static ArrayList<CardModel> mSelectingCardList = new ArrayList<>();
    /**
     * Position the user clicked to open this screen, or -1 for none; it must index mCheckedList
     * when it is pre-checked.
     */
    public static int mPosition = -1;
    /**
     * Set only when the category picker returns OK; it decides whether back reports a data change.
     */
    public boolean mIsEdited;
    private SelectingFragment mSelectingFragment;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Selections are saved as a Serializable so they survive recreation; the card list itself
        // is not saved here.
        outState.putSerializable(CHECKED_LIST, mCheckedList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selecting);

        // The key "click_position" matches CardViewerActivity.INTENT_ID_CLICK_POSITION, and -1
        // means no item is pre-selected.
        if (savedInstanceState == null) {
            if (getIntent() != null) {
                mPosition = getIntent().getIntExtra("click_position", -1);
            }
            mCheckedList = new ArrayList<>();
            for (int i = 0; i < mSelectingCardList.size(); i++) {
                mCheckedList.add(false);
            }
        } else {
            mCheckedList = (ArrayList<Boolean>) savedInstanceState.getSerializable(CHECKED_LIST);
        }

        mIsEdited = false;

        mCardAdapter = new SelectingAdapter(this, mSelectingCardList);
        mCardAdapter.setOnItemClickListener(new SelectingAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View gridview, int viewLongPressed, int pageIndex, int frontLeftCount) {
                // Example: 5 cards with 5 checked gives isSelectAll true, so
                // setCheckAllButton(false) is called; with 3 of 5 checked it receives true and the
                // title shows 3. An empty list counts as all selected.
                boolean isSelectAll = true;
                int checkCount = 0;
                for (Boolean value : mCheckedList) {
                    if (value)
                        checkCount++;
                }
                if (checkCount == mCheckedList.size())
                    isSelectAll = true;
                else
                    isSelectAll = false;
                if (mSelectingFragment != null) {
                    mSelectingFragment.setCheckAllButton(!isSelectAll);
                    mSelectingFragment.setTitle(checkCount);
                }
            }

            // Returning false leaves long presses unconsumed.
            @Override
            public boolean onItemLongClick(View gridview, int viewLongPressed, int pageIndex, int frontLeftCount) {
                return false;
            }
        });

        // User點進來的item預設為選取
        if (savedInstanceState == null && mPosition != -1)
            mCheckedList.set(mPosition, true);

        // Pre-selection happens just before this, and only on first creation with a valid
        // position, so restored selections are not overwritten.
        mSelectingFragment = SelectingFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_SelectingFragment, mSelectingFragment).commit();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back reports RESULT_OK with ACTION_DATA_CHANGE only when something was edited;
            // otherwise it cancels.
            if (mIsEdited) {
                Intent intent = new Intent();
                intent.setPackage(getPackageName());
                intent.putExtra(KEY_ACTION_DATA_CHANGE, ACTION_DATA_CHANGE);
                setResult(RESULT_OK, intent);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results from any child screen are ignored.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            // A successful category assignment marks the data as changed and closes this screen at
            // once with the same result the back key would give.
            case CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER:
                mIsEdited = true;
                Intent intent = new Intent();
                intent.setPackage(getPackageName());
                intent.putExtra(KEY_ACTION_DATA_CHANGE, ACTION_DATA_CHANGE);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
