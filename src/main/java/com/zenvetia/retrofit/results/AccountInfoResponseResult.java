/*
 * Pairs an error code and two message strings with one AccountInfo payload.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.AccountInfo;

public class AccountInfoResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public AccountInfo data;
}
