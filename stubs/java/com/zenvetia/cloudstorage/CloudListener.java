// Stand-in for the maker's cloud-drive module, which can't be had: the callback of a drive request.
package com.zenvetia.cloudstorage;

public interface CloudListener {
    /** returnCode 0 is success; obj is the request's result (CloudInfo, CloudEntry, ArrayList of CloudEntry or null). */
    void onReturn(int requestID, int returnCode, String message, Object obj);

    /** total bytes of the transfer, then the bytes moved so far. */
    void onProgress(int requestID, long total, long done);
}
