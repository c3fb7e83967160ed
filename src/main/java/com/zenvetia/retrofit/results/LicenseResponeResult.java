/*
 * Holds a LicenseVo as data, plus an untyped errorData object next to the error fields.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.LicenseVo;

public class LicenseResponeResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public Object errorData;

    public LicenseVo data;
}
