/*
 * Three identification result strings, BIG5, GB and CONTACT_CONTENT, as static constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumIdentificationResult {

    public static final String BIG5 = "BIG5";
    public static final String GB = "GB";
    public static final String CONTACT_CONTENT = "CONTACT_CONTENT";

    public EnumIdentificationResult() {
    }
}
