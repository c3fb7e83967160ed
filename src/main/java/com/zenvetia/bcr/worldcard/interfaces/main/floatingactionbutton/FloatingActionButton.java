/*
 * Paints itself as a filled circle and always measures as a fixed square, 56 dp normally or 40 dp
 * in the mini size. The label is only stored here; FloatingActionMenu reads it once, when the
 * button is added.
 */
package com.zenvetia.bcr.worldcard.interfaces.main.floatingactionbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A round action button in a normal or a mini size, with a label a FloatingActionMenu shows
 * beside it.
 */
public class FloatingActionButton extends ImageButton {
    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;

    private int mButtonSize = SIZE_NORMAL;
    private int mColorNormal = 0xFF2196F3;
    private String mLabelText;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The circle is set in the constructor, so a button has its background before any call to
        // setColorNormal.
        updateBackground();
    }

    public void setButtonSize(int size) {
        mButtonSize = size;
        // The size takes effect only in onMeasure, so a new layout pass is requested.
        requestLayout();
    }

    public void setColorNormal(int color) {
        mColorNormal = color;
        updateBackground();
    }

    public void setLabelText(String text) {
        // Setting a label after the button has been added to a menu does not change the label
        // already shown there.
        mLabelText = text;
    }

    public String getLabelText() {
        return mLabelText;
    }

    private void updateBackground() {
        // A new drawable is built for each colour change.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(mColorNormal);
        setBackground(circle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Worked example: at density 2.0 the normal size is 56 × 2 = 112 px and the mini size is
        // 80 px. Fractions are truncated.
        int size = (int) ((mButtonSize == SIZE_MINI ? 40 : 56) * density);
        setMeasuredDimension(size, size);
    }
}
