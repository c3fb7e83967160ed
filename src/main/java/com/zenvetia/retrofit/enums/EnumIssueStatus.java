/*
 * Four issue status strings, PRE_WARNING through LOCKED, as public static constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumIssueStatus {

    public static final String PRE_WARNING = "PRE_WARNING";
    public static final String WARNING = "WARNING";
    public static final String OK = "OK";
    public static final String LOCKED = "LOCKED";

    public EnumIssueStatus() {
    }
}
