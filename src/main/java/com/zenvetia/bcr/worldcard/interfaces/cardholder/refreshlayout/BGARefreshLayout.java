/*
 * Tracks one vertical drag and turns it into states. onInterceptTouchEvent takes over a downward
 * drag only when the content is at its top, and onTouchEvent measures half the drag distance
 * against the header's height to choose PULL_DOWN or RELEASE_REFRESH. On release, the drag either
 * starts a refresh or falls back to IDLE. The view holder supplies the header and hears of every
 * state change, while the delegate hears only that a refresh began. While mCurrentRefreshStatus is
 * REFRESHING, touches get the default handling until endRefreshing sets it back to IDLE.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder.refreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Pull-to-refresh container: its header (from the view holder) sits above the content and opens
 * when the content, scrolled to its top, is pulled down past the header's height.
 */
public class BGARefreshLayout extends LinearLayout {

    public enum RefreshStatus {
        IDLE, PULL_DOWN, RELEASE_REFRESH, REFRESHING, ERROR
    }

    public interface BGARefreshLayoutDelegate {
        void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout);
    }

    private BGARefreshViewHolder mRefreshViewHolder;
    private BGARefreshLayoutDelegate mDelegate;
    private View mHeaderView;
    private RefreshStatus mCurrentRefreshStatus = RefreshStatus.IDLE;
    /**
     * The Y of the current gesture's down event, or -1 when no gesture is being tracked.
     */
    private float mDownY = -1;
    /**
     * The minimum downward travel, in pixels, before a drag is taken from the content.
     */
    private final int mTouchSlop;

    public BGARefreshLayout(Context context) {
        this(context, null);
    }

    public BGARefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDelegate(BGARefreshLayoutDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * The holder must not be null. It is given this layout before its header is requested, and a
     * replaced holder's header is removed first, so only one header is ever a child. A null header
     * leaves pulling off, because both touch methods then fall back to the default handling.
     */
    public void setRefreshViewHolder(BGARefreshViewHolder refreshViewHolder) {
        if (mHeaderView != null) {
            removeView(mHeaderView);
        }
        mRefreshViewHolder = refreshViewHolder;
        mRefreshViewHolder.setRefreshLayout(this);
        mHeaderView = mRefreshViewHolder.getRefreshHeaderView();
        if (mHeaderView != null) {
            // Index 0 puts the header above the content in this vertical layout; it stays hidden
            // until a pull or a state shows it.
            addView(mHeaderView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            mHeaderView.setVisibility(GONE);
        }
    }

    /** Opens the header and tells the holder and the delegate that a refresh began. */
    public void beginRefreshing() {
        // Repeat calls are ignored, so the delegate hears of a refresh only once until
        // endRefreshing.
        if (mCurrentRefreshStatus == RefreshStatus.REFRESHING) {
            return;
        }
        setRefreshStatus(RefreshStatus.REFRESHING);
        if (mDelegate != null) {
            mDelegate.onBGARefreshLayoutBeginRefreshing(this);
        }
    }

    /** Closes the header. */
    public void endRefreshing() {
        // The holder gets changeToIdle from setRefreshStatus before it gets onEndRefreshing.
        setRefreshStatus(RefreshStatus.IDLE);
        if (mRefreshViewHolder != null) {
            mRefreshViewHolder.onEndRefreshing();
        }
    }

    /** Shows a state without a pull: REFRESHING and ERROR keep the header open. */
    public void setRefreshStatus(RefreshStatus status) {
        mCurrentRefreshStatus = status;
        if (mHeaderView != null) {
            // Only IDLE hides the header. ERROR shows it but has no case in the switch below, so
            // the holder is sent nothing.
            mHeaderView.setVisibility(status == RefreshStatus.IDLE ? GONE : VISIBLE);
            mHeaderView.setPadding(0, 0, 0, 0);
        }
        if (mRefreshViewHolder == null) {
            return;
        }
        switch (status) {
            case IDLE:
                mRefreshViewHolder.changeToIdle();
                break;
            case PULL_DOWN:
                mRefreshViewHolder.changeToPullDown();
                break;
            case RELEASE_REFRESH:
                mRefreshViewHolder.changeToReleaseRefresh();
                break;
            case REFRESHING:
                mRefreshViewHolder.changeToRefreshing();
                break;
            default:
                break;
        }
    }

    /**
     * The first child that is not the header, or null when the header is the only child.
     */
    private View contentView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mHeaderView) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private boolean isContentAtTop() {
        View content = contentView();
        // canScrollVertically(-1) is false when the content cannot scroll further up, that is,
        // when it sits at its top; with no content, a pull is always allowed.
        return content == null || !content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mHeaderView == null || mCurrentRefreshStatus == RefreshStatus.REFRESHING) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Takes the gesture only for a downward move past the touch slop while the content
                // is at its top; a down of -1 means no start was seen. Upward drags and scrolls
                // inside the content pass through.
                if (mDownY >= 0 && ev.getY() - mDownY > mTouchSlop && isContentAtTop()) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mHeaderView == null || mCurrentRefreshStatus == RefreshStatus.REFRESHING) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                // Claims the gesture, so the following moves come here.
                return true;
            case MotionEvent.ACTION_MOVE: {
                // A drag taken over without a down seen here starts measuring from this move.
                if (mDownY < 0) {
                    mDownY = event.getY();
                }
                // Half the finger travel, which damps the pull; for example, 200 px of travel
                // gives 100.
                int distance = (int) ((event.getY() - mDownY) / 2);
                if (distance <= 0) {
                    return super.onTouchEvent(event);
                }
                mHeaderView.setVisibility(VISIBLE);
                // The header is 0 high until it has been laid out visible, so a minimum of 1
                // avoids dividing by zero. For example, distance 100 on a 120 px header gives
                // scale 0.83 (PULL_DOWN), and 240 px of travel gives 120, scale 1
                // (RELEASE_REFRESH).
                int headerHeight = Math.max(1, mHeaderView.getHeight());
                float scale = Math.min(1f, distance / (float) headerHeight);
                mRefreshViewHolder.handleScale(scale, distance);
                RefreshStatus status = scale >= 1f ? RefreshStatus.RELEASE_REFRESH : RefreshStatus.PULL_DOWN;
                // The holder hears of a state only when the drag crosses the threshold, not on
                // every move.
                if (status != mCurrentRefreshStatus) {
                    mCurrentRefreshStatus = status;
                    if (status == RefreshStatus.PULL_DOWN) {
                        mRefreshViewHolder.changeToPullDown();
                    } else {
                        mRefreshViewHolder.changeToReleaseRefresh();
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDownY = -1;
                // Cancel counts as a release, so a cancelled drag past the threshold still starts
                // a refresh; a short pull goes back to IDLE and hides the header.
                if (mCurrentRefreshStatus == RefreshStatus.RELEASE_REFRESH) {
                    beginRefreshing();
                } else if (mCurrentRefreshStatus == RefreshStatus.PULL_DOWN) {
                    setRefreshStatus(RefreshStatus.IDLE);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
