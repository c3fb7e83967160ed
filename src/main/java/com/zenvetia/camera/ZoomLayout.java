package com.zenvetia.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the previewed picture and draws it zoomed and moved by the matrices its owner sets from
 * touches: mZoomMatrix (scale around a point) then mOffsetMatrix (pan).
 */
public class ZoomLayout extends FrameLayout {
    public Matrix mZoomMatrix = new Matrix();
    public Matrix mOffsetMatrix = new Matrix();
    public Matrix mDisplayMatrix = new Matrix();
    public float mScale = 1.0f;
    public float mBaseScale = 1.0f;
    public float mBaseScaleX = 1.0f;
    public float mBaseScaleY = 1.0f;
    public boolean mIsScale = false;

    public ZoomLayout(Context context) {
        super(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The matrix the content is drawn with: zoom, then offset.
     */
    public Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mZoomMatrix);
        mDisplayMatrix.postConcat(mOffsetMatrix);
        return mDisplayMatrix;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.concat(getImageViewMatrix());
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
