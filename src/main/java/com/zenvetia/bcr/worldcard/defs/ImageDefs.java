/*
 * Holds the numeric codes for image processing modes and the strings used to build image file
 * names.
 */
package com.zenvetia.bcr.worldcard.defs;

public class ImageDefs {

	public static class IMAGE_PROCESS {
		public static final int NONE = 0; 
		public static final int TWIST = 1;
		public static final int LIGHTING = 2;
		public static final int AUTO = 3; 
	}
	
	/**
	 * Includes the leading dot, so it can be appended to a base name as is.
	 */
	public static final String FILE_EXT_JPG = ".jpg";
	
	public static final String IMAGE_NAME_PROFILE = "Photo";
	public static final String IMAGE_NAME_SYNC = "Sync";
	/**
	 * Starts with an underscore, unlike the other names.
	 */
	public static final String IMAGE_NAME_THUMB = "_thumb";
	public static final String IMAGE_NAME_LOAD = "Load";
	public static final String IMAGE_NAME_FRONT = "Front";
	public static final String IMAGE_NAME_REAR = "Back";
	public static final String IMAGE_NAME_MYCARD = "MYCARD";
	public static final String IMAGE_NAME_MYCARD_PROFILE = "PROFILE";
}
