/*
 * Holds error-code string constants in the nested ErrorCode class. There is no logic here, only
 * names with matching values.
 */
package com.zenvetia.contact;

public class SalesforceDefs {
	/**
	 * Each constant's value is spelled exactly like its own name, so a code string can be compared
	 * against these constants directly with equals.
	 */
	public static class ErrorCode {
		public static final String CRM_TOKEN_INVALID = "CRM_TOKEN_INVALID";
		public static final String STRING_TOO_LONG = "STRING_TOO_LONG";
		public static final String INVALID_EMAIL_ADDRESS = "INVALID_EMAIL_ADDRESS";
		public static final String INSUFFICIENT_ACCESS_OR_READONLY = "INSUFFICIENT_ACCESS_OR_READONLY";
		public static final String REQUEST_LIMIT_EXCEEDED = "REQUEST_LIMIT_EXCEEDED";
		public static final String FIELD_INTEGRITY_EXCEPTION = "FIELD_INTEGRITY_EXCEPTION";
		public static final String REQUIRED_FIELD_MISSING = "REQUIRED_FIELD_MISSING";
		public static final String API_DISABLED_FOR_ORG = "API_DISABLED_FOR_ORG";
		public static final String CANNOT_INSERT_UPDATE_ACTIVATE_ENTITY = "CANNOT_INSERT_UPDATE_ACTIVATE_ENTITY";
		public static final String DUPLICATES_DETECTED = "DUPLICATES_DETECTED";
		public static final String INVALID_OPERATION_WITH_EXPIRED_PASSWORD = "INVALID_OPERATION_WITH_EXPIRED_PASSWORD";
		public static final String MAX_CONTACT_NUMBER_IN_PRIVATE_REACHED = "MAX_CONTACT_NUMBER_IN_PRIVATE_REACHED"; // PERSONAL加入數量達上限
		public static final String MAX_CONTACT_NUMBER_IN_DB_REACHED = "MAX_CONTACT_NUMBER_IN_DB_REACHED"; // 所有使用QContact聯絡人數總數量已達上限
		public static final String MAX_CONTACT_NUMBER_OWNING_REACHED = "MAX_CONTACT_NUMBER_OWNING_REACHED"; // PERSONAL/GROUP/ALL 聯絡人數量已達上限
		public static final String STORAGE_LIMIT_EXCEEDED = "STORAGE_LIMIT_EXCEEDED";
	}
}
