package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Static helpers over the WCCard and WCCardField tables through the shared mSQL handle; most of
 * them return false or a default when mSQL is null.
 */
public class Card extends DatabaseBase{
	/**
	 * mData must hold at least 13 entries and mSyncData at least 4. Returns true only when insert
	 * yields a positive row ID.
	 */
	public static boolean insertField(CardFieldModel dBField, String dataType)
	{
		if (null == mSQL) {
		} else {
			ContentValues cv = new ContentValues();
			cv.clear();
			cv.put("CardID", dBField.mCardID);
			cv.put("FieldID", dBField.mID);
			cv.put("FieldSource", dBField.mSource);
			cv.put("FieldType", dBField.mType);
			cv.put("FieldSubtype", dBField.mSubtype);
			cv.put("FieldOrder", dBField.mOrder);
			cv.put("MainField", dBField.mIsMain);
			cv.put("FieldValue", filterTextOfField(dBField.mValue, dBField.mType, -1, dataType));
			cv.put("Data1", filterTextOfField(dBField.mData[0], dBField.mType, 0, null));
			cv.put("Data2", filterTextOfField(dBField.mData[1], dBField.mType, 1, null));
			cv.put("Data3", filterTextOfField(dBField.mData[2], dBField.mType, 2, null));
			cv.put("Data4", filterTextOfField(dBField.mData[3], dBField.mType, 3, null));
			cv.put("Data5", filterTextOfField(dBField.mData[4], dBField.mType, 4, null));
			cv.put("Data6", filterTextOfField(dBField.mData[5], dBField.mType, 5, null));
			cv.put("Data7", filterTextOfField(dBField.mData[6], dBField.mType, 6, null));
			cv.put("Data8", filterTextOfField(dBField.mData[7], dBField.mType, 7, null));
			cv.put("Data9", filterTextOfField(dBField.mData[8], dBField.mType, 8, null));
			cv.put("Data10", filterTextOfField(dBField.mData[9], dBField.mType, 9, null));
			cv.put("Data11", filterTextOfField(dBField.mData[10], dBField.mType, 10, null));
			cv.put("Data12", filterTextOfField(dBField.mData[11], dBField.mType, 11, null));
			cv.put("Data13", filterTextOfField(dBField.mData[12], dBField.mType, 12, null));
			cv.put("ValueType", dBField.mValueType);
			cv.put("data_sync1", dBField.mSyncData[0]);
			cv.put("data_sync2", dBField.mSyncData[1]);
			cv.put("data_sync3", dBField.mSyncData[2]);
			cv.put("data_sync4", dBField.mSyncData[3]);
			long lRet = mSQL.insert("WCCardField", null, cv);
			if (lRet > 0)
				return true;
		}

		return false;
	}
	
	/**
	 * Trims text to the per-type, per-index limit before it is stored.
	 */
	private static String filterTextOfField(String strField, int fieldType, int fieldIndex, String dataType)
	{
		int maxTextLengthOfField = getMaxTextLengthOfFieldForDB(fieldType, fieldIndex, dataType);
		return CardModelManager.filterTextOfField(strField, maxTextLengthOfField);
	}

	// Maximum stored text length for a field type and its data index (-1 for the field value).
	private static int getMaxTextLengthOfFieldForDB(int fieldType, int fieldIndex, String dataType) {
		final int MAX_VALUE = 4096;
		final int MAX_LONG_VALUE = 256;
		final int MAX_MID_VALUE = 128;
		final int MAX_SHORT_VALUE = 64;
		final int MAX_SHORTX_VALUE = 32;
		final int MAX_SHORTXX_VALUE = 16;
		int maxLength = MAX_VALUE;
		
		switch(fieldType)
		{
			// For types 1 and 3 the value itself (index -1) falls to the default of 4096.
			case 1:
			{
				switch(fieldIndex) 
				{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 7:
				case 8:
					maxLength = MAX_SHORT_VALUE;
					break;
				default:
					maxLength = MAX_VALUE;
					break;
				}
			}
			break;
				
			case 3:
			{
				switch (fieldIndex) 
				{
				case 0:
					maxLength = MAX_LONG_VALUE;
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					maxLength = MAX_SHORT_VALUE;
					break;
				case 5:
					maxLength = MAX_SHORTXX_VALUE;
					break;
				default:
					maxLength = MAX_VALUE;
					break;	
				}
			}
			break;
				
			case 6:
			case 14: 
			{
				maxLength = MAX_SHORTX_VALUE;
			}
			break;
	
			case 2:
			case 4:
			case 5:
			case 7:
			case 8:
			case 9:
			case 15:
			{
				maxLength = MAX_MID_VALUE;
			}
			break;
			
			case 11:
			{
				maxLength = MAX_VALUE;
			}	
			break;
			
			case 101:
			{				
				// dataType is passed only for the field value; Data1..Data13 always pass null, so
				// for type 101 they are capped at 128.
				if (StringUtil.isValid(dataType) && dataType.equals("TEXT")) {
					maxLength = MAX_LONG_VALUE;
				}
				else {
					maxLength = MAX_MID_VALUE;
				}
			}
				
		}	
		
		return maxLength;
	}
	
