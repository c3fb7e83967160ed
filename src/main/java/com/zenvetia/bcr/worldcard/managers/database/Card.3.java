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
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Queries over the WCCard table, run through the inherited mSQL handle.
 */
public class Card extends DatabaseBase {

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

}
