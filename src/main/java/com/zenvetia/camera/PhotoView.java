package com.zenvetia.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;

/**
 * Shows one picture file fitted into the view, turned by the quarter turns the user chose.
 */
public class PhotoView extends View {
    private static final int MAX_SIDE = 2048;
    private final Bitmap mBitmap;
    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int mRotate = 0;

    public PhotoView(Context context, String path) {
        super(context);
        mBitmap = decode(path);
    }

    private static Bitmap decode(String path) {
        return path == null ? null : BitmapUtil.loadBitmapAndSizeLimitBySampling(path, MAX_SIDE, MAX_SIDE);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * The matrix the picture is drawn with (fit into the view, then turned about its centre).
     */
    public Matrix getImageViewMatrix() {
        mMatrix.reset();
        if (mBitmap == null) {
            return mMatrix;
        }
        return fit(mMatrix, mBitmap.getWidth(), mBitmap.getHeight(), mRotate, this);
    }

    /**
     * Adds to matrix the fitting of a bw x bh picture, turned by rotate degrees, into the view,
     * centred.
     */
    public static Matrix fit(Matrix matrix, float bw, float bh, int rotate, View view) {
        boolean sideways = rotate % 180 != 0;
        float w = sideways ? bh : bw;
        float h = sideways ? bw : bh;
        float vw = view.getWidth() > 0 ? view.getWidth() : w;
        float vh = view.getHeight() > 0 ? view.getHeight() : h;
        float scale = Math.min(vw / w, vh / h);
        matrix.postTranslate(-bw / 2f, -bh / 2f);
        matrix.postRotate(rotate);
        matrix.postScale(scale, scale);
        matrix.postTranslate(vw / 2f, vh / 2f);
        return matrix;
    }

    public void leftRotate() {
        mRotate = (mRotate + 270) % 360;
        invalidate();
    }

    public void rightRotate() {
        mRotate = (mRotate + 90) % 360;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, getImageViewMatrix(), mPaint);
        }
    }
}
