/*
 * Reads and orders group rows in the WCGroup table through the shared mSQL handle, and never opens
 * the database itself. queryGroup maps the first row with a given GUID to a GroupModel, replacing
 * the stored name with a localized string for the two default GUIDs. queryGroupsNoCount lists
 * GUIDs by CategoryOrder and calls queryGroup for each one, so every group costs a second query.
 * updateGroupsOrderByIdList writes list positions into CategoryOrder, which is the column that
 * listing sorts on.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.models.group.GroupModel;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;

public class Group extends DatabaseBase {
	
	
	/**
	 * 以群組唯一編號, 讀取相對應的
	 * 群組. 
	 * 
	 * @param id			群組編號
	 * @return				讀取到的群組資料
	 */
	public static GroupModel queryGroup(Context context, String id) 
	{	
		Log.d("ZenveTia", "queryGroup START: ["+id+"]");

		GroupModel model = null;
		
		// Without an earlier openDatabase this returns null, even for a GUID that exists.
		if (mSQL != null)
		{
			Cursor cursor = mSQL.rawQuery(
					"SELECT * FROM WCGroup WHERE GUID=?", new String[]{String.valueOf(id)});
		
			if (cursor != null) 
			{
				// Only the first matching row is read; other rows with the same GUID are ignored.
				if (cursor.moveToFirst()) 
				{
					model = new GroupModel();
					model.mID = id;
					
					// The comparison ignores case, so a lower-case copy of a default GUID still
					// gets the localized name.
					if( model.mID.compareToIgnoreCase(Global.DEFAULT_UUID.ALL) == 0)
					{
						model.mName = context.getResources().getString(R.string.Com_AllContacts);
					}
					else if( model.mID.compareToIgnoreCase(Global.DEFAULT_UUID.UNFILED) == 0)
					{
						model.mName = context.getResources().getString(R.string.Com_DefaultCategory_UnFiled);
					}
					else
					{
						model.mName	= cursor.getString(cursor.getColumnIndex("Name"));	// 面對使用者的群組名稱
					}
					
					model.mCategoryType	= cursor.getString(cursor.getColumnIndex("Type"));	// 群組的類型
					model.mModifiedTime		= cursor.getString(cursor.getColumnIndex("ModifiedTime"));		// 這個 row 上一次異動的時間
				}
			
				cursor.close();
			}
		}

		Log.d("ZenveTia", "queryGroup END: ["+model+"]");

		return model;
	}
	
	/**
	 * 取得群組的總數
	 */
	public static int queryAllGroupCount()
	{
		if (mSQL != null)
			return (int) DatabaseUtils.longForQuery(mSQL, "SELECT COUNT(DISTINCT GUID) FROM WCGroup", null);

		return 0;
	}

	/**
	 * All groups in their stored order (CategoryOrder), read as queryGroup reads one, without
	 * contact counts.
	 */
	public static ArrayList<GroupModel> queryGroupsNoCount(Context context)
	{
		ArrayList<GroupModel> groups = new ArrayList<GroupModel>();
		if (mSQL != null)
		{
			Cursor cursor = mSQL.rawQuery("SELECT GUID FROM WCGroup ORDER BY CategoryOrder", null);
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					// queryGroup runs its own query per row; any GUID it returns null for is
					// skipped.
					GroupModel model = queryGroup(context, cursor.getString(0));
					if (model != null)
						groups.add(model);
				}
				cursor.close();
			}
		}
		return groups;
	}

	/**
	 * Stores the groups' order as the position of each GUID in the list.
	 */
	public static void updateGroupsOrderByIdList(ArrayList<String> ids)
	{
		if (mSQL == null || ids == null)
			return;
		// For ids ["a","b"], group a gets order 0 and b gets 1; GUIDs not in the list keep their
		// old values.
		for (int i = 0; i < ids.size(); i++)
			mSQL.execSQL("UPDATE WCGroup SET CategoryOrder=? WHERE GUID=?", new Object[]{i, ids.get(i)});
	}
}
