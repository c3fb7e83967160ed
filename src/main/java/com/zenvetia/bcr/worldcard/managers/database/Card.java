package com.zenvetia.bcr.worldcard.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.VersionManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;
import java.util.concurrent.CopyOnWriteArrayList;
import android.database.DatabaseUtils;
import android.util.Log;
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
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.models.card.BeSharedAccountModel;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.category.CategoryModel;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.SyncUtil;
import com.zenvetia.retrofit.models.AccountInfo;
import com.zenvetia.retrofit.models.AccountInfoExt;
import com.zenvetia.retrofit.models.AccountInfoLess;
import com.zenvetia.retrofit.models.AccountsShareContactToMe;
import com.zenvetia.retrofit.models.CustomFieldDto;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers over the WCCard, WCCardField and Favorites tables (and the account tables), run
 * through the shared mSQL handle from DatabaseBase. A card is stored in WCCard as one row per group
 * it belongs to, all sharing the card's GUID; its fields are rows of WCCardField, and Favorites
 * holds one row per favorite card. Most methods do nothing, or return false or an empty or default
 * result, while mSQL is null.
 */
public class Card extends DatabaseBase {

    private static final int QUERY_AMOUNT_LIMIT_RECENT_CONTACTS = 20;

    private static final int QUERY_AMOUNT_LIMIT = 10000;

    private static CardModel querySimpleCard(Context context, Cursor cursor, boolean isExtended) {
        CardModel card = new CardModel();
        querySimpleCard(card, context, cursor, isExtended);

        return card;
    }

    private static void querySimpleCard(CardModel card, Context context, Cursor cursor, boolean isExtended) {
        card.mID = getStringByColumnName(cursor, "GUID");
        card.mFirstName = getStringByColumnName(cursor, "FirstName");
        card.mLastName = getStringByColumnName(cursor, "LastName");
        card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName, "", card.mLastName);
        card.mDisplayCompany = getStringByColumnName(cursor, "DisplayCompany");
        card.mDisplayGPS = getStringByColumnName(cursor, "DisplayGPS");
        card.mFirstNameSectionTitle = getStringByColumnName(cursor, "FirstNameSectionTitle");
        card.mLastNameSectionTitle = getStringByColumnName(cursor, "LastNameSectionTitle");
        card.mCompanySectionTitle = getStringByColumnName(cursor, "CompanySectionTitle");

        card.mCreatedTime = getStringByColumnName(cursor, "CreateTime");
        card.mModifiedTime = getStringByColumnName(cursor, "ModifiedTime");
        card.mLastAction = getIntByColumnName(cursor, "LastAction");
        card.mLastActionTime = getStringByColumnName(cursor, "LastActionTime");
        card.mDisplayJobTitle = getStringByColumnName(cursor, "DisplayJobTitle");
        card.mRawContactID = getStringByColumnName(cursor, "RawContactID");
        card.mReserved1 = getStringByColumnName(cursor, "Reserved1");
        card.mReserved2 = getStringByColumnName(cursor, "Reserved2");
        card.mOldCardID = getStringByColumnName(cursor, "OldCardID");

