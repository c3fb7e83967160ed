/*
 * One user's CRM export mode, credentials, secret token and company assignment option.
 */
package com.zenvetia.retrofit.models;

public class CRMSettingsDto {
    public String userCRMExportMode;
    public String userCRMAccount;
    public String userCRMPassword;
    public String userCRMSecretToken;
    public String companyAssignmentOption;
}
