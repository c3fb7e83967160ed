/*
 * Supplies RecyclerView rows for a category tree whose state lives in TreeAdapter. Each row is
 * inflated from the group editor entry layout with the click listener given at construction, then
 * filled by TreeViewHolder.bindData with the node's expanded, selected, level and leaf flags. The
 * row count is the size of the inherited mVisibleNodes list, so only nodes in that list get rows.
 */
package com.zenvetia.bcr.worldcard.interfaces.groupeditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.List;

public class CategorySelectorAdapter extends TreeAdapter {
    private LayoutInflater mInflater;

    private View.OnClickListener mOnClickListener;

    public CategorySelectorAdapter(final Context context,
            final List<CategoryNode> nodes, final int mode, final View.OnClickListener clickListener)
            throws IllegalAccessException, IllegalArgumentException {
        super(context, nodes, mode);

        mInflater = LayoutInflater.from(context);
        mOnClickListener = clickListener;
    }

    @Override
    public TreeViewHolder onCreateTreeViewHolder(final ViewGroup parent, final int viewType) {
        View view = mInflater.inflate(R.layout.item_groupeditor_entry, parent, false);
        // The one listener passed in is handed to every holder this adapter creates.
        return new TreeViewHolder(view, mOnClickListener);
    }

    @Override
    public void onBindTreeViewHolder(final RecyclerView.ViewHolder holder,
            final int position, final CategoryNode nodeInfo, final boolean isExpanded,
            final boolean isSelected, final int level, final boolean isLeaf) {
        TreeViewHolder treeViewHolder = (TreeViewHolder) holder;
        treeViewHolder.bindData(nodeInfo, isExpanded, isSelected, level, isLeaf);
    }

    @Override
    public int getItemCount() {
        return mVisibleNodes.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position itself, e.g. row 3 has id 3 whatever node it shows.
        return position;
    }
}
