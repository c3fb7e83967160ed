/*
 * Reuses the whole merge adapter and changes only the starting check rule. For each card index,
 * sortItems asks isInitiallyChecked, and here only index 0 answers false. Example: a group of
 * three gives unchecked, checked, checked.
 */
package com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts;

import android.content.Context;

import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.ArrayList;

/**
 * The delete page of the duplicate screen: the rows of the merge page, but every card but the
 * first of its group (the newest, which a merge would keep) starts checked.
 */
public class DeleteContactsAdapter extends MergeContactsAdapter {

    public DeleteContactsAdapter(Context context, ArrayList<ArrayList<CardModel>> groups) {
        super(context, groups);
    }

    @Override
    protected boolean isInitiallyChecked(int position) {
        return position > 0;
    }
}
