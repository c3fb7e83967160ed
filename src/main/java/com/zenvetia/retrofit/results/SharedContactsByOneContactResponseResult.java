/*
 * Carries an ArrayList of AccountBeSharedByOneContact as data next to an error code and two
 * message strings.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.AccountBeSharedByOneContact;

import java.util.ArrayList;

public class SharedContactsByOneContactResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public ArrayList<AccountBeSharedByOneContact> data;
}
