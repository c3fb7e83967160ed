/*
 * Holds the last export count, zero by default, and the last export time string.
 */
package com.zenvetia.retrofit.models;

public class UserExportInfoVo {
    public int lastExportCount;
    public String lastExportTime;
}
