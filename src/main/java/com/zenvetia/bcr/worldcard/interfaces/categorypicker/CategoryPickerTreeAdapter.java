/*
 * Shows a tree of CategoryNode items in a RecyclerView, with rows that expand and collapse and
 * carry a check state. The constructor and sort() build the full node list through NodeHelper,
 * apply an expand level, and then derive mVisibleNodes. Adapter positions and getItemCount both
 * refer to mVisibleNodes. Subclasses create and bind the rows, while this class wires the expand
 * handle: a tap posts the node's GUID to the optional Handler with what = 0 and then toggles
 * expansion. Each change to expand flags is followed by refiltering mVisibleNodes and then
 * notifyDataSetChanged, because binding reads that list.
 */
package com.zenvetia.bcr.worldcard.interfaces.categorypicker;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvetia.bcr.worldcard.activities.Global;
import com.zenvetia.bcr.worldcard.defs.GroupDefs;
import com.zenvetia.bcr.worldcard.interfaces.groupeditor.GroupEditorFragment;
import com.zenvetia.bcr.worldcard.interfaces.groupeditor.NodeHelper;
import com.zenvetia.bcr.worldcard.models.category.CategoryNode;
import com.zenvetia.bcr.worldcard.team.R;

import java.util.ArrayList;
import java.util.List;