        if (isExtended) {
            card.mRecognizedTime = getStringByColumnName(cursor, "RecognizedTime");
            card.mFrontRecognizedLang = getStringByColumnName(cursor, "FrontRecogLang");
            card.mRearRecognizedLang = getStringByColumnName(cursor, "RearRecogLang");
            card.mDisplayAddress = getStringByColumnName(cursor, "DisplayAddress");

            card.mCreatorGuid = getStringByColumnName(cursor, "CreatorGUID");
            card.mCreatorName = getStringByColumnName(cursor, "CreatorName");
            card.mOwnerGuid = getStringByColumnName(cursor, "OwnerGUID");
            card.mOwnerName = getStringByColumnName(cursor, "OwnerName");
            card.mEditorGuid = getStringByColumnName(cursor, "EditorGUID");
            card.mEditorName = getStringByColumnName(cursor, "EditorName");

        }
    }

    public static CardModel querySimpleCard(Context context, String guid) {
        CardModel card = new CardModel();
        if (mSQL != null) {
            String sqlQuery = "SELECT * FROM WCCard WHERE GUID=?";

            Cursor cursor = mSQL.rawQuery(sqlQuery, new String[]{String.valueOf(guid)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    card = querySimpleCard(context, cursor,false);
                }
                cursor.close();
            }
        }
        return card;
    }

    public static CardModel querySimpleFullCard(Context context, String guid) {
        CardModel card = new CardModel();
        if (mSQL != null) {
            String sqlQuery = "SELECT * FROM WCCard WHERE GUID=?";

            Cursor cursor = mSQL.rawQuery(sqlQuery, new String[]{String.valueOf(guid)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    card = querySimpleCard(context, cursor,true);
                }
                cursor.close();
            }
        }
        return card;
    }

    public static CardModel querySimpleCardByOldID(Context context, String oldCardID) {
        CardModel card = new CardModel();
        if (mSQL != null) {
            String sqlQuery = "SELECT * FROM WCCard WHERE OldCardID=?";

            Cursor cursor = mSQL.rawQuery(sqlQuery, new String[]{String.valueOf(oldCardID)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    card = querySimpleCard(context, cursor,false);
                }
                cursor.close();
            }
        }
        return card;
    }

    public static CardModel querySimpleCard(Context context, String guid, int sortMode) {
        CardModel card = new CardModel();
        if (mSQL != null) {
            boolean isWestern = !VersionManager.isEastLanguage(context);
            int WestenNameOrder = AppPreferenceManager.getInstance().getWesternNameOrder(context);
            int EasternNameOrder = AppPreferenceManager.getInstance().getEasternNameOrder(context);
            String sqlQuery = "SELECT * FROM WCCard WHERE GUID=?";

            Cursor cursor = mSQL.rawQuery(sqlQuery, new String[]{String.valueOf(guid)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    card = querySimpleCard(context, cursor,false);
                    // Sort mode 0 uses the name section titles, 1 the company section title
                    if (sortMode == 0 ||
                            sortMode == 1) {
                        String sectionTitle = "";
                        String sectionAssitsTitle = "";
                        int mSortLang = CardModelManager.getSortLangFromIndexMode(context);

                        switch (sortMode) {
                            case 0:
                                if (isWestern) {
                                    if (WestenNameOrder == 0) {
                                        sectionTitle = card.mFirstNameSectionTitle;
                                        sectionAssitsTitle = card.mLastNameSectionTitle;
                                    } else if (WestenNameOrder == 1) {
                                        sectionTitle = card.mLastNameSectionTitle;
                                        sectionAssitsTitle = card.mFirstNameSectionTitle;
                                    }
                                } else {
                                    boolean isCJK = CardModelManager.isCJKString(card.mDisplayName);
                                    if (isCJK) {
                                        if (EasternNameOrder == 0) {
                                            sectionTitle = card.mFirstNameSectionTitle;
                                            sectionAssitsTitle = card.mLastNameSectionTitle;
                                        } else if (EasternNameOrder == 1) {
                                            sectionTitle = card.mLastNameSectionTitle;
                                            sectionAssitsTitle = card.mFirstNameSectionTitle;
                                        }
                                    } else {
                                        if (WestenNameOrder == 0) {
                                            sectionTitle = card.mFirstNameSectionTitle;
                                            sectionAssitsTitle = card.mLastNameSectionTitle;
                                        } else if (WestenNameOrder == 1) {
                                            sectionTitle = card.mLastNameSectionTitle;
                                            sectionAssitsTitle = card.mFirstNameSectionTitle;
                                        }
                                    }
                                }

                                if (sectionTitle != null && sectionTitle.length() > mSortLang) {
                                    if (sectionTitle.charAt(mSortLang) == 0xffff) {
                                        sectionTitle = sectionAssitsTitle;
                                    }
                                } else if (sectionAssitsTitle != null && sectionAssitsTitle.length() > mSortLang) {
                                    sectionTitle = sectionAssitsTitle;
                                }

                                break;

                            case 1:
                                sectionTitle = card.mCompanySectionTitle;
                                break;
                        }

                        String mSectionTitle = "#";
                        if (sectionTitle != null && sectionTitle.length() > 0) {
                            char firstCheckedChar = sectionTitle.charAt(mSortLang);
                            char firstChar = sectionTitle.toUpperCase().charAt(mSortLang);
                            switch (mSortLang) {
                                case 1: { // Korean
                                    if (firstChar >= 'A' && firstChar <= 'Z') {
                                        mSectionTitle = "" + firstChar;
                                    } else if (firstCheckedChar >= '\u3131' &&
                                            firstCheckedChar <= '\u314e') {
                                        mSectionTitle = "" + firstCheckedChar;
                                    } else if (firstCheckedChar >= '\uac00' &&
                                            firstCheckedChar <= '\ud7af') {
                                        char korean = JNISDK_PHONETIC.KSFindVoice(firstCheckedChar, 0);
                                        if (korean != 0xffff) {
                                            mSectionTitle = "" + korean;
                                        }
                                    }
                                }
                                break;
                                case 2: { // Japanese hiragana
                                    if (firstChar >= 'A' && firstChar <= 'Z') {
                                        mSectionTitle = "" + firstChar;
                                    } else if (firstCheckedChar >= '\u3042' &&
                                            firstCheckedChar <= '\u3093') {
                                        mSectionTitle = "" + firstCheckedChar;
                                    }
                                }
                                break;
                                case 3: { // Zhuyin
                                    if (firstChar >= 'A' && firstChar <= 'Z') {
                                        mSectionTitle = "" + firstChar;
                                    } else if (firstCheckedChar >= '\u3105' &&
                                            firstCheckedChar <= '\u3129') {
                                        mSectionTitle = "" + firstCheckedChar;
                                    }
                                }
                                break;
                                case 4: { // CJK ideographs
                                    if (sortMode == 1) {
                                        if (StringUtil.isValid(card.mDisplayCompany)) {
                                            firstChar = card.mDisplayCompany.charAt(0);
                                            if (firstChar >= '\u4e00' &&
                                                    firstChar <= '\u9fa5') {
                                                mSectionTitle = "" + firstCheckedChar;
                                            }
                                        }
                                    } else {
                                        if (StringUtil.isValid(card.mDisplayName)) {
                                            firstChar = card.mDisplayName.charAt(0);
                                            if (firstChar >= '\u4e00' &&
                                                    firstChar <= '\u9fa5') {
                                                mSectionTitle = "" + firstCheckedChar;
                                            }
                                        }
                                    }
                                }
                                break;
                                case 5: {
                                    if (firstCheckedChar == '#') {
                                        mSectionTitle = "#";
                                    } else if (firstChar >= 'A' && firstChar <= 'Z') {
                                        mSectionTitle = "" + firstChar;
                                    } else {
                                        if (firstCheckedChar >= '\u0001' &&
                                                firstCheckedChar <= '0') {
                                            mSectionTitle = new String(new char[]
                                                    {firstCheckedChar});
                                            if (sortMode == 1) {
                                                if (StringUtil.isValid(card.mDisplayCompany)) {
                                                    firstChar = card.mDisplayCompany.charAt(0);
                                                    if (firstChar >= '\u4e00' &&
                                                            firstChar <= '\u9fa5') {
                                                        mSectionTitle = "" + firstCheckedChar;
                                                    } else {
                                                        mSectionTitle = null;
                                                    }
                                                }
                                            } else {
                                                if (StringUtil.isValid(card.mDisplayName)) {
                                                    firstChar = card.mDisplayName.charAt(0);
                                                    if (firstChar >= '\u4e00' &&
                                                            firstChar <= '\u9fa5') {
                                                        mSectionTitle = "" + firstCheckedChar;
                                                    } else {
                                                        mSectionTitle = null;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                                case 6: {
                                    if (firstChar >= 'A' && firstChar <= 'Z') {
                                        mSectionTitle = "" + firstChar;
                                    } else {
                                        mSectionTitle = "" + firstCheckedChar;
                                    }
                                }
                                break;
                                case 7: { // Latin letters plus \u00c5, \u00c4 and \u00d6
                                    if (firstChar >= 'A' && firstChar <= 'Z') {
                                        mSectionTitle = "" + firstChar;
                                    } else if (firstChar == '\u00c5' ||
                                            firstChar == '\u00c4' ||
                                            firstChar == '\u00d6') {
                                        mSectionTitle = "" + firstChar;
                                    }
                                }
                                break;

                                default: {
                                    if (firstChar >= 'A' && firstChar <= 'Z') {
                                        mSectionTitle = "" + firstChar;
                                    }
                                }
                                break;
                            }
                        }

                        card.mLetter = (StringUtil.isNotEmpty(mSectionTitle) ?
                                mSectionTitle : "#");
                    }
                }
                cursor.close();
            }
        }
        return card;
    }

    public static boolean queryCardExist(String guid, String groupID) {
        if (mSQL != null) {
            if (groupID.equals(Global.DEFAULT_UUID.ALL) == false) {
                String sqlQuery = "SELECT * FROM WCCard WHERE GUID=? AND GroupID = ?";

                Cursor cursor = mSQL.rawQuery(sqlQuery,
                        new String[]{String.valueOf(guid), String.valueOf(groupID)});
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.close();
                        return true;
                    }
                    cursor.close();
                }
            } else {
                String sqlQuery = "SELECT * FROM WCCard WHERE GUID=?";

                Cursor cursor = mSQL.rawQuery(sqlQuery, new String[]{String.valueOf(guid)});
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.close();
                        return true;
                    }
                    cursor.close();
                }
            }
        }

        return false;
    }

    public static int queryCardCount() {
        if (mSQL != null) {
            String sqlQuery = "SELECT DISTINCT GUID FROM WCCard";

            Cursor cursor = mSQL.rawQuery(sqlQuery, null);
            if (cursor != null) {
                int queryCount = cursor.getCount();
                cursor.close();
                return queryCount;
            }
        }
        return 0;
    }

    public static boolean queryCardExistOnCategory(String categoryID) {
        if (mSQL != null) {
            String sqlQuery = "SELECT * FROM WCCard WHERE GroupID = ?";
            Cursor cursor = mSQL.rawQuery(sqlQuery, new String[]{String.valueOf(categoryID)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
        }
        return false;
    }

    // A 6-character section title means an update is needed; an 8-character one ends the scan.
    public static boolean isUpdateCardSection() {
        if (mSQL != null) {
            String sqlQuery = "SELECT DISTINCT FirstNameSectionTitle, LastNameSectionTitle, CompanySectionTitle FROM WCCard";
            Cursor cursor = mSQL.rawQuery(sqlQuery, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String sectionTitle = getStringByColumnName(cursor, "FirstNameSectionTitle");
                        if (StringUtil.isValid(sectionTitle)) {
                            if (sectionTitle.length() == 6) {
                                cursor.close();
                                return true;
                            }
                            if (sectionTitle.length() == 8) {
                                break;
                            }
                        }

                        sectionTitle = getStringByColumnName(cursor, "LastNameSectionTitle");
                        if (StringUtil.isValid(sectionTitle)) {
                            if (sectionTitle.length() == 6) {
                                cursor.close();
                                return true;
                            }
                            if (sectionTitle.length() == 8) {
                                break;
                            }
                        }

                        sectionTitle = getStringByColumnName(cursor, "CompanySectionTitle");
                        if (StringUtil.isValid(sectionTitle)) {
                            if (sectionTitle.length() == 6) {
                                cursor.close();
                                return true;
                            }
                            if (sectionTitle.length() == 8) {
                                break;
                            }
                        }
                    }
                }
                cursor.close();
            }
        }
        return false;
    }

    public static void updateCardSection(Context context) {
        if (mSQL != null) {
            String sqlQuery = "SELECT DISTINCT GUID, FirstName, LastName, DisplayCompany FROM WCCard";

            Cursor cursor = mSQL.rawQuery(sqlQuery, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String guid = getStringByColumnName(cursor, "GUID");
                        if (StringUtil.isValid(guid)) {
                            boolean updated = false;
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("GUID", guid);

                            String name = getStringByColumnName(cursor, "FirstName");
                            if (StringUtil.isValid(name)) {
                                char[] tempname = name.toCharArray();
                                name = CardModelManager.getPhoneticSection(context, tempname, '\uffff');
                                contentValues.put("FirstNameSectionTitle", name);
                                updated = true;
                            }

                            name = getStringByColumnName(cursor, "LastName");
                            if (StringUtil.isValid(name)) {
                                char[] tempname = name.toCharArray();
                                name = CardModelManager.getPhoneticSection(context, tempname, '\uffff');
                                contentValues.put("LastNameSectionTitle", name);
                                updated = true;
                            }

                            name = getStringByColumnName(cursor, "DisplayCompany");
                            if (StringUtil.isValid(name)) {
                                char[] tempname = name.toCharArray();
                                name = CardModelManager.getPhoneticSection(context, tempname, '\uffff');
                                contentValues.put("CompanySectionTitle", name);
                                updated = true;
                            }

                            if (updated == true) {
                                mSQL.update("WCCard", contentValues,
                                        "GUID=?", new String[]{guid});
                            }
                        }
                    }
                }
                cursor.close();
            }
        }
    }

    public static void updateCardCategoryGuidByGuid(String oldCategoryGuid, String newCategoryGuid) {
        if (mSQL != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("GroupID", newCategoryGuid);
            mSQL.update("WCCard", contentValues,
                    "GroupID=?", new String[]{String.valueOf(oldCategoryGuid)});
        }
    }

    public static CopyOnWriteArrayList<CardModel> queryRecentContacts(Context context) {
        CopyOnWriteArrayList<CardModel> recentContactsList = new CopyOnWriteArrayList<CardModel>();
        if (mSQL != null) {
            String sqlQuery = "SELECT DISTINCT " +
                    "GUID," +
                    "FirstName," +
                    "LastName," +
                    "DisplayCompany," +
                    "FirstNameSectionTitle," +
                    "LastNameSectionTitle," +
                    "CompanySectionTitle," +
                    "CreateTime," +
                    "ModifiedTime," +
                    "LastAction," +
                    "LastActionTime," +
                    "DisplayJobTitle," +
                    "RawContactID" +
                    " FROM WCCard" +
                    " WHERE LastAction IS NOT NULL" +
                    " AND LastAction!=0";
            sqlQuery += " ORDER BY ";
            sqlQuery += "LastActionTime DESC";
            sqlQuery += " LIMIT " + QUERY_AMOUNT_LIMIT_RECENT_CONTACTS;

            Cursor cursor = mSQL.rawQuery(sqlQuery, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CardModel card = querySimpleCard(context, cursor,false);
                    recentContactsList.add(card);
                }
                cursor.close();
            }
        }
        return recentContactsList;
    }

    public static CopyOnWriteArrayList<CardModel> queryFavoritesInOrder(Context context) {
        CopyOnWriteArrayList<CardModel> allCards = new CopyOnWriteArrayList<CardModel>();

        if (mSQL != null) {
            String sqlQuery = "SELECT DISTINCT " +
                    "GUID," +
                    "FirstName," +
                    "LastName," +
                    "DisplayCompany," +
                    "FirstNameSectionTitle," +
                    "LastNameSectionTitle," +
                    "CompanySectionTitle," +
                    "CreateTime," +
                    "ModifiedTime," +
                    "LastAction," +
                    "LastActionTime," +
                    "DisplayJobTitle," +
                    "RawContactID" +
                    " FROM WCCard JOIN Favorites" +
                    " ON WCCard.GroupID='" + Global.DEFAULT_UUID.FAVORITES + "'" +
                    " AND " +
                    "WCCard.GUID=" +
                    "Favorites.CardID";

            sqlQuery += " ORDER BY ";
            sqlQuery += "FavoritesOrder ASC";

            Cursor cursor = mSQL.rawQuery(sqlQuery, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CardModel card = querySimpleCard(context, cursor, false);
                    int lastAction = getIntByColumnName(cursor, "LastAction");
                    // Default pref action when no action was recorded
                    if (lastAction == 0)
                        lastAction = 1;
                    card.mPrefAction = lastAction;

                    allCards.add(card);
                }
                cursor.close();
            }
        }

        return allCards;
    }

    public static boolean updateFavoritesOrder(CopyOnWriteArrayList<CardModel> cards) {
        boolean allUpdateSuccess = true;

        if (mSQL != null) {
            for (int i = 0; i < cards.size(); i++) {
                CardModel mCard = cards.get(i);
                int order = i;
                ContentValues cv = new ContentValues();
                cv.put("FavoritesOrder", order);

                int rowCnt = mSQL.update("Favorites", cv,
                        "CardID=?", new String[]{String.valueOf(mCard.mID)});
                if (rowCnt <= 0) {
                    allUpdateSuccess = false;
                }
            }
        } else {
            allUpdateSuccess = false;
        }

        return allUpdateSuccess;
    }

    public static int getMaxFavoritesOrder() {
        int maxOrder = 1;
        if (mSQL != null) {
            String sqlQuery = "SELECT MAX(FavoritesOrder)" +
                    " FROM Favorites";
            Cursor cursor = mSQL.rawQuery(sqlQuery, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    maxOrder = cursor.getInt(0);
                }
                cursor.close();
            }
        }
        return maxOrder;
    }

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

    //-------------------------------------------------------------- Query
    public static CopyOnWriteArrayList<CardModel> querySimpleCardList(Context context, String aFolderID, boolean aToSort) {
        Log.d("ZenveTia", "querySimpleCardList START");

        // Sorted favorites come from a separate query with their own ordering, so none of the
        // letter logic below applies to them.
        if (aFolderID.equals(Global.DEFAULT_UUID.FAVORITES) && aToSort) {
            return queryFavoritesInOrder(context);
        }

        ArrayList<CardModel> sLocalList = new ArrayList<>();
        CopyOnWriteArrayList<CardModel> result = new CopyOnWriteArrayList<>();
        // With no database handle, everything is skipped and an empty list is returned.
        if (mSQL != null) {
            int sWesternNameOrderType = AppPreferenceManager.getInstance()
                    .getWesternNameOrder(context);
            int sEasternNameOrderType = AppPreferenceManager.getInstance()
                    .getEasternNameOrder(context);
            String cmdLine;
            String[] selectionArgs = null;
            // Sort field 0 sorts by name and 1 by company. Any other value leaves mLetter unset
            // and skips all sorting.
            final int default_sortfield = 0;
            int sortField = AppPreferenceManager.getSortField(context);

            if (!aFolderID.equals(Global.DEFAULT_UUID.ALL)) {
                // The placeholder appears only when selectionArgs is non-null. This keeps the
                // count and page queries consistent with the same argument array.
                cmdLine = "SELECT COUNT(DISTINCT GUID) FROM WCCard WHERE GroupID=?";
                selectionArgs = new String[]{aFolderID};
            } else {
                cmdLine = "SELECT COUNT(DISTINCT GUID) FROM WCCard";
            }

            cmdLine += getSimpleCardOrderSQLCommandLine(context);

            Log.d("ZenveTia", "querySimpleCardList longForQuery START");
            // The distinct-GUID count decides how many pages are read. A count of 0 skips the loop
            // and leaves the list empty.
            long number = DatabaseUtils.longForQuery(mSQL, cmdLine, selectionArgs);
            Log.d("ZenveTia", "querySimpleCardList longForQuery END number = " + number);

            // lang picks the comparator branch. It is also the character position read from each
            // section title.
            int lang = CardModelManager.getSortLangFromIndexMode(context);
            int offsetCount = 0;
            // Pages advance by 10000. For example, 25000 cards gives offsets 0, 10000 and 20000,
            // so three queries run.
            while (number > 0) {
                if (offsetCount >= number) break;
                // LastAction and LastActionTime are selected only for favorites. The reads further
                // down are guarded by the same test, because reading a column that was not
                // selected would fail.
                if (aFolderID.equals(Global.DEFAULT_UUID.FAVORITES)) {
                    cmdLine = "SELECT DISTINCT GUID, FirstName, LastName, DisplayCompany, DisplayAddress, DisplayGPS, DisplayJobTitle, Reserved1, Reserved2, OldCardID, LastAction, LastActionTime";
                } else {
                    cmdLine = "SELECT DISTINCT GUID, FirstName, LastName, DisplayCompany, DisplayAddress, DisplayGPS, DisplayJobTitle, Reserved1, Reserved2, OldCardID";
                }

                cmdLine += ", FirstNameSectionTitle";
                cmdLine += ", LastNameSectionTitle";
                cmdLine += ", CompanySectionTitle";
                cmdLine += ", CreateTime";
                cmdLine += ", ModifiedTime";

                cmdLine += " FROM WCCard";

                if (!aFolderID.equals(Global.DEFAULT_UUID.ALL)) {
                    cmdLine += " WHERE GroupID=?";
                }

                cmdLine += getSimpleCardOrderSQLCommandLine(context);

                // Read the rows in pages of 10000
                cmdLine += " LIMIT " + offsetCount + ", 10000";

                Log.d("ZenveTia", "querySimpleCardList rawQuery START offset = " + offsetCount);
                Cursor cursor = null;
                cursor = mSQL.rawQuery(cmdLine, selectionArgs);
                Log.d("ZenveTia", "querySimpleCardList rawQuery END");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        CardModel cardModel = new CardModel();

                        // Columns are looked up by name, so their order in the SELECT list does
                        // not matter.
                        cardModel.mID = cursor.getString(cursor.getColumnIndex("GUID"));
                        cardModel.mFirstName = cursor.getString(cursor.getColumnIndex("FirstName"));
                        cardModel.mLastName = cursor.getString(cursor.getColumnIndex("LastName"));
                        // The display name is built from first and last name only, with an empty
                        // middle name.
                        cardModel.mDisplayName = CardModelManager.getCombinedFullName(context, cardModel.mFirstName, "", cardModel.mLastName);

                        cardModel.mDisplayCompany = cursor.getString(cursor.getColumnIndex("DisplayCompany"));
                        cardModel.mDisplayAddress = cursor.getString(cursor.getColumnIndex("DisplayAddress"));
                        cardModel.mDisplayGPS = cursor.getString(cursor.getColumnIndex("DisplayGPS"));
                        cardModel.mDisplayJobTitle = cursor.getString(cursor.getColumnIndex("DisplayJobTitle"));

                        cardModel.mReserved1 = cursor.getString(cursor.getColumnIndex("Reserved1"));
                        cardModel.mReserved2 = cursor.getString(cursor.getColumnIndex("Reserved2"));
                        cardModel.mOldCardID = cursor.getString(cursor.getColumnIndex("OldCardID"));

                        if (aFolderID.equals(Global.DEFAULT_UUID.FAVORITES)) {
                            cardModel.mLastAction = cursor.getInt(cursor.getColumnIndex("LastAction"));
                            cardModel.mLastActionTime = cursor.getString(cursor.getColumnIndex("LastActionTime"));
                        }

                        cardModel.mFirstNameSectionTitle = cursor.getString(cursor.getColumnIndex("FirstNameSectionTitle"));
                        cardModel.mLastNameSectionTitle = cursor.getString(cursor.getColumnIndex("LastNameSectionTitle"));
                        cardModel.mCompanySectionTitle = cursor.getString(cursor.getColumnIndex("CompanySectionTitle"));

                        cardModel.mCreatedTime = cursor.getString(cursor.getColumnIndex("CreateTime"));
                        cardModel.mModifiedTime = cursor.getString(cursor.getColumnIndex("ModifiedTime"));

                        // Only sort fields 0 and 1 get an index letter here.
                        if (sortField == default_sortfield
                                || sortField == 1) {
                            String str;
                            if (sortField == default_sortfield) {
                                // Using FirstName or LastName as section title considering name order
                                String primary;
                                // The display name's script decides which name-order preference
                                // applies. Order 0 puts the first name first, 1 puts the last name
                                // first, and any other value empties both parts so the card falls
                                // under "#".
                                if (CardModelManager.isCJKString(cardModel.mDisplayName)) {
                                    // Eastern CJK Name
                                    if (sEasternNameOrderType == 0) {
                                        primary = cardModel.mFirstNameSectionTitle;
                                        str = cardModel.mLastNameSectionTitle;
                                    } else if (sEasternNameOrderType == 1) {
                                        primary = cardModel.mLastNameSectionTitle;
                                        str = cardModel.mFirstNameSectionTitle;
                                    } else {
                                        primary = "";
                                        str = "";
                                    }
                                } else {
                                    // Western or Other Name
                                    if (sWesternNameOrderType == 0) {
                                        primary = cardModel.mFirstNameSectionTitle;
                                        str = cardModel.mLastNameSectionTitle;
                                    } else if (sWesternNameOrderType == 1) {
                                        primary = cardModel.mLastNameSectionTitle;
                                        str = cardModel.mFirstNameSectionTitle;
                                    } else {
                                        primary = "";
                                        str = "";
                                    }
                                }
                                // Fall back to the other name part when the preferred one has no usable character at the index position
                                if (primary != null && primary.length() > lang
                                        ? primary.charAt(lang) != '\uffff'
                                        : str == null || str.length() <= lang) {
                                    str = primary;
                                }
                            } else {
                                str = cardModel.mCompanySectionTitle;
                            }
                            String letter = "#";
                            if (str != null && str.length() > 0) {
                                // Only a non-empty title is checked before charAt(lang).
                                char p0 = str.charAt(lang);
                                // The upper-cased copy lets lower-case Latin initials land in the
                                // same A to Z group as upper-case ones.
                                char p1 = str.toUpperCase().charAt(lang);
                                switch (lang) {
                                    // Using Hangul Comparator
                                    case 1:
                                        if (p1 >= 'A' && p1 <= 'Z') {
                                            letter = "" + p1;
                                        } else if (p0 >= 0x3131 /* 'ㄱ' */ && p0 <= 0x314e /* 'ㅎ' */) {
                                            letter = "" + p0;
                                        } else if (p0 >= 44032 /* '가' */ && p0 <= 55215) {
                                            // Precomposed Hangul syllables (44032 to 55215) are
                                            // mapped through KSFindVoice. A result of 0xFFFF means
                                            // no mapping, and the card goes under "#".
                                            char csv = JNISDK_PHONETIC.KSFindVoice(p0, 0);
                                            if (csv != 0xFFFF) letter = "" + csv;
                                            else letter = "#";
                                        } else {
                                            letter = "#";
                                        }
                                        break;
                                    // Using Hiragana Comparator
                                    case 2:
                                        if (p1 >= 'A' && p1 <= 'Z') {
                                            letter = "" + p1;
                                        } else if (p0 >= 0x3042 /* 'あ' */ && p0 <= 0x3093 /* 'ん' */) {
                                            letter = "" + p0;
                                        } else {
                                            letter = "#";
                                        }
                                        break;
                                    // Using Zhuyin Comparator
                                    case 3:
                                        if (p1 >= 'A' && p1 <= 'Z') {
                                            letter = "" + p1;
                                        } else if (p0 >= 0x3105 /* 'ㄅ' */ && p0 <= 0x3129 /* 'ㄩ' */) {
                                            letter = "" + p0;
                                        } else {
                                            letter = "#";
                                        }
                                        break;
                                    // Using Pinyin Comparator
                                    case 4:
                                        // In Pinyin mode only a display company or name whose
                                        // first character lies in 4E00 to 9FA5 keeps p0. Latin
                                        // initials are not checked here, so they fall under "#".
                                        if (sortField == 1) {
                                            if (StringUtil.isValid(cardModel.mDisplayCompany)) {
                                                char c = cardModel.mDisplayCompany.charAt(0);
                                                if (c >= 0x4e00 /* CJK_UNIFIED_IDEOGRAPHS_START */
                                                        && c <= 0x9fa5 /* CJK_UNIFIED_IDEOGRAPHS_END */) {
                                                    // Unicode 4E00-9FA5 comprise the most commonly used characters in CJK script.
                                                    letter = "" + p0;
                                                } else {
                                                    letter = "#";
                                                }
                                            } else {
                                                letter = "#";
                                            }
                                        } else {
                                            if (StringUtil.isValid(cardModel.mDisplayName)) {
                                                char c = cardModel.mDisplayName.charAt(0);
                                                if (c >= 0x4e00 /* CJK_UNIFIED_IDEOGRAPHS_START */
                                                        && c <= 0x9fa5 /* CJK_UNIFIED_IDEOGRAPHS_END */) {
                                                    // Unicode 4E00-9FA5 comprise the most commonly used characters in CJK script.
                                                    letter = "" + p0;
                                                } else {
                                                    letter = "#";
                                                }
                                            } else {
                                                letter = "#";
                                            }
                                        }
                                        break;
                                    // Using Stroke Comparator
                                    case 5:
                                        // "#" is tested before the Latin and stroke ranges, so a
                                        // leading "#" always stays "#".
                                        if (p0 == '#') {
                                            letter = "#";
                                        } else if (p1 >= 'A' && p1 <= 'Z') {
                                            letter = "" + p1;
                                        } else if (p0 >= 0x0001 /* STROKE_FIRST */ && p0 <= 0x0030 /* STROKE_LAST */) {
                                            letter = new String(new char[]{p0});
                                            // Only names starting with a CJK ideograph keep the stroke count as letter
                                            if (sortField == 1) {
                                                if (StringUtil.isValid(cardModel.mDisplayCompany)) {
                                                    char c = cardModel.mDisplayCompany.charAt(0);
                                                    if (c < 0x4e00 /* CJK_UNIFIED_IDEOGRAPHS_START */
                                                            || c > 0x9fa5 /* CJK_UNIFIED_IDEOGRAPHS_END */) {
                                                        // A null letter is turned into "#" where mLetter is
                                                        // assigned.
                                                        letter = null;
                                                    }
                                                }
                                            } else {
                                                if (StringUtil.isValid(cardModel.mDisplayName)) {
                                                    char c = cardModel.mDisplayName.charAt(0);
                                                    if (c < 0x4e00 /* CJK_UNIFIED_IDEOGRAPHS_START */
                                                            || c > 0x9fa5 /* CJK_UNIFIED_IDEOGRAPHS_END */) {
                                                        letter = null;
                                                    }
                                                }
                                            }
                                        } else {
                                            letter = "#";
                                        }
                                        break;
                                    // Using Thai Comparator
                                    case 6:
                                        if (p1 >= 'A' && p1 <= 'Z') {
                                            letter = "" + p1;
                                        } else {
                                            // In Thai mode any non-Latin character is taken as the
                                            // letter as it is; this branch never yields "#".
                                            letter = "" + p0;
                                        }
                                        break;
                                    // Using Swedish Comparator
                                    case 7:
                                        if (p1 >= 'A' && p1 <= 'Z') {
                                            letter = "" + p1;
                                        } else if (p1 == '\u00c5' || p1 == '\u00c4' || p1 == '\u00d6') {
                                            // Swedish Å, Ä, Ö compared in upper case
                                            letter = "" + p1;
                                        } else {
                                            letter = "#";
                                        }
                                        break;
                                    // Using English Comparator
                                    default:
                                        if (p1 >= 'A' && p1 <= 'Z') {
                                            letter = "" + p1;
                                        } else {
                                            letter = "#";
                                        }
                                        break;
                                }
                            }

                            // An empty or null letter, as set by the stroke branch, is stored as
                            // "#".
                            if (StringUtil.isNotEmpty(letter)) {
                                cardModel.mLetter = letter;
                            } else {
                                cardModel.mLetter = "#";
                            }
                        }

                        sLocalList.add(cardModel);
                    }
                    cursor.close();
                }
                offsetCount += 10000;
            }
        }

        Log.d("ZenveTia", "querySimpleCardList aToSort = " + aToSort);
        // Sorted favorites already returned early, so this sorting never sees that case.
        if (aToSort) {
            AppPreferenceManager.getInstance();
            int sortField = AppPreferenceManager.getSortField(context);
            if (sortField == 0
                    || sortField == 1) {
                // Java matches case labels no matter where default sits, so cases 2 to 7 are still
                // reached.
                switch (CardModelManager.getSortLangFromIndexMode(context)) {
                    case 1:
                        Collections.sort(sLocalList, new KoreanComparator());
                        break;
                    default:
                        Collections.sort(sLocalList, new EnglishComparator());
                        break;
                    case 2:
                        Collections.sort(sLocalList, new HiraganaComparator());
                        break;
                    case 4:// 拼音
                        Collections.sort(sLocalList, new PinyinComparator());
                        break;
                    case 5://筆畫
                        Collections.sort(sLocalList, new StrokeComparator());
                        break;
                    case 3:
                        Collections.sort(sLocalList, new ZhuyinComparator());
                        break;
                    case 6:
                        Collections.sort(sLocalList, new ThaiComparator());
                        break;
                    case 7:
                        Collections.sort(sLocalList, new SwedenComparator());
                        break;
                }

                Log.d("ZenveTia", "querySimpleCardList sortType = " + sortField);
                // Sort each run of cards sharing the same index letter by name or company
                String lastIndexTitle = null;
                int startIndex = 0;
                for (int index = 0; index < sLocalList.size(); index++) {
                    CardModel o = sLocalList.get(index);
                    if (lastIndexTitle == null) {
                        lastIndexTitle = o.mLetter;
                        startIndex = index;
                    } else if (!lastIndexTitle.equalsIgnoreCase(o.mLetter) ||
                            (index == sLocalList.size() - 1)) {
                        int endIndex = index;
                        // When the last element starts a new letter, the previous run ends just
                        // before it. The new run has a single card and needs no sort.
                        if (!lastIndexTitle.equalsIgnoreCase(o.mLetter) && index == sLocalList.size() - 1) {
                            if (index == sLocalList.size() - 1) {
                                endIndex = sLocalList.size() - 1;
                            }
                        } else if (index == sLocalList.size() - 1) {
                            // When the last element continues the current run, the end is
                            // exclusive, so size includes it.
                            endIndex = sLocalList.size();
                        }

                        if (sortField == 0) {
                            // Sorting a subList reorders the backing list in place.
                            Collections.sort(sLocalList.subList(startIndex, endIndex), new NameComparator());
                        } else if (sortField == 1) {
                            Collections.sort(sLocalList.subList(startIndex, endIndex), new CompanyComparator());
                        }
                        lastIndexTitle = o.mLetter;
                        startIndex = index;
                    }
                }
            }
        }
        Log.d("ZenveTia", "querySimpleCardList END");
        // The list is built and sorted in a plain ArrayList and copied once. A
        // CopyOnWriteArrayList copies its array on every write, so adding row by row would copy it
        // each time.
        result.addAll(sLocalList);
        return result;
    }

    /**
     * Loads every card in a group (or all cards when groupID is Global.DEFAULT_UUID.ALL) as
     * lightweight CardModels, and optionally sorts them into index-letter sections. Returns an
     * empty list when mSQL is null or the count is zero. mLetter is only filled when the sort
     * field is 0 (name) or 1 (company); for any other sort field it is left untouched and no
     * sorting happens, even with aToSort true.
     */
    public static ArrayList<CardModel> querySimpleCardListBySearch(Context context, String groupID,
                                                                   boolean aToSort) {
        Log.d("ZenveTia", "querySimpleCardListBySearch START");
        ArrayList<CardModel> cardModelList = new ArrayList<>();
        ArrayList<CardModel> cardModelReturnList = new ArrayList<>();

        if (mSQL != null) {
            int txtWestNameIndex = AppPreferenceManager.getInstance().getWesternNameOrder(context);
            int txtEastNameIndex = AppPreferenceManager.getInstance().getEasternNameOrder(context);
            String finalName = "";
            String finalReverseName = "";
            int displayNameOrder = AppPreferenceManager.getSortField(context);

            String strSelectCombinedCommand;
            String[] selectionArgs = null;
            // Query Card start
            // create SQL command
            if (!groupID.equals(Global.DEFAULT_UUID.ALL)) {
                strSelectCombinedCommand = "SELECT COUNT(DISTINCT GUID) FROM WCCard WHERE GroupID=?";
                selectionArgs = new String[]{groupID};
            } else {
                strSelectCombinedCommand = "SELECT COUNT(DISTINCT GUID) FROM WCCard";
            }

            strSelectCombinedCommand += getSimpleCardOrderSQLCommandLine(context);

            long iCombinedCardCount = DatabaseUtils.longForQuery(mSQL,
                    strSelectCombinedCommand, selectionArgs);

            int LIMIT_COUNT = 10000;
            Cursor c = null;
            int sortType = CardModelManager.getSortLangFromIndexMode(context);
            // Reads the cards in pages of LIMIT_COUNT rows, using the count as the stop condition.
            // For example, 25000 cards give pages at offsets 0, 10000 and 20000, and the last page
            // returns 5000 rows. A zero count never enters the loop. Offset paging only lines up
            // if every page query returns rows in the same order, so the count query and the page
            // query share the same suffix.
            for (int count = 0; iCombinedCardCount > 0; count += LIMIT_COUNT) {
                if (count >= iCombinedCardCount) {
                    break;
                }

                if (groupID.equals(Global.DEFAULT_UUID.FAVORITES)) {
                    strSelectCombinedCommand = "SELECT DISTINCT GUID, "
                            + "FirstName, "
                            + "LastName, "
                            + "DisplayCompany, "
                            + "DisplayAddress, "
                            + "DisplayGPS, "
                            + "DisplayJobTitle, "
                            + "Reserved1, "
                            + "Reserved2, "
                            + "OldCardID, "
                            + "LastAction, "
                            + "LastActionTime";
                } else {

                    strSelectCombinedCommand = "SELECT DISTINCT GUID, "
                            + "FirstName, "
                            + "LastName, "
                            + "DisplayCompany, "
                            + "DisplayAddress, "
                            + "DisplayGPS, "
                            + "DisplayJobTitle, "
                            + "Reserved1, "
                            + "Reserved2, "
                            + "OldCardID";
                }

                strSelectCombinedCommand += ", "
                        + "FirstNameSectionTitle";
                strSelectCombinedCommand += ", "
                        + "LastNameSectionTitle";
                strSelectCombinedCommand += ", "
                        + "CompanySectionTitle";
                strSelectCombinedCommand += ", "
                        + "CreateTime";
                strSelectCombinedCommand += ", "
                        + "ModifiedTime";

                strSelectCombinedCommand += " FROM WCCard";
                // selectionArgs was set only in the non-ALL branch above, so this placeholder must
                // be added under exactly the same condition. Otherwise rawQuery gets a mismatched
                // number of bind arguments.
                if (!groupID.equals(Global.DEFAULT_UUID.ALL)) {
                    strSelectCombinedCommand += " WHERE GroupID=?";
                }
                strSelectCombinedCommand += getSimpleCardOrderSQLCommandLine(context);
                // SQLite reads "LIMIT a, b" as offset a, row count b.
                strSelectCombinedCommand += " LIMIT " + count + ", " + LIMIT_COUNT;
                c = mSQL.rawQuery(strSelectCombinedCommand, selectionArgs);
                if (c != null) {
                    while (c.moveToNext()) {

                        CardModel cardModel = new CardModel();
                        cardModel.mID = c.getString(c.getColumnIndex("GUID"));
                        cardModel.mFirstName = c.getString(c
                                .getColumnIndex("FirstName"));
                        cardModel.mLastName = c.getString(c
                                .getColumnIndex("LastName"));
                        cardModel.mDisplayName = CardModelManager.getCombinedFullName(context,
                                cardModel.mFirstName, "", cardModel.mLastName);
                        cardModel.mDisplayCompany = c.getString(c
                                .getColumnIndex("DisplayCompany"));
                        cardModel.mDisplayAddress = c.getString(c
                                .getColumnIndex("DisplayAddress"));
                        cardModel.mDisplayGPS = c.getString(c.getColumnIndex("DisplayGPS"));
                        cardModel.mDisplayJobTitle = c.getString(c
                                .getColumnIndex("DisplayJobTitle"));
                        cardModel.mReserved1 = c.getString(c.getColumnIndex("Reserved1"));
                        cardModel.mReserved2 = c.getString(c.getColumnIndex("Reserved2"));
                        cardModel.mOldCardID = c.getString(c.getColumnIndex("OldCardID"));
                        cardModel.mFirstNameSectionTitle = c.getString(c
                                .getColumnIndex("FirstNameSectionTitle"));
                        cardModel.mLastNameSectionTitle = c.getString(c
                                .getColumnIndex("LastNameSectionTitle"));
                        cardModel.mCompanySectionTitle = c.getString(c
                                .getColumnIndex("CompanySectionTitle"));
                        cardModel.mCreatedTime = c.getString(c
                                .getColumnIndex("CreateTime"));
                        cardModel.mModifiedTime = c.getString(c
                                .getColumnIndex("ModifiedTime"));

                        // Both display-name orders resolve first into finalName/finalReverseName.
                        // These are reassigned on every row here, including the default branches,
                        // so nothing carries over from the previous card.
                        if (displayNameOrder == 0 || displayNameOrder == 1) {
                            if (displayNameOrder == 0) {
                                if (CardModelManager.isCJKString(cardModel.mDisplayName)) {
                                    // The CJK check picks which user preference (eastern or
                                    // western name order) decides whether the first- or last-name
                                    // section title leads.
                                    switch (txtEastNameIndex) {
                                        case 0:
                                            finalName = cardModel.mFirstNameSectionTitle;
                                            finalReverseName = cardModel.mLastNameSectionTitle;
                                            break;
                                        case 1:
                                            finalName = cardModel.mLastNameSectionTitle;
                                            finalReverseName = cardModel.mFirstNameSectionTitle;
                                            break;
                                        default:
                                            finalName = "";
                                            finalReverseName = "";
                                            break;
                                    }
                                } else {
                                    switch (txtWestNameIndex) {
                                        case 0:
                                            finalName = cardModel.mFirstNameSectionTitle;
                                            finalReverseName = cardModel.mLastNameSectionTitle;
                                            break;
                                        case 1:
                                            finalName = cardModel.mLastNameSectionTitle;
                                            finalReverseName = cardModel.mFirstNameSectionTitle;
                                            break;
                                        default:
                                            finalName = "";
                                            finalReverseName = "";
                                            break;
                                    }
                                }
                            } else if (displayNameOrder == 1) {
                                // Company order has no reverse name, so both resolve to the company title
                                finalName = cardModel.mCompanySectionTitle;
                                finalReverseName = cardModel.mCompanySectionTitle;
                            }

                            // Use finalName first. If it doesn't have our target
                            // charater, use finalReverseName.
                            String languageLetter = "#";
                            // sortType is used as a character index into the section title, not
                            // just as a language selector. The title must be longer than sortType
                            // to be read at all. A 0xffff char at that index makes the
                            // reverse-order title win instead.
                            if ((finalName != null) && (finalName.length() > sortType)) {
                                char titleLetter = finalName.charAt(sortType);
                                if (titleLetter != 0xffff) {
                                    languageLetter = finalName;
                                } else {
                                    languageLetter = finalReverseName;
                                }
                            } else {
                                if ((finalReverseName != null) && (finalReverseName.length() > sortType)) {
                                    languageLetter = finalReverseName;
                                } else {
                                    languageLetter = finalName;
                                }
                            }
                            // From here languageLetter is reduced from a whole title to a single
                            // index letter. The case numbers must match the comparator cases in
                            // the sort switch below, which reads the same getSortLangFromIndexMode
                            // value.
                            if (languageLetter != null && languageLetter.length() > 0) {
                                char titleLetter = languageLetter.charAt(sortType);
                                char titleUpperCaseLetter = languageLetter.toUpperCase()
                                        .charAt(sortType);
                                switch (sortType) {
                                    // Korean: Latin letters are upper-cased. Hangul compatibility
                                    // jamo (U+3131..U+314E) are kept as they are. Hangul syllables
                                    // (U+AC00..U+D7AF) are mapped through KSFindVoice, and a
                                    // 0xFFFF result from it falls back to "#".
                                    case 1:
                                        if (titleUpperCaseLetter >= 'A'
                                                && titleUpperCaseLetter <= 'Z') {
                                            languageLetter = "" + titleUpperCaseLetter;
                                        } else {
                                            if (titleLetter >= 0x3131 && titleLetter <= 0x314E) {
                                                languageLetter = "" + titleLetter;
                                            } else {
                                                if (titleLetter >= 0xac00 && titleLetter <= 0xd7af) {
                                                    char sound = JNISDK_PHONETIC.KSFindVoice(
                                                            titleLetter, 0);
                                                    if (sound != 0x0FFFF) {
                                                        languageLetter = "" + sound;
                                                    } else {
                                                        languageLetter = "#";
                                                    }
                                                } else {
                                                    languageLetter = "#";
                                                }
                                            }
                                        }
                                        break;
                                    // Hiragana: Latin letters are upper-cased, the hiragana range
                                    // U+3042..U+3093 is kept, and anything else becomes "#".
                                    case 2:
                                        if (titleUpperCaseLetter >= 'A'
                                                && titleUpperCaseLetter <= 'Z') {
                                            languageLetter = "" + titleUpperCaseLetter;
                                        } else {
                                            if (titleLetter >= 0x3042 && titleLetter <= 0x3093) {
                                                languageLetter = "" + titleLetter;
                                            } else {
                                                languageLetter = "#";
                                            }
                                        }
                                        break;
                                    // Zhuyin: Latin letters are upper-cased, the bopomofo range
                                    // U+3105..U+3129 is kept, and anything else becomes "#".
                                    case 3:
                                        if (titleUpperCaseLetter >= 'A'
                                                && titleUpperCaseLetter <= 'Z') {
                                            languageLetter = "" + titleUpperCaseLetter;
                                        } else {
                                            if (titleLetter >= 0x3105 && titleLetter <= 0x3129) {
                                                languageLetter = "" + titleLetter;
                                            } else {
                                                languageLetter = "#";
                                            }
                                        }
                                        break;
                                    // Pinyin: the title character is kept only when the company
                                    // (for company order) or the display name starts with a CJK
                                    // ideograph in U+4E00..U+9FA5. Latin letters are not
                                    // upper-cased here.
                                    case 4:
                                        if (displayNameOrder == 1) {
                                            if (!StringUtil.isValid(cardModel.mDisplayCompany)) {
                                                languageLetter = "#";
                                            } else {
                                                char firstLetter = cardModel.mDisplayCompany.charAt(0);
                                                if ((firstLetter >= 0x4E00 && firstLetter <= 0x9FA5)) {
                                                    languageLetter = "" + titleLetter;
                                                } else {
                                                    languageLetter = "#";
                                                }
                                            }
                                        } else {
                                            if (!StringUtil.isValid(cardModel.mDisplayName)) {
                                                languageLetter = "#";
                                            } else {
                                                char firstLetter = cardModel.mDisplayName.charAt(0);
                                                if ((firstLetter >= 0x4E00 && firstLetter <= 0x9FA5)) {
                                                    languageLetter = "" + titleLetter;
                                                } else {
                                                    languageLetter = "#";
                                                }
                                            }
                                        }
                                        break;
                                    // Thai: any non-Latin character is kept as the letter itself,
                                    // so this case never yields "#" on its own.
                                    case 6:
                                        if (titleUpperCaseLetter >= 'A'
                                                && titleUpperCaseLetter <= 'Z') {
                                            languageLetter = "" + titleUpperCaseLetter;
                                        } else {
                                            languageLetter = "" + titleLetter;
                                        }
                                        break;
                                    // Swedish: besides A..Z, the upper-case letters U+00C5, U+00C4
                                    // and U+00D6 are kept as separate sections.
                                    case 7:
                                        if (titleUpperCaseLetter >= 'A'
                                                && titleUpperCaseLetter <= 'Z') {
                                            languageLetter = "" + titleUpperCaseLetter;
                                        } else {
                                            if (titleUpperCaseLetter == 0x00C5
                                                    || titleUpperCaseLetter == 0x00C4
                                                    || titleUpperCaseLetter == 0x00D6) {
                                                languageLetter = "" + titleUpperCaseLetter;
                                            } else {
                                                languageLetter = "#";
                                            }
                                        }
                                        break;
                                    // Stroke: a literal '#' stays "#". A title char in 1..48
                                    // becomes the letter only when the company or name is empty or
                                    // starts with a CJK ideograph. A non-CJK start sets
                                    // languageLetter to null here, and that null is left to the
                                    // check after the switch.
                                    case 5:
                                        if (titleUpperCaseLetter >= 'A'
                                                && titleUpperCaseLetter <= 'Z') {
                                            languageLetter = "" + titleUpperCaseLetter;
                                        } else {
                                            if (titleLetter == '#') {
                                                languageLetter = "#";
                                            } else {
                                                if (titleLetter >= 1 && titleLetter <= 48) {
                                                    char[] letter = {titleLetter};
                                                    String finalLetter = new String(letter);
                                                    if (displayNameOrder == 1) {
                                                        if (!StringUtil
                                                                .isValid(cardModel.mDisplayCompany)) {
                                                            languageLetter = finalLetter;
                                                        } else {
                                                            char firstLetter = cardModel.mDisplayCompany
                                                                    .charAt(0);
                                                            if (!(firstLetter >= 0x4E00 && firstLetter <= 0x9FA5)) {
                                                                languageLetter = null;
                                                            } else {
                                                                languageLetter = finalLetter;
                                                            }
                                                        }
                                                    } else {
                                                        if (!StringUtil
                                                                .isValid(cardModel.mDisplayName)) {
                                                            languageLetter = finalLetter;
                                                        } else {
                                                            char firstLetter = cardModel.mDisplayName
                                                                    .charAt(0);
                                                            if (!(firstLetter >= 0x4E00 && firstLetter <= 0x9FA5)) {
                                                                languageLetter = null;
                                                            } else {
                                                                languageLetter = finalLetter;
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    languageLetter = "#";
                                                }
                                            }
                                        }
                                        break;
                                    // English and any unlisted sort type: only A..Z after
                                    // upper-casing, everything else "#".
                                    default:
                                        if (titleUpperCaseLetter < 'A' || titleUpperCaseLetter > 'Z') {
                                            languageLetter = "#";
                                        } else {
                                            languageLetter = "" + titleUpperCaseLetter;
                                        }
                                        break;
                                }

                            } else {
                                languageLetter = "#";
                            }

                            // This fallback turns null or empty results (for example from the
                            // stroke case) into "#". Because of it, every card sorted below has a
                            // non-null mLetter, which the section grouping depends on.
                            if (!StringUtil.isNotEmpty(languageLetter)) {
                                languageLetter = "#";
                            }
                            cardModel.mLetter = languageLetter;
                        }
                        cardModelList.add(cardModel);
                    }
                    c.close();
                }
            }
        }
        // Query Card end

        Log.d("ZenveTia", "querySimpleCardListBySearch aToSort = " + aToSort);
        // Sort Start
        if (aToSort == true) {
            AppPreferenceManager.getInstance();
            int displayNameSortOrder = AppPreferenceManager.getSortField(context);

            if (displayNameSortOrder == 0 || displayNameSortOrder == 1) {
                // Same value as sortType above, so the comparator matches the alphabet the letters
                // were built for.
                int iLetterSort = CardModelManager.getSortLangFromIndexMode(context);
                switch (iLetterSort) {
                    case 1:
                        Collections.sort(cardModelList, new KoreanComparator());
                        break;
                    case 2:
                        Collections.sort(cardModelList, new HiraganaComparator());
                        break;
                    case 3:
                        Collections.sort(cardModelList, new ZhuyinComparator());
                        break;
                    case 4:
                        Collections.sort(cardModelList, new PinyinComparator());
                        break;
                    case 5:
                        Collections.sort(cardModelList, new StrokeComparator());
                        break;
                    case 6:
                        Collections.sort(cardModelList, new ThaiComparator());
                        break;
                    case 7:
                        Collections.sort(cardModelList, new SwedenComparator());
                        break;
                    default:
                        Collections.sort(cardModelList, new EnglishComparator());
                        break;
                }

                Log.d("ZenveTia", "querySimpleCardListBySearch sortType = "
                        + displayNameSortOrder);

                // Second pass: after the language sort, cards with the same mLetter (compared
                // case-insensitively) sit in consecutive runs. Each run is then re-sorted by name
                // or company. A run is closed when the letter changes, or at the last element. A
                // list of one card forms no run and is left as is.
                String preLetter = null;
                int iFirstLetterIndex = 0;
                for (int i = 0; i < cardModelList.size(); i++) {
                    CardModel cardInfo = cardModelList.get(i);

                    if (preLetter == null) {
                        preLetter = cardInfo.mLetter;
                        iFirstLetterIndex = i;
                    } else if (!preLetter.equalsIgnoreCase(cardInfo.mLetter)
                            || i == cardModelList.size() - 1) {
                        int iEndIndex = i;
                        // At the last element with a new letter, the previous run ends before it,
                        // and the last card stands alone as a run of one. With the same letter,
                        // the run is extended to include the last card.
                        if (!preLetter.equalsIgnoreCase(cardInfo.mLetter)
                                && i == cardModelList.size() - 1) {
                            if (i == cardModelList.size() - 1) {
                                iEndIndex = cardModelList.size() - 1;
                            }
                        } else {
                            if (i == cardModelList.size() - 1) {
                                iEndIndex = cardModelList.size();
                            }
                        }
                        if (displayNameSortOrder == 0) {
                            // Sort by name
                            Collections.sort(
                                    cardModelList.subList(iFirstLetterIndex, iEndIndex),
                                    new NameComparator());
                        } else if (displayNameSortOrder == 1) {
                            // Sort by company
                            Collections.sort(
                                    cardModelList.subList(iFirstLetterIndex, iEndIndex),
                                    new CompanyComparator());
                        }
                        // Start another sort segment
                        preLetter = cardInfo.mLetter;
                        // The card that closed the previous run opens the next one.
                        iFirstLetterIndex = i;
                    }
                }
            }
        } // End if
        // Sort End

        Log.d("ZenveTia", "querySimpleCardListBySearch END");
        // The caller gets a new list holding the same CardModel objects as the working list.
        cardModelReturnList.addAll(cardModelList);

        return cardModelReturnList;
    }

	
    public static CardModel queryCompletedCard(Context context, String cardID) {
    	CardModel card = new CardModel();
    	Cursor cursor;
    	final String queryCardSQL = "SELECT * FROM WCCard WHERE GUID=?";
	    if(mSQL != null) {
	    	cursor = mSQL.rawQuery(queryCardSQL, new String[] { String.valueOf(cardID) });
	    	boolean isQueried = false;
	    	if(cursor != null) {
		    	// WCCard can return several rows for one GUID, one per group. The first row fills
		    	// the card and every row adds its group.
		    	while(cursor.moveToNext()) {
		    		if(!isQueried) {
			    		querySimpleCard(card, context, cursor, true);
			    		isQueried = true;
		    		}
					CategoryModel group = new CategoryModel();
					group.mGUID = cursor.getString(cursor.getColumnIndex("GroupID"));
					String sql = "SELECT * FROM MultiCategory WHERE GUID=?";
					// A group missing from MultiCategory is still added, with its name left unset.
					Cursor cursorCategory = mSQL.rawQuery(sql, new String[] { String.valueOf(group.mGUID) });
					if(cursorCategory != null) {
						if(cursorCategory.moveToFirst())
							group.mName = cursorCategory.getString(cursorCategory.getColumnIndex("Name"));
						cursorCategory.close();
					}
					card.mGroups.add(group);
				}
		    	cursor.close();
	    	}
	    	// Fields, names and shared accounts load only when a card row matched. The owner,
	    	// creator and editor lookups below run either way.
	    	if(isQueried) {
	    		ArrayList<CardFieldModel> cardFields = new ArrayList<CardFieldModel>();
	    		ArrayList<CardFieldModel> organizationMainFields = new ArrayList<CardFieldModel>();
	    		ArrayList<CardFieldModel> organizationFields = new ArrayList<CardFieldModel>();
	    		ArrayList<CardFieldModel> departmentFields = new ArrayList<CardFieldModel>();
	    		ArrayList<CardFieldModel> jobTitleFields = new ArrayList<CardFieldModel>();
	    		ArrayList<CardFieldModel> simpleCardFields = new ArrayList<CardFieldModel>();
	    		ArrayList<CardFieldModel> customCardFields = new ArrayList<CardFieldModel>();
	    		CardFieldModel mainNameField = new CardFieldModel();

				final String queryCardFieldSQL = "SELECT * FROM WCCardField WHERE CardID=?";
		    	// Fields are looked up by card.mID, while entries built below take the cardID
		    	// argument as their card ID.
		    	cursor = mSQL.rawQuery(queryCardFieldSQL, new String[] { String.valueOf(card.mID) });
		    	if(cursor != null) {
			    	while(cursor.moveToNext()) {
			    		CardFieldModel cardField = queryField(cursor);
			    		// Organization, department and job title fields (types 2, 4, 5) never
			    		// enter cardFields directly. They only reach it merged into type-100
			    		// entries.
			    		switch(cardField.mType) {
			    		case 1:
			    			// The first name field with a valid mData[8] supplies the main name
			    			// value and source. Every name field is still kept.
			    			String mainName = cardField.mData[8];
			    			if(!StringUtil.isValid(mainNameField.mValue)
			    					&& StringUtil.isValid(mainName)) {
			    				mainNameField.mValue = mainName;
			    				mainNameField.mSource = cardField.mSource;
			    			}
			    			cardFields.add(cardField);
			    			break;
			    		case 2:
			    			organizationFields.add(cardField);
			    			break;
		    			case 4:
		    				departmentFields.add(cardField);
		    				break;
		    			case 5:
		    				jobTitleFields.add(cardField);
		    				break;
		    			case 3:
			    			// When only the country code in mData[5] is present, the country name
			    			// is filled in before the combined address replaces mValue.
			    			if(!StringUtil.isValid(cardField.mData[4])
			    					&& StringUtil.isValid(cardField.mData[5])) {
			    				cardField.mData[4] = CardModelManager.getCountryNameByCode(context, cardField.mData[5], -1);
			    			}
				    		cardField.mValue = CardModelManager.getCombinedFullAddress(cardField.mData);
				    		cardFields.add(cardField);
				    		break;
		    			case 6:
		    				simpleCardFields.add(cardField);
		    				break;
		    			case 10:
		    				// Subtype 1001 marks custom fields. Other type-10 fields pass through
		    				// unchanged.
		    				if(cardField.mSubtype == 1001) {
		    					customCardFields.add(cardField);
		    				} else {
		    					cardFields.add(cardField);
		    				}
		    				break;
		    			default:
		    				cardFields.add(cardField);
		    				break;
			    		}
			    	}
			    	cursor.close();
			    	
			    	// Every organization field must carry a UUID to be merged by it.
			    	boolean isValid = true;
			    	for(CardFieldModel organizationField : organizationFields) {
			    		String uuid = organizationField.mData[10];
			    		if(!StringUtil.isValid(uuid)) {
			    			isValid = false;
			    			break;
			    		}
			    		
			    		// Type-100 layout: mData[0], [1] and [2] are the organization ID, value
			    		// and the organization's own mData[0]. [3] and [4] are the department ID
			    		// and value, [5] and [6] the job title ID and value, and [10] the UUID.
			    		boolean isFound = false;
			    		for(CardFieldModel organizationMainField : organizationMainFields) {
			    			String uuidMain = organizationMainField.mData[10];
			    			if(uuid.equals(uuidMain)) {
			    				organizationMainField.mSource = organizationField.mSource;
			    				organizationMainField.mIsMain = organizationField.mIsMain;
			    				// The list starts empty, so a match here means a second
			    				// organization field with the same UUID, which overwrites the
			    				// first one's data.
			    				organizationMainField.mData[0] = String.valueOf(organizationField.mID);
			    				organizationMainField.mData[1] = organizationField.mValue;
			    				organizationMainField.mData[2] = organizationField.mData[0];
			    				organizationMainField.mSyncData[0] = organizationField.mSyncData[0];
			    				
			    				isFound = true;
			    				break;
			    			}
			    		}
			    		if(!isFound) {
				    		CardFieldModel organizationMainField = new CardFieldModel();
				    		organizationMainField.mCardID = cardID;
				    		organizationMainField.mSource = organizationField.mSource;
				    		organizationMainField.mType = 100;
				    		organizationMainField.mIsMain = organizationField.mIsMain;
				    		organizationMainField.mData[0] = String.valueOf(organizationField.mID);
				    		organizationMainField.mData[1] = organizationField.mValue;
				    		organizationMainField.mData[2] = organizationField.mData[0];
				    		organizationMainField.mData[10] = organizationField.mData[10];
				    		organizationMainField.mValueType = 4;
				    		organizationMainField.mSyncData[0] = organizationField.mSyncData[0];
				    		organizationMainFields.add(organizationMainField);
			    		}
			    	}
			    	
			    	// Every department field must carry a UUID to be merged by it.
			    	if(isValid) {
				    	for(CardFieldModel departmentField : departmentFields) {
				    		String uuid = departmentField.mData[10];
				    		if(!StringUtil.isValid(uuid)) {
				    			isValid = false;
				    			break;
				    		}
				    		
				    		boolean isFound = false;
				    		for(CardFieldModel organizationMainField : organizationMainFields) {
				    			String uuidMain = organizationMainField.mData[10];
				    			if(uuid.equals(uuidMain)) {
				    				organizationMainField.mData[3] = String.valueOf(departmentField.mID);
				    				organizationMainField.mData[4] = departmentField.mValue;
				    				organizationMainField.mDepartmentSyncData[0] = departmentField.mSyncData[0];
				    				
				    				isFound = true;
				    				break;
				    			}
				    		}
				    		// A department whose UUID matches no organization gets its own entry
				    		// with no organization data.
				    		if(isFound)	continue;
			    			
				    		CardFieldModel organizationMainField = new CardFieldModel();
				    		organizationMainField.mCardID = cardID;
				    		organizationMainField.mSource = departmentField.mSource;
				    		organizationMainField.mType = 100;
				    		organizationMainField.mData[3] = String.valueOf(departmentField.mID);
				    		organizationMainField.mData[4] = departmentField.mValue;
				    		organizationMainField.mData[10] = departmentField.mData[10];
				    		organizationMainField.mValueType = 4;
				    		organizationMainField.mDepartmentSyncData[0] = departmentField.mSyncData[0];
				    		organizationMainFields.add(organizationMainField);
				    	}
			    	}
			    	
			    	// Every job title field must carry a UUID to be merged by it.
			    	if(isValid) {
				    	for(CardFieldModel jobTitleField : jobTitleFields) {
				    		String uuid = jobTitleField.mData[10];
				    		if(!StringUtil.isValid(uuid)) {
				    			isValid = false;
				    			break;
				    		}
				    		
				    		boolean isFound = false;
				    		for(CardFieldModel organizationMainField : organizationMainFields) {
				    			String uuidMain = organizationMainField.mData[10];
				    			if(uuid.equals(uuidMain)) {
				    				organizationMainField.mData[5] = String.valueOf(jobTitleField.mID);
				    				organizationMainField.mData[6] = jobTitleField.mValue;
				    				organizationMainField.mJobTitleSyncData[0] = jobTitleField.mSyncData[0];
				    				
				    				isFound = true;
				    				break;
				    			}
				    		}
				    		if(isFound)	continue;
			    			
				    		CardFieldModel organizationMainField = new CardFieldModel();
				    		organizationMainField.mCardID = cardID;
				    		organizationMainField.mSource = jobTitleField.mSource;
				    		organizationMainField.mType = 100;
				    		organizationMainField.mData[5] = String.valueOf(jobTitleField.mID);
				    		organizationMainField.mData[6] = jobTitleField.mValue;
				    		organizationMainField.mData[10] = jobTitleField.mData[10];
				    		organizationMainField.mValueType = 4;
				    		organizationMainField.mJobTitleSyncData[0] = jobTitleField.mSyncData[0];
				    		organizationMainFields.add(organizationMainField);
				    	}
			    	}
			    	
			    	// Unable to merge since some data don't have UUID.
		    		// Pair organization, department and job title fields by position instead.
			    	if(!isValid) {
			    		organizationMainFields.clear();
			    		int index = 0;
			    		for(CardFieldModel organizationField : organizationFields) {
			    			if(index < organizationMainFields.size()) {
						    	CardFieldModel organizationMainField = organizationMainFields.get(index);
								organizationMainField.mSource = organizationField.mSource;
					    		organizationMainField.mIsMain = organizationField.mIsMain;
					    		organizationMainField.mData[0] = String.valueOf(organizationField.mID);
					    		organizationMainField.mData[1] = organizationField.mValue;
					    		organizationMainField.mData[2] = organizationField.mData[0];
					    		organizationMainField.mSyncData[0] = organizationField.mSyncData[0];
			    			} else {
					    		CardFieldModel organizationMainField = new CardFieldModel();
					    		organizationMainField.mCardID = cardID;
					    		// Positional organization entries take source 0, while department
					    		// and job title entries created below copy their field's source.
					    		organizationMainField.mSource = 0;
					    		organizationMainField.mType = 100;
					    		organizationMainField.mIsMain = organizationField.mIsMain;
					    		organizationMainField.mData[0] = String.valueOf(organizationField.mID);
					    		organizationMainField.mData[1] = organizationField.mValue;
					    		organizationMainField.mData[2] = organizationField.mData[0];
					    		organizationMainField.mData[10] = cardID + String.valueOf(index);
					    		organizationMainField.mValueType = 4;
					    		organizationMainField.mSyncData[0] = organizationField.mSyncData[0];
					    		organizationMainFields.add(organizationMainField);
			    			}
							index++;
			    		}
			    		
			    		index = 0;
			    		for(CardFieldModel departmentField : departmentFields) {
			    			if(index < organizationMainFields.size()) {
				    			CardFieldModel organizationMainField = organizationMainFields.get(index);
			    				organizationMainField.mData[3] = String.valueOf(departmentField.mID);
			    				organizationMainField.mData[4] = departmentField.mValue;
			    				organizationMainField.mDepartmentSyncData[0] = departmentField.mSyncData[0];
			    			} else {
					    		CardFieldModel organizationMainField = new CardFieldModel();
					    		organizationMainField.mCardID = cardID;
					    		organizationMainField.mSource = departmentField.mSource;
					    		organizationMainField.mType = 100;
					    		organizationMainField.mData[3] = String.valueOf(departmentField.mID);
					    		organizationMainField.mData[4] = departmentField.mValue;
					    		// When an entry is appended here, index equals the list size, so
					    		// generated UUIDs follow positions. For card "C" with one
					    		// organization and three departments the entries are "C0", "C1"
					    		// and "C2", and the last two have no organization data.
					    		organizationMainField.mData[10] = cardID + String.valueOf(index);
					    		organizationMainField.mValueType = 4;
					    		organizationMainField.mDepartmentSyncData[0] = departmentField.mSyncData[0];
					    		organizationMainFields.add(organizationMainField);
			    			}
							index++;
			    		}
			    		
			    		index = 0;
			    		for(CardFieldModel jobTitleField : jobTitleFields) {
			    			if(index < organizationMainFields.size()) {
				    			CardFieldModel organizationMainField = organizationMainFields.get(index);
			    				organizationMainField.mData[5] = String.valueOf(jobTitleField.mID);
			    				organizationMainField.mData[6] = jobTitleField.mValue;
			    				organizationMainField.mJobTitleSyncData[0] = jobTitleField.mSyncData[0];
			    			} else {
				    			CardFieldModel organizationMainField = new CardFieldModel();
					    		organizationMainField.mCardID = cardID;
					    		organizationMainField.mSource = jobTitleField.mSource;
					    		organizationMainField.mType = 100;
					    		organizationMainField.mData[5] = String.valueOf(jobTitleField.mID);
					    		organizationMainField.mData[6] = jobTitleField.mValue;
					    		organizationMainField.mData[10] = cardID + String.valueOf(index);
					    		organizationMainField.mValueType = 4;
					    		organizationMainField.mJobTitleSyncData[0] = jobTitleField.mSyncData[0];
					    		organizationMainFields.add(organizationMainField);
			    			}
							index++;
			    		}
			    	}
			    	
					// Add organization main data into all card fields.
			    	cardFields.addAll(organizationMainFields);
			    	
			    	// Add the simple card fields into main card fields.
			    	cardFields.addAll(simpleCardFields);
			    	
					// Add all custom card fields into main card fields; the first one becomes the main one.
			    	for(int i = 0; i < customCardFields.size(); i++) {
			    		CardFieldModel customCardField = customCardFields.get(i);
			    		// The first custom field becomes the main type-104 entry. The rest keep
			    		// type 10 and get subtype 1003.
			    		if(i == 0) {
			    			customCardField.mType = 104;
			    			customCardField.mSubtype = 0;
			    			customCardField.mOrder = 0;
			    			customCardField.mIsMain = true;
			    		} else {
			    			customCardField.mSubtype = 1003;
			    		}
			    	}
			    	cardFields.addAll(customCardFields);
			    	
			    	// The type-105 main name is added only when some name field had a valid
			    	// mData[8].
			    	if(StringUtil.isValid(mainNameField.mValue)) {
			    		mainNameField.mCardID = cardID;
			    		mainNameField.mType = 105;
			    		mainNameField.mSubtype = 0;
			    		mainNameField.mOrder = 0;
			    		mainNameField.mIsMain = true;
			    		cardFields.add(mainNameField);
			    	}
		    	}
				// Groups 0, 3 and 4 are read below, so the result must hold at least five lists.
				// Group 0 is read with the name layout and group 3 with the type-100 layout.
				card.mNormalizedFields = CardModelManager.createNormalizedFields(cardFields);

		    	if(card.mNormalizedFields.get(0).size() > 0) {
					card.mFirstName = card.mNormalizedFields.get(0).get(0).mData[1];
					card.mLastName = card.mNormalizedFields.get(0).get(0).mData[3];
		    		card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName, card.mNormalizedFields.get(0).get(0).mData[2], card.mLastName);
		    	}
		    	if(card.mNormalizedFields.get(3).size() > 0) {
					card.mDisplayCompany = card.mNormalizedFields.get(3).get(0).mData[1];
					card.mDisplayJobTitle = card.mNormalizedFields.get(3).get(0).mData[6];
		    	} else {
					card.mDisplayCompany = "";
					card.mDisplayJobTitle = "";
		    	}
		    	// Without address entries the display address, GPS and reserved values are reset.
		    	// Otherwise they are left as they are.
		    	if(card.mNormalizedFields.get(4).size() <= 0) {
		    		card.mDisplayAddress = "";
		    		card.mDisplayGPS = String.valueOf(0);
		    		card.mReserved1 = String.valueOf(0);
		    		card.mReserved2 = "";
		    	}
		    	card.mBeSharedAccountList = new ArrayList<>();
		    	
		    	String[] beSharedAccountList = queryBeSharedAccountList(card.mID);
		    	// Accounts that aren't found or have no valid GUID are skipped.
		    	for(String guid : beSharedAccountList) {
		    		AccountInfoLess accountInfo = queryAccount(guid);
		    		if(accountInfo != null && StringUtil.isValid(accountInfo.guid))
		    			card.mBeSharedAccountList.add(accountInfo);
		    	}
	    	}
	    	
		    AccountInfoLess info = DBManager.mCard.queryAccount(card.mOwnerGuid);
		    if(info != null) {
		    	card.mOwnerName = info.name;
		    }
		    info = DBManager.mCard.queryAccount(card.mCreatorGuid);
		    if(info != null) {
		    	card.mCreatorName = info.name;
		    }
		    info = DBManager.mCard.queryAccount(card.mEditorGuid);
		    if(info != null) {
		    	card.mEditorName = info.name;
		    }
	    }
		return card;
	}
	
	/**
	 * Only type-1 fields are used. mData[1] and [3] are the first and last name, [2] is passed
	 * between them, and [5] and [7] hold their phonetics. Without updateAll only the first and
	 * last names and mValue change.
	 */
	private static void updateDisplayNameByNameField(Context context, CardModel card, CardFieldModel nameField, boolean updateAll) {
		if(card == null || nameField == null || nameField.mType != 1)	return;
		card.mFirstName = nameField.mData[1];
		card.mLastName = nameField.mData[3];
		if(updateAll) {
    		card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName, nameField.mData[2], card.mLastName);
    		if(StringUtil.isValid(card.mFirstName)) {
    			String firstPhonetic = StringUtil.filterNull(nameField.mData[5]);
    			card.mFirstNameSectionTitle = CardModelManager.getPhoneticSection(context, StringUtil.filterNull(card.mFirstName).toCharArray(), firstPhonetic.length() > 0 ? firstPhonetic.charAt(0) : (char) -1);
    		} else {
    			card.mFirstNameSectionTitle = "";
    		}
    		if(StringUtil.isValid(card.mLastName)) {
    			String lastPhonetic = StringUtil.filterNull(nameField.mData[7]);
    			card.mLastNameSectionTitle = CardModelManager.getPhoneticSection(context, StringUtil.filterNull(card.mLastName).toCharArray(), lastPhonetic.length() > 0 ? lastPhonetic.charAt(0) : (char) -1);
    		} else {
    			card.mLastNameSectionTitle = "";
    		}
		}
		// mValue becomes the mode-0 and mode-1 names joined by "|", e.g. "X" and "Y" give "X|Y".
		// If either is null or empty, mValue keeps its old value.
		String fullNameLocal = CardModelManager.getCombinedFullName(context, card.mFirstName, nameField.mData[2], card.mLastName, 0);
		String fullNameDefault = CardModelManager.getCombinedFullName(context, card.mFirstName, nameField.mData[2], card.mLastName, 1);
		if(fullNameLocal != null && fullNameLocal.length() > 0 && fullNameDefault != null && fullNameDefault.length() > 0) {
			nameField.mValue = fullNameLocal + "|" + fullNameDefault;
		}
	}
	
	/**
	 * Only type-100 entries apply. Company and job title come from mData[1] and [6], and mData[2]
	 * supplies the company phonetic.
	 */
	private static void updateDisplayCompanyByOrganizationField(Context context, CardModel card, CardFieldModel organizationField) {
		if(card == null || organizationField == null || organizationField.mType != 100)	return;
		card.mDisplayCompany = StringUtil.filterNull(organizationField.mData[1]);
		card.mDisplayJobTitle = StringUtil.filterNull(organizationField.mData[6]);
		if(StringUtil.isValid(card.mDisplayCompany)) {
			String companyPhonetic = StringUtil.filterNull(organizationField.mData[2]);
			// The section title is taken from the trimmed company name, not the display value.
			card.mCompanySectionTitle = CardModelManager.getPhoneticSection(context, CardModelManager.getTrimCompany(card.mDisplayCompany).toCharArray(), companyPhonetic.length() > 0 ? companyPhonetic.charAt(0) : (char) -1);
		} else {
			card.mCompanySectionTitle = "";
		}
	}

    /**
     * Inserts the card fields and one card row for every group of the card
     * (Unfiled when the card has no group).
     */
    public static boolean insertCompletedCard(final Context context, final CardModel card, final boolean canUpdateModifiedTime, final boolean hasGuid, final boolean setId) {
        // The result stays true only if every insert succeeds, but a failed insert never stops the
        // remaining inserts.
        boolean isSuccess = false;

        if (mSQL != null) {
            isSuccess = true;

            // Field IDs come from this counter rather than from the database. Each stored field
            // takes the next value, so the IDs of one card are consecutive apart from skips.
            int FieldID = getMaxFieldID();

            // This per-card counter is combined with card.mID to give every stored row its own
            // sync key. Only rows that are actually built take a value; a skipped field or a hide
            // field does not advance it.
            int iCount = 0;

            // Get custom field object's guid & type
            final ArrayList<CustomFieldDto> customFields = Sync.queryAllCustomFieldSetting();

            // Copy the photo into every name field
            if (card.mNormalizedFields.get(10).size() > 0) {
                String imageData = card.mNormalizedFields.get(10).get(0).mValue;
                // When there is a photo but no name field, a default name field is created so the
                // photo value has a holder.
                if (card.mNormalizedFields.get(0).size() == 0) {
                    CardFieldModel field = CardModelManager.createDefaultNormalizedField(0);
                    card.mNormalizedFields.get(0).add(field);
                }
                for (CardFieldModel field : card.mNormalizedFields.get(0)) {
                    field.mData[8] = imageData;
                }
            }
            for (int fieldTypeOrdinal = 0; fieldTypeOrdinal < card.mNormalizedFields.size(); fieldTypeOrdinal++) {
                ArrayList<CardFieldModel> fields = card.mNormalizedFields.get(fieldTypeOrdinal);
                final int fieldType = CardModelManager.getFieldTypeByNormalizedFieldsOrdinal(fieldTypeOrdinal);
                // Order is the position within the list, so the first entry of each list is always
                // the main one.
                for (int fieldOrder = 0; fieldOrder < fields.size(); fieldOrder++) {
                    CardFieldModel field = fields.get(fieldOrder);
                    field.mCardID = card.mID;
                    field.mOrder = fieldOrder;
                    field.mIsMain = field.mOrder == 0;

                    String customFieldSettingGuid = null;

                    switch (fieldType) {
                        // Name Fields
                        case 1: {
                            // This runs even for an empty name so the card's display name is
                            // refreshed. The row itself is stored only when the value is
                            // non-empty, and an empty one takes no ID and no sync key.
                            updateDisplayNameByNameField(context, card, field, field.mIsMain);
                            if ((field.mValue != null) && (field.mValue.length() > 0)) {
                                FieldID++;
                                field.mID = FieldID;
                                field.mSyncData[0] = card.mID + (iCount++);
                                if (insertField(field, null) == false)
                                    isSuccess = false;
                            }
                            break;
                        }
                        // Organization Fields
                        case 100: {
                            // update display company, jobtitle for card
                            if (field.mIsMain)
                                updateDisplayCompanyByOrganizationField(context, card, field);

                            // Normalized field To WC field use
                            String dataFieldID = card.mID + String.valueOf(field.mOrder);

                            // One normalized organization field is split into three stored fields
                            // (types 2, 4 and 5). For example, if FieldID was 40, the company,
                            // department and job title get 41, 42 and 43, and iCount grows by
                            // three.
                            int companyFieldId = 0;
                            // save company
                            CardFieldModel OrigcardField1 = new CardFieldModel();

                            OrigcardField1.mCardID = card.mID;
                            FieldID++;
                            OrigcardField1.mID = FieldID;
                            companyFieldId = FieldID;
                            OrigcardField1.mSource = field.mSource;
                            OrigcardField1.mType = 2;
                            OrigcardField1.mOrder = field.mOrder;
                            OrigcardField1.mIsMain = field.mIsMain;
                            OrigcardField1.mRect = field.mRect;
                            OrigcardField1.mValue = field.mData[1];
                            OrigcardField1.mData[0] = field.mData[2];
                            // Every split row carries the card ID followed by the order, e.g. "C1"
                            // and order 2 give "C12". This links the rows back to the same
                            // normalized field.
                            OrigcardField1.mData[10] = dataFieldID;
                            OrigcardField1.mValueType = 4;
                            field.mSyncData[0] = OrigcardField1.mSyncData[0] = card.mID + (iCount++);
                            if (insertField(OrigcardField1, null) == false)
                                isSuccess = false;

                            // The normalized field keeps the stored IDs in mData[0], [3] and [5]
                            // and their sync keys in mSyncData[0..2], so it can be mapped back to
                            // the three rows.
                            field.mData[0] = String.valueOf(companyFieldId);

                            // save department
                            CardFieldModel OrigcardField2 = new CardFieldModel();
                            OrigcardField2.mCardID = card.mID;
                            FieldID++;
                            OrigcardField2.mID = FieldID;
                            OrigcardField2.mSource = field.mSource;
                            OrigcardField2.mType = 4;
                            OrigcardField2.mOrder = field.mOrder;
                            OrigcardField2.mIsMain = field.mIsMain;
                            OrigcardField2.mRect = field.mDepartmentRect;
                            OrigcardField2.mValue = field.mData[4];
                            OrigcardField2.mData[10] = dataFieldID;
                            OrigcardField2.mValueType = 1;
                            field.mSyncData[1] = OrigcardField2.mSyncData[0] = card.mID + (iCount++);
                            if (insertField(OrigcardField2, null) == false)
                                isSuccess = false;

                            field.mData[3] = String.valueOf(OrigcardField2.mID);

                            // save jobTitle
                            CardFieldModel OrigcardField3 = new CardFieldModel();
                            OrigcardField3.mCardID = card.mID;
                            FieldID++;
                            OrigcardField3.mID = FieldID;
                            OrigcardField3.mSource = field.mSource;
                            OrigcardField3.mType = 5;
                            OrigcardField3.mOrder = field.mOrder;
                            OrigcardField3.mIsMain = field.mIsMain;
                            OrigcardField3.mRect = field.mJobTitleRect;
                            OrigcardField3.mValue = field.mData[6];
                            OrigcardField3.mData[10] = dataFieldID;
                            OrigcardField3.mValueType = 1;
                            field.mSyncData[2] = OrigcardField3.mSyncData[0] = card.mID + (iCount++);
                            if (insertField(OrigcardField3, null) == false)
                                isSuccess = false;

                            field.mData[5] = String.valueOf(OrigcardField3.mID);
                            break;
                        }

                        // Fields that are not stored
                        case 105:
                            // The continue skips the rest of this iteration, so these fields take
                            // no ID and no sync key.
                            continue;

                        // Address Fields
                        case 3: {
                            // update display address, gps for card
                            if (field.mIsMain) {
                                // These display values are overwritten again after the loop from
                                // the first entry of list 4.
                                card.mDisplayAddress = CardModelManager.getMapSearchableAddress(field.mData);
                                card.mDisplayGPS = String.valueOf(0);
                                card.mReserved1 = String.valueOf(0);
                                card.mReserved2 = field.mData[5];
                            }

                            FieldID++;
                            field.mID = FieldID;
                            field.mSyncData[0] = card.mID + (iCount++);
                            if (insertField(field, null) == false)
                                isSuccess = false;
                            break;
                        }

                        // Other fields, including custom fields
                        default: {
                            // ID and sync key are taken before the value is checked, so a date
                            // that cannot be parsed below still uses up both numbers.
                            FieldID++;
                            field.mID = FieldID;
                            field.mSyncData[0] = card.mID + (iCount++);
                            // look up the contact attribute of the custom field
                            if (field.mType == 101 && customFields != null) {
                                // The first custom field setting whose guid matches wins. With no
                                // match, or no settings at all, null is passed.
                                for (CustomFieldDto cf : customFields) {
                                    if (cf.guid.equals(field.mData[1])) {
                                        customFieldSettingGuid = cf.customFieldContactAttribute;
                                        break;
                                    }
                                }
                            }
                            if (fieldType == 10) {
                                field.mValue = DateTimeUtil.parseDatePattern(field.mValue);
                                // A date that cannot be normalized is dropped without a row and
                                // without changing the result.
                                if (field.mValue != null && insertField(field, customFieldSettingGuid) == false)
                                    isSuccess = false;
                            } else {
                                if (insertField(field, customFieldSettingGuid) == false)
                                    isSuccess = false;
                            }
                            break;
                        }

                        // Birthday Fields
                        case 104: {
                            FieldID++;
                            field.mID = FieldID;
                            // store birthday as a custom date field
                            field.mType = 10;
                            field.mSubtype = 1001;
                            field.mSyncData[0] = card.mID + (iCount++);
                            // normalize the date format
                            field.mValue = DateTimeUtil.parseDatePattern(field.mValue);
                            // A birthday that cannot be normalized is skipped like any other
                            // unparsable date.
                            if (field.mValue != null && insertField(field, null) == false)
                                isSuccess = false;
                            break;
                        }
                        // Hide Fields
                        case 102: {
                            boolean isFavoriteCard = false;
                            boolean isUnverifiedCard = false;
                            for (CategoryModel category : card.mGroups) {
                                if (Global.DEFAULT_UUID.FAVORITES.equals(category.mGUID))
                                    isFavoriteCard = true;
                                else if (Global.DEFAULT_UUID.UNVERIFIED.equals(category.mGUID))
                                    isUnverifiedCard = true;
                            }
                            // An existing ID is kept and only a field marked -1 gets a new one.
                            // This case never sets a sync key.
                            if (field.mID == -1) {
                                FieldID++;
                                field.mID = FieldID;
                            }
                            // The stored value is rebuilt from the card's current Favorites and
                            // Unverified membership, so group changes reach this field on every
                            // insert.
                            field.mValue = SyncUtil.getHideField(
                                    card,
                                    isFavoriteCard,
                                    isUnverifiedCard,
                                    SyncUtil.parserHideFieldInfo(field.mValue));
                            if (insertField(field, null) == false)
                                isSuccess = false;
                            break;
                        }
                    }
                }
            }
            // After all fields are stored, the display values are taken again from the first entry
            // of lists 0, 3 and 4. This replaces anything the switch set. An empty list resets the
            // values to "", and section titles are cleared only in that case.
            if (card.mNormalizedFields.get(0).size() > 0) {
                card.mFirstName = card.mNormalizedFields.get(0).get(0).mData[1];
                card.mLastName = card.mNormalizedFields.get(0).get(0).mData[3];
                card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName, card.mNormalizedFields.get(0).get(0).mData[2], card.mLastName);
            } else {
                card.mDisplayName = "";
                card.mFirstName = "";
                card.mLastName = "";
                card.mFirstNameSectionTitle = "";
                card.mLastNameSectionTitle = "";
            }
            if (card.mNormalizedFields.get(3).size() > 0) {
                card.mDisplayCompany = card.mNormalizedFields.get(3).get(0).mData[1];
                card.mDisplayJobTitle = card.mNormalizedFields.get(3).get(0).mData[6];
            } else {
                card.mDisplayCompany = "";
                card.mDisplayJobTitle = "";
                card.mCompanySectionTitle = "";
            }
            if (card.mNormalizedFields.get(4).size() > 0) {
                CardFieldModel addressField = card.mNormalizedFields.get(4).get(0);
                card.mDisplayAddress = CardModelManager.getMapSearchableAddress(addressField.mData);
                card.mReserved2 = addressField.mData[5];
            } else {
                card.mDisplayAddress = "";
                card.mReserved2 = "";
            }

            // Reset GPS strings of card
            card.mDisplayGPS = String.valueOf(0);
            card.mReserved1 = String.valueOf(0);

            String today = DateTimeUtil.convertUnixTimeToString(DateTimeUtil.getCurrentUnixTime(), "yyyy-MM-dd HH:mm:ss.SSS");

            // Modified time falls back to the created time, then to now. Created time then falls
            // back to modified time, so both are valid after this. Example: with neither set and
            // canUpdateModifiedTime false, both become now.
            if (canUpdateModifiedTime)
                card.mModifiedTime = today;
            if (!StringUtil.isValid(card.mModifiedTime)) {
                if (StringUtil.isValid(card.mCreatedTime)) {
                    card.mModifiedTime = card.mCreatedTime;
                } else {
                    card.mModifiedTime = today;
                }
            }
            if (!StringUtil.isValid(card.mCreatedTime))
                card.mCreatedTime = card.mModifiedTime;

            ContentValues initialValues = new ContentValues();

            initialValues.put("GUID", card.mID);
            initialValues.put("DisplayName", card.mDisplayName);
            initialValues.put("FirstName", card.mFirstName);
            initialValues.put("LastName", card.mLastName);
            initialValues.put("DisplayCompany", card.mDisplayCompany);
            initialValues.put("DisplayAddress", card.mDisplayAddress);
            initialValues.put("DisplayGPS", card.mDisplayGPS);
            initialValues.put("FirstNameSectionTitle", card.mFirstNameSectionTitle);
            initialValues.put("LastNameSectionTitle", card.mLastNameSectionTitle);
            initialValues.put("CompanySectionTitle", card.mCompanySectionTitle);
            initialValues.put("CreateTime", card.mCreatedTime);
            initialValues.put("ModifiedTime", card.mModifiedTime);
            initialValues.put("RecognizedTime", card.mRecognizedTime);
            initialValues.put("FrontRecogLang", card.mFrontRecognizedLang);
            initialValues.put("RearRecogLang", card.mRearRecognizedLang);
            initialValues.put("LastAction", card.mLastAction);
            initialValues.put("LastActionTime", card.mLastActionTime);
            initialValues.put("DisplayJobTitle", card.mDisplayJobTitle);
            initialValues.put("RawContactID", card.mRawContactID);
            initialValues.put("Reserved1", card.mReserved1);
            initialValues.put("Reserved2", card.mReserved2);
            initialValues.put("OldCardID", card.mOldCardID);
            initialValues.put("CreatorGUID", card.mCreatorGuid);
            initialValues.put("CreatorName", card.mCreatorName);
            initialValues.put("OwnerGUID", card.mOwnerGuid);
            initialValues.put("OwnerName", card.mOwnerName);
            initialValues.put("EditorGUID", card.mEditorGuid);
            initialValues.put("EditorName", card.mEditorName);

            boolean needRecheck = false;
            if (card.mGroups != null && card.mGroups.size() > 0) {
                // Each pass inserts one WCCard row per group. The pass restarts whenever a group
                // other than Unverified or Favorites no longer exists.
                do {
                    needRecheck = false;
                    for (CategoryModel category : card.mGroups) {
                        initialValues.put("GroupID", category.mGUID);
                        if (mSQL.insert("WCCard", null, initialValues) <= 0) {
                            isSuccess = false;
                        }

                        // Add the card to the favorites preference
                        if (category.mGUID.equals(Global.DEFAULT_UUID.FAVORITES)) {
                            insertFavoritePrefIfNotExist(card.mID);
                        }

                        // Check if group exists
                        if (!category.mGUID.equals(Global.DEFAULT_UUID.UNVERIFIED)
                                && !(category.mGUID.equals(Global.DEFAULT_UUID.FAVORITES))
                                && !DBManager.mCategory.queryCategoryExist(category.mGUID)) {
                            // The break right after the removal is required because the for-each
                            // would throw ConcurrentModificationException on its next step.
                            // deleteCard is called before the remaining groups are inserted again
                            // in the next pass.
                            card.mGroups.remove(category);
                            deleteCard(card.mID);
                            needRecheck = true;
                            break;
                        }
                    }
                    if (needRecheck) {
                        boolean isUnfiled = false;
                        // A card left with only Favorites, or with no group, also gets Unfiled so
                        // it still belongs to a regular group.
                        if (card.mGroups.size() == 1) {
                            for (CategoryModel category : card.mGroups) {
                                if (category.mGUID.equals(Global.DEFAULT_UUID.FAVORITES)) {
                                    isUnfiled = true;
                                    break;
                                }
                            }
                        } else if (card.mGroups.size() == 0)
                            isUnfiled = true;
                        if (isUnfiled) {
                            CategoryModel category = new CategoryModel();
                            category.mGUID = Global.DEFAULT_UUID.UNFILED;
                            card.mGroups.add(category);
                        }
                    }
                }
                while (needRecheck);
            } else {
                // A card with no groups is stored once under Unfiled.
                initialValues.put("GroupID", Global.DEFAULT_UUID.UNFILED);
                if (mSQL.insert("WCCard", null, initialValues) <= 0) {
                    isSuccess = false;
                }
            }
            Card mCard = DBManager.mCard;
            // The shared-account list is replaced as a whole: old entries are deleted before the
            // current list is written.
            mCard.deleteBeSharedAccountList(card.mID);
            mCard.insertOrUpdateBeSharedAccountList(card.mID, card.mBeSharedAccountList);
        }

        return isSuccess;
    }

    /**
     * Returns true if any rows existed in WCCardField, WCCard or Favorites. Deletes from the
     * batch, sync-error and shared-account tables do not affect the result.
     */
    public static boolean deleteCompletedCard(String cardID) {
        boolean isSuccess = false;
        if (mSQL != null) {
            isSuccess = false;

            String[] whereArgs = new String[]{String.valueOf(cardID)};

            if (mSQL.delete("WCCardField", "CardID=?", whereArgs) > 0)
                isSuccess = true;
            if (mSQL.delete("WCCard", "GUID=?", whereArgs) > 0)
                isSuccess = true;

            if (mSQL.delete("Favorites", "CardID=?", whereArgs) > 0)
                isSuccess = true;

            mSQL.delete("WCCardField_Batch", "CardID=?", whereArgs);
            mSQL.delete("WCCard_Batch", "CardID=?", whereArgs);

            mSQL.delete("SyncError", "CardID=?", whereArgs);

            mSQL.delete("BeSharedAccount", "CardID=?", whereArgs);
        }

        return isSuccess;
    }

    /**
     * A type of 1 writes DisplayGPS and every other type writes Reserved1. All group rows of the
     * card match the GUID and are updated together.
     */
    public static boolean updateGPSOfCard(String cardID, int type, String gps_string) {
        boolean isSuccess = false;
        if (mSQL != null) {
            isSuccess = false;

            ContentValues contentValues = new ContentValues();
            if (type == 1)
                contentValues.put("DisplayGPS", gps_string);
            else
                contentValues.put("Reserved1", gps_string);

            if (mSQL.update("WCCard", contentValues,
                    "GUID=?", new String[]{String.valueOf(cardID)}) > 0)
                isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * The card is rebuilt by deleting its field and card rows and inserting them again, with the
     * modified time set to now. Favorites and shared-account rows are not deleted here; the insert
     * rewrites the shared accounts itself.
     */
    public static boolean updateCompletedCard(final Context context, final CardModel card) {
        boolean isSuccess = false;

        if (mSQL != null) {
            isSuccess = false;
            String[] whereArgs = new String[]{String.valueOf(card.mID)};
            if (mSQL.delete("WCCardField", "CardID=?", whereArgs) > 0)
                isSuccess = true;
            if (mSQL.delete("WCCard", "GUID=?", whereArgs) > 0)
                isSuccess = true;
            mSQL.delete("WCCardField_Batch", "CardID=?", whereArgs);
            mSQL.delete("WCCard_Batch", "CardID=?", whereArgs);

            // The result is true if anything was deleted or the reinsert succeeded, so a partly
            // failed reinsert can still report true.
            if (insertCompletedCard(context, card, true, false, false)) {
                isSuccess = true;
            }
        }

        return isSuccess;
    }

    private static boolean insertCard(CardModel card, String groupID) {
        boolean isSuccess = false;
        if (mSQL != null) {
            // A row is written only for an existing group or for Unverified, which is matched
            // without case.
            if (DBManager.mCategory.queryCategoryExist(groupID) || (groupID.compareToIgnoreCase(Global.DEFAULT_UUID.UNVERIFIED) == 0)) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("GUID", card.mID);
                initialValues.put("GroupID", groupID);
                initialValues.put("DisplayName", card.mDisplayName);
                initialValues.put("FirstName", card.mFirstName);
                initialValues.put("LastName", card.mLastName);
                initialValues.put("DisplayCompany", card.mDisplayCompany);
                initialValues.put("DisplayAddress", card.mDisplayAddress);
                initialValues.put("DisplayGPS", card.mDisplayGPS);
                initialValues.put("FirstNameSectionTitle", card.mFirstNameSectionTitle);
                initialValues.put("LastNameSectionTitle", card.mLastNameSectionTitle);
                initialValues.put("CompanySectionTitle", card.mCompanySectionTitle);
                initialValues.put("CreateTime", card.mCreatedTime);
                initialValues.put("ModifiedTime", card.mModifiedTime);
                initialValues.put("RecognizedTime", card.mRecognizedTime);
                initialValues.put("FrontRecogLang", card.mFrontRecognizedLang);
                initialValues.put("RearRecogLang", card.mRearRecognizedLang);
                initialValues.put("LastAction", card.mLastAction);
                initialValues.put("LastActionTime", card.mLastActionTime);
                initialValues.put("DisplayJobTitle", card.mDisplayJobTitle);
                initialValues.put("RawContactID", card.mRawContactID);
                initialValues.put("Reserved1", card.mReserved1);
                initialValues.put("Reserved2", card.mReserved2);
                initialValues.put("OldCardID", card.mOldCardID);
                initialValues.put("CreatorGUID", card.mCreatorGuid);
                initialValues.put("CreatorName", card.mCreatorName);
                initialValues.put("OwnerGUID", card.mOwnerGuid);
                initialValues.put("OwnerName", card.mOwnerName);
                initialValues.put("EditorGUID", card.mEditorGuid);
                initialValues.put("EditorName", card.mEditorName);

                // Any non-negative row ID counts as success here, while insertCompletedCard also
                // treats 0 as a failure.
                if (mSQL.insert("WCCard", null, initialValues) >= 0) {
                    isSuccess = true;
                }
            }
        }

        return isSuccess;
    }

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
		mSQL.execSQL(strCmd);

		Cursor cur = mSQL.rawQuery("SELECT GUID FROM WCCard WHERE GUID COLLATE NOCASE NOT IN (SELECT GUID FROM GoogleContactSync)", null); 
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
								CardModel lCardModel = cardModelList.get(i);
								CardModel rCardModel = cardModelList.get(i+1);
								
								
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
											lCardModel = cardModelList.get(j);
											rCardModel = cardModelList.get(j+1);	
											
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

    /**
     * Builds the duplicate groups in two passes: cards whose name field value occurs more than
     * once, then cards with no first or last name. Each inner list starts with the card the others
     * were matched against. The result is never null; it is empty when there is no database.
     */
    public static ArrayList<ArrayList<CardModel>> queryDuplicatedCardList(Context context) {
        Log.i("ZenveTia", "queryDuplicatedCardList");

        ArrayList<ArrayList<CardModel>> duplicatedCards = new ArrayList<>();

        if (mSQL == null) {
            return duplicatedCards;
        }

        // Find cards that have same person names //

        ArrayList<CardModel> cardsInDuplicatedName = new ArrayList<>();
        // These stay -1 when a cursor is null or empty, so the log lines can tell "no rows" apart
        // from "not reached".
        int cursor1Count = -1;
        int cardsInDuplicatedNameSize = -1;

        // Returns every FieldType=1 row whose FieldValue occurs at least twice, compared without
        // case. Ordering by LOWER(FieldValue) keeps equal names next to each other.
        String query = "SELECT CardID,Data2,Data4 FROM WCCardField WHERE FieldValue COLLATE NOCASE in " +
                "(SELECT FieldValue FROM WCCardField WHERE FieldType=1 GROUP BY FieldValue COLLATE NOCASE HAVING COUNT(FieldValue) > 1) AND FieldType=1 ORDER BY LOWER(FieldValue) ASC";

        Cursor cursor1 = mSQL.rawQuery(query, null);
        if (cursor1 != null) {
            cursor1Count = cursor1.getCount();
            if (cursor1Count > 0) {
                while (cursor1.moveToNext()) {
                    String guid = getStringByColumnName(cursor1, "CardID");
                    String displayName = CardModelManager.getCombinedFullName(context,
                            getStringByColumnName(cursor1, "Data2"),
                            "",
                            getStringByColumnName(cursor1, "Data4"));
                    // This runs once per matching field row, so a card with several matching rows
                    // is added more than once. duplicateCards later keeps one entry per ID and
                    // removes the other copies.
                    query = "SELECT DISTINCT * FROM WCCard WHERE GUID=?";
                    Cursor cursor = mSQL.rawQuery(query, new String[]{String.valueOf(guid)});
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            CardModel card = queryCardForCheckingDuplication(context, cursor, false);
                            // Cards whose first and last name are both null or empty are left out,
                            // even though one of their field rows matched.
                            if(card != null && ((card.mLastName != null && card.mLastName.length() != 0) ||
                                    (card.mFirstName != null && card.mFirstName.length() != 0))) {
                                card.mDisplayName = displayName;
                                cardsInDuplicatedName.add(card);
                            }
                        }
                        cursor.close();
                    }
                }

                cardsInDuplicatedNameSize = cardsInDuplicatedName.size();

                if (cardsInDuplicatedName.size() > 1) {
                    // Sort card by "DisplayName"
                    Collections.sort(cardsInDuplicatedName, new Comparator<CardModel>() {
                        public int compare(CardModel card1, CardModel card2) {
                            if (card1 == card2) return 0;
                            else if (card1 == null && card2 != null) {
                                if (card2.mDisplayName != null && card2.mDisplayName.length() != 0)
                                    return 1;
                                return 0;
                            } else if (card2 == null && card1 != null) {
                                if (card1.mDisplayName != null && card1.mDisplayName.length() != 0)
                                    return -1;
                                return 0;
                            } else if (card1 != null && (card1.mDisplayName == null || card1.mDisplayName.length() == 0)) {
                                card1.mDisplayName = "";
                                if (card2 != null && (card2.mDisplayName == null || card2.mDisplayName.length() == 0)) {
                                    card2.mDisplayName = "";
                                    return 0;
                                }
                                return 1;
                            } else if (card2 != null && (card2.mDisplayName == null || card2.mDisplayName.length() == 0)) {
                                card2.mDisplayName = "";
                                return -1;
                            }
                            return card1.mDisplayName.compareToIgnoreCase(card2.mDisplayName);
                        }
                    });
                    // Detect DisplayName has dup.
                    int idx = 0;
                    int startIdx = 0;
                    // Walks adjacent pairs to find runs of equal display names. A run is closed
                    // when the next name differs or when the pair is the last one. With names
                    // A,A,B,B: at idx 1, A differs from B, so 0..1 is sorted and startIdx becomes
                    // 2. At idx 2 the pair is the last one, so 2..3 is sorted.
                    while (idx < cardsInDuplicatedName.size() - 1) {
                        CardModel card1 = cardsInDuplicatedName.get(idx);
                        CardModel card2 = cardsInDuplicatedName.get(idx + 1);
                        if (card1.mDisplayName.compareToIgnoreCase(card2.mDisplayName) != 0 || idx == cardsInDuplicatedName.size() - 2) {
                            if ((idx - startIdx) > 0) {
                                // Sub-sort by mNormalizedFields.get(0).size(), larger in front
                                Collections.sort(cardsInDuplicatedName.subList(startIdx, idx + 1), new Comparator<CardModel>() {
                                    public int compare(CardModel card1, CardModel card2) {
                                        int size1 = card1.mNormalizedFields.get(0).size();
                                        int size2 = card2.mNormalizedFields.get(0).size();
                                        return (size2 - size1);
                                    }
                                });
                                // Sub-sub-sort where mNormalizedFields.get(0).size() is the same
                                int idx2 = startIdx + 1;
                                int idx3 = startIdx;
                                while (idx2 <= idx) {
                                    CardModel card3 = cardsInDuplicatedName.get(idx2 - 1);
                                    CardModel card4 = cardsInDuplicatedName.get(idx2);
                                    if (card3.mNormalizedFields.get(0).size() != card4.mNormalizedFields.get(0).size()) {
                                        // Sort cards by ID in each set
                                        if ((idx2 - idx3) > 1) {
                                            Collections.sort(cardsInDuplicatedName.subList(idx3, idx2), new Comparator<CardModel>() {
                                                public int compare(CardModel card1, CardModel card2) {
                                                    if (card1.mID.compareToIgnoreCase(card2.mID) > 0) return 1;
                                                    else return -1;
                                                }
                                            });
                                        }
                                        idx3 = idx2;
                                    } else if (idx2 == idx) {// last one, merge it.
                                        // Sort cards by ID in each set
                                        Collections.sort(cardsInDuplicatedName.subList(idx3, idx2 + 1), new Comparator<CardModel>() {
                                            public int compare(CardModel card1, CardModel card2) {
                                                if (card1.mID.compareToIgnoreCase(card2.mID) > 0) return 1;
                                                else return -1;
                                            }
                                        });
                                    }
                                    idx2++;
                                }
                                startIdx = idx + 1;
                            }
                        }
                        idx++;
                    }
                    // duplicateCards reads index 0 before it checks the size, so it needs at least
                    // two cards; the size check above guarantees that.
                    duplicateCards(cardsInDuplicatedName, duplicatedCards);
                }
            }
            cursor1.close();
        }

        // Find cards that have no person names //

        ArrayList<CardModel> cardsWithContactFields = new ArrayList<>();
        ArrayList<CardModel> cardsThatHaveNoName = new ArrayList<>();
        int cursor2Count = -1;
        int cardsWithContactFieldsSize = -1;
        int cardsThatHaveNoNameSize = -1;

        // Matches cards where both names are NULL or both are empty. Under SQL NULL rules, a card
        // with one NULL name and one empty name matches neither clause.
        query = "SELECT DISTINCT GUID,DisplayName,FirstName,LastName,DisplayCompany,CreateTime,ModifiedTime FROM WCCard " +
                "WHERE (FirstName IS NULL AND LastName IS NULL) OR (length(FirstName)==0 AND length(LastName)==0) ORDER BY CreateTime";

        Cursor cursor2 = mSQL.rawQuery(query, null);
        if (cursor2 != null) {
            cursor2Count = cursor2.getCount();
            if (cursor2Count > 0) {
                while (cursor2.moveToNext()) {
                    CardModel card = queryCardForCheckingDuplication(context, cursor2, true);
                    if (card != null) {
                        // Indexes 1, 2 and 3 of mNormalizedFields decide the split. Phone entries
                        // (index 3) only count if at least one has a non-empty mData[1]. A card
                        // with only blank phones goes to cardsThatHaveNoName.
                        if (card.mNormalizedFields.get(2).size() > 0 ||
                                card.mNormalizedFields.get(1).size() > 0 ||
                                card.mNormalizedFields.get(3).size() > 0) {
                            boolean hasValidPhone = false;
                            if (card.mNormalizedFields.get(3).size() > 0) {
                                for (CardFieldModel fieldModel : card.mNormalizedFields.get(3)) {
                                    String phone = fieldModel.mData[1];
                                    if (phone != null && phone.length() > 0) {
                                        hasValidPhone = true;
                                        break;
                                    }
                                }
                            }

                            if (card.mNormalizedFields.get(2).size() > 0 ||
                                    card.mNormalizedFields.get(1).size() > 0 ||
                                    hasValidPhone)
                                cardsWithContactFields.add(card);
                            else
                                cardsThatHaveNoName.add(card);
                        } else
                            cardsThatHaveNoName.add(card);
                    }
                }

                cardsWithContactFieldsSize = cardsWithContactFields.size();

                if (cardsWithContactFields.size() > 1) {
                    // Sort card by "ID"
                    Collections.sort(cardsWithContactFields, new Comparator<CardModel>() {
                        public int compare(CardModel card1, CardModel card2) {
                            if (card1.mID.compareToIgnoreCase(card2.mID) > 0) return 1;
                            else return -1;
                        }
                    });
                    duplicateCards(cardsWithContactFields, duplicatedCards);
                }

                cardsThatHaveNoNameSize = cardsThatHaveNoName.size();
                if (cardsThatHaveNoName.size() > 1) {
                    // Sort card by "ID"
                    Collections.sort(cardsThatHaveNoName, new Comparator<CardModel>() {
                        public int compare(CardModel card1, CardModel card2) {
                            if (card1.mID.compareToIgnoreCase(card2.mID) > 0) return 1;
                            else return -1;
                        }
                    });

                    duplicateOtherCards(cardsThatHaveNoName, duplicatedCards);
                }
            }
            cursor2.close();
        }

        // A count of -1 in these logs means that stage was never reached.
        Log.i("ZenveTia",
                String.format(Locale.US, "CursorCount: [DuplicatedName = %d] [NoName = %d]", cursor1Count, cursor2Count));
        Log.i("ZenveTia",
                String.format(Locale.US, "ListSize: [DuplicatedName = %d] [NoName = %d] [Other = %d]",
                        cardsInDuplicatedNameSize, cardsWithContactFieldsSize, cardsThatHaveNoNameSize));
        return duplicatedCards;
    }

    // Rule 1: Exactly the same person
    private static void duplicateNameCards(ArrayList<CardModel> cardList, ArrayList<ArrayList<CardModel>> duplicatedCards) {
        boolean cardListNotEmpty = true;
        while (cardListNotEmpty) {
            CardModel main = cardList.get(0);
            ArrayList<CardModel> dupCard = new ArrayList<>();
            boolean bDuplicated = false;
            for (int j = 1; j < cardList.size(); ++j) {
                CardModel comp = cardList.get(j);
                boolean bRule1 = false;
                String strMainNameFields = "";
                String strCompNameFields = "";
                if (main.mNormalizedFields.get(0).size() > 0) {
                    strMainNameFields = "|";
                    for(CardFieldModel cardFieldModel : main.mNormalizedFields.get(0)) {
                        for(int i=1; i<=3; i++) {
                            if (StringUtil.isValid(cardFieldModel.mData[i]) && i != 2)
                                strMainNameFields += String.valueOf(i) + StringUtil.filterNull(cardFieldModel.mData[i]).toUpperCase();
                        }
                        strMainNameFields += "|";
                    }

                    if(strMainNameFields.length() > 1) {
                        for (CardFieldModel cardFieldModel : comp.mNormalizedFields.get(0)) {
                            strCompNameFields = "|";
                            for(int i=1; i<=3; i++) {
                                if (StringUtil.isValid(cardFieldModel.mData[i]) && i !=2)
                                    strCompNameFields += String.valueOf(i) + StringUtil.filterNull(cardFieldModel.mData[i]).toUpperCase();
                            }
                            strCompNameFields += "|";
                            if (strCompNameFields.length() > 1 && strMainNameFields.contains(strCompNameFields)) {
                                bRule1 = true;
                            } else {
                                bRule1 = false;
                                break;
                            }
                        }
                    }
                }

                if (bRule1) {                                                       // Same Person
                    // Same card - the IDs are the same would not consider as duplicated ones.
                    if (!comp.mID.equalsIgnoreCase(main.mID)) {
                        boolean compBeExisted = false;
                        for (CardModel cardModel : dupCard) {
                            if (cardModel.mID.equalsIgnoreCase(comp.mID)) {
                                compBeExisted = true;
                                break;
                            }
                        }
                        if (!compBeExisted)
                            dupCard.add(comp);
                        bDuplicated = true;
                    }
                } else if (comp.mDisplayName.compareToIgnoreCase(main.mDisplayName) != 0)
                    break;
            }

            if (bDuplicated) {
                dupCard.add(0, main);
                duplicatedCards.add(dupCard);
                for (CardModel cardModel : dupCard) {
                    cardList.remove(cardModel);
                }
                for (CardModel cardModel : dupCard) {
                    ArrayList<CardModel> removingCardList = new ArrayList<>();
                    for (CardModel comp : cardList) {
                        if (cardModel.mID.compareToIgnoreCase(comp.mID) == 0)
                            removingCardList.add(comp);
                    }
                    cardList.removeAll(removingCardList);
                }
            } else
                cardList.remove(0);

            if (cardList.size() <= 1)
                cardListNotEmpty = false;
        }
    }

    // Rule1: the same person name fields (required for the other rules)
    // Rule2: neither card has fields 1 or 2, and the phone strings are the same
    // Rule3: a shared value in field 2
    // Rule4: a shared value in field 1
    // Rule5: a shared phone number
    private static void duplicateCards(ArrayList<CardModel> cardList, ArrayList<ArrayList<CardModel>> duplicatedCards) {
        boolean cardListNotEmpty = true;
        while (cardListNotEmpty) {
            CardModel main = cardList.get(0);
            ArrayList<CardModel> dupCard = new ArrayList<>();
            boolean bDuplicated = false;
            for (int j = 1; j < cardList.size(); ++j) {
                CardModel comp = cardList.get(j);
                boolean bRule1 = false;
                String strMainNameFields = "";
                String strCompNameFields = "";
                // Builds a key from each type-0 field: the index plus the upper-cased value for
                // mData[1] and mData[3] (index 2 is skipped), wrapped in bars. For example, "Lee"
                // and "Ann" give "|1LEE3ANN|". Rule 1 holds only if every key of comp appears
                // inside main's joined keys. If comp has no type-0 fields, rule 1 fails.
                if (main.mNormalizedFields.get(0).size() > 0) {
                    strMainNameFields = "|";
                    for(CardFieldModel cardFieldModel : main.mNormalizedFields.get(0)) {
                        for(int i=1; i<=3; i++) {
                            if (StringUtil.isValid(cardFieldModel.mData[i]) && i != 2)
                                strMainNameFields += String.valueOf(i) + StringUtil.filterNull(cardFieldModel.mData[i]).toUpperCase();
                        }
                        strMainNameFields += "|";
                    }

                    if(strMainNameFields.length() > 1) {
                        for (CardFieldModel cardFieldModel : comp.mNormalizedFields.get(0)) {
                            strCompNameFields = "|";
                            for(int i=1; i<=3; i++) {
                                if (StringUtil.isValid(cardFieldModel.mData[i]) && i!=2)
                                    strCompNameFields += String.valueOf(i) + StringUtil.filterNull(cardFieldModel.mData[i]).toUpperCase();
                            }
                            strCompNameFields += "|";
                            if (strCompNameFields.length() > 1 && strMainNameFields.contains(strCompNameFields)) {
                                bRule1 = true;
                            } else {
                                bRule1 = false;
                                break;
                            }
                        }
                    }
                } else if (comp.mNormalizedFields.get(0).size() == 0) {
                    bRule1 = true;
                }

                if (bRule1) {
                    boolean bRule2 = false;
                    // Cleared once a rule has decided the comparison
                    boolean bCheckOthers = true;
                    // Rule 2 is only considered when neither card has any type-1 or type-2 fields.
                    if (main.mNormalizedFields.get(2).size() == 0 && main.mNormalizedFields.get(1).size() == 0 &&
                            comp.mNormalizedFields.get(2).size() == 0 && comp.mNormalizedFields.get(1).size() == 0) {
                        String strMainPhone = "";
                        for (CardFieldModel cardFieldModel : main.mNormalizedFields.get(3)) {
                            strMainPhone = cardFieldModel.mData[1];
                            if (strMainPhone != null && strMainPhone.length() > 0)
                                strMainPhone += StringUtil.filterNull(strMainPhone).toUpperCase();
                        }
                        String strCompPhone = "";
                        for (CardFieldModel cardFieldModel : comp.mNormalizedFields.get(3)) {
                            strCompPhone = cardFieldModel.mData[1];
                            if (strCompPhone != null && strCompPhone.length() > 0)
                                strCompPhone += StringUtil.filterNull(strCompPhone).toUpperCase();
                        }
                        if (strMainPhone == strCompPhone || (strMainPhone != null && strMainPhone.length() == 0 &&
                                strCompPhone != null && strCompPhone.length() == 0)) {
                            bRule2 = true;
                            bCheckOthers = false;
                        }
                    }

                    String strMainTitle_Dept = "";
                    String strCompTitle_Dept = "";

                    boolean bRule3 = false;
                    // Main's type-2 values are joined as "|A|B|", and comp matches when one of its
                    // values appears whole between bars. The length > 2 checks skip "||", which
                    // comes from an empty value.
                    if (bCheckOthers && main.mNormalizedFields.get(2).size() > 0) {
                        strMainTitle_Dept = "|";
                        for (CardFieldModel cardFieldModel : main.mNormalizedFields.get(2)) {
                            strMainTitle_Dept += StringUtil.filterNull(cardFieldModel.mValue).toUpperCase() + "|";
                        }
                        if(strMainTitle_Dept.length() > 2) {
                            for (CardFieldModel cardFieldModel : comp.mNormalizedFields.get(2)) {
                                strCompTitle_Dept = "|" + StringUtil.filterNull(cardFieldModel.mValue).toUpperCase() + "|";
                                if (strCompTitle_Dept.length() > 2 && strMainTitle_Dept.contains(strCompTitle_Dept)) {
                                    bRule3 = true;
                                    bCheckOthers = false;
                                    break;
                                }
                            }
                            // If comp has type-2 fields but shares none with main, rules 4 and 5
                            // are not tried. If comp has no type-2 fields, they still run.
                            if (comp.mNormalizedFields.get(2).size() > 0 && !bRule3)
                                bCheckOthers = false;
                        }
                    }

                    boolean bRule4 = false;
                    boolean bRule5 = false;
                    if (bCheckOthers) {
                        if (main.mNormalizedFields.get(1).size() > 0 && !bRule3) {
                            strMainTitle_Dept = "|";
                            for (CardFieldModel cardFieldModel : main.mNormalizedFields.get(1)) {
                                strMainTitle_Dept += StringUtil.filterNull(cardFieldModel.mValue).toUpperCase() + "|";
                            }
                            if(strMainTitle_Dept.length() > 2) {
                                for (CardFieldModel cardFieldModel : comp.mNormalizedFields.get(1)) {
                                    strCompTitle_Dept = "|" + StringUtil.filterNull(cardFieldModel.mValue).toUpperCase() + "|";
                                    if (strCompTitle_Dept.length() > 2 && strMainTitle_Dept.contains(strCompTitle_Dept)) {
                                        bRule4 = true;
                                        break;
                                    }
                                }
                            }
                        }

                        // Rule 5 compares mData[1] of the phone entries rather than mValue.
                        if (main.mNormalizedFields.get(3).size() > 0 && !bRule4 && !bRule3) {
                            strMainTitle_Dept = "|";
                            for (CardFieldModel cardFieldModel : main.mNormalizedFields.get(3)) {
                                strMainTitle_Dept += StringUtil.filterNull(cardFieldModel.mData[1]).toUpperCase() + "|";
                            }
                            if(strMainTitle_Dept.length() > 2) {
                                for (CardFieldModel cardFieldModel : comp.mNormalizedFields.get(3)) {
                                    strCompTitle_Dept = "|" + StringUtil.filterNull(cardFieldModel.mData[1]).toUpperCase() + "|";
                                    if (strCompTitle_Dept.length() > 2 && strMainTitle_Dept.contains(strCompTitle_Dept)) {
                                        bRule5 = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Same card - the IDs are the same would not consider as duplicated ones.
                    if ((bRule3 || bRule5 || bRule4 || bRule2) && !comp.mID.equalsIgnoreCase(main.mID)) {
                        boolean compBeExisted = false;
                        for (CardModel cardModel : dupCard) {
                            if (cardModel.mID.equalsIgnoreCase(comp.mID)) {
                                compBeExisted = true;
                                break;
                            }
                        }
                        if (!compBeExisted)
                            dupCard.add(comp);
                        bDuplicated = true;
                    }
                } else if (comp.mDisplayName.compareToIgnoreCase(main.mDisplayName) != 0)
                    break;
            }

            if (bDuplicated) {
                dupCard.add(0, main);
                duplicatedCards.add(dupCard);
                for (CardModel cardModel : dupCard) {
                    cardList.remove(cardModel);
                }
                // Also removes other copies of a grouped card (same ID, different object), so they
                // cannot start a second group.
                for (CardModel cardModel : dupCard) {
                    ArrayList<CardModel> removingCardList = new ArrayList<>();
                    for (CardModel comp : cardList) {
                        if (cardModel.mID.compareToIgnoreCase(comp.mID) == 0)
                            removingCardList.add(comp);
                    }
                    cardList.removeAll(removingCardList);
                }
            } else
                cardList.remove(0);

            // At most one card is left, so no further group can form.
            if (cardList.size() <= 1)
                cardListNotEmpty = false;
        }
    }

		private static void duplicateOtherCards(ArrayList<CardModel> list,
				ArrayList<ArrayList<CardModel>> newList)
	{
		// The caller's list is consumed: on return it is empty, and each group of two or more
		// cards with equal keys is added to newList, first card leading. Lists of 0 or 1 cards are
		// left untouched.
		if(list.size() > 1)
		{
			for(CardModel model : list)
			{
				// Keys are rebuilt for every card, so any mFieldString set earlier is replaced.
				model.mFieldString = sortFieldString(model);				
			}
			
			// Empty or null keys sort after non-empty ones, and the comparator stores "" into a
			// null key as a side effect. Grouping below scans the whole remaining list, so it does
			// not depend on this order.
			Collections.sort(list , new Comparator<CardModel>() {

				@Override
				public int compare(CardModel lhs, CardModel rhs) {
					if(lhs == rhs)
					{
						return 0;
					}
					else if(lhs == null && rhs != null)
					{
						if(rhs.mFieldString == null || rhs.mFieldString.length() == 0)
						{
							return 0;
						}
						else
						{
							return 1;
						}
					}
					else if(rhs == null && lhs != null)
					{
						if(lhs.mFieldString == null || lhs.mFieldString.length() == 0)
						{
							return 0;
						}
						else
						{
							return -1;
						}
					}
					else
					{
						if(lhs != null && (lhs.mFieldString == null || lhs.mFieldString.length() == 0))
						{
							lhs.mFieldString = "";
							if(rhs != null && (rhs.mFieldString == null || rhs.mFieldString.length() == 0))
							{
								rhs.mFieldString = "";
								return 0;
							}
							else
							{
								return 1;
							}	
						}
						else if(rhs != null && (rhs.mFieldString == null || rhs.mFieldString.length() == 0))
						{
							rhs.mFieldString = "";
							return -1;
						}
						else
						{
							return lhs.mFieldString.compareToIgnoreCase(rhs.mFieldString);
						}						
					}
				}			
				
			}); 
			
			while(list.size() > 0)
			{
				boolean isDuplication = false;
				ArrayList<CardModel> tmp = new ArrayList<CardModel>();
				CardModel firstitem = list.get(0);
				if(firstitem != null && firstitem.mFieldString != null)
				{
					for(int i=1 ; i<list.size() ; i++)
					{
						CardModel nextItem = list.get(i);
						if(nextItem != null && nextItem.mFieldString != null)
						{
							// Matching ignores case, while the key parts were sorted
							// case-sensitively. Cards whose keys are empty all compare equal and
							// therefore land in one group.
							if(firstitem.mFieldString.equalsIgnoreCase(nextItem.mFieldString))
							{
								tmp.add(nextItem);
								isDuplication = true;
							}		
						}
					}
				}
				else
				{
					for(int i=1 ; i<list.size() ; i++)
					{
						CardModel nextItem = list.get(i);
						if(nextItem != null && nextItem.mFieldString == firstitem.mFieldString)
						{
							tmp.add(nextItem);
							isDuplication = true;
						}
					}
				}
				if(isDuplication)
				{
					tmp.add(0, firstitem);
					newList.add(tmp);
					for(CardModel model : tmp)
					{
						// remove uses equals and drops the first match, so the group leaves the
						// list before the next pass and no card is grouped twice.
						list.remove(model);
					}
				}
				else
				{
					list.remove(firstitem);
				}
			}		
		}
	}
	
	/**
	 * Builds a comparison key for the card by sorting and concatenating its valid normalized field values.
	 */
	private static String sortFieldString(CardModel currentCard)
	{
		// A null card yields "", which makes it equal to every other card without valid fields.
		String outputString = "";
		if(currentCard != null)
		{
			ArrayList<String> tmpList = new ArrayList<String>();
			// Expects at least fourteen field groups. Each valid value becomes "type|subtype"
			// followed by the value with no separator, e.g. type 3, subtype 2, value "555" gives
			// "3|2555".
			for(CardFieldModel model : currentCard.mNormalizedFields.get(0))
			{
				for(int i=0 ; i<=7 ; i++)
				{
					if(StringUtil.isValid(model.mData[i]))
					{
						tmpList.add(String.valueOf(model.mType) + 
								"|" + String.valueOf(i) + model.mData[i]);
					}
				}			
			}
			for(CardFieldModel model : currentCard.mNormalizedFields.get(1))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(model.mSubtype) + 
							model.mValue);	
				}
			}
			for(CardFieldModel model : currentCard.mNormalizedFields.get(2))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(model.mSubtype) + 
							model.mValue);	
				}
			}
			// Only data slots 1, 2, 4 and 6 count for this group, so values in its other slots
			// never affect duplicate detection.
			for(CardFieldModel model : currentCard.mNormalizedFields.get(3))
			{
				if(StringUtil.isValid(model.mData[1]))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(1) + model.mData[1]);
				}
				if(StringUtil.isValid(model.mData[2]))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(2) + model.mData[2]);
				}
				if(StringUtil.isValid(model.mData[4]))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(4) + model.mData[4]);
				}
				if(StringUtil.isValid(model.mData[6]))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(6) + model.mData[6]);
				}
			}
			for(CardFieldModel model : currentCard.mNormalizedFields.get(4))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(model.mSubtype) + 
							model.mValue);	
				}
			}		
			for(CardFieldModel model : currentCard.mNormalizedFields.get(5))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(model.mSubtype) + 
							model.mValue);	
				}
			}
			for(CardFieldModel model : currentCard.mNormalizedFields.get(6))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(model.mSubtype) + 
							model.mValue);	
				}
			}
			for(CardFieldModel model : currentCard.mNormalizedFields.get(7))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(model.mSubtype) + 
							model.mValue);	
				}
			}
			// Groups 8 and 10 to 13 leave the subtype out, so two fields there differing only by
			// subtype yield the same entry.
			for(CardFieldModel model : currentCard.mNormalizedFields.get(8))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + model.mValue);	
				}
			}
			for(CardFieldModel model : currentCard.mNormalizedFields.get(9))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + String.valueOf(model.mSubtype) + 
							model.mValue);	
				}
			}
			for(CardFieldModel model : currentCard.mNormalizedFields.get(10))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + model.mValue);	
				}
			}		
			for(CardFieldModel model : currentCard.mNormalizedFields.get(11))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + model.mValue);	
				}
			}		
			for(CardFieldModel model : currentCard.mNormalizedFields.get(12))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + model.mValue);	
				}
			}	
			for(CardFieldModel model : currentCard.mNormalizedFields.get(13))
			{
				if(StringUtil.isValid(model.mValue))
				{
					tmpList.add(String.valueOf(model.mType) + 
							"|" + model.mValue);	
				}
			}
			if(tmpList.size() > 0)
			{
				// Sorting makes the key independent of the order fields were stored in. Entries
				// are joined without a delimiter.
				Collections.sort(tmpList , new Comparator<String>() {

					@Override
					public int compare(String lhs, String rhs) {
						return lhs.compareTo(rhs);
					}				
					
				});
				for(String item : tmpList)
				{
					outputString = outputString + item;
				}
			}							
		}
		return outputString;		
	}
		
	/**
	 * Gets a CardModel instance from a row of the WCCard table together with its fields in WCCardField.
	 * If isContainNonMutualField is checked, the card model will contain all of related fields.
	 * 
	 * @param cardCursor
	 *        					 The card dataset from WCCard table. The cursor has to point to the valid row position.
	 * @param isContainNonMutualField
	 *      				 	 Check to contain all of related fields. Else, only fields of type 1 and 7 and the
	 *                                       combined company, department and job title fields will be added.
	 * @return CardModel 	 Return a CardModel object when arguments are valid, else an object with default value.
	 */
		public static CardModel queryCardForCheckingDuplication(Context context, Cursor cardCursor, boolean isContainNonMutualField){
		// When mSQL or the cursor is null, this default model is returned with only its initial
		// values and no normalized fields.
		CardModel card = new CardModel();
		boolean isQueried = false;
		if (mSQL != null){
			if(cardCursor != null){
				// The cursor is read at its current row and never moved, so the caller positions
				// it first.
				card.mID = cardCursor.getString(cardCursor.getColumnIndex("GUID"));
				card.mDisplayName = cardCursor.getString(cardCursor.getColumnIndex("DisplayName"));
				card.mFirstName = cardCursor.getString(cardCursor.getColumnIndex("FirstName"));
				card.mLastName = cardCursor.getString(cardCursor.getColumnIndex("LastName"));
				card.mDisplayCompany = cardCursor.getString(cardCursor.getColumnIndex("DisplayCompany"));
				card.mCreatedTime = cardCursor.getString(cardCursor.getColumnIndex("CreateTime"));
				card.mModifiedTime = cardCursor.getString(cardCursor.getColumnIndex("ModifiedTime"));
				// An empty display name is replaced by the combined first and last name, with an
				// empty middle part.
				if(card.mDisplayName == null || card.mDisplayName.length() == 0) {
					card.mDisplayName = CardModelManager.getCombinedFullName(context, card.mFirstName, "", card.mLastName);
				}
				isQueried = true;
			}
			if(isQueried){
				ArrayList<CardFieldModel> nonMacthFields = new ArrayList<CardFieldModel>();
				ArrayList<CardFieldModel> matchedFields = new ArrayList<CardFieldModel>();
				ArrayList<CardFieldModel> companyFields = new ArrayList<CardFieldModel>();
				ArrayList<CardFieldModel> deptFields = new ArrayList<CardFieldModel>();
				ArrayList<CardFieldModel> jobTitleFields = new ArrayList<CardFieldModel>();
				Cursor cardFieldCursor = mSQL.rawQuery("SELECT * FROM WCCardField WHERE CardID=?",
						new String[] { String.valueOf(card.mID) });
				// Without a field cursor the normalized fields are built from an empty list.
				if(cardFieldCursor != null){
					while(cardFieldCursor.moveToNext()){
						CardFieldModel field = queryField(cardFieldCursor);
						// Types 1 and 7 are always kept and types 2, 4 and 5 are merged into
						// combined records; other types are kept only when isContainNonMutualField
						// is set.
						switch (field.mType) {
						case 1:
							nonMacthFields.add(field);
							break;
						case 2:
							companyFields.add(field);
							break;
						case 4:
							deptFields.add(field);
							break;
						case 5:
							jobTitleFields.add(field);
							break;
						case 7:
							nonMacthFields.add(field);
							break;
						default:
							if(isContainNonMutualField) {
								nonMacthFields.add(field);
							}
							break;
						}
					}
					cardFieldCursor.close();
					// Combine company, department and job title fields that share the same key in mData[10].
					boolean canMatch = true;
					for(CardFieldModel companyField : companyFields)
					{
						if(StringUtil.isValid(companyField.mData[10])) {
							
							boolean isFind = false;
							for(CardFieldModel queryField : matchedFields)
							{
								// Keys are compared case-sensitively. A second company field with
								// the same key overwrites the first one's company slots instead of
								// adding a record.
								if(companyField.mData[10].
										equals(queryField.mData[10]))
								{
									queryField.mSource = companyField.mSource;
									queryField.mIsMain = companyField.mIsMain;
									queryField.mData[0] = String.valueOf(companyField.mID);
									queryField.mData[1] = companyField.mValue;
									queryField.mData[2] = companyField.mData[0];
									queryField.mSyncData[0] = companyField.mSyncData[0];
									isFind = true;
									break;
								}					
							}
							if(!isFind)
							{
								CardFieldModel removeValuesModel = new CardFieldModel();
								removeValuesModel.mCardID = card.mID;
								removeValuesModel.mSource = companyField.mSource;
								removeValuesModel.mType = 100;
								removeValuesModel.mIsMain = companyField.mIsMain;
								removeValuesModel.mData[0] = String.valueOf(companyField.mID);
								removeValuesModel.mData[1] = companyField.mValue;
								removeValuesModel.mData[2] = companyField.mData[0];
								removeValuesModel.mData[10] = companyField.mData[10];
								removeValuesModel.mValueType = 4;
								removeValuesModel.mSyncData[0] = companyField.mSyncData[0];
								matchedFields.add(removeValuesModel);
							}
						}
						else
						{
							// One company field without a key stops the keyed pass, and the
							// department and job title passes are skipped too.
							canMatch = false;
							break;
						}
					}
					if(canMatch)
					{
						for(CardFieldModel deptField : deptFields)
						{
							if(StringUtil.isValid(deptField.mData[10])) {
								
								boolean isFind = false;
								for(CardFieldModel queryField : matchedFields)
								{
									if(deptField.mData[10].
											equals(queryField.mData[10]))
									{
										queryField.mData[3] = String.valueOf(deptField.mID);
										queryField.mData[4] = deptField.mValue;
										queryField.mDepartmentSyncData[0] = deptField.mSyncData[0];
										isFind = true;
										break;
									}					
								}
								if(!isFind)
								{
									CardFieldModel removeValuesModel = new CardFieldModel();
									removeValuesModel.mCardID = card.mID;
									removeValuesModel.mSource = deptField.mSource;
									removeValuesModel.mType = 100;
									removeValuesModel.mData[3] = String.valueOf(deptField.mID);
									removeValuesModel.mData[4] = deptField.mValue;
									removeValuesModel.mData[10] = deptField.mData[10];
									removeValuesModel.mValueType = 4;
									removeValuesModel.mDepartmentSyncData[0] = deptField.mSyncData[0];
									matchedFields.add(removeValuesModel);
								}
							}
							else
							{
								canMatch = false;
								break;
							}
						}					
					}

					if(canMatch)
					{
						for(CardFieldModel jobTitleField : jobTitleFields)
						{
							if(StringUtil.isValid(jobTitleField.mData[10])) {
								
								boolean isFind = false;
								for(CardFieldModel queryField : matchedFields)
								{
									if(jobTitleField.mData[10].
											equals(queryField.mData[10]))
									{
										queryField.mData[5] = String.valueOf(jobTitleField.mID);
										queryField.mData[6] = jobTitleField.mValue;
										queryField.mJobTitleSyncData[0] = jobTitleField.mSyncData[0];
										isFind = true;
										break;
									}					
								}
								if(!isFind)
								{
									CardFieldModel removeValuesModel = new CardFieldModel();
									removeValuesModel.mCardID = card.mID;
									removeValuesModel.mSource = jobTitleField.mSource;
									removeValuesModel.mType = 100;
									removeValuesModel.mData[5] = String.valueOf(jobTitleField.mID);
									removeValuesModel.mData[6] = jobTitleField.mValue;
									removeValuesModel.mData[10] = jobTitleField.mData[10];
									removeValuesModel.mValueType = 4;
									removeValuesModel.mJobTitleSyncData[0] = jobTitleField.mSyncData[0];
									matchedFields.add(removeValuesModel);
								}
							}
							else
							{
								canMatch = false;
								break;
							}
						}						
					}

					// Without usable keys, pair the company, department and job title fields by position.
					if(!canMatch)
					{
						// Any field without a key in mData[10] discards the partial keyed result,
						// and records are rebuilt by position: the i-th company, department and
						// job title fields share the i-th record. Two companies and one department
						// give two records, with the department on the first.
						matchedFields.clear();
						int count = 0;
						for(CardFieldModel Model : companyFields)
						{
							if(count < matchedFields.size())
							{
								CardFieldModel tmp = matchedFields.get(count);
								tmp.mSource = Model.mSource;
								tmp.mIsMain = Model.mIsMain;
								tmp.mData[0] = String.valueOf(Model.mID);
								tmp.mData[1] = Model.mValue;
								tmp.mData[2] = Model.mData[0];
								tmp.mSyncData[0] = Model.mSyncData[0];
							}
							else
							{
								CardFieldModel tmp = new CardFieldModel();
								tmp.mCardID = card.mID;
								// A record created from a company field here gets source 0, while
								// department and job title records keep their field's source.
								tmp.mSource = 0;
								tmp.mType = 100;
								tmp.mIsMain = Model.mIsMain;
								tmp.mData[0] = String.valueOf(Model.mID);
								tmp.mData[1] = Model.mValue;
								tmp.mData[2] = Model.mData[0];
								// The synthesized key is the card ID followed by the position, so
								// card "abc" gets "abc0", "abc1" and so on.
								tmp.mData[10] = card.mID + String.valueOf(count);
								tmp.mValueType = 4;
								tmp.mSyncData[0] = Model.mSyncData[0];
								matchedFields.add(tmp);
							}
							++count;
						}
						count = 0;
						for(CardFieldModel deptModel : deptFields)
						{
							if(count < matchedFields.size())
							{
								CardFieldModel tmp = matchedFields.get(count);
								tmp.mData[3] = String.valueOf(deptModel.mID);
								tmp.mData[4] = deptModel.mValue;
								tmp.mDepartmentSyncData[0] = deptModel.mSyncData[0];
							}
							else
							{
								CardFieldModel tmp = new CardFieldModel();
								tmp.mCardID = card.mID;
								tmp.mSource = deptModel.mSource;
								tmp.mType = 100;
								tmp.mData[3] = String.valueOf(deptModel.mID);
								tmp.mData[4] = deptModel.mValue;
								tmp.mData[10] = card.mID + String.valueOf(count);
								tmp.mValueType = 4;
								tmp.mDepartmentSyncData[0] = deptModel.mSyncData[0];
								matchedFields.add(tmp);
							}
							++count;
						}
						count = 0;
						for(CardFieldModel jobTitleModel : jobTitleFields)
						{
							if(count < matchedFields.size())
							{
								CardFieldModel tmp = matchedFields.get(count);
								tmp.mData[5] = String.valueOf(jobTitleModel.mID);
								tmp.mData[6] = jobTitleModel.mValue;
								tmp.mJobTitleSyncData[0] = jobTitleModel.mSyncData[0];
							}
							else
							{
								CardFieldModel tmp = new CardFieldModel();
								tmp.mCardID = card.mID;
								tmp.mSource = jobTitleModel.mSource;
								tmp.mType = 100;
								tmp.mData[5] = String.valueOf(jobTitleModel.mID);
								tmp.mData[6] = jobTitleModel.mValue;
								tmp.mData[10] = card.mID + String.valueOf(count);
								tmp.mValueType = 4;
								tmp.mJobTitleSyncData[0] = jobTitleModel.mSyncData[0];
								matchedFields.add(tmp);
							}
							++count;
						}
					}
					// Combined records follow the plain fields in the list passed to
					// createNormalizedFields.
					nonMacthFields.addAll(matchedFields);

				}


				card.mNormalizedFields = CardModelManager.createNormalizedFields(nonMacthFields);
			}
		}
		return card;
	}		
	
	public static CopyOnWriteArrayList<CardModel> querySearchedCardList(Context context, String keyword)
	  {
		CopyOnWriteArrayList<CardModel> cardList = new CopyOnWriteArrayList<CardModel>();
	    ArrayList<String> cardIds = new ArrayList<String>();
	    // A null or empty keyword, or no database, returns an empty list.
	    if ((mSQL != null) && (keyword != null) && (keyword.length() > 0)) {
	      // The same "%keyword%" pattern is bound once for FieldValue and each of Data1 to Data9,
	      // ten placeholders in all. Fields of type 101 are never searched. DISTINCT returns each
	      // card once, in no stated order.
	      Cursor cursor = mSQL.rawQuery("SELECT DISTINCT CardID FROM WCCardField WHERE FieldType!=101 AND (FieldValue LIKE ? OR Data1 LIKE ?" + " OR Data2 LIKE ?" + " OR Data3 LIKE ?" + " OR Data4 LIKE ?" + " OR Data5 LIKE ?" + " OR Data6 LIKE ?" + " OR Data7 LIKE ?" + " OR Data8 LIKE ?" + " OR Data9 LIKE ?)", new String[] {
	          "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%" });
	      if (cursor != null) {
	        while (cursor.moveToNext()) {
	          cardIds.add(cursor.getString(cursor.getColumnIndex("CardID")));
	        }
	        cursor.close();
	      }
	      Iterator<String> iterator = cardIds.iterator();
	      while (iterator.hasNext())
	      {
	        String cardId = iterator.next();
	        // IDs for which querySimpleCard returns null are left out of the result.
	        CardModel card = querySimpleCard(context, cardId);
	        if (card != null) {
	          cardList.add(card);
	        }
	      }
	    }
	    return cardList;
	  }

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

    // ===============================================================================================================
    // ### BeSharedAccount ###########################################################################################
    // ===============================================================================================================

    public static void insertOrUpdateBeSharedAccountList(String cardGuid, ArrayList<AccountInfoLess> sharedAccountList)
    {
        Log.d("CardDb", "insertOrUpdateBeSharedAccountList [" + cardGuid + "][" + (sharedAccountList != null ? sharedAccountList.size() : 0) + "]");

        if (mSQL != null && sharedAccountList != null)
        {
            Log.d("CardDb", "insertOrUpdateBeSharedAccountList QUERY START");
            // Quotes are doubled so the value stays one SQL literal, e.g. O'Neil becomes O''Neil.
            // String.valueOf turns a null guid into the text "null", which then matches a row only
            // if one has that literal id.
            String SQL_SELECT = "SELECT * FROM BeSharedAccount WHERE CardID='" + String.valueOf(cardGuid).replace("'", "''") + "'";
            Cursor cursor = mSQL.rawQuery(SQL_SELECT, null);
            Log.d("CardDb", "insertOrUpdateBeSharedAccountList QUERY END");

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // Only the first matching row is read, and the cursor is closed before the
                    // update so it is not held open across the write.
                    String accountIdString = StringUtil.filterNull(getStringByColumnName(cursor, "AccountIdString"));
                    cursor.close();

                    // Merges rather than replaces. Ids already stored are kept, and each new valid
                    // guid not already in the string is appended, comma-separated. Example: stored
                    // "a1" with list [a1, b2] becomes "a1,b2". The presence test is a substring
                    // match on the whole string.
                    for (AccountInfoLess accountInfoLess : sharedAccountList)
                    {
                        if (!StringUtil.isValid(accountInfoLess.guid))
                            continue;

                        if (!accountIdString.contains(accountInfoLess.guid))
                        {
                            // A comma goes in only when something is already stored, so the result
                            // never starts with a comma.
                            if (StringUtil.isValid(accountIdString))
                                accountIdString += ",";
                            accountIdString += accountInfoLess.guid;
                        }
                    }

                    Log.d("CardDb", "insertOrUpdateBeSharedAccountList UPDATE START");
                    ContentValues ContentValues = new ContentValues();
                    ContentValues.clear();
                    ContentValues.put("CardID", cardGuid);
                    ContentValues.put("AccountIdString", accountIdString);
                    mSQL.update("BeSharedAccount", ContentValues, "CardID='" + String.valueOf(cardGuid).replace("'", "''") + "'", null);
                    Log.d("CardDb", "insertOrUpdateBeSharedAccountList UPDATE END");
                }
                else
                {
                    cursor.close();

                    String accountIdString = "";

                    for (AccountInfoLess accountInfoLess : sharedAccountList)
                    {
                        if (!StringUtil.isValid(accountInfoLess.guid))
                            continue;

                        if (StringUtil.isValid(accountIdString))
                            accountIdString += ",";
                        accountIdString += accountInfoLess.guid;
                    }

                    // If no entry carried a valid guid, no row is inserted, so a card never gets a
                    // row with an empty id list.
                    if (!StringUtil.isValid(accountIdString))
                        return;

                    Log.d("CardDb", "insertOrUpdateBeSharedAccountList INSERT START");
                    ContentValues ContentValues = new ContentValues();
                    ContentValues.clear();
                    ContentValues.put("CardID", cardGuid);
                    ContentValues.put("AccountIdString", accountIdString);
                    mSQL.insert("BeSharedAccount", null, ContentValues);
                    Log.d("CardDb", "insertOrUpdateBeSharedAccountList INSERT END");
                }
            }
        }
    }

    /**
     * With beTestcase true every account is returned. Otherwise only accounts whose
     * SubscriptionStatus is TEMPLATE_INVALIDATE, compared ignoring case, are dropped. A null
     * status is kept.
     */
    public static ArrayList<AccountInfoLess> queryAllOtherAccount(boolean beTestcase)
    {
        ArrayList<AccountInfoLess> accounts = new ArrayList<AccountInfoLess>();

        if (mSQL != null)
        {
            String SQL_SELECT = "SELECT * FROM Account";
            Cursor cursor = mSQL.rawQuery(SQL_SELECT, null);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    AccountInfoLess e = new AccountInfoLess();
                    e.guid = getStringByColumnName(cursor, "AccountID");
                    e.name = getStringByColumnName(cursor, "AccountName");
                    e.email = getStringByColumnName(cursor, "AccountEmail");
                    e.status = getStringByColumnName(cursor, "AccountStatus");
                    e.accountSubscriptionStatus = getStringByColumnName(cursor, "SubscriptionStatus");

                    // accounts with an invalidated template are left out unless all accounts are asked for
                    if (beTestcase || e.accountSubscriptionStatus == null || e.accountSubscriptionStatus.compareToIgnoreCase("TEMPLATE_INVALIDATE") != 0)
                        accounts.add(e);
                }

                cursor.close();
            }
        }

        return accounts;
    }

    /**
     * Never returns null. When mSQL is null or no row matches, the result is an AccountInfoLess
     * with all fields unset, so callers must check guid rather than null.
     */
    public static AccountInfoLess queryAccount(String accountGuid)
    {
        AccountInfoLess e = new AccountInfoLess();

        if (mSQL != null)
        {
            String SQL_SELECT = "SELECT * FROM Account WHERE AccountID='" + String.valueOf(accountGuid).replace("'", "''") + "'";
            Cursor cursor = mSQL.rawQuery(SQL_SELECT, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    e.guid = getStringByColumnName(cursor, "AccountID");
                    e.name = getStringByColumnName(cursor, "AccountName");
                    e.email = getStringByColumnName(cursor, "AccountEmail");
                    e.status = getStringByColumnName(cursor, "AccountStatus");
                    e.accountSubscriptionStatus = getStringByColumnName(cursor, "SubscriptionStatus");
                }

                cursor.close();
            }
        }

        return e;
    }

    public static ArrayList<AccountInfoLess> queryAccountByRole(String role)
    {
        ArrayList<AccountInfoLess> ses = new ArrayList<AccountInfoLess>();

        if (mSQL != null)
        {
            String SQL_SELECT = "SELECT * FROM Account WHERE AccountRole='" + String.valueOf(role).replace("'", "''") + "'";
            Cursor cursor = mSQL.rawQuery(SQL_SELECT, null);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    AccountInfoLess e = new AccountInfoLess();
                    e.guid = getStringByColumnName(cursor, "AccountID");
                    e.name = getStringByColumnName(cursor, "AccountName");
                    e.email = getStringByColumnName(cursor, "AccountEmail");
                    e.status = getStringByColumnName(cursor, "AccountStatus");
                    e.accountSubscriptionStatus = getStringByColumnName(cursor, "SubscriptionStatus");
                    ses.add(e);
                }

                cursor.close();
            }
        }

        return ses;
    }

    /**
     * Upsert: tries an update keyed by AccountID and inserts only when no row changed. Role is
     * written only when non-empty, so an update with a null or empty role keeps the stored
     * AccountRole.
     */
    public static void insertOrUpdateAccount(AccountInfo self, String role)
    {
        if (mSQL != null)
        {
            ContentValues ContentValues = new ContentValues();
            ContentValues.put("AccountID", self.guid);
            ContentValues.put("AccountName", self.name);
            ContentValues.put("AccountEmail", self.email);
            ContentValues.put("AccountStatus", self.status);
            ContentValues.put("SubscriptionStatus", self.accountSubscriptionStatus);

            if (role != null && role.length() > 0)
                ContentValues.put("AccountRole", role);

            // update returns the number of rows changed; 0 means no account with this guid exists
            // yet.
            if (mSQL.update("Account", ContentValues, "AccountID='" + String.valueOf(self.guid).replace("'", "''") + "'", null) <= 0)
                mSQL.insert("Account", null, ContentValues);
        }
    }

    /**
     * Changes only AccountName. An accountGuid with no stored row changes nothing and inserts
     * nothing.
     */
    public static void updateAccount(AccountsShareContactToMe self)
    {
        if (mSQL != null)
        {
            ContentValues ContentValues = new ContentValues();
            ContentValues.put("AccountName", self.accountName);
            mSQL.update("Account", ContentValues, "AccountID='" + String.valueOf(self.accountGuid).replace("'", "''") + "'", null);
        }
    }

    /**
     * Same as the other overload but keyed by guid. A missing row is not created.
     */
    public static void updateAccount(AccountInfoLess self)
    {
        if (mSQL != null)
        {
            ContentValues ContentValues = new ContentValues();
            ContentValues.put("AccountName", self.name);
            mSQL.update("Account", ContentValues, "AccountID='" + String.valueOf(self.guid).replace("'", "''") + "'", null);
        }
    }

    /**
     * Inserts without checking for an existing AccountID. insertOrUpdateAccountExt writes the same
     * columns as an upsert.
     */
    public static void insertAccount(AccountInfoExt accountInfoExt)
    {
        if (mSQL != null)
        {
            ContentValues ContentValues = new ContentValues();
            ContentValues.put("AccountID", accountInfoExt.guid);
            ContentValues.put("AccountName", accountInfoExt.name);
            ContentValues.put("AccountEmail", accountInfoExt.email);
            ContentValues.put("AccountStatus", accountInfoExt.status);
            ContentValues.put("AccountRole", accountInfoExt.role);
            ContentValues.put("SubscriptionStatus", accountInfoExt.accountSubscriptionStatus);
            mSQL.insert("Account", null, ContentValues);
        }
    }

    /**
     * Same contract as queryAccount, and it also fills role. An unknown guid gives an empty
     * object, not null.
     */
    public static AccountInfoExt queryAccountExt(String accountGuid)
    {
        AccountInfoExt e = new AccountInfoExt();

        if (mSQL != null)
        {
            String SQL_SELECT = "SELECT * FROM Account WHERE AccountID='" + String.valueOf(accountGuid).replace("'", "''") + "'";
            Cursor cursor = mSQL.rawQuery(SQL_SELECT, null);

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    e.guid = getStringByColumnName(cursor, "AccountID");
                    e.name = getStringByColumnName(cursor, "AccountName");
                    e.email = getStringByColumnName(cursor, "AccountEmail");
                    e.status = getStringByColumnName(cursor, "AccountStatus");
                    e.role = getStringByColumnName(cursor, "AccountRole");
                    e.accountSubscriptionStatus = getStringByColumnName(cursor, "SubscriptionStatus");
                }

                cursor.close();
            }
        }

        return e;
    }

    /**
     * Unlike insertOrUpdateAccount, role is always put, so a null role writes NULL into
     * AccountRole on update.
     */
    public static void insertOrUpdateAccountExt(AccountInfoExt accountInfoExt)
    {
        if (mSQL != null)
        {
            ContentValues ContentValues = new ContentValues();
            ContentValues.put("AccountID", accountInfoExt.guid);
            ContentValues.put("AccountName", accountInfoExt.name);
            ContentValues.put("AccountEmail", accountInfoExt.email);
            ContentValues.put("AccountStatus", accountInfoExt.status);
            ContentValues.put("AccountRole", accountInfoExt.role);
            ContentValues.put("SubscriptionStatus", accountInfoExt.accountSubscriptionStatus);
            if (mSQL.update("Account", ContentValues, "AccountID='" + String.valueOf(accountInfoExt.guid).replace("'", "''") + "'", null) <= 0)
                mSQL.insert("Account", null, ContentValues);
        }
    }

    /**
     * A null where clause deletes every Account row.
     */
    public static void deleteAllAccount()
    {
        if (mSQL != null)
            mSQL.delete("Account", null, null);
    }

    // ===============================================================================================================
    // ### Others ####################################################################################################
    // ===============================================================================================================

    public static boolean isUnVerifiedCard(String uuid)
    {
        long count = 0;
        if (mSQL != null)
        {
            // The unverified group id is concatenated without escaping. Only the card uuid is
            // escaped.
            String SQL_SELECT = "SELECT COUNT(GUID) FROM WCCard WHERE GUID='" + String.valueOf(uuid).replace("'", "''") + "' AND GroupID='" + Global.DEFAULT_UUID.UNVERIFIED + "'";

            // longForQuery returns the first column of the first row, here the match count. It
            // stays 0, so false, when mSQL is null.
            count = DatabaseUtils.longForQuery(mSQL, SQL_SELECT, null);
        }
        return count > 0;
    }

    /**
     * Runs a REPLACE update over WCCard, WCCardField and Favorites in that order. Returns false
     * when mSQL is null.
     */
    public static boolean replaceUUID(String source, String target)
    {
        if (mSQL != null)
        {
            String SQLtxt_WCCard;
            String SQLtxt_Favorites;
            String SQLtxt_Field;
            Object[] args = new Object[]{String.valueOf(source), String.valueOf(target)};

            SQLtxt_WCCard = "UPDATE WCCard SET GUID=REPLACE(GUID,?,?)";
            mSQL.execSQL(SQLtxt_WCCard, args);

            SQLtxt_Field = "UPDATE WCCardField SET CardID=REPLACE(CardID,?,?)";
            mSQL.execSQL(SQLtxt_Field, args);

            SQLtxt_Favorites = "UPDATE Favorites SET CardID=REPLACE(CardID,?,?)";
            mSQL.execSQL(SQLtxt_Favorites, args);

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Builds "<sortkey> IS NOT NULL AND (<sortkey>='a' OR <sortkey>='b')". sortkey is used as a
     * column name exactly as given, while the account values are quote-escaped. DISTINCT lists a
     * card once even when it matches several accounts.
     */
    public static ArrayList<String> queryCardByAccount(String sortkey, ArrayList<String> accounts)
    {
        ArrayList<String> cardList = new ArrayList<String>();
        String SQL_SELECT = "SELECT DISTINCT GUID FROM WCCard WHERE " + sortkey + " IS NOT NULL" + " AND (";
        String wheres = "";
        for (String e : accounts)
        {
            if (wheres.length() > 0)
                wheres += " OR ";
            wheres += sortkey + "='" + String.valueOf(e).replace("'", "''") + "'";
        }
        SQL_SELECT += wheres;
        SQL_SELECT += ")";

        Cursor cursor = mSQL.rawQuery(SQL_SELECT, null);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String uuid = getStringByColumnName(cursor, "GUID");

                cardList.add(uuid);
            }

            cursor.close();
        }

        return cardList;
    }
}
