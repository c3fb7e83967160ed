package com.zenvetia.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The card outline over the preview, showing which side of the card to take next.
 */
public class SideRectangle extends ImageView {

    public SideRectangle(Context context) {
        super(context);
    }

    public SideRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawable(int resId) {
        setImageResource(resId);
    }
}
