/*
 * Orders ContactCompareAction objects by contactGuid text, ignoring letter case.
 */
package com.zenvetia.retrofit;

import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.ContactCompareAction;

import java.util.Comparator;

public class ContactGuidComparator implements Comparator<ContactCompareAction> {
    @Override
    public int compare(ContactCompareAction rightCard, ContactCompareAction leftCard) {
        // If either guid fails StringUtil.isValid, the pair counts as equal (0); otherwise "abc"
        // against "ABD" gives a negative result.
        if (StringUtil.isValid(rightCard.contactGuid) && StringUtil.isValid(leftCard.contactGuid)) {
            return rightCard.contactGuid.compareToIgnoreCase(leftCard.contactGuid);
        } else {
            return 0;
        }

    }
}
