// Stand-in for the maker's cloud-drive module, which can't be had: what a drive tells of itself.
package com.zenvetia.cloudstorage;

public class CloudInfo {
    public int mServiceProvider;
    public long mTotalSpace;
    public long mUsedSpace;
    public String mDisplayName;
}
