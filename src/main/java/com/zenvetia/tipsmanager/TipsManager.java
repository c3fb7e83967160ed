/*
 * Plays queued tip windows one at a time. Each window gets a callback that shows the next window,
 * so the tips form a chain. When the queue runs out, the optional handler gets one message.
 */
package com.zenvetia.tipsmanager;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Shows tips one after another; when the last one is closed the handler gets a message with
 * what R.id.click_tips.
 */
public class TipsManager {
    private final Handler mHandler;
    private final ArrayList<TipsWindow> mWindows = new ArrayList<>();
    /**
     * Index of the next window to show. play resets it to 0, so the same queue can be replayed.
     */
    private int mIndex = 0;

    /** Tips whose closing nobody waits for. */
    public TipsManager() {
        this(null);
    }

    public TipsManager(Handler handler) {
        mHandler = handler;
    }

    public void add(TipsWindow window) {
        mWindows.add(window);
    }

    public void play() {
        mIndex = 0;
        showNext();
    }

    private void showNext() {
        // Reached after the last window closes, or at once when nothing was added. In the empty
        // case the handler gets its message straight away.
        if (mIndex >= mWindows.size()) {
            if (mHandler != null) {
                Message message = Message.obtain();
                message.what = R.id.click_tips;
                mHandler.sendMessage(message);
            }
            return;
        }
        TipsWindow window = mWindows.get(mIndex++);
        window.show(new Runnable() {
            @Override
            public void run() {
                showNext();
            }
        });
    }
}
