/*
 * Add, delete and modify action codes, each an AT_-prefixed String constant.
 */
package com.zenvetia.retrofit.enums;

public class EnumAction {

    public static final String AT_ADD = "AT_ADD";
    public static final String AT_DEL = "AT_DEL";
    public static final String AT_MODIFY = "AT_MODIFY";

    public EnumAction() {
    }
}
