/*
 * Carries one page of NoticeDto items in data, with totalCount and totalPages as ints beside the
 * error fields.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.NoticeDto;

import java.util.ArrayList;

public class PageResponseNoticeDtoResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public int totalCount;

    public int totalPages;

    public ArrayList<NoticeDto> data;
}
