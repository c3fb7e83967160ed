package com.zenvetia.camera;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the camera returns in the extra "CAMERA_RESULT": its status, the mode it ended in and,
 * per picture taken, the image process setting, the recognition language and the rotation.
 */
public class CameraResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public int mStatus;
    public int mMode;
    public ArrayList<Integer> mImageProcessOrder;
    public ArrayList<Byte> mCardLanguageOrder;
    public int mTripleImageCount;
    public ArrayList<Integer> mImageRotateAngle;

    public CameraResult(int aStatus, int aMode) {
        this(aStatus, aMode, new ArrayList<Integer>(), new ArrayList<Byte>(), 0, new ArrayList<Integer>());
    }

    public CameraResult(int aStatus, int aMode, ArrayList<Integer> aImageProcessOrder,
                        ArrayList<Byte> aCardLanguageOrder, int aTripleImageCount,
                        ArrayList<Integer> aImageRotateAngle) {
        mStatus = aStatus;
        mMode = aMode;
        mImageProcessOrder = aImageProcessOrder;
        mCardLanguageOrder = aCardLanguageOrder;
        mTripleImageCount = aTripleImageCount;
        mImageRotateAngle = aImageRotateAngle;
    }
}
