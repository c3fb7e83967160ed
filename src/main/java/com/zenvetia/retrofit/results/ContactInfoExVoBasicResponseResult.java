/*
 * Wraps a single ContactInfoExVo as data with the usual error code and messages.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.ContactInfoExVo;

public class ContactInfoExVoBasicResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public ContactInfoExVo data;
}
