/*
 * Hosts the account search list, a title and a no-result message. onCreateView finds and prepares
 * the views, and onActivityCreated attaches the adapter held in a static field of
 * SalesforceSelectAccountActivity. The two public show methods switch the title text and toggle
 * between the list and the message. Their null checks make calls before the views exist do
 * nothing.
 */
package com.zenvetia.bcr.worldcard.interfaces.sfsearch;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.SalesforceSelectAccountActivity;
import com.zenvetia.bcr.worldcard.team.R;

public class SearchAccountFragment extends Fragment
{
    /**
     * Saved in onAttach and used as the context of the layout manager, since onCreateView runs
     * after attach.
     */
    private Activity mActivity;
	private RecyclerView	mRecyclerViewCardList;
	private TextView		mWarningTextView;
    private TextView mTitleTextView;

    public static synchronized SearchAccountFragment newInstance()
    {
        return new SearchAccountFragment();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        mActivity = activity;
    }
	
	/**
	 * true hides the list and shows the message, whose text depends on isRecently; false shows the
	 * list and hides the message.
	 */
	public void showWarningTextView(boolean isShow , boolean isRecently)
	{
		if (isShow)
		{
            if (mRecyclerViewCardList != null)
            {
                mRecyclerViewCardList.setVisibility(View.GONE);
            }

			if (mWarningTextView != null)
			{
				mWarningTextView.setVisibility(View.VISIBLE);

				if(isRecently){
					mWarningTextView.setText(R.string.Com_SearchResult_NoRecentlyAccount);
				}else{
					mWarningTextView.setText(R.string.Com_SearchResult_NoAccount);
				}

			}
		}
		else
		{
            if (mRecyclerViewCardList != null)
            {
                mRecyclerViewCardList.setVisibility(View.VISIBLE);
            }

            if (mWarningTextView != null)
            {
				mWarningTextView.setVisibility(View.GONE);
			}
		}
	}

    /**
     * isRecently chooses between the recently viewed heading and the search result heading.
     */
    public void showSearchTitle(boolean isRecently)
    {
        if (mTitleTextView != null)
        {
			if(isRecently){
				mTitleTextView.setText(R.string.Com_RecentlyViewedAccount);
			}else{
				mTitleTextView.setText(R.string.Com_SearchResult);
			}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.fragment_select_account, container, false);

			mRecyclerViewCardList = (RecyclerView) view.findViewById(R.id.recyclerView_CardList);
			mRecyclerViewCardList.setLayoutManager(new LinearLayoutManager(mActivity));

			mWarningTextView = (TextView) view.findViewById(R.id.textview_no_file);
			// The message starts hidden, so the list shows until showWarningTextView(true, ...) is
			// called.
			mWarningTextView.setVisibility(View.GONE);

			mTitleTextView = (TextView) view.findViewById(R.id.textview_result_title);

			return view;
		}

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

		// The adapter comes from the activity's static field at this point, so the list shows
		// whatever adapter that field holds when the activity is created.
		mRecyclerViewCardList.scrollToPosition(0);
		mRecyclerViewCardList.setAdapter(SalesforceSelectAccountActivity.mAccountAdapter);
    }
}
