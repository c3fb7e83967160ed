/*
 * Data holder for one contact category, with empty-string defaults for GUID, name and type, and a
 * zero contact count.
 */
package com.zenvetia.bcr.worldcard.models.category;

public class CategoryModel {

    public String mGUID = "";
    public String mName = "";
    public String mType = "";
    public boolean mHasChildren;
    public boolean mHasToggled;
    public String mParentCategoryGUID;
    public long mContactCount = 0L;
    public String mSecretaryAccountGUID;
    public String mUpdateTime;
}
