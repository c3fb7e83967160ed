/*
 * Contact server support value, export mode and account credentials.
 */
package com.zenvetia.retrofit.models;

public class ContactServerSettingsDto {
	public String supportContactServer; // U
	public String contactServerExportMode; // U["AUTO_EXPORT", "MANUAL_EXPORT"]
	public String account; // Uvarchar(256)
	public String password; // Uvarchar(256)
}
