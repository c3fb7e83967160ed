/*
 * Holds one sync-queue row. The strings start empty, the action and status codes start at 0 and
 * mIsSystem starts false, so a new entry carries no ETags until they are filled in.
 */
package com.zenvetia.bcr.worldcard.models.sync;

/**
 * A row of the sync queue: the local GUID, the pending action and status, the server status and
 * the hashes (ETags) of the content, images, categories and shared accounts last synced.
 */
public class SyncEntry {
    public String mLocalID = "";
    public String mName = "";
    public int mAction = 0;
    public int mStatus = 0;
    public int mServerStatus = 0;
    public boolean mIsSystem = false;
    public String mETag = "";
    public String mFrontETag = "";
    public String mRearETag = "";
    public String mPhotoETag = "";
    public String mCategoryETag = "";
    public String mSharedAccountETag = "";
    public String mDisplayModifiedTime = "";
    public String mSyncModifiedTime = "";
}
