/*
 * Sorts SyncEntry objects by comparing their mLocalID strings in natural lexicographic order.
 */
package com.zenvetia.bcr.worldcard.managers.database;

import com.zenvetia.bcr.worldcard.models.sync.SyncEntry;

import java.util.Comparator;

public class SyncEntryComparator implements Comparator<SyncEntry> {

	@Override
	public int compare(SyncEntry lhs, SyncEntry rhs) {
		return (lhs.mLocalID.compareTo(rhs.mLocalID));
	}

}
