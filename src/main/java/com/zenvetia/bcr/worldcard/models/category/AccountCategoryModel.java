/*
 * Data holder for one account category; GUID, names and types default to empty strings, contact
 * count to zero.
 */
package com.zenvetia.bcr.worldcard.models.category;

public class AccountCategoryModel {

    public String mGUID = "";
    public String mName = "";
    public String mType = "";
    public boolean mHasChildren;
    public String mCategoryType = "";
    public String mParentCategoryGUID;
    public String mSecretaryAccountGUID;
    public long mContactCount = 0L;
}