public abstract class CategoryPickerTreeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Raw data kept so that sort() can rebuild the node tree from it rather than from the current
     * nodes.
     */
    protected List<CategoryNode> mDataList;
    protected Context mContext;

    /**
     * Every node built from the data; the expand flags live on these objects.
     */
    protected List<CategoryNode> mAllNodes;
    /**
     * The rows actually shown, as returned by NodeHelper.filterVisibleNodes(mAllNodes); an adapter
     * position indexes this list.
     */
    protected List<CategoryNode> mVisibleNodes;

    /**
     * Optional; when it is null, a tap on the expand handle only toggles expansion.
     */
    protected Handler mHandler;

    /**
     * The expand level is set before the visible rows are filtered, because filtering depends on
     * the expand flags it sets.
     */
    public CategoryPickerTreeAdapter(Context context, List<CategoryNode> datas, int defaultExpandLevel) throws IllegalArgumentException, IllegalAccessException {
        mContext = context;
        mDataList = datas;
        List<CategoryNode> newlist = NodeHelper.convertDatas2Nodes(datas);

        List<CategoryNode> nodes = new ArrayList<>();
        for (CategoryNode node : newlist) {
            NodeHelper.addNode(nodes, node);
        }
        mAllNodes = nodes;
        NodeHelper.setExpandLevel(mAllNodes, defaultExpandLevel);
        mVisibleNodes = NodeHelper.filterVisibleNodes(mAllNodes);
    }

    public abstract RecyclerView.ViewHolder onCreateTreeViewHolder(ViewGroup parent, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder viewHolder = onCreateTreeViewHolder(parent, viewType);
        return viewHolder;
    }

    /**
     * Copies the check state by case-insensitive GUID match onto visible nodes only. Nodes in
     * aNodes with no visible match are ignored, and each source stops at its first match.
     */
    public void updateCategory(ArrayList<CategoryNode> aNodes) {
        for (CategoryNode source : aNodes) {
            for (CategoryNode target : mVisibleNodes) {
                if (target.mGUID.compareToIgnoreCase(source.mGUID) == 0) {
                    target.mIsCheckBox = source.mIsCheckBox;
                    break;
                }
            }
        }

        this.notifyDataSetChanged();
    }

    public void setHandler(Handler aHandler) {
        mHandler = aHandler;
    }

    public abstract void onBindTreeViewHolder(RecyclerView.ViewHolder aViewHolder, int aPosition, CategoryNode aNode,
                                       boolean isLeaf, boolean isExpend, int aLevel);

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder aViewHolder, final int aPosition) {

        CategoryNode lNode = mVisibleNodes.get(aPosition);
        onBindTreeViewHolder(aViewHolder, aPosition, lNode, lNode.isLeaf(), lNode.isExpend(),
                        lNode.getLevel());

        // The listener is replaced on every bind, so a recycled view never keeps a listener from
        // its previous row.
        aViewHolder.itemView.findViewById(R.id.expand_handle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aV) {
                // The node comes from the item view's tag, which the subclass's bind must set; if
                // it is null the tap does nothing. Toggling uses the position captured when this
                // row was bound.
                CategoryNode lNode = (CategoryNode)aViewHolder.itemView.getTag();
                if (lNode != null) {
                    if (mHandler != null) {
                        Message lMessage = new Message();
                        lMessage.what = 0;
                        lMessage.obj = lNode.getGUID();
                        mHandler.sendMessage(lMessage);
                    }

                    expandOrCollapseByClick(aPosition);
                }
            }
        });

        // Restores the layout params saved when this recycled view last held the hidden ALL row,
        // so that a normal row gets its size back. The tag is cleared so the restore happens only
        // once.
        Object lSavedParams = aViewHolder.itemView.getTag(R.id.expand_handle);
        if (lSavedParams != null) {
            aViewHolder.itemView.setLayoutParams((ViewGroup.LayoutParams) lSavedParams);
            aViewHolder.itemView.setTag(R.id.expand_handle, null);
        }

        // The placeholder row stays invisible but keeps its space. The ALL row is set GONE and
        // shrunk to 0x0, with its params stashed under the expand_handle tag key. Other rows are
        // shown and their checkbox is synced.
        if (mVisibleNodes.get(aPosition).mGUID.compareToIgnoreCase(GroupDefs.EMPTY_NODE_GUID) == 0) {
            aViewHolder.itemView.setVisibility(View.INVISIBLE);
        } else if ((lNode.mGUID != null) && (lNode.mGUID.compareToIgnoreCase(Global.DEFAULT_UUID.ALL) == 0)) {
            aViewHolder.itemView.setVisibility(View.GONE);
            aViewHolder.itemView.setTag(R.id.expand_handle, aViewHolder.itemView.getLayoutParams());
            aViewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        } else {
            aViewHolder.itemView.setVisibility(View.VISIBLE);

            CheckBox lCheckBox = (CheckBox)aViewHolder.itemView.findViewById(R.id.checkBox);
            if (lCheckBox != null) {
                lCheckBox.setChecked(mVisibleNodes.get(aPosition).mIsCheckBox);
            }
        }
    }


    @Override
    public int getItemCount() {
        return mVisibleNodes.size();
    }

    /**
     * 排序，level为0
     */
    public void sort() throws IllegalAccessException {
        // Rebuilds the tree with only the top level shown.
        sort(0);
    }

    /**
     * 排序，显示展开到某个程度的所有数据
     */
    public void sort(int aExpandLevel) throws  IllegalArgumentException, IllegalAccessException {
        // Nodes are rebuilt from mDataList, so any expansion the user toggled is replaced by
        // aExpandLevel.
        List<CategoryNode> lAllNodes = NodeHelper.getSortedNodes(NodeHelper.convertDatas2Nodes(mDataList));
        NodeHelper.setExpandLevel(lAllNodes, aExpandLevel);
        mAllNodes = lAllNodes;
        mVisibleNodes = NodeHelper.filterVisibleNodes(mAllNodes);
        this.notifyDataSetChanged();
    }

    /**
     * 展开与关闭对应某个id对应节点及其父节点，不处理子节点
     */
    public void expandOrCollapse(ArrayList<String> aGUIDList) {
        // findPosition marks each found node and its ancestors as expanded. For a GUID that is not
        // found, the first visible node is used: if it has children, its flag toggles and the loop
        // goes on. If it is a leaf, it becomes GroupEditorFragment's current category, and the
        // method returns without refreshing.
        for (String lGUID : aGUIDList) {
            if (findPosition(mVisibleNodes, lGUID) == -1) {
                // GUID not found: fall back to the first visible node
                CategoryNode lNode = mVisibleNodes.get(0);
                if ((lNode != null) && lNode.isLeaf() == false) {
                    lNode.setExpend(!lNode.isExpend());
                    continue;
                }
                if (lNode != null) {
                    GroupEditorFragment.mCurrentCategory = lNode;
                    GroupEditorFragment.mCurrentCategoryGUID = lNode.mGUID;
                }

                return;
            }
        }

        // Refiltering after all GUIDs are marked makes the newly expanded ancestors show their
        // children.
        mVisibleNodes = NodeHelper.filterVisibleNodes(mAllNodes);
        this.notifyDataSetChanged();
    }

    /**
     * @param aNodes  节点列表
     * @param aGUID 定位所需的id
     * @return 在nodes中的位置
     */
    private int findPosition(List<CategoryNode> aNodes, String aGUID) {
        // A depth-first, case-sensitive search with a side effect. It expands the match and every
        // ancestor on its path. For a grandchild, the grandchild, its parent and the root are all
        // expanded, and the returned index is the grandchild's place in its parent's children.
        // Callers therefore use the result only as found or -1.
        for (int i = 0; i < aNodes.size(); i++) {
            CategoryNode lNode = aNodes.get(i);
            if ( (lNode.getGUID() != null) && (lNode.getGUID().compareTo(aGUID) == 0)) {
                lNode.setExpend(true);
                return i;
            }

            if ((lNode.getChildren() != null) && (lNode.getChildren().size() > 0)){
                int lPos = findPosition(lNode.getChildren(), aGUID);
                if (lPos != -1) {
                    lNode.setExpend(true);
                    return lPos;
                }
            }
        }
        return -1;
    }

    /**
     * 在点击后进行展开与关闭的相应处理
     */
    protected void expandOrCollapseByClick(int aPosition) {
        // A leaf only triggers a rebind. A parent flips its flag, and the visible list is
        // recomputed so that its children appear or vanish.
        CategoryNode n = mVisibleNodes.get(aPosition);
        if (n != null && !n.isLeaf()) {
            n.setExpend(!n.isExpend());
            mVisibleNodes = NodeHelper.filterVisibleNodes(mAllNodes);
            notifyDataSetChanged();
        } else {
            notifyDataSetChanged();
        }
    }
}
