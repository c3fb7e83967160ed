/*
 * Orders cards by index letter using case-sensitive String.compareTo, and places null cards, and
 * letters that are null or "#", after all others.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

public class EnglishComparator implements Comparator<CardModel> {

    @Override
    public int compare(CardModel b1, CardModel b2) {
        if (b1 == b2) {
            return 0;
        }
        // b1 is non-null here because two nulls already returned at the identity check; a null b2
        // sorts after any b1 that has a letter.
        if (b2 == null) {
            return b1.mLetter == null || b1.mLetter.equals("#") ? 0 : -1;
        }
        if (b2.mLetter == null || b2.mLetter.equals("#")) {
            return b1 == null || b1.mLetter == null || b1.mLetter.equals("#") ? 0 : -1;
        }
        if (b1 == null) {
            return 1;
        }
        if (b1.mLetter == null || b1.mLetter.equals("#")) {
            return 1;
        }

        if (b1.mLetter.equals(b2.mLetter)) {
            return 0;
        }
        return b1.mLetter.compareTo(b2.mLetter);
    }
}
