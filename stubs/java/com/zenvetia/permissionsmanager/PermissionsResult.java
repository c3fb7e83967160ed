// Stand-in for the maker's permissions module, which can't be had: which of the asked permissions were granted.
package com.zenvetia.permissionsmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PermissionsResult implements Serializable {
    public int mRequestNumber;
    public List<Boolean> mIsGranted = new ArrayList<Boolean>();
}
