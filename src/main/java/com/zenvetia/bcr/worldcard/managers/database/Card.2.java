package com.zenvetia.bcr.worldcard.managers.database;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.CompanyComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.EnglishComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.HiraganaComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.KoreanComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.NameComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.PinyinComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.StrokeComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.SwedenComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.ThaiComparator;
import com.zenvetia.bcr.worldcard.interfaces.cardholder.ZhuyinComparator;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

public class Card extends DatabaseBase {

	private static String getSimpleCardOrderSQLCommandLine(Context context) {
		String cmdLine = " ORDER BY ";
		boolean isEast = !VersionManager.isEastLanguage(context);
		int westernNameOrder = AppPreferenceManager.getInstance().getWesternNameOrder(context);
		AppPreferenceManager.getInstance().getEasternNameOrder(context);
		int sortField = AppPreferenceManager.getSortField(context);
		switch (sortField) {
		case 4:
			cmdLine = " ORDER BY CreateTime DESC";
			break;
		case 5:
			cmdLine = " ORDER BY ModifiedTime DESC";
			break;
		case 0:
			if (isEast) {
				if (westernNameOrder == 0) {
					cmdLine = " ORDER BY FirstName ASC";
				} else {
					cmdLine = " ORDER BY LastName ASC";
				}
			} else {
				if (westernNameOrder == 0) {
					cmdLine = " ORDER BY FirstNameSectionTitle ASC";
				} else {
					cmdLine = " ORDER BY LastNameSectionTitle ASC";
				}
			}
			break;
		case 1:
			if (isEast) {
				cmdLine = " ORDER BY DisplayCompany ASC";
			} else {
				cmdLine = " ORDER BY CompanySectionTitle ASC";
			}
			break;
		}
		return cmdLine;
	}		
	
	
	public static CopyOnWriteArrayList<CardModel> queryUnverifiedCardList(Context context)
	{
		CopyOnWriteArrayList<CardModel> cards = new CopyOnWriteArrayList<CardModel>();
		int start = 0;
		
   		if(mSQL == null) {
    			return cards;
    		}
   		
    		
		String cmdLineCount = "SELECT COUNT(DISTINCT GUID) FROM WCCard WHERE GroupID=" + "'" + Global.DEFAULT_UUID.UNVERIFIED + "'";		
		cmdLineCount = cmdLineCount + getSimpleCardOrderSQLCommandLine(context);
		
		long nTotalCount = DatabaseUtils.longForQuery(mSQL, cmdLineCount, null);
		
		// fetch the rows in pages of 10000
		while (nTotalCount > start && start < nTotalCount) {
			
		String cmdLineQuery = "SELECT DISTINCT GUID FROM WCCard"; 
		cmdLineQuery += " WHERE GroupID=" + "'" +Global.DEFAULT_UUID.UNVERIFIED +"'";
	  
		cmdLineQuery += " LIMIT " + start + ", 10000";

    		Cursor cursor = mSQL.rawQuery(cmdLineQuery, null);
    		
    		if (cursor != null)
    		{
    			while (cursor.moveToNext())
    			{
    				 CardModel card = new CardModel();
    				 card.mID = cursor.getString(cursor.getColumnIndex("GUID"));
    				 cards.add(card);
    			}
    			
    			cursor.close();
    		}
    		
    		start = start + 10000;
		}
		
		return cards;		
	}
	
