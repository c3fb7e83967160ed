/*
 * Pairs one CategoryOrderInfo payload with an error code, a message and an exception message.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.CategoryOrderInfo;

public class CategoryOrderInfoResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public CategoryOrderInfo data;
}
