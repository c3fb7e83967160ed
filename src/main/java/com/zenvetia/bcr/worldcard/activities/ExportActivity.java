/*
 * Hosts ExportFragment, built from the shared Global.mCardIDsSelected list rather than from intent
 * extras, so callers must fill that list before starting this activity.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zenvetia.bcr.worldcard.interfaces.exportPage.ExportFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class ExportActivity extends FragmentActivity {
	public static final int REQUEST_CODE_EXPORT = 9017;

	public static final String INTENT_ID_CARD_ID_LIST = "card_id_list";

	/**
	 * Static, so its value persists across instances for as long as the process lives.
	 */
	public static int mClickedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export);

		Intent intent = getIntent();
		if(intent != null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_ExportFragment, ExportFragment.newInstance(Global.mCardIDsSelected)).commit();
		}
	}
}
