/*
 * SearchContactsAdapter whose marked row is taken from RecentContactsActivity instead of
 * SearchContactsActivity; rows, clicks and thumbnails come from the base unchanged.
 */
package com.zenvetia.bcr.worldcard.interfaces.recentcontacts;

import android.content.Context;

import com.zenvetia.bcr.worldcard.activities.RecentContactsActivity;
import com.zenvetia.bcr.worldcard.interfaces.search.SearchContactsAdapter;
import com.zenvetia.bcr.worldcard.models.card.CardModel;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One entry row per recent card, in the order of the list it is given, so a row's position is
 * also the card's index in that list.
 */
public class RecentContactsAdapter extends SearchContactsAdapter {

    public RecentContactsAdapter(Context context, CopyOnWriteArrayList<CardModel> cardList) {
        super(context, cardList);
    }

    // In the two-pane layout the card shown beside the list is marked.
    @Override
    protected boolean isSelected(EntryItem item) {
        // Any other context marks nothing. Inside the activity, a row is marked only while the
        // viewer pane exists and its card id equals mSelectedGroupCardID.
        if (mContext instanceof RecentContactsActivity) {
            RecentContactsActivity activity = (RecentContactsActivity) mContext;
            return activity.mIsCardViewerLayoutExist && item.mCardID.equals(activity.mSelectedGroupCardID);
        }
        return false;
    }
}
