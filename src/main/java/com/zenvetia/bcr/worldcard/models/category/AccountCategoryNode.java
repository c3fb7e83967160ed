/*
 * Tree node over AccountCategoryModel for an expandable category list. Each node links to its
 * parent and children, and carries an expanded flag and an untyped attached object. Depth is found
 * by walking parent links, and collapsing a node also collapses its whole subtree.
 */
package com.zenvetia.bcr.worldcard.models.category;

import java.util.ArrayList;
import java.util.List;

public class AccountCategoryNode extends AccountCategoryModel {

    public AccountCategoryNode mParent;
    public List<AccountCategoryNode> mChildren = new ArrayList<>();
    public boolean mIsExpend = false;
    private Object mObj;

    public boolean isExpend() {
        return mIsExpend;
    }

    public String getGUID() {
        return mGUID;
    }

    public void setGUID(String guid) {
        this.mGUID = guid;
    }

    public Object getObj() {
        return mObj;
    }

    public void setObj(Object obj) {
        this.mObj = obj;
    }

    public void setParent(AccountCategoryNode parent) {
        this.mParent = parent;
    }

    public AccountCategoryNode getParent() {
        return mParent;
    }

    /**
     * Replaces the list reference without setting each child's parent, so children need setParent
     * for getLevel and isParentExpend to see this node.
     */
    public void setChildren(List<AccountCategoryNode> children) {
        this.mChildren = children;
    }

    public List<AccountCategoryNode> getChildren() {
        return mChildren;
    }

    /**
     * Counts parent links up to the root, so a root is 0 and its grandchild is 2. Each call walks
     * the chain again.
     */
    public int getLevel() {
        return isRoot() ? 0 : mParent.getLevel() + 1;
    }

    public boolean isRoot() {
        return (mParent == null);
    }

    public boolean isLeaf() {
        return (mChildren.size() == 0);
    }

    public boolean isParentExpend() {
        if (isRoot() || mParent == null) {
            return false;
        } else {
            return mParent.isExpend();
        }
    }

    /**
     * Expanding changes only this node, but collapsing recurses so every descendant is also
     * closed, and a later re-expand opens just one level.
     */
    public void setExpend(boolean isExpend) {
        this.mIsExpend = isExpend;
        if (!isExpend) {
            for (AccountCategoryNode ac : mChildren) {
                ac.setExpend(false);
            }
        }
    }
}
