// Stand-in for the maker's permissions module, which can't be had: what PermissionMain is to ask for.
package com.zenvetia.permissionsmanager;

import java.io.Serializable;
import java.util.ArrayList;

public class PermissionsPref implements Serializable {
    public ArrayList<String> mPermissionNames;
    public ArrayList<String> mReasons;
    /** Show the reasons before the system asks. */
    public boolean mShowReasons;
    public int mButtonOkRes;
    public int mButtonCancelRes;

    public PermissionsPref(ArrayList<String> permissionNames, ArrayList<String> reasons, ArrayList<String> descriptions,
                           boolean showReasons, int buttonOkRes, int buttonCancelRes) {
        mPermissionNames = permissionNames;
        mReasons = reasons;
        mShowReasons = showReasons;
        mButtonOkRes = buttonOkRes;
        mButtonCancelRes = buttonCancelRes;
    }
}
