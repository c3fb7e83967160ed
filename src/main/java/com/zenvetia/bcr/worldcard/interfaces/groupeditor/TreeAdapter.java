/*
 * Abstract RecyclerView adapter that shows a category tree as a flat, indented list. mAllNodes
 * holds the whole flattened tree and mVisibleNodes the rows shown; each expand or collapse flips a
 * node flag, rebuilds mVisibleNodes from mAllNodes with NodeHelper.filterVisibleNodes, and calls
 * notifyDataSetChanged. Subclasses create and fill rows, while the base wires the expand handle,
 * highlights the row matching mCategoryGUID and hides the empty placeholder node.
 */
package com.zenvetia.bcr.worldcard.interfaces.groupeditor;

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

public abstract class TreeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	protected Context mContext;
	protected List<CategoryNode> mDataList;
	protected List<CategoryNode> mVisibleNodes;			//顯示分類
	protected List<CategoryNode> mAllNodes;				//所有分類
	protected String mCategoryGUID = null;					//目前顯示分類ID
	protected Handler mHandler = null;

	/**
	 * Flattens each input node with its subtree via addNode; no bindHierarchy runs here, so
	 * children must already be linked on the input nodes.
	 */
	public TreeAdapter(Context mContext, List<CategoryNode> datas, int defaultExpandLevel) throws IllegalAccessException, IllegalArgumentException {
		this.mContext = mContext;
		this.mDataList = datas; //純資料
		List<CategoryNode> tmpNodes = NodeHelper.convertDatas2Nodes(mDataList);	//轉成所有分類
		List<CategoryNode> nodes = new ArrayList<CategoryNode>();
		for(CategoryNode node : tmpNodes)
		{
			NodeHelper.addNode(nodes,node);
		}

		mAllNodes = nodes;
		NodeHelper.setExpandLevel(nodes, defaultExpandLevel);
		mVisibleNodes = NodeHelper.filterVisibleNodes(mAllNodes);		//過濾顯示分類
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return onCreateTreeViewHolder(viewGroup,i);
	}

	/**
	 * Returns the first node whose GUID equals the argument, or null; a null or empty argument
	 * skips the search. Nothing is refreshed here, so callers must notify the adapter for the
	 * highlight to change.
	 */
	public CategoryNode setCategoryGUID(String aCategoryGUID) {
		CategoryNode result = null;
		mCategoryGUID = aCategoryGUID;
		if(mCategoryGUID != null && mCategoryGUID.length() > 0)
		{
			for(CategoryNode node : mAllNodes)	//將目前顯示分類指定給對應的分類
			{
				if(node.mGUID.compareTo(mCategoryGUID) == 0)
				{
					result = node;
					break;
				}
			}
		}
		return result;
	}

	public void setHandler(Handler aHandler) {
		mHandler = aHandler;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder aViewHolder, final int aPosition) {
		CategoryNode lTemp1 = mVisibleNodes.get(aPosition);
		onBindTreeViewHolder(aViewHolder, aPosition,lTemp1,lTemp1.isLeaf(),lTemp1.isExpend(),lTemp1.getLevel(),lTemp1.mHasToggled);
		aViewHolder.itemView.findViewById(R.id.expand_handle).setOnClickListener(new View.OnClickListener() {	//檢查點選分類
			@Override
			public void onClick(View view) {
				// The tag must hold the row's CategoryNode, which TreeViewHolder.bindData sets;
				// without a tag the click does nothing.
				CategoryNode checkNode = (CategoryNode) aViewHolder.itemView.getTag();
				if(checkNode != null)
				{	
					if(mHandler != null)
					{
						Message msg = new Message();
						msg.what = 0;
						msg.obj = checkNode.getGUID();
						mHandler.sendMessage(msg);
					}
					expandOrCollapseByClick(aPosition);
				}
			}
		});

		// Both branches set a background because recycled rows keep the previous row's color.
		if(mCategoryGUID != null && mVisibleNodes.get(aPosition).mGUID.compareTo(mCategoryGUID) == 0)	//顯示分類底色
		{
			aViewHolder.itemView.findViewById(com.zenvetia.mapmanager.R.id.linearLayout_Container).setBackgroundResource(R.color.background_GroupEditor_Entry_Enabled);
		}
		else {
			aViewHolder.itemView.findViewById(com.zenvetia.mapmanager.R.id.linearLayout_Container).setBackgroundResource(R.color.background_GroupEditor_Entry);
		}

		// The placeholder node stays INVISIBLE, so its row still takes space; the else branch
		// resets recycled rows.
		if(mVisibleNodes.get(aPosition).mGUID.compareTo(GroupDefs.EMPTY_NODE_GUID) == 0)
		{
			aViewHolder.itemView.setVisibility(View.INVISIBLE);
		}
		else
		{
			aViewHolder.itemView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getItemCount() {
		return mVisibleNodes.size();
	}

	public abstract RecyclerView.ViewHolder onCreateTreeViewHolder(ViewGroup viewGroup, int i);
	public abstract void onBindTreeViewHolder(RecyclerView.ViewHolder viewHolder, int i, CategoryNode node,boolean isLeaf,boolean isExpend,int level,boolean hasToggled);

	/**
	 * Level 0 collapses every node, so only roots show.
	 */
	public void sort() throws IllegalAccessException {
		sort(0);
	}

	public void sort(int defaultExpandLevel) throws IllegalAccessException,
			IllegalArgumentException {
		// Rebuilds from mDataList and resets every expand flag to the given level.
		List<CategoryNode> datas = NodeHelper.convertDatas2Nodes(mDataList);	//轉成所有分類
		List<CategoryNode> nodes = NodeHelper.getSortedNodes(datas);
		mAllNodes = nodes;
		NodeHelper.setExpandLevel(nodes, defaultExpandLevel);
		mVisibleNodes = NodeHelper.filterVisibleNodes(mAllNodes);
		notifyDataSetChanged();
	}

	protected void expandOrCollapse(String aGUID) {//展開或關閉群組
		// findPosition expands the match and every ancestor on its path. On a miss, the first
		// visible row is toggled if it has children; if it is a leaf, it becomes the fragment's
		// current category and the method returns without refreshing. An empty visible list makes
		// get(0) throw.
		int position = findPosition(mVisibleNodes,aGUID);
		CategoryNode n = null;
		if(position == -1)
		{
			n = mVisibleNodes.get(0);
			if (n != null && !n.isLeaf()) {
				n.setExpend(!n.isExpend());
			} else {
				if(n != null) {
					GroupEditorFragment.mCurrentCategory = n;
					GroupEditorFragment.mCurrentCategoryGUID = n.mGUID;
				}
				return;
			}
		}
		mVisibleNodes = NodeHelper.filterVisibleNodes(mAllNodes);
		notifyDataSetChanged();
	}

	public void expandOrCollapse(ArrayList<String> aGUIDArray) {//展開或關閉群組
		CategoryNode n = null;
		// Each miss toggles the first visible row again, so two misses cancel out. A miss while
		// that row is a leaf returns at once, skipping the remaining GUIDs and the refresh.
		for(String aGUID : aGUIDArray)
		{
			int position = findPosition(mVisibleNodes,aGUID);
			if(position == -1)
			{
				n = mVisibleNodes.get(0);
				if (n != null && !n.isLeaf()) {
					n.setExpend(!n.isExpend());
				} else {
					if(n != null) {
						GroupEditorFragment.mCurrentCategory = n;
						GroupEditorFragment.mCurrentCategoryGUID = n.mGUID;
					}
					return;
				}
			}
		}
		mVisibleNodes = NodeHelper.filterVisibleNodes(mAllNodes);
		notifyDataSetChanged();
	}

	/**
	 * Depth-first search through the list and its children. The index returned is within the
	 * innermost list holding the match, not within mVisibleNodes, so callers only test it against
	 * -1.
	 */
	private int findPosition(List<CategoryNode> list, String aGUID){
		CategoryNode node;
		for (int i = 0; i < list.size(); i++) {
			node = list.get(i);
			if(node.getGUID() != null)
			{
				if(node.getGUID().compareTo(aGUID) == 0)
				{
					node.setExpend(true);
					return i;
				}
			}
			List<CategoryNode> temp = node.getChildren();
			if(temp != null && temp.size() > 0){
				final int index = findPosition(temp,aGUID);
				if(index != -1){
					node.setExpend(true);
					return index;
				}
			}
		}
		return -1;
	}

	/**
	 * A leaf has nothing to show or hide, so it returns without refreshing.
	 */
	protected void expandOrCollapseByClick(int position) {
		CategoryNode n = mVisibleNodes.get(position);

		if (n != null && !n.isLeaf()) {
			n.setExpend(!n.isExpend());
		} else {
			return;
		}
		mVisibleNodes = NodeHelper.filterVisibleNodes(mAllNodes);
		notifyDataSetChanged();
	}
}
