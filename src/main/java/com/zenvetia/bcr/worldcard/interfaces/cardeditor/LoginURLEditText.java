/*
 * An EditText for a login URL that shows a clear icon on the right while it is focused and holds
 * text, empties itself when that icon is tapped, and removes every colon that is typed or pasted.
 * In init the view registers itself as its own touch, focus and text-watcher listener. Listeners
 * passed to the public setters are only stored and are called after the view's own handling. The
 * right compound drawable slot also serves as the record of whether the icon is shown.
 */
package com.zenvetia.bcr.worldcard.interfaces.cardeditor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zenvetia.bcr.worldcard.team.R;
import com.zenvetia.bcr.worldcard.utilities.StringUtil;

public class LoginURLEditText extends EditText implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcherAdapter.TextWatcherListener {
    public interface Listener {
        void didClearText();
    }

    /**
     * Called with didClearText after a tap on the clear icon has emptied the field.
     */
    private ClearableEditText.Listener mListener;
    /**
     * The clear icon, chosen once in init; its intrinsic width also sets the width of the tap zone
     * in onTouch.
     */
    private Drawable mDrawable;
    private Drawable mDrawableEye;
    /**
     * Outside listeners kept by the overridden setters; the view itself stays registered and
     * forwards events to them.
     */
    private OnTouchListener mOnTouchListener;
    private OnFocusChangeListener mOnFocusChangeListener;
    /**
     * When false, setClearIconVisible puts back the drawables it already has, so the icon no
     * longer follows focus or text.
     */
    private boolean mIsEnableClearButton = true;

    public LoginURLEditText(Context context) {
        super(context);
        init();
    }

    public LoginURLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginURLEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setListener(ClearableEditText.Listener listener) {
        mListener = listener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        mOnTouchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener f) {
        mOnFocusChangeListener = f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The tap zone counts only while the icon is shown; otherwise every touch goes straight to
        // the outside listener.
        if (getCompoundDrawables()[2] != null) {
            // The zone starts at the right edge minus the right padding and the icon width; for
            // example, width 600, padding 20 and icon 48 mean any x above 532.
            boolean tappedX = (event.getX() > (getWidth() - getPaddingRight() - mDrawable.getIntrinsicWidth()));
            if (tappedX) {
                // The text is cleared only when the finger lifts, but every event inside the zone
                // returns true, so the outside listener never receives it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    if (mListener != null) {
                        mListener.didClearText();
                    }
                }
                return true;
            }
        }
        if (mOnTouchListener != null) {
            return mOnTouchListener.onTouch(v, event);
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // On gaining focus the icon shows only if StringUtil.isValid accepts the current text;
            // losing focus always hides it.
            setClearIconVisible(StringUtil.isValid(getText().toString()));
        } else {
            setClearIconVisible(false);
        }
        if (mOnFocusChangeListener != null) {
            mOnFocusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void onTextChanged(EditText view, String text) {
        // Text changes made while the view has no focus leave the icon as it is.
        if (this.isFocused()) {
            setClearIconVisible(StringUtil.isValid(text));
        }
    }


    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        String temp = text.toString();
        String filtered = "";
        // Colons are not allowed in the URL field
        if(temp.contains(":")) {
            // setText re-enters this method with text that has no colons, and the caret then moves
            // to the end; for example, "ab:c" becomes "abc" with the selection at 3.
            filtered = temp.replace(":","");
            setText(filtered);
            setSelection(filtered.length());
        }
        super.onTextChanged(filtered, start, lengthBefore, lengthAfter);
    }

    private void init() {
        setHintTextColor(getResources().getColor(R.color.clearable_edittext_hint_color, null));
        setTextColor(getResources().getColor(com.zenvetia.tipsmanager.R.color.black, null));
        // A right drawable set in the layout takes priority over the default clear selector.
        mDrawable = getCompoundDrawables()[2];
        if (mDrawable == null) {
            mDrawable = getResources().getDrawable(R.drawable.selector_list_entry_clear, null);
        }

        // setCompoundDrawables draws using each drawable's own bounds, so the bounds are set here
        // to the icon's intrinsic size.
        mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
        setClearIconVisible(false);
        // The base-class setters are called because the overrides above only store outside
        // listeners.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(new TextWatcherAdapter(this, this));
    }

    protected void setClearIconVisible(boolean visible) {
        // A non-null right drawable means the icon is showing, so nothing is redrawn when the
        // requested state already matches.
        boolean wasVisible = (getCompoundDrawables()[2] != null);
        if (visible != wasVisible) {
            Drawable drawableXorEye = visible ? mDrawable : null;
            if(mIsEnableClearButton) {
                setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], drawableXorEye, getCompoundDrawables()[3]);
            } else {
                setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], getCompoundDrawables()[2], getCompoundDrawables()[3]);
            }
        }
    }

    public void setClearButtonEnable(boolean enable) {
        mIsEnableClearButton = enable;
    }
}
