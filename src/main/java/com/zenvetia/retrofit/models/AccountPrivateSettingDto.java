package com.zenvetia.retrofit.models;

import java.util.ArrayList;

public class AccountPrivateSettingDto{
	public String userCRMExportMode; // U["AUTO_EXPORT_CONTACT", "AUTO_EXPORT_OPPORTUNITY", "MANUAL_EXPORT", "AUTO_SYNC_CONTACT"]
	public String userCRMAccount; // Uvarchar(256)
	/**
	 * The CRM password sits here as a plain String field.
	 */
	public String userCRMPassword; // Uvarchar(256)
	public String userCRMSecretToken; // Uvarchar(256)
	public String crmUrl; // Uvarchar(256)
	/**
	 * There is one list per share item, yet each AccountShareTargetDto also names its shareItem;
	 * keep both in step.
	 */
	public ArrayList<AccountShareTargetDto> contactShareTargets; // U
	public ArrayList<AccountShareTargetDto> taskShareTargets; // U
	public ArrayList<AccountShareTargetDto> activityShareTargets; // U
	public String globalShareRule; // U["AUTO_SHARE_WITH_MY_AD_GROUP", "AUTO_SHARE_WITH_ALL", "NO_AUTO_SHARE"]
	public String crmCompanyAssignmentOption; // U["ASSIGN_TO_ME", "DO_NOT_ASSIGN"]
	public String sortingOrder; // U["NAME", "COMPANY", "CREATE_TIME"]
	public String mapEngine; // U["GOOGLE", "BING"]
	public String westernSurnameOrder; // U["FIRST_THEN_LAST", "LAST_THEN_FIRST"]
	public String asianSurnameOrder; // U["LAST_THEN_FIRST", "FIRST_THEN_LAST"]
	public String modifytime; // U varchar(32)
	public String lastexporttime; // U varchar(32)
	/**
	 * This is a primitive int, so an unset count reads 0, indistinguishable from no exports.
	 */
	public int lastexportcount; // U 
	/**
	 * This and the other booleans here are primitives; they read false when unset.
	 */
	public boolean addnoteinfoAfterRecog;  
	public boolean editAfterRecog;   
	public String identificationResult; // U["ASK_ME", "YES_DIRECTLY", "NO_DIRECTLY"] 
	public String userStoredCRMType;    // U["USER_CRM", "SITE_CRM"]
	public String userStoredContactServerType; // U["USER_CONTACT_SERVER", "SITE_CONTACT_SERVER"]
	public boolean autoShare; 
	public String userContactServerAccount; // Uvarchar(256)
	public String userContactServerExportMode; // U["AUTO_EXPORT", "MANUAL_EXPORT"]
}
