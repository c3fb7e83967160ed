/*
 * Carries an ArrayList of ContactDownloadStatus as data with an error code, a message and an
 * exception message.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.ContactDownloadStatus;

import java.util.ArrayList;

public class StatusResponeResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public ArrayList<ContactDownloadStatus> data;
}
