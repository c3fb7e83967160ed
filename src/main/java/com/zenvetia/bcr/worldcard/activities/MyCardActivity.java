/*
 * Hosts MyCardFragment, reusing the instance the fragment manager restored after recreation.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvetia.bcr.worldcard.interfaces.mycard.MyCardFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class MyCardActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycard);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		MyCardFragment myCardFragment = (MyCardFragment)fragmentManager.findFragmentById(R.id.frameLayout_MyCardFragment);
		if (myCardFragment == null) {
    		myCardFragment = new MyCardFragment();
		}
		// replace runs even with the restored instance, putting the same fragment back in the
		// container; on first creation it adds the new one.
		fragmentManager.beginTransaction().replace(R.id.frameLayout_MyCardFragment, myCardFragment).commit();
	}
}