	public static CopyOnWriteArrayList<CardModel> querySimpleCardListBySearch(Context context, ArrayList<String> searchGroupIds, boolean aToSort)
	{
		ArrayList<CardModel> compareCards = new ArrayList<CardModel>();
		CopyOnWriteArrayList<CardModel> cards = new CopyOnWriteArrayList<CardModel>();
		int start = 0;
		
   		if(mSQL != null) {
    		
		int westernNameOrder = AppPreferenceManager.getInstance().getWesternNameOrder(context);
		int easternNameOrder = AppPreferenceManager.getInstance().getEasternNameOrder(context);
		int sortField = AppPreferenceManager.getSortField(context);

		
		String groupIdCmd = "";
        for(String groupId : searchGroupIds) {
            if(groupIdCmd.length() > 0)
                groupIdCmd += " OR ";
            groupIdCmd += "GroupID=" + "'" + groupId + "'";
        }   		
		groupIdCmd += ")";
   		
		String cmdLineCount = "SELECT COUNT(DISTINCT GUID) FROM WCCard WHERE (" + groupIdCmd;		
		cmdLineCount = cmdLineCount + getSimpleCardOrderSQLCommandLine(context);
		
		long nTotalCount = DatabaseUtils.longForQuery(mSQL, cmdLineCount, null);
		
		int sortLang = CardModelManager.getSortLangFromIndexMode(context);
				
		// fetch the rows in pages of 10000
		while (nTotalCount > start && start < nTotalCount) {
			
		String cmdLineQuery = "SELECT DISTINCT GUID, FirstName, LastName, DisplayCompany, DisplayAddress, DisplayGPS, DisplayJobTitle, Reserved1, Reserved2, " +
				"OldCardID, FirstNameSectionTitle, LastNameSectionTitle, CompanySectionTitle, CreateTime, ModifiedTime FROM WCCard"; 
		cmdLineQuery += " WHERE (";
		
	        groupIdCmd = "";
	        for(String groupId : searchGroupIds) {
	            if(groupIdCmd.length() > 0)
	                groupIdCmd += " OR ";
	            groupIdCmd += "GroupID=" + "'" + groupId + "'";
	        }   		
	        cmdLineQuery += groupIdCmd + ")";
			        
		cmdLineQuery = cmdLineQuery + getSimpleCardOrderSQLCommandLine(context);
				
		cmdLineQuery += " LIMIT " + start + ", 10000";
		
    		Cursor cursor = mSQL.rawQuery(cmdLineQuery, null);
    		
    		if (cursor != null)
    		{
    			while (cursor.moveToNext())
    			{
    				 CardModel card = new CardModel();
    				 card.mID = cursor.getString(cursor.getColumnIndex("GUID"));
    				 card.mFirstName = cursor.getString(cursor.getColumnIndex("FirstName"));
    				 card.mLastName = cursor.getString(cursor.getColumnIndex("LastName"));
    				 card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName, "", card.mLastName);
    				 card.mDisplayCompany = cursor.getString(cursor.getColumnIndex("DisplayCompany"));
    				 card.mDisplayAddress = cursor.getString(cursor.getColumnIndex("DisplayAddress"));
					 card.mDisplayGPS = cursor.getString(cursor.getColumnIndex("DisplayGPS"));
					 card.mDisplayJobTitle = cursor.getString(cursor.getColumnIndex("DisplayJobTitle"));

    				 card.mReserved1 = cursor.getString(cursor.getColumnIndex("Reserved1"));
    				 card.mReserved2 = cursor.getString(cursor.getColumnIndex("Reserved2"));
    				 card.mOldCardID = cursor.getString(cursor.getColumnIndex("OldCardID"));

    				 card.mFirstNameSectionTitle = cursor.getString(cursor.getColumnIndex("FirstNameSectionTitle"));
    				 card.mLastNameSectionTitle = cursor.getString(cursor.getColumnIndex("LastNameSectionTitle"));
    				 card.mCompanySectionTitle = cursor.getString(cursor.getColumnIndex("CompanySectionTitle"));
    				 card.mCreatedTime = cursor.getString(cursor.getColumnIndex("CreateTime"));
    				 card.mModifiedTime = cursor.getString(cursor.getColumnIndex("ModifiedTime"));
												
					if (sortField == 0 || sortField == 1 ) {

						String nameStr = null;
						if (sortField == 0) {

							String secondName = "";
							if (CardModelManager.isCJKString(card.mDisplayName)) {
								if (easternNameOrder == 0) {
									nameStr = card.mFirstNameSectionTitle;
									secondName = card.mLastNameSectionTitle;
								} else if (easternNameOrder == 1) {
									nameStr = card.mLastNameSectionTitle;
									secondName = card.mFirstNameSectionTitle;
								}
							} else {
								if (westernNameOrder == 0) {
									nameStr = card.mFirstNameSectionTitle;
									secondName = card.mLastNameSectionTitle;
								} else if (westernNameOrder == 1) {
									nameStr = card.mLastNameSectionTitle;
									secondName = card.mFirstNameSectionTitle;
								}
							}

							if (nameStr != null && nameStr.length() > sortLang) {
								if (nameStr.charAt(sortLang) == 0xFFFF) {
									nameStr = secondName;
								}
							} else {
								if (secondName != null && secondName.length() > sortLang)
									nameStr = secondName;
							}
						} else {
							nameStr = card.mCompanySectionTitle;
						}
						if (nameStr != null && nameStr.length() > 0) {
							char firstC = nameStr.charAt(sortLang);
							firstC = (nameStr.toUpperCase()).charAt(sortLang);
							switch (sortLang) {
							case 7:
								if (firstC >= 'A' && firstC <= 'Z') { 
									card.mLetter = "" + firstC;
								} else if (firstC == '\u00c5' || firstC == '\u00c4' || firstC == '\u00d6') { 
									card.mLetter = "" + firstC;
								} else { 
									card.mLetter = "#";
								}
								break;
							case 6: 
								if (firstC >= 'A' && firstC <= 'Z') { 
									card.mLetter = "" + firstC;
								} else { 
									card.mLetter = "" + nameStr.charAt(sortLang);
								}
								break;
							case 5: 
								char upperC = firstC;
								firstC = nameStr.charAt(sortLang);
								if (firstC == '#') { 
									card.mLetter = "#";
								} else if (upperC >= 'A' && upperC <= 'Z') { 
									card.mLetter = "" + upperC;
								} else if (firstC >= '\u0001' && firstC <= '\u0030') { 
									card.mLetter = new String(new char[] { firstC });
									// the stroke letter is only kept for names starting with a Chinese character
									if (sortField == 1) {
										if (StringUtil.isValid(card.mDisplayCompany)) {
											firstC = card.mDisplayCompany.charAt(0);
											if (firstC < 0x4e00 || firstC > 0x9fa5) { 
												card.mLetter = null;
											}
										}
									} else {
										if (StringUtil.isValid(card.mDisplayName)) {
											firstC = card.mDisplayName.charAt(0);
											if (firstC < 0x4e00 || firstC > 0x9fa5) { 
												card.mLetter = null;
											}
										}
									}
								} else { 
									card.mLetter = "" + '#';
								}
								break;
							case 2: 
								if (firstC >= 'A' && firstC <= 'Z') { 
									card.mLetter = "" + firstC;
								} else if (nameStr.charAt(sortLang) >= 0x3042 && nameStr.charAt(sortLang) <= 0x3093) {
									card.mLetter = "" + nameStr.charAt(sortLang);
								} else { 
									card.mLetter = "#";
								}
								break;
								
							case 4: 
								if (sortField == 1) {
									if (StringUtil.isValid(card.mDisplayCompany)) {
										firstC = card.mDisplayCompany.charAt(0);
										if (firstC >= 0x4e00 && firstC <= 0x9fa5) { // Chinese
											card.mLetter = "" + nameStr.charAt(sortLang);
										} else {
											card.mLetter = "#";
										}
									} else {
										card.mLetter = "#";
									}
								} else {
									if (StringUtil.isValid(card.mDisplayName)) {
										firstC = card.mDisplayName.charAt(0);
										if (firstC >= 0x4e00 && firstC <= 0x9fa5) {
											card.mLetter = "" + nameStr.charAt(sortLang);
										} else {
											card.mLetter = "#";
										}
									} else {
										card.mLetter = "#";
									}
								}
								break;
							case 3: 
								if (firstC >= 'A' && firstC <= 'Z') { 
									card.mLetter = "" + firstC;
								} else if (nameStr.charAt(sortLang) >= 0x3105 && nameStr.charAt(sortLang) <= 0x3129) { 
									card.mLetter = "" + nameStr.charAt(sortLang);
								} else {
									card.mLetter = "#";
								}
								break;
							case 1: 
								if (firstC >= 'A' && firstC <= 'Z') { 
									card.mLetter = "" + firstC;
								} else if (nameStr.charAt(sortLang) >= 0x3131 && nameStr.charAt(sortLang) <= 0x314e) { 
									card.mLetter = "" + nameStr.charAt(sortLang);
								} else if (nameStr.charAt(sortLang) >= 0xAC00 && nameStr.charAt(sortLang) <= 0xD7AF) { 
									char c2 = JNISDK_PHONETIC.KSFindVoice(nameStr.charAt(sortLang), 0);
									if (c2 != 0xFFFF) {
										card.mLetter = "" + c2;
									} else {
										card.mLetter = "#";
									}
								} else {
									card.mLetter = "#";
								}
								break;
							default: 
								if (firstC >= 'A' && firstC <= 'Z') { 
									card.mLetter = "" + firstC;
								} else {
									card.mLetter = "#";
								}
								break;
							}
						} else {
							card.mLetter = "#";
						}
						if (!StringUtil.isNotEmpty(card.mLetter))
							card.mLetter = "#";


					}
					compareCards.add(card);
    			}
    			
    			cursor.close();
    		}
    		
    		start = start + 10000;
		}
		}
		
