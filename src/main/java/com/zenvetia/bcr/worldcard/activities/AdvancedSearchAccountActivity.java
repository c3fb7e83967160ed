/*
 * Hosts AdvancedSearchAccountFragment and defines the request code and intent extra keys for the
 * account advanced search screen.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.AdvancedSearchAccountFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class AdvancedSearchAccountActivity extends FragmentActivity {

	public final static int REQUEST_CODE_ADVANCED_SEARCH = 9060;
	public final static String INTENT_ACCOUNT_TYPE = "INTENT_ACCOUNT_TYPE";
	public final static String INTENT_ACCOUNT_VALUE_TYPE = "INTENT_ACCOUNT_VALUE_TYPE";
	public final static String INTENT_ACCOUNT_VALUES = "INTENT_ACCOUNT_VALUES";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advancedsearch_account);
	    
        // A new fragment is created on every onCreate, and replace swaps it for any fragment
        // restored into the frame. The container id used is the one named for the contacts search
        // fragment.
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.frameLayout_AdvancedSearchContactsFragment,
        		AdvancedSearchAccountFragment.newInstance());
        mFragmentTransaction.commit();  	
	}
}
