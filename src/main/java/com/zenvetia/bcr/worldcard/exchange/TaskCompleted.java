/*
 * Callback telling the caller whether a task succeeded, with a message.
 */
package com.zenvetia.bcr.worldcard.exchange;

public interface TaskCompleted {

    void onTaskComplete(boolean success, String message);
}
