/*
 * Plain FrameLayout subclass whose own type lets DragSortListView's adapter tell its containers
 * apart when rows are recycled.
 */
package com.zenvetia.bcr.worldcard.interfaces.normals.dragsort;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The row container DragSortListView puts around each view its adapter gives, so the row view is
 * always this container's first child.
 */
public class DragSortItemView extends FrameLayout {

    public DragSortItemView(Context context) {
        super(context);
    }
}
