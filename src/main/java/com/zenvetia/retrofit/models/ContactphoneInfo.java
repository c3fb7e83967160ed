/*
 * Holds one phone entry as four public strings, each null until set.
 */
package com.zenvetia.retrofit.models;

public class ContactphoneInfo {
    public String guid;
    public String recognizeSource;
    public String type;
    public String value;
}
