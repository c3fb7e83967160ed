/*
 * Lets the user frame part of a picture, then either saves the cut, turned and brightened result
 * to a file or hands the framed region to the card recognizer. onCreate reads the
 * ImageProcessPref, loads a downsampled preview and builds a CropView whose corners are kept in
 * original-picture pixels. The turn and brighten buttons only change mRotate and mLight, which
 * CropView and done() read later. done() decodes the full-size picture again and applies the
 * frame, the turn and the brightening in that order. It then either saves the result or calls
 * recognize(), and every exit goes through finishWith.
 */
package com.zenvetia.imageprocess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.camera.PhotoView;
import com.zenvetia.enhance.JNISDK_ENHANCE;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The crop and region screen. It shows mPath[0] (in mode 2 the side given by mFace) with a
 * four-corner frame the user drags, and on Done:
 * mode 0 cuts, turns and brightens the card picture and writes it to mPath[1];
 * mode 1 writes the framed region to mPath[1] (a profile picture);
 * mode 2 recognizes the framed region as the field chosen in the list.
 * It always returns RESULT_OK with JUDGE_CODE_ID: 0 picture written (with IMAGE_PROCESS_TYPE:
 * 0 unchanged, 1 brightened, 2 cut or turned, 3 both), 3 region recognized (IDENT_RESULT,
 * LANGUAGE, CARD_DIRECTIONT, FILED), 1 no picture, 2 cancelled, 4 processing failed,
 * 5 result not written, 6 recognition failed.
 */
public class ImageProcessMain extends Activity {
    public static final String PREF = "ImageProcessPref";
    /**
     * Longest side the preview may have; the full-size decode happens only in done().
     */
    private static final int MAX_SIDE = 1600;
    /**
     * Length in chars of the buffer the recognizer fills; the whole buffer, unused tail included,
     * is returned as IDENT_RESULT.
     */
    private static final int RESULT_BUFFER_SIZE = 2048;
    /** Field choices of mode 2, in FILED order. */
    private static final int[] FIELD_NAMES = {
            com.zenvetia.bcr.worldcard.team.R.string.Com_FieldType_Name,
            com.zenvetia.bcr.worldcard.team.R.string.Com_FieldData_CompanyName,
            com.zenvetia.bcr.worldcard.team.R.string.Com_FieldData_Department,
            com.zenvetia.bcr.worldcard.team.R.string.Com_FieldData_JobTitle,
            com.zenvetia.bcr.worldcard.team.R.string.Com_FieldType_Phone,
            com.zenvetia.bcr.worldcard.team.R.string.Com_FieldSubType_Mobile,
            com.zenvetia.bcr.worldcard.team.R.string.Com_FieldSubType_WorkFax,
            com.zenvetia.bcr.worldcard.team.R.string.Com_FieldType_Email,
            com.zenvetia.bcr.worldcard.team.R.string.Com_FieldType_Web,
            com.zenvetia.bcr.worldcard.team.R.string.Com_FieldType_Address,
            com.zenvetia.bcr.worldcard.team.R.string.Com_FieldType_InstantMessage};

