/*
 * Holds the views of one category row and fills them from a CategoryNode; bindData stores the node
 * as the row tag, which TreeAdapter's expand-handle click reads back.
 */
package com.zenvetia.bcr.worldcard.interfaces.groupeditor;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;

public class TreeViewHolder extends RecyclerView.ViewHolder {
	public FrameLayout mIconIv;
	public TextView mNameTv;
	public TextView mNumberTv;
	public FrameLayout mTagFl;

	public TreeViewHolder(View rooView, View.OnClickListener itemOnClickListener) {
		super(rooView);
        itemView.setOnClickListener(itemOnClickListener);
		mIconIv = itemView.findViewById(R.id.expand_handle);
		mNameTv = itemView.findViewById(R.id.textView_GroupName);
		mNumberTv = itemView.findViewById(R.id.textView_NumberOfCards);
		mTagFl = itemView.findViewById(R.id.frameLayout_tag);
	}

	public void bindData(CategoryNode data, boolean isLeaf, boolean isExpand, int level, boolean aShowTagUseGone) {
		itemView.setTag(data);
		// The handle shows only for nodes with children, and its selected state marks expansion.
		if (isLeaf) {
			mIconIv.setVisibility(View.INVISIBLE);
		} else {
			mIconIv.setVisibility(View.VISIBLE);
			if (isExpand) {
				mIconIv.setSelected(true);
			} else {
				mIconIv.setSelected(false);
			}
		}
		// The tag frame may be absent from the layout. For untoggled nodes, aShowTagUseGone picks
		// GONE, which frees its space, over INVISIBLE.
		if(mTagFl != null)
		{
			if(data.mHasToggled) {
				mTagFl.setVisibility(View.VISIBLE);
			} else {
				if(aShowTagUseGone) {
					mTagFl.setVisibility(View.GONE);
				} else {
					mTagFl.setVisibility(View.INVISIBLE);
				}
			}
		}
		// The indent grows by 50 px per level from a base of 15: level 2 gives 115.
		mNameTv.setPadding(level*50+15, 0, 0, 0);
		mNameTv.setText(data.mName);
	}
}
