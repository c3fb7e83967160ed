/*
 * Puts a new SecretaryFragment into the frameLayout_SecretaryAccountSelectorFragment container. It
 * has no result code, key handling or state of its own.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.secretary.SecretaryFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class SecretaryActivity extends FragmentActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secretary);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Runs on every onCreate, including recreation, so any restored fragment in the container
        // is replaced by a new one.
        transaction.replace(R.id.frameLayout_SecretaryAccountSelectorFragment, new SecretaryFragment());
        transaction.commit();
    }
}
