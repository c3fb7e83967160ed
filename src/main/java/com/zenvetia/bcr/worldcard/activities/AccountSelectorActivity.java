/*
 * Hosts AccountSelectorFragment and routes the Back key through it. The constants are the request
 * code and intent extra keys used with this screen.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.company.accountpicker.AccountSelectorFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class AccountSelectorActivity extends FragmentActivity {

	/**
	 * 9029 is distinct from the other request codes in this package (9040 and 9060), so results
	 * from different screens can be told apart.
	 */
	public final static int  REQUEST_CODE_SELECTOR = 9029;
	
	public final static String OWNER_FIRST = "OWNER_FIRST";
	public final static String SELECT_CATEGORY_GUID = "SELECT_CATEGORY_GUID";
	public final static String SELECT_ACCOUNT_GUID = "SELECT_ACCOUNT_GUID";
	
	private AccountSelectorFragment mAccountSelectorFragment;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_selector);
	    
        mAccountSelectorFragment = AccountSelectorFragment.newInstance();
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.frameLayout_AccountSelectorFragment, mAccountSelectorFragment);
        mFragmentTransaction.commit();    
	}
	  
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// With a fragment present, Back only calls saveGroup; this method neither sets a result
    	// nor finishes here. Without a fragment, it returns RESULT_OK and finishes. Both paths
    	// return true, so the default Back handling never runs.
    	if( keyCode == KeyEvent.KEYCODE_BACK ){
    		if( mAccountSelectorFragment != null ){
    			mAccountSelectorFragment.saveGroup();
    			
    		} else {
    			setResult(RESULT_OK);
    			finish();
        	}
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
	}
}
