/*
 * Returns AccountsShareContactToMe entries as an ArrayList in data, which stays null when nothing
 * assigns it.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.AccountsShareContactToMe;

import java.util.ArrayList;

public class AccountsShareToMeResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public ArrayList<AccountsShareContactToMe> data;
}
