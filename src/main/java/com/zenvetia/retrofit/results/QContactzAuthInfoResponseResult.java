/*
 * Holds a QContactzSecurityInfo as data with an untyped errorData, the error code and the
 * messages.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.QContactzSecurityInfo;

public class QContactzAuthInfoResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public Object errorData;

    public QContactzSecurityInfo data;
}
