/*
 * Builds one tab view per adapter page into an internal horizontal TabStrip that fills the scroll
 * view, every tab given equal weight. setViewPager wires both directions: tab clicks call
 * setCurrentItem, and a page-change listener moves the strip's selection. The strip draws its
 * dividers and the selection bar itself in onDraw. setCustomTabView must be called before
 * setViewPager, since tabs are built only then. Titles are read once, so later title changes are
 * not shown.
 */
package com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of a ViewPager, titled with the adapter's page titles. Tapping a tab
 * shows its page; the selected tab is underlined and tabs are separated by divider lines.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the scroll view's width, which lets the weighted
        // tabs share all of it.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Each tab is inflated from layoutResId and its title put into the TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        // At least one colour must be passed; only the first is used.
        mTabStrip.mIndicatorPaint.setColor(colors[0]);
        mTabStrip.invalidate();
    }

    public void setDividerColors(int... colors) {
        mTabStrip.mDividerPaint.setColor(colors[0]);
        mTabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    mTabStrip.setSelected(position);
                }
            });
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null)
            return;
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            // A layout id of 0 means no custom tab layout; a bare TextView then serves as both the
            // tab and its title.
            if (mTabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                titleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            } else {
                titleView = new TextView(getContext());
                tabView = titleView;
            }
            // A custom layout without the title id still works as a clickable tab, just without
            // text.
            if (titleView != null)
                titleView.setText(adapter.getPageTitle(i));

            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 splits the width equally. Example: two tabs on a 720 px
            // strip get 360 px each.
            mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Syncs the first selection with the pager's current page, because onPageSelected reports
        // only later changes.
        mTabStrip.setSelected(mViewPager.getCurrentItem());
    }

    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final Paint mDividerPaint = new Paint();
        private final int mIndicatorThickness;
        private int mSelectedPosition;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; without this call neither the dividers nor
            // the selection bar would be drawn.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            // 3 dp in pixels. Example: density 2.0 gives 6 px.
            mIndicatorThickness = (int) (3 * context.getResources().getDisplayMetrics().density);
            mDividerPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        }

        void setSelected(int position) {
            mSelectedPosition = position;
            // Sets each child's selected state, so tab views can react to it, for example through
            // state lists.
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).setSelected(i == position);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int height = getHeight();
            // The loop stops one short so no divider follows the last tab. Each line spans the
            // middle half of the height: a 48 px strip draws from 12 to 36.
            for (int i = 0; i < getChildCount() - 1; i++) {
                View child = getChildAt(i);
                canvas.drawLine(child.getRight(), height / 4f, child.getRight(), height * 3 / 4f, mDividerPaint);
            }
            // getChildAt returns null for an index out of range, so nothing is drawn before tabs
            // exist.
            View selected = getChildAt(mSelectedPosition);
            if (selected != null)
                canvas.drawRect(selected.getLeft(), height - mIndicatorThickness, selected.getRight(), height, mIndicatorPaint);
        }
    }
}
