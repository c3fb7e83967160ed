/*
 * Carries a list of GuidWithData entries as data, with an untyped errorData and the usual error
 * fields.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.GuidWithData;

import java.util.ArrayList;

public class ListResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public Object errorData;

    public ArrayList<GuidWithData> data;
}
