/*
 * Response envelope with an error code, QContactzEmailInfo data, two message strings, and
 * errorData typed only as Object.
 */
package com.zenvetia.retrofit.models;

public class QContactzEmailResponseResult {
    public int errorCode;
    public QContactzEmailInfo data;
    public String message;
    public Object errorData;
    public String exceptionMessage;
}
