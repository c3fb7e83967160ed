/*
 * Hosts SettingFragment and returns RESULT_OK when closed by either the back key or the on-screen
 * back button. onActivityResult forwards each result to the fragment found in the settings frame,
 * if there is one.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvetia.bcr.worldcard.interfaces.setting.SettingFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class SettingActivity extends FragmentActivity {
    public static final int REQUEST_CODE_SETTING = 9009;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Back button
        FrameLayout backButton = (FrameLayout) findViewById(R.id.frameLayout_BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both exits report RESULT_OK, so the result does not say whether any setting
                // changed.
                setResult(RESULT_OK);
                finish();
            }
        });

        getFragmentManager().beginTransaction()
                .replace(R.id.frameLayout_SettingFragment, new SettingFragment())
                .commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The lookup is by container ID; when no fragment is found, the result is not forwarded.
        FragmentManager fm = getSupportFragmentManager();
        Fragment settingFragment = fm.findFragmentById(R.id.frameLayout_SettingFragment);
        if (settingFragment != null) {
            settingFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
