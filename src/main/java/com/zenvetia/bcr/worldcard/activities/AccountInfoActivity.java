/*
 * Shows the account information screen by placing one AccountInfoFragment in the layout's frame.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.accountinfo.AccountInfoFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class AccountInfoActivity extends FragmentActivity {
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_accountinfo);
        
        FragmentManager mFragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = null;
		// If the FragmentManager has already restored a fragment into the frame after recreation,
		// that instance is reused. Only when none is found is a new one created. The replace then
		// puts whichever instance was chosen into the frame.
		AccountInfoFragment mAccountInfoFragment = (AccountInfoFragment) mFragmentManager.findFragmentById( R.id.frameLayout_AccountInfoFragment );
		if( mAccountInfoFragment == null ) mAccountInfoFragment = new AccountInfoFragment();
		fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.replace( R.id.frameLayout_AccountInfoFragment,  mAccountInfoFragment);
		fragmentTransaction.commit();
	}
}
