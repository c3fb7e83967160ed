/*
 * Lets the user reorder rows by long-pressing one and dragging it onto another. ACTION_DOWN
 * records the touched position in mDragFrom and posts mStartDragRunnable after the long-press
 * timeout. If that runnable runs, it marks the drag active and fades the row. From then on, moves
 * slide the row vertically, and lifting the finger reports (from, to) to the DropListener.
 * mDragFrom, mDragView and mIsDragging are shared by the touch handler, the runnable and endDrag,
 * which resets all three on both lift and cancel. The adapter handed to setAdapter is wrapped so
 * every row sits inside a DragSortItemView.
 */
package com.zenvetia.bcr.worldcard.interfaces.normals.dragsort;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows can be reordered by dragging: a long press picks a row up, moving carries it,
 * and lifting the finger over another row drops it there, which is reported to the DropListener
 * as (from, to) positions. The list itself does not reorder the data; the listener does.
 */
public class DragSortListView extends ListView {

    /**
     * from is the adapter position that was picked up and to is the position under the finger on
     * lift; the list never calls this when they are equal or when to is INVALID_POSITION.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;

    /**
     * Adapter position under the first touch; INVALID_POSITION when the touch missed every row and
     * again after endDrag.
     */
    private int mDragFrom = INVALID_POSITION;
    /**
     * The visible child being carried; it is only non-null while a drag is active.
     */
    private View mDragView;
    private boolean mIsDragging = false;
    private float mDownX;
    private float mDownY;
    /**
     * The platform's slop distance in pixels, scaled for the screen density; movement beyond it
     * before the long press ends cancels the pending drag.
     */
    private final int mTouchSlop;

    /**
     * Runs one long-press timeout after ACTION_DOWN, unless a lift, a cancel or a move past the
     * slop removed it first.
     */
    private final Runnable mStartDragRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDragFrom == INVALID_POSITION)
                return;
            // Child indexes count only visible rows, so the adapter position is offset by the
            // first visible one: position 7 with row 5 first on screen is child 2. If the row has
            // scrolled off, the result is null and no drag starts.
            mDragView = getChildAt(mDragFrom - getFirstVisiblePosition());
            if (mDragView != null) {
                mIsDragging = true;
                mDragView.setAlpha(0.6f);
            }
        }
    };

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter is passed through unwrapped, so clearing the list still works.
        super.setAdapter(adapter == null ? null : new ItemWrapperAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // During a drag every event is kept by the list, so row children cannot take the moves or
        // the lift.
        if (mIsDragging)
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // pointToPosition gives INVALID_POSITION for a touch below the last row or between
                // rows, and then nothing is scheduled.
                mDragFrom = pointToPosition((int) mDownX, (int) mDownY);
                if (mDragFrom != INVALID_POSITION)
                    postDelayed(mStartDragRunnable, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsDragging) {
                    // The offset is measured from the down point, so the row follows the finger
                    // vertically; x is ignored.
                    mDragView.setTranslationY(ev.getY() - mDownY);
                    // Consuming the move keeps the ListView from scrolling under the dragged row.
                    return true;
                }
                // Moving before the long press ends is a scroll, not a drag.
                if (Math.abs(ev.getY() - mDownY) > mTouchSlop || Math.abs(ev.getX() - mDownX) > mTouchSlop)
                    removeCallbacks(mStartDragRunnable);
                break;
            case MotionEvent.ACTION_UP:
                // A lift before the timeout is an ordinary tap, so the pending drag start is
                // dropped.
                removeCallbacks(mStartDragRunnable);
                if (mIsDragging) {
                    // Read before endDrag, which resets mDragFrom to INVALID_POSITION.
                    int from = mDragFrom;
                    // The drag is ended before looking up the target so the carried row is back in
                    // its own place and its translation no longer puts it under the finger when
                    // the target row is searched.
                    endDrag();
                    int to = dropPosition(ev.getY());
                    if (mDropListener != null && to != INVALID_POSITION && to != from)
                        mDropListener.drop(from, to);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mStartDragRunnable);
                if (mIsDragging) {
                    endDrag();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * The row under y; above the first row is the first visible one, below the last row the last.
     */
    private int dropPosition(float y) {
        // The lift's x is not passed in, so the down x is used; rows span the list's width.
        int position = pointToPosition((int) mDownX, (int) y);
        // For a lift outside every row: above the first visible child it clamps to the first
        // visible position, otherwise to the last visible one. In an empty list the result stays
        // INVALID_POSITION.
        if (position == INVALID_POSITION && getChildCount() > 0) {
            if (y < getChildAt(0).getTop())
                position = getFirstVisiblePosition();
            else
                position = getLastVisiblePosition();
        }
        return position;
    }

    private void endDrag() {
        if (mDragView != null) {
            mDragView.setTranslationY(0);
            mDragView.setAlpha(1.0f);
        }
        mDragView = null;
        mIsDragging = false;
        mDragFrom = INVALID_POSITION;
    }

    /**
     * Hands each row of the given adapter out inside a DragSortItemView.
     */
    private static class ItemWrapperAdapter extends BaseAdapter {
        private final ListAdapter mAdapter;

        ItemWrapperAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            // Forwards the inner adapter's change and invalidation signals, so the ListView
            // refreshes when the caller's adapter changes.
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DragSortItemView itemView;
            View child = null;
            // A recycled wrapper hands its current child back to the inner adapter as the view to
            // reuse.
            if (convertView instanceof DragSortItemView) {
                itemView = (DragSortItemView) convertView;
                if (itemView.getChildCount() > 0)
                    child = itemView.getChildAt(0);
            } else {
                itemView = new DragSortItemView(parent.getContext());
            }
            View rowView = mAdapter.getView(position, child, itemView);
            // Children are swapped only when the inner adapter returned a different view; a reused
            // child stays in place.
            if (rowView != child) {
                itemView.removeAllViews();
                itemView.addView(rowView);
            }
            return itemView;
        }
    }
}
