package com.zenvetia.retrofit.enums;

public class EnumUserCRMExportMode {
	public static final String AUTO_EXPORT_CONTACT = "AUTO_EXPORT_CONTACT";				// scanned data => contact
	public static final String AUTO_EXPORT_OPPORTUNITY = "AUTO_EXPORT_OPPORTUNITY";			// scanned data => opportunity (if have oppName) or contact
	public static final String MANUAL_EXPORT = "MANUAL_EXPORT";							// scanned data => no auto-export
	/**
	 * Same string as in EnumUserContactExportMode; the field, not the value, tells the two
	 * settings apart.
	 */
	public static final String AUTO_SYNC_CONTACT = "AUTO_SYNC_CONTACT";
}
