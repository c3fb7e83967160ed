/*
 * Add, remove, remove-all and overwrite share action strings as public static constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumShareAction {
    public static final String ADD = "ADD";
    public static final String REMOVE = "REMOVE";
    public static final String REMOVE_ALL = "REMOVE_ALL";
    public static final String OVERWRITE = "OVERWRITE";

    public EnumShareAction() {
    }
}
