/*
 * Orders ContactCompareAction objects by lastModifyTime, compared as text and ignoring case.
 */
package com.zenvetia.retrofit;

import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.ContactCompareAction;

import java.util.Comparator;

public class ContactModifiedTimeComparator implements Comparator<ContactCompareAction> {
    @Override
    public int compare(ContactCompareAction rightCard, ContactCompareAction leftCard) {
        // Times are compared as strings, so "9" sorts after "10". A pair where either time fails
        // StringUtil.isValid counts as equal.
        if (StringUtil.isValid(rightCard.lastModifyTime) && StringUtil.isValid(leftCard.lastModifyTime)) {
            return rightCard.lastModifyTime.compareToIgnoreCase(leftCard.lastModifyTime);
        } else {
            return 0;
        }

    }
}
