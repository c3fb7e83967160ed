/*
 * Turns a list of category trees into the flat row list the tree adapter shows. The adapter
 * flattens each tree with addNode, sets starting expand flags with setExpandLevel, then keeps rows
 * with filterVisibleNodes; that order matters because filtering reads the flags set just before
 * it.
 */
package com.zenvetia.bcr.worldcard.interfaces.secretary.accountpicker;

import com.zenvetia.bcr.worldcard.models.category.AccountCategoryNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 转换数据结构
 */
public class AccountNodeHelper {

    /**
     * 将普通的数据List，转成可展示的节点List
     *
     * @param datas 原List
     * @return 节点List
     */
    public static List<AccountCategoryNode> convertDatas2Nodes(List<AccountCategoryNode> datas)
            throws IllegalAccessException, IllegalArgumentException {
        // A new list holding the same node objects, so changes to the list leave the caller's list
        // alone, while flag changes on nodes are shared.
        List<AccountCategoryNode> nodes = new ArrayList<AccountCategoryNode>();

        for (AccountCategoryNode t : datas) {
            nodes.add(t);
        }
        return nodes;
    }

    /**
     * 过滤掉不可见的节点
     *
     * @param nodes 传入的是全部的节点数据
     * @return 只显示展开节点的数据
     */
    public static List<AccountCategoryNode> filterVisibleNodes(List<AccountCategoryNode> nodes) {
        // 利用标志位去控制数据的Visible
        List<AccountCategoryNode> visibleNodes = new ArrayList<AccountCategoryNode>();
        // Input order is kept, so rows stay in the depth-first order that addNode built.
        for (AccountCategoryNode node : nodes) {
            // 根节点总是可见
            if (node.isRoot() || node.isParentExpend()) {
                visibleNodes.add(node);
            }
        }
        return visibleNodes;
    }

    /**
     * 添加节点到mAllNodes中
     */
    public static void addNode(List<AccountCategoryNode> nodes, AccountCategoryNode node) {
        // The parent goes in before its children, giving depth-first pre-order: A with children B
        // (holding D) and C yields A, B, D, C.
        nodes.add(node);
        if (node.isLeaf()) {// 判断是否为叶子节点
            return;
        }
        for (int i = 0; i < node.getChildren().size(); i++) {
            addNode(nodes, node.getChildren().get(i));
        }
    }

    /**
     * 初始化所有节点的展开状态
     *
     * @param nodes
     * @param expandLevel 需要默认展开的层数
     */
    public static void setExpandLevel(List<AccountCategoryNode> nodes, int expandLevel) {
        for (AccountCategoryNode node : nodes) {
            // A negative level leaves every node's existing flag untouched; with expandLevel 1,
            // level 0 nodes expand and all deeper ones collapse.
            if (expandLevel < 0) {
                continue;
            }
            int level = node.getLevel();
            if (level < expandLevel) {
                node.setExpend(true);
            } else {
                node.setExpend(false);
            }
        }
    }

}
