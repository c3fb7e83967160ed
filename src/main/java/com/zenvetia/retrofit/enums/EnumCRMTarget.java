/*
 * Three CRM target strings; SUGAR_CRM has the same value as EnumCRMType.SUGAR_CRM.
 */
package com.zenvetia.retrofit.enums;

public class EnumCRMTarget {

    public static final String SUGAR_CRM = "SUGAR_CRM";
    public static final String SALESFORCE_CONTACT = "SALESFORCE_CONTACT";
    public static final String SALESFORCE_LEAD = "SALESFORCE_LEAD";

    public EnumCRMTarget() {
    }
}
