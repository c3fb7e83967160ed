/*
 * Adapts the three-method TextWatcher to a one-method listener. Only onTextChanged does any work,
 * passing the watched view along with the text, so one listener can serve several fields and tell
 * them apart by view.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * TextWatcher that hands each text change of an EditText to a TextWatcherListener, with the view
 * and its new text.
 */
public class TextWatcherAdapter implements TextWatcher {
    public interface TextWatcherListener {
        void onTextChanged(EditText view, String text);
    }

    private final EditText mView;
    private final TextWatcherListener mListener;

    /**
     * The listener is called on every change, so it must not be null.
     */
    public TextWatcherAdapter(EditText editText, TextWatcherListener listener) {
        mView = editText;
        mListener = listener;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs during the edit, before afterTextChanged, with the text as a String at this point.
        mListener.onTextChanged(mView, s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
