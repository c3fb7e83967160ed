/*
 * Turns a list of CardModel records into a flat list of rows for a RecyclerView: date or month
 * section headers, one entry row per card, a closing end row, and a progress row appended while
 * another page loads. putItems builds the rows and replaces the held list; the RecyclerView then
 * asks for each row's type, creates a holder per type and binds it. Entry rows report taps and
 * long taps through OnItemClickListener with both the adapter position and the row's index among
 * rows of the same type. Row data lives in small Item subclasses whose mViewType selects the
 * layout.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.main;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.CompanyActivity;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.models.card.CardModel;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.DateTimeUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CompanyCardHolderAdapter extends RecyclerView.Adapter<CompanyCardHolderAdapter.ViewHolder>
{
    /**
     * Row type codes stored in Item.mViewType and returned by getItemViewType; entry rows depend
     * on TYPE_ENTRY being 0 (see EntryItem).
     */
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;
    public static final int TYPE_SECTION_END = 2;
    public static final int TYPE_LOAD_MORE = 3;
    /**
     * Rows in display order; putItems rebuilds it, loadItem extends it, and every binding and
     * lookup method reads it.
     */
    private List<Item> mItems = new ArrayList<Item>();
    /**
     * Used for preference lookups and resource colours while binding entry rows.
     */
    private Context mContext = null;
    private OnItemClickListener mOnItemClickListener;

    public CompanyCardHolderAdapter(Context context)
    {
        super();
        mContext = context;
    }

    /**
     * Rebuilds the row list from cards given in display order; a null list leaves the current rows
     * untouched. It does not notify the RecyclerView, so the caller must refresh the view after
     * this returns.
     */
    public void putItems(ArrayList<CardModel> list)
    {
        if (list == null)
            return;

        String tmpSectionTitle = "";
        String tmpCurrentMonthTitle = "";
        String tmpLastMonthTitle = "";
        long tmpAllTime_ms;
        // One week in milliseconds, 604,800,000, which still fits in an int, so the int product
        // does not overflow before it widens to long.
        final long millsPerWeek = 1000*60*60*24*7;

        // Today's local midnight supplies both the current month title and the reference time that
        // every card is measured against.
        try {
            String strCurrentTime = DateTimeUtil.getCurrentDate("yyyy-MM-dd 00:00:00.000", TimeZone.getDefault());
            tmpCurrentMonthTitle = DateTimeUtil.changeDateFormat(strCurrentTime, "yyyy-MM-dd 00:00:00.000", "yyyy.MM");
            tmpAllTime_ms = DateTimeUtil.convertStringToUnixTime(strCurrentTime, "yyyy-MM-dd 00:00:00.000");
        } catch (ParseException e) {
            e.printStackTrace();
            // With the reference time at 0, the loop below adds no entries, so the result holds
            // only the end row.
            tmpAllTime_ms = 0;
        }

        List<Item> tmpItemList = new ArrayList<Item>();
        for (CardModel item : list) {
            if (tmpAllTime_ms > 0) {
                long tmpLastTime_ms;
                try {
                    // A missing timestamp is filled from the other one, so grouping still works
                    // when only one is set; this writes back into the caller's CardModel.
                    if (item.mCreatedTime == null || item.mCreatedTime.length() == 0)
                        item.mCreatedTime = item.mModifiedTime;
                    if (item.mModifiedTime == null || item.mModifiedTime.length() == 0)
                        item.mModifiedTime = item.mCreatedTime;

                    // The modified time is read as UTC and rewritten as local midnight of that
                    // day, so cards group by the user's local calendar day.
                    String localTime = DateTimeUtil.changeDateFormat(item.mModifiedTime, "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone("UTC"),
                            "yyyy-MM-dd 00:00:00.000", TimeZone.getDefault());
                    tmpLastMonthTitle = DateTimeUtil.changeDateFormat(localTime, "yyyy-MM-dd 00:00:00.000", "yyyy.MM");
                    // Parsing the midnight string with the time pattern works because its zeros
                    // are written literally; the result is that day's midnight in milliseconds.
                    tmpLastTime_ms = DateTimeUtil.convertStringToUnixTime(localTime, "yyyy-MM-dd HH:mm:ss.SSS");
                } catch (ParseException e) {
                    e.printStackTrace();
                    tmpLastTime_ms = 0;
                }

                // Cards of the current month modified within the last week get a day section, all others a month section.
                String tmpTitle;
                if (tmpCurrentMonthTitle.equalsIgnoreCase(tmpLastMonthTitle) == true) {
                    // Example: a card modified three local days before today gives 259,200,000 ms,
                    // under 604,800,000, so it gets a yyyy.MM.dd header; one from eight days ago
                    // in the same month gets the month header instead.
                    if ((tmpAllTime_ms - tmpLastTime_ms) < millsPerWeek) {
                        tmpTitle = DateTimeUtil.convertUnixTimeToString(tmpLastTime_ms, "yyyy.MM.dd");
                        // A header is added only when the title differs from the previous entry's,
                        // so cards share one header only when they are adjacent in the input; the
                        // input order decides the grouping.
                        if (tmpSectionTitle.equals(tmpTitle) == false) {
                            tmpItemList.add(new SectionItem(tmpTitle));
                        }
                    } else {
                        if (tmpSectionTitle.equals(tmpLastMonthTitle) == false) {
                            tmpItemList.add(new SectionItem(tmpLastMonthTitle));
                        }
                        tmpTitle = tmpLastMonthTitle;
                    }
                } else {
                    if (tmpSectionTitle.equals(tmpLastMonthTitle) == false) {
                        tmpItemList.add(new SectionItem(tmpLastMonthTitle));
                    }
                    tmpTitle = tmpLastMonthTitle;
                }
                // Entry rows keep only the card ID, three display strings and the download flag,
                // not the CardModel itself.
                tmpItemList.add(new EntryItem(item.mID, item.mDisplayName, item.mDisplayCompany, item.mDisplayJobTitle, item.mHasDownload));
                tmpSectionTitle = tmpTitle;
            }
        }

        // The end row is always last, even for an empty input, so the list is never empty after a
        // non-null call.
        tmpItemList.add(new EndSectionItem());

        // The old rows, including any progress row added by loadItem, are discarded here.
        mItems.clear();
        // Replace the current items
        for(Item item : tmpItemList)
        {
            mItems.add(item);
        }
    }

    /**
     * Appends the progress row at the bottom and notifies only that insertion; each call adds
     * another row.
     */
    public void loadItem()
    {
        mItems.add(new ProgressSectionItem());
        notifyItemInserted(mItems.size() - 1);
    }

    /**
     * Sets the download flag on the first entry whose card ID matches, ignoring case, then redraws
     * every row; with no match nothing changes, but the redraw still happens.
     */
    public void updateItem(String id, boolean update) {
        for (Item item :mItems) {
            if (item.mViewType == TYPE_ENTRY) {
                EntryItem tmpItem = (EntryItem) item;
                if (tmpItem.mCardID.compareToIgnoreCase(id) == 0) {
                    tmpItem.mHasDownload = update;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the row at an adapter position; an out-of-range index throws from the list.
     */
    public Item getItem(int index) {
        return mItems.get(index);
    }

    @Override
    public int getItemViewType(int position)
    {
        return mItems.get(position).mViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        int layout = 0;
        View view = null;
        switch (viewType) {
            case TYPE_ENTRY:
                layout = R.layout.item_company_entry;
                view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
                return new ViewHolder(view);
            case TYPE_SECTION:
                layout = R.layout.item_company_section;
                view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
                return new ViewHolder(view);
            case TYPE_SECTION_END:
                layout = R.layout.item_company_section_end;
                view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
                return new ViewHolder(view);
            // The load-more case shares the default branch, so any unknown type code also gets the
            // progress layout.
            case TYPE_LOAD_MORE:
            default:
                layout = R.layout.loadmore_progress_item;
                view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
                return new ProgressViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        // The position and the same-type index are captured when the row is bound, and the click
        // callbacks report those captured values.
        final int s_position = position;
        final int type_position = positionToTypePosition(position);

        final int viewType = mItems.get(position).mViewType;
        switch (viewType) {
            case TYPE_ENTRY:
                holder.mContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null)
                            mOnItemClickListener.onItemClick(v, mItems.get(position).mViewType, s_position, type_position);
                    }
                });

                holder.mAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null)
                            mOnItemClickListener.onItemClick(v, mItems.get(position).mViewType, s_position, type_position);
                    }
                });

                // A downloaded card shows the downloaded icon with the action disabled; otherwise
                // the action stays enabled. Both branches set the icon and the enabled state
                // because holders are reused for other cards.
                ImageView iconView = holder.mAction.findViewById(R.id.imageView_ActionIcon);
                if (iconView != null) {
                    if (((EntryItem)mItems.get(position)).mHasDownload == true) {
                        iconView.setImageResource(R.drawable.company_cloud_downloaded_action);
                        holder.mAction.setEnabled(false);
                    } else {
                        iconView.setImageResource(R.drawable.company_cloud_undownload_action);
                        holder.mAction.setEnabled(true);
                    }
                }

                // Read-only users get a hidden action button and no long-click listener; every
                // other role gets the long-click callback.
                String userRole = AppPreferenceManager.getInstance().getUserRole(mContext);
                if (userRole.equalsIgnoreCase("READ_ONLY_USER") == true) {
                    holder.mAction.setVisibility(View.INVISIBLE);
                } else {
                    holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // With no listener set, the long click is still consumed by returning
                            // true.
                            if (mOnItemClickListener != null)
                                return mOnItemClickListener.onItemLongClick(v, mItems.get(position).mViewType, s_position, type_position);

                            return true;
                        }
                    });
                }

                // An entry is highlighted only while the card viewer layout exists and its card ID
                // equals the selected card ID held on CompanyActivity; every other entry gets
                // white, which clears the highlight on reused holders.
                holder.mContainer.setBackgroundColor((CompanyActivity.mIsCardViewerLayoutExist == true) && (((EntryItem)mItems.get(position)).mCardID.equals(CompanyActivity.mSelectedGroupCardID) == true)
                        ? mContext.getResources().getColor(R.color.background_ListView_Item_Selected)
                        : mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));

                String primaryText = ((EntryItem)mItems.get(position)).mPrimaryText;
                // When StringUtil does not accept the name as valid, the no-name text is shown
                // instead.
                if (StringUtil.isValid(primaryText) == false)
                    holder.mTextViewPrimaryText.setText(R.string.Com_NoName);
                else
                    holder.mTextViewPrimaryText.setText(primaryText);

                holder.mTextViewSecondaryText.setText(((EntryItem)mItems.get(position)).mSecondaryText);
                holder.mTextViewTertiaryText.setText(((EntryItem)mItems.get(position)).mTertiaryText);

                // Reset all texts to the normal style.
                holder.mTextViewPrimaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewPrimaryText.getPaint().setFakeBoldText(false);
                holder.mTextViewSecondaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewSecondaryText.getPaint().setFakeBoldText(false);
                holder.mTextViewTertiaryText.setTypeface(null, Typeface.NORMAL);
                holder.mTextViewTertiaryText.getPaint().setFakeBoldText(false);
                break;
            case TYPE_SECTION:
                holder.mTextViewText.setText(((SectionItem)mItems.get(position)).mText);
                break;
            // End rows and progress rows have nothing to bind.
            case TYPE_SECTION_END:
                break;
        }
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    /**
     * Looks up every view ID for all row types; IDs absent from the inflated layout leave their
     * fields null, so only the fields that belong to the row's own type may be used.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public final FrameLayout mAction;
        public final FrameLayout mContainer;

        // For EntryItem
        public final ImageView mImageViewProfile;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;

        // For SectionItem;
        public final TextView mTextViewText;

        public ViewHolder(View view)
        {
            super(view);

            mAction = view.findViewById(R.id.frameLayout_ActionButton);
            mContainer = view.findViewById(R.id.frameLayout_Container);

            mTextViewText = view.findViewById(R.id.textView_Text);

            mImageViewProfile = view.findViewById(R.id.imageView_Profile);
            mTextViewPrimaryText = view.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = view.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = view.findViewById(R.id.textView_TertiaryText);
        }
    }

    /**
     * Holder for the progress row; it adds the progress bar to the base lookups.
     */
    public class ProgressViewHolder extends ViewHolder
    {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v)
        {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Base row type; mViewType picks the layout in onCreateViewHolder and the branch in
     * onBindViewHolder.
     */
    public static class Item
    {
        public int mViewType;
    }

    public static class EntryItem extends Item
    {
        /**
         * This field hides Item.mViewType instead of setting it. Code that reads through an Item
         * reference sees the base field at its default 0, which equals TYPE_ENTRY, so entries are
         * recognised only while TYPE_ENTRY stays 0.
         */
        public int mViewType = TYPE_ENTRY;
        public String mCardID;
        public String mPrimaryText;
        public String mSecondaryText;
        public String mTertiaryText;
        public boolean mHasDownload;

        public EntryItem(String id, String primaryText, String secondaryText, String tertiaryText, boolean download)
        {
            mCardID = id;
            mPrimaryText = primaryText;
            mSecondaryText = secondaryText;
            mTertiaryText = tertiaryText;
            mHasDownload = download;
        }
    }

    public static class SectionItem extends Item
    {
        public String mText;

        public SectionItem(String text)
        {
            mViewType = TYPE_SECTION;
            mText = text;
        }
    }

    public static class EndSectionItem extends Item
    {
        public EndSectionItem()
        {
            mViewType = TYPE_SECTION_END;
        }
    }

    public static class ProgressSectionItem extends Item
    {
        public ProgressSectionItem()
        {
            mViewType = TYPE_LOAD_MORE;
        }
    }

    public interface OnItemClickListener
    {
        /**
         * position is the adapter position; type_position is the row's zero-based index among rows
         * of the same type, from positionToTypePosition.
         */
        void onItemClick(View view, int viewType, int position, int type_position);

        boolean onItemLongClick(View view, int viewType, int position, int type_position);
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        mOnItemClickListener = listener;
    }

    /**
     * Counts rows of the same type from the start up to and including the position, then subtracts
     * one, giving a zero-based index within that type. Example: for the rows section, entry,
     * entry, section, entry, position 4 counts the entries at 1, 2 and 4, giving 2. The cost grows
     * with the position.
     */
    public int positionToTypePosition(int position)
    {
        int viewType = mItems.get(position).mViewType;

        int typePosition = -1;
        for (int i=0; i<=position; i++) {
            if (mItems.get(i) != null && (viewType == mItems.get(i).mViewType))
                typePosition++;
        }

        return typePosition;
    }
}
