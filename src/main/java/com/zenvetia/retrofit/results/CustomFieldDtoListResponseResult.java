/*
 * Holds an ArrayList of CustomFieldDto as data with an error code, a message and an exception
 * message.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.CustomFieldDto;

import java.util.ArrayList;

public class CustomFieldDtoListResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public ArrayList<CustomFieldDto> data;
}
