/*
 * Shows a tree of account categories as a flat RecyclerView list and turns row taps into Handler
 * messages. The constructor flattens the trees into mAllNodes and derives mVisibleNodes; each
 * expand or collapse changes a node flag, rebuilds mVisibleNodes from mAllNodes and redraws the
 * whole list. Binding is split between the subclass, which fills the row and stores its node as
 * the view tag, and this class, which reads that tag for clicks, selection highlight and row
 * height. Guid lookups also set expand flags as a side effect.
 */
package com.zenvetia.bcr.worldcard.interfaces.secretary.accountpicker;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.models.category.AccountCategoryNode;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AccountTreeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Context mContext;
    protected List<AccountCategoryNode> mDataList;
    protected List<AccountCategoryNode> mAllNodes;//保存下所有的数据
    protected List<AccountCategoryNode> mVisibleNodes;
    /**
     * Guid of the selected category; the row whose guid matches it, ignoring case, is drawn
     * highlighted.
     */
    protected String mCategoryGUID;
    /**
     * Receives the click messages; with none set, taps still expand or collapse rows but nothing
     * is reported.
     */
    protected Handler mHandler;


    public void setCategoryGUID(String guid) {
        mCategoryGUID = guid;
    }

    /**
     * The row's position among the visible rows. An unknown guid, or one under a collapsed row,
     * maps to 0 instead of -1. The lookup also changes expand flags on the way.
     */
    public int getCategoryIndex(String guid) {
        findPosition(mVisibleNodes, guid);
        int index = mVisibleNodes.indexOf(findCategoryNode(guid));
        if (index < 0) {
            index = 0;
        }

        return index;
    }

    public int getCategoryNode(String guid) {
        // Gives the same result as getCategoryIndex, with the same flag changes.
        findPosition(mVisibleNodes, guid);
        int index = mVisibleNodes.indexOf(findCategoryNode(guid));
        if (index < 0) {
            index = 0;
        }

        return index;
    }


    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public AccountTreeAdapter(Context context, List<AccountCategoryNode> datas, int defaultExpandLevel) throws IllegalAccessException, IllegalArgumentException {
        mContext = context;
        mDataList = datas;
        // Flatten each tree before setting levels and filtering, since both steps need every node
        // in one list.
        List<AccountCategoryNode> allNodes = AccountNodeHelper.convertDatas2Nodes(datas);
        List<AccountCategoryNode> tmpAll = new ArrayList<AccountCategoryNode>();
        for (AccountCategoryNode node : allNodes) {
            AccountNodeHelper.addNode(tmpAll, node);
        }

        mAllNodes = tmpAll;

        AccountNodeHelper.setExpandLevel(mAllNodes, defaultExpandLevel);

        mVisibleNodes = AccountNodeHelper.filterVisibleNodes(mAllNodes);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateTreeViewHolder(parent, viewType);
    }

    public abstract RecyclerView.ViewHolder onCreateTreeViewHolder(ViewGroup parent, int viewType);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AccountCategoryNode node = mVisibleNodes.get(position);
        // Runs first so the subclass stores this row's node as the view tag, which the listeners
        // and checks below read.
        onBindTreeViewHolder(holder, position, node, node.isLeaf(), node.isExpend(), node.getLevel());

        holder.itemView.findViewById(R.id.expand_handle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The node is read from the tag when tapped, so it is the one most recently bound
                // to this view.
                AccountCategoryNode node = (AccountCategoryNode) holder.itemView.getTag();
                if (node != null) {

                    // A collapsed row sends what 0 and an expanded one sends what 2, both before
                    // the flag is toggled.
                    if (!node.isExpend()) {
                        if (mHandler != null) {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = node;
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        if (mHandler != null) {
                            Message msg = new Message();
                            msg.what = 2;
                            msg.obj = node;
                            mHandler.sendMessage(msg);
                        }
                    }

                    // Uses the position captured when this row was bound.
                    expandOrCollapseByClick(position);
                }
            }
        });

        holder.itemView.findViewById(com.zenvetia.mapmanager.R.id.linearLayout_Container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountCategoryNode node = (AccountCategoryNode) holder.itemView.getTag();
                // Tapping the row body sends what 1 without changing expand state; the full
                // refresh afterwards redraws every row so the highlight follows mCategoryGUID.
                if (node != null && mHandler != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = node;
                    mHandler.sendMessage(msg);
                }

                //修改顏色
                notifyDataSetChanged();
            }
        });


        // Both branches set color and height explicitly because a recycled view keeps whatever its
        // previous row set.
        AccountCategoryNode checkGroup = (AccountCategoryNode) holder.itemView.getTag();
        if (checkGroup != null && checkGroup.mGUID.compareToIgnoreCase(mCategoryGUID) == 0) {
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.background_toolbar_button_search_normal));
        } else {
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(com.zenvetia.tipsmanager.R.color.white));
        }


        if (checkGroup != null && checkGroup.mGUID.compareToIgnoreCase(GroupDefs.SHARED_ALL_NODE_GUID) == 0) {
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            // The shared-all node stays in the list and in the item count but takes no height, so
            // it never shows.
            layoutParams.height = 0;
            holder.itemView.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.height = (int) mContext.getResources().getDimension(R.dimen.height_GroupEditor_Entry);
            holder.itemView.setLayoutParams(layoutParams);
        }

    }

    /**
     * 交给子类去实现，绑定ViewHolder的数据
     *
     * @param holder
     * @param position
     * @param node
     * @param isLeaf
     * @param isExpand
     * @param level
     */
    public abstract void onBindTreeViewHolder(RecyclerView.ViewHolder holder, int position, AccountCategoryNode node,
                                              boolean isLeaf, boolean isExpand, int level);

    @Override
    public int getItemCount() {
        return mVisibleNodes.size();
    }

    /**
     * 展开/收缩
     *
     * @param categoryGUID
     */
    protected void expandOrCollapse(String categoryGUID) {
        //find category position
        int position = findPosition(mVisibleNodes, categoryGUID);
        // If the guid is found, findPosition has already set the flags along its path, so only the
        // rebuild below runs; if not, the first visible row is toggled unless it is a leaf.
        if (position == -1) {
            AccountCategoryNode node = mVisibleNodes.get(0);
            if (node == null) {
                return;
            }

            if (node.isLeaf()) {// 判断是否为叶子节点
                return;
            }

            node.setExpend(!node.isExpend());
        }

        mVisibleNodes = AccountNodeHelper.filterVisibleNodes(mAllNodes);
        notifyDataSetChanged();// 刷新视图
    }


    /**
     * find category node
     *
     * @param categoryGUID
     * @return
     */
    public AccountCategoryNode findCategoryNode(String categoryGUID) {
        // Starts from visible rows but also descends into their children, so it can find a node
        // under a collapsed row; the first match in depth-first order wins, and the guid compare
        // is case-sensitive.
        for (int i = 0; i < mVisibleNodes.size(); i++) {
            AccountCategoryNode groupNode = mVisibleNodes.get(i);
            if (groupNode.getGUID() != null && groupNode.getGUID().compareTo(categoryGUID) == 0) {
                return groupNode;
            }

            if (groupNode.getChildren() != null && groupNode.getChildren().size() > 0) {
                groupNode = findCategoryNode(groupNode.getChildren(), categoryGUID);
                if (groupNode != null) {
                    return groupNode;
                }
            }
        }

        return null;
    }

    private AccountCategoryNode findCategoryNode(List<AccountCategoryNode> children, String categoryGUID) {
        AccountCategoryNode groupNode = null;

        // Same search over a children list, used for the nested levels.
        for (int i = 0; i < children.size(); i++) {
            groupNode = children.get(i);

            if (groupNode.getGUID() != null && groupNode.getGUID().compareTo(categoryGUID) == 0) {
                return groupNode;
            }
            if(groupNode.getChildren() != null && groupNode.getChildren().size() > 0) {
                AccountCategoryNode found = findCategoryNode(groupNode.getChildren(), categoryGUID);
                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * 查找当前category所在的位置
     *
     * @param items
     * @param guid
     * @return
     */
    private int findPosition(List<AccountCategoryNode> items, String guid) {
        for (int i = 0; i < items.size(); i++) {
            AccountCategoryNode groupNode = items.get(i);
            // On a match, ACCOUNT and ALL types, ignoring case, are set expanded and all other
            // types collapsed.
            if (groupNode.getGUID() != null && groupNode.getGUID().compareTo(guid) == 0) {
                //設定group 等于ALL or ACCOUNT時，都要保持展開狀態
                if (groupNode.mType.compareToIgnoreCase("ACCOUNT") == 0
                        || groupNode.mType.compareToIgnoreCase("ALL") == 0) {
                    groupNode.setExpend(true);
                } else {
                    groupNode.setExpend(false);
                }

                return i;
            }
            if (groupNode.getChildren() != null && groupNode.getChildren().size() > 0) {
                // A match in a nested list returns its index within that children list, not within
                // items, and each ancestor on the path is set expanded.
                int pos = findPosition(groupNode.getChildren(), guid);
                if (pos != -1) {
                    groupNode.setExpend(true);
                    return pos;
                }
            }
        }
        return -1;
    }

    protected void expandOrCollapseByClick(int position) {
        AccountCategoryNode node = mVisibleNodes.get(position);
        if (node == null) {
            return;
        }

        if (node.isLeaf()) {// 判断是否为叶子节点
            return;
        }

        // Toggle, then rebuild from mAllNodes so the node's descendants appear or vanish; the full
        // refresh rebinds all rows.
        node.setExpend(!node.isExpend());
        mVisibleNodes = AccountNodeHelper.filterVisibleNodes(mAllNodes);
        notifyDataSetChanged();// 刷新视图
    }


}
