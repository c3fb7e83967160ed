/*
 * Lets a target be moved into place just before the overlay draws it.
 */
package com.zenvetia.tipsmanager;

import android.content.Context;

/**
 * Called by BackgroundView before each draw, so targets can be moved first.
 */
public interface BeforeOnDrawInterface {
    void OnBeforeDraw(Context context);
}
