/*
 * NO_ISSUE plus three other lock status strings, each a public static String constant whose value
 * equals its identifier.
 */
package com.zenvetia.retrofit.enums;

public class EnumLockedStatus {

    public static final String NO_ISSUE = "NO_ISSUE";
    public static final String ACCOUNT_NOT_ACTIVE_EXPIRED = "ACCOUNT_NOT_ACTIVE_EXPIRED";
    public static final String SUBSCRIPTION_TEMPLATE_INVALIDATE = "SUBSCRIPTION_TEMPLATE_INVALIDATE";
    public static final String LOGIN_FAIL = "LOGIN_FAIL";

    public EnumLockedStatus() {
    }
}
