/*
 * Carries one page of ContactSimpleInfoDto items in data, with totalCount and totalPages as ints
 * and an untyped errorData.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.ContactSimpleInfoDto;

import java.util.ArrayList;

public class ContactSimpleInfoDtoPageResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public Object errorData;

    public int totalCount;

    public int totalPages;

    public ArrayList<ContactSimpleInfoDto> data;
}
