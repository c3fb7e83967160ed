/*
 * Orders accounts by name ignoring case, placing null accounts and accounts with null or empty
 * names after named ones; as a side effect, null names on compared accounts are rewritten to empty
 * strings.
 */
package com.zenvetia.bcr.worldcard.interfaces.secretary;

import com.zenvetia.retrofit.models.AccountInfoLess;

import java.util.Comparator;

public class ShareAccountComparator implements Comparator<AccountInfoLess> {
	@Override
	public int compare(AccountInfoLess lhs, AccountInfoLess rhs) {
		if (lhs == rhs)
			return 0;
		if (lhs == null && rhs != null) {
			if (rhs.name != null && rhs.name.length() != 0)
				return 1;
			else
				return 0;
		}
		if (rhs == null && lhs != null) {
			if (lhs.name != null && lhs.name.length() != 0)
				return -1;
			else
				return 0;
		}
		if (lhs != null && (lhs.name == null || lhs.name.length() == 0)) {
			lhs.name = "";
			if (rhs != null && (rhs.name == null || rhs.name.length() == 0)) {
				rhs.name = "";
				return 0;
			} else
				return 1;
		} else if (rhs != null && (rhs.name == null || rhs.name.length() == 0)) {
			rhs.name = "";
			return -1;
		}

		// Reached only when both names are non-empty; for example, "bob" against "Alice" gives a
		// positive result.
		return lhs.name.compareToIgnoreCase(rhs.name);
	}
}
