/*
 * Shows Salesforce search records as a flat list of account rows, each holding the record id and
 * name, for the account-selection screen. Row data lives in mItems, and the row type of each Item
 * picks both the layout and the bind branch. Clicking an entry stores its position in mSelectedID,
 * reports the click to the listener, and then rebinds every row, so only that row shows the check
 * action. Row background highlighting reads the selected account id and a layout flag from the
 * host activity that mContext must be.
 */
package com.zenvetia.bcr.worldcard.interfaces.sfsearch;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.SalesforceSelectAccountActivity;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.retrofit.models.SalesForceSearchRecord;

import java.util.ArrayList;

public class SearchAccountAdapter extends RecyclerView.Adapter<SearchAccountAdapter.ViewHolder> {

    /**
     * Base for list rows: mViewType holds TYPE_ENTRY or TYPE_SECTION and is set by each subclass
     * constructor. getItemViewType and onBindViewHolder read it to pick the layout and the cast.
     */
    public static class Item {
        public int mViewType;
    }

    public static class EntryItem extends Item {

        /**
         * Record id in text form, compared with the activity's mSelectedAccountID to decide
         * whether the row is highlighted.
         */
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
     * Header row whose only bound value is mText, shown in mTextViewText of the section layout;
     * putItems builds entry rows only.
     */
    public static class SectionItem extends Item {
        public String mText;

        public SectionItem(String text) {
            mViewType = TYPE_SECTION;
            mText = text;
        }
    }

    private OnItemClickListener mOnItemClickListener;

    /**
     * Also used as RecyclerView view types: onCreateViewHolder maps 0 to the entry layout and 1 to
     * the section layout.
     */
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;


    /**
     * One holder class serves both layouts: findViewById returns null for ids absent from the
     * inflated layout, so a section holder has null entry views and an entry holder has null
     * mTextViewText.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final FrameLayout mContainer;
        public final TextView mTextViewText;
        public final ImageView mImageViewProfile;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;
        public final ImageView mImageViewUnverified;
        public final FrameLayout mAvatarLayout;
        public final FrameLayout mActionLayout;
        public final ImageView mActionIcon;

        public ViewHolder(View view) {
            super(view);

            mContainer = (FrameLayout) view.findViewById(R.id.frameLayout_Container);
            mTextViewText = (TextView) view.findViewById(R.id.textView_Text);
            mImageViewProfile = (ImageView) view.findViewById(R.id.imageView_Profile);

            mAvatarLayout = (FrameLayout) view.findViewById(R.id.frameLayout_Avatar);

            // The avatar is hidden once at creation because entry rows here never show one; the
            // null check covers the section layout.
            if (mAvatarLayout != null) {
                mAvatarLayout.setVisibility(View.GONE);
            }

            mTextViewPrimaryText = (TextView) view.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = (TextView) view.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = (TextView) view.findViewById(R.id.textView_TertiaryText);
            mImageViewUnverified = (ImageView) view.findViewById(R.id.imageView_Unverified);

            mActionLayout = (FrameLayout) view.findViewById(R.id.frameLayout_ActionButton);
            mActionIcon = (ImageView) view.findViewById(R.id.imageView_ActionIcon);

            // The check icon is set once here; bind only toggles mActionLayout to show or hide it.
            if (mActionIcon != null) {
                mActionIcon.setBackgroundResource(com.zenvetia.imageprocess.R.drawable.ic_done_h);
            }

        }
    }

    /**
     * Callbacks get both the adapter position and viewTypePosition, the index among rows of the
     * same type (see positionToTypePosition).
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int viewType, int position, int viewTypePosition);

        boolean onItemLongClick(View view, int viewType, int position, int viewTypePosition);
    }

    private ArrayList<Item> mItems = new ArrayList<Item>();
    private Context mContext;
    /**
     * Adapter position of the last clicked entry, or -1 for none.
     */
    private int mSelectedID = -1;

    public SearchAccountAdapter(Context context, ArrayList<SalesForceSearchRecord> searchRecords, boolean isRecently) {
        this.mContext = context;
        putItems(searchRecords, isRecently);
    }

    /**
     * Replaces all rows and clears the selection, since old positions no longer match. A null list
     * leaves the adapter empty. Each record becomes an entry with String.valueOf(id), its name and
     * empty secondary and tertiary text. No notify call is made here.
     */
    public void putItems(ArrayList<SalesForceSearchRecord> searchRecords, boolean isRecently) {
        mItems.clear();
        mSelectedID = -1;

        if (searchRecords != null) {
            if (isRecently) {
                for (SalesForceSearchRecord item : searchRecords) {
                    mItems.add(new EntryItem(String.valueOf(item.id), item.name, "", ""));
                }
            } else {
                for (SalesForceSearchRecord item : searchRecords) {
                    mItems.add(new EntryItem(String.valueOf(item.id), item.name, "", ""));
                }
            }
        }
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

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_entry, parent, false);
                break;

