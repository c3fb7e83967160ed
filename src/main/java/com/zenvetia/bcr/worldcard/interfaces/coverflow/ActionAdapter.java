/*
 * Lists a card's field values as tappable rows, each followed by a separator row. putItems turns
 * each CardFieldModel into an entry that shows the value above a subtype label from
 * CardModelManager, then appends a section-end item after it. Every bound row, separators
 * included, gets a click listener that reports the row's position, its type and its position
 * within that type to the registered OnItemClickListener.
 */
package com.zenvetia.bcr.worldcard.interfaces.coverflow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.models.card.CardFieldModel;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;

public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ViewHolder> {

    public static final int TYPE_ENTRY = 0;
    public static final int TYPE_SECTION = 1;

    private Context mContext;
    private ArrayList<Item> mItems = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;

    public ActionAdapter(Context context, ArrayList<CardFieldModel> actions) {
        mContext = context;
        putItems(actions);
    }

    /**
     * A null list yields no rows. Two fields give entry, separator, entry, separator, so entries
     * always sit at even positions. Old rows are cleared without notifying RecyclerView.
     */
    public void putItems(ArrayList<CardFieldModel> actions) {
        mItems.clear();

        if (actions != null) {
            for (CardFieldModel cardFieldModel : actions) {
                mItems.add(new EntryItem(cardFieldModel));
                mItems.add(new SectionItem());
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
        // putItems only ever creates these two types.
        switch (viewType) {
            case TYPE_ENTRY:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardviewer_entry, parent, false);
                break;

            case TYPE_SECTION:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardviewer_section_end, parent, false);
                break;
        }

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {


        // Separator rows get this listener too, so the section-end layout must also contain a
        // LinearLayout with the container id for binding to succeed.
        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mOnItemClickListener != null) {
                    // For the entry at position 2, positionToTypePosition returns 1, the index of
                    // that field in the list passed to putItems.
                    mOnItemClickListener.onItemClick(view, mItems.get(view.getId()).mViewType, view.getId(), ActionAdapter.this.positionToTypePosition(view.getId()));
                }
            }
        });
        // The position is kept as the view id so the listener can map the tapped view back to its
        // item when it runs.
        holder.mContainer.setId(position);

         final int viewType = mItems.get(position).mViewType;
         switch (viewType) {
         case TYPE_ENTRY:
             // Field rows hide the avatar area of the shared card-viewer entry layout.
             holder.mAvatarFrame.setVisibility(View.GONE);
             holder.mTextViewPrimaryText.setText(((EntryItem) mItems.get(position)).mPrimaryText);
             holder.mTextViewSecondaryText.setText(((EntryItem) mItems.get(position)).mSecondaryText);
             break;

         case TYPE_SECTION:

             break;
         }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    public static class Item {
        public int mViewType;
        public int mPosition;
    }

    /**
     * Non-static so the constructor can use the adapter's context to build the subtype label.
     */
    public class EntryItem extends Item {
        public String mPrimaryText;
        public String mSecondaryText;

        public EntryItem(CardFieldModel cardFieldModel) {
            mViewType = TYPE_ENTRY;

            mPrimaryText = cardFieldModel.mValue;
            mSecondaryText = CardModelManager.getCardFieldSubTypeString(mContext, cardFieldModel.mType, cardFieldModel.mSubtype);
        }
    }

    public class SectionItem extends Item {

        public SectionItem() {
            mViewType = TYPE_SECTION;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout mContainer;
        public final FrameLayout mAvatarFrame;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;

        public ViewHolder(View itemView) {
            super(itemView);

            mContainer = (LinearLayout) itemView.findViewById(R.id.frameLayout_Container);
            mAvatarFrame = (FrameLayout) itemView.findViewById(R.id.frameLayout_Avatar);

            mTextViewPrimaryText = (TextView) itemView.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = (TextView) itemView.findViewById(R.id.textView_SecondaryText);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public static interface OnItemClickListener {
        public void onItemClick(View view, int viewType, int pos, int typePos);
        public boolean onItemLongClick(View view, int viewType, int pos, int typePos);
    }

    /**
     * Counts the rows of the position's type up to and including it, starting from -1. Because
     * entries and separators alternate, an entry's result is position / 2; for example position 4
     * counts entries at 0, 2 and 4 and gives 2.
     */
    public int positionToTypePosition(int position) {
        int viewType = mItems.get(position).mViewType;
        int typePosition = -1;

        for(int index = 0; index <= position; index++) {
            if(viewType == mItems.get(index).mViewType) {
                typePosition++;
            }
        }

        return typePosition;
    }
}
