package com.zenvetia.bcr.worldcard.interfaces.company.search;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.Comparator;

/**
 * Orders cards by mModifiedTime text, highest string first; cards that are null or have no time
 * sort after all cards that have one.
 */
public class DateComparator implements Comparator<CardModel> {

	/*
	 * Data sorting logic
	 * if 'first' date is earlier than 'second' date => return +
	 * 	  'first' equal 'second' => return 0
	 *    'first' newer // 'second' later => return -
	 */
	@Override
	public int compare(CardModel first, CardModel second) {
		if(first==second) return 0;		
		if(second==null || 
		   second.mModifiedTime==null || 
		   second.mModifiedTime.length()==0) return (first==null || first.mModifiedTime==null || first.mModifiedTime.length()==0) ? 0 : -1;
		if(first==null || 
		   first.mModifiedTime==null || 
		   first.mModifiedTime.length()==0) return 1;
		if(first.mModifiedTime==second.mModifiedTime) return 0;
		// The arguments are swapped so the larger string sorts first, which gives descending
		// order; letter case is ignored.
		return second.mModifiedTime.compareToIgnoreCase(first.mModifiedTime);
    }

}
