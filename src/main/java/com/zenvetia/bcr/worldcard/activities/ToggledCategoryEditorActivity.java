/*
 * Shows the toggled-category editor fragment and intercepts Back so that the caller receives
 * RESULT_OK with no data rather than the default cancelled result.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.togglededitor.ToggledEditorFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class ToggledCategoryEditorActivity extends FragmentActivity {

    private ToggledEditorFragment mToggledEditorFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_togglededitor);
        mToggledEditorFragment = ToggledEditorFragment.newInstance();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.frameLayout_ToggledEditorFragment, mToggledEditorFragment);
        trans.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the default Back handling, which would close with
        // RESULT_CANCELED, never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK, null);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
