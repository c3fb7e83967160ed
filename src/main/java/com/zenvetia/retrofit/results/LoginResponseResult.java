/*
 * Returns LoginInfo as data, a typed ErrorData as errorData and a LoginCode, alongside the error
 * code and message strings.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.ErrorData;
import com.zenvetia.retrofit.models.LoginCode;
import com.zenvetia.retrofit.models.LoginInfo;

public class LoginResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public LoginInfo data;

    public ErrorData errorData;

    public LoginCode loginCode;
}
