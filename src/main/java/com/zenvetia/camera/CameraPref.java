/*
 * Serializable bundle of camera settings passed in an intent extra; the fields are public and set
 * once by the constructor. mLanguage and mLanguageOrder are meant to line up by index, pairing
 * each display name with its recognizer id.
 */
package com.zenvetia.camera;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a caller hands to the camera in the extra "CAMERA_PREF": where to store the pictures,
 * their file names, the recognition languages offered, the starting language and the mode.
 */
public class CameraPref implements Serializable {
    /**
     * Kept fixed so that a serialized instance reads back after the class changes.
     */
    private static final long serialVersionUID = 1L;

    /** Folder the pictures are written to, ending with a separator. */
    public String mStorePath;
    /** [0] front file, [1] back file, [2] count as text, [3] card id. */
    public String[] mImageName;
    /** Display names (string resource ids) of the recognition languages. */
    public ArrayList<Integer> mLanguage;
    /** Recognizer language ids, parallel to mLanguage. */
    public ArrayList<Byte> mLanguageOrder;
    /**
     * A recognizer language id of the same kind as the entries of mLanguageOrder.
     */
    public byte mDefaultLanguage;
    /**
     * String resource id naming mDefaultLanguage.
     */
    public int mDefaultLanguageName;
    /** 0 home screen, 2 profile photo, 3 one card image, 4 secretary, 5 my card. */
    public int mType;
    public boolean mIsBackSide;

    public CameraPref(String aStorePath, String[] aImageName, ArrayList<Integer> aLanguage,
                      ArrayList<Byte> aLanguageOrder, byte aDefaultLanguage,
                      int aDefaultLanguageName, int aType, boolean aIsBackSide) {
        mStorePath = aStorePath;
        mImageName = aImageName;
        mLanguage = aLanguage;
        mLanguageOrder = aLanguageOrder;
        mDefaultLanguage = aDefaultLanguage;
        mDefaultLanguageName = aDefaultLanguageName;
        mType = aType;
        mIsBackSide = aIsBackSide;
    }
}
