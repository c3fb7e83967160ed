/*
 * Shows MainActivity's shared favourites adapter and switches a no-data text on or off according
 * to whether MainActivity.mFavoritesList is empty. The check is repeated whenever the adapter
 * reports onChanged. The observer is registered once the activity is created and removed with the
 * view, so a destroyed view gets no callbacks.
 */
package com.zenvetia.bcr.worldcard.interfaces.favorites;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.FavoritesEditorActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.team.R;

/**
 * The favourites page of the home screen: MainActivity's favourites adapter, and the way to the
 * favourites editor.
 */
public class FavoritesFragment extends Fragment {
    public static final int REQUEST_CODE_FAVORITES_EDITOR = 9005;

    /** The inflater of the latest page; FavoritesAdapter builds its popup with it. */
    public static LayoutInflater mLayoutInflater;

    private Activity mActivity;
    private RecyclerView mRecyclerView;
    private TextView mTextViewNoData;
    /**
     * Only onChanged is overridden, so only notifyDataSetChanged refreshes the no-data text;
     * item-range notifications do not.
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            refreshNoData();
        }
    };

    public static synchronized FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Overwritten by every new view, so it always holds the inflater of the most recent page.
        mLayoutInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        mTextViewNoData = view.findViewById(R.id.textView_NoFavorites);
        mRecyclerView = view.findViewById(R.id.recyclerView_FavoritesList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        view.findViewById(R.id.textView_EditFavorites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the host activity, so the result is delivered to the activity's
                // onActivityResult with this request code.
                mActivity.startActivityForResult(new Intent(mActivity, FavoritesEditorActivity.class), REQUEST_CODE_FAVORITES_EDITOR);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If the adapter does not exist yet, the list stays empty and no observer is registered;
        // refreshNoData still reads mFavoritesList, which must therefore not be null.
        if (MainActivity.mFavoritesAdapter != null) {
            mRecyclerView.setAdapter(MainActivity.mFavoritesAdapter);
            MainActivity.mFavoritesAdapter.registerAdapterDataObserver(mObserver);
        }
        refreshNoData();
    }

    @Override
    public void onDestroyView() {
        // Unregisters from the adapter the list holds, which is the one the observer was
        // registered with, before the view goes away.
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().unregisterAdapterDataObserver(mObserver);
        }
        super.onDestroyView();
    }

    private void refreshNoData() {
        // Guards against calls made before the view is created.
        if (mTextViewNoData != null) {
            mTextViewNoData.setVisibility(MainActivity.mFavoritesList.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
