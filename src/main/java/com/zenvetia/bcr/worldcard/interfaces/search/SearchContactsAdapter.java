package com.zenvetia.bcr.worldcard.interfaces.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * also the card's index in that list.
 */
public class SearchContactsAdapter extends RecyclerView.Adapter<SearchContactsAdapter.ViewHolder> {
    public static final int TYPE_ENTRY = 0;

    private Context mContext;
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_entry, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final EntryItem item = mItems.get(position);

        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(v, TYPE_ENTRY, holder.getAdapterPosition(), holder.getAdapterPosition());
            }
        });
        holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickListener != null)
                    return mOnItemClickListener.onItemLongClick(v, TYPE_ENTRY, holder.getAdapterPosition(), holder.getAdapterPosition());
                return false;
            }
        });

        if (StringUtil.isValid(item.mPrimaryText))
            holder.mTextViewPrimaryText.setText(item.mPrimaryText);
        else
            holder.mTextViewPrimaryText.setText(R.string.Com_NoName);
        holder.mTextViewSecondaryText.setText(item.mSecondaryText);
        holder.mTextViewTertiaryText.setText(item.mTertiaryText);

        // In the two-pane layout the card shown beside the list is marked.
        boolean isSelected = false;
        if (mContext instanceof SearchContactsActivity) {
            SearchContactsActivity activity = (SearchContactsActivity) mContext;
            isSelected = activity.mIsCardViewerLayoutExist && item.mCardID.equals(activity.mSelectedGroupCardID);
        }
        holder.mContainer.setBackgroundColor(isSelected
                ? mContext.getResources().getColor(R.color.background_ListView_Item_Selected)
                : mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));

        Bitmap bitmap = null;
        try {
            bitmap = ImageManager.loadThumbnailForLayout(mContext, item.mCardID);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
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
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;

        public ViewHolder(View itemView) {
            super(itemView);
            mContainer = (FrameLayout) itemView.findViewById(R.id.frameLayout_Container);
            mImageViewProfile = (ImageView) itemView.findViewById(R.id.imageView_Profile);
            mTextViewPrimaryText = (TextView) itemView.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = (TextView) itemView.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = (TextView) itemView.findViewById(R.id.textView_TertiaryText);
        }
    }

    /**
     * position is the row, and since every row is a card, also the card's index in the list.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int groupPosition, int childPosition, int position);

        boolean onItemLongClick(View v, int groupPosition, int childPosition, int position);
    }
}
