/*
 * Hosts a sync-error fragment and records whether anything was changed from it. onCreate clears
 * mIsEdited and installs a new fragment. Any child activity that returns RESULT_OK sets mIsEdited
 * and makes the fragment reload its card list.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.syncerror.SyncErrorAdapter;
import com.zenvetia.bcr.worldcard.interfaces.syncerror.SyncErrorFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class SyncErrorActivity extends FragmentActivity {

    private SyncErrorFragment mSyncErrorFragment;
    public boolean mIsEdited;
    public SyncErrorAdapter mCardAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syncerror);
        mIsEdited = false;
        mSyncErrorFragment = SyncErrorFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_SyncErrorFragment, mSyncErrorFragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so a RESULT_OK from any activity started here triggers
        // the reload.
        if (resultCode == FragmentActivity.RESULT_OK && mSyncErrorFragment != null) {
            mIsEdited = true;
            mSyncErrorFragment.loadCardList();
        }
    }
}
