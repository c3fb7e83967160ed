/*
 * Hosts AccountSelectorFragment in one frame and routes back presses to it. Back calls the
 * fragment's saveGroup instead of closing, and in that case this activity does not finish itself.
 * Only when no fragment exists does back set RESULT_OK and finish here.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.secretary.accountpicker.AccountSelectorFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class SecretaryAccountSelectorActivity extends FragmentActivity {
    public static final int REQUEST_CODE_SELECTOR = 9033;

    // Fragment
    private AccountSelectorFragment mAccountSelectorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secretary_account_selector);

        mAccountSelectorFragment = AccountSelectorFragment.newInstance();

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.frameLayout_SecretaryAccountSelectorFragment, mAccountSelectorFragment);
        transaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // onCreate always creates the fragment, so this branch is taken whenever onCreate has
            // run.
            if (mAccountSelectorFragment != null) {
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
