package com.zenvetia.bcr.worldcard.interfaces.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.SearchContactsActivity;
import com.zenvetia.bcr.worldcard.team.R;

/**
 * Shows the search results of SearchContactsActivity through its static adapter. RecentContactsFragment
 * is this fragment with another layout and adapter.
 */
public class SearchContactsFragment extends Fragment {

    protected Activity mActivity;
    private RecyclerView mRecyclerViewCardList;

    public static synchronized SearchContactsFragment newInstance() {
        return new SearchContactsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);

        mRecyclerViewCardList = (RecyclerView) view.findViewById(R.id.recyclerView_CardList);
        mRecyclerViewCardList.setLayoutManager(new LinearLayoutManager(mActivity));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity creates its adapter after committing this fragment, so it is attached here.
        mRecyclerViewCardList.scrollToPosition(0);
        mRecyclerViewCardList.setAdapter(getCardAdapter());
    }

    protected int getLayout() {
        return R.layout.fragment_searchcontacts;
    }

    protected RecyclerView.Adapter<?> getCardAdapter() {
        return SearchContactsActivity.mCardAdapter;
    }
}
