/*
 * Four account role strings held as static String constants, each prefixed ROLE_ in both
 * identifier and value.
 */
package com.zenvetia.retrofit.enums;

public class EnumAccountRole {
    public static final String ROLE_OWNER = "ROLE_OWNER";
    public static final String ROLE_BOSS = "ROLE_BOSS";
    public static final String ROLE_SUBORDINATE = "ROLE_SUBORDINATE";
    public static final String ROLE_OTHER = "ROLE_OTHER";

    public EnumAccountRole() {
    }
}
