/*
 * Orders ContactSyncInfo objects by contactGuid text, ignoring letter case.
 */
package com.zenvetia.retrofit;

import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.ContactSyncInfo;

import java.util.Comparator;

public class ContactSyncInfoComparator implements Comparator<ContactSyncInfo> {

    @Override
    public int compare(ContactSyncInfo rightCard, ContactSyncInfo leftCard) {
        // If either guid fails StringUtil.isValid, the pair counts as equal (0); "abc" against
        // "ABD" is negative.
        if (StringUtil.isValid(rightCard.contactGuid) && StringUtil.isValid(leftCard.contactGuid)) {
            return rightCard.contactGuid.compareToIgnoreCase(leftCard.contactGuid);
        } else {
            return 0;
        }
    }
}
