/*
 * Hosts a GroupEditorFragment, keeps a single fragment instance across recreation and routes the
 * back key through it.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.groupeditor.GroupEditorFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class GroupEditorActivity extends FragmentActivity {
    /**
     * Read by onKeyDown to choose between saving through the fragment and finishing directly.
     */
    private GroupEditorFragment mGroupEditorFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupeditor);
		
            // A new fragment is created on first creation; after recreation the restored one is kept.
            // The field keeps that instance for the back key handler.
            if (savedInstanceState != null) {
                mGroupEditorFragment = (GroupEditorFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.frameLayout_GroupEditorFragment);
                if (mGroupEditorFragment != null) {
                    // Returning here skips the transaction, so the restored fragment is not
                    // replaced by a new one.
                    return;
                }
            }
            mGroupEditorFragment = GroupEditorFragment.newInstance();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.frameLayout_GroupEditorFragment, mGroupEditorFragment);
			fragmentTransaction.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With a fragment present, back only calls saveGroup and neither finishes nor sets a
            // result here; the activity finishes itself with RESULT_OK only when no fragment is
            // held, and the key is consumed either way.
            if (mGroupEditorFragment != null) {
                mGroupEditorFragment.saveGroup();
            } else {
                setResult(Activity.RESULT_OK);
                finish();
            }
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
