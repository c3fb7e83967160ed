/*
 * Holds one AccountPrivateSettingDto as data next to the error code and both message strings.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.AccountPrivateSettingDto;

public class AllUserSettingResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public AccountPrivateSettingDto data;
}
