/*
 * Carries a ContactProfile payload beside an error code and two message strings.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.ContactProfile;

public class ContactProfileResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public ContactProfile data;
}
