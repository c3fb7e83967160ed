/*
 * Holds one category row; every field starts as an empty string.
 */
package com.zenvetia.bcr.worldcard.models.group;

/**
 * A category row of WCGroup: GUID, name, type and last modification time.
 */
public class GroupModel {
    public String mID = "";
    public String mName = "";
    public String mCategoryType = "";
    public String mModifiedTime = "";
}
