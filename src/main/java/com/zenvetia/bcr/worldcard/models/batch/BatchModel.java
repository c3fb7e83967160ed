package com.zenvetia.bcr.worldcard.models.batch;

import java.util.ArrayList;

/**
 * Every field starts non-null (empty strings, zero, an empty list), so a fresh model needs no null
 * checks.
 */
public class BatchModel {
    public String mRecordID = "";
    public String mCardID = "";
    public int mStatus = 0;
    // 0: Back to RecogTextActivity
    // 1: Go to the next, OK.
    public String mGroupID = "";         // User category
    public int mTransLang = 0;           // Pairs of language
    public int mImageSource = 0;     // Image source: Public image=0, Private image=1
    public ArrayList<ModelInfo> mInfos = new ArrayList<ModelInfo>();
}
