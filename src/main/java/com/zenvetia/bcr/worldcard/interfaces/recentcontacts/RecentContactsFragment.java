/*
 * SearchContactsFragment with the recent-contacts layout, a back button, and the adapter held in
 * RecentContactsActivity.mCardAdapter. The base's onCreateView inflates getLayout and sets up the
 * list, then onActivityCreated attaches getCardAdapter, so both overrides take effect inside the
 * base's own flow.
 */
package com.zenvetia.bcr.worldcard.interfaces.recentcontacts;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.RecentContactsActivity;
import com.zenvetia.bcr.worldcard.interfaces.search.SearchContactsFragment;
import com.zenvetia.bcr.worldcard.team.R;

/**
 * Shows RecentContactsActivity's static list through its static adapter.
 */
public class RecentContactsFragment extends SearchContactsFragment {

    public static synchronized RecentContactsFragment newInstance() {
        return new RecentContactsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The recent-contacts layout must contain frameLayout_BackButton, and the cast requires it
        // to be a FrameLayout.
        FrameLayout backButton = (FrameLayout) view.findViewById(R.id.frameLayout_BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same result as the back key.
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
            }
        });

        return view;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_recentcontacts;
    }

    @Override
    protected RecyclerView.Adapter<?> getCardAdapter() {
        // Read when the base attaches the adapter in onActivityCreated, so the static field must
        // be set by then.
        return RecentContactsActivity.mCardAdapter;
    }
}
