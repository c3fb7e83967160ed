/*
 * Sync actions assigned to a contact or category after comparison, telling whether the server
 * copy, the client copy, or neither should change.
 */
package com.zenvetia.retrofit.enums;

public class EnumUpdateAction {
	public static final String DO_NOTHING = "DO_NOTHING";
	public static final String DEL_SERVER = "DEL_SERVER";
	public static final String UPDATE_SERVER = "UPDATE_SERVER";
	public static final String ADD_SERVER = "ADD_SERVER";
	public static final String ADD_OR_UPDATE_CLIENT = "ADD_OR_UPDATE_CLIENT";
	public static final String DEL_CLIENT = "DEL_CLIENT";
	public static final String UPDATE_CLIENT = "UPDATE_CLIENT";
	public static final String UNCHECK = "UNCHECK";
}
