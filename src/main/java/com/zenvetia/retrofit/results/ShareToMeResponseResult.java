/*
 * Holds an ArrayList of AccountShareContactToMe as data with an error code, a message and an
 * exception message.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.AccountShareContactToMe;

import java.util.ArrayList;

public class ShareToMeResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public ArrayList<AccountShareContactToMe> data;
}
