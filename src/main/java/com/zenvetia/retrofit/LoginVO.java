/*
 * Holds login request fields as public mutable strings, each null until set.
 */
package com.zenvetia.retrofit;

public class LoginVO {
    public String email;
    public String password;
    public String deviceId;
    public String deviceName;
    public String clientLocalTime;
    public String platform;
}
