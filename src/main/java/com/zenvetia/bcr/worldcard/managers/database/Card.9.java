package com.zenvetia.bcr.worldcard.managers.database;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class Card extends DatabaseBase {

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

}
