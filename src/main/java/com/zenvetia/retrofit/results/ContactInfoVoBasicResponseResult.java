/*
 * Wraps one ContactInfoVo as data together with an error code, a message and an exception message.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.ContactInfoVo;

public class ContactInfoVoBasicResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public ContactInfoVo data;
}
