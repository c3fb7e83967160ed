/*
 * Hosts the company card list: it attaches the adapter shared on CompanyActivity to a
 * RecyclerView, shows a no-data label while the shared card list is empty, and opens the contact
 * search screen from a floating button. Scrolling to the last loaded entry asks for the next page;
 * onLoadMore then appends a progress row and starts one of three load tasks, chosen from the saved
 * default category and group. mTaskHandler receives the result, appends the cards, updates the
 * page counters on CompanyActivity and starts UpdateUITask. mIsLoading stops a second request from
 * starting until the handler or onLoadMore clears it.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.main;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CompanyActivity;
import com.zenvetia.bcr.worldcard.activities.CompanySearchContactsActivity;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ContactLoadByCategoryTask;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ContactLoadByUnCategoryTask;
import com.zenvetia.bcr.worldcard.interfaces.company.RestTask.ContactLoadTask;
import com.zenvetia.bcr.worldcard.interfaces.company.main.floatingactionbutton.FloatingActionButton;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.ErrorCodeUtil;

import java.util.ArrayList;

public class CompanyCardHolderFragment extends Fragment
{
    private RecyclerView mRecyclerViewCardList = null;
    /**
     * Static so that setCardListUI, which is static, can update it; it stays null until a view has
     * been created.
     */
    private static TextView mTextViewNoData = null;
    /**
     * Set in onActivityCreated; until then, scrolling never requests a page.
     */
    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * True from the scroll trigger until the load result arrives, or until onLoadMore finds no
     * page left.
     */
    private boolean mIsLoading = false;

    private Activity mActivity;

    public static synchronized CompanyCardHolderFragment newInstance()
    {
        return new CompanyCardHolderFragment();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_company, container, false);

        //RecyclerView
        mRecyclerViewCardList = rootView.findViewById(R.id.recyclerView_CardList);
        // The layout manager must be set before the scroll listener below, because that listener
        // reads it once when it is created.
        mRecyclerViewCardList.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerViewCardList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)mRecyclerViewCardList.getLayoutManager();
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                if (mOnLoadMoreListener != null && mIsLoading == false) {
                    // Only a fully visible last row counts, so a partly shown final row does not
                    // yet trigger a load.
                    int lastVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();

                    if (lastVisibleItem >= 0 && lastVisibleItem < CompanyActivity.mGroupCardAdapter.getItemCount()) {
                        CompanyCardHolderAdapter.Item tmpItem = CompanyActivity.mGroupCardAdapter.getItem(lastVisibleItem);
                        if (tmpItem.mViewType == CompanyCardHolderAdapter.TYPE_ENTRY) {
                            int type_position = CompanyActivity.mGroupCardAdapter.positionToTypePosition(lastVisibleItem);
                            // A page is requested only if pages remain and the visible row is at
                            // or past the last loaded card. Example: with 20 cards loaded, the
                            // last entry has type_position 19, and 19 >= 20 - 1 triggers the load.
                            if (CompanyActivity.mIndexPage < CompanyActivity.mTotalPage &&
                                type_position >= (CompanyActivity.mGroupCardList.size() - 1)) {
                                // The flag is set before the call, so further scroll events during
                                // the request do not start another one.
                                mIsLoading = true;
                                mOnLoadMoreListener.onLoadMore();
                            }
                        }
                    }
                }
            }
        });
        mRecyclerViewCardList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the RecyclerView's own handling, so
                // scrolling is unaffected.
                return false;
            }
        });

        //TextView
        mTextViewNoData = rootView.findViewById(R.id.textView_NoData);
        // The label shows only when the shared card list is empty; onActivityCreated and
        // setCardListUI repeat this check later.
        mTextViewNoData.setVisibility(CompanyActivity.mGroupCardList.size() > 0 ? View.GONE : View.VISIBLE);

        FloatingActionButton fab = rootView.findViewById(R.id.floatingActionButton_Search);
        fab.setColorNormal(getResources().getColor(R.color.background_toolbar));
        fab.setImageResource(R.drawable.selector_fab_search);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setPackage(mActivity.getPackageName());
                intent.setClass(getActivity(), CompanySearchContactsActivity.class);
                // Started from the activity, so the search result goes to the activity's
                // onActivityResult rather than to this fragment.
                getActivity().startActivityForResult(intent, CompanySearchContactsActivity.REQUEST_CODE_EDITOR);
            }
        });

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mRecyclerViewCardList.scrollToPosition(0);
        // Rows built elsewhere into the shared adapter appear here once it is attached.
        mRecyclerViewCardList.setAdapter(CompanyActivity.mGroupCardAdapter);

        mOnLoadMoreListener = new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Log.d("ZenveTia", "onLoadMore: [" + CompanyActivity.mIndexPage + "][" + CompanyActivity.mTotalPage + "]");
                if (CompanyActivity.mIndexPage < CompanyActivity.mTotalPage) {
                    //Show the load-more progress item
                    CompanyActivity.mGroupCardAdapter.loadItem();
                    // The task starts in a posted Runnable, so it begins on a later pass of this
                    // thread's message loop, after the current scroll callback returns.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            String tmpUserToken = AppPreferenceManager.getInstance().getUserToken(mActivity);

                            String userCategory = AppPreferenceManager.getInstance().getPublicDefaultCategoryGUID(mActivity);
                            String userGroup = AppPreferenceManager.getInstance().getPublicDefaultGUID(mActivity);
                            // No saved category, the shared-all category, or a category equal to
                            // the group all load by group; the shared-undownload category uses the
                            // uncategorised task; any other category loads by group and category.
                            // Each task gets the current page index and reports to mTaskHandler.
                            if (userCategory != null && userCategory.length() > 0) {
                                if (userCategory.compareToIgnoreCase(GroupDefs.SHARED_ALL_NODE_GUID) == 0) {
                                    ContactLoadTask contactLoadTask = new ContactLoadTask();
                                    contactLoadTask.setHandler(mActivity, mTaskHandler, CompanyActivity.mIndexPage);
                                    contactLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userGroup, tmpUserToken);
                                } else {
                                    if (userGroup != null && userGroup.compareToIgnoreCase(userCategory) == 0) {
                                        ContactLoadTask contactLoadTask = new ContactLoadTask();
                                        contactLoadTask.setHandler(mActivity, mTaskHandler, CompanyActivity.mIndexPage);
                                        contactLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userGroup, tmpUserToken);
                                    } else {
                                        if (userCategory != null && userCategory.compareToIgnoreCase(GroupDefs.SHARED_UNDOWNLOAD_NODE_GUID) == 0) {
                                            ContactLoadByUnCategoryTask contactLoadTask = new ContactLoadByUnCategoryTask();
                                            contactLoadTask.setHandler(mActivity, mTaskHandler, CompanyActivity.mIndexPage);
                                            contactLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userGroup, tmpUserToken);
                                        } else {
                                            ContactLoadByCategoryTask contactLoadTask = new ContactLoadByCategoryTask();
                                            contactLoadTask.setHandler(mActivity, mTaskHandler, CompanyActivity.mIndexPage);
                                            contactLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userGroup, userCategory, tmpUserToken);
                                        }
                                    }
                                }
                            } else {
                                ContactLoadTask contactLoadTask = new ContactLoadTask();
                                contactLoadTask.setHandler(mActivity, mTaskHandler, CompanyActivity.mIndexPage);
                                contactLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userGroup, tmpUserToken);
                            }
                        }
                    });
                } else {
                    // No page is left, so the flag is cleared and a later scroll can check again.
                    mIsLoading = false;
                }
            }
        };
        mTextViewNoData.setVisibility(CompanyActivity.mGroupCardList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState == null) {
            ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (observer != null && observer.isAlive()) {
                        observer.removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved.
    }

    /**
     * Refreshes the no-data label from the shared card list; does nothing before the view exists.
     */
    public static void setCardListUI()
    {
        if (mTextViewNoData != null)
            mTextViewNoData.setVisibility(CompanyActivity.mGroupCardList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    // Receives the results of the contact load tasks and refreshes the list.
    private Handler mTaskHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msgThread)
        {
            switch (msgThread.what) {
                case ContactLoadTask.EXECUTE_LOAD_DONE:
                case ContactLoadByCategoryTask.EXECUTE_LOAD_DONE:
                case ContactLoadByUnCategoryTask.EXECUTE_LOAD_DONE:
                    // Clearing the flag first lets the next scroll request another page, whether
                    // this load succeeded or not.
                    mIsLoading = false;
                    // Notifies removal of the last row, the position where loadItem appended the
                    // progress row.
                    CompanyActivity.mGroupCardAdapter.notifyItemRemoved(CompanyActivity.mGroupCardAdapter.getItemCount() - 1);
                    String errMsg = "";
                    // A non-negative arg1 means success: it carries the total card count, arg2 the
                    // total page count and obj the new cards, and the page index advances by one.
                    // A negative arg1 is an error code, which is turned into a toast message.
                    if (msgThread.arg1 >= 0) {
                        CompanyActivity.mIndexPage++;

                        ArrayList<CardModel> tmpList = (ArrayList<CardModel>)msgThread.obj;
                        CompanyActivity.mGroupCardList.addAll(tmpList);
                        CompanyActivity.mTotalCount = msgThread.arg1;
                        CompanyActivity.mTotalPage = msgThread.arg2;
                    } else {
                        errMsg = ErrorCodeUtil.queryErrorMessage(mActivity, msgThread.arg1);
                        Toast.makeText(mActivity, errMsg, Toast.LENGTH_LONG).show();
                    }

                    // The UI refresh runs after either outcome, and this handler is passed back to
                    // it.
                    CompanyActivity.UpdateUITask updateUITask = new CompanyActivity.UpdateUITask();
                    updateUITask.setInit(mTaskHandler, false);
                    updateUITask.execute();
                    break;
            }

            super.handleMessage(msgThread);
        }
    };
}
