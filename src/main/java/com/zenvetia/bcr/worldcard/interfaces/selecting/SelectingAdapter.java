/*
 * Reuses the search rows with a check box per card and keeps each row's checked state in the
 * activity's mCheckedList at the row's index. putItems resets that list to one false per card
 * before the base builds the rows. Clicks flip a state through onEntryClick, and bindMark draws it
 * in place of the base's background mark and thumbnail.
 */
package com.zenvetia.bcr.worldcard.interfaces.selecting;

import android.widget.CheckBox;

import com.zenvetia.bcr.worldcard.activities.SelectingActivity;
import com.zenvetia.bcr.worldcard.interfaces.search.SearchContactsAdapter;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One check row per card. The checked states live in SelectingActivity.mCheckedList, index-aligned
 * with the cards given to putItems; a click flips the row's state and then tells the listener.
 */
public class SelectingAdapter extends SearchContactsAdapter {

    public SelectingAdapter(SelectingActivity activity, CopyOnWriteArrayList<CardModel> cardList) {
        // States restored with the activity are kept when they still match the cards.
        this(activity, cardList, activity.mCheckedList != null && cardList != null && activity.mCheckedList.size() == cardList.size()
                ? new ArrayList<>(activity.mCheckedList) : null);
    }

    private SelectingAdapter(SelectingActivity activity, CopyOnWriteArrayList<CardModel> cardList, ArrayList<Boolean> restored) {
        super(activity, cardList);
        if (restored != null) {
            // Puts the saved states back over the all-false list that putItems just built.
            activity.mCheckedList.clear();
            activity.mCheckedList.addAll(restored);
        }
    }

    /**
     * Replaces all rows and refills the check list from start to end, all unchecked. The caller
     * notifies the view.
     */
    @Override
    public void putItems(CopyOnWriteArrayList<CardModel> cardList) {
        SelectingActivity activity = (SelectingActivity) mContext;
        // Created on first use, so the constructor path works even when the activity had nothing
        // saved.
        if (activity.mCheckedList == null)
            activity.mCheckedList = new ArrayList<>();
        activity.mCheckedList.clear();
        if (cardList != null) {
            for (CardModel card : cardList)
                activity.mCheckedList.add(false);
        }
        super.putItems(cardList);
    }

    @Override
    protected int getEntryLayout() {
        return R.layout.item_selecting_entry;
    }

    @Override
    protected void onEntryClick(ViewHolder holder, int index) {
        SelectingActivity activity = (SelectingActivity) mContext;
        // index is the row's current adapter position, which is also the list index, since both
        // follow the card order.
        boolean isChecked = !activity.mCheckedList.get(index);
        activity.mCheckedList.set(index, isChecked);
        setCheckBox(holder.mCheckBox, isChecked);
    }

    @Override
    protected void bindMark(ViewHolder holder, EntryItem item, int position) {
        // Recycled rows keep their last state, so it is applied on every bind.
        setCheckBox(holder.mCheckBox, ((SelectingActivity) mContext).mCheckedList.get(position));
    }

    private void setCheckBox(CheckBox checkBox, boolean isChecked) {
        // The background drawable changes together with the checked state, so the two never
        // disagree.
        checkBox.setChecked(isChecked);
        checkBox.setBackgroundResource(isChecked ? R.drawable.selector_list_entry_select_checked : R.drawable.selector_list_entry_select_unchecked);
    }
}
