/*
 * Category constants: marker GUIDs for special nodes, -1 as the local category index, and limits
 * of 3 and 50. The fields are not final, so they are read at run time.
 */
package com.zenvetia.bcr.worldcard.defs;

public class GroupDefs {
	public static String EMPTY_NODE_GUID = "empty";
	public static long LOCAL_CATEGORY_INDEX = -1L;
	public static String STARRED_IN_ANDROID = "Starred in Android";
    public static String SHARED_ALL_NODE_GUID = "SHARED_ALL_NODE_GUID";
    public static String SHARED_UNDOWNLOAD_NODE_GUID = "SHARED_UNDOWNLOAD_NODE_GUID";
    public static int LIMIT_HIERARCHY_OF_CATEGORY = 3;
    public static int LIMIT_THRESHOLD_OF_CATEGORY = 50;
}
