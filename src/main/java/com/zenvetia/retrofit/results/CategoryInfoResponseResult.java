/*
 * Holds a single CategoryInfo as data alongside the error code and message strings.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.CategoryInfo;

public class CategoryInfoResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public CategoryInfo data;
}
