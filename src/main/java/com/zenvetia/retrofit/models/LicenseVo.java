/*
 * Holds three license status values as plain strings, each null until set.
 */
package com.zenvetia.retrofit.models;

public class LicenseVo {
    public String licenseMode;
    public String subscriptionStatus;
    public String serverRegisterStatus;
}
