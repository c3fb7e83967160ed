/*
 * Logo, front and rear image type strings; EnumImageType holds the same three.
 */
package com.zenvetia.retrofit.enums;

public class EnumContactImageType {

    public static final String LOGO = "LOGO";
    public static final String FRONT = "FRONT";
    public static final String REAR = "REAR";

    public EnumContactImageType() {
    }
}
