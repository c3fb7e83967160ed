/*
 * An ImageButton that owns an oval GradientDrawable as its background. setColorNormal recolours
 * that same drawable, so a colour change needs no new background. The icon is centred and not
 * scaled.
 */
package com.zenvetia.bcr.worldcard.interfaces.company.main.floatingactionbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** Round action button floating over the company card list. */
public class FloatingActionButton extends ImageButton {

	private final GradientDrawable mBackground = new GradientDrawable();

	public FloatingActionButton(Context context) {
		// Passing null attrs sends both constructors through the same setup.
		this(context, null);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBackground.setShape(GradientDrawable.OVAL);
		setBackground(mBackground);
		setScaleType(ScaleType.CENTER);
	}

	/** Colour of the round background in its normal state. */
	public void setColorNormal(int color) {
		mBackground.setColor(color);
		invalidate();
	}
}
