// Stand-in for the map module's init callback (the map renderer can't be had).
package com.zenvetia.mapmanager.model;

public interface MapInitListener {
    /**
     * returnCode 0 means the map is ready.
     */
    void onReturn(int returnCode, String errorMsg);
}
