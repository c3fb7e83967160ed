/*
 * Shows a list of cards as selectable rows in a RecyclerView, with a progress row added at the end
 * while more cards load. putItems turns each CardModel into an EntryItem whose mPosition is its
 * index in the given list. That same index is the slot read from the shared static
 * CompanySelectingActivity.mCheckedList when a row is bound or tapped, so that list must hold at
 * least one flag per card. A tap flips the flag, redraws the checkbox and passes the row's adapter
 * position, and its position among rows of the same type, to the registered listener. loadItem and
 * updateItem change the rows after setup.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.selecting;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CompanySelectingActivity;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;

public class SelectingAdapter extends RecyclerView.Adapter<SelectingAdapter.ViewHolder> {

    /**
     * View type codes stored in Item.mViewType. onCreateViewHolder gives entries and sections
     * their own layouts and inflates the progress layout for every other code, TYPE_SECTION_END
     * included.
     */
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;
    public static final int TYPE_SECTION_END = 2;
    public static final int TYPE_LOAD_MORE = 3;

    private Context mContext;
    /**
     * Rows in display order. getItemViewType, binding and positionToTypePosition all index
     * straight into this list.
     */
    private ArrayList<Item> mItems = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;

    public SelectingAdapter(Context context, ArrayList<CardModel> cards) {
        mContext = context;
        putItems(cards);
          notifyDataSetChanged();
    }


    /**
     * Replaces every row with one EntryItem per card, each marked not unverified, and drops any
     * progress row that loadItem added. It does not notify RecyclerView, so a caller refilling a
     * live adapter must call a notify method itself; the constructor does so after the first fill.
     */
    public void putItems(ArrayList<CardModel> cards) {
        mItems.clear();

        for (int i = 0; i < cards.size(); i++) {
            CardModel card = cards.get(i);
            mItems.add(new EntryItem(i, card.mID, card.mDisplayName,
                    card.mDisplayCompany, card.mDisplayJobTitle,
                    false, card.mHasDownload));
        }
    }

    /**
     * Appends a load-more row and announces only that insertion. Calling it twice adds two
     * progress rows.
     */
    public void loadItem() {
        mItems.add(new ProgressSectionItem());
        notifyItemInserted(mItems.size() - 1);
    }

    /**
     * Sets the download flag on the first entry whose card id matches, ignoring case; any later
     * row with the same id keeps its old flag. Only the data changes here, so the icon shows the
     * new state the next time that row is bound.
     */
    public void updateItem(String cardId, boolean hasDownload) {
        for (Item item : mItems) {
            if (item.mViewType == TYPE_ENTRY) {
                EntryItem entryItem = (EntryItem) item;
                if (entryItem.mCardID.equalsIgnoreCase(cardId)) {
                    entryItem.mHasDownload = hasDownload;
                    break;
                }
            }
        }
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = null;
        switch (viewType) {
            case TYPE_ENTRY:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_company_entry, parent, false);
                break;

            case TYPE_SECTION:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_company_section, parent, false);
                break;

            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loadmore_progress_item, parent, false);
                return new ProgressViewHolder(v);

        }

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        int type = mItems.get(position).mViewType;
        switch (type) {
            case TYPE_ENTRY:

                // The row position is stored as the view id because the click listener receives
                // only the view and must find the item from it.
                holder.mContainer.setId(position);
                holder.mContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_Select);
                        if (checkBox != null) {
                            // The flag is written at the adapter position and read at the item's
                            // mPosition. For rows built by putItems the two are equal, since each
                            // entry sits at its own card index and progress rows are only ever
                            // appended after them.
                            CompanySelectingActivity.mCheckedList.set(view.getId(), !CompanySelectingActivity.mCheckedList.get(mItems.get(view.getId()).mPosition));

                            checkBox.setChecked(CompanySelectingActivity.mCheckedList.get(mItems.get(view.getId()).mPosition));
                            if (checkBox.isChecked())
                                checkBox.setBackgroundResource(R.drawable.selector_list_entry_select_checked);
                            else
                                checkBox.setBackgroundResource(R.drawable.selector_list_entry_select_unchecked);
                        }

                        if (mOnItemClickListener != null) {
                            // typePos counts only rows of the tapped row's type, so the third
                            // entry reports 2.
                            mOnItemClickListener.onItemClick(view, mItems.get(view.getId()).mViewType, view.getId(), positionToTypePosition(view.getId()));
                        }

                    }
                });

                holder.mFrameLayoutSelect.setVisibility(View.VISIBLE);

                String primaryText = ((EntryItem) mItems.get(position)).mPrimaryText;
                if (StringUtil.isValid(primaryText))
                    holder.mTextViewPrimaryText.setText(primaryText);
                else
                    holder.mTextViewPrimaryText.setText(R.string.Com_NoName);
                holder.mTextViewSecondaryText.setText(((EntryItem) mItems.get(position)).mSecondaryText);
                holder.mTextViewTertiaryText.setText(((EntryItem) mItems.get(position)).mTertiaryText);
                
                // The style is reset on every bind so that nothing set on a recycled holder
                // carries over.
                holder.mTextViewPrimaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewPrimaryText.getPaint().setFakeBoldText(false);
                holder.mTextViewSecondaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewSecondaryText.getPaint().setFakeBoldText(false);
                holder.mTextViewTertiaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewTertiaryText.getPaint().setFakeBoldText(false);

                if (holder.mCheckBox != null) {
                    // The checkbox state comes from the shared flag list, not from the item, so a
                    // selection survives recycling and scrolling.
                    holder.mCheckBox.setChecked(CompanySelectingActivity.mCheckedList.get(mItems.get(position).mPosition));

                    if (CompanySelectingActivity.mCheckedList.get(mItems.get(position).mPosition))
                        holder.mCheckBox.setBackgroundResource(R.drawable.selector_list_entry_select_checked);
                    else
                        holder.mCheckBox.setBackgroundResource(R.drawable.selector_list_entry_select_unchecked);
                }

                ImageView iconImageView = (ImageView) holder.mAction.findViewById(R.id.imageView_ActionIcon);
                if (iconImageView != null) {
                    if (((EntryItem) mItems.get(position)).mHasDownload)
                        iconImageView.setImageResource(R.drawable.ic_company_cloud_action_downloaded_g);
                    else
                        iconImageView.setImageResource(R.drawable.ic_company_cloud_action_undownload_g);

                    // The icon shows mHasDownload, and the frame around it is disabled, so it acts
                    // as a status marker only.
                    holder.mAction.setEnabled(false);
                }

                break;

            case TYPE_SECTION:
                holder.mTextViewText.setText(((SectionItem) mItems.get(position)).mText);
                break;

            // Section-end and load-more rows have nothing to bind.
            case TYPE_SECTION_END:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    public static class Item {
        /**
         * mViewType picks the layout and the bind branch. For entries, mPosition is the card's
         * index in the list passed to putItems and the index into the shared checked list.
         */
        public int mViewType;
        public int mPosition;
    }

    public static class EntryItem extends Item {
        public String mCardID;
        public String mPrimaryText;
        public String mSecondaryText;
        public String mTertiaryText;
        /**
         * putItems always passes false here.
         */
        public boolean mIsUnverified;
        public boolean mHasDownload;

        public EntryItem(int position, String cardID, String primaryText, String secondaryText, String tertiaryText, boolean isUnverified, boolean hasDownload) {
            mPosition = position;
            mViewType = TYPE_ENTRY;

            mCardID = cardID;
            mPrimaryText = primaryText;
            mSecondaryText = secondaryText;
            mTertiaryText = tertiaryText;
            mIsUnverified = isUnverified;
            mHasDownload = hasDownload;
        }
    }

    public static class SectionItem extends Item {
        public String mText;

        public SectionItem(String text) {
            mViewType = TYPE_SECTION;
            mText = text;
        }
    }

    public static class ProgressSectionItem extends Item {

        public ProgressSectionItem() {
            mViewType = TYPE_LOAD_MORE;
        }

    }

    /**
     * Looks up the views of the entry and section layouts. A view missing from the inflated layout
     * leaves its field null, which is why the checkbox and the icon are null-checked at bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mAction;
        public final FrameLayout mContainer;
        public final FrameLayout mFrameLayoutSelect;
        public final TextView mTextViewText;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;
        public final CheckBox mCheckBox;

        public ViewHolder(View itemView) {
            super(itemView);

            mAction = (FrameLayout) itemView.findViewById(R.id.frameLayout_ActionButton);
            mContainer = (FrameLayout) itemView.findViewById(R.id.frameLayout_Container);
            mCheckBox = (CheckBox) itemView.findViewById(R.id.checkBox_Select);
            mFrameLayoutSelect = (FrameLayout) itemView.findViewById(R.id.frameLayout_Select);
            mTextViewText = (TextView) itemView.findViewById(R.id.textView_Text);
            mTextViewPrimaryText = (TextView) itemView.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = (TextView) itemView.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = (TextView) itemView.findViewById(R.id.textView_TertiaryText);
        }
    }

    public void setOnItemClickListener(OnItemClickListener lis) {
        mOnItemClickListener = lis;
    }

    public static interface OnItemClickListener {
        public void onItemClick(View view, int viewType, int pos, int typePos);

        public boolean onItemLongClick(View view, int viewType, int pos, int typePos);
    }

    /**
     * Counts the rows of the same type from the start up to and including position, starting from
     * -1 so that the first such row gets 0. For rows [entry, entry, load-more], position 1 gives 1
     * and position 2 gives 0. The cost grows linearly with position.
     */
    public int positionToTypePosition(int position) {
        int viewType = mItems.get(position).mViewType;
        int typePosition = -1;

        for (int index = 0; index <= position; index++) {
            if (viewType == mItems.get(index).mViewType) {
                typePosition++;
            }
        }

        return typePosition;
    }
    /**
     * Holder for the load-more row. The base constructor still runs its lookups against the
     * progress layout.
     */
    public class ProgressViewHolder extends SelectingAdapter.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
        }
    }
}
