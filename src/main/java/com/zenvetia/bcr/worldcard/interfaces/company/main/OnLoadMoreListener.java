/*
 * Declares a single no-argument callback method for implementers to supply.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.main;

public interface OnLoadMoreListener {
    public void onLoadMore();
}
