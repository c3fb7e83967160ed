/*
 * Flattens a list of duplicate groups into one row list for a RecyclerView. Each non-empty group
 * gives a section row titled with its first card's display name, followed by one entry row per
 * card; each entry carries the card id, name, company, job title and a checked flag. The rows
 * themselves hold the state: checkbox clicks write straight into their EntryItem, and callers read
 * the result back through getItems or hasSelectedItem. Building rows (sortItems) is separate from
 * installing them (putItems), and the subclass changes only isInitiallyChecked.
 */
package com.zenvetia.bcr.worldcard.interfaces.duplicatedContacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The merge page of the duplicate screen: a section row per duplicate group and an entry row per
 * card. Every card starts checked, so a group is merged whole unless cards are unchecked.
 */
public class MergeContactsAdapter extends RecyclerView.Adapter<MergeContactsAdapter.ViewHolder> {
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;

    private Context mContext;
    private ArrayList<Item> mItems = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public MergeContactsAdapter(Context context, ArrayList<ArrayList<CardModel>> groups) {
        mContext = context;
        // isInitiallyChecked runs here, inside the constructor, before a subclass's own fields are
        // set, so an override must not depend on instance fields. No notify is needed because no
        // observer is attached yet.
        putItems(sortItems(groups));
    }

    /**
     * Builds the rows for the groups without touching the adapter, so it can run off the UI thread.
     */
    public ArrayList<Item> sortItems(ArrayList<ArrayList<CardModel>> groups) {
        ArrayList<Item> items = new ArrayList<>();
        if (groups == null)
            return items;
        // section is the index in the input list and is kept when empty groups are skipped, so
        // section numbers can have gaps. Example: groups [A,B], [], [C] give Section 0, Entry 0/0,
        // Entry 0/1, Section 2, Entry 2/0.
        for (int section = 0; section < groups.size(); section++) {
            ArrayList<CardModel> group = groups.get(section);
            if (group == null || group.size() == 0)
                continue;
            // The title may be null or blank; onBindViewHolder then shows Com_NoName.
            items.add(new SectionItem(section, group.get(0).mDisplayName));
            for (int position = 0; position < group.size(); position++) {
                CardModel card = group.get(position);
                items.add(new EntryItem(section, position, card.mID, card.mDisplayName, card.mDisplayCompany, card.mDisplayJobTitle, isInitiallyChecked(position)));
            }
        }
        return items;
    }

    /**
     * Whether the card at this index of its group starts checked; on the merge page every card does.
     */
    protected boolean isInitiallyChecked(int position) {
        return true;
    }

    /**
     * Replaces all rows; the caller notifies the view.
     */
    public void putItems(List<Item> items) {
        // A fresh list is used rather than clearing the old one, so a list earlier returned by
        // getItems is not emptied. The Item objects themselves are shared with the list passed in,
        // so check changes show through in it.
        mItems = new ArrayList<>();
        if (items != null)
            mItems.addAll(items);
    }

    /**
     * Returns the live list. Changing it changes what the adapter shows, without any notification.
     */
    public ArrayList<Item> getItems() {
        return mItems;
    }

    public boolean hasSelectedItem() {
        for (Item item : mItems) {
            // Only entry rows carry a check. The result is true as soon as one card in any group
            // is checked.
            if (item.mViewType == TYPE_ENTRY && ((EntryItem) item).mIsChecked)
                return true;
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType is passed on so the holder knows which views its layout has.
        int layout = viewType == TYPE_SECTION ? R.layout.item_cardholder_section : R.layout.item_duplicated_entry;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false), viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Item item = mItems.get(position);
        if (item.mViewType == TYPE_SECTION) {
            String title = ((SectionItem) item).mText;
            // A title that StringUtil.isValid rejects shows the Com_NoName string instead.
            if (StringUtil.isValid(title))
                holder.mTextViewText.setText(title);
            else
                holder.mTextViewText.setText(R.string.Com_NoName);
            // Section rows stop here; none of the entry views or listeners are touched for them.
            return;
        }

        final EntryItem entry = (EntryItem) item;
        if (StringUtil.isValid(entry.mPrimaryText))
            holder.mTextViewPrimaryText.setText(entry.mPrimaryText);
        else
            holder.mTextViewPrimaryText.setText(R.string.Com_NoName);
        // Company and job title are set as they are, null included.
        holder.mTextViewSecondaryText.setText(entry.mSecondaryText);
        holder.mTextViewTertiaryText.setText(entry.mTertiaryText);

        // Restored from the EntryItem on every bind, because a recycled holder still shows the
        // previous row's check. A click listener, unlike a checked-change listener, does not fire
        // on this programmatic call.
        holder.mCheckBox.setChecked(entry.mIsChecked);
        holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click listener is replaced on every bind, so a click writes into the row
                // currently bound, not into one the holder showed earlier.
                entry.mIsChecked = ((CheckBox) v).isChecked();
            }
        });

        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(v, TYPE_ENTRY, holder.getAdapterPosition(), entry.mSection, entry.mPosition);
            }
        });
        holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickListener != null)
                    return mOnItemClickListener.onItemLongClick(v, TYPE_ENTRY, holder.getAdapterPosition(), entry.mSection, entry.mPosition);
                // With no listener set, long clicks are not consumed.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public static class Item {
        /**
         * Decides the cast in onBindViewHolder and hasSelectedItem, so it must match the subclass:
         * TYPE_SECTION only for SectionItem, TYPE_ENTRY only for EntryItem.
         */
        public int mViewType;
        /**
         * Index of the duplicate group the row belongs to.
         */
        public int mSection;
    }

    public static class SectionItem extends Item {
        public String mText;

        public SectionItem(int section, String text) {
            mViewType = TYPE_SECTION;
            mSection = section;
            mText = text;
        }
    }

    public static class EntryItem extends Item {
        /**
         * Index of the card within its group.
         */
        public int mPosition;
        public String mCardID;
        public String mPrimaryText;
        public String mSecondaryText;
        public String mTertiaryText;
        public boolean mIsChecked;

        public EntryItem(int section, int position, String cardID, String primaryText, String secondaryText, String tertiaryText, boolean isChecked) {
            mViewType = TYPE_ENTRY;
            mSection = section;
            mPosition = position;
            mCardID = cardID;
            mPrimaryText = primaryText;
            mSecondaryText = secondaryText;
            mTertiaryText = tertiaryText;
            mIsChecked = isChecked;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final CheckBox mCheckBox;
        public final TextView mTextViewText;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            // Only section rows look up the title view; entry rows leave it null. The other
            // lookups run for both layouts, and findViewById returns null for an id the layout
            // lacks, but section binding never touches them.
            mTextViewText = viewType == TYPE_SECTION ? (TextView) itemView.findViewById(R.id.textView_Text) : null;
            mContainer = (FrameLayout) itemView.findViewById(R.id.frameLayout_Container);
            mCheckBox = (CheckBox) itemView.findViewById(R.id.checkBox_Select);
            mTextViewPrimaryText = (TextView) itemView.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = (TextView) itemView.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = (TextView) itemView.findViewById(R.id.textView_TertiaryText);
        }
    }

    /**
     * id is the row's adapter position, section_position the group and position the card's index
     * in that group.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int viewType, int id, int section_position, int position);

        boolean onItemLongClick(View view, int viewType, int id, int section_position, int position);
    }
}
