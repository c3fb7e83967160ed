/*
 * Shows the cards whose last sync failed and lets the user open one in the card editor.
 * loadCardList shows a blocking spinner and then runs LoadTask on the thread pool. LoadTask splits
 * the stored error records into cards that still exist and a count of those that don't, builds
 * SyncErrorAdapter and its click handler off the main thread, and attaches the adapter in
 * onPostExecute. The back button reports whether the host activity's mIsEdited flag was set, and
 * the sync button starts a new sync through MainActivity's shared service.
 */
package com.zenvetia.bcr.worldcard.interfaces.syncerror;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.activities.SyncErrorActivity;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.services.SyncService;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.SyncErrorContactInfo;

import java.util.ArrayList;

public class SyncErrorFragment extends Fragment {

	private ProgressDialog mProgressDialog = null;
	private Activity mActivity;
    public SyncErrorAdapter mCardAdapter;
    private RecyclerView mRecyclerViewCardList;

    /**
     * Index 0 is always a summary record carrying only the missing-card count, even when that
     * count is 0. Indexes 1 onward are cards that still exist, in database order. The click
     * handler indexes this list directly.
     */
    private ArrayList<SyncErrorContactInfo> mVerifiedInfoList;
	
	public static synchronized SyncErrorFragment newInstance() {
		SyncErrorFragment fragment = new SyncErrorFragment();
        return fragment;
    }
	
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires an Activity as host, and the back button further assumes it is a
        // SyncErrorActivity.
        this.mActivity = (Activity) context;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_syncerror, container, false);
        ((TextView) view.findViewById(R.id.textView_Title)).setText("Sync Error");

        final FrameLayout buttonBack = (FrameLayout) view.findViewById(R.id.frameLayout_BackButton);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK tells the caller that a card was edited from this screen, so it can
                // refresh.
                if(((SyncErrorActivity)mActivity).mIsEdited)
                    mActivity.setResult(Activity.RESULT_OK);
                else
                    mActivity.setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });

        final FrameLayout buttonSync = (FrameLayout) view.findViewById(R.id.frameLayout_SyncButton);
        buttonSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("AppLog", "doSync[14]");
                // Relies on MainActivity.mSyncService being set before this screen is shown. The
                // failed sync that led here marked the service destroyed; clear it as the other
                // sync buttons do.
                SyncService.setDestroy(false);
                MainActivity.mSyncService.doSync(true);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);

        mRecyclerViewCardList = (RecyclerView) view.findViewById(R.id.recyclerView_CardList);
        mRecyclerViewCardList.setLayoutManager(layoutManager);

        loadCardList();

        return view;
    }

    /**
     * Can be called again to reload; each run replaces both mVerifiedInfoList and the adapter.
     */
    public void loadCardList(){
        showProgressDialog();
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ================================ Private ==================================================
    private void showProgressDialog() {
        // Created once and reused by later loads.
        if(mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(mActivity.getResources().getString(R.string.Tip_PleaseWait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Skips showing while the host is finishing or the fragment is detached, since showing a
        // dialog on a dead window would fail.
        if(mProgressDialog != null && isFragmentAlive())
            mProgressDialog.show();
    }

    private void hideProgressDialog() {
        try{
            // The catch covers dismiss failing when the window is already gone during teardown.
            if(mProgressDialog != null && mProgressDialog.isShowing() && isFragmentAlive())
                mProgressDialog.dismiss();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private boolean isFragmentAlive() {
        return (mActivity != null && !mActivity.isFinishing() && isAdded() && !isRemoving() && !isDetached());
    }

    private class LoadTask extends AsyncTask<Integer, Integer, Void> {

        @Override
        protected Void doInBackground(final Integer... paths) {
            // Runs on a pool thread, so the database queries stay off the main thread.
            ArrayList<SyncErrorContactInfo> errorList = DBManager.mSync.querySyncErrorList();
            int notFountCount = 0;
            ArrayList<SyncErrorContactInfo> verifiedList = new ArrayList<>();
            for (SyncErrorContactInfo info : errorList) {
                CardModel card =  DBManager.mCard.querySimpleCard(mActivity, info.mGuid);
                // A card counts as existing only if it is found and has a valid id. Its display
                // name is copied into the error record because the record alone has none to show.
                if (card != null && StringUtil.isValid(card.mID)) {
                    info.mDisplayName = card.mDisplayName;
                    verifiedList.add(info);
                } else {
                    notFountCount++;
                }
            }

            mVerifiedInfoList = new ArrayList<>();
            SyncErrorContactInfo notFounded = new SyncErrorContactInfo();
            notFounded.mNotFoundCardNumber = notFountCount;
            mVerifiedInfoList.add(notFounded);
            mVerifiedInfoList.addAll(verifiedList);

            // Built here on the background thread but only attached in onPostExecute, on the main
            // thread.
            mCardAdapter = new SyncErrorAdapter(mActivity, mVerifiedInfoList);

            // 註冊事件
            mCardAdapter.setOnItemClickListener(new SyncErrorAdapter.OnItemClickListener() {

                @Override
                public void onItemClick(View view, int viewType, int position, int typePosition) {
                    if (mVerifiedInfoList != null && mVerifiedInfoList.size() > 0) {
                        if (viewType != SyncErrorAdapter.TYPE_ENTRY)
                            return;

                        boolean isDeleted = false;

                        // Turns the adapter's per-type index back into a list index. With missing
                        // cards, entry 0 is the count row, which has no card to open, and entry n
                        // maps to list index n. Without them the count row is absent, so entry 0
                        // maps to index 1, which skips the summary record.
                        if ( mVerifiedInfoList.get(0).mNotFoundCardNumber > 0) {
                            if (typePosition == 0)
                                return;
                            position = typePosition;
                        } else {
                            position = typePosition + 1;
                        }

                        String cardID = mVerifiedInfoList.get(position).mGuid;

                        // 查尋卡片是否還存在
                        isDeleted = !DBManager.mCard.queryCardExist(cardID, Global.DEFAULT_UUID.ALL);

                        if (!isDeleted) {
                            Intent intent = new Intent(mActivity, CardEditorActivity.class);
                            intent.putExtra("card_id", cardID);
                            intent.putExtra("reference_show_note", false);
                            intent.putExtra("new_mode", 0);
                            // The result arrives in the host activity's onActivityResult under
                            // request code REQUEST_CODE_EDITOR.
                            mActivity.startActivityForResult(intent, CardEditorActivity.REQUEST_CODE_EDITOR);
                        } else {
                            Toast.makeText(mActivity, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        return;
                    }

                }

                @Override
                public boolean onItemLongClick(View view, int viewType, int position, int typePosition) {
                    return false;
                }
            });


            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            hideProgressDialog();

            // Runs on the main thread after doInBackground has finished, so mCardAdapter is
            // already fully built.
            mRecyclerViewCardList.setAdapter(mCardAdapter);

            super.onPostExecute(result);
        }

    }

}
