/*
 * Carries a CRMSettingsDto payload with an error code, a message and an exception message.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.CRMSettingsDto;

public class CRMSettingsResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public CRMSettingsDto data;
}
