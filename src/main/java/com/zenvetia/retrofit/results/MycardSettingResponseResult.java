/*
 * Carries an ArrayList of MycardSetting as data, with errorData typed as a String alongside the
 * error fields.
 */
package com.zenvetia.retrofit.results;

import com.zenvetia.retrofit.models.MycardSetting;

import java.util.ArrayList;

public class MycardSettingResponseResult {
    public int errorCode;

    public String message;

    public String exceptionMessage;

    public String errorData;

    public ArrayList<MycardSetting> data;
}
