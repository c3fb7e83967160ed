package com.zenvetia.bcr.worldcard.interfaces.notification.viewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.activities.NotificationActivity;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.retrofit.models.ContactSimpleInfoDto;
import com.zenvetia.retrofit.models.NoticeDto;

import java.util.ArrayList;

/**
 * Lists the contacts attached to a notification, each with a selection check
 * box, name, company, job title and download status icon.
 */
public class NotificationContactAdapter extends BaseAdapter {

	private ArrayList<ContactSimpleInfoDto> mContact;

	private LayoutInflater mInflater;

	private boolean[] mClick;

	private int mViewPagerPosition; // local variable to store which notification item

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Adapter context
	 * @param ArrayList
	 *            <ContactSimpleInfoDto> array of contact to display.
	 * @param viewPagerPosition
	 *            position of the notification in the view pager
	 */

	public NotificationContactAdapter(Context context,
			ArrayList<ContactSimpleInfoDto> ArrayList,
			int viewPagerPosition) {

		// One selection flag per contact, all false at first. The index matches the row position.
		mClick = new boolean[ArrayList.size()];
		mViewPagerPosition = viewPagerPosition;
		mContact = ArrayList;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * mClick is not resized here. getView and setClick still index it by position, so the new list
	 * must not be longer than the one given to the constructor.
	 */
	public void setContact(ArrayList<ContactSimpleInfoDto> contacts) {
		mContact = contacts;
	}

	/** @see BaseAdapter#getCount() */
	@Override
	public int getCount() {
		return mContact.size();
	}

	/** @see BaseAdapter#getItem(int) */
	@Override
	public Object getItem(int position) {
		return mContact.get(position);
	}

	/** @see BaseAdapter#getItemId(int) */
	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable if the list changes.
		return position;
	}

	/** @see BaseAdapter#getView(int, android.view.View, android.view.ViewGroup) */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewTag tag;
		if (convertView == null) {
			convertView = mInflater
					.inflate(R.layout.notify_contact_adapter_layout, null);
			tag = new ViewTag((CheckBox) convertView.findViewById(R.id.checkBox_Select),
					(TextView) convertView
							.findViewById(R.id.textView_SecondaryText), // company name
					(TextView) convertView
							.findViewById(R.id.textView_PrimaryTextLeft), // user fullname
					(TextView) convertView
							.findViewById(R.id.textView_TertiaryText), // job title
				((ImageView) convertView
							.findViewById(R.id.imageView_ActionIcon))); // downloadedPrivateStatus
			convertView.setTag(tag);
		}
		else {
			tag = (ViewTag) convertView.getTag();
		}

		// Every row reads the same notification from the shared static list, so mViewPagerPosition
		// must still be a valid index there each time a row is drawn.
		NoticeDto pageObj = NotificationActivity.mPageResponseNoticeDtoResult.data
				.get(mViewPagerPosition); // get the current notification item

		// All rows of one adapter share this notification, so the check box is hidden for every
		// row or for none.
		if (pageObj != null) {
			// the bunch of ones that are NOT selectable:
			switch (pageObj.notifyType) {
				case "CONTACT_EXPORTED":
				case "CONTACT_EXPORTED_TO_CONTACT_SERVER":
				case "CONTACT_SYNC_WITH_CONTACT_SERVER":
				case "CONTACT_SYNC_WITH_CRM":
					tag.mCheckBox.setVisibility(View.GONE);
					break;
			}
		}
		tag.mCheckBox.setChecked(mClick[position]);

		final ContactSimpleInfoDto contactObj = mContact.get(position);
		tag.mFullName.setText(contactObj.fullname);
		tag.mCompanyName.setText(contactObj.company);
		tag.mJobTitle.setText(contactObj.jobTitle);

		// set the "download" icon
		if (contactObj.isdownloadedtoprivate) {
			tag.mDownloadStatus
					.setImageResource(R.drawable.ic_company_cloud_action_downloaded_g);
		}
		else {
			tag.mDownloadStatus
					.setImageResource(R.drawable.ic_company_cloud_action_undownload_g);
		}

		return convertView;
	}

	/** @return True if all items checked, false if anything unchecked. */
	public boolean checkClick() {
		int checkTotal = 0;
		for (boolean x : mClick) { // for-each loop.
			if (x) { // true if the checkbox is checked
				checkTotal++;
			}
			else {
				return false;
			}
		}
		// An empty selection array reaches here with 0 == 0, so a list with no contacts counts as
		// fully checked.
		return (checkTotal == mClick.length);
	}

	/**
	 * Returns the live array, so writes by the caller change what getView and checkedCount see.
	 */
	public boolean[] getClickItem() {
		return mClick;
	}

	/**
	 * Toggles the selection state of one item.
	 * 
	 * @param index
	 *            position of the item to toggle
	 */
	public void setClick(int index) {
		// index must be below mClick.length, or this throws.
		mClick[index] = !mClick[index];
	}

	public void selectAll() {
		for (int i = 0; i < mClick.length; i++) {
			mClick[i] = true;
		}
	}

	public int checkedCount() {
		int num = 0;
		for (int i = 0; i < mClick.length; i++) {
			if (mClick[i]) {
				num += 1;
			}
		}
		return num;
	}

	/**
	 * Clears the selection of all items.
	 */
	public void reverseAll() {
		for (int i = 0; i < mClick.length; i++) {
			mClick[i] = false;
		}
	}

	/**
	 * View Holder for fast scrolling
	 */
	private class ViewTag {

		private TextView mFullName;
		private TextView mCompanyName;
		private TextView mJobTitle;
		private ImageView mDownloadStatus; // icon indicating if card is
											// downloaded

		private CheckBox mCheckBox;

		public ViewTag(CheckBox pCheckBox, TextView pCompanyName,
				TextView pFullName, TextView pJobTitle, ImageView downloadStatus) {
			this.mCheckBox = pCheckBox;
			this.mCompanyName = pCompanyName;
			this.mFullName = pFullName;
			this.mJobTitle = pJobTitle;
			this.mDownloadStatus = downloadStatus;
		}

	}

}
