/*
 * Wraps a list of AccountShareTargetDto entries in data, next to an error code, a message and an
 * exception message.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.AccountShareTargetDto;

import java.util.ArrayList;

public class AccountShareTargetListResponseResult {
    public int errorCode;
    
    public String message;

    public String exceptionMessage;
    
    public ArrayList<AccountShareTargetDto> data;
}
