/*
 * Shows each notification in NotificationActivity's shared result list as a swipeable page, one
 * NotificationViewerFragment per entry, and keeps a custom action bar title and select-all button
 * in step with the page on screen. onCreate reads the tapped position from the intent, then builds
 * the pages in init and the bar in setActionBar. The jump to that position waits for the first
 * window-focus change that finds a network connection. Page changes and messages on the static
 * handler set the select-all icon and its flag, which the button click reads to choose the value
 * it passes to the current fragment; getTypeString maps a notify type code to display text.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.viewer;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.worldcard.activities.NotificationActivity;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.NetworkUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;

public class NotificationViewerActivity extends FragmentActivity {

	/**
	 * Index i here matches index i in NotificationActivity.mPageResponseNoticeDtoResult.data,
	 * because init adds one fragment per data entry in order; onDestroy sets this to null.
	 */
	public ArrayList<Fragment> mFragmentList = new ArrayList<>();
	private NotificationFragmentAdapter mFragmentAdapter;
	private CustomerViewpager mViewPager; // scroll left-right, for viewing next or prev notification contents
	private ActionBar mActionBar;
	private ImageView mActionBarBtn;
	private TextView mActionBerTitle;

	// receives requests to update the "select all" icon
	public static Handler mAllActionHandler;

	/**
	 * True only when the activity starts without saved state; onWindowFocusChanged consumes it
	 * once, after a successful jump to the tapped page.
	 */
	private boolean mIsFirst = false;
	/**
	 * Mirrors the select-all icon: true while the uncheck-all drawable is shown; the button click
	 * flips it and page changes reset it to false.
	 */
	private boolean mSelectAllStatus = false;
	/**
	 * Index of the page on screen; it starts from the intent extra and is updated in
	 * onPageSelected, and both setActionBarStatus and the button click read it.
	 */
	private int mNotifyChoosePosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_fragment_layout);

		// A new handler is made on each onCreate and kept in a static field so code holding no
		// reference to this activity can post to it; only messages whose what is
		// change_actionbar_select_icon_status are acted on, with arg1 as the icon status.
		mAllActionHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.change_actionbar_select_icon_status) {
					setSelectAllImageStatus(msg.arg1);
				}
				super.handleMessage(msg);
			}
		};

		// getExtras() must not be null here; if the key is absent, getInt yields 0, so the first
		// page is opened.
		mNotifyChoosePosition = getIntent().getExtras().getInt("NOTIFY_CHOOSE_POSITION"); // position of the tapped
		// notification item

		if (savedInstanceState == null) {
			mIsFirst = true;
		}

		// init must run before setActionBar and before any focus change, since the page listener
		// and onWindowFocusChanged both use the pager and fragment list it builds.
		init(); // initialize viewpager
		setActionBar(); //--top bar: for "select all" or "share"
	}

	/** @see FragmentActivity#onWindowFocusChanged(boolean) */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// With no connection only the toast is shown and mIsFirst stays true, so the jump to the
		// tapped page is retried on a later focus change.
		if (!NetworkUtil.isConnected(this)) {
			Toast.makeText(this, R.string.Net_network_error_unavailable, Toast.LENGTH_LONG).show();
		}
		else {
			if (mIsFirst) {
				// For a position such as 3, this change makes the pager call onPageSelected(3),
				// which loads that fragment and updates the bar.
				mViewPager.setCurrentItem(mNotifyChoosePosition);
				// page 0 is already current, so onPageSelected does not fire for it
				if (mNotifyChoosePosition == 0) {
					NotificationViewerFragment fragmentObj = (NotificationViewerFragment) mFragmentList.get(mNotifyChoosePosition);
					fragmentObj.checkPosition(mNotifyChoosePosition);
				}
				mIsFirst = false;
				// Also called here so the bar is set for page 0, where onPageSelected is not
				// triggered.
				setActionBarStatus();
			}
		}
	}

	/** @see Activity#onDestroy() */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mFragmentList != null) {
			mFragmentList.clear();
			// The adapter is told its now-empty list changed before the list reference is dropped.
			if (mFragmentAdapter != null) mFragmentAdapter.notifyDataSetChanged();			
			mFragmentList = null;
		}
	}

	/* ---Notification item initialization--- */
	private void init() {
		mViewPager = (CustomerViewpager) findViewById(R.id.viewpager);
		FragmentManager fragmentManager = this.getSupportFragmentManager();

		// The data list is read from NotificationActivity's static result, so it must already be
		// filled before this activity is created.
		for (int i = 0; i < NotificationActivity.mPageResponseNoticeDtoResult.data.size(); i++) {
			mFragmentList.add(new NotificationViewerFragment());
			NotificationViewerFragment fragmentObj = (NotificationViewerFragment) mFragmentList.get(i);
			// Category and position are set on each fragment before the adapter is attached to the
			// pager.
			fragmentObj.setCategory(NotificationActivity.mPageResponseNoticeDtoResult.data.get(i).notifyCategory); // notification category
			fragmentObj.setPosition(i); // set the position number
		}
		mFragmentAdapter = new NotificationFragmentAdapter(fragmentManager, mFragmentList);
		mViewPager.setAdapter(mFragmentAdapter);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				
				// Every page change restores the check-all icon and clears mSelectAllStatus, so
				// selection state is never carried across pages.
				setSelectAllImageStatus(0); //-- set "select all" button looks, i.e. non-select.
				// mNotifyChoosePosition still holds the previous page here, so this resets the
				// fragment being left before the field is moved to the new position.
				NotificationViewerFragment fragmentObj = (NotificationViewerFragment) mFragmentList
						.get(mNotifyChoosePosition);
				fragmentObj.resetMessageResponseResult();
				fragmentObj = (NotificationViewerFragment) mFragmentList.get(position);
				fragmentObj.checkPosition(position);
				// Marks the shown notification as viewed in the shared data list, where other code
				// reading that list sees it.
				NotificationActivity.mPageResponseNoticeDtoResult.data.get(position).viewed = true;
				mNotifyChoosePosition = position;
				setActionBarStatus();
			}
		});

	}

	// set the horizontal scrolling enabled/disabled
	public void setPagingEnabled(boolean enabled) {
		// Delegates to CustomerViewpager's own switch for horizontal swiping.
		mViewPager.setPagingEnabled(enabled);
	}

	/**
	 * update the status-bar, based on which category selected.
	 */
	private void setActionBarStatus() {
		// Reads the category of the current page; a null category would make the string switch
		// throw a NullPointerException, and categories other than SYSTEM and CONTACT leave the
		// title and button unchanged.
		String notifyCategory = NotificationActivity.mPageResponseNoticeDtoResult.data
				.get(mNotifyChoosePosition).notifyCategory;
		switch (notifyCategory) {
			case "SYSTEM":
				// set title
				mActionBerTitle.setText(getResources()
						.getString(R.string.Com_notification_system_actionber));
				// hide the button but keep its space
				mActionBarBtn.setVisibility(View.INVISIBLE);

				break;
			case "CONTACT":
				mActionBerTitle
						.setText(getResources()
								.getString(R.string.Com_notification_menu_share_notification));
				// these types have no selectable items, so the button is removed
				switch (NotificationActivity.mPageResponseNoticeDtoResult.data
						.get(mNotifyChoosePosition).notifyType) {
					case "CONTACT_EXPORTED":
					case "CONTACT_SYNC_WITH_CONTACT_SERVER":
					case "CONTACT_EXPORTED_TO_CONTACT_SERVER":
					case "CONTACT_SYNC_WITH_CRM":
					// For these five types GONE removes the button and its space, unlike INVISIBLE
					// in the SYSTEM case; any other CONTACT type shows it.
					case "CONTACT_CREATED_FROM_SOMEONE":
						mActionBarBtn.setVisibility(View.GONE);
						break;
					default:
						mActionBarBtn.setVisibility(View.VISIBLE);
						break;
				}
				break;
		}
	}

	/**
	 * action_check_all:set select icon to uncheck_icon_mode.
	 * action_uncheck_all:set select icon to check_icon_mode.
	 *
	 * @param status 1 when all items are checked, otherwise not
	 */
	private void setSelectAllImageStatus(int status) {
		// Only the value 1 selects the uncheck-all drawable; 0 and every other value show the
		// check-all drawable and clear the flag.
		if (status == 1) { //--if we have been checked all items, then change icon to try for "un-check ALL".
			mActionBarBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.selector_toolbar_button_uncheckall));
			mSelectAllStatus = true;
		}
		else {
			mActionBarBtn.setImageDrawable(getResources().getDrawable(
					R.drawable.selector_toolbar_button_checkall));
			mSelectAllStatus = false;
		}
	}

	// Initialize status-bar (put the top title,buttons, etc...)
	private void setActionBar() {
		// getActionBar can return null when the theme has no action bar; the views are still
		// inflated and their listeners set, but the bar is not installed.
		mActionBar = getActionBar();
		LinearLayout actionBarView = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.notification_fragment_actionber_layout, null);
		FrameLayout back = (FrameLayout) actionBarView // top title's return button
				.findViewById(R.id.frameLayout_notify_previous);
		LinearLayout linearLayoutActionBer = (LinearLayout) actionBarView //--the whole layout under actionbar
				.findViewById(R.id.linearlayout_notification_action);
		//-top title:
		mActionBerTitle = (TextView) actionBarView.findViewById(R.id.textview_notify_title);
		//-top button:
		mActionBarBtn = (ImageView) actionBarView.findViewById(R.id.imageview_action);
		//-- set button click
		mActionBarBtn.setOnClickListener((v) -> {
			NotificationViewerFragment fragmentObj = (NotificationViewerFragment) mFragmentList
					.get(mNotifyChoosePosition);
			// When the flag is false the fragment receives 0 and the flag becomes true; otherwise
			// it receives 1 and the flag becomes false, so repeated clicks alternate between 0 and
			// 1.
			if (mSelectAllStatus == false) { //--if false, set it to "select-all" for all items in listView.
				fragmentObj.setAllItemStatus(0);
				mSelectAllStatus = true;
			}
			else { //--Un-SelectAll all items.
				fragmentObj.setAllItemStatus(1);
				mSelectAllStatus = false;
			}
		});

		back.setOnClickListener((v) -> {
				// Closing the activity leads to onDestroy, which clears the fragment list.
				finish(); //--return to upper.
			});

		// consume clicks on the bar
		linearLayoutActionBer.setOnClickListener((v) -> {
			});

		if (mActionBar != null) {
			mActionBar.setDisplayShowCustomEnabled(true);
			// The inflated layout replaces the standard bar content and fills its full width and
			// height.
			mActionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			// A transparent drawable keeps the icon slot from showing the app icon.
			mActionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
		}
	}

	/** Display correct type string. */
	public static String getTypeString(Context context, String type) {
		// ret stays empty when no case matches; a null type would make the switch throw a
		// NullPointerException.
		String ret = "";
		switch (type) {
			case "FILESYSTEM_READ_ONLY":
				ret = context.getResources().getString(R.string.Com_notification_system_sender_type_low_storage_space_read_only);
				break;
			case "LOW_STORAGE_SPACE":
				ret = context.getResources().getString(R.string.Com_notification_system_sender_type_low_storage_space);
				break;
			case "GLOBAL_SHARE_RULE_CHANGE":
				ret = context.getResources().getString(R.string.Com_notification_system_sender_type_global_share_change);
				break;
			case "ACCOUNT_SUBORDINATE_CHANGED":
			case "ACCOUNT_BOSS_CHANGED":
				ret = context.getResources().getString(R.string.Com_notification_system_sender_type_account_boss_changed);
				break;
			case "ACCOUNT_LOCKBY_UNACTIVE":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_AccountLockByUnactive);
				break;
			case "ACCOUNT_LOCKBY_LOGIN_FAILURE":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_AccountLockByLoginFailure);
				break;
			case "LDAP_SYNC_AUTH_FAIL":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_ADServerConnectFailed);
				break;
			case "LDAP_SYNC_FAIL":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_OutOfAccountLimit);
				break;
			case "GET_CRM_TOKEN_FAILED":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_FailedToGetCrmToken);
				break;
			case "SYSTEM_CONTACT_SERVER_SETTINGS_CHANGED":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_ContactSettingsChanged);
				break;
			case "SYSTEM_CONTACT_SERVER_SETTINGS_REMOVED":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_ContactSettingsRemoved);
				break;
			case "SYSTEM_CRM_SETTINGS_CHANGED":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_CrmSettingsChanged);
				break;
			case "SYSTEM_CRM_SETTINGS_REMOVED":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_CrmSettingsRemoved);
				break;
			// SUBSCRIPTION_LOST_CHECK and SUBSCRIPTION_DUPLICATE_SERVICE both map to the same
			// licence-check string.
			case "SUBSCRIPTION_LOST_CHECK":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_CheckLicence);
				break;
			case "SUBSCRIPTION_DUPLICATE_SERVICE":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_CheckLicence);
				break;
			case "BACKUP_FAILED":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_FailedBackup);
				break;
			case "SYSTEM_MAINTENANCE":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_Maintenance);
				break;
			case "CONTACT_CREATED_FROM_SOMEONE":
				ret = context.getResources().getString(R.string.Com_Secretary_Title);
				break;
			case "CONTACT_EXPORTED":
				ret = context.getResources().getString(R.string.Com_notification_system_sender_type_contact_exported);
				break;
			case "CONTACT_EXPORTED_TO_CONTACT_SERVER":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_ContactExported);
				break;
			case "CONTACT_EXPORTED_CANCELED":
				// CONTACT_EXPORTED_CANCELED and CONTACT_BESHARED share the sharing string.
				ret = context.getResources().getString(R.string.Com_notification_contact_sender_type_share);
				break;
			case "CONTACT_BESHARED":
				ret = context.getResources().getString(R.string.Com_notification_contact_sender_type_share);
				break;
			case "CONTACT_SYNC_WITH_CRM":
				ret = context.getResources().getString(R.string.Com_notification_system_sender_type_contact_exported_auto_sync);
				break;
			// Maps to the same string as CONTACT_EXPORTED_TO_CONTACT_SERVER, while
			// CONTACT_EXPORTED and CONTACT_SYNC_WITH_CRM each have their own.
			case "CONTACT_SYNC_WITH_CONTACT_SERVER":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_ContactExported);
				break;
			case "SYSTEM_DOMAIN_CHANGED":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_MyCard_Enable);
				break;
			case "SYSTEM_DOMAIN_REMOVED":
				ret = context.getResources().getString(R.string.Com_Notification_System_SenderType_MyCard_Disable);
				break;
			case "ACCOUNT_TEMPLATE_INVALIDATE":
			// Four account events share the new-account string.
			case "ACCOUNT_SET_TO_RESIGNED":
			case "NEW_ACCOUNT_CREATED":
			case "ACCOUNT_SET_INHERITOR":
				ret = context.getResources().getString(R.string.Com_notification_system_sender_type_new_account);
				break;
			case "SEARCH_ENGINE_INITIALIZAION_FAILED":
				ret = context.getResources().getString(R.string.Com_search_engine_initialization_fail);
				break;
			case "SEARCH_ENGINE_DISK_SPACE_INFO_CHANGED":
				ret = context.getResources().getString(R.string.Com_search_engine_disk_space_not_enough);
				break;
			case "ACCOUNT_MULTIPLE_ABILITIES_CHANGED":
				ret = context.getResources().getString(R.string.Com_notification_system_sender_type_account_export_ability_changed);
				break;
			case "ACCOUNT_USER_ROLE_CHANGE":
				ret = context.getResources().getString(R.string.Com_notification_system_sender_type_account_user_role_change);
				break;
			case "LOGIN_WITH_UNBINDING_DEVICE":
				ret = context.getResources().getString(R.string.Sync_sentence_LoginFailed);
				break;
		}
		// Returns the looked-up text when StringUtil.isValid accepts it, otherwise the raw type
		// code, so an unlisted code is shown as the code itself.
		return StringUtil.isValid(ret) ? ret : type;
	}


}
