/*
 * Holds an error code, a message and an exception message alongside a single AccountInfoLess as
 * data.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.AccountInfoLess;

public class AccountInfoLessResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public AccountInfoLess data;
}
