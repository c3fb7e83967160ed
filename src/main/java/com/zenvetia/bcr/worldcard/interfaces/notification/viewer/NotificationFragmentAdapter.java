/*
 * FragmentPagerAdapter that serves pages straight from the given list, so page n is element n and
 * the page count is the list's size.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.viewer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/** Pages of the notification viewer: one fragment per notification, in list order. */
public class NotificationFragmentAdapter extends FragmentPagerAdapter {

	private final ArrayList<Fragment> mFragmentList;

	public NotificationFragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
		super(fm);
		// The caller's list is kept, not copied, so later changes to it show through getItem and
		// getCount.
		mFragmentList = fragmentList;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragmentList.get(position);
	}

	@Override
	public int getCount() {
		return mFragmentList.size();
	}
}
