/*
 * Records one sync error; the four-argument constructor fills guid, action, code and message and
 * stamps the current time.
 */
package com.zenvetia.retrofit.models;

import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;

public class SyncErrorContactInfo {
    public String mGuid;
    public String mUpdateAction;
    public String mDateTime;
    public int mErrorCode;
    public String mMessage;
    public String mDisplayName;
    public int mNotFoundCardNumber;

    /**
     * Leaves all fields at their defaults, mDateTime included.
     */
    public SyncErrorContactInfo()
    {
    }

    public SyncErrorContactInfo(String guid, String action, int errCode, String msg)
    {
        mGuid = guid;
        mUpdateAction = action;
        // The timestamp pattern keeps millisecond precision; mDisplayName and mNotFoundCardNumber
        // stay unset here.
        mDateTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
        mErrorCode = errCode;
        mMessage = msg;
    }
}
