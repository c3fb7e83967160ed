/*
 * A view that erases the regions around up to two targets from the canvas and, in circle mode,
 * draws a tinted ring bitmap centred on each one. Callers set the target, the optional second
 * target, the shape, the corner size and the tint through setters, and the next draw uses them.
 * Each onDraw first runs an optional callback. It then re-reads the screen height and bar heights
 * to get a vertical offset, which it subtracts from the targets' y coordinates to map them into
 * this view. Both targets share one shape setting, one paint and one scratch bitmap.
 */
package com.zenvetia.tipsmanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.zenvetia.tipsmanager.R;
import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.Target;
import com.zenvetia.tipsmanager.utils.Utility;

public class BackgroundView extends View {
    private int mWidth;
    private int mHeight;
    private Context mContext;
    private Target target = null;
    private Target secondTarget = null;
    private FocusRegionType drawType = FocusRegionType.CIRCLE;
    private int roundSize = 14;
    private RectF rectF = new RectF();
    /**
     * Shared by every cut-out shape; its CLEAR transfer mode makes each shape drawn with it erase
     * pixels to transparent instead of painting a colour.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Xfermode paintMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private float radius;
    private int showcaseColor = Color.parseColor("#33B5E5");
    /**
     * Multiplies the bleached ring bitmap by showcaseColor, so one image can be tinted any colour.
     */
    private Paint showcasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int showcaseLeft;
    private int showcaseTop;
    float scale_rate;
    float targetWidth;
    float targetHeight;
    int sourceWidth;
    int sourceHeight;
    /**
     * The most recent scaled ring bitmap; it is rebuilt on every circle draw because the radius
     * can change between frames.
     */
    private Bitmap b;
    private BitmapDrawable bd;
    Rect tempRect;
    int mViewHeight;
    int mScreenHeight;
    int mNavigationBarHeight;
    int mStatusBarHeight;
    /**
     * Subtracted from each target's y coordinate so that target positions line up with this view's
     * own top edge.
     */
    int mOffset;
    int two_radius;
    Display display;
    Point p;
    BeforeOnDrawInterface beforeOnDrawHandler;

    /**
     * Casts the context to Activity to read bar heights, so the view must be created with an
     * Activity context or a ClassCastException follows.
     */
    public BackgroundView(Context context) {
        super(context);
        mContext = context;
        bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.cling_bleached);
        showcasePaint.setColorFilter(new PorterDuffColorFilter(showcaseColor, PorterDuff.Mode.MULTIPLY));

        display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        p = new Point();
        display.getSize(p);
        mScreenHeight = p.y;

