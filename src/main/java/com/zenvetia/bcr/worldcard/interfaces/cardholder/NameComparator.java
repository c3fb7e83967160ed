/*
 * Sorts by mDisplayName alone and ignores mLetter; a null card counts as an empty name, and two
 * empty names compare equal.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

/**
 * Orders cards case-insensitively by display name, with null cards and empty names last. Used on
 * each run of cards that share an index letter.
 */
public class NameComparator implements Comparator<CardModel> {

    @Override
    public int compare(CardModel b1, CardModel b2) {
        if (b1 == b2)
            return 0;
        boolean empty1 = b1 == null || b1.mDisplayName == null || b1.mDisplayName.length() == 0;
        boolean empty2 = b2 == null || b2.mDisplayName == null || b2.mDisplayName.length() == 0;
        // An empty name on either side decides the result: empty goes after non-empty, so ""
        // against "Ann" gives 1.
        if (empty1 || empty2)
            return empty1 == empty2 ? 0 : (empty1 ? 1 : -1);
        return b1.mDisplayName.compareToIgnoreCase(b2.mDisplayName);
    }
}