            case TYPE_SECTION:

                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_section, parent, false);
                break;

        }

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Computed once per bind and captured by both listeners below, so callbacks report the
        // values from the time of binding.
        final int viewTypePosition = positionToTypePosition(position);

        // The container id carries the position so the click handler can read it back with
        // v.getId(); binding row 3 sets id 3, and clicking it sets mSelectedID to 3.
        holder.mContainer.setId(position);

        holder.mContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Without a listener a click neither selects the row nor rebinds.
                if (mOnItemClickListener != null) {

                    // 顯示 Action Icon
                    FrameLayout actionLayout = (FrameLayout) v.findViewById(R.id.frameLayout_ActionButton);

                    if (actionLayout != null) {
                        actionLayout.setVisibility(View.VISIBLE);

                        mSelectedID = v.getId();
                    }



                    mOnItemClickListener.onItemClick(
                            v,
                            mItems.get(position).mViewType,
                            position,
                            viewTypePosition
                    );
                    // Rebinding every row hides the action layout of the previously selected row,
                    // because bind shows it only where mSelectedID equals the position.
                    notifyDataSetChanged();
                }
            }
        });

        holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                if (mOnItemClickListener != null) {
                    // The listener's return value decides whether the long click is consumed; with
                    // no listener, false lets default handling continue.
                    return mOnItemClickListener.onItemLongClick(
                            v,
                            mItems.get(position).mViewType,
                            position,
                            viewTypePosition
                    );
                }

                return false;
            }
        });

        switch (mItems.get(position).mViewType) {

            case TYPE_ENTRY:

                // Requires mContext to be a SalesforceSelectAccountActivity, or the cast throws.
                // The row is highlighted only when the card viewer layout exists and its id equals
                // the activity's selected account id.
                if (((SalesforceSelectAccountActivity) mContext).mIsCardViewerLayoutExist &&
                        ((SalesforceSelectAccountActivity) mContext).mSelectedAccountID.equals(((EntryItem) mItems.get(position)).mCardID)) {
                    // Highlight the selected account
                    holder.mContainer.setBackgroundColor(mContext.getResources().getColor(R.color.background_ListView_Item_Selected));

                } else {
                    holder.mContainer.setBackgroundColor(mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                }

                String primaryText = ((EntryItem) mItems.get(position)).mPrimaryText;

                // A name that StringUtil.isValid rejects is shown as the no-name placeholder
                // string.
                if (StringUtil.isValid(primaryText)) {
                    holder.mTextViewPrimaryText.setText(primaryText);
                } else {
                    holder.mTextViewPrimaryText.setText(R.string.Com_NoName);
                }

                // Secondary and tertiary text are bound but always hidden in this list.
                holder.mTextViewSecondaryText.setText(((EntryItem) mItems.get(position)).mSecondaryText);
                holder.mTextViewSecondaryText.setVisibility(View.GONE);

                holder.mTextViewTertiaryText.setText(((EntryItem) mItems.get(position)).mTertiaryText);
                holder.mTextViewTertiaryText.setVisibility(View.GONE);

                // Styles are reset on every bind because recycled holders may keep the style of an
                // earlier row.
                holder.mTextViewPrimaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewPrimaryText.getPaint().setFakeBoldText(false);

                holder.mTextViewSecondaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewSecondaryText.getPaint().setFakeBoldText(false);

                holder.mTextViewTertiaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewTertiaryText.getPaint().setFakeBoldText(false);

                holder.mImageViewUnverified.setVisibility(View.GONE);
                holder.mImageViewProfile.setVisibility(View.GONE);

                // With mSelectedID at -1 no row matches, so every action layout is hidden.
                if (mSelectedID == position) {
                    holder.mActionLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.mActionLayout.setVisibility(View.GONE);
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

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Counts rows with the same view type from index 0 through position and starts at -1, so the
     * first match gives 0. For types [S, E, E, S, E] and position 4, entries at 1, 2 and 4 give 2.
     */
    public int positionToTypePosition(int position) {
        int result = -1;
        int viewType = mItems.get(position).mViewType;

        for (int i = 0; i <= position; i++) {

            if (viewType == mItems.get(i).mViewType) {
                result++;
            }

        }

        return result;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder.mImageViewProfile != null) {
            holder.mImageViewProfile.setImageDrawable(null);
            holder.mImageViewProfile.setImageBitmap(null);
        }

        if (holder.mImageViewUnverified != null) {
            holder.mImageViewUnverified.setImageDrawable(null);
            holder.mImageViewUnverified.setImageBitmap(null);
        }
    }
}
