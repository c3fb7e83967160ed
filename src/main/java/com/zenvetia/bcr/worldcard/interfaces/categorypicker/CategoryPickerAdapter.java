/*
 * Creates and binds rows for the category picker tree on top of CategoryPickerTreeAdapter. Each
 * row is inflated from item_categorypicker_entry and wrapped in a CategoryPickerTreeViewHolder
 * that carries the one shared click listener. Binding forwards the node with its expanded,
 * selected and tree-level state to the holder's bindData. The item count is the size of the
 * inherited mVisibleNodes.
 */
package com.zenvetia.bcr.worldcard.interfaces.categorypicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.List;

public class CategoryPickerAdapter extends CategoryPickerTreeAdapter {

    private LayoutInflater mInflater;
    /**
     * The same listener instance goes to every holder this adapter creates.
     */
    private View.OnClickListener mOnClickListener;

    public CategoryPickerAdapter(final Context context, final List<CategoryNode> treeNodes, final int defaultExpandDepth, final View.OnClickListener onClickListener)
            throws IllegalArgumentException, IllegalAccessException {
        // The base constructor's checked exceptions are declared again here, and
        // defaultExpandDepth is passed through unchanged.
        super(context, treeNodes, defaultExpandDepth);
        mInflater = LayoutInflater.from(context);
        mOnClickListener = onClickListener;
    }

    @Override
    public CategoryPickerTreeViewHolder onCreateTreeViewHolder(ViewGroup viewGroup, int position) {
        final View categoryPickerView = mInflater.inflate(R.layout.item_categorypicker_entry, viewGroup, false);
        final CategoryPickerTreeViewHolder viewHolder = new CategoryPickerTreeViewHolder(categoryPickerView, mOnClickListener);
        return viewHolder;
    }

    @Override
    public void onBindTreeViewHolder(RecyclerView.ViewHolder viewHolder, int position, CategoryNode categoryNode, boolean isExpand, boolean isSelected, int treeLevel) {
        // The cast holds because onCreateTreeViewHolder here only creates
        // CategoryPickerTreeViewHolder instances.
        final CategoryPickerTreeViewHolder categoryPickerTreeViewHolder = (CategoryPickerTreeViewHolder)viewHolder;
        categoryPickerTreeViewHolder.bindData(categoryNode, isExpand, isSelected, treeLevel);
    }

    @Override
    public int getItemCount() {
        return mVisibleNodes.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, so a node's id shifts when rows above it expand or collapse.
        return position;
    }

}
