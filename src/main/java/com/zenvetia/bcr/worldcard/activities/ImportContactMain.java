/*
 * Hosts ImportAccountFragment as the first import screen and cancels on its back button. When a
 * child started with request code 100 returns RESULT_OK, it passes RESULT_OK up and closes.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.exchange.ImportAccountFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class ImportContactMain extends FragmentActivity {
	/**
	 * Non-final statics used as extra keys; ContactListActivity reads the account name and
	 * category under these same keys.
	 */
	public static String ACCOUNT_NAME		= "ACCOUNT_NAME";
	public static String ACCOUNT_CATEGORY	= "ACCOUNT_CATEGORY";
	/**
	 * ImportActivity's onActivityResult matches this code to finish with RESULT_OK.
	 */
	public static final int REQUEST_CODE_IMPORT = 9020;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_phone_contact);

		FrameLayout backButton = (FrameLayout)findViewById(R.id.frameLayout_BackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		ImportAccountFragment importAccountFragment = new ImportAccountFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.linearLayout_container, importAccountFragment);
		fragmentTransaction.commit();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 100 is handled; a RESULT_OK under any other code leaves this screen
		// open.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
