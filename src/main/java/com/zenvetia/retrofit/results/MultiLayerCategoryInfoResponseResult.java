/*
 * Holds a single CategoryInfoMultiLayer as data together with an untyped errorData and the error
 * fields.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.CategoryInfoMultiLayer;

public class MultiLayerCategoryInfoResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public Object errorData;

    public CategoryInfoMultiLayer data;
}
