/*
 * Shows company contact search results in a RecyclerView and loads further pages as the user
 * scrolls to the last card. Paging state, the result list and the adapter are static fields of
 * CompanySearchContactsActivity shared with this fragment. When the last card is fully visible and
 * pages remain, the scroll listener sets mIsLoading and calls the load-more listener. That
 * listener appends a spinner row and starts a keyword or advanced search task. The task reports
 * back through mTaskHandler, which clears mIsLoading, appends the new cards, stores the totals and
 * rebuilds the adapter's rows.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.search;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CompanySearchContactsActivity;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ContactAdvancedSearchTask;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ContactSearchTask;
import com.zenvetia.bcr.worldcard.interfaces.company.main.OnLoadMoreListener;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.AdvancedSearchVo;

import java.util.ArrayList;

public class SearchContactsFragment extends Fragment {

	private Activity 		mActivity;
	private RecyclerView 	mRecyclerViewCardList;
	/**
	 * Set before a page request and cleared when a search task reports back, so repeated scroll
	 * callbacks do not start a second request.
	 */
	private boolean 		mIsLoading 			= false;

	private OnLoadMoreListener mOnLoadMoreListener;

	/**
	 * Created with no Looper argument, so it runs on the thread that creates the fragment; search
	 * task results arrive here as messages.
	 */
	private Handler mTaskHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				// contact search / advanced search task results
				case ContactSearchTask.FIND_SEARCH_FINISH: 
				case ContactAdvancedSearchTask.FIND_SEARCH_FINISH: {
					mIsLoading = false;
					// arg1 carries the total count and arg2 the page count. A negative arg1 leaves
					// the list untouched but still clears mIsLoading.
					if(msg.arg1 >= 0) {
						CompanySearchContactsActivity.mCardAdapter.notifyItemRemoved(CompanySearchContactsActivity.mSearchContacts.size() - 1);
						
						// when gets list, need to remove progress loading or refresh list
						CompanySearchContactsActivity.mCardAdapter.notifyDataSetChanged();
						if(msg.obj != null) {
							// Advances the page index so the next request asks for the following
							// page. putItems then rebuilds all rows from the full list, which also
							// drops the spinner row.
							CompanySearchContactsActivity.mIndexPage++;
							ArrayList<CardModel> searchList = (ArrayList<CardModel>)msg.obj;
							CompanySearchContactsActivity.mSearchContacts.addAll(searchList);
							CompanySearchContactsActivity.mTotalCount = msg.arg1;
							CompanySearchContactsActivity.mTotalPage = msg.arg2;							
							CompanySearchContactsActivity.mCardAdapter.putItems(CompanySearchContactsActivity.mSearchContacts);
						}
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	public synchronized static SearchContactsFragment newInstance() {
		return new SearchContactsFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_searchcontacts, container, false);

		mRecyclerViewCardList = (RecyclerView) view.findViewById(R.id.recyclerView_CardList);
		mRecyclerViewCardList.setLayoutManager(new LinearLayoutManager(mActivity));
		mRecyclerViewCardList.addOnScrollListener(new RecyclerView.OnScrollListener() {

			// Read when the listener is created, so setLayoutManager must run before
			// addOnScrollListener.
			final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)mRecyclerViewCardList.getLayoutManager();            

			@Override
			public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if(mOnLoadMoreListener != null) {
					// Skipped while a request is in flight, before onActivityCreated installs the
					// listener, or while the list is empty.
					if(!mIsLoading && CompanySearchContactsActivity.mCardAdapter.getItemCount() > 0){	                            	
						// With 20 cards, page index 1 and 3 pages, fully showing card 19 starts
						// loading. A -1 from the layout manager maps to the last row through
						// getItem.
						int lastVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
						int viewType = CompanySearchContactsActivity.mCardAdapter.getItem(lastVisibleItemPosition).mViewType;
						if(viewType == SearchContactsAdapter.TYPE_ENTRY){
							int typePosition = CompanySearchContactsActivity.mCardAdapter.positionToTypePosition(lastVisibleItemPosition);   
							if(CompanySearchContactsActivity.mIndexPage  >= 0 && CompanySearchContactsActivity.mIndexPage < CompanySearchContactsActivity.mTotalPage
									&& CompanySearchContactsActivity.mTotalPage > 1) {	                                	
								if(typePosition == CompanySearchContactsActivity.mSearchContacts.size() - 1){
									mIsLoading = true;	                                		
									mOnLoadMoreListener.onLoadMore();
								}
							}
						}
					}	
				}
			}
		});

		mRecyclerViewCardList.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returns false so the RecyclerView still handles the touch itself.
				return false;
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mRecyclerViewCardList.scrollToPosition(0);
		// The adapter comes from the activity, so this fragment shows whatever rows the activity
		// has put in it.
		mRecyclerViewCardList.setAdapter(CompanySearchContactsActivity.mCardAdapter);

		// Installed only here, after the view exists; until then scrolling triggers no load.
		mOnLoadMoreListener = new OnLoadMoreListener(){	            	
			@Override
			public void onLoadMore(){
				Log.d("ZenveTia" , "onLoadMore: [" + CompanySearchContactsActivity.mIndexPage + "][" + CompanySearchContactsActivity.mTotalPage + "]");
				CompanySearchContactsActivity activity = (CompanySearchContactsActivity) mActivity;	            
				if(CompanySearchContactsActivity.mIsAdvancedMode) {
					if(CompanySearchContactsActivity.mIndexPage < CompanySearchContactsActivity.mTotalPage) {
						CompanySearchContactsActivity.mCardAdapter.loadItem();
						Handler handler = new Handler();
	                	handler.post(new Runnable() { 
	                		public void run() {
	                			// The page is read when the runnable runs. Posting defers the task
	                			// start until after the current callback, once the spinner row has
	                			// been added.
	                			CompanySearchContactsActivity.mAdvancedSearchVo.page = CompanySearchContactsActivity.mIndexPage;
	                			new ContactAdvancedSearchTask(mActivity, mTaskHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
	                																					 	 new AdvancedSearchVo[]{CompanySearchContactsActivity.mAdvancedSearchVo});                			
	                		}
	                	});            			
	            	}
				}
				else {
					// Keyword search runs only for a valid keyword; otherwise nothing is
					// requested.
					if(StringUtil.isValid(activity.mKeyword)) {
						if(CompanySearchContactsActivity.mIndexPage < CompanySearchContactsActivity.mTotalPage) {
							CompanySearchContactsActivity.mCardAdapter.loadItem();
							Handler handler = new Handler();
		                	handler.post(new Runnable() { 
		                		public void run() {
		                			String keyword = ((CompanySearchContactsActivity) mActivity).mKeyword;
									new ContactSearchTask(mActivity, mTaskHandler, CompanySearchContactsActivity.mIndexPage)
															.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
																			   new String[]{keyword});	                			
		                		}
		                	});	            			
						}
					}
				}
			}
		};
	}
}
