/*
 * Lists cards in the unverified category and lets the user edit one with a tap or enter a
 * selection screen with a long press. The card list and adapter are public static fields, so they
 * outlive a single instance and can be reached from other classes. onCreate creates the adapter,
 * commits the list fragment and then starts LoadCardListTask, which queries the cards off the main
 * thread and hands them to the adapter. Results from the editor or selection screen re-query the
 * list, and Back closes with RESULT_OK.
 */
package com.zenvetia.bcr.worldcard.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.bcr.worldcard.interfaces.unverifiedcontacts.UnverifiedContactsAdapter;
import com.zenvetia.bcr.worldcard.interfaces.unverifiedcontacts.UnverifiedContactsFragment;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.concurrent.CopyOnWriteArrayList;

public class UnverifiedContactsActivity extends FragmentActivity {

    public static final int REQUEST_CODE_UNVERIFIED_CONTACTS = 9008;
    /**
     * Each query replaces this reference rather than filling it, and the list may be null if the
     * query returns none.
     */
    public static CopyOnWriteArrayList<CardModel> mUnverifiedContactsList = new CopyOnWriteArrayList<>();
    /**
     * Rebuilt on every onCreate, which replaces any adapter left over from an earlier instance.
     */
    public static UnverifiedContactsAdapter mCardAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unverifiedcontacts);

        // The adapter has to exist before the load task runs, because onPostExecute pushes the
        // list straight into it.
        mCardAdapter = new UnverifiedContactsAdapter(this);
        mCardAdapter.setOnItemClickListener(new UnverifiedContactsAdapter.OnItemClickListener() {
            // arrayPosition indexes mUnverifiedContactsList, so the list must still match what the
            // adapter shows. leftRight values other than 0 do nothing on a plain click.
            public void onItemClick(View view, int leftRight, int clickPosition, int arrayPosition) {
                if (leftRight == 0) // Left Click
                {
                    Intent intnet = new Intent(UnverifiedContactsActivity.this, CardEditorActivity.class);
                    intnet.putExtra("card_id", mUnverifiedContactsList.get(arrayPosition).mID);
                    intnet.putExtra("new_mode", 1);
                    intnet.putExtra("reference_show_note", false);
                    // REQUEST_CODE_EDITOR is one of the two request codes that onActivityResult reloads on.
                    startActivityForResult(intnet, CardEditorActivity.REQUEST_CODE_EDITOR);
                }
            }

            public boolean onItemLongClick(View view, int leftRight, int clickPosition, int arrayPosition) {
                // SelectingActivity gets a shallow copy, so changes to its list leave this one
                // intact. REQUEST_CODE_SELECTING is the other reload code.
                SelectingActivity.mSelectingCardList = (CopyOnWriteArrayList<CardModel>) mUnverifiedContactsList.clone();
                Intent intent = new Intent(UnverifiedContactsActivity.this, SelectingActivity.class);
                // Only the pressed position travels in the intent. The card list reaches
                // SelectingActivity through the static field set above.
                intent.putExtra("click_position", clickPosition);
                startActivityForResult(intent, SelectingActivity.REQUEST_CODE_SELECTING);
                return true;
            }
        });

        // Display card list.
        final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.frameLayout_UnverifiedContactsFragment, UnverifiedContactsFragment.newInstance());
        trans.commit();
        // THREAD_POOL_EXECUTOR runs the query in parallel instead of queuing it behind other tasks
        // on AsyncTask's default serial executor.
        new LoadCardListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always reports RESULT_OK, whether or not anything was edited.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK, null);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful edit (REQUEST_CODE_EDITOR) or selection (REQUEST_CODE_SELECTING), the list is queried again on the
        // main thread. If no unverified cards remain, the screen closes with RESULT_OK instead of
        // showing an empty list.
        if (resultCode == FragmentActivity.RESULT_OK && (requestCode == CardEditorActivity.REQUEST_CODE_EDITOR || requestCode == SelectingActivity.REQUEST_CODE_SELECTING)) {
            mUnverifiedContactsList = Card.querySimpleCardList(this, Global.DEFAULT_UUID.UNVERIFIED, true);
            if(mUnverifiedContactsList!=null && mUnverifiedContactsList.size() > 0)
            {
                mCardAdapter.putItems(mUnverifiedContactsList);
                mCardAdapter.notifyDataSetChanged();
            }
            else
            {
                setResult(RESULT_OK, null);
                finish();
            }
        }
        // super still runs after a possible finish(), so fragments receive results for the
        // requests they started.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This is a non-static inner task, so it holds the activity until it completes. onPreExecute
     * and onPostExecute run on the main thread, and doInBackground runs on a worker thread.
     */
    public class LoadCardListTask extends AsyncTask<Void, Integer, Void> {

        private ProgressDialog mProgressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(UnverifiedContactsActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.Tip_PleaseWait));
            // Not cancelable, so the user cannot interact with the screen before the first list
            // arrives.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... param) {
            // The write to the static field happens on the worker thread. AsyncTask makes it
            // visible to onPostExecute on the main thread.
            mUnverifiedContactsList = Card.querySimpleCardList(UnverifiedContactsActivity.this,
                    Global.DEFAULT_UUID.UNVERIFIED, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The dialog is dismissed only while it is showing and the activity is not
                // finishing. Any exception from dismiss is logged and swallowed, so the adapter
                // update below still runs.
                if (mProgressDialog != null && mProgressDialog.isShowing()
                        && !UnverifiedContactsActivity.this.isFinishing()) {
                    mProgressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This runs even if the activity is finishing, because only the dismissal is guarded.
            mCardAdapter.putItems(mUnverifiedContactsList);
            mCardAdapter.notifyDataSetChanged();

            super.onPostExecute(result);
        }
    }
}