		Log.d("ZenveTia", "querySimpleCardList aToSort = " + aToSort);
		   if(aToSort) {
			AppPreferenceManager appPreferenceManager = AppPreferenceManager.getInstance();
			int sortType = appPreferenceManager.getSortField(context);

			if (sortType == 0 || sortType == 1) {
				int type = CardModelManager.getSortLangFromIndexMode(context);
				switch (type) {
				case 1:
					Collections.sort(compareCards, new KoreanComparator());
					break;
				case 2:
					Collections.sort(compareCards, new HiraganaComparator());
					break;
				case 3:
					Collections.sort(compareCards, new ZhuyinComparator());
					break;
				case 4:
					Collections.sort(compareCards, new PinyinComparator());
					break;
				case 5:
					Collections.sort(compareCards, new StrokeComparator());
					break;
				case 6:
					Collections.sort(compareCards, new ThaiComparator());
					break;
				case 7:
					Collections.sort(compareCards, new SwedenComparator());
					break;
				default:
					Collections.sort(compareCards, new EnglishComparator());
					break;
				}

        Log.d("ZenveTia", "querySimpleCardList sortType = " + sortType);
				// sort each run of cards sharing the same index letter by name or company
				String letter = null;
				int letterStart = 0;
				for (int i = 0; i < compareCards.size(); i++) {
					CardModel card1 = compareCards.get(i);
					if (letter == null) {
						letter = card1.mLetter;
						letterStart = i;
					} else {
						if (letter.equalsIgnoreCase(card1.mLetter)
								&& i != compareCards.size() - 1) {
							continue;
						} else if (!letter.equalsIgnoreCase(card1.mLetter)
								&& i == compareCards.size() - 1) {
							if (i == compareCards.size() - 1)
								i = compareCards.size() - 1;
						} else if (i == compareCards.size() - 1) {
							i = compareCards.size();
						}
						if (sortType == 0) {
							Collections.sort(compareCards.subList(letterStart, i),
									new NameComparator());
						} else if (sortType == 1) {
							Collections.sort(compareCards.subList(letterStart, i),
									new CompanyComparator());
						}
						letter = card1.mLetter;
						letterStart = i;
					}
				}
			}
		}
		
		cards.addAll(compareCards);

		return cards;
		
	}

}
