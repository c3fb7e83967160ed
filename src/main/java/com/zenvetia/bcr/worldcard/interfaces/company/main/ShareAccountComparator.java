/*
 * Orders share records by account name, ignoring case, with null records and blank names placed
 * after named ones. Blank names are rewritten to empty strings on the records being compared, so
 * sorting alters the input objects.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.main;

import com.zenvetia.retrofit.models.AccountsShareContactToMe;

import java.util.Comparator;

/*
 * Class for comparing AccountsShareContactToMe entities by account name
 */
public class ShareAccountComparator implements Comparator<AccountsShareContactToMe> {
    @Override
    public int compare(AccountsShareContactToMe accountShareContactInfoLess1,
                       AccountsShareContactToMe accountShareContactInfoLess2) {
        // The same reference, including both null, compares equal.
        if (accountShareContactInfoLess1 == accountShareContactInfoLess2) {
            return 0;
        }
        // A null record sorts after one with a name and ties with one whose name is blank.
        if (accountShareContactInfoLess1 == null && accountShareContactInfoLess2 != null) {
            if(accountShareContactInfoLess2.accountName == null || accountShareContactInfoLess2.accountName.length() == 0)
                return 0;
            else
                return 1;
        }
        if (accountShareContactInfoLess2 == null && accountShareContactInfoLess1 != null) {
            if(accountShareContactInfoLess1.accountName == null || accountShareContactInfoLess1.accountName.length() == 0)
                return 0;
            else
                return -1;
        }

        // A blank first name is set to "" and sorts after a named second; two blanks tie and both
        // become "".
        if(accountShareContactInfoLess1 != null && (accountShareContactInfoLess1.accountName == null || accountShareContactInfoLess1.accountName.length() == 0)){
            accountShareContactInfoLess1.accountName = "";
            if(accountShareContactInfoLess2 != null && (accountShareContactInfoLess2.accountName == null || accountShareContactInfoLess2.accountName.length() == 0)) {
                accountShareContactInfoLess2.accountName = "";
                return 0;
            } else {
                return 1;
            }
        }

        if(accountShareContactInfoLess2 != null && (accountShareContactInfoLess2.accountName == null || accountShareContactInfoLess2.accountName.length() == 0)){
            accountShareContactInfoLess2.accountName = "";
            return -1;
        }

        // Example: "apple" against "Banana" is negative, so apple comes first.
        return accountShareContactInfoLess1.accountName.compareToIgnoreCase(accountShareContactInfoLess2.accountName);
    }
}
