/*
 * Admin, normal user and read-only user role strings as static constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumRole {

    public static final String ADMIN = "ADMIN";
    public static final String NORMAL_USER = "NORMAL_USER";
    public static final String READ_ONLY_USER = "READ_ONLY_USER";

    public EnumRole() {
    }
}
