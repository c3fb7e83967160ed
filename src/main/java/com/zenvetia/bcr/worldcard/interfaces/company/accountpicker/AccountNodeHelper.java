/*
 * Flattens category node trees into the ordered list the tree adapter displays, and sets which
 * nodes are expanded and visible. The adapter copies the roots, flattens each one, applies a
 * default expand level, then filters.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.accountpicker;

import com.zenvetia.bcr.worldcard.models.category.AccountCategoryNode;

import java.util.ArrayList;
import java.util.List;

public class AccountNodeHelper {
    
    /**
     * Returns a new list with the same node objects in the same order, so changes to the list stay
     * local but changes to a node are shared.
     */
    public static List<AccountCategoryNode> convertDatas2Nodes(List<AccountCategoryNode> mDatas) throws
            IllegalArgumentException, IllegalAccessException {
        List<AccountCategoryNode> mNodes = new ArrayList<>();
        AccountCategoryNode node = null;
        for (AccountCategoryNode data : mDatas) {
            node = data;
            mNodes.add(node);
        }

        return mNodes;
    }

    /**
     * Appends n and then its descendants depth-first, so each parent comes directly before its
     * subtree.
     */
    public static void addNode(List<AccountCategoryNode> nodes, AccountCategoryNode n) {
        nodes.add(n);
        if (n.isLeaf())
            return;
        for (int i = 0; i < n.getChildren().size(); i++) {
            addNode(nodes, n.getChildren().get(i));
        }
    }

    /**
     * A negative level leaves every flag as it is; otherwise nodes shallower than level expand, so
     * level 2 expands levels 0 and 1.
     */
    public static void setExpandLevel(List<AccountCategoryNode> nodes, int level) {
        for (AccountCategoryNode node : nodes) {
            if (level >= 0) {
                if (node.getLevel() < level)
                    node.setExpend(true);
                else
                    node.setExpend(false);
            }
        }
    }

    public static List<AccountCategoryNode> filterVisibleNodes(List<AccountCategoryNode> nodes) {
        List<AccountCategoryNode> result = new ArrayList<>();
        for (AccountCategoryNode node : nodes) {
            if (node.isRoot() || node.isParentExpend()) {
                result.add(node);
            }
        }
        return result;
    }
}
