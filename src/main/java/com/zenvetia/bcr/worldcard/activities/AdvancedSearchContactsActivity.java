/*
 * Hosts AdvancedSearchContactsFragment and defines its request code and a local-mode extra key.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.advancedsearch.AdvancedSearchContactsFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class AdvancedSearchContactsActivity extends FragmentActivity {

	public final static int REQUEST_CODE_ADVANCED_SEARCH = 9040;
	public final static String LOCAL_MODE = "LOCAL_MODE";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advancedsearchcontacts);
	    
        // Each onCreate puts a fresh fragment into the frame, and replace drops any fragment
        // restored there after recreation.
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.frameLayout_AdvancedSearchContactsFragment,
        		AdvancedSearchContactsFragment.newInstance());
        mFragmentTransaction.commit();  	
	}  
}
