/*
 * Two subscription status strings, each value the same text as its identifier.
 */
package com.zenvetia.retrofit.enums;

public class EnumAccountSubscriptionStatus {

    public static final String TEMPLATE_INVALIDATE = "TEMPLATE_INVALIDATE";
    public static final String IN_SUBSCRIPTION = "IN_SUBSCRIPTION";

    public EnumAccountSubscriptionStatus() {
    }
}
