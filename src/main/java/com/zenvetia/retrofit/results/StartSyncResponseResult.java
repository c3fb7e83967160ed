/*
 * Holds a SyncUpdateInfoVo as data together with the error code and message strings.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.SyncUpdateInfoVo;

public class StartSyncResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public SyncUpdateInfoVo data;
}
