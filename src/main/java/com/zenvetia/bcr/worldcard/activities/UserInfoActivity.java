/*
 * Shows the user-info fragment. A fragment already attached to the container is reused, as happens
 * after the activity is recreated, and a new one is built only when none is found.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.userinfo.UserInfoFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class UserInfoActivity extends FragmentActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        UserInfoFragment dialog = (UserInfoFragment) getSupportFragmentManager().findFragmentById(R.id.frameLayout_UserInfoFragment);
        // When the fragment is reused, replace is given the instance that is already in place.
        if (dialog == null) dialog = new UserInfoFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_UserInfoFragment, dialog).commit();
    }
}
