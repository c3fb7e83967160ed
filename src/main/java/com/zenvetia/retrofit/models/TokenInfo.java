/*
 * Holds a token with platform strings and created, expired and invalid time strings.
 */
package com.zenvetia.retrofit.models;

public class TokenInfo {
    public String platform;
    public String platformCategory;
    public String token;
    public String createdTime;
    public String expiredTime;
    public String invalidTime;
}
