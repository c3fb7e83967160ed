/*
 * Wraps one VersionInfo as data alongside the error code and two messages.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.VersionInfo;

public class VersionInfoResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public VersionInfo data;
}
