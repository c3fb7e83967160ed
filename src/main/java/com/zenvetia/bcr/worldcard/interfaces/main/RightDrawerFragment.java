/*
 * Shows the right drawer menu in a vertical RecyclerView. It does not build its own adapter; it
 * attaches the static MainActivity.mRightDrawerAdapter once the activity has been created.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.team.R;

public class RightDrawerFragment extends Fragment {

    private Activity mActivity;
    private RecyclerView mRecyclerViewItemList;

    /**
     * The activity is kept as the context for the layout manager in onCreateView, which runs after
     * onAttach.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_cardholder_rightdrawer, container, false);

        mRecyclerViewItemList = (RecyclerView) view.findViewById(R.id.recyclerView_ItemList);
        mRecyclerViewItemList.setLayoutManager(new LinearLayoutManager(mActivity));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The adapter is read only here, so MainActivity must have assigned it by now; if it is
        // still null, the list shows nothing.
        mRecyclerViewItemList.scrollToPosition(0);
        mRecyclerViewItemList.setAdapter(MainActivity.mRightDrawerAdapter);
    }
}
