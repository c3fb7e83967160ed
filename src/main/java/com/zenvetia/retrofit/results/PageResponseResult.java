/*
 * Carries one page of ContactSimpleInfoDto items plus totalCount and totalPages, but has no
 * errorData field.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.ContactSimpleInfoDto;

import java.util.ArrayList;

public class PageResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public int totalCount;

    public int totalPages;

    public ArrayList<ContactSimpleInfoDto> data;
}
