/*
 * Shows the unverified-contacts screen, with a RecyclerView that gets the shared adapter
 * UnverifiedContactsActivity.mCardAdapter. The back button finishes the host activity with
 * RESULT_OK. The select button copies the static unverified list into
 * SelectingActivity.mSelectingCardList and starts that activity for a result, or shows a toast
 * when the list is empty. The layout manager is set in onCreateView, and the adapter is attached
 * in onActivityCreated, once the view exists.
 */
package com.zenvetia.bcr.worldcard.interfaces.unverifiedcontacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.SelectingActivity;
import com.zenvetia.bcr.worldcard.activities.UnverifiedContactsActivity;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.concurrent.CopyOnWriteArrayList;

public class UnverifiedContactsFragment extends Fragment {
    private Activity mActivity;
    private RecyclerView mRecyclerViewCardList;

    /**
     * Creates a fragment with no arguments, so all its data comes from static fields of the
     * activities.
     */
    public static synchronized UnverifiedContactsFragment newInstance() {
        return new UnverifiedContactsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The stored activity is the context for the layout manager in onCreateView.
        mActivity = activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_unverifiedcontacts, container, false);

        FrameLayout frameLayout_BackButton = (FrameLayout) view.findViewById(R.id.frameLayout_BackButton);
        frameLayout_BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is RESULT_OK even though the user only pressed back.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        FrameLayout frameLayout_SelectButton = (FrameLayout) view.findViewById(R.id.frameLayout_SelectButton);
        frameLayout_SelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty list no activity starts and only a short toast appears.
                if (UnverifiedContactsActivity.mUnverifiedContactsList.size() > 0) {
                    // clone gives SelectingActivity a new list, so adding or removing entries
                    // there leaves the unverified list intact, while the CardModel objects are
                    // shared.
                    SelectingActivity.mSelectingCardList = (CopyOnWriteArrayList) UnverifiedContactsActivity.mUnverifiedContactsList.clone();
                    Intent intent = new Intent(getActivity(), SelectingActivity.class);
                    // Started from the activity, so the result goes to the activity's
                    // onActivityResult rather than to this fragment.
                    getActivity().startActivityForResult(intent, SelectingActivity.REQUEST_CODE_SELECTING);
                } else {
                    Toast.makeText(getActivity(), R.string.Com_No_Unverified_Card, Toast.LENGTH_SHORT).show();
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        mRecyclerViewCardList = (RecyclerView) view.findViewById(R.id.recyclerView_CardList);
        mRecyclerViewCardList.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scrolls to the top before the shared adapter, which may keep its items across screens,
        // is attached.
        mRecyclerViewCardList.scrollToPosition(0);
        mRecyclerViewCardList.setAdapter(UnverifiedContactsActivity.mCardAdapter);
    }
}
