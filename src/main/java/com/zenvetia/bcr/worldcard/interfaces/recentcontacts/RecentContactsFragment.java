package com.zenvetia.bcr.worldcard.interfaces.recentcontacts;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.RecentContactsActivity;
import com.zenvetia.bcr.worldcard.team.R;

/**
 * Shows RecentContactsActivity's static list through its static adapter.
 */
public class RecentContactsFragment extends Fragment {
    private Activity mActivity;
    private RecyclerView mRecyclerViewCardList;

    public static synchronized RecentContactsFragment newInstance() {
        return new RecentContactsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recentcontacts, container, false);

        FrameLayout backButton = (FrameLayout) view.findViewById(R.id.frameLayout_BackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same result as the back key.
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
            }
        });

        mRecyclerViewCardList = (RecyclerView) view.findViewById(R.id.recyclerView_CardList);
        mRecyclerViewCardList.setLayoutManager(new LinearLayoutManager(mActivity));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecyclerViewCardList.scrollToPosition(0);
        mRecyclerViewCardList.setAdapter(RecentContactsActivity.mCardAdapter);
    }
}
