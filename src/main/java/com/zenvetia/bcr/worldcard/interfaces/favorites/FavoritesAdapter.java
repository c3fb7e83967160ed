/*
 * Backs a RecyclerView of favorite cards, where each row is an entry, a section heading or a
 * closing end marker, chosen by the view type stored in each Item. Card models are turned into
 * EntryItems plus one trailing end item and loaded through setItems; binding an entry fills its
 * texts, verification styling, thumbnail and preferred-action icon. Tapping an entry's action
 * button runs that preferred action on the full card read through DBManager, while a long press
 * opens a PopupSheet that writes a new preference and asks MainActivity to reload. Between binds,
 * mCardID remembers the card whose popup was opened, so the popup can be closed once that card is
 * gone or no longer a favorite.
 */
package com.zenvetia.bcr.worldcard.interfaces.favorites;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.interfaces.normals.sheets.PopupSheet;
import com.zenvetia.bcr.worldcard.managers.ActionManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Card;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> {

    /**
     * View type codes stored in Item.mViewType and returned from getItemViewType;
     * onCreateViewHolder picks a layout for each code.
     */
    public static final int TYPE_SECTION = 1;
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION_END = 2;


    /**
     * Card whose action popup was last opened by a long press; set to the empty string once that
     * card is found missing.
     */
    private String mCardID;
    private Context mContext;
    private List<Item> mItems = new ArrayList<>();
    /**
     * Most recent popup, kept so later binds and the popup's own row click can dismiss it.
     */
    private PopupSheet mPopupSheet;

    private OnItemClickListener mOnItemClickListener;


    // Constructor
    public FavoritesAdapter(Context context) {
        mContext = context;
    }

    /**
     * A null model list leaves the adapter empty, because sortItems then returns null and setItems
     * adds nothing.
     */
    public FavoritesAdapter(Context context, CopyOnWriteArrayList<CardModel> mListCardModels) {
        mContext = context;
        setItems(sortItems(mListCardModels));
    }


    // Public Method
    public List<Item> sortItems(CopyOnWriteArrayList<CardModel> mListCardModels) {
        // Keeps the input order: each model becomes one EntryItem with its unverified flag false,
        // and one EndSectionItem is appended, so an empty input yields a single end marker and
        // three models yield four items.
        if (null == mListCardModels)
            return null;
        List<Item> tmpList = new ArrayList<>();
        for (CardModel cardModel : mListCardModels) {
            tmpList.add(new FavoritesAdapter.EntryItem(cardModel.mID, cardModel.mDisplayName, cardModel.mDisplayCompany, cardModel.mDisplayJobTitle, cardModel.mPrefAction, false));
        }
        tmpList.add(new FavoritesAdapter.EndSectionItem());

        return tmpList;
    }

    /**
     * Replaces the contents in place rather than swapping the list reference, and a null argument
     * leaves the adapter empty. The first notify reports the cleared state before the new items
     * are added.
     */
    public void setItems(List<Item> items) {
        if (mItems != null) {
            mItems.clear();
            this.notifyDataSetChanged();
            if (items != null)
                mItems.addAll(items);
            notifyDataSetChanged();
        }
    }

    public void notifyAllRange() {
        notifyDataSetChanged();
    }

    public Item getItem(int pos) {
        return mItems.get(pos);
    }


    // Adapter
    @Override
    public int getItemViewType(int position) {
        // Each Item subclass sets mViewType in its constructor, so this returns 0, 1 or 2 for the
        // shown subclasses.
        return mItems.get(position).mViewType;
    }

    @Override
    public FavoritesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case TYPE_SECTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_section, parent, false);
                break;
            case TYPE_ENTRY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_entry, parent, false);
                break;
            case TYPE_SECTION_END:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_section_end, parent, false);
                break;
        }
        // One ViewHolder class serves all three layouts; views absent from the inflated layout are
        // left null in it.
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Both row listeners are set again on every bind and read the item at the position
        // captured for this bind.
        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(v, mItems.get(position).mViewType, position, positionToTypePosition(position));
            }
        });

        holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press is consumed only when a listener exists and returns true.
                if (mOnItemClickListener != null)
                    if (mOnItemClickListener.onItemLongClick(v, mItems.get(position).mViewType, position, positionToTypePosition(position)))
                        return true;
                return false;
            }
        });

        int viewType = mItems.get(position).mViewType;
        switch (viewType) {
            case TYPE_SECTION:
                // Section rows carry only a heading text.
                holder.mTextViewText.setText(((SectionItem)mItems.get(position)).mText);
                break;
            case TYPE_ENTRY:
                // Card Holder Item
                // Background
                if (MainActivity.mIsCardViewerLayoutExist &&
                        ((EntryItem)mItems.get(position)).mCardID.equals(MainActivity.mSelectedFavoriteCardID))
                    holder.mContainer.setBackgroundColor(mContext.getResources().getColor(R.color.background_ListView_Item_Selected));
                else
                    holder.mContainer.setBackgroundColor(mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));

                // Primary Text
                String primaryText = ((EntryItem)mItems.get(position)).mPrimaryText;
                // A name that StringUtil.isValid rejects falls back to the no-name string
                // resource.
                if (StringUtil.isValid(primaryText))
                    holder.mTextViewPrimaryText.setText(primaryText);
                else
                    holder.mTextViewPrimaryText.setText(R.string.Com_NoName);

                // Secondary Text
                holder.mTextViewSecondaryText.setText(((EntryItem)mItems.get(position)).mSecondaryText);

                // Tertiary Text
                holder.mTextViewTertiaryText.setText(((EntryItem)mItems.get(position)).mTertiaryText);

                // Reset Text Status
                holder.mTextViewPrimaryText.setTypeface(null, Typeface.NORMAL);
                // Holders are reused across rows, so the bold and fake-bold state is cleared and
                // the unverified icon hidden before this row's own state is applied.
                holder.mTextViewPrimaryText.getPaint().setFakeBoldText(false);
                holder.mTextViewSecondaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewSecondaryText.getPaint().setFakeBoldText(false);
                holder.mTextViewTertiaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewTertiaryText.getPaint().setFakeBoldText(false);
                holder.mImageViewUnverified.setVisibility(View.GONE);

                // Unverified cards get a leftward text skew on all three lines and the icon
                // restored from the drawable saved when the holder was built, since onViewRecycled
                // clears the icon's image.
                if (DBManager.mCard.isUnVerifiedCard(((EntryItem)mItems.get(position)).mCardID)) {
                    holder.mTextViewPrimaryText.getPaint().setTextSkewX(-0.25f);
                    holder.mTextViewSecondaryText.getPaint().setTextSkewX(-0.25f);
                    holder.mTextViewTertiaryText.getPaint().setTextSkewX(-0.25f);
                    holder.mImageViewUnverified.setImageDrawable(holder.mUnverifiedDrawable);
                    holder.mImageViewUnverified.setVisibility(View.VISIBLE);
                }

                // Profile Image
                Bitmap profile = loadBitmap(position);

                // A null thumbnail, including one lost to an OutOfMemoryError in loadBitmap, shows
                // the no-card placeholder.
                if (profile == null)
                    holder.mImageViewProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
                else
                    holder.mImageViewProfile.setImageBitmap(profile);

                // Preferred Action
                holder.mImageViewActionIcon.setImageResource(CardModelManager.getActionResourceID(((EntryItem)mItems.get(position)).mPrefAction));

                // Show Action Button
                holder.mImageViewActionButton.setVisibility(View.VISIBLE);

                // Only the row at position 0 assigns this resource id to its action button.
                if (position == 0)
                    holder.mImageViewActionButton.setId(R.id.tips_favoritesholder_action_button);

                holder.mImageViewActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Do preferred action
                        int action = ((EntryItem) mItems.get(position)).mPrefAction;

                        // Preference 0 means no action is set, so the tap does nothing.
                        if (action == 0)
                            return; // No action

                        // The card is checked against all cards first; a deleted one only shows a
                        // toast.
                        if (!DBManager.mCard.queryCardExist(((EntryItem) mItems.get(position)).mCardID, Global.DEFAULT_UUID.ALL)) {
                            Toast.makeText(mContext, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The full card is loaded to read its normalized field groups; the switch
                        // uses group 1 for cases 1 and 2, group 2 for case 3 and group 4 for case
                        // 4.
                        CardModel cardModel = DBManager.mCard.queryCompletedCard(mContext, ((EntryItem) mItems.get(position)).mCardID);
                        if (cardModel == null)
                            return;

                        // Each successful branch records the action as the card's last action
                        // before launching the intent; a missing value shows a toast instead.
                        switch (action) {
                            case 1: {
                                // Case 1 dials the first value in field group 1.
                                if (cardModel != null && cardModel.mNormalizedFields.get(1).size() > 0) {
                                    DBManager.mCard.updateLastAction(((EntryItem) mItems.get(position)).mCardID, action);
                                    ActionManager.doActionIntentPhone(mContext, cardModel.mNormalizedFields.get(1).get(0).mValue);
                                } else {
                                    Toast.makeText(mContext, R.string.Tip_NoPhone, Toast.LENGTH_LONG).show();
                                }
                                break;
                            }

                            case 2: {
                                // Case 2 needs group 1 to be non-empty, then asks DBManager for
                                // one number, passing the codes below in this order, and sends an
                                // SMS to it; an invalid result shows the same no-phone toast.
                                if (cardModel != null && cardModel.mNormalizedFields.get(1).size() > 0) {
                                    // Phone labels in order of preference
                                    String Number = DBManager.mCard.queryActionFieldValuesByPriority(mContext,
                                                        ((EntryItem) mItems.get(position)).mCardID, 2,
                                                               603, 605,
                                                                601, 602,
                                                                 604, 611);

                                    if (StringUtil.isValid(Number)) {
                                        DBManager.mCard.updateLastAction(((EntryItem) mItems.get(position)).mCardID, action);
                                        ActionManager.doActionIntentSMS(mContext, Number);
                                    } else {
                                        Toast.makeText(mContext, R.string.Tip_NoPhone, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(mContext, R.string.Tip_NoPhone, Toast.LENGTH_LONG).show();
                                }
                                break;
                            }

                            case 3: {
                                // Case 3 opens email to the first value in group 2.
                                if (cardModel != null && cardModel.mNormalizedFields.get(2).size() > 0) {
                                    DBManager.mCard.updateLastAction(((EntryItem) mItems.get(position)).mCardID, action);
                                    ActionManager.doActionIntentEmail(mContext, cardModel.mNormalizedFields.get(2).get(0).mValue);
                                } else {
                                    Toast.makeText(mContext, R.string.Tip_NoEmail, Toast.LENGTH_LONG).show();
                                }
                                break;
                            }

                            case 4: {
                                // Case 4 opens a map for the first entry of group 4, passing its
                                // mData through getMapSearchableAddress.
                                if (cardModel != null && cardModel.mNormalizedFields.get(4).size() > 0) {
                                    DBManager.mCard.updateLastAction(((EntryItem) mItems.get(position)).mCardID, action);
                                    ActionManager.doActionIntentAddress(mContext,
                                            CardModelManager.getMapSearchableAddress(cardModel.mNormalizedFields.get(4).get(0).mData));
                                } else {
                                    Toast.makeText(mContext, R.string.Tip_NoAddress, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });

                // A long press stores this row's card in the mCardID field rather than a local, so
                // the popup's handler and later binds can check whether that card still exists.
                holder.mImageViewActionButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Show pref action popup and set new favorite pref

                        mCardID = ((EntryItem) mItems.get(position)).mCardID;

                        // Popup rows are in the same order as the icon array below, so row index n
                        // writes preference n + 1; for example the third row writes 3.
                        AdapterView.OnItemClickListener clickPreferredAction = new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The card may have been deleted while the popup was open; then
                                // nothing is written.
                                if (!DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                                    Toast.makeText(mContext, R.string.Tip_NoCard_Deleted, Toast.LENGTH_LONG).show();
                                } else {
                                    switch (position) {
                                        case 0:
                                            DBManager.mCard.updateFavoritePref(mCardID, 1);
                                            break;
                                        case 1:
                                            DBManager.mCard.updateFavoritePref(mCardID, 2);
                                            break;
                                        case 2:
                                            DBManager.mCard.updateFavoritePref(mCardID, 3);
                                            break;
                                        case 3:
                                            DBManager.mCard.updateFavoritePref(mCardID, 4);
                                            break;
                                    }

                                    // The shared flag is set before the call, so another selection
                                    // during the reload does not start a second one; the cast
                                    // needs the context to be a MainActivity.
                                    if (!MainActivity.mIsReloading) {
                                        MainActivity.mIsReloading = true;
                                        ((MainActivity)mContext).reloadCardHolders(true, false, true, false);
                                    }
                                }

                                // The popup is closed whether or not the card still exists; it is
                                // not dismissed while the activity is finishing, and any exception
                                // is only printed.
                                if (mContext instanceof Activity) {
                                    final Activity activity = (Activity) mContext;
                                    try {
                                        if (null != mPopupSheet && mPopupSheet.isShowing() && !activity.isFinishing())
                                            mPopupSheet.dismiss();
                                    } catch (final Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        };

                        // A new PopupSheet is built for each long press and replaces the stored
                        // one.
                        mPopupSheet = new PopupSheet(mContext, FavoritesFragment.mLayoutInflater,
                                new int[]{CardModelManager.getActionResourceID(1),
                                        CardModelManager.getActionResourceID(2),
                                        CardModelManager.getActionResourceID(3),
                                        CardModelManager.getActionResourceID(4)}, clickPreferredAction);

                        mPopupSheet.show(view);

                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
                break;
            case TYPE_SECTION_END:
                break;
        }

        // Runs for every bound row of any type: if the popup's card no longer exists at all, the
        // remembered id is cleared, the popup closed and the method returns early.
        if (mCardID != null && mCardID.length() > 0) {
            if (!DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.ALL)) {
                mCardID = "";

                if (mContext instanceof Activity) {
                    final Activity activity = (Activity) mContext;
                    try {
                        if (null != mPopupSheet && mPopupSheet.isShowing() && !activity.isFinishing())
                            mPopupSheet.dismiss();
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return;
            }
        }

        // Otherwise a card that still exists but is no longer among the favorites also closes the
        // popup.
        if (mCardID != null && mCardID.length() > 0) {

            if (!DBManager.mCard.queryCardExist(mCardID, Global.DEFAULT_UUID.FAVORITES)) {
                mCardID = "";

                if (mContext instanceof Activity) {
                    final Activity activity = (Activity) mContext;
                    try {
                        if (null != mPopupSheet && mPopupSheet.isShowing() && !activity.isFinishing())
                            mPopupSheet.dismiss();
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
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
     * Counts the items up to and including position that share its view type, minus one, giving a
     * zero-based index within that type. With items entry, entry, end, position 1 gives 1 and
     * position 2 gives 0.
     */
    public int positionToTypePosition(int position) {
        int num = -1;

        int viewType = mItems.get(position).mViewType;

        for (int i = 0; i <= position; i++) {
            if (viewType == mItems.get(i).mViewType)
                num++;
        }

        return num;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Clearing the images makes a recycled holder drop its references to the bitmaps; the next
        // bind sets them again.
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

    /**
     * Returns null when the thumbnail load throws OutOfMemoryError, letting the bind show its
     * placeholder; other exceptions are not caught here.
     */
    private Bitmap loadBitmap(int position) {
        Bitmap bitmap = null;
        try {
            bitmap = ImageManager.loadThumbnailForLayout(mContext, ((FavoritesAdapter.EntryItem) mItems.get(position)).mCardID);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return bitmap;
    }


    // ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final TextView mTextViewText;

        public final ImageView mImageViewProfile;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;
        public final ImageView mImageViewActionIcon;
        public final FrameLayout mImageViewActionButton;
        public final ImageView mImageViewUnverified;
        private final Drawable mUnverifiedDrawable;

        /**
         * Looks up the views of both entry and section layouts; findViewById returns null for
         * those the inflated layout lacks, so only the fields of the row's own type can be used.
         */
        public ViewHolder(View view) {
            super(view);

            // Section
            mContainer = (FrameLayout) view.findViewById(R.id.frameLayout_Container);
            mTextViewText = (TextView) view.findViewById(R.id.textView_Text);

            // Entry
            mImageViewProfile = (ImageView) view.findViewById(R.id.imageView_Profile);
            mTextViewPrimaryText = (TextView) view.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = (TextView) view.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = (TextView) view.findViewById(R.id.textView_TertiaryText);
            mImageViewActionIcon = (ImageView) view.findViewById(R.id.imageView_ActionIcon);
            mImageViewActionButton = (FrameLayout) view.findViewById(R.id.frameLayout_ActionButton);
            mImageViewUnverified = (ImageView) view.findViewById(R.id.imageView_Unverified);
            // Saves the layout's unverified icon so it can be put back after onViewRecycled clears
            // it.
            mUnverifiedDrawable = mImageViewUnverified != null ? mImageViewUnverified.getDrawable() : null;
        }
    }

    /**
     * typePosition is the value from positionToTypePosition, and onItemLongClick returning true
     * consumes the long press.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int viewType, int position, int typePosition);
        boolean onItemLongClick(View view, int viewType, int position, int typePosition);
    }

    // Items
    public static class Item {
        /**
         * Set by each subclass constructor to one of the TYPE_ codes.
         */
        public int mViewType;
    }

    public static class EntryItem extends Item {
        public String mCardID;
        public String mPrimaryText;
        public String mSecondaryText;
        public String mTertiaryText;
        public int mPrefAction;
        public boolean mIsUnverified;

        public EntryItem(String cardID, String primaryText, String secondaryText, String tertiaryText, int pref, boolean isUnverified) {
            mViewType = TYPE_ENTRY;
            mCardID = cardID;
            mPrimaryText = primaryText;
            mSecondaryText = secondaryText;
            mTertiaryText = tertiaryText;
            mPrefAction = pref;
            mIsUnverified = isUnverified;
        }
    }

    public static class EndSectionItem extends Item {
        public EndSectionItem() {
            mViewType = TYPE_SECTION_END;
        }
    }

    public static class SectionItem extends Item {
        public String mText;

        public SectionItem(String text) {
            mViewType = TYPE_SECTION;
            mText = text;
        }
    }
}
