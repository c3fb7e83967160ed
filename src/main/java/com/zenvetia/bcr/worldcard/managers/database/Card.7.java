package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import java.util.ArrayList;

/**
 * A card is stored in WCCard as one row per group it belongs to, all sharing the card's GUID.
 * Favorites holds one row per favorite card, and WCCardField holds the card's fields.
 */
public class Card  extends DatabaseBase
{
	public static boolean insertFavoritePrefIfNotExist(final String chCardID)
	{
		boolean bSuccess = false;
		
		if(null != mSQL)
		{
			Cursor c = mSQL.rawQuery("SELECT * FROM Favorites WHERE CardID=?", new String[]{String.valueOf(chCardID)});
			if(null != c)
			{
				// The row is only inserted when none exists, so an existing favorite returns false
				// as well as a failed insert.
				if(!c.moveToFirst())
				{
					ContentValues values = new ContentValues();
					values.put("CardID", chCardID);
					// A new favorite goes after the current highest order. If the highest is 4, it
					// gets 5.
					values.put("FavoritesOrder", getMaxFavoritesOrder()+1);
					values.put("PrefAction", 0);
					
					long lRowId = mSQL.insert("Favorites", null, values);
					bSuccess = (0 <= lRowId) ? true:false;
				}
				
				c.close();
			}
		}
			
		return bSuccess;
	}
	public static boolean updateFavoritePref(final String chCardID, final int iAction)
	{
		boolean bSuccess = false;
		
		if(null != mSQL)
		{
			ContentValues values = new ContentValues();
			values.put("PrefAction", iAction);
			
			bSuccess = (0 < mSQL.update("Favorites", values, "CardID=?", new String[]{String.valueOf(chCardID)})) ? true:false;
			// LastAction on the card is only written when a Favorites row exists. A card without
			// one returns false and its WCCard rows are left unchanged.
			if(bSuccess)
			{
				values.clear();
				values.put("LastAction", iAction);
				bSuccess = (0 < mSQL.update("WCCard", values, "GUID=?", new String[]{String.valueOf(chCardID)})) ? true:false;
			}
		}
			
		return bSuccess;
	}
	public static boolean deleteFavoritePref(final String chCardID)
	{
		boolean bSuccess = false;
		
		if(null != mSQL)
		{
			bSuccess = (0 < mSQL.delete("Favorites", "CardID=?", new String[]{String.valueOf(chCardID)})) ? true:false;
		}
			
		return bSuccess;
	}
	public static boolean insertCard(final CardModel card, final ArrayList<CategoryModel> categories)
	{
		boolean bSuccess = false;
		
		if(null != mSQL)
		{
			boolean bSave = false;
			
			Card db = DBManager.mCard;
			
			bSuccess = true;
			
			ArrayList<CategoryModel> groups = db.queryGroupsOfCard(card.mID);
			
			ContentValues values = new ContentValues();
		    values.put("GUID", card.mID);
		    values.put("DisplayName", card.mDisplayName);
		    values.put("FirstName", card.mFirstName);
		    values.put("LastName", card.mLastName);
		    values.put("DisplayCompany", card.mDisplayCompany);
		    values.put("DisplayAddress", card.mDisplayAddress);
		    values.put("DisplayGPS", card.mDisplayGPS);
		    values.put("FirstNameSectionTitle", card.mFirstNameSectionTitle);
		    values.put("LastNameSectionTitle", card.mLastNameSectionTitle);
		    values.put("CompanySectionTitle", card.mCompanySectionTitle);
		    values.put("CreateTime", card.mCreatedTime);
		    values.put("ModifiedTime", card.mModifiedTime);
		    values.put("RecognizedTime", card.mRecognizedTime);
		    values.put("FrontRecogLang", card.mFrontRecognizedLang);
		    values.put("RearRecogLang", card.mRearRecognizedLang);
		    values.put("LastAction", card.mLastAction);
		    values.put("LastActionTime", card.mLastActionTime);
		    values.put("DisplayJobTitle", card.mDisplayJobTitle);
		    values.put("RawContactID", card.mRawContactID);
		    values.put("Reserved1", card.mReserved1);
		    values.put("Reserved2", card.mReserved2);
		    values.put("OldCardID", card.mOldCardID);
		    values.put("CreatorGUID", card.mCreatorGuid);
			values.put("CreatorName", card.mCreatorName);
			values.put("OwnerGUID", card.mOwnerGuid);
			values.put("OwnerName", card.mOwnerName);
			values.put("EditorGUID", card.mEditorGuid);
			values.put("EditorName", card.mEditorName);

			for(CategoryModel categoryModel : categories)
			{
				bSave = false;
				
				for(CategoryModel groupModel : groups)
				{
					if(groupModel.mGUID.equals(categoryModel.mGUID))
					{
						bSave = true;
						break;
					}
				}
				
				// Only categories the card is not yet linked to get a row. The same values are
				// reused and only GroupID changes, so every inserted row carries identical card
				// data.
				if(!bSave)
				{
			    	values.put("GroupID", categoryModel.mGUID);
					
			    	long lRowId = mSQL.insert("WCCard", null, values);
			    	// Once any insert fails, the result stays false, but the remaining categories
			    	// are still inserted.
			    	bSuccess = (0 <= lRowId) ? bSuccess : false;
				}
			}
		}
		
		return bSuccess;
	}
	public static boolean deleteCard(final String chCardID)
	{
		boolean bSuccess = false;
		
		if(null != mSQL)
		{
			String[] args = new String[]{String.valueOf(chCardID)};
			bSuccess = (0 < mSQL.delete("WCCard", "GUID=?", args)) ? true:false;
			// The result is true if either table lost a row. The batch tables are cleared without
			// affecting the result.
			bSuccess = (0 < mSQL.delete("Favorites", "CardID=?", args)) ? true:bSuccess;
			
			mSQL.delete("WCCardField_Batch", "CardID=?", args);
			mSQL.delete("WCCard_Batch", "CardID=?", args);
		}
		
		return bSuccess;
	}
	public static ArrayList<CategoryModel> queryGroupsOfCard(final String chCardID)
	{
		ArrayList<CategoryModel> list = new ArrayList<CategoryModel>();
		
		//group data
		Cursor c = mSQL.rawQuery("SELECT * FROM WCCard WHERE GUID=?", new String[]{String.valueOf(chCardID)});
		if(null != c)
		{
			// One model per WCCard row of the card. Name is left unset when MultiCategory has no
			// row for that GroupID.
			while(c.moveToNext())
			{
				CategoryModel model = new CategoryModel();
				model.mGUID = c.getString(c.getColumnIndex("GroupID"));
				
				Cursor cc = mSQL.rawQuery("SELECT * FROM MultiCategory WHERE GUID=?", new String[]{String.valueOf(model.mGUID)});
				if(null != cc)
				{
					if(cc.moveToFirst())
						model.mName = cc.getString(cc.getColumnIndex("Name"));
						
					cc.close();
				}
				
				list.add(model);
			}
			
			c.close();
		}
		
		return list;
	}
	public static ArrayList<String> queryCategoryIdListOfCard(final String chCardID)
	{
		ArrayList<String> list = new ArrayList<String>();
		
		Cursor c = mSQL.rawQuery("SELECT GroupID FROM WCCard WHERE GUID=?", new String[]{String.valueOf(chCardID)});
		if(null != c)
		{
			while(c.moveToNext())
			{
				String chGroupID = c.getString(c.getColumnIndex("GroupID"));
				list.add(chGroupID);
			}
			
			c.close();
		}
		
		return list;
	}
	/**
	 * 刪除特定 group
	 * @param categoryID
	 */
	public static void deleteGroupOfCardByCategoryID(final String categoryID)
	{
		if(null == mSQL)	return;
		ArrayList<String> cardList = new ArrayList<String>();
		Cursor c = mSQL.rawQuery("SELECT * FROM WCCard WHERE GroupID=?", new String[]{String.valueOf(categoryID)});
		if(null != c)
		{
			while(c.moveToNext())
			{
				String cardID = c.getString(c.getColumnIndex("GUID"));
				cardList.add(cardID);
			}
			c.close();
		}
		
		// Each card in the removed group is checked alone. Non-favorite, non-unverified rows are
		// counted and the count stops at two. Exactly one means this group is the card's only real
		// group. Two or more means the card keeps another group. Zero leaves the card's rows
		// untouched.
		for (String cardID : cardList)
		{
			c = mSQL.rawQuery("SELECT * FROM WCCard WHERE GUID=?", new String[]{String.valueOf(cardID)});
			if(null != c)
			{
				int count = 0;
				boolean isBreak = false;
				while(c.moveToNext())
				{
					String groupID = getStringByColumnName(c, "GroupID");
					if(!groupID.equals(Global.DEFAULT_UUID.FAVORITES) && !groupID.equals(Global.DEFAULT_UUID.UNVERIFIED))
						count++;
					if(count>1)
					{
						isBreak = true;
						break;
					}
				}
				// When this was the card's only real group, its row is moved to UNFILED rather
				// than deleted, so the card still belongs to some group.
				if(count == 1)
				{
					
					ContentValues values = new ContentValues();
					values.put("GroupID", Global.DEFAULT_UUID.UNFILED);
					mSQL.update("WCCard", values, "GUID=? AND GroupID=?", new String[]{String.valueOf(cardID), String.valueOf(categoryID)});
				}
				else
				{
					// The break at two counts is what flags that the card has other groups, so
					// only this group's row is deleted.
					if(isBreak)
					{
						mSQL.delete("WCCard", "GUID=? AND GroupID=?", new String[]{String.valueOf(cardID), String.valueOf(categoryID)});
					}
				}
				c.close();
			}
		}
	}
	public static boolean deleteGroupOfCard(final String chCardID, final String chGroupID)
	{
		boolean bSuccess = false;
		
		if(null != mSQL)
		{
			bSuccess = (0 < mSQL.delete("WCCard", "GUID=? AND GroupID=?", new String[]{String.valueOf(chCardID), String.valueOf(chGroupID)})) ? true:false;
			if(chGroupID.equals(Global.DEFAULT_UUID.FAVORITES))
			{
				bSuccess = (0 < mSQL.delete("Favorites", "CardID=?", new String[]{String.valueOf(chCardID)})) ? true:bSuccess;
			}
		}
		
		return bSuccess;
	}
	public static boolean updateGroupsOfCard(final CardModel card, final ArrayList<CategoryModel> categories)
	{
		boolean bSuccess = false;
		
		if(null != mSQL)
		{
			mSQL.beginTransaction();
			
			// All group rows of the card are removed and one is added per category. The result is
			// false when the card had no rows before.
			bSuccess = (0 < mSQL.delete("WCCard", "GUID=?", new String[]{String.valueOf(card.mID)})) ? true:false;
			for(CategoryModel categoryModel : categories)
		    {
				boolean b = Card.insertCard(card, categoryModel.mGUID);
				
		    	bSuccess = b ? bSuccess : false; 
		    }

			mSQL.setTransactionSuccessful();
			mSQL.endTransaction();
		}
		
		return bSuccess;
	}
    private static CardFieldModel queryField(final Cursor c)
    {
    	CardFieldModel model = new CardFieldModel();
    	model.mCardID = c.getString(c.getColumnIndex("CardID"));
		model.mID = c.getInt(c.getColumnIndex("FieldID"));
    	model.mSource = c.getInt(c.getColumnIndex("FieldSource"));
    	model.mType = c.getInt(c.getColumnIndex("FieldType"));
    	model.mSubtype = c.getInt(c.getColumnIndex("FieldSubtype"));
		model.mOrder = c.getInt(c.getColumnIndex("FieldOrder"));
		// Any positive MainField value counts as main.
		model.mIsMain = (0 < c.getInt(c.getColumnIndex("MainField"))) ? true:false;
    	model.mValue = c.getString(c.getColumnIndex("FieldValue"));
    	
    	model.mData[0] = c.getString(c.getColumnIndex("Data1"));
    	model.mData[1] = c.getString(c.getColumnIndex("Data2"));
    	model.mData[2] = c.getString(c.getColumnIndex("Data3"));
    	model.mData[3] = c.getString(c.getColumnIndex("Data4"));
    	model.mData[4] = c.getString(c.getColumnIndex("Data5"));
    	model.mData[5] = c.getString(c.getColumnIndex("Data6"));
    	model.mData[6] = c.getString(c.getColumnIndex("Data7"));
    	model.mData[7] = c.getString(c.getColumnIndex("Data8"));
    	model.mData[8] = c.getString(c.getColumnIndex("Data9"));
    	model.mData[9] = c.getString(c.getColumnIndex("Data10"));
    	model.mData[10] = c.getString(c.getColumnIndex("Data11"));
    	model.mData[11] = c.getString(c.getColumnIndex("Data12"));
    	model.mData[12] = c.getString(c.getColumnIndex("Data13"));
    	
    	model.mValueType = c.getInt(c.getColumnIndex("ValueType"));
    	model.mSyncData[0] = c.getString(c.getColumnIndex("data_sync1"));
    	model.mSyncData[1] = c.getString(c.getColumnIndex("data_sync2"));
    	model.mSyncData[2] = c.getString(c.getColumnIndex("data_sync3"));
    	model.mSyncData[3] = c.getString(c.getColumnIndex("data_sync4"));
    	
    	// Only the value and Data1 to Data13 are passed through filterNull. The sync columns keep
    	// whatever the cursor returned.
    	model.mValue = StringUtil.filterNull(model.mValue);
    	for(int i=0; i<13; i++)
    	{
    		model.mData[i] = StringUtil.filterNull(model.mData[i]);
    	}
    	
    	return model;
    }
    
