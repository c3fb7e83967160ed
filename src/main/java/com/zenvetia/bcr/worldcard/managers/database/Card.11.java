package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.BeSharedAccountModel;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.AccountInfoLess;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class Card extends DatabaseBase {
	public static CopyOnWriteArrayList<CardModel> querySearchedCardList(Context context, String frontWildcard, String endWildcard) {
		CopyOnWriteArrayList<CardModel> cardList = new CopyOnWriteArrayList<CardModel>();
		
		ArrayList<String> guidList = new ArrayList<String>();
        
        // A null or empty frontWildcard returns an empty list without touching the database. Rows
        // with FieldType 101 never match.
        if ( mSQL != null && frontWildcard != null && frontWildcard.length() > 0 ) {
        	// Step 1: Get the GUID list.
        	String querystring = "SELECT DISTINCT CardID FROM WCCardField WHERE FieldType!=101 AND (FieldValue LIKE ? OR FieldValue LIKE ?";
        	querystring += " OR Data1 LIKE ? OR Data1 LIKE ?";
        	querystring += " OR Data2 LIKE ? OR Data2 LIKE ?"; 
        	querystring += " OR Data3 LIKE ? OR Data3 LIKE ?";
        	querystring += " OR Data4 LIKE ? OR Data4 LIKE ?";
        	querystring += " OR Data5 LIKE ? OR Data5 LIKE ?";
        	querystring += " OR Data6 LIKE ? OR Data6 LIKE ?";
        	querystring += " OR Data7 LIKE ? OR Data7 LIKE ?";
        	querystring += " OR Data8 LIKE ? OR Data8 LIKE ?";
        	querystring += " OR Data9 LIKE ? OR Data9 LIKE ?)";
        	// Twenty arguments, a front and an end pattern for each of the ten columns, in the
        	// same order as the placeholders. Wrapping in % makes this a substring match. A % or _
        	// in the input also acts as a LIKE wildcard, and SQLite LIKE ignores case only for
        	// ASCII letters. endWildcard is not checked, so a null one becomes the pattern
        	// "%null%".
        	String[] whereArgs = {"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%"};
        	Cursor cursor = mSQL.rawQuery(querystring, whereArgs);
        	if ( cursor != null ) {
        		while ( cursor.moveToNext() ) {
        			String guid = cursor.getString(cursor.getColumnIndex("CardID"));
        			
        			guidList.add(guid);
        		}
        		cursor.close();
        	}
        	
        	// Step 2: Get the CardModel from GUID.
        	for ( String guid: guidList ) {
        		// Cards for which querySimpleCard returns null are dropped; the result follows the
        		// order of the GUID rows.
        		CardModel card = Card.querySimpleCard(context, guid);
        		if ( card != null ) {
        			cardList.add(card);
        		}
        	}
        }
        
		return cardList;
	}
	
	public static CopyOnWriteArrayList<CardModel> querySearchedCardList(String frontWildcard, String endWildcard, CopyOnWriteArrayList<CardModel> baseCardList) {
		CopyOnWriteArrayList<CardModel> cardList = new CopyOnWriteArrayList<CardModel>();
		
		ArrayList<String> guidList = new ArrayList<String>();
        
        if ( mSQL != null && frontWildcard != null && frontWildcard.length() > 0 ) {
        	// Step 1: Get the GUID list.
        	String querystring = "SELECT DISTINCT CardID FROM WCCardField WHERE FieldType!=101 AND (FieldValue LIKE ? OR FieldValue LIKE ?";
        	querystring += " OR Data1 LIKE ? OR Data1 LIKE ?";
        	querystring += " OR Data2 LIKE ? OR Data2 LIKE ?"; 
        	querystring += " OR Data3 LIKE ? OR Data3 LIKE ?";
        	querystring += " OR Data4 LIKE ? OR Data4 LIKE ?";
        	querystring += " OR Data5 LIKE ? OR Data5 LIKE ?";
        	querystring += " OR Data6 LIKE ? OR Data6 LIKE ?";
        	querystring += " OR Data7 LIKE ? OR Data7 LIKE ?";
        	querystring += " OR Data8 LIKE ? OR Data8 LIKE ?";
        	querystring += " OR Data9 LIKE ? OR Data9 LIKE ?)";
        	String[] whereArgs = {"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%",
        			"%" + frontWildcard + "%", "%" + endWildcard + "%"};
        	Cursor cursor = mSQL.rawQuery(querystring, whereArgs);
        	if ( cursor != null ) {
        		while ( cursor.moveToNext() ) {
        			String guid = cursor.getString(cursor.getColumnIndex("CardID"));
        			
        			guidList.add(guid);
        		}
        		cursor.close();
        	}
        	
        	// Step 2: Keep the cards of the base list whose GUID matched.
        	for ( CardModel card: baseCardList ) {
        		// The result keeps the order of baseCardList and holds only cards already in it.
        		// With an empty frontWildcard, baseCardList is never read.
        		if ( guidList.contains(card.mID) ) {
        			cardList.add(card);
        		}
        	}
        }
        
		return cardList;
	}
	
	public static CopyOnWriteArrayList<CardModel> querySearchedCardList(String frontWildcard, CopyOnWriteArrayList<CardModel> baseCardList) {
		CopyOnWriteArrayList<CardModel> cardList = new CopyOnWriteArrayList<CardModel>();
		
		ArrayList<String> guidList = new ArrayList<String>();
        
        if ( mSQL != null && frontWildcard != null && frontWildcard.length() > 0 ) {
        	// Step 1: Get the GUID list.
        	String querystring = "SELECT DISTINCT CardID FROM WCCardField WHERE FieldType!=101 AND (FieldValue LIKE ? OR Data1 LIKE ?";
        	querystring += " OR Data2 LIKE ?"; 
        	querystring += " OR Data3 LIKE ?";
        	querystring += " OR Data4 LIKE ?";
        	querystring += " OR Data5 LIKE ?";
        	querystring += " OR Data6 LIKE ?";
        	querystring += " OR Data7 LIKE ?";
        	querystring += " OR Data8 LIKE ?";
        	querystring += " OR Data9 LIKE ?)";
        	// Ten arguments, one per placeholder, all the same substring pattern.
        	String[] whereArgs = {"%" + frontWildcard + "%", "%" + frontWildcard + "%",
        			"%" + frontWildcard + "%", "%" + frontWildcard + "%",
        			"%" + frontWildcard + "%", "%" + frontWildcard + "%",
        			"%" + frontWildcard + "%", "%" + frontWildcard + "%",
        			"%" + frontWildcard + "%", "%" + frontWildcard + "%"};
        	Cursor cursor = mSQL.rawQuery(querystring, whereArgs);
        	if ( cursor != null ) {
        		while ( cursor.moveToNext() ) {
        			String guid = cursor.getString(cursor.getColumnIndex("CardID"));
        			
        			guidList.add(guid);
        		}
        		cursor.close();
        	}
        	
        	// Step 2: Keep the cards of the base list whose GUID matched.
        	for ( CardModel card: baseCardList ) {
        		if ( guidList.contains(card.mID) ) {
        			cardList.add(card);
        		}
        	}
        }
        
		return cardList;
	}
	
	/**
	 * query is appended right after the table name, so it must start with a space, as in " WHERE
	 * FieldType=? AND FieldValue LIKE ?". params needs one entry per placeholder. Returns distinct
	 * card IDs, or an empty list when query is null or empty.
	 */
	public static ArrayList<String> queryAdvanceSearchedCardList(String query, String[] params) {
		ArrayList<String> guidList = new ArrayList<String>();
        
        if ( mSQL != null && query != null && query.length() > 0 ) {
        	// Get the GUID list.
        	String querystring = "SELECT DISTINCT CardID FROM WCCardField" + query;
        	Cursor cursor = mSQL.rawQuery(querystring, params);
        	if ( cursor != null ) {
        		while ( cursor.moveToNext() ) {
        			String guid = cursor.getString(cursor.getColumnIndex("CardID"));
        			
        			guidList.add(guid);
        		}
        		cursor.close();
        	}
        }
        
		return guidList;
	}
	
	/**
	 * Works like the query above but on WCCard, and no arguments are bound, so every value must
	 * already be in the query text, which must also start with a space.
	 */
	public static ArrayList<String> queryAdvanceSearchedCardListByDate(String query) {
		ArrayList<String> guidList = new ArrayList<String>();
		
		if ( mSQL != null && query != null && query.length() > 0 ) {
			// Get the GUID list.
			String querystring = "SELECT DISTINCT GUID FROM WCCard" + query;
			Cursor cursor = mSQL.rawQuery(querystring, null);
			if ( cursor != null ) {
				while ( cursor.moveToNext() ) {
					String guid = cursor.getString(cursor.getColumnIndex("GUID"));
					
					guidList.add(guid);
				}
				cursor.close();
			}
		}
		
		return guidList;
	}

	/**
	 * Converts the stored times of every card to UTC and refreshes its section titles and display job title.
	 */
	public static void upgradeSimpleCards(Context ctx) {
		// This converts every stored time from the device's default zone to UTC and marks nothing
		// as converted, so it must run once per database; a second run shifts the times again. For
		// example, 09:00:00.000 stored in a UTC+8 zone becomes 01:00:00.000.
		if ( mSQL != null ) {
			ArrayList<String> guidList = new ArrayList<String>();
			
			String querystring = "SELECT COUNT(DISTINCT GUID) FROM WCCard";
			// count is the number of distinct GUIDs; paging stops once offset reaches it, and
			// nothing runs on an empty table.
			long count = DatabaseUtils.longForQuery(mSQL, querystring, null);
			
			// Read the cards in pages of 10000 rows.
			for ( int offset = 0; count > 0 && offset < count; offset += 10000 ) {
				querystring = "SELECT DISTINCT GUID,FirstName,LastName,DisplayCompany,FirstNameSectionTitle,LastNameSectionTitle,CompanySectionTitle,CreateTime,ModifiedTime,DisplayJobTitle FROM WCCard" + " LIMIT " + offset + ", 10000";
				Cursor cursor = mSQL.rawQuery(querystring, null);
	        	if ( cursor != null ) {
	        		while ( cursor.moveToNext() ) {
	        			String guid = getStringByColumnName(cursor, "GUID");
	        			
						// The same GUID can come back in several rows and across pages, so
						// guidList makes sure each card is converted and written only once.
						if ( !guidList.contains(guid) ) {
		        			guidList.add(guid);
		        			
		        			CardModel card = Card.queryCompletedCard(ctx, guid);
		        			
		        			ContentValues cv = new ContentValues();
		        			
		        			// A card without a creation time takes its modified time before
		        			// conversion, so both end up in UTC.
		        			if ( card.mCreatedTime == null || card.mCreatedTime.length() == 0 ) {
		        				card.mCreatedTime = card.mModifiedTime;
		        			}
							if ( card.mCreatedTime != null && card.mCreatedTime.length() > 0 ) {
								// If parsing fails, the stack trace is printed and the unconverted
								// string is still written back.
								try {
									card.mCreatedTime = DateTimeUtil.changeDateFormat(card.mCreatedTime, "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getDefault(), "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone("UTC"));
								} catch (ParseException e) {
									e.printStackTrace();
								}
		        				cv.put("CreateTime", card.mCreatedTime);
		        			}
							if ( card.mModifiedTime != null && card.mModifiedTime.length() > 0 ) {
								try {
									card.mModifiedTime = DateTimeUtil.changeDateFormat(card.mModifiedTime, "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getDefault(), "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone("UTC"));
								} catch (ParseException e) {
									e.printStackTrace();
								}
		        				cv.put("ModifiedTime", card.mModifiedTime);
		        			}
		        			if ( card.mRecognizedTime != null && card.mRecognizedTime.length() > 0 ) {
		        				try {
		        					card.mRecognizedTime = DateTimeUtil.changeDateFormat(card.mRecognizedTime, "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getDefault(), "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone("UTC"));
		        				} catch (ParseException e) {
		        					e.printStackTrace();
		        				}
		        				cv.put("RecognizedTime", card.mRecognizedTime);
		        			}
		        			// Section titles are rebuilt only when some valid name or company has
		        			// a stored title shorter than 6 characters. In that case all three are
		        			// rebuilt for every valid value, not just the short one.
		        			if ( (StringUtil.isValid(card.mFirstName) && card.mFirstNameSectionTitle != null && card.mFirstNameSectionTitle.length() < 6) ||
		        					(StringUtil.isValid(card.mLastName) && card.mLastNameSectionTitle != null && card.mLastNameSectionTitle.length() < 6) ||
		        					(StringUtil.isValid(card.mDisplayCompany) && card.mCompanySectionTitle != null && card.mCompanySectionTitle.length() < 6) ) {
		        				if ( StringUtil.isValid(card.mFirstName) ) {
		        					cv.put("FirstNameSectionTitle", StringUtil.filterNull(CardModelManager.getPhoneticSection(ctx, StringUtil.filterNull(card.mFirstName).toCharArray(), (char)0xFFFF)));
		        				}
		        				if ( StringUtil.isValid(card.mLastName) ) {
		        					cv.put("LastNameSectionTitle", StringUtil.filterNull(CardModelManager.getPhoneticSection(ctx, StringUtil.filterNull(card.mLastName).toCharArray(), (char)0xFFFF)));
		        				}
		        				if ( StringUtil.isValid(card.mDisplayCompany) ) {
		        					cv.put("CompanySectionTitle", StringUtil.filterNull(CardModelManager.getPhoneticSection(ctx, StringUtil.filterNull(card.mDisplayCompany).toCharArray(), (char)0xFFFF)));
		        				}
		        			}
		        			
		        			// Stores mData[6] of the first entry in normalized field group 3; a
		        			// card with no entries there keeps its DisplayJobTitle.
		        			if ( card.mNormalizedFields.get(3).size() > 0 ) {
		        				cv.put("DisplayJobTitle", StringUtil.filterNull(card.mNormalizedFields.get(3).get(0).mData[6]));
		        			}
		        			
		        			// Cards where nothing changed are not written.
		        			if ( cv.size() > 0 ) {
		        				String whereArgs = "GUID=?";
		                		mSQL.update("WCCard", cv, whereArgs, new String[] { String.valueOf(guid) });
		        			}
						}
	        		}
	        		cursor.close();
	        	}
			}
		}
	}

	/**
	 * Recomputes the display address of a card from its address fields, preferring the main address.
	 */
	public static CardModel updateDisplayAddressByAddressField(String guid) {
		// Only mDisplayAddress, mDisplayGPS, mReserved1 and mReserved2 of the returned model are
		// set. The model comes back empty, and nothing is written, when mSQL or the cursor is
		// null.
		CardModel model = new CardModel();
		
		if ( mSQL != null ) {
			// Get the address fields of the card.
            String querystring = "SELECT * FROM WCCardField WHERE CardID=?" + " AND " + "FieldType='3'";
            Cursor cursor = mSQL.rawQuery(querystring, new String[] { String.valueOf(guid) });
            if ( cursor != null ) {
            	CardFieldModel addressField = null;
            	CardFieldModel mainField = null;
            	if ( cursor.moveToFirst() ) {
            		addressField = queryField(cursor);
            		// If the first address row is itself main, mainField stays null and that row
            		// is used through addressField below, with the same result. Otherwise the
            		// first later row with MainField > 0 wins, and the first row is the fallback
            		// when none is main.
            		if ( addressField == null || !addressField.mIsMain ) {
            			// Look for the main address among the remaining rows.
            			while ( cursor.moveToNext() ) {
            				if ( cursor.getInt(cursor.getColumnIndex("MainField")) > 0 ) {
            					mainField = queryField(cursor);
            					
            					break;
            				}
            			}
            		}
            	}
            	cursor.close();
            	
            	ContentValues cv = new ContentValues();
            	
            	if ( mainField != null ) {
            		model.mDisplayAddress = StringUtil.filterNull(CardModelManager.getMapSearchableAddress(mainField.mData));
		        	model.mDisplayGPS = String.valueOf(0);
		        	model.mReserved1 = String.valueOf(0);
		        	model.mReserved2 = String.valueOf(0);
		        	
		        	// Reserved2 stays "0" unless both the display address and mData[5] are valid.
		        	String addressType2 = mainField.mData[5];
		        	if (  StringUtil.isValid(model.mDisplayAddress) && StringUtil.isValid(addressType2) ) {
		        		model.mReserved2 = addressType2;
		        	}
		        	
		        	cv.put("DisplayAddress", model.mDisplayAddress);
		        	cv.put("DisplayGPS", model.mDisplayGPS);
		        	cv.put("Reserved1", model.mReserved1);
		        	cv.put("Reserved2", model.mReserved2);
					
	        		String whereArgs = "GUID=?";
	        		mSQL.update("WCCard", cv, whereArgs, new String[] { String.valueOf(guid) });
            	} else if ( addressField != null ) {
            		model.mDisplayAddress = StringUtil.filterNull(CardModelManager.getMapSearchableAddress(addressField.mData));
		        	model.mDisplayGPS = String.valueOf(0);
		        	model.mReserved1 = String.valueOf(0);
		        	model.mReserved2 = String.valueOf(0);
		        	
		        	String addressType2 = addressField.mData[5];
		        	if (  StringUtil.isValid(model.mDisplayAddress) && StringUtil.isValid(addressType2) ) {
		        		model.mReserved2 = addressType2;
		        	}
		        	
		        	cv.put("DisplayAddress", model.mDisplayAddress);
		        	cv.put("DisplayGPS", model.mDisplayGPS);
		        	cv.put("Reserved1", model.mReserved1);
		        	cv.put("Reserved2", model.mReserved2);
					
	        		String whereArgs = "GUID=?";
	        		mSQL.update("WCCard", cv, whereArgs, new String[] { String.valueOf(guid) });
            	} else {
            		// A card with no address rows has its display address cleared and the other
            		// three columns reset to "0".
            		model.mDisplayAddress = "";
		        	model.mDisplayGPS = String.valueOf(0);
		        	model.mReserved1 = String.valueOf(0);
		        	model.mReserved2 = String.valueOf(0);
		        	
		        	cv.put("DisplayAddress", model.mDisplayAddress);
		        	cv.put("DisplayGPS", model.mDisplayGPS);
		        	cv.put("Reserved1", model.mReserved1);
		        	cv.put("Reserved2", model.mReserved2);
					
	        		String whereArgs = "GUID=?";
	        		mSQL.update("WCCard", cv, whereArgs, new String[] { String.valueOf(guid) });
            	}
            }
		}
		
		return model;
	}	

	public static String[] queryBeSharedAccountList(String guid) {
		if (mSQL == null) {
			return new String[0];
		}
		
		String[] value = {};
		
		String querystring = "SELECT * FROM BeSharedAccount WHERE CardID=?";
		
		Cursor cursor = mSQL.rawQuery(querystring, new String[] { String.valueOf(guid) });
		if ( cursor != null ) {
			if ( cursor.moveToFirst() ) {
				String accountIDString = getStringByColumnName(cursor, "AccountIdString");
				
				// Only the first matching row is read. String.split drops trailing empty strings,
				// so "a,b," gives two entries, while an empty stored string gives one empty entry.
				// The array is empty when no row exists or mSQL is null.
				value = accountIDString.split(",");
			}
			cursor.close();
		}
		
		return value;
	}

	public static boolean deleteBeSharedAccountList(String guid) {
		Log.d("ZenveTia", "deleteBeSharedAccountList ["+guid+"]");
		
		if (mSQL == null) {
			return false;
		}
		
		String whereArgs = "CardID=?";
		
		// Returns true only when at least one row was deleted, and false when mSQL is null.
		return mSQL.delete("BeSharedAccount", whereArgs, new String[] { String.valueOf(guid) }) > 0;
	}

	/**
	 * Records the accounts in beSharedAccountList against every ID in accountIDList, keeping one
	 * BeSharedAccount row per CardID with a comma-separated list of account guids.
	 */
	public static void insertOrUpdateBeSharedAccountList(final ArrayList<String> accountIDList, final ArrayList<AccountInfoLess> beSharedAccountList) {	
		Log.d("ZenveTia", "insertOrUpdateBeSharedAccountList ["+accountIDList.size()+"]" +"["+beSharedAccountList.size()+"]");
		
		if (mSQL == null || beSharedAccountList == null) {
			return;
		}
		
		ArrayList<BeSharedAccountModel> beSharedAccountArrayList = new ArrayList<BeSharedAccountModel>();
		ArrayList<String> guidList = new ArrayList<String>();
		
		Log.d("ZenveTia", "insertOrUpdateBeSharedAccountList QUERY START");
		String querystring = "SELECT * FROM BeSharedAccount";
		Cursor cursor = mSQL.rawQuery(querystring, null);
		if ( cursor != null ) {
			while ( cursor.moveToNext() ) {
				BeSharedAccountModel beshareAda = new BeSharedAccountModel();
				beshareAda.mGUID = getStringByColumnName(cursor, "CardID");
				beshareAda.mAccountIdString = StringUtil.filterNull(getStringByColumnName(cursor, "AccountIdString"));
				if (!StringUtil.isValid(beshareAda.mGUID) || !StringUtil.isValid(beshareAda.mAccountIdString))
					continue;
				
				beSharedAccountArrayList.add(beshareAda);
				guidList.add(beshareAda.mGUID);
			}
			
			cursor.close();
		}
		Log.d("ZenveTia", "insertOrUpdateBeSharedAccountList QUERY END");
		
		// Sort the lists so the stored entries can be found by binary search.
		Log.d("ZenveTia", "insertOrUpdateBeSharedAccountList SORT START");
		// accountIDList belongs to the caller and is sorted in place, so the caller sees it
		// reordered afterwards.
		Collections.sort(accountIDList, new CardIdComparator());
		Collections.sort(beSharedAccountArrayList, new BeSharedAccountModelComparator());
		Collections.sort(guidList, new CardIdComparator());
		Log.d("ZenveTia", "insertOrUpdateBeSharedAccountList SORT END");
		
		for ( int i = 0 ; i < accountIDList.size() ; i++ ) {
			String originalAccountIDString = null;

			String id = accountIDList.get(i);
			// The index found in guidList is used to read beSharedAccountArrayList, so both lists
			// must hold the same rows sorted into the same card ID order. Rows with an invalid
			// card ID or account string are left out of both lists for that reason.
			// Arrays.binarySearch on an Object array uses the elements' natural ordering, so
			// CardIdComparator and BeSharedAccountModelComparator must both agree with String
			// order.
			int index = Arrays.binarySearch(guidList.toArray(), id);
			
			if (index >= 0)
			{
				BeSharedAccountModel ada = beSharedAccountArrayList.get(index);
				originalAccountIDString = StringUtil.filterNull(ada.mAccountIdString);
			}
			
			// An ID without a stored row gets a new row; an ID with a row has its account string
			// extended.
			if (originalAccountIDString == null){

				// Joins the valid account guids with commas; accounts a1, one with an invalid
				// guid, and c3 give "a1,c3".
				String newAccountIDString = "";
				for ( AccountInfoLess account: beSharedAccountList ) {
					if (!StringUtil.isValid(account.guid))
						continue;
					
					if ( StringUtil.isValid(newAccountIDString) ) {
						newAccountIDString += ",";
					}
					
					newAccountIDString += account.guid;
				}
				// No row is inserted when none of the accounts has a valid guid.
				if (StringUtil.isValid(newAccountIDString) == false)
					continue;

				ContentValues cv = new ContentValues();
				cv.clear();
				cv.put("CardID", id);
				cv.put("AccountIdString", newAccountIDString);
				
				mSQL.insert("BeSharedAccount", null, cv);
			}
			else{
				
				// Appends each account guid not already in the stored string and keeps the old
				// entries first; "a1,b2" plus accounts b2 and c3 gives "a1,b2,c3".
				String newAccountIDString = originalAccountIDString;
				for ( AccountInfoLess account: beSharedAccountList ) {
					if (!StringUtil.isValid(account.guid))
						continue;
					
					if ( newAccountIDString.contains(account.guid) == false ) {
						if ( StringUtil.isValid(newAccountIDString) ) {
							newAccountIDString += ",";
						}
						
						newAccountIDString += account.guid;
					}
				}
				
				ContentValues cv = new ContentValues();
				cv.clear();
				cv.put("CardID", id);
				cv.put("AccountIdString", newAccountIDString);
				
				mSQL.update("BeSharedAccount", cv, "CardID=?", new String[] { String.valueOf(id) });
			}
		}	
		Log.d("ZenveTia", "insertOrUpdateBeSharedAccountList UPDATE END");
	}
}
