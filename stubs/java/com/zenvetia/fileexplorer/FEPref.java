// Stand-in for the maker's file-explorer module, which can't be had: what its callers hand to the image picker.
package com.zenvetia.fileexplorer;

import java.io.Serializable;
import java.util.ArrayList;

public class FEPref implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 0 pick several pictures, 1 pick one. */
    public int mMode;
    public int mMaxCount;
    public String mDir;
    public String mExtension;
    /** Recognition languages offered (string resource ids), parallel to mLanguageOrder. */
    public ArrayList<Integer> mLanguage;
    public ArrayList<Byte> mLanguageOrder;
    public byte mDefaultLanguage;
    public boolean mShowLanguage;

    public FEPref(int aMode, int aSortType, int aMaxCount, String aDir, String aExtension, int aLayoutResID,
                  int a6, int a7, int aSortIconResID, int a9, int a10, int a11, int aSelectAllIconResID,
                  int aUnSelectAllIconResID, int aZoomIconResID, int aZoomOpenIconResID,
                  ArrayList<Integer> aLanguage, ArrayList<Byte> aLanguageOrder, int aDefaultLanguageName,
                  byte aDefaultLanguage, boolean aShowLanguage, int aRequestCode, boolean a22, boolean a23) {
        this(aMode, aSortType, aMaxCount, aDir, aExtension, aLayoutResID, a6, a7, aSortIconResID, a9, a10, a11,
                aSelectAllIconResID, aUnSelectAllIconResID, aZoomIconResID, aZoomOpenIconResID, aShowLanguage,
                aRequestCode, a22, a23);
        mLanguage = aLanguage;
        mLanguageOrder = aLanguageOrder;
        mDefaultLanguage = aDefaultLanguage;
    }

    public FEPref(int aMode, int aSortType, int aMaxCount, String aDir, String aExtension, int aLayoutResID,
                  int a6, int a7, int aSortIconResID, int a9, int a10, int a11, int aSelectAllIconResID,
                  int aUnSelectAllIconResID, int aZoomIconResID, int aZoomOpenIconResID,
                  boolean aShowLanguage, int aRequestCode, boolean a18, boolean a19) {
        mMode = aMode;
        mMaxCount = aMaxCount;
        mDir = aDir;
        mExtension = aExtension;
        mShowLanguage = aShowLanguage;
    }
}
