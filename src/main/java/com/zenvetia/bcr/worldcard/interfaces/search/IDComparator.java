/*
 * Compares card ids with compareToIgnoreCase, so "abc" equals "ABC" and sorts before "ABD".
 */
package com.zenvetia.bcr.worldcard.interfaces.search;

import java.util.Comparator;

/**
 * Orders card ids the way SearchContactsActivity's scans compare them: ascending,
 * ignoring case.
 */
public class IDComparator implements Comparator<String> {

    @Override
    public int compare(String first, String second) {
        return first.compareToIgnoreCase(second);
    }
}
