/*
 * Orders GroupModel items by only the first character of mName, case-sensitively, so "Apple" and
 * "Avocado" compare as equal and "Zoo" comes before "apple".
 */
package com.zenvetia.bcr.worldcard.managers.database;

import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.Comparator;

public class CategoryFirstCharComparator implements Comparator<GroupModel> {

    @Override
    public int compare(GroupModel lhs, GroupModel rhs) {
        String lhsFirstChar = String.valueOf(lhs.mName.charAt(0));
        String rhsFirstChar = String.valueOf(rhs.mName.charAt(0));
        return lhsFirstChar.compareTo(rhsFirstChar);
    }

}
