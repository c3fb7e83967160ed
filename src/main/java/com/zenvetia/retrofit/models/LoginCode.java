/*
 * Holds a code and two hwid strings, each null until set.
 */
package com.zenvetia.retrofit.models;

public class LoginCode {
    public String code;
    public String hwid1;
    public String hwid2;
}
