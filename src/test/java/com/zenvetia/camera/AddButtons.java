package com.zenvetia.camera;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zenvetia.bcr.worldcard.interfaces.main.floatingactionbutton.FloatingActionButton;
import com.zenvetia.bcr.worldcard.team.R;

/** Test support: the home screen's add-menu button with the given label. */
public final class AddButtons {
    private AddButtons() {
    }

    public static View button(Activity home, int labelRes) {
        return find(home.findViewById(R.id.floatingActionMenu_Add), home.getString(labelRes));
    }

    private static View find(View view, String label) {
        if (view instanceof FloatingActionButton && label.equals(((FloatingActionButton) view).getLabelText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
