/*
 * Static helpers for a tree of CategoryNode objects: they flatten the tree into a depth-first
 * list, set each node's expanded flag by level, and pick out the nodes that should be shown.
 * CategoryTreeAdapter calls them in that order each time it rebuilds its node lists.
 */
package com.zenvetia.bcr.worldcard.interfaces.main;

import com.zenvetia.bcr.worldcard.models.category.CategoryNode;

import java.util.ArrayList;
import java.util.List;

public class CategoryNodeHelper {

    /**
     * Returns a new list holding the same node objects in the same order, a shallow copy. A null
     * input list throws NullPointerException in the loop.
     */
    public static List<CategoryNode> convertDatas2Nodes( List<CategoryNode> allDatas) throws IllegalAccessException, IllegalArgumentException {

        List<CategoryNode> nodes = new ArrayList<>();


        for (CategoryNode data  : allDatas) {
            nodes.add(data);
        }

        return nodes;
    }

    /**
     * Pre-order walk: n is appended before its children, so a parent always comes before its
     * descendants. Example: root A with children B and C, where B has child D, gives A, B, D, C.
     */
    public static void addNode(List<CategoryNode> nodes, CategoryNode n) {

        nodes.add(n);
        if (n.isLeaf())
            return;
        for (int i = 0; i < n.getChildren().size(); i++) {
            addNode(nodes, n.getChildren().get(i));
        }
    }

    /**
     * Nodes whose level is below the given level are expanded and all others collapsed. For
     * example, level 1 expands only level-0 nodes. A negative level leaves every flag unchanged.
     */
    public static void setExpandLevel(List<CategoryNode> nodes, int level) {
        for (CategoryNode n : nodes) {
            if (level <0)
                continue;
            if (n.getLevel() < level) {
                n.setExpend(true);
            } else {
                n.setExpend(false);
            }
        }
    }

    /**
     * Keeps the input order. A node passes only if it is a root or isParentExpend() is true for
     * it.
     */
    public static List<CategoryNode> filterVisibleNodes(List<CategoryNode> nodes) {

        List<CategoryNode> result = new ArrayList<>();

        for (CategoryNode n : nodes) {

            // 如果是根节点，肯定是可见的
            if (n.isRoot() || n.isParentExpend()) {
                result.add(n);
            }
        }
        return result;
    }
}
