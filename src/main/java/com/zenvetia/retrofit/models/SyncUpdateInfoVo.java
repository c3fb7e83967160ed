/*
 * Holds a sync result: a continue-seek flag, a ContactCompareAction list, and the resulting time
 * strings.
 */
package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class SyncUpdateInfoVo {
    public boolean isNeedContactContinueSeek;
    public ArrayList<ContactCompareAction> contactCompareActionList;

    public String firstSyncTimeResult;
    public String contactLastRecTimeResult;
    public String contactContinueSeekTimeResult;
}
