/*
 * Shows the cards held in CardViewerActivity's static fields in a swipeable pager. Once the pager
 * first has a height above zero, LoadSimpleCardListTask builds the card list on a worker thread.
 * Then, on the main thread, it creates the adapter with the child fragment manager and moves to
 * the saved position. After the next layout pass it registers a listener that writes each selected
 * page back to CardViewerActivity.mPagerPosition. A spinner dialog covers the load unless the host
 * is MainActivity. newInstance must be used so that the list type and start position get set.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardviewerpager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.bcr.worldcard.activities.CardViewerActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.LinkedList;

public class CardViewerPagerFragment extends Fragment {
    private static final String TAG = "CardViewerPagerFragment";
    /**
     * Replaced by the background task and handed to the adapter in onPostExecute.
     */
    private LinkedList<CardModel> mSimpleCardList = new LinkedList<>();
    public ProgressDialog mProgressDialog = null;
    public CardViewerPagerAdapter mCardViewerPagerAdapter;
    public CustomViewPager mViewPager;
    /**
     * Chooses how doInBackground builds the list: 0 to 3 copy the activity's custom list, 4 wraps
     * the single current card, and any other value keeps the previous list, which is empty at
     * first.
     */
    private int mQueryListType;
    private int mCurrentPosition;
    private Activity mActivity;

    public CardViewerPagerFragment() {
    }

    public static synchronized CardViewerPagerFragment newInstance(int queryListType) {
        CardViewerPagerFragment fragment = new CardViewerPagerFragment();
        fragment.mQueryListType = queryListType;
        // Read once at creation; onPageSelected writes to the same static field, so a pager
        // created later starts on the last selected page.
        fragment.mCurrentPosition = CardViewerActivity.mPagerPosition;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "CardViewerPagerFragment onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "CardViewerPagerFragment onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_cardviewerpager, container, false);
        // Locate the viewpager in the fragment layout
        mViewPager = (CustomViewPager) rootView.findViewById(R.id.viewPager_CardViewer);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "CardViewerPagerFragment onActivityCreated");

        // Loading waits until the pager has been laid out with a nonzero height. The listener
        // removes itself, so the task starts once for each onActivityCreated.
        mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(mViewPager.getHeight() > 0) {
                    mViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    loadSimpleCardListTask(false);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "CardViewerPagerFragment onAttach");
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "CardViewerPagerFragment onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void loadSimpleCardListTask(boolean showTips) {
        // Uses the shared thread pool rather than the default serial executor, so this load does
        // not queue behind other AsyncTasks.
        new LoadSimpleCardListTask(showTips).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public class LoadSimpleCardListTask extends AsyncTask<Integer, Integer, Boolean> {
        private boolean mToShowTips = false;
        LoadSimpleCardListTask(boolean showTips) {
            mToShowTips = showTips;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With MainActivity as host no dialog is shown, and the same check guards dismissal in
            // onPostExecute and onCancelled.
            if (!(mActivity instanceof MainActivity)) {
                // show the progress dialog only when the fragment is alive
                if (isFragmentAlive()) {
                    mProgressDialog = new ProgressDialog(mActivity);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    String message = mActivity.getResources().getString(R.string.Tip_PleaseWait);
                    mProgressDialog.setMessage(message);
                    mProgressDialog.show();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            switch (mQueryListType) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // clone gives a shallow copy: list changes in the activity don't reach the
                    // adapter, but the CardModel objects are shared.
                    mSimpleCardList = (LinkedList<CardModel>) CardViewerActivity.mCustomSimpleCardList.clone();
                    break;
                case 4:
                    mSimpleCardList = new LinkedList<>();
                    // Type 4 yields a one-page list holding just CardViewerActivity.mCardModel.
                    mSimpleCardList.add(CardViewerActivity.mCardModel);
                    break;
                default:
                    break;
            }

            // Always true; the result is only passed on to super.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the fragment was detached during loading, this returns before
            // getChildFragmentManager, which needs an attached host.
            if (!isAdded())
                return;
            // The child manager owns the page fragments, because they live inside this fragment.
            mCardViewerPagerAdapter = new CardViewerPagerAdapter(getChildFragmentManager(), mQueryListType, mSimpleCardList);
            try {
                if (!(mActivity instanceof MainActivity)) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        if (isFragmentAlive())
                            mProgressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mViewPager != null) {
                mViewPager.setAdapter(mCardViewerPagerAdapter);
                mViewPager.setCurrentItem(mCurrentPosition);
                // Adds the page-change listener only after the pager has a height again; the outer
                // listener removes itself, so each load registers one page listener.
                mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(mViewPager.getHeight() > 0) {
                            mViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                }

                                @Override
                                public void onPageSelected(int position) {
                                    // Writes the shared static position that newInstance reads.
                                    CardViewerActivity.mPagerPosition = position;
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {
                                    //Do nothing
                                }
                            });
                        }
                    }
                });

                // Tips are shown only if the adapter has already built at least one page fragment
                // by this point.
                if (mToShowTips && mCardViewerPagerAdapter.mCurrentCardViewerFragment != null)
                    mCardViewerPagerAdapter.mCurrentCardViewerFragment.showTips();
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            // On cancellation the dialog is dismissed the same guarded way; any exception from
            // dismissing is printed and swallowed.
            try {
                if (!(mActivity instanceof MainActivity)) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        if (isFragmentAlive())
                            mProgressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onCancelled();
        }
    }

    private boolean isFragmentAlive() {
        // True only while the activity exists and is not finishing, and the fragment is added, not
        // being removed and not detached; it gates showing and dismissing the dialog.
        return  (mActivity != null)
                && !mActivity.isFinishing()
                && isAdded() && !isRemoving()
                && !isDetached();
    }
}
