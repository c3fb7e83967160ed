/*
 * Orders failed-export contacts by name for sorting: null contacts first, then contacts with null
 * names, then names StringUtil.isValid rejects, and then the rest by the first character of the
 * full name, ignoring case.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.exporterror;

import com.zenvetia.bcr.worldcard.interfaces.notification.notifyjsonstructure.FailedExportedContact;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.Comparator;

public class NotificationExportErrorContactsComparator implements Comparator<FailedExportedContact>
{
    @Override
    public int compare(FailedExportedContact contact1, FailedExportedContact contact2)
    {
        if (contact1 == null && contact2 == null) {
            return 0;
        }

        if (contact1 == null) {
            return -1;
        } else if (contact2 == null) {
            return 1;
        }

        // Two contacts whose names are both null tie at 0.
        if (contact1.mFullname == null && contact2.mFullname == null) {
            return 0;
        }

        if (contact1.mFullname == null) {
            return -1;
        } else if (contact2.mFullname == null) {
            return 1;
        }

        if (StringUtil.isValid(contact1.mFullname) == false) {

            if (StringUtil.isValid(contact2.mFullname) == false) {
                return 0;
            }

            return -1;
        } else if (StringUtil.isValid(contact2.mFullname) == false) {
            return 1;
        }

        // Only the first character counts, so "anna" and "Adam" compare equal, and "alice" sorts
        // before "Bob" because "a" against "B", ignoring case, is negative.
        String strContact1FullName = String.valueOf(contact1.mFullname.charAt(0));
        String strContact2FullName = String.valueOf(contact2.mFullname.charAt(0));

        return strContact1FullName.compareToIgnoreCase(strContact2FullName);
    }
}
