package com.zenvetia.bcr.worldcard.interfaces.selecting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.SelectingActivity;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One check row per card. The checked states live in SelectingActivity.mCheckedList, index-aligned
 * with the cards given to putItems; a click flips the row's state and then tells the listener.
 */
public class SelectingAdapter extends RecyclerView.Adapter<SelectingAdapter.ViewHolder> {
    public static final int TYPE_ENTRY = 0;

    private SelectingActivity mActivity;
    private ArrayList<EntryItem> mItems = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public SelectingAdapter(SelectingActivity activity, CopyOnWriteArrayList<CardModel> cardList) {
        mActivity = activity;
        // States restored with the activity are kept when they still match the cards.
        boolean isRestored = mActivity.mCheckedList != null && cardList != null && mActivity.mCheckedList.size() == cardList.size();
        ArrayList<Boolean> restored = isRestored ? new ArrayList<>(mActivity.mCheckedList) : null;
        putItems(cardList);
        if (restored != null) {
            mActivity.mCheckedList.clear();
            mActivity.mCheckedList.addAll(restored);
        }
    }

    /**
     * Replaces all rows and refills the check list from start to end, all unchecked. The caller
     * notifies the view.
     */
    public void putItems(CopyOnWriteArrayList<CardModel> cardList) {
        mItems.clear();
        if (mActivity.mCheckedList == null)
            mActivity.mCheckedList = new ArrayList<>();
        mActivity.mCheckedList.clear();
        if (cardList != null) {
            for (CardModel card : cardList) {
                mItems.add(new EntryItem(card.mID, card.mDisplayName, card.mDisplayCompany, card.mDisplayJobTitle));
                mActivity.mCheckedList.add(false);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ENTRY;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selecting_entry, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        EntryItem item = mItems.get(position);

        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                if (index < 0)
                    return;
                boolean isChecked = !mActivity.mCheckedList.get(index);
                mActivity.mCheckedList.set(index, isChecked);
                setCheckBox(holder.mCheckBox, isChecked);

                if (mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(v, TYPE_ENTRY, index, index);
            }
        });
        holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int index = holder.getAdapterPosition();
                if (mOnItemClickListener != null && index >= 0)
                    return mOnItemClickListener.onItemLongClick(v, TYPE_ENTRY, index, index);
                return false;
            }
        });

        if (StringUtil.isValid(item.mPrimaryText))
            holder.mTextViewPrimaryText.setText(item.mPrimaryText);
        else
            holder.mTextViewPrimaryText.setText(R.string.Com_NoName);
        holder.mTextViewSecondaryText.setText(item.mSecondaryText);
        holder.mTextViewTertiaryText.setText(item.mTertiaryText);

        // Recycled rows keep their last state, so it is applied on every bind.
        setCheckBox(holder.mCheckBox, mActivity.mCheckedList.get(position));
    }

    private void setCheckBox(CheckBox checkBox, boolean isChecked) {
        checkBox.setChecked(isChecked);
        checkBox.setBackgroundResource(isChecked ? R.drawable.selector_list_entry_select_checked : R.drawable.selector_list_entry_select_unchecked);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public static class EntryItem {
        public String mCardID;
        public String mPrimaryText;
        public String mSecondaryText;
        public String mTertiaryText;

        public EntryItem(String cardID, String primaryText, String secondaryText, String tertiaryText) {
            mCardID = cardID;
            mPrimaryText = primaryText;
            mSecondaryText = secondaryText;
            mTertiaryText = tertiaryText;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final CheckBox mCheckBox;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;

        public ViewHolder(View itemView) {
            super(itemView);
            mContainer = (FrameLayout) itemView.findViewById(R.id.frameLayout_Container);
            mCheckBox = (CheckBox) itemView.findViewById(R.id.checkBox_Select);
            mTextViewPrimaryText = (TextView) itemView.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = (TextView) itemView.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = (TextView) itemView.findViewById(R.id.textView_TertiaryText);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int viewType, int section, int position);

        boolean onItemLongClick(View view, int viewType, int section, int position);
    }
}
