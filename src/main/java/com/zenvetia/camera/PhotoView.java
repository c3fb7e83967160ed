package com.zenvetia.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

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
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getRotate() {
        return mRotate;
    }

    /**
     * The matrix the picture is drawn with (fit into the view, then turned about its centre).
     */
    public Matrix getImageViewMatrix() {
        mMatrix.reset();
        if (mBitmap == null) {
            return mMatrix;
        }
        int bw = mBitmap.getWidth();
        int bh = mBitmap.getHeight();
        boolean sideways = mRotate % 180 != 0;
        float w = sideways ? bh : bw;
        float h = sideways ? bw : bh;
        float vw = getWidth() > 0 ? getWidth() : w;
        float vh = getHeight() > 0 ? getHeight() : h;
        float scale = Math.min(vw / w, vh / h);
        mMatrix.postTranslate(-bw / 2f, -bh / 2f);
        mMatrix.postRotate(mRotate);
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(vw / 2f, vh / 2f);
        return mMatrix;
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
