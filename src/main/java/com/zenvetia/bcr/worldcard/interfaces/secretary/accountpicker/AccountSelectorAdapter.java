/*
 * Concrete tree adapter for the account picker: it inflates one entry layout per row and hands
 * binding to AccountTreeViewHolder, while the base class owns the node lists, expand state and
 * click handling.
 */
package com.zenvetia.bcr.worldcard.interfaces.secretary.accountpicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.models.category.AccountCategoryNode;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.List;

public class AccountSelectorAdapter extends AccountTreeAdapter {

    private LayoutInflater mInflater;

    private View.OnClickListener mOnClickListener;

    public AccountSelectorAdapter(Context context, List<AccountCategoryNode> datas, int expandLevel,
                                  View.OnClickListener mOnClickListener)
            throws IllegalAccessException, IllegalArgumentException {
        super(context, datas, expandLevel);
        // Built once and reused for every row the list creates.
        mInflater = LayoutInflater.from(context);
        this.mOnClickListener = mOnClickListener;
    }

    @Override
    public AccountTreeViewHolder onCreateTreeViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_account_entry, parent, false);

        // The same listener is given to every holder as its whole-row click handler.
        return new AccountTreeViewHolder(view, mOnClickListener);
    }

    @Override
    public void onBindTreeViewHolder(RecyclerView.ViewHolder holder, final int position, final AccountCategoryNode node,
                                     boolean isLeaf, boolean isExpand, int level) {

        final AccountTreeViewHolder viewHolder = (AccountTreeViewHolder) holder;
        viewHolder.bindData(node, isLeaf, isExpand, level);
    }

    @Override
    public int getItemCount() {
        // Counts only visible rows, so collapsing a node shrinks this.
        return mVisibleNodes.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal row positions, so a node's id changes when rows above it expand or collapse.
        return position;
    }
}
