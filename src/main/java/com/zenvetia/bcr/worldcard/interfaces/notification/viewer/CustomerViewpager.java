/*
 * ViewPager whose swiping can be switched off: when mPagingEnabled is false, both touch methods
 * return false without calling the ViewPager code, so swipes neither start nor move a page change.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** ViewPager whose swiping between notifications can be switched off while a page loads. */
public class CustomerViewpager extends ViewPager {

	/**
	 * Starts enabled; the flag gates only touch handling, not pages set from code.
	 */
	private boolean mPagingEnabled = true;

	public CustomerViewpager(Context context) {
		super(context);
	}

	public CustomerViewpager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mPagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return mPagingEnabled && super.onInterceptTouchEvent(event);
	}
}
