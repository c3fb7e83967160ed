/*
 * Feeds a ViewPager two fixed pages whose lists are not built here. Each ContactsFragment reads
 * its page index from its arguments and attaches the matching static adapter of
 * DuplicatedContactsActivity, so those adapters must exist before a page's view is created. Page
 * titles come from string resources, which need a Context. That Context is captured in
 * startUpdate, the first hook that receives the pager's container.
 */
package com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.DuplicatedContactsActivity;
import com.zenvetia.bcr.worldcard.team.R;

/**
 * The two pages of the duplicate screen: page 0 merges (DuplicatedContactsActivity.MODE_MERGE),
 * page 1 deletes (MODE_DELETE), each showing the activity's static adapter for that mode.
 */
public class DuplicatedFragmentPagerAdapter extends FragmentPagerAdapter {

    private static final int PAGE_MERGE = 0;
    private static final int PAGE_DELETE = 1;

    /**
     * Taken from the pager the first time it lays pages out; the page titles need it.
     */
    private Context mContext;

    public DuplicatedFragmentPagerAdapter(FragmentManager fragmentManager) {
        // With this behaviour only the fragment of the visible page is resumed; the other page
        // stops at started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Stored before super runs, so every getPageTitle call after the first layout pass has a
        // Context.
        mContext = container.getContext();
        super.startUpdate(container);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment for the position exists in the
        // manager yet; otherwise it reuses the existing one.
        return ContactsFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Before the first startUpdate there is no Context, so a caller asking for titles that
        // early gets null.
        if (mContext == null)
            return null;
        // Any position other than PAGE_MERGE gets the delete title.
        return mContext.getString(position == PAGE_MERGE ? R.string.Com_find_duplicate_done_merge : R.string.Com_find_duplicate_done_delete);
    }

    /**
     * A page holding the list of one mode.
     */
    public static class ContactsFragment extends Fragment {
        private static final String ARG_PAGE = "page";

        public static ContactsFragment newInstance(int page) {
            ContactsFragment fragment = new ContactsFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE, page);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RecyclerView recyclerView = new RecyclerView(inflater.getContext());
            recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
            // Missing arguments fall back to the merge list. The static field is read only when
            // the view is created, so replacing an activity adapter later leaves an existing
            // page's list unchanged until its view is rebuilt.
            if (getArguments() != null && getArguments().getInt(ARG_PAGE) == PAGE_DELETE)
                recyclerView.setAdapter(DuplicatedContactsActivity.mDeleteCardAdapter);
            else
                recyclerView.setAdapter(DuplicatedContactsActivity.mMergeCardAdapter);
            return recyclerView;
        }
    }
}
