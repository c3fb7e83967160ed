/*
 * Pairs a CRM account and export mode with a Salesforce token object.
 */
package com.zenvetia.retrofit.models;

public class UpdateCRMTokenVo {
    public String userCRMAccount;
    public SalesforceUserAgentAuthToken salesforceUserAgentAuthToken;
    public String crmexportMode;
}
