/*
 * Holds the views of one category-picker row and fills them from a CategoryNode. bindData stores
 * the node as the tag on both the row and the checkbox container; the adapter's expand click and
 * the container's click listener read the node back from those tags.
 */
package com.zenvetia.bcr.worldcard.interfaces.categorypicker;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;

public class CategoryPickerTreeViewHolder extends RecyclerView.ViewHolder {
    public FrameLayout mIconIv;
    public LinearLayout mCheckBoxContainer;
    public FrameLayout mCheckBoxFl;
    public TextView mNameTv;
    public CategoryPickerTreeViewHolder(View itemView, View.OnClickListener aCheckBoxContainerClick) {
        super(itemView);
        mIconIv = (FrameLayout) itemView.findViewById(R.id.expand_handle);
        mNameTv = (TextView) itemView.findViewById(R.id.textView_GroupName);
        mCheckBoxFl = (FrameLayout)itemView.findViewById(R.id.frameLayout_CheckBox);
        mCheckBoxContainer = (LinearLayout)itemView.findViewById(R.id.linearLayout_CheckBox_Container);
        // The creator supplies this listener; the view it receives carries the node tag set in
        // bindData.
        mCheckBoxContainer.setOnClickListener(aCheckBoxContainerClick);
    }

    public void bindData(CategoryNode node, boolean isLeaf, boolean isExpend, int level) {
        itemView.setTag(node);
        mCheckBoxContainer.setTag(node);

        if (isLeaf) {
            mIconIv.setVisibility(View.INVISIBLE);
        } else {
            mIconIv.setVisibility(View.VISIBLE);
            // The handle's selected state tracks whether the node is expanded; leaves hide the
            // handle but keep its space.
            if (isExpend) mIconIv.setSelected(true);
            else mIconIv.setSelected(false);
        }

        CheckBox lCheckBox = (CheckBox)this.itemView.findViewById(R.id.checkBox);
        if (lCheckBox != null) {
            lCheckBox.setChecked(node.mIsCheckBox);
        }

        // The placeholder and ALL rows get no checkbox; INVISIBLE keeps the columns aligned.
        if ( node.mGUID.compareToIgnoreCase(GroupDefs.EMPTY_NODE_GUID) == 0) {
            mCheckBoxFl.setVisibility(View.INVISIBLE);
        } else if (node.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.ALL) == 0) {
            mCheckBoxFl.setVisibility(View.INVISIBLE);
        } else {
            mCheckBoxFl.setVisibility(View.VISIBLE);
        }

        // Padding is in pixels, and levels 0 and 1 both get 15. Each deeper level adds 50, so
        // level 3 gets 15 + 2 * 50 = 115.
        if (level > 0) {
            mNameTv.setPadding(15 + (level - 1) * 50, 0, 0, 0);
        } else {
            mNameTv.setPadding(15, 0, 0, 0);
        }
        mNameTv.setText(node.mName);
    }
}
