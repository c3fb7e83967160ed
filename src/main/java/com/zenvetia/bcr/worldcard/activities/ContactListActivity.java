/*
 * Shows a contact-picking screen for one account. onCreate reads the account name and category
 * from the launching intent's extras and hands them to a new ContactListFragment placed in the
 * container. It also wires the back, select and import buttons. Select and import clicks are sent
 * as Messages to the fragment's own handler. mHandler receives WHAT_SELECT_NUMBER messages and
 * updates the title count and the select-all icon, and the screen closes when a child activity
 * returns RESULT_OK.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.exchange.ContactListFragment;
import com.zenvetia.bcr.worldcard.team.R;

public class ContactListActivity extends FragmentActivity {
	private TextView mTitle;
	public static final int WHAT_SELECT_NUMBER = 3001;
	/**
	 * Built without a Looper argument, so it runs on the thread that creates the activity; it
	 * reads mTitle, which is only set in onCreate, so messages must arrive after that.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_SELECT_NUMBER) {
				mTitle.setText(String.format(getResources().getString(R.string.Tip_NumberOfSelection), msg.arg1));

				ImageView imageView = (ImageView)findViewById(R.id.frameLayout_SelectImage);
				// Equal arguments pick the uncheck-all drawable and anything else picks check-all:
				// arg1 5 with arg2 5 shows uncheck-all, while 3 with 5 shows check-all.
				if (msg.arg1 == msg.arg2) {
					imageView.setBackgroundResource(R.drawable.selector_toolbar_button_uncheckall);
				} else {
					imageView.setBackgroundResource(R.drawable.selector_toolbar_button_checkall);
				}
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_phone_contact_list);


		FrameLayout backButton = (FrameLayout)findViewById(R.id.frameLayout_BackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		mTitle	= (TextView)findViewById(R.id.textView_Title);
		mTitle.setText(String.format(getResources().getString(R.string.Tip_NumberOfSelection), 0));

		FrameLayout selectButton = (FrameLayout)findViewById(R.id.frameLayout_SelectButton);
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The fragment is looked up by container id on each click; before it is attached
				// the lookup returns null and the click does nothing.
				ContactListFragment contactListFragment = ((ContactListFragment)getSupportFragmentManager().findFragmentById(R.id.linearLayout_container));

				if (contactListFragment != null) {
					// Ask the list to toggle select-all
					Message message = new Message();
					message.what = 1001;
					message.arg1 = 2000;
					contactListFragment.mHandler.sendMessage(message);
				}
			}
		});

		FrameLayout importButton = (FrameLayout)findViewById(R.id.frameLayout_ImportButton);
		importButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ContactListFragment contactListFragment = ((ContactListFragment)getSupportFragmentManager().findFragmentById(R.id.linearLayout_container));

				if (contactListFragment != null) {
					// Ask the list to import the selected contacts
					Message message = new Message();
					message.what = 1002;
					contactListFragment.mHandler.sendMessage(message);
					// The result is set but the activity stays open; a later back-button press
					// would overwrite it with RESULT_CANCELED.
					setResult(Activity.RESULT_OK);
				} 
			}
		});
		
		// getExtras() is dereferenced directly, so the launching intent must carry extras; a
		// missing key yields a null string that is passed on unchanged.
		String accountName = getIntent().getExtras().getString(ImportContactMain.ACCOUNT_NAME);
		String accountCategory = getIntent().getExtras().getString(ImportContactMain.ACCOUNT_CATEGORY);
		ContactListFragment contactListFragment = new ContactListFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ImportContactMain.ACCOUNT_NAME, accountName);
		bundle.putString(ImportContactMain.ACCOUNT_CATEGORY, accountCategory);
		contactListFragment.setArguments(bundle);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// replace runs on every onCreate, so after recreation a fresh fragment takes the place of
		// any restored one.
		fragmentTransaction.replace(R.id.linearLayout_container, contactListFragment);
		fragmentTransaction.commit();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child result of RESULT_OK closes this screen, whatever the request code.
		if (resultCode == Activity.RESULT_OK) {
			finish();
		}
	}
}
