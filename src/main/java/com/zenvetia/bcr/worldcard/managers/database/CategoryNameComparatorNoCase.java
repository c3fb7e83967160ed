/*
 * Orders GroupModel items by only the first character of mName, ignoring case, so "apple" and
 * "Avocado" compare as equal and "beta" follows "Apple".
 */
package com.zenvetia.bcr.worldcard.managers.database;

import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.Comparator;

public class CategoryNameComparatorNoCase implements Comparator<GroupModel> {

    @Override
    public int compare(GroupModel lhs, GroupModel rhs) {
        return String.valueOf(lhs.mName.charAt(0)).compareToIgnoreCase(String.valueOf(rhs.mName.charAt(0)));
    }

}
