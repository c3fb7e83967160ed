package com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts;

/**
 * Orders the cards of a duplicate group newest modified time first, the same rule the company
 * search list uses; the first card is the one a merge keeps.
 */
public class DateComparator extends com.zenvetia.bcr.worldcard.interfaces.company.search.DateComparator {
}
