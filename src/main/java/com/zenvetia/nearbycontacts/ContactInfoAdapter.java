/*
 * Binds ContactInfo rows to card-holder list items and reports taps back to the screen. The list
 * and the handler arrive together through putData, while the row listener is set separately. Row
 * taps and long taps go to the OnItemClickListener, and the action button posts a Message to the
 * handler, so each path works only once its receiver is set. Distances are shown in the unit
 * chosen in the app preferences, and the row of the activity's selected card is highlighted.
 */
package com.zenvetia.nearbycontacts;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.BitmapUtil;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The nearby cards in the order given (nearest first), each with its distance. A tap on a row
 * selects it on the map; a tap on its action button asks the activity's handler
 * (R.id.click_adapter_item_action, arg1 = position) to open the card.
 */
public class ContactInfoAdapter extends RecyclerView.Adapter<ContactInfoAdapter.ViewHolder> {
    /**
     * The only view type, passed to the listener as its type argument.
     */
    public static final int TYPE_ENTRY = 0;

    /**
     * Read while binding for the selected card id, the unit setting and the colours.
     */
    private NearbyContactsActivity mActivity;
    private ArrayList<ContactInfo> mItems = new ArrayList<>();
    private Handler mHandler;
    private OnItemClickListener mOnItemClickListener;

    public ContactInfoAdapter(NearbyContactsActivity activity) {
        mActivity = activity;
    }

    /**
     * Shows a copy of the list, so the caller may keep changing its own.
     */
    public void putData(ArrayList<ContactInfo> contacts, Handler handler) {
        // A null list shows nothing.
        mItems = contacts == null ? new ArrayList<ContactInfo>() : new ArrayList<>(contacts);
        // May be null, in which case action taps are ignored.
        mHandler = handler;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cardholder_entry, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ContactInfo info = mItems.get(position);

        // A row without a valid name shows the no-name text.
        if (StringUtil.isValid(info.mPrimaryText))
            holder.mTextViewPrimaryText.setText(info.mPrimaryText);
        else
            holder.mTextViewPrimaryText.setText(R.string.Com_NoName);
        holder.mTextViewSecondaryText.setText(info.mSecondaryText);
        // The third line shows the address, not mTertiaryText.
        holder.mTextViewTertiaryText.setText(info.mAddressString);
        // The unit the settings hold: 0 miles, 1 km (mDistance is in km).
        boolean miles = AppPreferenceManager.getInstance().getNearbyContactsDistanceUnit(mActivity) == 0;
        // Locale.US keeps a dot as the decimal separator; 5 km in miles is 5 / 1.609344, shown as
        // 3.11 mi.
        holder.mTextViewDistance.setText(String.format(Locale.US, miles ? "%.2f mi" : "%.2f km", miles ? info.mDistance / 1.609344 : info.mDistance));
        holder.mTextViewDistance.setVisibility(View.VISIBLE);

        boolean isSelected = info.mID.equals(mActivity.mSelectedCardID);
        holder.mContainer.setBackgroundColor(isSelected
                ? mActivity.getResources().getColor(R.color.background_ListView_Item_Selected)
                : mActivity.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));

        // The photo is decoded on every bind with a 160 by 160 limit. Running out of memory falls
        // back to the placeholder, as a missing photo does.
        Bitmap bitmap = null;
        if (info.mImagePath != null) {
            try {
                bitmap = BitmapUtil.loadBitmapAndSizeLimitBySampling(info.mImagePath, 160, 160);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        if (bitmap == null)
            holder.mImageViewProfile.setImageResource(R.drawable.bg_no_card);
        else
            holder.mImageViewProfile.setImageBitmap(bitmap);

        holder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not bind time, so it stays right after rows
                // move; -1 means the row is being removed, and the tap is dropped.
                if (mOnItemClickListener != null && holder.getAdapterPosition() >= 0)
                    mOnItemClickListener.onItemClick(v, TYPE_ENTRY, holder.getAdapterPosition(), v.getId());
            }
        });
        holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickListener != null && holder.getAdapterPosition() >= 0)
                    return mOnItemClickListener.onItemLongClick(v, TYPE_ENTRY, holder.getAdapterPosition(), v.getId());
                return false;
            }
        });
        holder.mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHandler != null && holder.getAdapterPosition() >= 0) {
                    // Message.obtain reuses a pooled message; the handler gets the row position in
                    // arg1.
                    Message msg = Message.obtain();
                    msg.what = R.id.click_adapter_item_action;
                    msg.arg1 = holder.getAdapterPosition();
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Looks up the item views once per row, so binding doesn't search for them again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout mContainer;
        public final FrameLayout mAction;
        public final ImageView mImageViewProfile;
        public final TextView mTextViewPrimaryText;
        public final TextView mTextViewSecondaryText;
        public final TextView mTextViewTertiaryText;
        public final TextView mTextViewDistance;

        public ViewHolder(View itemView) {
            super(itemView);
            mContainer = (FrameLayout) itemView.findViewById(R.id.frameLayout_Container);
            mAction = (FrameLayout) itemView.findViewById(R.id.frameLayout_ActionButton);
            mImageViewProfile = (ImageView) itemView.findViewById(R.id.imageView_Profile);
            mTextViewPrimaryText = (TextView) itemView.findViewById(R.id.textView_PrimaryTextLeft);
            mTextViewSecondaryText = (TextView) itemView.findViewById(R.id.textView_SecondaryText);
            mTextViewTertiaryText = (TextView) itemView.findViewById(R.id.textView_TertiaryText);
            mTextViewDistance = (TextView) itemView.findViewById(R.id.textView_Text);
        }
    }

    /**
     * id is the tapped view's own id, and a true return from onItemLongClick consumes the long
     * press.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int type, int position, int id);

        boolean onItemLongClick(View view, int type, int position, int id);
    }
}
