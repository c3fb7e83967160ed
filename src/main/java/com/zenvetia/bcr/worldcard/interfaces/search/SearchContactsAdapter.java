/*
 * Turns a list of cards into entry rows for a RecyclerView and binds each row's texts, marked
 * background and thumbnail. putItems copies id, name, company and job title into EntryItem
 * objects, so later changes to the cards are not seen until putItems runs again. onBindViewHolder
 * fills a row and hooks click and long-click handlers that pass the row's current position to
 * onEntryClick and then to the OnItemClickListener. Subclasses change the row layout, the click
 * step and the mark through getEntryLayout, onEntryClick, isSelected and bindMark.
 */
package com.zenvetia.bcr.worldcard.interfaces.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.SearchContactsActivity;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One entry row per search result, in the order of the list it is given, so a row's position is
 * also the card's index in that list. RecentContactsAdapter and SelectingAdapter are this adapter
 * with another marked card or a check box.
 */
public class SearchContactsAdapter extends RecyclerView.Adapter<SearchContactsAdapter.ViewHolder> {
    /**
     * The only view type; rows have no sections, so listener calls pass the row index as both
     * section and position.
     */
    public static final int TYPE_ENTRY = 0;

    /**
     * Must be set before putItems runs, because subclass overrides of putItems and isSelected read
     * it; the constructor keeps that order.
     */
    protected Context mContext;
    /**
     * Snapshot taken by putItems; its index is the row position.
     */
    private ArrayList<EntryItem> mItems = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public SearchContactsAdapter(Context context, CopyOnWriteArrayList<CardModel> cardList) {
        mContext = context;
        putItems(cardList);
    }

    /**
     * Replaces all rows without notifying; the caller does that. A null list leaves no rows.
     */
    public void putItems(CopyOnWriteArrayList<CardModel> cardList) {
        // Clearing first makes a second call replace the rows rather than append to them.
        mItems.clear();
        if (cardList != null) {
            for (CardModel card : cardList) {
                mItems.add(new EntryItem(card.mID, card.mDisplayName, card.mDisplayCompany, card.mDisplayJobTitle));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ENTRY;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout comes from getEntryLayout, so a subclass can swap the row design as long as
        // it keeps the same view ids.
        View view = LayoutInflater.from(parent.getContext()).inflate(getEntryLayout(), parent, false);
        return new ViewHolder(view);
    }

    protected int getEntryLayout() {
        return R.layout.item_cardholder_entry;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        EntryItem item = mItems.get(position);

        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, because
                // rows can move after binding; a negative value means the row has left the
                // adapter, and the click is dropped.
                int index = holder.getAdapterPosition();
                if (index < 0)
                    return;
                // The subclass step runs before the listener, so the listener sees its effect,
                // such as a flipped check state.
                onEntryClick(holder, index);

                if (mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(v, TYPE_ENTRY, index, index);
            }
        });
        holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int index = holder.getAdapterPosition();
                // Without a listener or a position, false is returned and the long click is left
                // unconsumed.
                if (mOnItemClickListener != null && index >= 0)
                    return mOnItemClickListener.onItemLongClick(v, TYPE_ENTRY, index, index);
                return false;
            }
        });

        // An invalid name falls back to the no-name string; company and title are set unchanged.
        if (StringUtil.isValid(item.mPrimaryText))
            holder.mTextViewPrimaryText.setText(item.mPrimaryText);
        else
            holder.mTextViewPrimaryText.setText(R.string.Com_NoName);
        holder.mTextViewSecondaryText.setText(item.mSecondaryText);
        holder.mTextViewTertiaryText.setText(item.mTertiaryText);

        // Applied on every bind, so a recycled row never keeps the mark or picture of the card it
        // showed before.
        bindMark(holder, item, position);
    }

    /**
     * Called on a click on a row with a position, before the listener is told.
     */
    protected void onEntryClick(ViewHolder holder, int index) {
    }

    // In the two-pane layout the card shown beside the list is marked.
    protected boolean isSelected(EntryItem item) {
        // Outside SearchContactsActivity nothing is marked; inside it, a row is marked only while
        // the viewer pane exists and its card id matches mSelectedGroupCardID.
        if (mContext instanceof SearchContactsActivity) {
            SearchContactsActivity activity = (SearchContactsActivity) mContext;
            return activity.mIsCardViewerLayoutExist && item.mCardID.equals(activity.mSelectedGroupCardID);
        }
        return false;
    }

    protected void bindMark(ViewHolder holder, EntryItem item, int position) {
        // One of the two colours is set on every bind, so unmarking a row needs no separate reset.
        holder.mContainer.setBackgroundColor(isSelected(item)
                ? mContext.getResources().getColor(R.color.background_ListView_Item_Selected)
                : mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));

        Bitmap bitmap = null;
        // Loading happens during binding; running out of memory is caught and treated like a
        // missing thumbnail.
        try {
            bitmap = ImageManager.loadThumbnailForLayout(mContext, item.mCardID);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // A missing thumbnail, for any reason, shows the bg_no_card drawable.
        if (bitmap == null)
            holder.mImageViewProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
        else
            holder.mImageViewProfile.setImageBitmap(bitmap);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Row data copied from one card; mCardID links the row back to that card for marking and
     * thumbnails.
     */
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
        public final ImageView mImageViewProfile;
        public final CheckBox mCheckBox;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;

        /**
         * Looks up the views once per holder; mCheckBox stays null when the layout has no
         * checkBox_Select view.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            mContainer = (FrameLayout) itemView.findViewById(R.id.frameLayout_Container);
            mImageViewProfile = (ImageView) itemView.findViewById(R.id.imageView_Profile);
            mCheckBox = (CheckBox) itemView.findViewById(R.id.checkBox_Select);
            mTextViewPrimaryText = (TextView) itemView.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = (TextView) itemView.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = (TextView) itemView.findViewById(R.id.textView_TertiaryText);
        }
    }

    /**
     * viewType is always TYPE_ENTRY; position is the card's index in the list.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int viewType, int section, int position);

        boolean onItemLongClick(View view, int viewType, int section, int position);
    }
}
