// Stand-in for the maker's cloud-drive module, which can't be had: a file or folder on the drive.
package com.zenvetia.cloudstorage;

public class CloudEntry {
    /** Path on the drive, "/" separated, from the drive's root. */
    public String mPath;
    public String mName;
    public long mSize;
    public long mModifiedTime;
}
