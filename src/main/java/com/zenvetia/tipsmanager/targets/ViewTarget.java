/*
 * Finds a view by id, trying the given root first and then the activity. It caches the view's
 * on-screen rectangle and centre. The cache is filled in the constructor and again on each
 * refreshTarget; the getters return new copies, so callers cannot change it.
 */
package com.zenvetia.tipsmanager.targets;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * A view, found by id in an activity (or under a given root view), as a tip's target.
 */
public class ViewTarget implements Target {
    private final int mViewId;
    private final Activity mActivity;
    private final View mRoot;
    private final Rect mRect = new Rect();
    private final Point mPoint = new Point();

    public ViewTarget(int viewId, Activity activity) {
        this(viewId, activity, null);
    }

    /**
     * viewId is unboxed into an int, so it must not be null.
     */
    public ViewTarget(Integer viewId, Activity activity, View root) {
        mViewId = viewId;
        mActivity = activity;
        mRoot = root;
        refreshTarget();
    }

    /**
     * If the root is null or lacks the id, the activity's whole hierarchy is searched instead.
     */
    private View view() {
        if (mRoot != null) {
            View view = mRoot.findViewById(mViewId);
            if (view != null) {
                return view;
            }
        }
        return mActivity == null ? null : mActivity.findViewById(mViewId);
    }

    @Override
    public void refreshTarget() {
        View view = view();
        if (view == null) {
            // When no view is found, the rect is empty and the point is (0,0), so width and height
            // read 0.
            mRect.setEmpty();
            mPoint.set(0, 0);
            return;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Example: a 50 by 40 view at (100,200) gives rect (100,200,150,240) and centre (125,220).
        mRect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        mPoint.set(mRect.centerX(), mRect.centerY());
    }

    @Override
    public Point getPoint() {
        return new Point(mPoint);
    }

    @Override
    public Rect getRect() {
        return new Rect(mRect);
    }

    @Override
    public int getWidth() {
        return mRect.width();
    }

    @Override
    public int getHeight() {
        return mRect.height();
    }
}