        mNavigationBarHeight = Utility.getNavigationBarHeight((Activity)mContext);
        mStatusBarHeight = Utility.getStatusBarHeight((Activity)mContext);
    }

    /**
     * Inflation constructor; it does the same setup as the one-argument constructor and has the
     * same Activity requirement.
     */
    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.cling_bleached);
        showcasePaint.setColorFilter(new PorterDuffColorFilter(showcaseColor, PorterDuff.Mode.MULTIPLY));

        display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        p = new Point();
        display.getSize(p);
        mScreenHeight = p.y;

        mNavigationBarHeight = Utility.getNavigationBarHeight((Activity)mContext);
        mStatusBarHeight = Utility.getStatusBarHeight((Activity)mContext);
    }

    public void setOnBeforeDrawListener(BeforeOnDrawInterface handler){
        beforeOnDrawHandler = handler;
    }

    public int getRoundSize() {
        return roundSize;
    }

    public void setRoundSize(int roundSize) {
        this.roundSize = roundSize;
    }

    public void setShowcaseColor(int color) {
        showcaseColor = color;
        // The colour filter holds the colour it was built with, so a new filter is needed for a
        // new colour to take effect.
        showcasePaint.setColorFilter(new PorterDuffColorFilter(showcaseColor, PorterDuff.Mode.MULTIPLY));
    }

    public int getShowcaseColor() {
        return showcaseColor;
    }

    /**
     * Does not invalidate the view; the new target appears on the next draw.
     */
    public void setTarget(Target target) {
        this.target = target;
    }



    public void setSecondTarget(Target target) {
        this.secondTarget = target;
    }

    public FocusRegionType getDrawType() {
        return drawType;
    }

    /**
     * Applies to the first and second targets alike.
     */
    public void setDrawType(FocusRegionType drawType) {
        this.drawType = drawType;
    }

    public Target getTarget() {
        return target;
    }



    @Override
    protected void onDraw(Canvas canvas) {
        // Runs before any size or target is read, so the callback can still change state for this
        // frame.
        if(beforeOnDrawHandler!=null) beforeOnDrawHandler.OnBeforeDraw(mContext);

        // Re-read on every frame so that rotation or bars being shown or hidden are picked up.
        display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(p);
        mScreenHeight = p.y;
        mNavigationBarHeight = Utility.getNavigationBarHeight((Activity)mContext);
        mStatusBarHeight = Utility.getStatusBarHeight((Activity)mContext);
        //Calculate the bottom of AppBar offset, getting real Target offset.
        mViewHeight = canvas.getHeight();
        // Example with a screen height of 1920, a navigation bar of 144 and a status bar of 72:
        // view 2064 gives offset 0, 1920 gives 72, 1848 gives 72, and 1700 falls to the next
        // branch and gives 220.
        if(mViewHeight == mScreenHeight + mNavigationBarHeight) {
            mOffset = 0; //full screen
        } else if(mViewHeight == mScreenHeight) {
            mOffset = mStatusBarHeight; //status bar shown, navigation bar hidden
        } else if(mViewHeight == mScreenHeight - mStatusBarHeight) {
            mOffset = mStatusBarHeight; //status bar shown, navigation bar shown
        } else if(mViewHeight < mScreenHeight) {
            mOffset = mScreenHeight - mViewHeight;
        } else {
            mOffset = 0;
        }

        if (target != null) {
            // Refreshed before its point or rect is read, so the cut-out follows the target's
            // current position.
            target.refreshTarget(); //Refresh Target
            if (drawType == FocusRegionType.CIRCLE) {
                radius = Utility.caculateRadius(target);

                //Calculate the 2 * radius of the source image
                sourceWidth = bd.getIntrinsicWidth();
                sourceHeight = bd.getIntrinsicHeight();
                // Takes 372/800 of the source width as the ring's diameter in source pixels; an
                // 800-pixel-wide source gives 372.
                two_radius = (int) ((sourceWidth * 372f) / 800f);

                //Calculate the width/height of the scaled source image
                scale_rate = (radius * 2) / (float)two_radius;
                targetWidth = sourceWidth * scale_rate;
                targetHeight = sourceHeight * scale_rate;

                // Frees the previous frame's bitmap memory before a new one is allocated.
                if (b != null) {
                    b.recycle();
                    b = null;
                }

                b = Bitmap.createScaledBitmap(bd.getBitmap(), (int)(targetWidth), (int)(targetHeight), false);
                paint.setXfermode(paintMode);
                // Erases the hole, centred on the target and shifted up by mOffset.
                canvas.drawCircle(target.getPoint().x, (float) target.getPoint().y - mOffset, radius, paint);
                // Centres the ring on the target; target x 300 with a 400-wide bitmap gives left
                // 100.
                showcaseLeft = target.getPoint().x - b.getWidth() / 2;
                showcaseTop = target.getPoint().y - b.getHeight() / 2 - mOffset;
                Log.i("TipsDebug", "target.getPoint().y=" + target.getPoint().y);
                Log.i("TipsDebug", "b.getHeight()/2=" + b.getHeight() / 2);
                Log.i("TipsDebug", "mOffset=" + mOffset);
                Log.i("TipsDebug", "showcaseTop=" + showcaseTop);
                // Drawn after the hole, so the tinted ring sits over the erased circle.
                canvas.drawBitmap(b, showcaseLeft, showcaseTop, showcasePaint);
            } else if (drawType == FocusRegionType.ROUND_RECT) {
                // Uses roundSize as both corner radii, so corners stay circular.
                tempRect = target.getRect();
                rectF.set(tempRect.left, tempRect.top - mOffset, tempRect.right, tempRect.bottom - mOffset);
                paint.setXfermode(paintMode);
                canvas.drawRoundRect(rectF, roundSize, roundSize, paint);
            } else {
                // Any draw type other than CIRCLE or ROUND_RECT gets a plain rectangle.
                tempRect = target.getRect();
                rectF.set(tempRect.left, tempRect.top - mOffset, tempRect.right, tempRect.bottom - mOffset);
                paint.setXfermode(paintMode);
                canvas.drawRect(rectF, paint);
            }
        }

        // Drawn after the first target with the same shape; where the two regions overlap, both
        // cut-outs apply.
        if (secondTarget != null) {
            secondTarget.refreshTarget(); //Refresh Target
            if (drawType == FocusRegionType.CIRCLE) {
                radius = Utility.caculateRadius(secondTarget);

                //Calculate the 2 * radius of the source image
                sourceWidth = bd.getIntrinsicWidth();
                sourceHeight = bd.getIntrinsicHeight();
                two_radius = (int) ((sourceWidth * 372f) / 800f);

                //Calculate the width/height of the scaled source image
                scale_rate = (radius * 2) / (float)two_radius;
                targetWidth = sourceWidth * scale_rate;
                targetHeight = sourceHeight * scale_rate;

                // b is reused; a bitmap already drawn for the first target in this frame is not
                // recycled here, and is left for the garbage collector.
                if (b != null && target == null) {
                    b.recycle();
                    b = null;
                }

                b = Bitmap.createScaledBitmap(bd.getBitmap(), (int)(targetWidth), (int)(targetHeight), false);

                paint.setXfermode(paintMode);
                canvas.drawCircle(secondTarget.getPoint().x, (float) secondTarget.getPoint().y - mOffset, radius, paint);
                showcaseLeft = secondTarget.getPoint().x - b.getWidth() / 2;
                showcaseTop = secondTarget.getPoint().y - b.getHeight() / 2 - mOffset;
                canvas.drawBitmap(b, showcaseLeft, showcaseTop, showcasePaint);
            } else if (drawType == FocusRegionType.ROUND_RECT) {
                tempRect = secondTarget.getRect();
                rectF.set(tempRect.left, tempRect.top - mOffset, tempRect.right, tempRect.bottom - mOffset);
                paint.setXfermode(paintMode);
                canvas.drawRoundRect(rectF, roundSize, roundSize, paint);
            } else {
                tempRect = secondTarget.getRect();
                rectF.set(tempRect.left, tempRect.top - mOffset, tempRect.right, tempRect.bottom - mOffset);
                paint.setXfermode(paintMode);
                canvas.drawRect(rectF, paint);
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the given sizes whatever the measure mode, so with an UNSPECIFIED spec the view
        // may measure to zero.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);
    }
}
