/*
 * Holds an ArrayList of ContactSimpleInfoDto as data, with no paging counts, plus the error code
 * and messages.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.ContactSimpleInfoDto;

import java.util.ArrayList;

public class ContactSimpleInfoDtoListResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public ArrayList<ContactSimpleInfoDto> data;
}
