/*
 * Holds one public static reference per database helper, eight in all, so any class can reach them
 * as DBManager.mCard and the like. Nothing here creates them, so each stays null until some code
 * assigns it.
 */
package com.zenvetia.bcr.worldcard.managers;

import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.managers.database.Category;
import com.zenvetia.bcr.worldcard.managers.database.Group;
import com.zenvetia.bcr.worldcard.managers.database.Mapping;
import com.zenvetia.bcr.worldcard.managers.database.Sync;
import com.zenvetia.bcr.worldcard.managers.database.ToggledCategory;
import com.zenvetia.bcr.worldcard.managers.database.WCXF;

public class DBManager {
	public static ToggledCategory mToggledCategory;
	public static Category mCategory;
	public static Group mGroup;
	/**
	 * UserInfoFragment uses this helper to read and write the extended account record.
	 */
	public static Card mCard;
	public static Batch mBatch;
	public static Mapping mMapping;
	public static Sync mSync;
	public static WCXF mWcxf;
}
