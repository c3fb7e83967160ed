/*
 * Two CRM type strings held as static String constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumCRMType {
    public static final String SUGAR_CRM = "SUGAR_CRM";
    public static final String SALESFORCE = "SALESFORCE";

    public EnumCRMType() {
    }
}
