/*
 * Pairs a contact server account, server and export mode with a ContactAuthToken.
 */
package com.zenvetia.retrofit.models;

public class UpdateContactServerTokenVo {
    public String userContactServerAccount;
    public ContactAuthToken authToken;
    public String supportContactServer;
    public String contactServerExportMode;
}
