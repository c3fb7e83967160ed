/*
 * Carries an ArrayList of CategoryInfo as data, along with an error code, a message and an
 * exception message.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.CategoryInfo;

import java.util.ArrayList;

public class CategoryInfoListResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public ArrayList<CategoryInfo> data;
}
