/*
 * Wraps LinearLayoutManager's child layout in a try block; the single-argument constructor keeps
 * the default vertical orientation.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical LinearLayoutManager for a list whose adapter is refilled while it lays out: an
 * inconsistency found during layout is logged instead of ending the app.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // An IndexOutOfBoundsException from the super call ends this layout pass and is only
            // logged under the tag "ZenveTia"; other exceptions still propagate.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("ZenveTia", "WrapContentLinearLayoutManager: " + e);
        }
    }
}
