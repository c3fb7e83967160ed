/*
 * Ranks mLetter in the 30-entry Swedish table through IndexLetterOrder. Å, Ä and Ö have their own
 * entries, so they rank after Z instead of among the unknown letters.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import com.zenvetia.bcr.worldcard.defs.UIDefs;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

/**
 * Index order for Swedish: A-Z, then Å, Ä, Ö, then "#".
 */
public class SwedenComparator implements Comparator<CardModel> {

    @Override
    public int compare(CardModel b1, CardModel b2) {
        return IndexLetterOrder.compare(b1, b2, UIDefs.INDEX_BAR_TABLE_SWEDEN, b1 == null ? null : b1.mLetter, b2 == null ? null : b2.mLetter);
    }
}
