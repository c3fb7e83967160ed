/*
 * Front, rear and logo image type strings as static constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumImageType {

    public static final String FRONT = "FRONT";
    public static final String REAR = "REAR";
    public static final String LOGO = "LOGO";

    public EnumImageType() {
    }
}
