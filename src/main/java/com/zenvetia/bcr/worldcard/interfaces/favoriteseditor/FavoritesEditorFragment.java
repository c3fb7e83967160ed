/*
 * Lists the favourite cards in their stored order, one row per card with its name, an up button
 * and a delete button. The row buttons call moveUp or remove. These change the database and then
 * call reload, which replaces mFavorites with a fresh query and notifies the adapter. The adapter
 * reads mFavorites on every call, so the screen always shows the list that reload last loaded. The
 * back button finishes the host activity with RESULT_OK.
 */
package com.zenvetia.bcr.worldcard.interfaces.favoriteseditor;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Edits the favourites: their order (a card moves up one place) and removing a card from them.
 * Every change is stored at once and marked for sync.
 */
public class FavoritesEditorFragment extends Fragment {

    private Activity mActivity;
    /**
     * Shared by the fragment and its adapter. reload replaces the whole list, and moveUp reorders
     * it in place just before the new order is stored.
     */
    private CopyOnWriteArrayList<CardModel> mFavorites = new CopyOnWriteArrayList<>();
    private FavoritesEditorAdapter mAdapter;
    private TextView mTextViewNoData;

    public static synchronized FavoritesEditorFragment newInstance() {
        return new FavoritesEditorFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the Context for the adapter's rows and for finishing the host when the back
        // button is pressed.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favoriteseditor, container, false);
        view.findViewById(R.id.frameLayout_BackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
            }
        });
        mTextViewNoData = view.findViewById(R.id.textView_NoFavorites);
        ListView listView = view.findViewById(R.id.listView_FavoritesEditor);
        mAdapter = new FavoritesEditorAdapter();
        listView.setAdapter(mAdapter);
        // This runs after the adapter and mTextViewNoData are set, because reload uses both.
        reload();
        return view;
    }

    private void reload() {
        mFavorites = DBManager.mCard.queryFavoritesInOrder(mActivity);
        mAdapter.notifyDataSetChanged();
        // The "no favourites" text shows only when the query returns an empty list.
        mTextViewNoData.setVisibility(mFavorites.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Moves the card at position one place up and stores the new order. */
    void moveUp(int position) {
        // Row 0 has no place above it. A position that is out of range, such as a click left over
        // after the list shrank, is ignored.
        if (position <= 0 || position >= mFavorites.size()) {
            return;
        }
        // Worked example: with [A, B, C], moveUp(2) removes C, giving [A, B], and inserts it at 1,
        // giving [A, C, B].
        CardModel card = mFavorites.remove(position);
        mFavorites.add(position - 1, card);
        // The whole reordered list is stored. reload then reads it back, so the rows show the
        // order as the database now holds it.
        DBManager.mCard.updateFavoritesOrder(mFavorites);
        reload();
    }

    /** Takes the card out of the favourites (its category and its favourite row). */
    void remove(int position) {
        if (position < 0 || position >= mFavorites.size()) {
            return;
        }
        // The card is taken on the UI thread before the background work starts, so a later change
        // to mFavorites cannot change which card is removed.
        final CardModel card = mFavorites.get(position);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The card leaves the favourites category and loses its favourite row. Its sync
                // record is then updated with its modified time and the current time in the given
                // format.
                DBManager.mCard.deleteGroupOfCard(card.mID, Global.DEFAULT_UUID.FAVORITES);
                DBManager.mCard.deleteFavoritePref(card.mID);
                DBManager.mSync.updateContact(card.mID, card.mModifiedTime, DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS"));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The fragment may have been detached while the task ran. reload needs its views
                // and activity, so it runs only while the fragment is still added.
                if (isAdded()) {
                    reload();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class FavoritesEditorAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFavorites.size();
        }

        @Override
        public Object getItem(int position) {
            return mFavorites.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not kept with a card across a reorder.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Every row is built fresh and convertView is never reused. Each row's listeners
            // therefore hold the position it was built for.
            LinearLayout row = new LinearLayout(mActivity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(16, 8, 16, 8);
            TextView name = new TextView(mActivity);
            CardModel card = mFavorites.get(position);
            // A card whose display name fails StringUtil.isValid shows the no-name string.
            name.setText(StringUtil.isValid(card.mDisplayName) ? card.mDisplayName : mActivity.getString(R.string.Com_NoName));
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button up = new Button(mActivity);
            up.setText("\u2191");
            // This matches moveUp's guard: the top row's up button is disabled.
            up.setEnabled(position > 0);
            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured position stays correct because every change reloads the list
                    // and rebuilds all rows.
                    moveUp(position);
                }
            });
            row.addView(up);
            Button delete = new Button(mActivity);
            delete.setText(R.string.Data_Delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    remove(position);
                }
            });
            row.addView(delete);
            return row;
        }
    }
}
