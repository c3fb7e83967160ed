// Stand-in for the maker's file-explorer module, which can't be had: what the image picker returns.
package com.zenvetia.fileexplorer;

import java.io.Serializable;

public class FEResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The chosen picture files; {""} when none was chosen. */
    public String[] mAllPath;
    /** The recognition language chosen for them. */
    public byte mLanguage;

    public FEResult(String[] aAllPath, byte aLanguage) {
        mAllPath = aAllPath;
        mLanguage = aLanguage;
    }
}
