/*
 * Row view holder for the account tree: it finds the row's views once and, on bind, stores the
 * node as the item tag and sets the expand handle, indented name and card count.
 */
package com.zenvetia.bcr.worldcard.interfaces.secretary.accountpicker;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.models.category.AccountCategoryNode;
import com.zenvetia.bcr.worldcard.team.R;

public class AccountTreeViewHolder extends RecyclerView.ViewHolder {

    public FrameLayout mIconIv;

    public TextView mNameTv;

    public TextView mNumberTv;

    public AccountTreeViewHolder(View view, View.OnClickListener listener) {
        super(view);
        mIconIv = (FrameLayout) itemView.findViewById(R.id.expand_handle);
        mNameTv = (TextView) itemView.findViewById(R.id.textView_GroupName);
        mNumberTv = (TextView) itemView.findViewById(R.id.textView_NumberOfCards);

        // Whole-row listener from the adapter; the base adapter sets its own listeners on inner
        // views separately.
        itemView.setOnClickListener(listener);

    }

    /**
     * 绑定数据
     *
     * @param node
     * @param isLeaf
     * @param isExpand
     * @param level
     */
    public void bindData(final AccountCategoryNode node, boolean isLeaf, boolean isExpand, int level) {
        // The base adapter's click listeners and highlight check read this tag, so it must be set
        // on every bind.
        itemView.setTag(node);

        // INVISIBLE keeps the handle's space so names stay aligned; ACCOUNT rows keep the handle
        // even as leaves, and its selected state mirrors isExpand.
        if (isLeaf && node.mType.compareToIgnoreCase("ACCOUNT") != 0) {
            mIconIv.setVisibility(View.INVISIBLE);
        } else {
            mIconIv.setVisibility(View.VISIBLE);

            if (isExpand) {
                mIconIv.setSelected(true);
            } else {
                mIconIv.setSelected(false);
            }
        }

        float dpStartPadding = 15;
        float dpLevelPadding = 50;
        // Indent grows by 50 per level after a start of 15, passed to setPadding as pixels: level
        // 2 gives 115.
        mNameTv.setPadding((int) (dpStartPadding + dpLevelPadding * level), 0, 0, 0);
        mNameTv.setText(node.mName);

        // Zero is shown; only negative counts hide the number.
        if (node.mContactCount >= 0) {
            mNumberTv.setText(String.valueOf(node.mContactCount));
            mNumberTv.setVisibility(View.VISIBLE);
        } else {
            mNumberTv.setVisibility(View.INVISIBLE);
        }
    }
}
