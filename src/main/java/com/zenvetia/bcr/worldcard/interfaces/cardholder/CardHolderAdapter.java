/*
 * Supplies a RecyclerView with a flat list of card rows grouped under section headers and closed
 * by an end marker. sortItems turns card models that are already in order into that list. It takes
 * each header's text from the card's index letter, or from its creation or modification time,
 * depending on the stored sort field; setItems then swaps the list in. Each item's mViewType
 * selects one of three layouts, and a single ViewHolder class serves all of them, so its view
 * fields are null wherever a layout lacks the id. Binding reports clicks with both the list
 * position and the position among items of the same kind.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.DBManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;
import com.zenvetia.phonetic.JNISDK_PHONETIC;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class CardHolderAdapter extends RecyclerView.Adapter<CardHolderAdapter.ViewHolder>
{
    private OnItemClickListener mOnItemClickListener;
    /**
     * The rows in display order; the field is never reassigned, only cleared and refilled by
     * setItems.
     */
    private List<Item> mItems = new ArrayList<>();
    private Context mContext;

    public CardHolderAdapter(Context context) {
        mContext = context;
    }

    /**
     * Builds the rows straight away; a null card list leaves the adapter empty.
     */
    public CardHolderAdapter(Context context, CopyOnWriteArrayList<CardModel> cardModels) {
        mContext = context;
        List<Item> items = sortItems(cardModels);
        if (items != null) {
            setItems(items);
        }
    }

    /**
     * A header is added only when an entry's tag differs from the tag of the entry before it, so
     * cards with equal tags must arrive next to each other or the header repeats. The card models
     * are also changed here: a card with no letter gets "#", and an empty created or modified time
     * is filled from the other one. Sort fields other than 0, 1, 4 and 5 give only the end marker,
     * and a null list returns null.
     */
    public List<Item> sortItems(CopyOnWriteArrayList<CardModel> cardModels) {
        if (cardModels == null) {
            return null;
        }

        // Holds the list's monitor for the whole build, so any code that synchronizes on the same
        // list waits until it finishes.
        synchronized (cardModels) {
            int sortField = AppPreferenceManager.getSortField(mContext);
            int sortLang = CardModelManager.getSortLangFromIndexMode(mContext);

            List<Item> items = new ArrayList<>();

            // tagData is the current entry's header text and lastTag the previous entry's; both
            // start empty, so the first entry with a non-empty tag opens a section.
            String tagData = "";
            String lastTag = "";

            if (sortField == 0 || sortField == 1) {

                for (CardModel data : cardModels) {
                    if (data.mLetter != null && data.mLetter.length() > 0) {
                        // sortLang comes from CardModelManager.getSortLangFromIndexMode; most of
                        // its values simply use the letter in upper case as the tag.
                        switch (sortLang) {
                            case 1:
                                tagData = data.mLetter.toUpperCase();
                                break;
                            case 2:
                                char c = data.mLetter.charAt(0);
                                // For a first letter in the hiragana range, the phonetic library
                                // is asked for a reading, and the tag becomes
                                // CardModelManager.getHiraganaIndex of the reading's first
                                // character; a failed call or an empty reading falls back to the
                                // upper-case letter.
                                if (c >= 'ぁ' && c <= 'ん') {
                                    String str = "", file_path = "";
                                    char[] card_data = new char[1025];
                                    file_path = mContext.getApplicationInfo().dataDir + File.separator;
                                    // JPFindVoice receives the single character, an output buffer
                                    // and the app's data directory path as bytes; a return value
                                    // of 1 is treated as success.
                                    int m_init = JNISDK_PHONETIC.JPFindVoice(new char[] {data.mLetter.charAt(0)}, card_data, file_path.getBytes(), (byte)0x00);
                                    if (m_init == 1) {
                                        // String.valueOf copies the whole 1025-char buffer, and
                                        // trim then removes the unused zero characters at its end,
                                        // since they are below U+0020.
                                        str = String.valueOf(card_data);
                                        str = str.trim();
                                        if (str != null && str.length() > 0) {
                                            tagData = "";
                                            tagData += CardModelManager.getHiraganaIndex(str.charAt(0));
                                        } else {
                                            tagData = data.mLetter.toUpperCase();
                                        }
                                    }  else {
                                        tagData = data.mLetter.toUpperCase();
                                    }
                                }
                                else {
                                    tagData = data.mLetter.toUpperCase();
                                }
                                break;
                            case 3:
                                tagData = data.mLetter.toUpperCase();
                                break;
                            case 4:
                                tagData = data.mLetter.toUpperCase();
                                break;
                            case 5: {
                                char first = data.mLetter.charAt(0);
                                if (first != '#' && first <= '0')
                                    tagData = String.valueOf((int)(first));
                                else
                                    tagData = data.mLetter.toUpperCase();
                                break;
                            }
                            case 6:
                                tagData = data.mLetter.toUpperCase();
                                break;
                            case 7:
                                tagData = data.mLetter.toUpperCase();
                                break;
                            default:
                                tagData = data.mLetter.toUpperCase();
                                break;
                        }
                    } else {
                        // Cards with no letter are grouped under "#", and the model's own letter
                        // is set to "#" as well.
                        tagData = "#";
                        data.mLetter = "#";
                    }

                    if (!lastTag.equals(tagData)) {
                        SectionItem sections = new SectionItem(tagData);
                        items.add(sections);
                    }
                    // The letter slot of EntryItem receives the section tag, which may differ from
                    // the card's raw letter.
                    EntryItem entries = new EntryItem(data.mID, data.mDisplayName, data.mDisplayCompany, data.mDisplayJobTitle, tagData, false);
                    items.add(entries);
                    lastTag = tagData;
                }
            } else if (sortField == 4 || sortField == 5) {

                // Field 4 groups cards by creation time and field 5 by modification time.
                boolean isSortByCreateTime = (sortField == 4);

                // Set once a current-month card turns out to be a week or more before today; after
                // that, current-month cards skip the age check and share one month header.
                boolean isMoreThanAWeek = false;
                String currentMonth = "";
                long currentTime = 0;
                try {
                    // Today at local midnight, held as text, as a yyyy.MM month and as epoch
                    // milliseconds; if parsing fails, currentTime stays 0 and the loop below adds
                    // no entries.
                    String currentDate = DateTimeUtil.getCurrentDate("yyyy-MM-dd 00:00:00.000", TimeZone.getDefault());
                    currentMonth = DateTimeUtil.changeDateFormat(currentDate, "yyyy-MM-dd 00:00:00.000", "yyyy.MM");
                    currentTime = DateTimeUtil.convertStringToUnixTime(currentDate, "yyyy-MM-dd HH:mm:ss.SSS");
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                for (CardModel data : cardModels) {
                    if (currentTime > 0) {
                        try {

                            // Each missing timestamp is copied from the other, so a card with only
                            // one time still appears in either mode; the model itself is changed.
                            if (data.mCreatedTime == null || data.mCreatedTime.length() == 0) {
                                data.mCreatedTime = data.mModifiedTime;
                            }

                            if (data.mModifiedTime == null || data.mModifiedTime.length() == 0) {
                                data.mModifiedTime = data.mCreatedTime;
                            }

                            // The stored time is read as UTC and rewritten as local midnight of
                            // that day, giving strTime the form yyyy-MM-dd 00:00:00.000 in the
                            // device's time zone.
                            String strTime = DateTimeUtil.changeDateFormat(
                                    isSortByCreateTime ? data.mCreatedTime : data.mModifiedTime,
                                    "yyyy-MM-dd HH:mm:ss.SSS",
                                    java.util.TimeZone.getTimeZone("UTC"),
                                    "yyyy-MM-dd 00:00:00.000", TimeZone.getDefault());

                            // Month tag (yyyy.MM)
                            tagData = strTime.substring(0, 7).replace('-', '.');

                            // Cards of the current month within a week are tagged by day (yyyy.MM.dd), the rest by month
                            if (currentMonth.equalsIgnoreCase(tagData)) {
                                if (isMoreThanAWeek) {
                                    if (!lastTag.equals(tagData)) {
                                        SectionItem sections = new SectionItem(tagData);
                                        items.add(sections);
                                    }
                                } else {
                                    // Both times are local midnights, so the difference is a
                                    // number of days in milliseconds; 7 * 24 * 60 * 60 * 1000 is
                                    // 604,800,000, which fits in an int. A card dated today or up
                                    // to six days earlier gets a day header, and so does a card
                                    // dated after today, since its difference is negative.
                                    long cardTime = DateTimeUtil.convertStringToUnixTime(strTime, "yyyy-MM-dd HH:mm:ss.SSS");
                                    long timeDuration = currentTime - cardTime;

                                    if (timeDuration < 7 * 24 * 60 * 60 * 1000) {
                                        // Day tag (yyyy.MM.dd)
                                        tagData = strTime.substring(0, 10).replace('-', '.');
                                        if (!lastTag.equals(tagData)) {
                                            SectionItem sections = new SectionItem(tagData);
                                            items.add(sections);
                                        }
                                    } else {
                                        isMoreThanAWeek = true;
                                        if (!lastTag.equals(tagData)) {
                                            SectionItem sections = new SectionItem(tagData);
                                            items.add(sections);
                                        }
                                    }
                                }
                            } else {
                                // Cards from any month other than the current one get a month
                                // header.
                                if (!lastTag.equals(tagData)) {
                                    SectionItem sections = new SectionItem(tagData);
                                    items.add(sections);
                                }
                            }
                            // lastTag changes only for cards that parsed, so a skipped card does
                            // not split a group.
                            lastTag = tagData;

                            EntryItem entries = new EntryItem(data.mID, data.mDisplayName, data.mDisplayCompany, data.mDisplayJobTitle, tagData, false);
                            items.add(entries);
                        } catch (ParseException e) {
                            // A card whose time cannot be parsed is left out of the list.
                            e.printStackTrace();
                        }

                    }
                }
            }

            // The end marker is added last, even when no card produced an entry.
            items.add(new EndSectionItem());

            return items;
        }
    }


    /**
     * Notifies once after clearing and again after refilling; a null argument leaves the adapter
     * empty.
     */
    public void setItems(List<Item> items) {
        if (mItems != null) {
            mItems.clear();
            notifyDataSetChanged();
            if (items != null) {
                mItems.addAll(items);
            }
            notifyDataSetChanged();
            Log.d("ZenveTia", "setItems notifyDataSetChanged");
        }
    }

    public void notifyAllRange() {
        notifyDataSetChanged();
    }

    public Item getItem(int position)
    {
        return mItems.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // mViewType holds one of the TYPE_ constants below, which onCreateViewHolder uses to
        // choose the layout.
        return mItems.get(position).mViewType;
    }

    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;
    public static final int TYPE_SECTION_END = 2;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType){
            case TYPE_ENTRY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_entry, parent, false);
                break;
            case TYPE_SECTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_section, parent, false);
                break;
            case TYPE_SECTION_END:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_section_end, parent, false);
                break;
        }

        CardHolderAdapter.ViewHolder viewHolder = new CardHolderAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // Computed once per bind and captured, together with position, by the click listeners, so
        // both reflect the list as it was when this row was bound.
        final int typePosition = positionToTypePosition(position);
        try {
            Item item = mItems.get(position);
            if (item == null) {
                return;
            }

            switch (item.mViewType) {
                case TYPE_ENTRY:
                    // Views that the inflated layout lacks are null in the holder, which is why
                    // every view is checked before use.
                    if (viewHolder.mContainer != null) {
                        viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mOnItemClickListener != null) {
                                    mOnItemClickListener.onItemClick(v, TYPE_ENTRY, position, typePosition);
                                }
                            }
                        });

                        viewHolder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                if (mOnItemClickListener != null) {
                                    return mOnItemClickListener.onItemLongClick(v, TYPE_ENTRY, position, typePosition);
                                }
                                // With no listener set, a long click is still reported as handled.
                                return true;
                            }
                        });
                    }
                    if( item instanceof EntryItem) {
                        EntryItem entryItem = (EntryItem) item;

                        // Background
                        if (viewHolder.mContainer != null) {
                            // The row is highlighted only when MainActivity reports that a card
                            // viewer layout exists and this card's ID equals
                            // MainActivity.mSelectedGroupCardID.
                            viewHolder.mContainer.setBackgroundColor((MainActivity.mIsCardViewerLayoutExist && entryItem.mCardID.equals(MainActivity.mSelectedGroupCardID))
                                ? mContext.getResources().getColor(R.color.background_ListView_Item_Selected)
                                : mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
                        }

                        if (viewHolder.mTextViewPrimaryText != null &&
                            viewHolder.mTextViewSecondaryText != null &&
                            viewHolder.mTextViewTertiaryText != null) {

                            String primaryText = entryItem.mPrimaryText;
                            if (StringUtil.isValid(primaryText)) {
                                viewHolder.mTextViewPrimaryText.setText(primaryText);
                            } else {
                                // When StringUtil.isValid rejects the name, the Com_NoName string
                                // resource is shown instead.
                                viewHolder.mTextViewPrimaryText.setText(R.string.Com_NoName);
                            }
                            viewHolder.mTextViewSecondaryText.setText(entryItem.mSecondaryText);
                            viewHolder.mTextViewTertiaryText.setText(entryItem.mTertiaryText);
                        }

                        // The unverified state is read from DBManager.mCard on every bind rather
                        // than from EntryItem.mIsUnverified.
                        boolean isItalic = DBManager.mCard.isUnVerifiedCard(entryItem.mCardID);
                        if (viewHolder.mTextViewPrimaryText != null &&
                            viewHolder.mTextViewSecondaryText != null &&
                            viewHolder.mTextViewTertiaryText != null &&
                            viewHolder.mImageViewUnverified != null &&
                            viewHolder.mViewMarginForIndexer != null) {

                            // Typeface, fake bold and the visibility of the unverified icon and
                            // margin are reset on every bind because holders are reused for
                            // different cards.
                            viewHolder.mTextViewPrimaryText.setTypeface(null, Typeface.NORMAL);
                            viewHolder.mTextViewPrimaryText.getPaint().setFakeBoldText(false);

                            viewHolder.mTextViewSecondaryText.setTypeface(null, Typeface.NORMAL);
                            viewHolder.mTextViewSecondaryText.getPaint().setFakeBoldText(false);

                            viewHolder.mTextViewTertiaryText.setTypeface(null, Typeface.NORMAL);
                            viewHolder.mTextViewTertiaryText.getPaint().setFakeBoldText(false);

                            viewHolder.mImageViewUnverified.setVisibility(View.GONE);
                            viewHolder.mViewMarginForIndexer.setVisibility(View.GONE);

                            if (isItalic) {
                                //TextView's font style is italic
                                viewHolder.mTextViewPrimaryText.getPaint().setTextSkewX(-0.25f);
                                viewHolder.mTextViewSecondaryText.getPaint().setTextSkewX(-0.25f);
                                viewHolder.mTextViewTertiaryText.getPaint().setTextSkewX(-0.25f);
                                //Not Verified icon visible
                                viewHolder.mImageViewUnverified.setImageDrawable(viewHolder.mUnverifiedDrawable);
                                viewHolder.mImageViewUnverified.setVisibility(View.VISIBLE);
                                viewHolder.mViewMarginForIndexer.setVisibility(View.VISIBLE);
                            }
                        }

                        Bitmap cardThumbnail = null;
                        // The thumbnail is loaded on the thread doing the bind, each time the row
                        // is bound; a failed or missing load shows the bg_no_card placeholder.
                        cardThumbnail = loadBitmap(entryItem.mCardID);
                        if (viewHolder.mImageViewProfile != null) {
                            if (cardThumbnail == null) {
                                viewHolder.mImageViewProfile.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_no_card));
                            } else {
                                viewHolder.mImageViewProfile.setImageBitmap(cardThumbnail);
                            }
                        }
                    }
                    break;

                case TYPE_SECTION:
                    if (item instanceof SectionItem)
                    {
                        SectionItem sectionItem = (SectionItem)item;
                        if (viewHolder.mTextViewText != null) {
                            viewHolder.mTextViewText.setText(sectionItem.mText);
                        }
                    }
                    break;

                case TYPE_SECTION_END:
                    break;
            }
        } catch (IndexOutOfBoundsException e) {
            // An IndexOutOfBoundsException while binding is logged, and the holder keeps whatever
            // it showed before.
            e.printStackTrace();
            Log.i("ZenveTia", "onBindViewHolder IndexOutOfBoundsException=" + e.getMessage());
        }
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener)
    {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Returns the zero-based index of the item among items of the same view type, counting from
     * the start of the list up to and including position. For example, in section, entry, entry,
     * section, entry, position 4 gives 2. The list is copied first, and the scan takes time in
     * proportion to position.
     */
    public int positionToTypePosition(int position) {
        int typePosition = -1;
        List<Item> items = new ArrayList<>();
        items.addAll(mItems);
        Item item = items.get(position);

        if (item != null) {
            int thisViewType = item.mViewType;
            for (int i = 0; i <= position; i++) {
                if (items.get(i) != null && (thisViewType == items.get(i).mViewType)) {
                    typePosition = typePosition + 1;
                }
            }
        }
        return typePosition;
    }

    @Override
    public void onViewRecycled(ViewHolder holder)
    {
        super.onViewRecycled(holder);
        // Clears the images when a holder is recycled so it no longer refers to the last card's
        // bitmap.
        if (holder.mImageViewProfile != null) {
            holder.mImageViewProfile.setImageDrawable(null);
            holder.mImageViewProfile.setImageBitmap(null);
        }
        if(holder.mImageViewUnverified != null) {
            holder.mImageViewUnverified.setImageDrawable(null);
            holder.mImageViewUnverified.setImageBitmap(null);
        }
    }

    /**
     * Base of every row; each subclass sets mViewType to its TYPE_ constant in its constructor.
     */
    public static class Item {
        public int mViewType;
    }

    public static class SectionItem extends Item {
        public SectionItem(String text) {
            mViewType = TYPE_SECTION;
            mText = text;
        }

        public String mText;
    }

    public static class EntryItem extends Item {
        public EntryItem(String cardID, String primaryText, String secondaryText, String tertiaryText, String letter, boolean isUnverified) {
            mViewType = TYPE_ENTRY;
            mCardID = cardID;
            mPrimaryText = primaryText;
            mSecondaryText = secondaryText;
            mTertiaryText = tertiaryText;
            mLetter = letter;
            mIsUnverified = isUnverified;
        }
        public String mCardID;
        public String mPrimaryText;
        public String mSecondaryText;
        public String mTertiaryText;
        /**
         * The section tag this entry sits under, as built by sortItems.
         */
        public String mLetter;
        /**
         * sortItems passes false here.
         */
        public boolean mIsUnverified;
    }

    public static class EndSectionItem extends Item {
        public EndSectionItem() {
            mViewType = TYPE_SECTION_END;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int viewType, int position, int typePosition);
        boolean onItemLongClick(View view, int viewType, int position, int typePosition);
    }

    /**
     * One holder type for all three layouts; each findViewById returns null when the inflated
     * layout has no view with that id.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final TextView mTextViewText;
        public final ImageView mImageViewProfile;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;
        public final ImageView mImageViewUnverified;
        public final View mViewMarginForIndexer;
        private final Drawable mUnverifiedDrawable;
        public ViewHolder(View view) {
            super(view);

            mContainer = (FrameLayout)view.findViewById(R.id.frameLayout_Container);
            mTextViewText = (TextView)view.findViewById(R.id.textView_Text);
            mImageViewProfile = (ImageView)view.findViewById(R.id.imageView_Profile);
            mTextViewPrimaryText = (TextView)view.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = (TextView)view.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = (TextView)view.findViewById(R.id.textView_TertiaryText);
            mImageViewUnverified = (ImageView) view.findViewById(R.id.imageView_Unverified);
            mViewMarginForIndexer = view.findViewById(R.id.view_MarginForIndexer);
            // Keeps the layout's unverified icon so it can be put back after onViewRecycled clears
            // the image view.
            mUnverifiedDrawable = mImageViewUnverified != null ? mImageViewUnverified.getDrawable() : null;
        }
    }

    /**
     * Any exception from ImageManager.loadThumbnailForLayout is printed and turned into a null
     * result.
     */
    private Bitmap loadBitmap(String cardID) {
        Bitmap cardThumb = null;
        try {
            cardThumb = ImageManager.loadThumbnailForLayout(mContext, cardID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cardThumb;
    }
}
