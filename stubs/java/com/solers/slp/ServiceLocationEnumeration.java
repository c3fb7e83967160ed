// Stand-in for the jSLP result enumeration: walks a list of found entries.
package com.solers.slp;

import java.util.List;

public class ServiceLocationEnumeration {
    private final List<?> mItems;
    private int mNext;

    ServiceLocationEnumeration(List<?> items) {
        mItems = items;
    }

    public boolean hasMoreElements() {
        return mNext < mItems.size();
    }

    public Object next() throws ServiceLocationException {
        if (!hasMoreElements()) throw new ServiceLocationException("no more elements");
        return mItems.get(mNext++);
    }

    public void destroy() {
        mNext = mItems.size();
    }
}
