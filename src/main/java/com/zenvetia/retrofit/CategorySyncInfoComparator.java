/*
 * Orders CategorySyncInfo objects by categoryGuid text, ignoring letter case.
 */
package com.zenvetia.retrofit;

import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.CategorySyncInfo;

import java.util.Comparator;

public class CategorySyncInfoComparator implements Comparator<CategorySyncInfo> {

    @Override
    public int compare(CategorySyncInfo rightCard, CategorySyncInfo leftCard) {
        // If either guid fails StringUtil.isValid, the pair counts as equal (0); otherwise "abc"
        // against "ABD" gives a negative result.
        if (StringUtil.isValid(rightCard.categoryGuid) && StringUtil.isValid(leftCard.categoryGuid)) {
            return rightCard.categoryGuid.compareToIgnoreCase(leftCard.categoryGuid);
        } else {
            return 0;
        }
    }
}
