/*
 * Lets the user check cards from the static mSelectingCardList, which SelectingFragment shows
 * through SelectingAdapter. The card tapped on the previous screen arrives as click_position and
 * is checked on a fresh start. mCheckedList starts empty on a fresh start and is restored from
 * saved state after recreation. Each item click recounts the checks to update the fragment's title
 * and check-all button. Back returns RESULT_OK only after an edit, and an OK from
 * CategoryPickerActivity marks an edit and closes at once.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.selecting.SelectingAdapter;
import com.zenvetia.bcr.worldcard.interfaces.selecting.SelectingFragment;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class SelectingActivity extends FragmentActivity {
    public static final int REQUEST_CODE_SELECTING = 9018;
    /**
     * Static; onCreate gives this same list object to the adapter.
     */
    public static CopyOnWriteArrayList<CardModel> mSelectingCardList = new CopyOnWriteArrayList<CardModel>();
    /**
     * Static, so a value from an earlier launch stays until the next fresh start overwrites it. -1
     * means no card is preselected.
     */
    public static int mPosition = -1;

    /**
     * Set only by an OK from the category picker; it decides which result back reports.
     */
    public boolean mIsEdited;
    public SelectingAdapter mCardAdapter;
    public ArrayList<Boolean> mCheckedList;

    // Fragment
    private SelectingFragment mSelectingFragment;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // ArrayList is Serializable, so onCreate restores the flags, including the preselected
        // card, as saved.
        outState.putSerializable("mCheckedList", mCheckedList);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selecting);

        // On recreation, click_position is not read again and no preselection is applied, because
        // the saved flags already hold it.
        if (savedInstanceState == null) {
            if (getIntent() != null) {
                // Defaults to -1 when the extra is missing, which skips preselection below.
                mPosition = getIntent().getIntExtra("click_position", -1);
            }

            // init check list that should be refilled from start to end.
            mCheckedList = new ArrayList<>();
        } else {
            mCheckedList = (ArrayList<Boolean>) savedInstanceState.getSerializable("mCheckedList");
        }

        mIsEdited = false;

        // New a card adapter
        mCardAdapter = new SelectingAdapter(this, mSelectingCardList);

        // Item click event
        mCardAdapter.setOnItemClickListener(new SelectingAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int viewType, int section, int position) {
                // Counts checked flags on every click. For example, 3 of 5 checked sets the title
                // to 3 and passes true to setCheckAllButton, while 5 of 5 passes false. An empty
                // list counts as all checked.
                int checkCount = 0;
                for (Boolean check : mCheckedList) {
                    if (check)
                        checkCount++;
                }
                boolean isAllChecked = checkCount == mCheckedList.size();

                if (mSelectingFragment != null) {
                    mSelectingFragment.setCheckAllButton(!isAllChecked);
                    mSelectingFragment.setTitle(checkCount);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int viewType, int section, int position) {
                return false;
            }
        });

        // 把上一頁點選的那張名片設為 true
        if (savedInstanceState == null && mPosition != -1)
            mCheckedList.set(mPosition, true);

        // New a selecting fragment
        mSelectingFragment = SelectingFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frameLayout_SelectingFragment, mSelectingFragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A plain back with no edit reports RESULT_CANCELED.
            if (mIsEdited) {
                setResult(RESULT_OK);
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

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // An OK from request REQUEST_CODE_CATEGORY_PICKER marks an edit and ends selection at once with RESULT_OK.
                case CategoryPickerActivity.REQUEST_CODE_CATEGORY_PICKER:
                    mIsEdited = true;
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}
