/*
 * Subclasses ViewPager without adding behaviour: the two constructors only pass their arguments to
 * ViewPager, so the pager can be created from code or from an XML layout.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardviewerpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The card viewer's pager: one page per card of the list the viewer was opened with.
 */
public class CustomViewPager extends ViewPager {
    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
