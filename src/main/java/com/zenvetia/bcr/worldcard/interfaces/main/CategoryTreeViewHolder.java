/*
 * Holds the views of one category tree row and fills them from a CategoryNode. The whole row and
 * the tag frame share one click listener, and the row also gets the long-click listener. bindData
 * stores the node as the tag of both the row and the tag frame, so listeners, including
 * CategoryTreeAdapter's expand-handle listener, can tell which node was hit.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;

public class CategoryTreeViewHolder extends RecyclerView.ViewHolder {

    public FrameLayout mIconIv;
    public TextView mNameTv;
    public FrameLayout mTagFl;
    public TextView mNumberTv;
    public ImageView mTagIv;

    /**
     * Listeners are attached once here rather than on each bind, so every row created shares the
     * same two listener objects.
     */
    public CategoryTreeViewHolder(View itemView, View.OnClickListener onClickListener
            , View.OnLongClickListener onLongClickListener) {

        super(itemView);
        mIconIv = (FrameLayout) itemView.findViewById(R.id.expand_handle);
        mNameTv = (TextView) itemView.findViewById(R.id.textView_GroupName);
        mNumberTv = (TextView) itemView.findViewById(R.id.textView_NumberOfCards);
        mTagFl = (FrameLayout) itemView.findViewById(R.id.frameLayout_tag);
        mTagIv = (ImageView) itemView.findViewById(R.id.imageView_tag);

        // setup click/long click listener
        itemView.setOnClickListener(onClickListener);
        mTagFl.setOnClickListener(onClickListener);
        itemView.setOnLongClickListener(onLongClickListener);

    }

    public void bindData(CategoryNode bean, boolean isLeaf, boolean isExpand, int level, boolean mHasTag) {

        itemView.setTag(bean);
        mTagFl.setTag(bean);
        // Leaves use INVISIBLE rather than GONE, so the handle keeps its width and names line up;
        // for inner nodes the selected state carries the expanded flag.
        if (isLeaf) {
            mIconIv.setVisibility(View.INVISIBLE);
        } else {
            mIconIv.setVisibility(View.VISIBLE);
            if (isExpand) {
                mIconIv.setSelected(true); // 展开
            } else {
                mIconIv.setSelected(false); // 关闭
            }
        }

        // Visibility is reset to VISIBLE first because recycled holders may have been hidden by an
        // earlier bind. A toggled node shows the tag icon; otherwise tag mode hides the tag and
        // normal mode shows the untag icon.
        if (mTagFl != null ) {
            mTagFl.setVisibility(View.VISIBLE);
            mTagIv.setVisibility(View.VISIBLE);

            if (bean.mHasToggled){
                mTagIv.setImageResource(R.drawable.icon_category_tag);
            } else  if (mHasTag) {
                mTagFl.setVisibility(View.INVISIBLE);
                mTagIv.setVisibility(View.INVISIBLE);
            } else {
                mTagIv.setImageResource(R.drawable.icon_category_untag);
            }
        }

        // setPadding takes pixels; the indent grows by 50 per level, e.g. level 2 gives 15 + 100 =
        // 115.
        mNameTv.setPadding(15 + 50 * level, 0, 0, 0);
        mNameTv.setText(bean.mName);
        mNumberTv.setText(String.valueOf(bean.mContactCount));
    }
}
