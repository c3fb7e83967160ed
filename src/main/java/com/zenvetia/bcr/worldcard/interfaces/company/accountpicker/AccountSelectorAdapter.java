/*
 * Concrete tree adapter for the account picker. It inflates one account row per node, gives each
 * row the constructor's listener for whole-row clicks, and passes binding to the view holder. The
 * parent class owns the node lists and the expand logic.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.accountpicker;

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

    public AccountSelectorAdapter(Context context, List<AccountCategoryNode> mDatas, int
            defaultExpandLevel, View.OnClickListener onClickListener)
            throws IllegalAccessException, IllegalArgumentException {
        super(context, mDatas, defaultExpandLevel);

        mInflater = LayoutInflater.from(context);
        mOnClickListener = onClickListener;
    }

    @Override
    public AccountTreeViewHolder onCreateTreeViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_account_entry, parent, false);
        AccountTreeViewHolder treeViewHolder = new AccountTreeViewHolder(view, mOnClickListener);
        return treeViewHolder;
    }

    /**
     * The cast holds because onCreateTreeViewHolder only ever creates AccountTreeViewHolder
     * instances.
     */
    @Override
    public void onBindTreeViewHolder(RecyclerView.ViewHolder holder, int position, AccountCategoryNode node,
                                     boolean isLeaf, boolean isExpend, int level) {
        ((AccountTreeViewHolder) holder).bindData(node, isLeaf, isExpend, level);
    }

    @Override
    public int getItemCount() {
        return mVisibleNodes.size();
    }

    /**
     * The id is the row's position in the visible list, so it changes whenever nodes above the row
     * are expanded or collapsed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
