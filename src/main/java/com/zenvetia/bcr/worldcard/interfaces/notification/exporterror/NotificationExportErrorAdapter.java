/*
 * Turns the failed-export lists into rows for a RecyclerView. putItems walks the UUID list by
 * index and creates one EntryItem per record from the same index of the message, name and company
 * lists. getItemViewType, onCreateViewHolder and onBindViewHolder then pick and fill a layout by
 * each item's mViewType. Entry rows show name, company and message with the avatar hidden. They
 * report clicks to an optional OnItemClickListener with both the adapter position and the item's
 * index among items of its own type. Section items have their own layout and text, but putItems
 * adds only entries.
 */
package com.zenvetia.bcr.worldcard.interfaces.notification.exporterror;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class NotificationExportErrorAdapter extends RecyclerView.Adapter<NotificationExportErrorAdapter.ViewHolder>
{
    /**
     * View type codes are stored in each Item and returned by getItemViewType; onCreateViewHolder
     * maps 0 to the entry layout and 1 to the section layout.
     */
    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;

    /* Base item */
    public static class Item
    {
        public int mViewType;
    }

    /* Section */
    public static class SectionItem extends Item
    {
        public String mText;

        public SectionItem(String text)
        {
            mViewType = TYPE_SECTION;

            mText = text;
        }
    }

    /* Entry */
    public static class EntryItem extends Item
    {
        public String mGuid;            // GUID
        public String mName;
        public String mCompany;
        public String mMessage;

        public EntryItem(String guid, String name, String company, String message)
        {
            mViewType = TYPE_ENTRY;

            mGuid = guid;
            mName = name;
            mCompany = company;
            mMessage = message;
        }
    }

    // Callback listener
    public interface OnItemClickListener
    {
        /**
         * position_beforeConversion is the adapter position; position_afterConversion is the index
         * among items of the same view type, as computed by positionToTypePosition.
         */
        void onItemClick(View view, int viewType, int position_beforeConversion, int position_afterConversion);

        boolean onItemLongClick(View view, int viewType, int position_beforeConversion, int position_afterConversion);
    }

    private Context mContext;
    private List<Item> mItems = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;

    // Constructor
    public NotificationExportErrorAdapter(Context context, ArrayList<String> uuidList, ArrayList<String> messageList, ArrayList<String> nameList, ArrayList<String> companyList)
    {
        mContext = context;

        // Items are built right away, so the adapter is complete when the constructor returns;
        // LoadTask relies on this by constructing it in the background.
        this.putItems(uuidList, messageList, nameList, companyList);
    }

    public void putItems(ArrayList<String> uuidList, ArrayList<String> messageList, ArrayList<String> nameList, ArrayList<String> companyList)
    {
        // Clearing first makes each call replace the items instead of appending to them.
        mItems.clear();

        // The UUID list sets the count, and the other three lists are read at the same index, so
        // each must hold at least as many entries or get throws IndexOutOfBoundsException.
        for (int record = 0; record < uuidList.size(); record++) {
            /**
             * The parameters arrive in uuid, message, name, company order, but EntryItem takes
             * guid, name, company, message, so the values are reordered here.
             */
            mItems.add(new EntryItem(uuidList.get(record), nameList.get(record),  companyList.get(record), messageList.get(record)));
        }
    }

    public Item getItem(int position)
    {
        return mItems.get(position);
    }

    /**
     * To get what type your array has at a certain position
     */
    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    // Inflate the table row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        switch (viewType) {
            case TYPE_ENTRY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_notify_entry, parent, false);
                break;
            case TYPE_SECTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_section, parent, false);
                break;
            default:
                // Any view type other than the two constants is rejected with an exception.
                throw new IllegalStateException("Unexpected value: " + viewType);
        }

        return new ViewHolder(view);
    }

    // ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public final FrameLayout mContainer;

        public final CheckBox mCheckBox;

        public final FrameLayout mFrameLayoutSelect;

        public final TextView mTextViewText;

        public final FrameLayout mFrameLayoutAvatar;
        public final ImageView mImageViewProfile;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;
        public final ImageView mImageViewUnverified;

        /**
         * One holder serves both layouts, so fields for views missing from the inflated layout
         * stay null; entry binding touches only the container, text and avatar fields, and section
         * binding only mTextViewText.
         */
        public ViewHolder(View view)
        {
            super(view);

            mContainer = view.findViewById(R.id.frameLayout_Container);

            mCheckBox = view.findViewById(R.id.checkBox_Select);

            mFrameLayoutSelect = view.findViewById(R.id.frameLayout_Select);

            mTextViewText = view.findViewById(R.id.textView_Text);

            mFrameLayoutAvatar = view.findViewById(R.id.frameLayout_Avatar);
            mImageViewProfile = view.findViewById(R.id.imageView_Profile);
            mTextViewPrimaryText = view.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = view.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = view.findViewById(R.id.textView_TertiaryText);
            mImageViewUnverified = view.findViewById(R.id.imageView_Unverified);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        // Computed at bind time and captured by the click listener, while the adapter position is
        // read when the click happens.
        final int typePosition = positionToTypePosition(position);

        int viewType = mItems.get(position).mViewType;

        switch (viewType) {
            case TYPE_ENTRY: {

                viewHolder.mContainer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (mOnItemClickListener != null) {
                            // getAdapterPosition gives the row's current position at click time
                            // rather than the position it was bound at.
                            int adapterPosition = viewHolder.getAdapterPosition();
                            mOnItemClickListener.onItemClick(view, mItems.get(adapterPosition).mViewType, adapterPosition, typePosition);
                        }
                    }
                });

                // Set on every bind so a recycled row always shows a white background.
                viewHolder.mContainer.setBackgroundColor(mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));

                // Names that StringUtil.isValid rejects show the Com_NoName string instead.
                if (StringUtil.isValid(((EntryItem) mItems.get(position)).mName) == false)
                {
                    viewHolder.mTextViewPrimaryText.setText(R.string.Com_NoName);
                }
                else
                {
                    viewHolder.mTextViewPrimaryText.setText(((EntryItem) mItems.get(position)).mName);
                }

                viewHolder.mTextViewSecondaryText.setText(((EntryItem) mItems.get(position)).mCompany);
                viewHolder.mTextViewTertiaryText.setText(((EntryItem) mItems.get(position)).mMessage);

                // Hidden on every entry row, so no thumbnail appears in this list.
                viewHolder.mFrameLayoutAvatar.setVisibility(View.GONE);
                break;
            }

            case TYPE_SECTION: {

                viewHolder.mTextViewText.setText(((SectionItem) mItems.get(position)).mText);

                break;
            }

            default:
                break;

        }

    }

    // get data set size
    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Set the OnItemClickListener to this adapter.
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener)
    {
        mOnItemClickListener = itemClickListener;
    }

    /**
     * Counts how many items up to and including position share its view type, starting from -1,
     * which gives a zero-based index within that type. Example: with items [section, entry, entry]
     * and position 2, the entry type matches indices 1 and 2, so -1 becomes 0 and then 1, and 1 is
     * returned. With only entries, as putItems builds them, the result equals position.
     */
    public int positionToTypePosition(int position)
    {
        int typePosition = -1;

        int viewType = mItems.get(position).mViewType;

        for (int incRecord = 0; incRecord <= position; incRecord ++)
        {
            if (viewType == mItems.get(incRecord).mViewType) {
                typePosition ++;
            }
        }

        return typePosition;
    }

    private Bitmap loadBitmap(int position)
    {
        Bitmap bitmap = null;

        // An OutOfMemoryError while loading the thumbnail is caught and printed, and null is
        // returned.
        try {
            bitmap = ImageManager.loadThumbnailForLayout(mContext, ((EntryItem) mItems.get(position)).mGuid);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
