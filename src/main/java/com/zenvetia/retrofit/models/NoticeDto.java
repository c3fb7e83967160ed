/*
 * Holds one notice as guid, category, type, content, time and sender strings, plus a viewed flag
 * that defaults to false.
 */
package com.zenvetia.retrofit.models;

public class NoticeDto {
    public String guid;

    public String notifyCategory;

    public String notifyType;

    public String notifyContent;
    public boolean viewed;
    public String notifyTime;
    public String senderName;
    public String senderGuid;
}
