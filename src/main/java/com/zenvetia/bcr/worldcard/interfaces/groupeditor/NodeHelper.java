/*
 * Turns flat lists of CategoryNode into the order and subset that a tree list shows.
 * getSortedNodes links parents and children with bindHierarchy, then walks each root depth-first
 * through addNode so every node comes right after its parent; setExpandLevel and
 * filterVisibleNodes then pick which rows show. Only the lists are new and the node objects are
 * shared, so links and expand flags set here stay on the caller's objects.
 */
package com.zenvetia.bcr.worldcard.interfaces.groupeditor;

import com.zenvetia.bcr.worldcard.models.category.CategoryNode;

import java.util.ArrayList;
import java.util.List;

public class NodeHelper {

	/**
	 * Returns a new list holding the same node references in the same order, leaving the input
	 * list unchanged.
	 */
	public static List<CategoryNode> convertDatas2Nodes(
			List<CategoryNode> nodes) throws IllegalAccessException,
			IllegalArgumentException {
		List<CategoryNode> result = new ArrayList<CategoryNode>();
		for (CategoryNode node : nodes) {
			result.add(node);
		}
		return result;
	}

	public static List<CategoryNode> getSortedNodes(List<CategoryNode> nodes)
			throws IllegalAccessException, IllegalArgumentException {
		// 为节点绑定关系
		bindHierarchy(nodes);
		// 排序
		List<CategoryNode> result = new ArrayList<CategoryNode>();
		List<CategoryNode> rootNodes = getRootNodes(nodes);
		for (CategoryNode node : rootNodes) {
			addNode(result, node);
		}
		return result;
	}

	/**
	 * Pre-order walk: a root A with children B and C, where B has child D, yields A, B, D, C.
	 */
	public static void addNode(List<CategoryNode> result, CategoryNode node) {
		result.add(node);

		if (node.isLeaf())
			return;

		for (CategoryNode n : node.getChildren()) { 
			addNode(result, n);
		}
	}

	public static void setExpandLevel(List<CategoryNode> nodes, int expandLevel) {
		for (CategoryNode node : nodes) {
			// a negative level leaves the expand state untouched
			if (expandLevel < 0)
				continue;
			// With expandLevel 1, level-0 nodes are expanded and level 1 and deeper are collapsed;
			// with 0, every node is collapsed.
			if (node.getLevel() < expandLevel) {
				node.setExpend(true);
			} else {
				node.setExpend(false);
			}
		}
	}

	public static List<CategoryNode> filterVisibleNodes(List<CategoryNode> nodes) {
		List<CategoryNode> result = new ArrayList<CategoryNode>();
		for (CategoryNode node : nodes) {
			if (node.isRoot() || node.isParentExpend()) {
				result.add(node);
			}
		}
		return result;
	}

	/**
	 * 为所有节点绑定父子关系
	 */
	public static void bindHierarchy(List<CategoryNode> nodes) {
		for (CategoryNode n : nodes) {
			for (CategoryNode m : nodes) {
				if (m.getParentGUID() == null)
					continue;

				// The contains check keeps repeated calls from adding the same child twice.
				if (m.getParentGUID() == n.getGUID()
						&& !n.getChildren().contains(m)) {
					n.getChildren().add(m);
				} else if (m.getGUID() == n.getParentGUID())
					n.setParent(m);
			}
		}
	}

	private static List<CategoryNode> getRootNodes(List<CategoryNode> nodes) {
		List<CategoryNode> rootNodes = new ArrayList<CategoryNode>();
		for (CategoryNode node : nodes) {
			if (node.isRoot())
				rootNodes.add(node);
		}
		return rootNodes;
	}
}
