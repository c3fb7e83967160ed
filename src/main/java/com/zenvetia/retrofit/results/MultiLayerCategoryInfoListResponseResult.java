/*
 * Carries an ArrayList of CategoryInfoMultiLayer as data, with an untyped errorData beside the
 * error code and messages.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.CategoryInfoMultiLayer;

import java.util.ArrayList;

public class MultiLayerCategoryInfoListResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public Object errorData;

    public ArrayList<CategoryInfoMultiLayer> data;
}
