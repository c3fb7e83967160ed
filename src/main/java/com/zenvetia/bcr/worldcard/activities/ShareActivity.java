/*
 * Hosts ShareFragment for the card IDs in Global.mCardIDsSelected. mSharedFilePathShouldBeDelete
 * collects file paths. Every activity result, whatever its code or status, deletes all of them and
 * empties the list. A REQUEST_CODE_URI result then also closes the activity.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.share.ShareFragment;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.FileUtil;

import java.util.ArrayList;

public class ShareActivity extends FragmentActivity {
    public static final int REQUEST_CODE_SHARE = 9016;
    public static final int REQUEST_CODE_URI = 9966;

    /**
     * Paths are deleted and the list is emptied after every activity result.
     */
    public ArrayList<String> mSharedFilePathShouldBeDelete = new ArrayList<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // A launched activity has an intent, so the fragment is normally added on each onCreate;
        // the second argument, 0, is passed as is.
        if (getIntent() != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            ShareFragment shareFragment = ShareFragment.newInstance(Global.mCardIDsSelected, 0);
            fragmentTransaction.replace(R.id.frameLayout_ShareFragment, shareFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Deletion runs before the request-code check, so the files are removed even when the
        // result is cancelled.
        for (String path : mSharedFilePathShouldBeDelete) {
            FileUtil.deleteFile(path);
        }
        mSharedFilePathShouldBeDelete.clear();

        switch (requestCode) {
            case REQUEST_CODE_URI:
                finish();
                break;
            default:
                break;
        }
    }
}