    private ImageProcessPref mPref;
    private String mSourcePath;
    private int mFace;
    private Bitmap mPreview;
    /** Original size / preview size. */
    private float mSampleScale = 1f;
    /**
     * Clockwise turn in degrees, kept to 0, 90, 180 or 270 by turn().
     */
    private int mRotate = 0;
    /**
     * Set by the brighten button, which is shown only in mode 0.
     */
    private boolean mLight = false;
    private CropView mCropView;
    private Spinner mFieldSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is required: a missing pref or an empty path list ends at once with code 1.
        mPref = (ImageProcessPref) getIntent().getSerializableExtra(PREF);
        if (mPref == null || mPref.mPath == null || mPref.mPath.isEmpty()) {
            finishWith(1, null);
            return;
        }
        // mPath[1] is the back side only in mode 2; in the other modes it is the output file. So
        // the side is 1 only when mode 2 asks for the back and a second path exists.
        mFace = (mPref.mMode == 2 && mPref.mFace == 1 && mPref.mPath.size() > 1) ? 1 : 0;
        mSourcePath = mPref.mPath.get(mFace);
        // Reads the size without decoding pixels; {0, 0} means the file could not be read.
        int[] wh = PPUtility.getBitmapWH(mSourcePath);
        if (wh[0] <= 0 || wh[1] <= 0) {
            finishWith(1, null);
            return;
        }
        // Doubles until the longest side fits MAX_SIDE: for 4000x3000 the loop tests 4000, then
        // 2000, then 1000, so sample ends at 4.
        int sample = 1;
        while (Math.max(wh[0], wh[1]) / sample > MAX_SIDE) {
            sample *= 2;
        }
        mPreview = PPUtility.loadBitmap(mSourcePath, sample);
        if (mPreview == null) {
            finishWith(1, null);
            return;
        }
        // Preview-to-original factor, taken from the width alone and used for both axes; 4000 /
        // 1000 gives 4.
        mSampleScale = (float) wh[0] / mPreview.getWidth();

