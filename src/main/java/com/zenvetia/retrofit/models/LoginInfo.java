/*
 * Bundles login results: account, token and server status objects plus server strings;
 * isNeedChangePassword defaults to false.
 */
package com.zenvetia.retrofit.models;

public class LoginInfo {
    public AccountInfo accountInfo;

    public TokenInfo tokenInfo;

    public ServerStatus serverStatus;

    public String databaseCreateTime;

    public String serverVersion;

    public String serverTime;

    public String serverId;

    public boolean isNeedChangePassword = false;
}
