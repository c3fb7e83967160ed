/*
 * Hosts a new FavoritesEditorFragment and turns the back key into a RESULT_OK finish.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.favoriteseditor.FavoritesEditorFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class FavoritesEditorActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favoriteseditor);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		FavoritesEditorFragment favoritesEditorFragment = FavoritesEditorFragment.newInstance();
		// replace is issued on each onCreate, so a recreated activity gets a fresh fragment
		// instead of the restored one.
		fragmentTransaction.replace(R.id.frameLayout_FavoritesEditorFragment, favoritesEditorFragment);
		fragmentTransaction.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always reports RESULT_OK, whether or not anything was edited, and the key is
		// consumed so the default back handling never runs; every other key goes to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_OK);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
