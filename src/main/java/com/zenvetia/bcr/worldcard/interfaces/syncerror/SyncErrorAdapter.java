/*
 * Turns a flat list of sync-error records into rows for a RecyclerView with section headers.
 * putItems treats element 0 as a summary that carries only a count of missing cards, and every
 * later element as one known card. It builds a list of rows, each either a header or an entry, and
 * getItemViewType, onCreateViewHolder and onBindViewHolder all read that list by position. A click
 * reports both the row's adapter position and its index among rows of the same type, so a caller
 * can map the click back to the source list.
 */
package com.zenvetia.bcr.worldcard.interfaces.syncerror;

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

import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.SyncErrorContactInfo;

import java.util.ArrayList;
import java.util.List;

public class SyncErrorAdapter extends RecyclerView.Adapter<SyncErrorAdapter.ViewHolder> {
    public static final int TYPE_ENTRY	= 0;
    public static final int TYPE_SECTION = 1;

    /**
     * Flattened rows, rebuilt by each putItems call; every position RecyclerView asks about is an
     * index into this list.
     */
    private List<Item> mItems = new ArrayList<>();
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;

    public SyncErrorAdapter(Context context, ArrayList<SyncErrorContactInfo> items) {
        mContext = context;
        putItems(items);
    }

    /**
     * For input [summary with count 2, A, B] this yields five rows: header, count entry, header,
     * A, B. With a count of 0 the first pair is skipped and it yields header, A, B. Null or empty
     * input leaves no rows.
     */
    public void putItems(ArrayList<SyncErrorContactInfo> items) {
        mItems.clear();
        if (items != null && items.size() > 0) {
            // Element 0 is read only for its missing-card count and is never shown as a card; the
            // count becomes the entry's number and the entry is marked not found.
            if (items.get(0).mNotFoundCardNumber > 0) {
                final SyncErrorContactInfo syncErrorContactInfo = items.get(0);
                mItems.add(new SectionItem("未知的聯絡人"));
                mItems.add(new EntryItem(false, syncErrorContactInfo.mGuid, syncErrorContactInfo.mNotFoundCardNumber, syncErrorContactInfo.mDisplayName, syncErrorContactInfo.mMessage));
            }
            // Elements 1 onward become found entries whose number is the error code, not a count.
            if (items.size() > 1) {
                mItems.add(new SectionItem("已知的聯絡人"));
                for (int i = 1; i < items.size(); i++) {
                    final SyncErrorContactInfo syncErrorContactInfo = items.get(i);
                    mItems.add(new EntryItem(true, syncErrorContactInfo.mGuid, syncErrorContactInfo.mErrorCode, syncErrorContactInfo.mDisplayName, syncErrorContactInfo.mMessage));
                }
            }

        }
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Row base type; mViewType must be TYPE_ENTRY or TYPE_SECTION, since those are the only values
     * onCreateViewHolder can inflate a layout for.
     */
    public static class Item {
        public int mViewType;
    }

    public static class EntryItem extends Item {
        public boolean mHasFound;
        /**
         * Holds the missing-card count when mHasFound is false and the sync error code when it is
         * true.
         */
        public int mNumber;
        public String mName;
        public String mGuid;
        public String mMessage;

        public EntryItem(boolean hasFound, String guid, int number, String name, String message) {
            mViewType 	= TYPE_ENTRY;
            mHasFound = hasFound;
            mGuid = guid;
            mName = name;
            mNumber = number;
            mMessage = message;
        }
    }

    public static class SectionItem extends Item {
        public String mText;
        public SectionItem(String text) {
            mViewType 	= TYPE_SECTION;
            mText 			= text;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the two constants, but putItems only ever
        // creates those two.
        View view = null;

        switch(viewType) {
            case TYPE_ENTRY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_entry, parent, false);
                break;

            case TYPE_SECTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_section, parent, false);
                break;
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // Computed once at bind time and captured by the click listener below, while position is
        // read again at click time.
        final int typePosition = positionToTypePosition(position);
        int viewType = getItem(position).mViewType;

        switch(viewType) {
            case TYPE_ENTRY:
                viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mOnItemClickListener != null) {

                            // Reads the holder's current position when clicked rather than the
                            // position it was bound at.
                            final int position = viewHolder.getAdapterPosition();
                            final int viewType = mItems.get(position).mViewType;
                            mOnItemClickListener.onItemClick(view, viewType, position, typePosition);
                        }
                    }
                });

                // Resets the background on every bind, because recycled holders may carry over
                // state from an earlier row.
                viewHolder.mContainer.setBackgroundColor(mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));

                // Found rows show name, error code, message and thumbnail; the count row shows
                // only its number and the placeholder.
                if (((EntryItem) getItem(position)).mHasFound) {
                    final String name = ((EntryItem) getItem(position)).mName;
                    if (StringUtil.isValid(name))
                        viewHolder.mTextViewPrimaryText.setText(name);
                    else
                        viewHolder.mTextViewPrimaryText.setText(R.string.Com_NoName);

                    // For found entries the number shown here is the sync error code.
                    viewHolder.mTextViewSecondaryText.setText(String.valueOf(((EntryItem) getItem(position)).mNumber));

                    viewHolder.mTextViewTertiaryText.setText(((EntryItem) getItem(position)).mMessage);

                    // 圖片
                    final Bitmap bitmap = loadBitmap(position);
                    if (bitmap == null)
                        viewHolder.mImageViewProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
                    else
                        viewHolder.mImageViewProfile.setImageBitmap(bitmap);

                } else {
                    // For the not-found entry the number is the count of missing cards, shown as
                    // the main text; the other fields are cleared so a recycled holder shows no
                    // leftover text.
                    viewHolder.mTextViewPrimaryText.setText(String.valueOf(((EntryItem) getItem(position)).mNumber));
                    viewHolder.mTextViewSecondaryText.setText("");
                    viewHolder.mTextViewTertiaryText.setText("");
                    viewHolder.mImageViewProfile.setImageResource(R.drawable.bg_no_card);
                }

                break;

            case TYPE_SECTION:
                viewHolder.mTextViewText.setText(((SectionItem) getItem(position)).mText);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int viewType, int position, int typePosition);
        boolean onItemLongClick(View view, int viewType, int position, int typePosition);
    }

    /**
     * Returns the zero-based index of the row among rows of the same type. For rows [header,
     * count, header, A, B], position 3 (A) matches entries at 1 and 3, giving 1. Position 2
     * matches headers at 0 and 2, also giving 1.
     */
    public int positionToTypePosition(int position) {
        int typePosition = -1;
        int viewType = getItem(position).mViewType;

        // Runs from 0 through position inclusive, so each call costs time linear in position.
        for (int index = 0; index <= position; index++) {
            if (viewType == getItem(index).mViewType)
                typePosition++;
        }

        return typePosition;
    }

    /**
     * Entry and section rows share this holder; findViewById returns null for any id missing from
     * the inflated layout, so binding touches only the fields of its own row type.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout 	mContainer;
        public final CheckBox mCheckBox;
        public final FrameLayout mFrameLayoutSelect;
        public final TextView mTextViewText;
        public final ImageView mImageViewProfile;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;
        public final ImageView mImageViewUnverified;

        public ViewHolder(View view) {
            super(view);
            mContainer 				= (FrameLayout) view.findViewById(R.id.frameLayout_Container);
            mCheckBox 				= (CheckBox) view.findViewById(R.id.checkBox_Select);
            mFrameLayoutSelect 		= (FrameLayout) view.findViewById(R.id.frameLayout_Select);
            mTextViewText 			= (TextView) view.findViewById(R.id.textView_Text);
            mImageViewProfile 		= (ImageView) view.findViewById(R.id.imageView_Profile);
            mTextViewPrimaryText 	= (TextView) view.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText 	= (TextView) view.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText		= (TextView) view.findViewById(R.id.textView_TertiaryText);
            mImageViewUnverified 	= (ImageView) view.findViewById(R.id.imageView_Unverified);
        }
    }

    /**
     * Returns null when the thumbnail is missing or when decoding runs out of memory, and the
     * caller then shows the placeholder image.
     */
    private Bitmap loadBitmap(int position) {
        Bitmap bitmap = null;
        try {
            bitmap = ImageManager.loadThumbnailForLayout(mContext, ((SyncErrorAdapter.EntryItem) getItem(position)).mGuid);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
