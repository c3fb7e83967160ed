/*
 * Orders AccountInfoLess entries by name, ignoring case. Null entries and blank names sort after
 * named ones and count as equal to each other. While comparing, null names are replaced with an
 * empty string on the objects themselves.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.main;

import com.zenvetia.retrofit.models.AccountInfoLess;

import java.util.Comparator;

public class AccountInfoLessComparator implements Comparator<AccountInfoLess> {

    public int compare(AccountInfoLess n1, AccountInfoLess n2) {
        if (n1 == n2)
        {
            return 0;
        }

        if ((n1 == null) && (n2 != null)) {
            if ((n2.name == null) || (n2.name.length() == 0)) {
                return 0;
            }

            return 1;
        }

        if ((n2 == null) && (n1 != null)) {
            if ((n1.name == null) || (n1.name.length() == 0)) {
                return 0;
            }

            return -1;
        }

        // Example: a blank n1 compared with a named n2 gives 1, so n1 sorts later.
        if ((n1 != null) && ((n1.name == null) || (n1.name.length() == 0))) {
            n1.name = "";

            if ((n2 == null) || ((n2.name != null) && (n2.name.length() != 0))) {
                return 1;
            }

            n2.name = "";
            return 0;
        }

        if ((n2 != null) && ((n2.name == null) || (n2.name.length() == 0))) {
            n2.name = "";
            return -1;
        }

        return n1.name.compareToIgnoreCase(n2.name);
    }
}
