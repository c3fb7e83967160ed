/*
 * Shared ranking for the per-language comparators: each one passes its index table and the letters
 * it derived for both cards, and rank maps a letter to its table position.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

/**
 * Orders cards by their index letter (CardModel.mLetter) as it stands in an index table: letters
 * of the table by their place, other letters after them, then "#" and cards without a letter.
 * Cards with the same letter compare equal, so a stable sort keeps their order.
 */
final class IndexLetterOrder {

    private IndexLetterOrder() {
    }

    static int compare(CardModel b1, CardModel b2, String[] table, String letter1, String letter2) {
        if (b1 == b2)
            return 0;
        int r1 = rank(b1 == null ? null : letter1, table);
        int r2 = rank(b2 == null ? null : letter2, table);
        if (r1 != r2)
            return r1 < r2 ? -1 : 1;
        // Unknown letters all share rank table.length - 1, so they are ordered among themselves by
        // a case-sensitive compareTo. For example, in the English table "É" ranks 26, after "Z"
        // and before "#".
        if (r1 == table.length - 1 && letter1 != null && letter2 != null)
            return letter1.compareTo(letter2);
        return 0;
    }

    private static int rank(String letter, String[] table) {
        // A literal "#" or no letter ranks MAX_VALUE, after every unknown letter.
        if (letter == null || letter.length() == 0 || letter.equals("#"))
            return Integer.MAX_VALUE;
        for (int i = 0; i < table.length; i++) {
            // Case is ignored, so "a" finds "A".
            if (table[i].equalsIgnoreCase(letter))
                return i;
        }
        return table.length - 1;
    }
}
