/*
 * Converts each card's letter through strokes before ranking it in INDEX_BAR_TABLE_STROKE, whose
 * entries are the strings "1" to "48".
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.defs.UIDefs;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

/**
 * Index order by stroke count: cards whose letter is a stroke count (a char 1 to 48) by that
 * count, then A-Z, then "#".
 */
public class StrokeComparator implements Comparator<CardModel> {

    @Override
    public int compare(CardModel b1, CardModel b2) {
        return IndexLetterOrder.compare(b1, b2, UIDefs.INDEX_BAR_TABLE_STROKE, strokes(b1), strokes(b2));
    }

    /**
     * A stroke count letter as the number CardHolderAdapter shows for it.
     */
    private static String strokes(CardModel card) {
        if (card == null || card.mLetter == null || card.mLetter.length() == 0)
            return null;
        char first = card.mLetter.charAt(0);
        // A first char at or below '0' (code 48) is read as its code, so char 12 becomes "12" at
        // table index 11. '#' (code 35) is excluded so that it stays "#" instead of ranking as 35
        // strokes.
        return (first != '#' && first <= '0') ? String.valueOf((int) first) : card.mLetter;
    }
}
