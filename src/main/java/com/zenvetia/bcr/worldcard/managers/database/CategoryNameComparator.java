/*
 * Orders GroupModel items by the whole mName in case-sensitive String order, so every uppercase
 * ASCII letter comes before every lowercase one.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import com.zenvetia.bcr.worldcard.models.group.GroupModel;

import java.util.Comparator;

public class CategoryNameComparator implements Comparator<GroupModel> {

    @Override
    public int compare(GroupModel lhs, GroupModel rhs) {
        return lhs.mName.compareTo(rhs.mName);
    }

}