	/**
	 * True only when at least one row was deleted, so with no matching fields this returns false.
	 */
	public static boolean deleteFields(String strCardGuid, int type)
	{
		int nRet;
		if (null != mSQL) {
			nRet = mSQL.delete("WCCardField", "CardID=? AND FieldType=?", new String[] { strCardGuid, String.valueOf(type) });
			return nRet > 0;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Rewrites FieldOrder from list position and makes the first entry the main field. It then
	 * refreshes the WCCard summary columns from that first field. Returns false on a null or empty
	 * list, or if any update touched no row; the remaining rows are still updated.
	 */
	public static boolean updateFieldsOrder(Context ctx, String strCardGuid, ArrayList<CardFieldModel> dBFields)
	{
		if(null == mSQL || null == dBFields || 0 >= dBFields.size())
		{
			return false;
		}
		
		boolean bUpdated = true;
		for(int i = 0; i < dBFields.size(); i++)
		{
			CardFieldModel cardFieldModel = dBFields.get(i);
			// Type 100 rows are matched by their Data11 value (mData[10]) alone, not by FieldID
			// and CardID.
			if (cardFieldModel.mType == 100) {
				ContentValues CV = new ContentValues();

				CV.put("MainField", i == 0);
				CV.put("FieldOrder", i);
				String strPreserveForMixed = cardFieldModel.mData[10];
				long nUpdateRet = mSQL.update("WCCardField", CV, "Data11=?", new String[] { strPreserveForMixed });			
				
				if(nUpdateRet > 0)
				{
					continue;
				}
			}
			else {
				ContentValues CV = new ContentValues();

				CV.put("MainField", i == 0);
				CV.put("FieldOrder", i);
				long nUpdateRet = mSQL.update("WCCardField", CV, "FieldID=? AND CardID=?", new String[] { String.valueOf(cardFieldModel.mID), String.valueOf(cardFieldModel.mCardID) });
				
				if(nUpdateRet > 0)
				{
					continue;
				}
			}			
			
			bUpdated = false;
		}
		
		
		String strDateTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS");
				
		// Only the new first field feeds the card summary: type 1 sets the name columns, 100 the
		// company columns, and 3 the address columns. Other types update only the sync entry.
		int nType = dBFields.get(0).mType;
		switch (nType) {
		case 1:	
			CardModel cardModel = new CardModel();
			Card.updateDisplayNameByNameField(ctx, cardModel, dBFields.get(0), true);				
			{
				ContentValues CV = new ContentValues();
				CV.put("DisplayName", cardModel.mDisplayName);				
				CV.put("FirstName", cardModel.mFirstName);				
				CV.put("LastName", cardModel.mLastName);
				CV.put("FirstNameSectionTitle", cardModel.mFirstNameSectionTitle);
				CV.put("LastNameSectionTitle", cardModel.mLastNameSectionTitle);
				CV.put("ModifiedTime", strDateTime);

				long nUpdateRet = mSQL.update("WCCard", CV, "GUID=?", new String[] { strCardGuid });			
				if (nUpdateRet <= 0) {
					bUpdated = false;
				}
			}
			break;
			
		case 100:
			cardModel = new CardModel();
			Card.updateDisplayCompanyByOrganizationField(ctx, cardModel, dBFields.get(0));
			{
				ContentValues CV = new ContentValues();
				CV.put("DisplayCompany", cardModel.mDisplayCompany);				
				CV.put("DisplayJobTitle", cardModel.mDisplayJobTitle);
				CV.put("CompanySectionTitle", cardModel.mCompanySectionTitle);
				
				CV.put("ModifiedTime", strDateTime);

				long nUpdateRet = mSQL.update("WCCard", CV, "GUID=?", new String[] { strCardGuid });			
				if (nUpdateRet <= 0) {
					bUpdated = false;
				}
			}
			break;
			
		case 3:	
			{
				ContentValues CV = new ContentValues();
				CV.put("DisplayAddress", CardModelManager.getMapSearchableAddress(dBFields.get(0).mData));
				CV.put("DisplayGPS", 0);
				CV.put("Reserved1", 0);
				// Reserved2 takes the address's mData[5], the index limited to 16 characters in
				// getMaxTextLengthOfFieldForDB.
				CV.put("Reserved2", dBFields.get(0).mData[5]);
				CV.put("ModifiedTime", strDateTime);

				long nUpdateRet = mSQL.update("WCCard", CV, "GUID=?", new String[] { strCardGuid });			
				if (nUpdateRet <= 0) {
					bUpdated = false;
				}
			}
			break;
		}
				
		// The sync entry is updated even when some updates above failed.
		Sync.updateContact(strCardGuid, strDateTime, false, false, false);
		return bUpdated;
	}
	
	/**
	 * Takes the maximum over WCCardField and WCCardField_Batch so an ID derived from it does not
	 * repeat one used in either table. Returns 1 when mSQL is null or no row comes back.
	 */
	public static int getMaxFieldID()
	{
		int nNextFieldID = 1;
		if (null == mSQL) {
		} else {
			String strSqlCmd = "SELECT MAX(FieldID) FROM (SELECT FieldID FROM WCCardField UNION ALL SELECT FieldID FROM WCCardField_Batch)";
			Cursor cur = mSQL.rawQuery(strSqlCmd, null);

			if (null != cur) {
				try {
					if (cur.moveToFirst()) 
					{
						nNextFieldID = cur.getInt(0);
					}
				} finally {
					cur.close();
				}
			}
		}
		
		return nNextFieldID;
	}
	
	/**
	 * Matches on FieldID and CardID. Null sync values go through StringUtil.filterNull before
	 * storing.
	 */
	public static void updateField(CardFieldModel dBField, String dataType)
	{
		if (null == mSQL || null == dBField) {
		} else {
			ContentValues cv = new ContentValues();

			cv.put("CardID", dBField.mCardID);
			cv.put("FieldID", dBField.mID);
			cv.put("FieldSource", dBField.mSource);
			cv.put("FieldType", dBField.mType);
			cv.put("FieldSubtype", dBField.mSubtype);
			cv.put("FieldOrder", dBField.mOrder);
			cv.put("MainField", dBField.mIsMain);
			cv.put("FieldValue", filterTextOfField(dBField.mValue, dBField.mType, -1, dataType));
			cv.put("Data1", filterTextOfField(dBField.mData[0], dBField.mType, 0, null));
			cv.put("Data2", filterTextOfField(dBField.mData[1], dBField.mType, 1, null));
			cv.put("Data3", filterTextOfField(dBField.mData[2], dBField.mType, 2, null));
			cv.put("Data4", filterTextOfField(dBField.mData[3], dBField.mType, 3, null));
			cv.put("Data5", filterTextOfField(dBField.mData[4], dBField.mType, 4, null));
			cv.put("Data6", filterTextOfField(dBField.mData[5], dBField.mType, 5, null));
			cv.put("Data7", filterTextOfField(dBField.mData[6], dBField.mType, 6, null));
			cv.put("Data8", filterTextOfField(dBField.mData[7], dBField.mType, 7, null));
			cv.put("Data9", filterTextOfField(dBField.mData[8], dBField.mType, 8, null));
			cv.put("Data10", filterTextOfField(dBField.mData[9], dBField.mType, 9, null));
			cv.put("Data11", filterTextOfField(dBField.mData[10], dBField.mType, 10, null));
			cv.put("Data12", filterTextOfField(dBField.mData[11], dBField.mType, 11, null));
			cv.put("Data13", filterTextOfField(dBField.mData[12], dBField.mType, 12, null));
			cv.put("ValueType", dBField.mValueType);
			cv.put("data_sync1", StringUtil.filterNull(dBField.mSyncData[0]));
			cv.put("data_sync2", StringUtil.filterNull(dBField.mSyncData[1]));
			cv.put("data_sync3", StringUtil.filterNull(dBField.mSyncData[2]));
			cv.put("data_sync4", StringUtil.filterNull(dBField.mSyncData[3]));
			mSQL.update("WCCardField", cv, "FieldID=? AND CardID=?", new String[] { String.valueOf(dBField.mID), String.valueOf(dBField.mCardID) });
		}
	}
	
	public static String queryCardNote(String guid)
	{
		String strNote = "";

		// Only the first note row is read. The result is "" when none exists.
		String strCmd = "SELECT * FROM WCCardField WHERE CardID=? AND FieldType='11'";
		Cursor cur = mSQL.rawQuery(strCmd, new String[] { guid });

		if (null == cur) {
		} else {
			try {
				if (cur.moveToFirst()) {
					strNote = cur.getString(cur.getColumnIndex("FieldValue"));					
				}
			} finally {
				cur.close();
			}
		}

		return strNote;
	}
	public static boolean deleteCardNote(String strGuid)
	{
		boolean bRet = true;
		if (mSQL != null) 
		{
			// Returns false when the card had no note row.
			bRet = deleteFields(strGuid, 11);
		}
		else 
		{
			bRet = false;
		}
		return bRet;
	}
	public static boolean insertCardNote(String strGuid, String strNote)
	{
		boolean bEventFieldWasSuccessfullyInserted1 = false;
		
		if (mSQL != null) 
		{			
			CardFieldModel cfNote = new CardFieldModel();
			cfNote.mCardID = strGuid;
			// A new note gets max+1. For example, with the highest FieldID 41 in either table, the
			// note gets 42.
			cfNote.mID = getMaxFieldID()+1;
			cfNote.mSource = 0;
			cfNote.mType = 11;
			cfNote.mOrder = 0;
			cfNote.mIsMain = true;
			cfNote.mValue = strNote;	
			bEventFieldWasSuccessfullyInserted1 = insertField(cfNote, null);
		}
		
		return bEventFieldWasSuccessfullyInserted1;
	}


	public static boolean updateCardModifiedTime(String strGuid, String strUpdateTime)
	{
		boolean bRet = false;
		if (mSQL != null) 
		{
			ContentValues cv = new ContentValues();		
			cv.put("ModifiedTime", strUpdateTime);

			long nUpdateRet = mSQL.update("WCCard", cv, "GUID=?", new String[] { strGuid });
			if(nUpdateRet > 0)
			{
				bRet = true;
			}
		}
		else 
		{
			bRet = false;
		}

		return bRet;
	}
	
	/**
	 * Only non-empty languages are written. If both are empty, nothing is updated and the result
	 * is false.
	 */
	public static boolean updateCardRecognizedLang(String strGuid, String strFrontLang, String strRearLang)
	{
		boolean bRet = false;
		if (mSQL != null) 
		{
			ContentValues cv = new ContentValues();		
			
			if (StringUtil.isValid(strFrontLang)){
				cv.put("FrontRecogLang", strFrontLang);
			}
			
			if (StringUtil.isValid(strRearLang)){
				cv.put("RearRecogLang", strRearLang);
			}
			
			if (cv.size() > 0){
				long nUpdateRet = mSQL.update("WCCard", cv, "GUID=?", new String[] { strGuid });
				if(nUpdateRet > 0)
				{
					bRet = true;
				}
			}
		}
		else 
		{
			bRet = false;
		}

		return bRet;
	}
	
	public static boolean updateCardRawContactID(String strGuid, String strRawContactID)
	{
		boolean bRet = false;
		if (mSQL != null) 
		{
			ContentValues cv = new ContentValues();		
			cv.put("RawContactID", strRawContactID);

			long nUpdateRet = mSQL.update("WCCard", cv, "GUID=?", new String[] { strGuid });
			if(nUpdateRet > 0)
			{
				bRet = true;
			}
		}
		else 
		{
			bRet = false;
		}

		return bRet;
	}	

	public static boolean updateLastAction(String strGuid, int nLastAction)
	{
		boolean bRet = false;
		if (mSQL != null) 
		{
			ContentValues cv = new ContentValues();
			cv.put("LastAction", nLastAction);
			// Stamps the action with the current time in the same format used for ModifiedTime.
			cv.put("LastActionTime", DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS"));

			long nUpdateRet = mSQL.update("WCCard", cv, "GUID=?", new String[] { strGuid });
			if(nUpdateRet > 0)
			{
				bRet = true;
			}
		}
		else 
		{
			bRet = false;
		}

		return bRet;
	}
	
	/**
	 * Brings GoogleContactSync in line with WCCard, comparing GUIDs case-insensitively. First,
	 * sync rows whose card no longer exists are removed, keeping rows with Action 3. Then every
	 * card without a sync row gets one.
	 */
	public static void normalizeDirtyTable() {
		if (mSQL == null) {
			return;
		} 
						
		String strCmd = "DELETE FROM GoogleContactSync WHERE Action!=3 AND GUID COLLATE NOCASE NOT IN (SELECT GUID FROM WCCard)";
		Cursor cur = mSQL.rawQuery(strCmd, null);
		if (cur != null) {		
			cur.close();
		}

		cur = mSQL.rawQuery("SELECT GUID FROM WCCard WHERE GUID COLLATE NOCASE NOT IN (SELECT GUID FROM GoogleContactSync)", null); 
		if (cur != null) {
			while (cur.moveToNext()) {
				String guid = getStringByColumnName(cur, "GUID");											
				// The time is taken per card, so inserted rows can carry slightly different times.
				String strUpdateTime = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS");
				Sync.insertContact(guid, strUpdateTime);
			}
			cur.close();
		}
	}
	
	/**
	 * Returns groups of cards whose name field values match case-insensitively. Cards with neither
	 * a first nor a last name are dropped, and the display name is rebuilt from Data2 and Data4
	 * with an empty middle part.
	 */
	public static ArrayList<ArrayList<CardModel>> queryDuplicatedNameCardList(Context context) 
	{
		Log.i("ZenveTia", "queryDuplicatedNameCardList Start");
		ArrayList<ArrayList<CardModel>> duplicatedNameCardList = new ArrayList<ArrayList<CardModel>>();
		ArrayList<CardModel> cardModelList = null;
		int numOfDuplicatedName = -1;		
		int numOfDuplicatedNameCards = -1;
		int numOfNoName = -1;		
		if (null != mSQL) 
		{			
			{
				
				// The inner query keeps only name values (FieldType 1) that occur more than once,
				// ignoring case. Ordering by LOWER(FieldValue) puts equal names next to each
				// other.
				String strCmd = 
				
				"SELECT CardID,Data2,Data4 FROM WCCardField WHERE FieldValue COLLATE NOCASE in " +
				"(SELECT FieldValue FROM WCCardField WHERE FieldType=1 GROUP BY FieldValue COLLATE NOCASE HAVING COUNT(FieldValue) > 1) AND FieldType=1 ORDER BY LOWER(FieldValue) ASC";
				
			    
			    Cursor cursor = mSQL.rawQuery(strCmd, null);
		    	if(cursor != null)
		    	{
		    		numOfDuplicatedName = cursor.getCount();
		    		if(cursor.getCount() > 0)
		    		{
		    			cardModelList = new ArrayList<CardModel>();
		    			while(cursor.moveToNext())
		    			{
		    				String strGUID = getStringByColumnName(cursor, "CardID");
		    				
				    		String strFullName = CardModelManager.getCombinedFullName(context, getStringByColumnName(cursor, "Data2"), "", getStringByColumnName(cursor, "Data4"));
				    		String strCmdCard = "SELECT DISTINCT * FROM WCCard WHERE GUID=?";
				    		
				    		Cursor cursorCard = mSQL.rawQuery(strCmdCard, new String[] { strGUID });
				    		if(cursorCard != null)
				    		{				    				    			
				    			if(cursorCard.moveToNext())
				    			{
				    				CardModel cardModel = queryCardForCheckingDuplication(context, cursorCard, false);
				    				if (null != cardModel 
				    						&& ((null != cardModel.mLastName && cardModel.mLastName.length() != 0 )
				    								|| (null != cardModel.mFirstName && cardModel.mFirstName.length() != 0)))
				    				{
				    					cardModel.mDisplayName = strFullName;
				    					cardModelList.add(cardModel);
				    				}
				    			}
				    			
				    			cursorCard.close();
			    			}
		    			}
		    			
		    			numOfDuplicatedNameCards = cardModelList.size();
		    			
		    			if(cardModelList.size() > 1)
		    			{
			    			// Named cards sort before cards with an empty or null display name. A
			    			// null name is replaced with "" here, so the run scan below can call
			    			// compareToIgnoreCase on it.
			    			Collections.sort(cardModelList, new Comparator<CardModel>() 
			    			{
								@Override
								public int compare(CardModel lcardModel, CardModel rcardModel) 
								{
									if(lcardModel == rcardModel)
									{
										return 0;
									}
									else if(null == lcardModel && null != rcardModel)
									{
										return (null == rcardModel.mDisplayName || rcardModel.mDisplayName.length() == 0)? 0 : 1;
									}
									else if(null == rcardModel && null != lcardModel)
									{
										return (null == lcardModel.mDisplayName || lcardModel.mDisplayName.length() == 0)? 0 : -1;
									}
									else if(null != lcardModel && (null == lcardModel.mDisplayName || lcardModel.mDisplayName.length() == 0))
									{
										lcardModel.mDisplayName = "";
										
										if(null != rcardModel && (null == rcardModel.mDisplayName || rcardModel.mDisplayName.length() == 0))
										{
											rcardModel.mDisplayName = "";
											return 0;
										}
										else
										{
											return 1;
										}
									}
									else if(null != rcardModel && (null == rcardModel.mDisplayName || rcardModel.mDisplayName.length() == 0))
									{
										rcardModel.mDisplayName = "";
										return -1;
									}
									else
									{
										return lcardModel.mDisplayName.compareToIgnoreCase(rcardModel.mDisplayName);
									}
								}
				    		});
			    			
			    			// Within each run of equal names, order by e-mail count (descending), then by card ID.
			    			int nPrevIndex = 0;
			    			
			    			for(int i=0; i<cardModelList.size()-1; i++)
							{								
								CardModel lCardModel = (CardModel) cardModelList.get(i);
								CardModel rCardModel = (CardModel) cardModelList.get(i+1);
								
								
								// A run of equal names ends where the next name differs, or at the
								// last adjacent pair. Only runs with at least two cards (i -
								// nPrevIndex > 0) are reordered.
								if(lCardModel.mDisplayName.compareToIgnoreCase(rCardModel.mDisplayName) != 0 || i == cardModelList.size()-2)
								{		
									if(i - nPrevIndex > 0)
									{
										Collections.sort(cardModelList.subList(nPrevIndex, i+1), new Comparator<CardModel>() 
						    			{									
											@Override
											public int compare(CardModel lcardModel, CardModel rcardModel) 
											{
												
												return rcardModel.mNormalizedFields.get(0).size() - lcardModel.mNormalizedFields.get(0).size();
											}		    							    							
							    		});
										
										// nStart..nEnd is a span of adjacent cards with the same
										// count in mNormalizedFields.get(0). Each span is then
										// ordered by mID, ascending and ignoring case.
										int nStart = nPrevIndex;										
										int nEnd = nPrevIndex+1;
										
										for(int j=nStart; j<i; j++)
										{
											lCardModel = (CardModel) cardModelList.get(j);
											rCardModel = (CardModel) cardModelList.get(j+1);	
											
											if(lCardModel.mNormalizedFields.get(0).size() != rCardModel.mNormalizedFields.get(0).size())
											{
												if(nEnd - nStart > 1)
												{
													Collections.sort(cardModelList.subList(nStart, nEnd), new Comparator<CardModel>() 
									    			{									
														@Override
														public int compare(CardModel lcardModel, CardModel rcardModel) 
														{
															if(lcardModel.mID.compareToIgnoreCase(rcardModel.mID) > 0)
															{
																return 1;
															}
															else
															{
																return -1;
															}										
														}		    							    							
										    		});
													
													nStart = nEnd;
												}
												else
												{
													nStart = nEnd;
												}
												nEnd++;
												
											}
											else
											{
												nEnd++;	
												
												// The last pair of the run closes the open span,
												// because no count change follows to trigger its
												// sort.
												if(j == i-1)
												{
													
													Collections.sort(cardModelList.subList(nStart, nEnd), new Comparator<CardModel>() 
									    			{									
														@Override
														public int compare(CardModel lcardModel, CardModel rcardModel) 
														{
															if(lcardModel.mID.compareToIgnoreCase(rcardModel.mID) > 0)
															{
																return 1;
															}
															else
															{
																return -1;
															}										
														}		    							    							
										    		});
												}																									
											}								
										}		
										
										nPrevIndex = i+1;									
									}
								}
							}
			    			
			    			// The list is now sorted by name, then count, then ID.
			    			// duplicateNameCards fills duplicatedNameCardList from it.
			    			duplicateNameCards(cardModelList, duplicatedNameCardList);
		    			}
		    		}
		    		
	    			cursor.close();
		    	}
			}			
			
			Log.i("ZenveTia", String.format(Locale.US, "CursorCount: [DuplicatedName = %d] [NoName = %d]", 
					numOfDuplicatedName, 
					numOfNoName));
			
			Log.i("ZenveTia", String.format(Locale.US, "ListSize: [DuplicatedName = %d] [NoName = %d] [Other = %d]", 
					numOfDuplicatedNameCards,
					numOfNoName,
					-1));
		}
		
		return duplicatedNameCardList;
	}

}
