/*
 * Application subclass whose static fields hold process-wide state: login and main-screen flags,
 * the card IDs chosen for import or export, and lists kept for export error notifications.
 */
package com.zenvetia.bcr.worldcard.activities;

import androidx.multidex.MultiDexApplication;

import java.util.ArrayList;

public class Global extends MultiDexApplication {
	public static boolean mIsMain			= false;
	public static boolean mIsLogin			= false;
	public static boolean mIsTable			= false;
	public static boolean mIsClosingApp		= false;

	// For Import/Export usage
	public static ArrayList<String> mCardIDsSelected = new ArrayList<>();

	public static ArrayList<String> mNotificationExportErrorUuidList = new ArrayList<>();
	public static ArrayList<String> mNotificationExportErrorMessageList = new ArrayList<>();
	public static ArrayList<String> mNotificationExportErrorNameList = new ArrayList<>();
	public static ArrayList<String> mNotificationExportErrorCompanyList = new ArrayList<>();

	/**
	 * These fields are non-final statics, so any code can reassign them at runtime.
	 */
	public static class DEFAULT_UUID {
		public static String ALL = "";
		public static String FAVORITES = "";
		public static String UNFILED = "";
		public static String UNVERIFIED = "UNVERIFIED";
	}
}
