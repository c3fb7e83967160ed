/*
 * Abstract RecyclerView adapter for a collapsible category tree. It keeps mAllNodes, the
 * depth-first flattening of the given nodes, and mVisibleNodes, the subset that CategoryNodeHelper
 * recomputes after each expand or collapse; adapter positions always index mVisibleNodes.
 * Subclasses create the view holders and bind each visible node. Tapping a row's expand_handle
 * toggles that node and, when a Handler is set, sends message 0 with the node's GUID if it is now
 * expanded, or its parent's GUID if collapsed. expandOrCollapse(guid) opens the path to a node
 * found by GUID, or else falls back to the first visible node.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;
import java.util.List;

public abstract class CategoryTreeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected String mCategoryGUID;
    protected Context mContext;
    protected List<CategoryNode> mAllNodes;     //所有的Node
    protected List<CategoryNode> mVisibleNodes; //可见的Node
    /**
     * Receives the expand/collapse messages; while null, toggling still works but no message is
     * sent.
     */
    protected Handler mHandler;

    protected List<CategoryNode> mDataList;
    /**
     * Passed to the subclass bind as its last argument; CategoryTreeViewHolder uses it to hide the
     * tag of nodes not yet toggled.
     */
    protected boolean mIsToggleMode = false;

    /**
     * Each node in mDatas is flattened together with its descendants, so the list should hold
     * top-level nodes only; a child listed alongside its parent would appear twice in mAllNodes.
     */
    public CategoryTreeAdapter(final Context mContext,
                               List<CategoryNode> mDatas,
                               int defaultExpandLevel) throws IllegalAccessException, IllegalArgumentException {

        this.mContext = mContext;
        mDataList = mDatas;
        List<CategoryNode> nodes = CategoryNodeHelper.convertDatas2Nodes(mDatas);
        // 处理nodes
        List<CategoryNode> rootNodes = new ArrayList<>();
        for (CategoryNode node : nodes) {

            CategoryNodeHelper.addNode(rootNodes, node);
        }
        /**
         * 获得所有节点
         */
        mAllNodes = rootNodes;

        // 设置默认展开层级
        CategoryNodeHelper.setExpandLevel(mAllNodes, defaultExpandLevel);
        /**
         * 筛选可见节点
         */
        mVisibleNodes = CategoryNodeHelper.filterVisibleNodes(mAllNodes);
    }

    /**
     * Rebuilds both node lists exactly as the constructor does, but does not call
     * notifyDataSetChanged, so the caller has to refresh the view.
     */
    public void setCategoryList(ArrayList<CategoryNode> mDatas,
                               int defaultExpandLevel) throws IllegalAccessException, IllegalArgumentException {

        mDataList = mDatas;
        List<CategoryNode> nodes = CategoryNodeHelper.convertDatas2Nodes(mDatas);
        // 处理nodes
        List<CategoryNode> rootNodes = new ArrayList<>();
        for (CategoryNode node : nodes) {

            CategoryNodeHelper.addNode(rootNodes, node);
        }
        /**
         * 获得所有节点
         */
        mAllNodes = rootNodes;

        // 设置默认展开层级
        CategoryNodeHelper.setExpandLevel(mAllNodes, defaultExpandLevel);
        /**
         * 筛选可见节点
         */
        mVisibleNodes = CategoryNodeHelper.filterVisibleNodes(mAllNodes);
    }

    public void setMode (boolean mode){
        mIsToggleMode = mode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateTreeViewHolder(parent, viewType);
    }
    public void setCategoryGUID(String mCategoryGUID) {
        this.mCategoryGUID = mCategoryGUID;
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * The listener is set again on every bind and replaces the previous one. It reads the node
     * back from the itemView tag, which the subclass bind must set;
     * CategoryTreeViewHolder.bindData does this.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder aViewHolder, final int aPosition) {

        onBindTreeViewHolder(aViewHolder, aPosition,
                mVisibleNodes.get(aPosition), // 节点的数据
                mVisibleNodes.get(aPosition).isLeaf(),      // 节点是否是页节点
                mVisibleNodes.get(aPosition).isExpend(),    // 节点是否已经展开
                mVisibleNodes.get(aPosition).getLevel(),     // 节点的层级
                mIsToggleMode);     // toggle mode

        aViewHolder.itemView.findViewById(R.id.expand_handle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isExpanded = expandOrCollapseByClick(aPosition);
                CategoryNode curNode = (CategoryNode) aViewHolder.itemView.getTag();

                // The toggle above has already happened even when no message can be sent.
                if (curNode == null || mHandler == null) return;
                Message msg = new Message();
                msg.what = 0;
                if (isExpanded) {
                    msg.obj = curNode.getGUID();
                } else {
                    msg.obj = curNode.mParentCategoryGUID;
                }
                mHandler.sendMessage(msg);
            }
        });
        // The placeholder node with GroupDefs.EMPTY_NODE_GUID keeps its row and space but is drawn
        // INVISIBLE.
        if(mVisibleNodes.get(aPosition).mGUID.compareTo(GroupDefs.EMPTY_NODE_GUID) == 0) {
            aViewHolder.itemView.setVisibility(View.INVISIBLE);
        } else {
            aViewHolder.itemView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {

        return mVisibleNodes.size();
    }

    public abstract RecyclerView.ViewHolder onCreateTreeViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindTreeViewHolder(RecyclerView.ViewHolder aViewHolder,
                                              int aPosition, CategoryNode node,
                                              boolean isLeaf, boolean isExpend,
                                              int level, boolean mHasTag);

    /**
     * findPosition searches the tree starting at the visible nodes and sets expanded flags along
     * the way. If the GUID is not found, the first visible node is used instead: a leaf becomes
     * LeftDrawerFragment's current category and the method returns without refreshing, while an
     * inner node has its flag flipped. An empty mVisibleNodes makes get(0) throw.
     */
    public void expandOrCollapse(String guid) {

        if (findPosition(mVisibleNodes, guid) == -1) {
            CategoryNode firstNode = mVisibleNodes.get(0);
            if (firstNode == null || firstNode.isLeaf()) {
                if (firstNode != null) {
                    LeftDrawerFragment.mCurrentCategory = firstNode;
                    LeftDrawerFragment.mCurrentCategoryGUID = firstNode.mGUID;
                }
                return;
            }
            firstNode.setExpend(!firstNode.isExpend());
        }
        /**
         * 更新可见的Nodes
         */
        mVisibleNodes = CategoryNodeHelper.filterVisibleNodes(mAllNodes);
        notifyDataSetChanged();// 刷新视图
    }

    /**
     * Depth-first search by GUID. Every ancestor on the path to a match is expanded. The match
     * itself is expanded only when its mType equals "ALL" ignoring case, otherwise it is
     * collapsed. The result is the index within the child list where the match sits, not a
     * position in mVisibleNodes, or -1 if not found. Example: a match that is the second child of
     * visible node 0 expands node 0 and returns 1.
     */
    private int findPosition(List<CategoryNode> nodes, String guid) {
        for (int k = 0; k < nodes.size(); k++) {
            CategoryNode node = nodes.get(k);
            if (node.getGUID() != null && node.getGUID().compareTo(guid) == 0) {
                if (node.mType.compareToIgnoreCase("ALL") == 0) {
                    node.setExpend(true);
                } else {
                    node.setExpend(false);
                }
                return k;
            } else if (node.getChildren() != null && node.getChildren().size() > 0) {
                int location = findPosition(node.getChildren(), guid);
                if (location != -1) {
                    node.setExpend(true);
                    return location;
                }
            }
        }
        return -1;
    }
    /**
     * Toggles the expanded state of the node at the given position.
     *
     * @param position
     * @return whether the node is now expanded
     */
    protected boolean expandOrCollapseByClick(int position) {

        CategoryNode n = mVisibleNodes.get(position);

        // Leaves and null entries report false and leave the lists and view untouched.
        if (n == null || n.isLeaf())
            return false;

        n.setExpend(!n.isExpend());
        // The visible list is rebuilt before notifyDataSetChanged, so getItemCount reflects the
        // new expansion when RecyclerView re-queries.
        mVisibleNodes = CategoryNodeHelper.filterVisibleNodes(mAllNodes);
        notifyDataSetChanged();// 刷新视图
        return n.isExpend();
    }
}
