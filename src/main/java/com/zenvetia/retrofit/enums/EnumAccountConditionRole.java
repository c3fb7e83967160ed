/*
 * Three account condition role strings, each value matching its constant's identifier.
 */
package com.zenvetia.retrofit.enums;

public class EnumAccountConditionRole {
    public static final String CREATOR = "CREATOR";
    public static final String EDITOR = "EDITOR";
    public static final String OWNER = "OWNER";

    public EnumAccountConditionRole() {
    }
}
