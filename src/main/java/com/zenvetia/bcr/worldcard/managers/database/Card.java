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
}
