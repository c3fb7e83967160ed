/*
 * Orders card IDs lexicographically by String.compareTo, case-sensitive; a null ID throws
 * NullPointerException.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import java.util.Comparator;

public class CardIdComparator implements Comparator<String> {

    @Override
    public int compare(String leftCardId, String righnCardId) {
        return leftCardId.compareTo(righnCardId);
    }
}