        setContentView(R.layout.image_process_main);
        // Start corners come from the original size, not the preview's, matching the space
        // CropView keeps corners in.
        mCropView = new CropView(this, mPreview, startCorners(wh));
        ((FrameLayout) findViewById(R.id.image_process_frame)).addView(mCropView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mFieldSpinner = findViewById(R.id.image_process_field);
        // Mode 2 picks the field to recognize; the list order follows FIELD_NAMES, and the chosen
        // index is returned as FILED.
        if (mPref.mMode == 2) {
            ArrayList<String> names = new ArrayList<>();
            for (int id : FIELD_NAMES) {
                names.add(getString(id));
            }
            mFieldSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names));
            mFieldSpinner.setVisibility(View.VISIBLE);
            findViewById(R.id.image_process_light).setVisibility(View.GONE);
        }
        // Brightening is offered only when editing the card picture.
        if (mPref.mMode != 0) {
            findViewById(R.id.image_process_light).setVisibility(View.GONE);
        }
        // A left turn is a 270-degree clockwise turn.
        findViewById(R.id.image_process_rotate_left).setOnClickListener(v -> turn(270));
        findViewById(R.id.image_process_rotate_right).setOnClickListener(v -> turn(90));
        findViewById(R.id.image_process_light).setOnClickListener(v -> {
            mLight = !mLight;
            v.setSelected(mLight);
        });
        findViewById(R.id.image_process_cancel).setOnClickListener(v -> finishWith(2, null));
        findViewById(R.id.image_process_done).setOnClickListener(v -> done());
    }

    /**
     * Mode 0 starts from the card's detected corners, the other modes from the whole picture.
     * Corners are in original-picture pixels.
     */
    private float[] startCorners(int[] wh) {
        // Clockwise from top-left, as x,y pairs, covering the whole picture.
        float[] whole = {0, 0, wh[0], 0, wh[0], wh[1], 0, wh[1]};
        if (mPref.mMode != 0) {
            return whole;
        }
        // The detector fills found with four x,y pairs; when the file can't be read they stay
        // zero.
        byte[] jpeg = ImageProcessingLib.getJpegBuffer(mSourcePath);
        int[] found = new int[8];
        if (jpeg != null) {
            JNISDK_ENHANCE.HoughTrans_Color(jpeg, 1, found);
        }
        float[] corners = new float[8];
        for (int i = 0; i < 8; i++) {
            corners[i] = found[i];
        }
        // Corners spanning less than a pixel either way, such as all zeros, fall back to the whole
        // picture.
        return ImageProcessingLib.orderCorners(corners) == null ? whole : corners;
    }

    private void turn(int degrees) {
        // Three right turns from 0 give 90, 180 and 270, and a fourth wraps to 0. Only the display
        // turns here; the picture itself is turned in done().
        mRotate = (mRotate + degrees) % 360;
        mCropView.setRotate(mRotate);
    }

    /**
     * Back counts as cancel, code 2, and writes nothing.
     */
    @Override
    public void onBackPressed() {
        finishWith(2, null);
    }

    private void done() {
        // A copy, in original-picture pixels.
        float[] corners = mCropView.getCorners();
        // Decoded again at full size so the output keeps the original resolution; the preview is
        // used only for display.
        Bitmap full = PPUtility.loadBitmap(mSourcePath, 1);
        if (full == null) {
            finishWith(1, null);
            return;
        }
        // A frame covering everything skips the cut, and the picture then counts as not cut.
        boolean whole = isWhole(corners, full.getWidth(), full.getHeight());
        // clipBitmap straightens the framed quadrilateral into a rectangle. Null means the corners
        // spanned no area or no mapping existed, which is reported as code 4.
        Bitmap out = whole ? full : ImageProcessingLib.clipBitmap(full, corners);
        if (out == null) {
            finishWith(4, null);
            return;
        }
        // The turn comes after the cut because the corners are in the unturned picture's
        // coordinates.
        if (mRotate != 0) {
            out = ImageProcessingLib.rotateImage(out, mRotate);
        }
        if (mLight) {
            out = ImageProcessingLib.lightBitmap(out);
        }
        // Mode 2 writes no file.
        if (mPref.mMode == 2) {
            recognize(out);
            return;
        }
        // Without a second path, the source file itself is overwritten.
        String target = mPref.mPath.size() > 1 ? mPref.mPath.get(1) : mSourcePath;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(target);
            // Written as a JPEG at quality 100; failing to open the file gives code 5.
            out.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (IOException e) {
            finishWith(5, null);
            return;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
        Bundle extras = new Bundle();
        // Adds 1 for brightened and 2 for cut or turned: brightened and turned 90 gives 1 + 2 = 3.
        extras.putInt("IMAGE_PROCESS_TYPE", (mLight ? 1 : 0) + ((!whole || mRotate != 0) ? 2 : 0));
        finishWith(0, extras);
    }

    private static boolean isWhole(float[] c, int w, int h) {
        // Ordered first, so the check holds whichever way round the user left the corners.
        float[] o = ImageProcessingLib.orderCorners(c);
        // Corners on the last pixel (w - 1, h - 1) frame the whole picture too.
        return o != null && o[0] <= 0 && o[1] <= 0 && o[2] >= w - 1 && o[3] <= 0
                && o[4] >= w - 1 && o[5] >= h - 1 && o[6] <= 0 && o[7] >= h - 1;
    }

    /**
     * Recognizes the framed region in the language of the side shown.
     */
    private void recognize(Bitmap region) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        region.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // Recognizes in the language of the side shown: mRearLanguage when mFace is 1, otherwise
        // mFrontLanguage.
        byte language = mFace == 1 ? mPref.mRearLanguage : mPref.mFrontLanguage;
        char[] result = new char[RESULT_BUFFER_SIZE];
        // Without mDataPath, the app's own data folder is used.
        String dataPath = mPref.mDataPath != null ? mPref.mDataPath : getApplicationInfo().dataDir;
        int ret;
        try {
            Signature[] sig = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            // The first signing certificate as a character string, in bytes, or empty when none is
            // listed.
            byte[] signature = (sig != null && sig.length > 0) ? sig[0].toCharsString().getBytes() : new byte[0];
            ret = JNISDK.Understanding_BizCard_Batch(dataPath.getBytes(), jpeg.toByteArray(), 1, 1,
                    result, (byte) 0, language, mPref.mExportLanguage, signature);
        } catch (PackageManager.NameNotFoundException e) {
            ret = -1;
        }
        // Only a negative return counts as failure; result is then dropped and code 6 is returned.
        if (ret < 0) {
            finishWith(6, null);
            return;
        }
        Bundle extras = new Bundle();
        extras.putCharArray("IDENT_RESULT", result);
        extras.putByte("LANGUAGE", language);
        extras.putInt("CARD_DIRECTIONT", mFace);
        // Index into FIELD_NAMES of the chosen field.
        extras.putInt("FILED", mFieldSpinner.getSelectedItemPosition());
        finishWith(3, extras);
    }

    /**
     * The result code is always RESULT_OK, even for cancel; the outcome is carried only by
     * JUDGE_CODE_ID.
     */
    private void finishWith(int judgeCode, Bundle extras) {
        Intent result = new Intent();
        if (extras != null) {
            result.putExtras(extras);
        }
        // Put after the extras, so it replaces any extra of the same name.
        result.putExtra("JUDGE_CODE_ID", judgeCode);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The picture fitted into the view with the frame's four corners; a touch drags the nearest
     * corner. Corners are kept in original-picture pixels.
     */
    private class CropView extends View {
        private final Bitmap mBitmap;
        /**
         * The array built by startCorners, changed in place while dragging.
         */
        private final float[] mCorners;
        private final Matrix mMatrix = new Matrix();
        private final Matrix mInverse = new Matrix();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Clockwise turn used only for drawing and touch mapping.
         */
        private int mTurn = 0;
        /**
         * Index 0..3 of the corner being dragged, or -1 when none is.
         */
        private int mDragging = -1;

        CropView(Context context, Bitmap bitmap, float[] corners) {
            super(context);
            mBitmap = bitmap;
            mCorners = corners;
            mPaint.setStrokeWidth(4f);
        }

        void setRotate(int degrees) {
            mTurn = degrees;
            invalidate();
        }

        float[] getCorners() {
            // A copy, so the caller can't change the frame the view still shows.
            return mCorners.clone();
        }

        /** Original-picture pixels to view pixels. */
        private Matrix matrix() {
            mMatrix.reset();
            // Fits the original-size picture, not the preview, so the corners need no scaling.
            return PhotoView.fit(mMatrix, mBitmap.getWidth() * mSampleScale, mBitmap.getHeight() * mSampleScale, mTurn, this);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Matrix m = new Matrix(matrix());
            Matrix bitmapMatrix = new Matrix();
            // The preview is first scaled up to original pixels and then put through the same fit
            // as the corners, so frame and picture line up.
            bitmapMatrix.setScale(mSampleScale, mSampleScale);
            bitmapMatrix.postConcat(m);
            canvas.drawBitmap(mBitmap, bitmapMatrix, null);
            // Copied so that mapping to view pixels leaves the stored corners in picture pixels.
            float[] p = mCorners.clone();
            m.mapPoints(p);
            Path path = new Path();
            path.moveTo(p[0], p[1]);
            for (int i = 2; i < 8; i += 2) {
                path.lineTo(p[i], p[i + 1]);
            }
            path.close();
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.GREEN);
            canvas.drawPath(path, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 8; i += 2) {
                canvas.drawCircle(p[i], p[i + 1], 16f, mPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The touch is mapped back to original-picture pixels through the inverted fit and
            // then clamped to the picture, so a corner can never be dragged outside it.
            float[] pt = {event.getX(), event.getY()};
            matrix().invert(mInverse);
            mInverse.mapPoints(pt);
            float maxX = mBitmap.getWidth() * mSampleScale;
            float maxY = mBitmap.getHeight() * mSampleScale;
            pt[0] = Math.max(0, Math.min(maxX, pt[0]));
            pt[1] = Math.max(0, Math.min(maxY, pt[1]));
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Any touch grabs a corner, the nearest by squared distance, with no distance
                    // limit.
                    mDragging = 0;
                    float best = Float.MAX_VALUE;
                    for (int i = 0; i < 4; i++) {
                        float dx = mCorners[i * 2] - pt[0];
                        float dy = mCorners[i * 2 + 1] - pt[1];
                        float d = dx * dx + dy * dy;
                        if (d < best) {
                            best = d;
                            mDragging = i;
                        }
                    }
                    // Returning true on down is what lets this view receive the move events that
                    // follow.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (mDragging >= 0) {
                        mCorners[mDragging * 2] = pt[0];
                        mCorners[mDragging * 2 + 1] = pt[1];
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mDragging = -1;
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }
}
