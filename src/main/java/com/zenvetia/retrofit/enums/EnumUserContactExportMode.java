package com.zenvetia.retrofit.enums;

/**
 * Values for userContactServerExportMode and contactServerExportMode; MANUAL_EXPORT also appears
 * among the CRM modes.
 */
public class EnumUserContactExportMode {
	public static final String AUTO_EXPORT 		= "AUTO_EXPORT";		// Auto export
	public static final String MANUAL_EXPORT 	= "MANUAL_EXPORT"; 		// Manual Export
	public static final String AUTO_SYNC_CONTACT = "AUTO_SYNC_CONTACT"; 		// Auto sync contact to contactserver 
}
