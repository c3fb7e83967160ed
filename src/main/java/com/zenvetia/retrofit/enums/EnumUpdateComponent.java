/*
 * Names of contact parts (content, front and back images, category, logo, share accounts) used in
 * the updateComponents lists of ContactUpdateVo and ContactCheckResultVo.
 */
package com.zenvetia.retrofit.enums;

public class EnumUpdateComponent {
	public static final String UC_CONTENT = "UC_CONTENT";
	public static final String UC_FRONT_IMAGE = "UC_FRONT_IMAGE";
	public static final String UC_BACK_IMAGE = "UC_BACK_IMAGE";
	public static final String UC_CATEGORY = "UC_CATEGORY";
	public static final String UC_LOGO = "UC_LOGO";
	public static final String UC_SHARE_ACCOUNT = "UC_SHARE_ACCOUNT";
}
