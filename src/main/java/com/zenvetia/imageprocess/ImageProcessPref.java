/*
 * Carries one request to the crop screen as a serialized extra: the files, the mode and, for
 * recognition, the language settings of each card side.
 */
package com.zenvetia.imageprocess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a caller hands to ImageProcessMain in the extra "ImageProcessPref". mPath[0] is the
 * picture to work on, mPath[1] the file the result is written to. mMode: 0 edit the card picture,
 * 1 cut a region out (profile picture), 2 recognize a region of the card.
 */
public class ImageProcessPref implements Serializable {
    /**
     * Sender and receiver exchange this class through an Intent, so both must agree on its fields.
     */
    private static final long serialVersionUID = 1L;

    public ArrayList<String> mPath;
    public int mMode;
    /** Folder the recognizer reads its data from. */
    public String mDataPath;
    /** Display names (string resource ids) of the recognition languages; mode 2 only. */
    public ArrayList<Integer> mLanguage;
    /** Recognizer language ids, parallel to mLanguage. */
    public ArrayList<Byte> mLanguageOrder;
    /**
     * Passed to the recognizer as the output language.
     */
    public byte mExportLanguage;
    /**
     * Recognizer language of the front side; mRearLanguage is used instead when the back is shown.
     */
    public byte mFrontLanguage;
    public int mFrontLanguageName;
    /** 0 the front is shown first, 1 the back. */
    public int mFace;
    public byte mRearLanguage;
    public int mRearLanguageName;

    public ImageProcessPref(List<String> aPath, int aMode, String aDataPath) {
        // The list is copied, and null becomes an empty list, which ImageProcessMain rejects with
        // code 1.
        mPath = aPath == null ? new ArrayList<String>() : new ArrayList<String>(aPath);
        mMode = aMode;
        mDataPath = aDataPath;
    }

    /**
     * Adds the recognition settings mode 2 needs; the first constructor leaves them 0 or null.
     */
    public ImageProcessPref(List<String> aPath, ArrayList<Integer> aLanguage, ArrayList<Byte> aLanguageOrder,
                            int aMode, byte aExportLanguage, byte aFrontLanguage, int aFrontLanguageName,
                            String aDataPath, int aFace, byte aRearLanguage, int aRearLanguageName) {
        this(aPath, aMode, aDataPath);
        mLanguage = aLanguage;
        mLanguageOrder = aLanguageOrder;
        mExportLanguage = aExportLanguage;
        mFrontLanguage = aFrontLanguage;
        mFrontLanguageName = aFrontLanguageName;
        mFace = aFace;
        mRearLanguage = aRearLanguage;
        mRearLanguageName = aRearLanguageName;
    }
}
