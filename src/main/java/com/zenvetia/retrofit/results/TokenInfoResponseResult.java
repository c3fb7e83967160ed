/*
 * Carries a TokenInfo as data and a typed ErrorData as errorData, beside the error code and
 * messages.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.ErrorData;
import com.zenvetia.retrofit.models.TokenInfo;

public class TokenInfoResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public TokenInfo data;

    public ErrorData errorData;
}
