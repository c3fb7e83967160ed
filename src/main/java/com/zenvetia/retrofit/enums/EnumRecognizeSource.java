/*
 * Front card, back card and manual recognize source strings as static constants.
 */
package com.zenvetia.retrofit.enums;

public class EnumRecognizeSource {

    public static final String FRONT_CARD = "FRONT_CARD";
    public static final String BACK_CARD = "BACK_CARD";
    public static final String MANUAL = "MANUAL";

    public EnumRecognizeSource() {
    }
}
