/*
 * RecyclerView adapter for the right drawer's flat menu of section headings and entries, which
 * putItems builds into mItems. Each item carries its view type, which selects one of two layouts.
 * Clicks and long clicks on entries go to an OnItemClickListener together with the entry's numeric
 * ID. The ID identifies the function even when an optional entry shifts the positions.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.VersionUtil;

import java.util.ArrayList;
import java.util.List;

public class RightDrawerAdapter extends RecyclerView.Adapter<RightDrawerAdapter.ViewHolder> {

    /**
     * These values are stored in each Item and returned by getItemViewType, so they must match the
     * cases in onCreateViewHolder and onBindViewHolder.
     */
    public static final int TYPE_SECTION = 1;
    public static final int TYPE_ENTRY = 0;
    private List<Item> mItems = new ArrayList<Item>();
    private OnItemClickListener mOnItemClickListener;

    public RightDrawerAdapter(Context context, int noticeNum) {

        putItems(context, noticeNum);
    }

    /**
     * Clears first, so repeated calls rebuild the list instead of appending to it; it does not
     * notify the RecyclerView, so the caller must refresh. Entry IDs are 0 for notifications, 99
     * for account management and 1 to 8 for the rest.
     */
    public void putItems(Context context, int noticeNum) {

        mItems.clear();
        mItems.add(new SectionItem(context.getString(R.string.Com_MoreFunctions)));
        // The count shows on the right only when positive: noticeNum 3 shows "3", while 0 or less
        // shows an empty string.
        mItems.add(new EntryItem(context.getString(R.string.Com_Notification), ((noticeNum > 0)? String.valueOf(noticeNum) : ""), 0));
        String role = AppPreferenceManager.getInstance().getUserRole(context);
        Log.i("ZenveTia", "getRole=" + role);
        Log.i("ZenveTia", "EnableFunction=" + VersionUtil.EnableFunction(context));
        // The account-management entry is added only when EnableFunction is at least 1 and the
        // role equals "ADMIN" ignoring case. The role must be non-null, or compareToIgnoreCase
        // throws. Adding the entry moves every later item down by one position.
        if (VersionUtil.EnableFunction(context) >= 1 && role.compareToIgnoreCase("ADMIN") == 0)
            mItems.add(new EntryItem(context.getString(R.string.Com_Account_Manage), "", 99));

        mItems.add(new SectionItem(context.getString(R.string.Com_OtherFunctions)));
        mItems.add(new EntryItem(context.getString(R.string.Com_MyCompanyContacts), "", 1));
        mItems.add(new EntryItem(context.getString(R.string.Com_DefaultGroup_UnVerified), "", 2));
        mItems.add(new EntryItem(context.getString(R.string.Com_DuplicateContacts), "", 3));
        mItems.add(new EntryItem(context.getString(R.string.Com_DuplicateNameContacts), "", 4));
        mItems.add(new EntryItem(context.getString(R.string.Com_RecentContacts), "", 5));
        mItems.add(new EntryItem(context.getString(R.string.Com_NearbyContacts), "", 6));

        mItems.add(new SectionItem(context.getString(R.string.Com_Tools)));
        mItems.add(new EntryItem(context.getString(R.string.Com_Feedback), "", 7));
        mItems.add(new EntryItem(context.getString(R.string.Com_Settings), "", 8));
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).mViewType;
    }

    /**
     * Only the two type constants are handled; any other viewType leaves view null.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
        switch (viewType) {
            case TYPE_ENTRY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_drawer_entry, parent, false);
                break;
            case TYPE_SECTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_drawer_section_start, parent, false);
                break;
        }
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    /**
     * Listeners are set on every bind and capture the position given at bind time. Section rows
     * get them too, but their clicks are ignored.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mOnItemClickListener != null && mItems.get(position).mViewType == TYPE_ENTRY) {
                    EntryItem entryItem = (EntryItem) mItems.get(position);
                    // entryItem.mViewType is always TYPE_ENTRY here, so listeners can rely on the
                    // ID rather than the type.
                    mOnItemClickListener.onItemClick(v, entryItem.mViewType, position, entryItem.mID);
                }
            }
        });
        holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (mOnItemClickListener != null && mItems.get(position).mViewType == TYPE_ENTRY) {
                    EntryItem entryItem = (EntryItem) mItems.get(position);
                    return mOnItemClickListener.onItemLongClick(v, entryItem.mViewType, position, entryItem.mID);
                }
                // Long presses are consumed even when not forwarded, for example on section rows
                // or when no listener is set.
                return true;
            }
        });
        switch (mItems.get(position).mViewType) {
            case TYPE_ENTRY:
                holder.mTextViewLeftText.setText(((EntryItem) mItems.get(position)).mLeftText);
                holder.mTextViewRightText.setText(((EntryItem) mItems.get(position)).mRightText);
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

    public static class Item {

        public int mViewType;
    }

    public static class EntryItem extends Item {

        public String mLeftText;
        public String mRightText;
        public int mID;

        public EntryItem(String leftText, String rightText, int iD) {

            mViewType = TYPE_ENTRY;
            mLeftText = leftText;
            mRightText = rightText;
            mID = iD;
        }
    }

    public static class SectionItem extends Item {

        public String mText;

        public SectionItem(String text) {

            mViewType = TYPE_SECTION;
            mText = text;
        }
    }

    /**
     * The same holder serves both layouts; findViewById returns null for views a layout lacks, so
     * each bind touches only the views of its own type. Both layouts must contain
     * frameLayout_Container.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final FrameLayout mContainer;
        public final TextView mTextViewText;
        public final TextView mTextViewLeftText;
        public final TextView mTextViewRightText;

        public ViewHolder(View view) {

            super(view);
            mContainer = (FrameLayout) view.findViewById(R.id.frameLayout_Container);
            mTextViewText = (TextView) view.findViewById(R.id.textView_Text);
            mTextViewLeftText = (TextView) view.findViewById(R.id.textView_LeftText);
            mTextViewRightText = (TextView) view.findViewById(R.id.textView_RightText);
        }
    }

    public interface OnItemClickListener {

        public void onItemClick(View view, int viewType, int position, int iD);
        public boolean onItemLongClick(View view, int viewType, int position, int iD);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {

        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Returns the zero-based index of the item among items of its own type, counting from the
     * start up to and including position. Example without the admin entry: section 0, notification
     * 1, section 2, company contacts 3; position 3 is the second entry and returns 1.
     */
    public int positionToTypePosition(int position) {

        int itemViewType = mItems.get(position).mViewType;
        int typePosition = -1;
        for (int i = 0; i <= position; ++i) {

            if (itemViewType == mItems.get(i).mViewType) {

                ++typePosition;
            }
        }
        return typePosition;
    }
}
