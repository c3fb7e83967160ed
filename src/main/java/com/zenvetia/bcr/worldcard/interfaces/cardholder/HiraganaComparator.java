/*
 * Compares cards through IndexLetterOrder with a table built once: all of JAPAN_HIRAGANA in its
 * order, followed by the 27 English entries. Each card's letter first passes through kana, so a
 * katakana letter ranks exactly where its hiragana does.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.defs.UIDefs;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

/**
 * Index order for Japanese: kana in the order of the syllabary (katakana counted as the
 * hiragana at the same place), then A-Z, then "#".
 */
public class HiraganaComparator implements Comparator<CardModel> {

    private static final String[] ORDER = order();

    @Override
    public int compare(CardModel b1, CardModel b2) {
        return IndexLetterOrder.compare(b1, b2, ORDER, kana(b1), kana(b2));
    }

    private static String[] order() {
        // The 27 copied entries are A-Z and "#" from INDEX_BAR_TABLE_ENGLISH.
        String[] order = new String[UIDefs.JAPAN_HIRAGANA.length + 27];
        for (int i = 0; i < UIDefs.JAPAN_HIRAGANA.length; i++)
            order[i] = String.valueOf(UIDefs.JAPAN_HIRAGANA[i]);
        System.arraycopy(UIDefs.INDEX_BAR_TABLE_ENGLISH, 0, order, UIDefs.JAPAN_HIRAGANA.length, 27);
        return order;
    }

    /**
     * The letter with a katakana first character read as its hiragana.
     */
    private static String kana(CardModel card) {
        if (card == null || card.mLetter == null || card.mLetter.length() == 0)
            return null;
        char first = card.mLetter.charAt(0);
        // A linear search of the katakana table; the index of the hit picks the hiragana at the
        // same position, so カ gives か.
        for (int i = 0; i < UIDefs.JAPAN_KATAKANA.length; i++) {
            if (UIDefs.JAPAN_KATAKANA[i] == first)
                return String.valueOf(UIDefs.JAPAN_HIRAGANA[i]);
        }
        // Letters that are not katakana, including hiragana and Latin, are returned unchanged.
        return card.mLetter;
    }
}
