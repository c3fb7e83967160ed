/*
 * Base RecyclerView adapter that shows a tree of account category nodes as a flat list. The
 * constructor flattens the root nodes depth-first into mAllNodes, applies the default expand level
 * and derives mVisibleNodes, which is the only list rows are bound from. Each expand or collapse
 * flips a node flag, rebuilds mVisibleNodes from mAllNodes and refreshes every row. Row clicks go
 * to an optional Handler as messages with what 0 (expand handle on a collapsed node) or 1 (row
 * body) and the node as obj; subclasses create and bind the view holders.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.accountpicker;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.models.category.AccountCategoryNode;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AccountTreeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context mContext;
    protected List<AccountCategoryNode> mDataList;
    /**
     * Subset of mAllNodes, in the same order, made of roots and nodes whose parent is expanded;
     * RecyclerView positions index this list.
     */
    protected List<AccountCategoryNode> mVisibleNodes;
    protected List<AccountCategoryNode> mAllNodes;
    protected Handler mHandler;
    protected String mCategoryGUID;

    public AccountTreeAdapter(Context context, List<AccountCategoryNode> mDatas, int defaultExpandLevel)
            throws IllegalAccessException, IllegalArgumentException {
        mContext = context;
        mDataList = mDatas;
        List<AccountCategoryNode> nodes = AccountNodeHelper.convertDatas2Nodes(mDatas);
        // Drill down root nodes
        List<AccountCategoryNode> allNodes = new ArrayList<>();
        for (AccountCategoryNode node : nodes) {
            AccountNodeHelper.addNode(allNodes, node);
        }
        mAllNodes = allNodes;
        // Expand level
        AccountNodeHelper.setExpandLevel(mAllNodes, defaultExpandLevel);
        mVisibleNodes = AccountNodeHelper.filterVisibleNodes(mAllNodes);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateTreeViewHolder(parent, viewType);
    }

    public void setCategoryGUID(String guid) {
        mCategoryGUID = guid;
    }

    public void setHandler(Handler handler) { mHandler = handler; }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // The subclass binding runs first; the shown AccountTreeViewHolder stores the node as the
        // itemView tag, and both click listeners below read it back.
        final AccountCategoryNode node = mVisibleNodes.get(position);
        onBindTreeViewHolder(viewHolder, position, node, node.isLeaf(), node.isExpend(),
                node.getLevel());

        viewHolder.itemView.findViewById(R.id.expand_handle).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AccountCategoryNode n = (AccountCategoryNode) viewHolder.itemView.getTag();
                if (n != null) {

                    // The handler is notified before the toggle, and only when the node is about
                    // to be expanded.
                    if (!n.isExpend()) {
                        if (mHandler != null) {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = n;
                            mHandler.sendMessage(msg);
                        }
                    }

                    // Uses the position captured at bind time; notifyDataSetChanged after each
                    // toggle rebinds the rows, which installs listeners with current positions.
                    expandOrCollapseByClick(position);
                }
            }
        });

        viewHolder.itemView.findViewById(com.zenvetia.mapmanager.R.id.linearLayout_Container).setOnClickListener(new View
                .OnClickListener() {

            @Override
            public void onClick(View v) {

                AccountCategoryNode n = (AccountCategoryNode) viewHolder.itemView.getTag();
                if (n != null) {
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = n;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });

        // Rows are recycled, so both branches set the height: the shared-all node shrinks to zero
        // height, and every other node gets the standard entry height back.
        if(AppPreferenceManager.getInstance().getIsMultiCompanyFrame(mContext)){
            if(node.mGUID.compareToIgnoreCase(GroupDefs.SHARED_ALL_NODE_GUID)==0) {
                ViewGroup.LayoutParams params = viewHolder.itemView.getLayoutParams();
                params.height = 0;
                viewHolder.itemView.setLayoutParams(params);
            } else {
                int height = 0;
                ViewGroup.LayoutParams params = viewHolder.itemView.getLayoutParams();
                height = (int)mContext.getResources().getDimension(R.dimen.height_GroupEditor_Entry);
                params.height = height;
                viewHolder.itemView.setLayoutParams(params);
            }
        }
        else
        {
            viewHolder.itemView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mVisibleNodes.size();
    }

    protected void expandOrCollapse(String guid) {
        int position = findPosition(mVisibleNodes, guid);
        // When the GUID is not found, the first visible node is toggled instead; a leaf or null
        // there returns without a refresh. At least one visible node is needed here.
        if(position == -1) {
            AccountCategoryNode n = mVisibleNodes.get(0);
            if(n != null)  {
                if(!n.isLeaf()) {
                    n.setExpend(!n.isExpend());
                }
                else
                    return;
            }
            else
                return;
        }
        mVisibleNodes = AccountNodeHelper.filterVisibleNodes(mAllNodes);
        notifyDataSetChanged();
    }

    /**
     * Depth-first search over the given nodes and their children, comparing GUIDs
     * case-sensitively. The match is expanded if its type is ACCOUNT or ALL and collapsed
     * otherwise, and each ancestor on the path is expanded so the match becomes visible. The
     * result is the index within the list where the match was found, not within mVisibleNodes;
     * expandOrCollapse only compares it to -1.
     */
    private int findPosition(List<AccountCategoryNode> xnodes, String guid)
    {
        for(int i = 0; i < xnodes.size(); i++){
            AccountCategoryNode n = xnodes.get(i);
            if((n.getGUID()!=null) && (n.getGUID().compareTo(guid) == 0)) {
                if((n.mType.compareToIgnoreCase("ACCOUNT")==0)||(n.mType.compareToIgnoreCase("ALL")==0)) {
                    n.setExpend(true);
                } else {
                    n.setExpend(false);
                }
                return i;
            }
            if((n.getChildren() != null) && (n.getChildren().size() > 0)) {
                int expendPos = findPosition(n.getChildren(), guid);
                if(expendPos != -1) {
                    n.setExpend(true);
                    return expendPos;
                }
            }
        }
        return -1;
    }

    /**
     * Leaves never toggle; for a parent, the expand flag flips and mVisibleNodes is rebuilt so its
     * subtree appears or disappears.
     */
    protected void expandOrCollapseByClick(int position) {
        AccountCategoryNode n = mVisibleNodes.get(position);
        if (n != null) {
            if (!n.isLeaf()) {
                n.setExpend(!n.isExpend());
                mVisibleNodes = AccountNodeHelper.filterVisibleNodes(mAllNodes);
                notifyDataSetChanged();
            }
        }
    }

    public abstract void onBindTreeViewHolder(RecyclerView.ViewHolder holder, int position,
                                              AccountCategoryNode node, boolean isLeaf, boolean isExpend, int level);

    public abstract RecyclerView.ViewHolder onCreateTreeViewHolder(ViewGroup viewGroup, int viewType);
}
