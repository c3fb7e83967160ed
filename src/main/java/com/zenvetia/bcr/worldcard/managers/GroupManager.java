/*
 * Resolves category display names: the four built-in GUIDs get localized string resources, and any
 * other GUID is looked up with Category.queryCategory. The name methods write the resolved name
 * back into the model they are given. queryTreeOfCategory follows parent GUIDs to build a
 * slash-separated path, and loadVisibleGroups filters built-ins out of the full category list.
 */
package com.zenvetia.bcr.worldcard.managers;

import android.content.Context;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.managers.database.Category;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;

public class GroupManager {


	/**
	 * A null model or GUID is left unchanged. Custom categories are queried only when their name
	 * is null or empty, so an existing name is kept.
	 */
	public static void updateGroupName(Context mContext, CategoryModel categoryModel) {
		if (categoryModel == null || categoryModel.mGUID == null) 
			return;
		if (categoryModel.mGUID.equals(Global.DEFAULT_UUID.ALL))
			categoryModel.mName = mContext.getResources().getString(R.string.Com_DefaultCategory_All);
		else if (categoryModel.mGUID.equals(Global.DEFAULT_UUID.FAVORITES))
			categoryModel.mName = mContext.getResources().getString(R.string.Com_DefaultGroup_Favorites);
		else if (categoryModel.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED))
			categoryModel.mName = mContext.getResources().getString(R.string.Com_DefaultGroup_UnVerified);
		else if (categoryModel.mGUID.equals(Global.DEFAULT_UUID.UNFILED))
			categoryModel.mName = mContext.getResources().getString(R.string.Com_DefaultCategory_UnFiled);
		else if (StringUtil.isNullOrEmpty(categoryModel.mName)) {
			CategoryModel cm  = Category.queryCategory(mContext, categoryModel.mGUID);
			if (cm != null) {
				categoryModel.mName = cm.mName;
			}
		}
	}
	/**
	 * Unlike updateGroupName, this always re-reads custom categories from the database. It returns
	 * "" for a null model or GUID, or when the category isn't found.
	 */
	public static String queryTreeOfCategory(Context mContext, CategoryModel catgoryModel) {
		String result = "";
		if (catgoryModel == null || catgoryModel.mGUID == null) 
			return result;
		if (catgoryModel.mGUID.equals(Global.DEFAULT_UUID.ALL))
		{
			catgoryModel.mName = mContext.getResources().getString(R.string.Com_DefaultCategory_All);
			result = catgoryModel.mName;
		}
		else if (catgoryModel.mGUID.equals(Global.DEFAULT_UUID.FAVORITES))
		{
			catgoryModel.mName = mContext.getResources().getString(R.string.Com_DefaultGroup_Favorites);
			result = catgoryModel.mName;
		}
		else if (catgoryModel.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED))
		{
			catgoryModel.mName = mContext.getResources().getString(R.string.Com_DefaultGroup_UnVerified);
			result = catgoryModel.mName;
		}
		else if (catgoryModel.mGUID.equals(Global.DEFAULT_UUID.UNFILED))
		{
			catgoryModel.mName = mContext.getResources().getString(R.string.Com_DefaultCategory_UnFiled);
			result = catgoryModel.mName;
		}
		else 
		{
			CategoryModel cm = Category.queryCategory(mContext, catgoryModel.mGUID);
			
			if (cm != null)
			{
				catgoryModel.mName = cm.mName;
				result = catgoryModel.mName;
				// Walk up the parent chain, prefixing each ancestor name except the "ALL" root
				while (true) 
				{
					String pguid = cm.mParentCategoryGUID;
					if (pguid == null || pguid.length() <= 0) 
						break;
					
					// Costs one query per ancestor. The loop ends when a parent GUID is null or
					// empty, or when a lookup returns null.
					cm = Category.queryCategory(mContext, cm.mParentCategoryGUID);

					if (cm == null)
						break;
					else 
					{						
						// The root of type "ALL" adds no prefix. Example: Clients whose parent is
						// Work, under the ALL root, gives "Work/Clients".
						if (cm.mType.compareTo("ALL") != 0)
							result = cm.mName + "/" + result;
						
					}								
				}		
			}
		}
		return result;
		
	}
	/**
	 * Drops ALL, FAVORITES and UNVERIFIED but keeps UNFILED and every custom category, in the
	 * order queryCategoryNoCount returns them.
	 */
	public static ArrayList<CategoryModel> loadVisibleGroups(Context mContext) {
		ArrayList<CategoryModel> categories = null;
		ArrayList<CategoryModel> allCategories = null;

		allCategories = Category.queryCategoryNoCount(mContext, true);
		categories = new ArrayList<CategoryModel>();
		for (CategoryModel category : allCategories) {
			if (category.mGUID.equals(Global.DEFAULT_UUID.ALL)
					|| category.mGUID.equals(Global.DEFAULT_UUID.FAVORITES)
					|| category.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)) {
				continue;

			}
			categories.add(category);
		}
		return categories;
	}
}
