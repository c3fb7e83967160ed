/*
 * A vertical layout with a hidden column of item rows above a menu button. Clicking the menu
 * button calls toggle, which switches between open and close. These set mIsOpened and show or hide
 * the column. Rows are added with addMenuButton and stack in the order they were added.
 */
package com.zenvetia.bcr.worldcard.interfaces.main.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A menu button that opens a column of labelled FloatingActionButtons above it.
 */
public class FloatingActionMenu extends LinearLayout {
    private final FloatingActionButton mMenuButton;
    private final LinearLayout mItems;
    /**
     * Starts false, matching the column, which starts hidden.
     */
    private boolean mIsOpened = false;

    public FloatingActionMenu(Context context) {
        this(context, null);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        mItems = new LinearLayout(context);
        mItems.setOrientation(VERTICAL);
        mItems.setGravity(Gravity.END);
        mItems.setVisibility(GONE);
        // The column is added before the menu button, so in the vertical layout it sits above it.
        addView(mItems, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mMenuButton = new FloatingActionButton(context);
        mMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(true);
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END;
        addView(mMenuButton, params);
    }

    /** Adds a button, with its label to the left of it. */
    public void addMenuButton(FloatingActionButton button) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        // A button with no label gets a row holding the button alone.
        if (button.getLabelText() != null) {
            TextView label = new TextView(getContext());
            label.setText(button.getLabelText());
            // Opaque backing: the open menu lies over the card list, whose rows would show through.
            int gap = (int) (8 * getResources().getDisplayMetrics().density);
            label.setPadding(gap, gap / 2, gap, gap / 2);
            label.setBackgroundColor(0xFF424242);
            label.setTextColor(0xFFFFFFFF);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(gap);
            row.addView(label, params);
        }
        row.addView(button);
        // Each new row goes below the earlier ones, just above the menu button.
        mItems.addView(row);
    }

    public void setMenuButtonResID(int resID) {
        mMenuButton.setImageResource(resID);
    }

    public boolean isOpened() {
        return mIsOpened;
    }

    public void open(boolean animate) {
        // Opening an open menu, or closing a closed one, only sets the same state again.
        mIsOpened = true;
        mItems.setVisibility(VISIBLE);
    }

    public void close(boolean animate) {
        mIsOpened = false;
        mItems.setVisibility(GONE);
    }

    public void toggle(boolean animate) {
        if (mIsOpened) {
            close(animate);
        } else {
            open(animate);
        }
    }
}
