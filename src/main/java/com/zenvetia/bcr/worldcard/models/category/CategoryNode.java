/*
 * Tree node over CategoryModel for an expandable, optionally checkable category list. Each node
 * links to its parent and children, and carries expanded and checkbox flags plus an untyped
 * attached object. Level is found by walking parent links, and collapsing a node collapses its
 * subtree.
 */
package com.zenvetia.bcr.worldcard.models.category;

import java.util.ArrayList;
import java.util.List;

public class CategoryNode extends CategoryModel {
    public CategoryNode mParent;
    public List<CategoryNode> mChildren = new ArrayList<CategoryNode>();
    public boolean mIsExpend = false;
    public boolean mIsCheckBox = false;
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

    /**
     * Reads the parent node's mParentCategoryGUID field, not its mGUID, and gives null for a root.
     */
    public String getParentGUID() {
        return (mParent != null ? mParent.mParentCategoryGUID : null);
    }

    /**
     * Writes into the parent node's mParentCategoryGUID, not this node's own field, and does
     * nothing for a root.
     */
    public void setParentGUID(String parentGUID) {
        if (mParent != null) {
            this.mParent.mParentCategoryGUID = parentGUID;
        }
    }

    public void setParent(CategoryNode parent) {
        this.mParent = parent;
    }

    public CategoryNode getParent() {
        return mParent;
    }

    public void setChildren(List<CategoryNode> children) {
        this.mChildren = children;
    }

    public List<CategoryNode> getChildren() {
        return mChildren;
    }

    /**
     * A root is level 0, a child of a root is level 1, and so on; each call walks the parent
     * chain.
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
     * Collapsing recurses through all descendants; expanding affects only this node.
     */
    public void setExpend(boolean isExpend) {
        this.mIsExpend = isExpend;
        if (!isExpend) {
            for (CategoryNode ac : mChildren) {
                ac.setExpend(false);
            }
        }
    }
}
