/*
 * Hosts the advanced-search date screen. onCreate inflates the layout and puts a new
 * AdvancedSearchDateFragment into its frame, and the public constants are a request code and
 * intent-extra keys tied to this screen.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.AdvancedSearchDateFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class AdvancedSearchDateActivity extends FragmentActivity {
    public static final int REQUEST_CODE_ADVANCED_SEARCH = 9050;
    public static final String INTENT_DATE_TYPE = "INTENT_DATE_TYPE";
    public static final String INTENT_DATE_VALUE_TYPE = "INTENT_DATE_VALUE_TYPE";
    public static final String INTENT_DATE_START = "INTENT_DATE_START";
    public static final String INTENT_DATE_END = "INTENT_DATE_END";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advancedsearch_date);

        // The fragment is replaced on every onCreate, including recreation after a configuration
        // change, so whatever fragment was restored into the frame is swapped for a fresh
        // instance.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frameLayout_AdvancedSearchContactsFragment, AdvancedSearchDateFragment.newInstance())
                .commit();
    }

}