    public static String queryActionFieldValuesByPriority(final Context context, 
    		 									   final String chCardID,
    		 									   final int iPriorityMode,
    		 									   final int... fieldSubtypes)
    {
    	String chResult = "";
    	
    	if(null != mSQL)
		{
			Cursor c = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=? AND FieldType='6'", new String[]{String.valueOf(chCardID)});
			if(null != c)
			{
				ArrayList<CardFieldModel> fieldList = new ArrayList<CardFieldModel>();
				
				while(c.moveToNext())
    			{
					fieldList.add(queryField(c));
    			}
				
				c.close();	
				
				// Only mode 2 picks a value. Any other mode returns an empty string.
				switch(iPriorityMode)
				{
				case 2:
					
					if(null == fieldSubtypes || fieldSubtypes.length <= 0)
					{
						for(CardFieldModel model : fieldList)
						{
							// Subtypes 606, 607 and 608 are never picked, and neither are values
							// that hasPhoneExtension accepts.
							if(StringUtil.isValid(model.mValue) && 
							   608 != model.mSubtype   &&
							   607 != model.mSubtype &&
							   606 != model.mSubtype )
							{
								if(!ActionManager.hasPhoneExtension(model.mValue))
								{
									chResult = model.mValue;
									break;
								}
							}
						}	
					}
					else
					{
						// Subtypes are tried in the order given. The first subtype with a usable
						// value wins, and later subtypes are skipped once chResult is set.
						for(int iSubtype : fieldSubtypes)
						{
							if(!StringUtil.isValid(chResult))
							{
								for(CardFieldModel model : fieldList)
								{
									if(model.mSubtype != iSubtype)
										continue;
									
									if(StringUtil.isValid(model.mValue) && 
									   608 != model.mSubtype &&
									   607 != model.mSubtype &&
									   606 != model.mSubtype )
									{
										if(!ActionManager.hasPhoneExtension(model.mValue))
										{
											chResult = model.mValue;
											break;
										}
									}
								}	
							}
						}
					}
					
					break;
				default:
					
					break;
				}
			}
		}
    	
		return chResult;
    }
    public static String queryFieldValuesByPriorityToString(final Context context, 
														    final String chCardID,
														    final boolean bShowType,
														    final int iFieldType,
														    final int... fieldSubtypes)
	{
		String chResult = "";
		
		if(null != mSQL)
		{
			Cursor c = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=? AND FieldType='"+iFieldType+"'", new String[]{String.valueOf(chCardID)});
			if(null != c)
			{
				ArrayList<CardFieldModel> fieldList = new ArrayList<CardFieldModel>();
				
				while(c.moveToNext())
    			{
					fieldList.add(queryField(c));
    			}
				
				c.close();	
				
				switch(iFieldType)
				{
				case 1:

					for(CardFieldModel model : fieldList)
					{
						if(StringUtil.isValid(chResult))
							chResult += "\n";
						
						// Data2 to Data4 are combined into the full name, one name per row.
						chResult += CardModelManager.getCombinedFullName(context,
																		 model.mData[1],
																		 model.mData[2], 
																		 model.mData[3]);
					}
					
					break;
					
				case 2:
				{
					// type 2 values are listed together with the type 4 and type 5 values of the same position
					ArrayList<CardFieldModel> fieldList4 = new ArrayList<CardFieldModel>();
					Cursor c4 = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=? AND FieldType='4'", new String[]{String.valueOf(chCardID)});
					if(null != c4)
					{
						while(c4.moveToNext())
						{
							fieldList4.add(queryField(c4));
						}
						
						c4.close();
					}
					
					ArrayList<CardFieldModel> fieldList5 = new ArrayList<CardFieldModel>();
					Cursor c5 = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=? AND FieldType='5'", new String[]{String.valueOf(chCardID)});
					if(null != c5)
					{
						while(c5.moveToNext())
						{
							fieldList5.add(queryField(c5));
						}
						
						c5.close();
					}
					
					// Rows are paired by position across the three lists, so only as many
					// positions as the shortest list are printed. With 2 type-2, 2 type-4 and 1
					// type-5 rows, only position 0 is output.
					int iCount = Math.min(fieldList.size(), Math.min(fieldList4.size(), fieldList5.size()));
					for(int i=0; i<iCount; i++)
					{
						if(StringUtil.isValid(fieldList.get(i).mValue))
						{
							if(StringUtil.isValid(chResult))
								chResult += "\n";
							chResult += fieldList.get(i).mValue;
						}
						
						if(StringUtil.isValid(fieldList4.get(i).mValue))
						{
							if(StringUtil.isValid(chResult))
								chResult += "\n";
							chResult += fieldList4.get(i).mValue;
						}
						
						if(StringUtil.isValid(fieldList5.get(i).mValue))
						{
							if(StringUtil.isValid(chResult))
								chResult += "\n";
							chResult += fieldList5.get(i).mValue;
						}
					}
				}
					
					break;
					
				case 3:

					for(CardFieldModel model : fieldList)
					{
						if(StringUtil.isValid(chResult))
							chResult += "\n";
						
						/**
						 * 如果country code 有值，但是country name 沒有值，就mapping
						 */

						String country_name=model.mData[4];
						// Data5 holds the country name and Data6 the country code.
						String country_code=model.mData[5];

						//if country_code has value but country name is null, we should map the country code to country name
						if(!StringUtil.isValid(country_name) && StringUtil.isValid(country_code)) {
							CardModel fullModel = Card.querySimpleFullCard(context, chCardID);
							int language_id=-1;

							// Source 2 uses the rear side's recognition language, and any other
							// source uses the front's. The language stays -1 when the chosen side
							// has none. A set language must be a decimal integer, or
							// Integer.valueOf throws.
							if (model.mSource!= 2) {
								if (StringUtil.isValid(fullModel.mFrontRecognizedLang))
									language_id= Integer.valueOf(fullModel.mFrontRecognizedLang);
							} else {
								if (StringUtil.isValid(fullModel.mRearRecognizedLang))
									language_id= Integer.valueOf(fullModel.mRearRecognizedLang);
							}

							country_name = CardModelManager.getCountryNameByCode(context, country_code, language_id);
							// The mapped name is written back into the row's data so the combined
							// address below includes it.
							model.mData[4] = country_name;
						}

						String combineFullAddress = CardModelManager.getCombinedFullAddress(model.mData);
						chResult += combineFullAddress;
					}
					
					break;
					
				case 7:
				case 8:
				case 9:
				case 15:
				
					// Calling with no subtype arguments passes an empty array, not null, which
					// appends nothing. Only an explicit null lists every field.
					if(null == fieldSubtypes)
					{
						for(CardFieldModel model : fieldList)
						{
							if(StringUtil.isValid(chResult))
								chResult += "\n";
							chResult += model.mValue;
						}	
					}
					else
					{
						// Output is grouped by subtype in the order the arguments are given. A
						// field whose subtype is not listed is left out.
						for(int iSubtype : fieldSubtypes)
						{
							for(CardFieldModel model : fieldList)
							{
								if(model.mSubtype != iSubtype)
									continue;
								
								if(StringUtil.isValid(chResult))
									chResult += "\n";
								
								chResult += model.mValue;
							}	
						}
					}
					
					break;
					
				case 6:
					
					// the type prefix is only put in front of values that follow an earlier one
					if(null == fieldSubtypes)
					{
						for(CardFieldModel model : fieldList)
						{
							if(StringUtil.isValid(chResult))
							{
								chResult += "\n";
								if(bShowType)
								{
									switch(model.mSubtype)
									{
									case 601:
									case 602:
										chResult += "T:";
										break;
									case 607:
									case 608:
										chResult += "F:";
										break;
									default:
										
										break;
									}
								}
							}
							
							chResult += model.mValue;
						}	
					}
					else
					{
						for(int iSubtype : fieldSubtypes)
						{
							for(CardFieldModel model : fieldList)
							{
								if(model.mSubtype != iSubtype)
									continue;
								
								if(StringUtil.isValid(chResult))
								{
									chResult += "\n";
									if(bShowType)
									{
										switch(model.mSubtype)
										{
										case 601:
										case 602:
											chResult += "T:";
											break;
										case 607:
										case 608:
											chResult += "F:";
											break;
										default:
											
											break;
										}
									}
								}
								
								chResult += model.mValue;
							}	
						}	
					}
				
					break;
				}
			}
		}
		
		return chResult;
	}

}
