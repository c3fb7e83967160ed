/*
 * Holds an ArrayList of NoticeDto as data with an error code, a message and an exception message.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.NoticeDto;

import java.util.ArrayList;

public class NotificationListResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public ArrayList<NoticeDto> data;
}
