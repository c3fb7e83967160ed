/*
 * Concrete tree adapter for the left drawer. It inflates item_groupeditor_entry rows into
 * CategoryTreeViewHolder, using the click and long-click listeners given at construction, and
 * binds each visible node through bindData. Building, expanding and filtering the tree all come
 * from CategoryTreeAdapter.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.List;

public class LeftDrawerAdapter extends CategoryTreeAdapter {

    private LayoutInflater mInflater;
    private View.OnClickListener mOnClickListener;
    private View.OnLongClickListener mOnLongClickListener;

    public LeftDrawerAdapter(Context mContext, List<CategoryNode> mDatas, int aDefaultExpandLevel,
                             View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) throws IllegalAccessException, IllegalArgumentException {

        // The superclass builds the node lists before the inflater and listeners below are set; no
        // view holder is created during construction, so the order is harmless.
        super(mContext, mDatas, aDefaultExpandLevel);
        mInflater = LayoutInflater.from(mContext);
        this.mOnClickListener = onClickListener;
        this.mOnLongClickListener = onLongClickListener;
    }

    @Override
    public CategoryTreeViewHolder onCreateTreeViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only to
        // supply layout params.
        View view = mInflater.inflate(R.layout.item_groupeditor_entry, parent, false);
        CategoryTreeViewHolder viewHolder = new CategoryTreeViewHolder(view, mOnClickListener, mOnLongClickListener);
        return viewHolder;
    }

    @Override
    public void onBindTreeViewHolder(RecyclerView.ViewHolder aViewHolder,
                                       int aPosition, CategoryNode node,
                                       boolean isLeaf, boolean isExpend,
                                       int level, boolean mHasTag) {

        /**
         * 给treelistholder添加数据源
         */
        CategoryTreeViewHolder viewHolder = (CategoryTreeViewHolder) aViewHolder;

        // The last argument is the adapter's toggle mode, passed through unchanged.
        viewHolder.bindData(node, isLeaf, isExpend, level, mHasTag);

        return;
    }

    @Override
    public int getItemCount() {

        return mVisibleNodes.size();
    }

    /**
     * The id is just the row position in the visible list, so a node's id changes whenever rows
     * above it expand or collapse.
     */
    @Override
    public long getItemId(int position) {

        return position;
    }
}
