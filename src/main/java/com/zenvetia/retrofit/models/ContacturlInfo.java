/*
 * Holds one URL entry as four public strings, each null until set.
 */
package com.zenvetia.retrofit.models;

public class ContacturlInfo {
    public String guid;
    public String recognizeSource;
    public String type;
    public String value;
}
