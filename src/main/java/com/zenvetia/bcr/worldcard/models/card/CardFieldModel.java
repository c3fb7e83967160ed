/*
 * Holds the data of one card field. Every string and array starts as a non-null empty value and
 * every rectangle as an empty Rect, so a new instance can be read without null checks. mData holds
 * 13 parts, each sync array holds 4, and mID starts at -1.
 */
package com.zenvetia.bcr.worldcard.models.card;

import android.graphics.Rect;

/**
 * One field of a card, as stored in WCCardField: type/subtype (CardFieldDefs), the display value,
 * the typed parts in mData (Data1..Data13) and the sync parts in mSyncData (data_sync1..4).
 * An organisation also carries the rectangles and sync data of the department and job title merged
 * into it.
 */
public class CardFieldModel {
    public String mCardID = "";
    public int mID = -1;
    public int mSource = 0;
    public int mType = 0;
    public int mSubtype = 0;
    public int mOrder = 0;
    public boolean mIsMain = false;
    public String mValue = "";
    public int mValueType = 0;
    public String[] mData = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
    public String[] mSyncData = {"", "", "", ""};
    public String[] mDepartmentSyncData = {"", "", "", ""};
    public String[] mJobTitleSyncData = {"", "", "", ""};
    public Rect mRect = new Rect();
    public Rect mDepartmentRect = new Rect();
    public Rect mJobTitleRect = new Rect();
}
