/*
 * Keeps one card bitmap in an ImageView drawn through its own matrix, and draws a red outline over
 * the field being edited. resetImageAndCleanHighLine fits the whole bitmap and drops the outline.
 * It runs on initial, on setCenterImage and on each size change, because before layout the view
 * has no size. moveToLocation rebuilds the same matrix around a field rectangle and maps the
 * rectangle through it into view coordinates for onDraw. Both read mBitmap, mSampleSize and the
 * centring flags, so those must be set first.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows one side of a card image and outlines the region of the field being edited. The bitmap is
 * the stored image file read with a sample size, so field rectangles (in file coordinates) are
 * divided by that size before they are drawn.
 */
public class CardFieldImage extends ImageView {
    /**
     * The shown bitmap, stored by the setImageBitmap override so that scaling uses its pixel size,
     * which is the sampled size rather than the file's.
     */
    private Bitmap mBitmap;
    /**
     * The divisor from file coordinates to bitmap coordinates; it is kept at 1 or above.
     */
    private int mSampleSize = 1;
    /**
     * Which side the bitmap shows; moveToLocation ignores rectangles of the other side.
     */
    private boolean mIsFrontImage = true;
    private boolean mCenterHorizontal = false;
    private boolean mCenterVertical = false;
    private final Matrix mMatrix = new Matrix();
    /**
     * The outline in view coordinates, or null when nothing is outlined.
     */
    private RectF mHighLine = null;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CardFieldImage(Context context) {
        super(context);
        init();
    }

    public CardFieldImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The MATRIX scale type is needed for setImageMatrix to take effect; any other type would
        // lay the bitmap out by itself.
        setScaleType(ScaleType.MATRIX);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.RED);
        // A 3 dp line, so the outline has the same physical width on every screen density.
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * Sets the image read from the card file with the given sample size (1, 2, 4, ...).
     */
    public void initial(Activity activity, Bitmap bitmap, int sampleSize) {
        // A size of 0 or less is taken as 1, which keeps the divisions in moveToLocation finite.
        mSampleSize = sampleSize > 0 ? sampleSize : 1;
        setImageBitmap(bitmap);
        resetImageAndCleanHighLine();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public void setFrontImage(boolean isFrontImage) {
        mIsFrontImage = isFrontImage;
    }

    /** Whether the fitted image is centred across the view's width and height. */
    public void setCenterImage(boolean horizontal, boolean vertical) {
        mCenterHorizontal = horizontal;
        mCenterVertical = vertical;
        resetImageAndCleanHighLine();
    }

    /** Shows the whole image fitted in the view, with no field outlined. */
    public void resetImageAndCleanHighLine() {
        mHighLine = null;
        // Before the first layout the view is 0 by 0; onSizeChanged calls back here once it has a
        // size.
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            invalidate();
            return;
        }
        // Fits the whole bitmap. For example, a 1000x600 bitmap in a 1080x600 view gives scale
        // min(1.08, 1.0) = 1.0, and with horizontal centring dx = (1080 - 1000) / 2 = 40.
        float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
        float dx = mCenterHorizontal ? (getWidth() - mBitmap.getWidth() * scale) / 2 : 0;
        float dy = mCenterVertical ? (getHeight() - mBitmap.getHeight() * scale) / 2 : 0;
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
        invalidate();
    }

    /**
     * Outlines the field rectangle (file coordinates) of the given side and moves the image so the
     * rectangle is in view. In portrait the image fills the view's width; otherwise it is fitted.
     * A rectangle of the side not shown is ignored.
     */
    public void moveToLocation(boolean isFrontImage, Rect fieldRect, boolean isPortrait) {
        if (mBitmap == null || fieldRect == null || isFrontImage != mIsFrontImage || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float bw = mBitmap.getWidth();
        float bh = mBitmap.getHeight();
        // Portrait scales to the view's width even if the bitmap then runs past the bottom, so the
        // vertical offset below is what brings the field into view.
        float scale = isPortrait ? getWidth() / bw : Math.min(getWidth() / bw, getHeight() / bh);
        // Field rectangles are in file pixels; for example, sample size 2 turns (400, 200, 800,
        // 300) into (200, 100, 400, 150).
        RectF rect = new RectF(fieldRect.left / (float) mSampleSize, fieldRect.top / (float) mSampleSize,
                fieldRect.right / (float) mSampleSize, fieldRect.bottom / (float) mSampleSize);
        // These offsets would put the rectangle's centre at the view's centre, before clamping.
        float dx = getWidth() / 2f - rect.centerX() * scale;
        float dy = getHeight() / 2f - rect.centerY() * scale;
        // Keep the image over the view where it is larger than the view, centred where smaller.
        dx = clamp(dx, getWidth() - bw * scale, mCenterHorizontal);
        dy = clamp(dy, getHeight() - bh * scale, mCenterVertical);
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
        mHighLine = new RectF();
        // The outline is the rectangle mapped through the final matrix, so it matches the image
        // even after clamping has moved it off centre.
        mMatrix.mapRect(mHighLine, rect);
        invalidate();
    }

    /**
     * spare is the view size minus the scaled image size in one axis. For example, a 600x1000
     * bitmap at scale 1.8 in a 1200-high view gives spare 1200 - 1800 = -600. A field centred at y
     * 800 wants dy = 600 - 1440 = -840, which is limited to -600, so the image bottom meets the
     * view bottom.
     */
    private static float clamp(float offset, float spare, boolean center) {
        if (spare >= 0) {
            return center ? spare / 2 : 0;
        }
        return Math.max(spare, Math.min(0, offset));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so the image is refitted and any outline is dropped on
        // every resize.
        resetImageAndCleanHighLine();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHighLine != null) {
            // Drawn after super.onDraw, so the outline lies over the image.
            canvas.drawRect(mHighLine, mPaint);
        }
    }
}
