/*
 * String keys for three maximum contact count system properties, one each for server, private and
 * public scopes.
 */
package com.zenvetia.retrofit.enums;

public class EnumSystemProperty {
	public static final String MAX_CONTACT_COUNT_IN_SERVER = "MAX_CONTACT_COUNT_IN_SERVER";
	public static final String MAX_CONTACT_COUNT_IN_PRIVATE = "MAX_CONTACT_COUNT_IN_PRIVATE";
	public static final String MAX_CONTACT_COUNT_IN_PUBLIC = "MAX_CONTACT_COUNT_IN_PUBLIC";
}
