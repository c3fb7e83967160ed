/*
 * A tip's anchor. Overlays and animations read its current point, rectangle and size from it.
 */
package com.zenvetia.tipsmanager.targets;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * What a tip points at: a centre point and a rectangle in screen coordinates.
 */
public interface Target {
    Point getPoint();

    Rect getRect();

    int getWidth();

    int getHeight();

    /** Reads the position again (the target may have moved since). */
    void refreshTarget();
}
