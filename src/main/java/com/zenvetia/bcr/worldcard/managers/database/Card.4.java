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

public class Card extends DatabaseBase {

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

}
