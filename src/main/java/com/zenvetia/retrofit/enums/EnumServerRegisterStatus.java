/*
 * Five server registration status strings, covering activation, trial use and expiry, and
 * reinitialization, each a public static String constant.
 */
package com.zenvetia.retrofit.enums;

public class EnumServerRegisterStatus {

    public static final String NOT_ACTIVED = "NOT_ACTIVED";
    public static final String ACTIVED = "ACTIVED";
    public static final String TRIAL_USE = "TRIAL_USE";
    public static final String TRIAL_EXPIRED = "TRIAL_EXPIRED";
    public static final String NEED_REINITIAL = "NEED_REINITIAL";

    public EnumServerRegisterStatus() {
    }
}
