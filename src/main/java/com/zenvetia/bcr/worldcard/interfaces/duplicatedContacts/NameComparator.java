/*
 * Compares two groups by the trimmed display name of their first card, using compareToIgnoreCase.
 * A group that is null or empty, or whose first card or its name is null, or whose name is all
 * spaces, counts as nameless. Two nameless groups compare equal. Example: " alice" against "Bob"
 * compares "alice" with "Bob", so alice sorts first.
 */
package com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Orders duplicate groups by the display name of their first card, ignoring case; groups with no
 * card or no name come last.
 */
public class NameComparator implements Comparator<ArrayList<CardModel>> {

    @Override
    public int compare(ArrayList<CardModel> first, ArrayList<CardModel> second) {
        String firstName = getName(first);
        String secondName = getName(second);
        if (firstName.length() == 0 && secondName.length() == 0)
            return 0;
        if (firstName.length() == 0)
            return 1;
        if (secondName.length() == 0)
            return -1;
        return firstName.compareToIgnoreCase(secondName);
    }

    private static String getName(ArrayList<CardModel> group) {
        if (group == null || group.size() == 0 || group.get(0) == null || group.get(0).mDisplayName == null)
            return "";
        return group.get(0).mDisplayName.trim();
    }
}
