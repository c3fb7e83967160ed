/*
 * Runs one image edit on a background thread. The edit is chosen by the IPType given to the
 * constructor: brightening, clipping to a region, rotating, or a combined clip-and-light step.
 * doInBackground sends the work to one private routine. That routine reads the JPEG at the photo's
 * color path into mRawImage, transforms it through ImageProcessingLib or the JNI SDKs, and writes
 * the result back. Each routine records its outcome in mbSuccess, which onPostExecute reports to
 * the caller's Handler. The PhotoInfo is shared and changed: its mAngle is reset to 0 once a
 * rotation is written into the file.
 */
package com.zenvetia.imageprocess;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.zenvetia.bcr.JNISDK;
import com.zenvetia.enhance.JNISDK_ENHANCE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageEditTask extends AsyncTask<Long, Integer, Long> {

    private PhotoInfo mPhotoInfo;
    /**
     * Clip values as floats, passed to clipImage or copied into an eight-int array. In CLIP mode
     * null means the corners are detected automatically; LIGHT_AND_CLIP reads its length, so it
     * must be non-null there.
     */
    private float[] mRect;
    private Handler mMessageHandler = null;// 返回消息给Activity
    private byte[] mRawImage = null;
    private Bitmap mOutputBitmap;
    /**
     * The only outcome onPostExecute looks at. Each routine sets it, and doInBackground sets it
     * true itself after ROTATE and NONE.
     */
    private boolean mbSuccess = false;
    /**
     * Copied from PhotoInfo at construction, so later resets of mPhotoInfo.mAngle to 0 do not
     * change the angle this task applies.
     */
    private int mAngle = 0;
    private String mFilePath;
    private String mOutBinaryPath;
    private IPType mIPType = IPType.LIGHT;
    private boolean mIsLight;
    /**
     * JPEG quality for every re-encode in this task, fixed at 100 by the constructor.
     */
    private int mDefaultJpgQulity;

    public ImageEditTask(IPType aIPType, PhotoInfo aPhotoInfo, float[] aRectF, Handler aMessageHandler,String aOutBinaryPath,boolean aIsLight) {
        this.mPhotoInfo = aPhotoInfo;
        // Every mode reads from this path and writes back to it, so the edit replaces the file in
        // place.
        this.mFilePath = mPhotoInfo.mColorPath;
        mIPType = aIPType;
        mRect = aRectF;
        mMessageHandler = aMessageHandler;
        mAngle = mPhotoInfo.mAngle;
        mOutBinaryPath=aOutBinaryPath;
        mIsLight=aIsLight;
        mDefaultJpgQulity=100;
    }

    @Override
    protected Long doInBackground(Long... params) {
        Log.i("Hank20201119","mIPType="+mIPType);
        switch (mIPType) {
            case LIGHT:
                return light();
            case CLIP:
                return clip(mRect);
            case ROTATE:
                // rotate returns nothing, so the ROTATE case falls through and is reported as
                // success even when nothing was written.
                rotate();
                break;

            case LIGHT_AND_CLIP:
               return autoClipAndLight(mOutBinaryPath,mIsLight);


            default:
                break;
        }

        // Reached only by ROTATE and NONE.
        this.mbSuccess = true;
        return 0L;
    }

    /**
     * Writes mAngle into the bright file, then into two sibling JPEGs derived from the color path,
     * then into the color file itself. Each stage runs only if the one before it succeeded.
     */
    private void rotate() {

        // With no pending angle or no bright file, there is nothing to rotate and no file is
        // touched.
        if (mAngle == 0 || !(new File(mPhotoInfo.mBrightPath)).exists()) {
            return;
        }
        boolean bTFeedback = false;
        Bitmap Rotation_bitmap = null;
        Bitmap tmpRotationBitmap = null;
        FileOutputStream fileOutStr = null;
        String cpy_bright_filename = mPhotoInfo.mBrightPath;
        Rotation_bitmap = PPUtility.loadBitmap(cpy_bright_filename, 1);
        if (Rotation_bitmap != null) {
            tmpRotationBitmap = ImageProcessingLib.rotateImage(Rotation_bitmap, mAngle);
            if (tmpRotationBitmap != null) {
                try {
                    File file3 = new File(mPhotoInfo.mBrightPath);
                    if (file3.exists()) {
                        fileOutStr = new FileOutputStream(file3);
                        tmpRotationBitmap.compress(Bitmap.CompressFormat.JPEG, mDefaultJpgQulity, fileOutStr);
                        fileOutStr.close();
                        Rotation_bitmap.recycle();
                        tmpRotationBitmap.recycle();
                        bTFeedback = true;
                    }
                } catch (Exception e) {
                    if (fileOutStr != null) {
                        try {
                            fileOutStr.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    if (Rotation_bitmap != null)
                        Rotation_bitmap.recycle();
                    if (tmpRotationBitmap != null)
                        tmpRotationBitmap.recycle();
                    e.printStackTrace();
                }
            }
        }
        if (bTFeedback) {
            Rotation_bitmap.recycle();
            // Example: a color path "/x/img_copy.jpg" splits to "/x/img", so the native rotation
            // works on "/x/img.jpg" and "/x/img_tmp_for_image_process.jpg". Without "_copy" in the
            // path, strArray[0] is the whole path and ".jpg" is appended to it.
            String[] strArray = mFilePath.split("_copy");
            mRawImage = ImageProcessingLib.getJpegBuffer(strArray[0] + ".jpg");
            if (mRawImage == null) {
                return;
            }
            // JpegBufferRotation gets the JPEG bytes, the angle, and the same file name encoded as
            // bytes.
            JNISDK.JpegBufferRotation(mRawImage, mAngle, (strArray[0] + ".jpg").getBytes());
            mRawImage = ImageProcessingLib.getJpegBuffer(strArray[0] + "_tmp_for_image_process.jpg");
            if (mRawImage == null) {
                return;
            }
            JNISDK.JpegBufferRotation(mRawImage, mAngle, (strArray[0] + "_tmp_for_image_process.jpg").getBytes());
            // The angle is cleared before the color file is rewritten, so it stays 0 even if that
            // later write fails.
            mPhotoInfo.mAngle = 0;
            // The color file is rotated in Java, as the bright file was, with the angle captured
            // at construction.
            Rotation_bitmap = PPUtility.loadBitmap(mFilePath, 1);
            if (Rotation_bitmap != null) {
                mOutputBitmap = ImageProcessingLib.rotateImage(Rotation_bitmap, mAngle);
                Rotation_bitmap.recycle();
                if (mOutputBitmap != null) {
                    fileOutStr = null;
                    try {
                        bTFeedback = false;
                        mPhotoInfo.mAngle = 0;
                        File file = new File(mFilePath);
                        if (file.exists()) {
                            fileOutStr = new FileOutputStream(file);
                            mOutputBitmap.compress(Bitmap.CompressFormat.JPEG, mDefaultJpgQulity, fileOutStr);
                            fileOutStr.close();
                            mOutputBitmap.recycle();
                            bTFeedback = true;
                        }
                    } catch (Exception e) {
                        if (fileOutStr != null) {
                            try {
                                fileOutStr.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        if (mOutputBitmap != null)
                            mOutputBitmap.recycle();
                        e.printStackTrace();
                    }
                }
                if (!bTFeedback) {
                    if (mOutputBitmap != null && !mOutputBitmap.isRecycled()) {
                        mOutputBitmap.recycle();
                        mOutputBitmap = null;
                    }
                    if (fileOutStr != null) {
                        try {
                            fileOutStr.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
            }

        } else {
            if (Rotation_bitmap != null)
                Rotation_bitmap.recycle();
            if (tmpRotationBitmap != null)
                tmpRotationBitmap.recycle();
            if (fileOutStr != null) {
                try {
                    fileOutStr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Crops the color image to aRectF, or to eight corner values found by HoughTrans_Color. It
     * then rotates by the pending angle and overwrites the color file. Every path returns 1, so
     * only mbSuccess tells whether the file was written.
     */
    private long clip(float[] aRectF) {
        Log.i("Hank20201119","clip mFilePath="+mFilePath);
        mRawImage = ImageProcessingLib.getJpegBuffer(mFilePath);
        if (mRawImage == null) {
            return 1L;
        }
        // Filled by the native corner detector with eight integers, which are copied to floats
        // below for clipImage.
        int Result[] = new int[8];

        // No clip rectangle given: detect the card corners automatically
        if (aRectF == null && mRawImage != null) {
            JNISDK_ENHANCE.HoughTrans_Color(mRawImage, 1, Result);
        }

        if (mRawImage != null) {

            Log.i("Hank20201119","clip aRectF="+aRectF);
            if (aRectF == null) {
                float[] ClipRectF = new float[8];
                for (int i = 0; i < 8; i++) {
                    ClipRectF[i] = Result[i];
                }
                mOutputBitmap = ImageProcessingLib.clipImage(mRawImage, ClipRectF, mFilePath);
            } else {
                mOutputBitmap = ImageProcessingLib.clipImage(mRawImage, aRectF, mFilePath);
            }
            Log.i("Hank20201119","clip mOutputBitmap="+mOutputBitmap);
            if (mOutputBitmap == null) {
                return 1L;
            }
            Log.i("Hank20201119","clip mAngle="+mAngle);
            // If rotation returns null, the unrotated crop is still saved and mPhotoInfo.mAngle
            // keeps its value.
            if (mAngle != 0) {
                Bitmap a = ImageProcessingLib.rotateImage(mOutputBitmap, mAngle);
                if (a != null) {
                    mOutputBitmap.recycle();
                    mOutputBitmap = a;
                    mPhotoInfo.mAngle = 0;
                }
            }
            FileOutputStream fileOutStr = null;
            try {
                File file = new File(mFilePath);
                // Only an existing file is overwritten. If it is gone, the bitmap is freed and
                // mbSuccess stays false.
                if (file.exists()) {
                    fileOutStr = new FileOutputStream(file);
                    mOutputBitmap.compress(Bitmap.CompressFormat.JPEG, mDefaultJpgQulity, fileOutStr);
                    fileOutStr.close();
                    mOutputBitmap.recycle();
                    mOutputBitmap = null;
                    mbSuccess = true;
                } else {
                    mOutputBitmap.recycle();
                    mOutputBitmap = null;
                }
            } catch (Exception e) {
                if (fileOutStr != null) {
                    try {
                        fileOutStr.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                e.printStackTrace();
            }
        }
        return 1L;
    }

    /**
     * Brightens the color image with lightImage, applies the pending rotation, and overwrites the
     * color file. Returns 0 only when the write completed and mbSuccess is true, otherwise 1.
     */
    private long light() {
        mRawImage = ImageProcessingLib.getJpegBuffer(mFilePath);
        if (mRawImage != null) {
            mOutputBitmap = ImageProcessingLib.lightImage(mRawImage, mPhotoInfo.mColorPath);
            if (mOutputBitmap == null) {
                return 1L;
            }
            // Unlike clip, a failed rotation here stops the whole edit, so the file is left as it
            // was.
            if (mAngle != 0) {
                boolean bTFeedback = false;
                if (mOutputBitmap != null) {
                    Bitmap tmpRotationBitmap = ImageProcessingLib.rotateImage(mOutputBitmap, mAngle);
                    if (tmpRotationBitmap != null) {
                        mOutputBitmap.recycle();
                        mOutputBitmap = tmpRotationBitmap;
                        mPhotoInfo.mAngle = 0;
                        bTFeedback = true;
                    } else {
                        mOutputBitmap.recycle();
                        mOutputBitmap = null;
                    }
                }
                if (!bTFeedback) {
                    return 1L;
                }
            }
            FileOutputStream fileOutStr = null;
            try {
                File file = new File(mPhotoInfo.mColorPath);
                // If the file no longer exists, nothing is written and mbSuccess stays false,
                // which leads to the return of 1 below.
                if (file.exists()) {
                    fileOutStr = new FileOutputStream(file);
                    mOutputBitmap.compress(Bitmap.CompressFormat.JPEG, mDefaultJpgQulity, fileOutStr);
                    fileOutStr.close();
                    mOutputBitmap.recycle();
                    mOutputBitmap = null;
                    mbSuccess = true;
                }
            } catch (Exception e) {
                if (fileOutStr != null) {
                    try {
                        fileOutStr.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (mOutputBitmap != null && !mOutputBitmap.isRecycled()) {
                    mOutputBitmap.recycle();
                    mOutputBitmap = null;
                }
                e.printStackTrace();
                mbSuccess = false;
            }
            if (!mbSuccess) {
                return 1L;
            }
        } else {
            mbSuccess = false;
            return 1L;
        }
        return 0L;
    }

    /**
     * 自動切圖與去環作
     */
    private long autoClipAndLight(String aOutBinaryPath,boolean aIsLight) {
        // Passes the truncated coordinates, the color path and the binary output path to
        // clipAndLight. Any result of zero or more counts as success. No rotation is applied in
        // this mode, and mPhotoInfo.mAngle is left unchanged.
        Log.i("Hank20201119","autoClipAndLight="+mFilePath);
        mRawImage = ImageProcessingLib.getJpegBuffer(mFilePath);
        if (mRawImage != null) {
            int[] outRect = new int[8];
            // mRect may hold at most eight values, or the copy goes past outRect. Fractions are
            // truncated, e.g. 12.9f becomes 12, and unfilled slots stay 0.
            for (int i = 0; i < mRect.length; i++) {
                outRect[i] = (int) mRect[i];
                Log.i("Hank20201119","outRect["+i+"]="+outRect[i]);
            }

            int value = ImageProcessingLib.clipAndLight(mRawImage, outRect, mFilePath,aOutBinaryPath,aIsLight);
            if(value>=0)
            {
                mbSuccess = true;
                return 0L;
            }

        }
        mbSuccess = false;
        return 1L;
    }

    /**
     * Runs on the UI thread after doInBackground and sends one empty message, the finish id or the
     * fail id. With no handler, the result is not reported.
     */
    @Override
    protected void onPostExecute(Long result) {
        if (mMessageHandler != null) {

            Log.i("Hank20201119","mbSuccess="+mbSuccess);
            if (mbSuccess) {
                mMessageHandler.sendEmptyMessage(R.id.image_processing_finish);
            } else {
                mMessageHandler.sendEmptyMessage(R.id.image_processing_fail);
            }

        }
    }

    /**
     * NONE does no work but is still reported as success, because doInBackground marks it
     * successful.
     */
    public enum IPType {
        LIGHT, CLIP, ROTATE,LIGHT_AND_CLIP,NONE;
    }
}
