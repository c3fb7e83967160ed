/*
 * Carries an error code, a message, an exception message and a list of AccountInfoLess items as
 * data.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.AccountInfoLess;

import java.util.ArrayList;

public class AccountInfoLessListResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public ArrayList<AccountInfoLess> data;
}
