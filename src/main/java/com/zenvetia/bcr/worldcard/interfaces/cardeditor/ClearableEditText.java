/*
 * Reuses LoginURLEditText's clear-icon behaviour and overrides only onTextChanged, with an empty
 * body, so the parent's text filtering never runs. The three constructors pass straight through,
 * so the view can be built from code or inflated from layout XML.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.content.Context;
import android.util.AttributeSet;

/**
 * EditText that shows a clear icon in the right compound drawable slot while focused and
 * non-empty; tapping the icon empties the text. It is LoginURLEditText without the colon filter.
 */
public class ClearableEditText extends LoginURLEditText {
    public interface Listener {
        void didClearText();
    }

    public ClearableEditText(Context context) {
        super(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Colons stay: only the URL field strips them (TextView's own onTextChanged does nothing).
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    }
}
