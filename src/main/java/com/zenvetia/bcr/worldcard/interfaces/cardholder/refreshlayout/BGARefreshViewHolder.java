/*
 * Abstract header for BGARefreshLayout. The layout calls setRefreshLayout, then
 * getRefreshHeaderView once, then handleScale on every downward move and one changeTo method per
 * state change. endRefreshing calls changeToIdle before onEndRefreshing.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder.refreshlayout;

import android.content.Context;
import android.os.Handler;
import android.view.View;

/**
 * The header a BGARefreshLayout shows above its content: a subclass makes the view and follows
 * the layout's states (idle, pulling down, release to refresh, refreshing, ended).
 */
public abstract class BGARefreshViewHolder {
    protected Context mContext;
    protected Handler mHandler;
    protected View mRefreshHeaderView;
    protected BGARefreshLayout mRefreshLayout;
    /** A colour or drawable resource for the header's background; -1 keeps it transparent. */
    protected int mRefreshViewBackgroundColorRes = -1;
    protected int mRefreshViewBackgroundDrawableRes = -1;

    public BGARefreshViewHolder(Context context) {
        mContext = context;
    }

    public void setRefreshViewBackgroundColorRes(int colorRes) {
        mRefreshViewBackgroundColorRes = colorRes;
    }

    public void setRefreshViewBackgroundDrawableRes(int drawableRes) {
        mRefreshViewBackgroundDrawableRes = drawableRes;
    }

    /**
     * Package-private; only BGARefreshLayout.setRefreshViewHolder sets it, before it asks for the
     * header view.
     */
    void setRefreshLayout(BGARefreshLayout refreshLayout) {
        mRefreshLayout = refreshLayout;
    }

    /**
     * May return null, in which case the layout adds no header and ignores pulls.
     */
    public abstract View getRefreshHeaderView();

    /** scale runs from 0 (nothing pulled) to 1 (pulled far enough to refresh). */
    public abstract void handleScale(float scale, int moveYDistance);

    public abstract void changeToIdle();

    public abstract void changeToPullDown();

    public abstract void changeToReleaseRefresh();

    public abstract void changeToRefreshing();

    /**
     * Called after changeToIdle when the layout's endRefreshing runs.
     */
    public abstract void onEndRefreshing();
}
