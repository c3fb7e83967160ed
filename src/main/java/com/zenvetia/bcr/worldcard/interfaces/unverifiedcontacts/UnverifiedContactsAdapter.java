/*
 * Binds a flat list of entry and section items to a RecyclerView of contact rows. putItems
 * rebuilds the list from card models as entry rows only and does not notify the RecyclerView, so
 * the caller has to call a notify method afterwards. Binding fills the three texts in slanted
 * type, shows the unverified icon and loads the card thumbnail synchronously, showing a
 * placeholder when no bitmap comes back. Row clicks and long clicks are forwarded to an optional
 * listener with the absolute position and the position among rows of the same type. onViewRecycled
 * clears the images, and each bind sets them again.
 */
package com.zenvetia.bcr.worldcard.interfaces.unverifiedcontacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnverifiedContactsAdapter extends RecyclerView.Adapter<UnverifiedContactsAdapter.ViewHolder> {
    /**
     * View type codes, stored in Item.mViewType and returned by getItemViewType.
     */
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;

    private static final String TAG = "UnverifiedContactsAdapter";

    private Context mContext;

    /**
     * Read by binding and by the click listeners, so it should only change together with a notify
     * call.
     */
    private List<Item> mItems = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;

    private HashMap<ViewHolder, AsyncTask> mTaskMap = new HashMap<>();

    public UnverifiedContactsAdapter(Context context) {
        mContext = context;
    }

    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so changes made to cardModelArray during
     * the loop do not throw. No SectionItem is ever added here.
     */
    public void putItems(CopyOnWriteArrayList<CardModel> cardModelArray) {
        mItems.clear();

        for (CardModel cardModel : cardModelArray) {
            mItems.add(new EntryItem(cardModel.mID, cardModel.mDisplayName, cardModel.mDisplayCompany, cardModel.mDisplayJobTitle));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any viewType other than the two constants leaves view null, and the ViewHolder
        // constructor would then throw a NullPointerException.
        View view = null;

        switch (viewType) {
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
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Listeners are set again on every bind and keep the position given to that bind, not the
        // holder's current adapter position.
        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the click is ignored.
                if(mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(v, mItems.get(position).mViewType, position, positionToTypePosition(position));
            }
        });

        holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long click is reported as consumed only when a listener exists and returns
                // true.
                if(mOnItemClickListener != null)
                    if(mOnItemClickListener.onItemLongClick(v, mItems.get(position).mViewType, position, positionToTypePosition(position)))
                        return true;

                return false;
            }
        });

        switch (mItems.get(position).mViewType) {
            case TYPE_ENTRY:
                String primaryText = ((EntryItem) mItems.get(position)).mPrimaryText;
                // When primaryText fails StringUtil.isValid, the row shows the no-name string
                // instead.
                if (StringUtil.isValid(primaryText)) {
                    holder.mTextViewPrimaryText.setText(primaryText);
                } else {
                    holder.mTextViewPrimaryText.setText(R.string.Com_NoName);
                }
                holder.mTextViewSecondaryText.setText(((EntryItem) mItems.get(position)).mSecondaryText);
                holder.mTextViewTertiaryText.setText(((EntryItem) mItems.get(position)).mTertiaryText);

                // A negative skew slants glyphs to the right, like italics; it is set on each
                // TextView's own paint, so it stays set after the holder is recycled.
                holder.mTextViewPrimaryText.getPaint().setTextSkewX(-0.25f);
                holder.mTextViewSecondaryText.getPaint().setTextSkewX(-0.25f);
                holder.mTextViewTertiaryText.getPaint().setTextSkewX(-0.25f);

                // Restores the drawable captured when the holder was created, because
                // onViewRecycled clears this image view.
                holder.mImageViewUnverified.setImageDrawable(holder.mUnverifiedDrawable);
                holder.mImageViewUnverified.setVisibility(View.VISIBLE);

                // Runs on the UI thread during bind; null, from a missing thumbnail or a caught
                // OutOfMemoryError, shows the bg_no_card placeholder.
                Bitmap bitmap = loadBitmap(position);

                if (bitmap == null) {
                    holder.mImageViewProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
                } else {
                    holder.mImageViewProfile.setImageBitmap(bitmap);
                }
                break;

            case TYPE_SECTION:
                holder.mTextViewText.setText(((SectionItem) mItems.get(position)).mText);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Counts the items at indexes 0 to position that share the item's view type, minus one.
     * Example: types [S, E, E, S, E] and position 4 count entries at 1, 2 and 4, giving 2. The
     * cost grows with position.
     */
    public int positionToTypePosition(int position) {
        int typePosition = -1;
        int viewType = mItems.get(position).mViewType;

        for (int tempPosition = 0; tempPosition <= position; tempPosition++) {
            if (viewType == mItems.get(tempPosition).mViewType)
                typePosition++;
        }

        return typePosition;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);

        // Clearing the images stops a recycled row from showing the previous card; the null checks
        // cover layouts that lack these views.
        if (holder.mImageViewProfile != null) {
            holder.mImageViewProfile.setImageDrawable(null);
            holder.mImageViewProfile.setImageBitmap(null);
        }

        if (holder.mImageViewUnverified != null) {
            holder.mImageViewUnverified.setImageDrawable(null);
            holder.mImageViewUnverified.setImageBitmap(null);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final TextView mTextViewText;
        public final ImageView mImageViewProfile;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;
        public final ImageView mImageViewUnverified;
        /**
         * Captured once from the inflated layout, before onViewRecycled can clear the image view.
         */
        private final Drawable mUnverifiedDrawable;

        public ViewHolder(View itemView) {
            super(itemView);
            // Entry and section rows share this holder, so each findViewById returns null when the
            // inflated layout has no view with that id.
            mContainer = (FrameLayout)itemView.findViewById(R.id.frameLayout_Container);
            mTextViewText = (TextView)itemView.findViewById(R.id.textView_Text);
            mImageViewProfile = (ImageView)itemView.findViewById(R.id.imageView_Profile);
            mTextViewPrimaryText = (TextView)itemView.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = (TextView)itemView.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = (TextView)itemView.findViewById(R.id.textView_TertiaryText);
            mImageViewUnverified = (ImageView)itemView.findViewById(R.id.imageView_Unverified);
            mUnverifiedDrawable = mImageViewUnverified != null ? mImageViewUnverified.getDrawable() : null;
        }
    }

    /**
     * An OutOfMemoryError while loading is caught and printed, and null is returned so binding
     * falls back to the placeholder.
     */
    private Bitmap loadBitmap(int position) {
        Bitmap bitmap = null;

        try {
            bitmap = ImageManager.loadThumbnailForLayout(mContext, ((EntryItem) mItems.get(position)).mCardID);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Runs loadBitmap for a position off the UI thread, sets the bitmap on the holder only when it
     * is non-null, then removes the holder from mTaskMap.
     */
    class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        private ViewHolder mViewHolder;
        private int mPosition;
        private int mWidth = 0;
        private int mHeight = 0;

        public LoadImageTask(ViewHolder viewHolder, int position) {
            mViewHolder = viewHolder;
            mPosition = position;

            mWidth = viewHolder.mImageViewProfile.getLayoutParams().width;
            mHeight = mViewHolder.mImageViewProfile.getLayoutParams().height;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(mPosition);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                mViewHolder.mImageViewProfile.setImageBitmap(bitmap);
            }
            mTaskMap.remove(mViewHolder);
        }
    }

    /**
     * Base row type; mViewType decides the layout and which cast binding uses.
     */
    public static class Item {
        public int mViewType;
    }

    public static class SectionItem extends Item {
        public String mText;

        public SectionItem(String text) {
            mViewType = TYPE_SECTION;
            mText = text;
        }
    }

    public static class EntryItem extends Item {
        public String mCardID;
        public String mPrimaryText;
        public String mSecondaryText;
        public String mTertiaryText;

        public EntryItem(String cardID, String primaryText, String secondaryText, String tertiaryText) {
            mViewType = TYPE_ENTRY;
            mCardID = cardID;
            mPrimaryText = primaryText;
            mSecondaryText = secondaryText;
            mTertiaryText = tertiaryText;
        }
    }

    /**
     * typePosition is the value of positionToTypePosition; returning true from onItemLongClick
     * marks the long click as consumed.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int viewType, int position, int typePosition);

        boolean onItemLongClick(View v, int viewType, int position, int typePosition);
    }
}
