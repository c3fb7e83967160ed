/*
 * Static sizing helpers for tips. One gives the circle radius around a target; the others read
 * system bar heights from the platform's own dimension resources.
 */
package com.zenvetia.tipsmanager.utils;

import android.app.Activity;
import android.content.res.Resources;

import com.zenvetia.tipsmanager.targets.Target;

/**
 * Sizes the tips need: the hole's radius and the system bars' heights.
 */
public class Utility {
    private Utility() {
    }

    /** Half the target's diagonal plus a margin, so the circle encloses the whole view. */
    public static float caculateRadius(Target target) {
        float w = target.getWidth();
        float h = target.getHeight();
        // Example: a 60 by 80 target has a diagonal of 100, so the radius is 50 + 8 = 58 px.
        return (float) Math.sqrt(w * w + h * h) / 2f + 8f;
    }

    public static int getStatusBarHeight(Activity activity) {
        return dimen(activity, "status_bar_height");
    }

    public static int getNavigationBarHeight(Activity activity) {
        return dimen(activity, "navigation_bar_height");
    }

    private static int dimen(Activity activity, String name) {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 for an unknown name, so a missing resource gives a height of 0.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
