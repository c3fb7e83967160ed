/*
 * Holds one account row's views and fills them from a node: expand icon state, indent by tree
 * depth, name and contact count.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.accountpicker;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.models.category.AccountCategoryNode;
import com.zenvetia.bcr.worldcard.team.R;

public class AccountTreeViewHolder extends RecyclerView.ViewHolder {

    public TextView mNameTv;
    public FrameLayout mIconIv;
    public TextView mNumberTv;

    public AccountTreeViewHolder(View itemView, View.OnClickListener onClickListener) {
        super(itemView);
        mIconIv = itemView.findViewById(R.id.expand_handle);
        mNameTv = itemView.findViewById(R.id.textView_GroupName);
        mNumberTv = itemView.findViewById(R.id.textView_NumberOfCards);
        
        itemView.setOnClickListener(onClickListener);
    }

    public void bindData(AccountCategoryNode node, boolean isLeaf, boolean isExpend, int level) {
        // The adapter's click listeners read the node back from this tag.
        itemView.setTag(node);
        // Leaves hide the icon unless their type is ACCOUNT; INVISIBLE still keeps the icon's
        // space in the layout.
        if (isLeaf && node.mType.compareToIgnoreCase("ACCOUNT")!=0) {
            mIconIv.setVisibility(View.INVISIBLE);
        } else {
            mIconIv.setVisibility(View.VISIBLE);
            if (isExpend)
                mIconIv.setSelected(true);
            else
                mIconIv.setSelected(false);
        }
        // Padding level
        int leftPadding = level * 50 + 15;
        mNameTv.setPadding(leftPadding, 0, 0, 0);
        mNameTv.setText(node.mName);

        // A count of zero is shown; only a negative count hides the number.
        if (node.mContactCount >= 0) {
            mNumberTv.setText(String.valueOf(node.mContactCount));
            mNumberTv.setVisibility(View.VISIBLE);
        } else {
            mNumberTv.setVisibility(View.INVISIBLE);
        }
    }
}
