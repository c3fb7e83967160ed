/*
 * Builds one tip as a full-screen FrameLayout added to the activity's decor view. The overlay
 * holds a dimming BackgroundView with the target's hole, a centred block of title, text and
 * optional button, and an optional moving picture. The setters only record settings; show reads
 * them all when it builds the overlay, so a change made after show takes effect on the next show.
 * The overlay field also serves as the showing flag: show sets it and dismiss detaches and clears
 * it. The caller's onDismiss runs after a tap or button press closes the tip, which is how
 * TipsManager chains tips.
 */
package com.zenvetia.tipsmanager;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.tipsmanager.enumlib.FocusRegionType;
import com.zenvetia.tipsmanager.targets.Target;

/**
 * One tip: a dimmed overlay over the activity with a hole over its target, a title, a text and
 * (when set) a button that closes it; a tap anywhere closes it otherwise.
 */
public class TipsWindow {
    private final Activity mActivity;
    private String mTitle = "";
    private String mDescription = "";
    private Target mMainTarget;
    private boolean mIsMainTargetVisible = true;
    private boolean mIsButtonDismiss = false;
    private FocusRegionType mDrawType = FocusRegionType.CIRCLE;
    private Drawable mAnimationDrawable;
    private Target mAnimationFrom;
    private Target mAnimationTo;
    private int mAnimationRepeatCount;
    private int mAnimationDuration;
    /**
     * Set by show and cleared by dismiss; isShowing reports whether it is non-null.
     */
    private FrameLayout mOverlay;
    /**
     * Applied to the text block only; the background and its hole are never rotated.
     */
    private int mRotationDegree = 0;

    public TipsWindow(Activity activity) {
        mActivity = activity;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setMainTarget(Target target) {
        mMainTarget = target;
    }

    public void setMainTargetVisible(boolean visible) {
        mIsMainTargetVisible = visible;
    }

    public void setButtonDismiss(boolean isButtonDismiss) {
        mIsButtonDismiss = isButtonDismiss;
    }

    public void setDrawType(FocusRegionType drawType) {
        mDrawType = drawType;
    }

    /** A picture moved from one target's point to another's (repeatCount -1 repeats forever). */
    public void setTranslateAnimation(Drawable drawable, Target from, Target to, int repeatCount, int duration) {
        mAnimationDrawable = drawable;
        mAnimationFrom = from;
        mAnimationTo = to;
        mAnimationRepeatCount = repeatCount;
        mAnimationDuration = duration;
    }

    /** Turns the title, text and button with a screen that does not rotate itself (the camera). */
    public void setRotationDegree(int degree) {
        mRotationDegree = degree;
    }

    public boolean isShowing() {
        return mOverlay != null;
    }

    /** Shows the tip; onDismiss runs once it is closed. */
    void show(final Runnable onDismiss) {
        // A missing or finishing activity cannot host the overlay. The tip is skipped and
        // onDismiss runs at once, so a TipsManager chain moves on instead of stalling.
        if (mActivity == null || mActivity.isFinishing()) {
            onDismiss.run();
            return;
        }
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        mOverlay = new FrameLayout(mActivity);

        BackgroundView background = new BackgroundView(mActivity);
        background.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Alpha 176 of 255 dims the screen with black at about 69 percent opacity.
        background.setBackgroundColor(Color.argb(176, 0, 0, 0));
        background.setDrawType(mDrawType);
        // When the main target is hidden or unset, no target is passed to the background.
        if (mIsMainTargetVisible && mMainTarget != null) {
            background.setTarget(mMainTarget);
        }
        mOverlay.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout texts = new LinearLayout(mActivity);
        texts.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, not dp, so the 48 px margin looks smaller on denser screens.
        texts.setPadding(48, 48, 48, 48);
        // The texts keep the overlay's dim behind them where they cross a target's hole or ring.
        texts.setBackgroundColor(Color.argb(176, 0, 0, 0));
        TextView title = new TextView(mActivity);
        title.setText(mTitle);
        title.setTextColor(Color.WHITE);
        // TextView sizes default to sp, so the title is 20 sp.
        title.setTextSize(20);
        texts.addView(title);
        TextView description = new TextView(mActivity);
        description.setText(mDescription);
        description.setTextColor(Color.WHITE);
        texts.addView(description);
        // The button and an overlay tap both use this listener. dismiss detaches this overlay
        // first, and only then does onDismiss let the caller go on, for example to TipsManager
        // showing the next tip.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onDismiss.run();
            }
        };
        if (mIsButtonDismiss) {
            Button button = new Button(mActivity);
            button.setText(android.R.string.ok);
            button.setOnClickListener(close);
            texts.addView(button);
            // With a button, the overlay is clickable but has no listener. It takes every tap so
            // none reach the activity beneath, and the button is the only way to close the tip.
            mOverlay.setOnClickListener(null);
            mOverlay.setClickable(true);
        } else {
            // Without a button, any tap the overlay receives closes the tip.
            mOverlay.setOnClickListener(close);
        }
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER;
        // The rotation turns the block about its own centre, which gravity CENTER places at the
        // overlay's centre.
        texts.setRotation(mRotationDegree);
        mOverlay.addView(texts, textParams);

        // The picture is added only when the drawable and both targets are set; otherwise the tip
        // has no animation.
        if (mAnimationDrawable != null && mAnimationFrom != null && mAnimationTo != null) {
            ImageView picture = new ImageView(mActivity);
            picture.setImageDrawable(mAnimationDrawable);
            // The picture sits at the overlay's top-left, so the translation deltas act as
            // positions. Target screen coordinates line up with them when the decor view starts at
            // the screen origin.
            mOverlay.addView(picture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Re-read here so each target is used at its current place, not where it was when it
            // was built.
            mAnimationFrom.refreshTarget();
            mAnimationTo.refreshTarget();
            Point from = mAnimationFrom.getPoint();
            Point to = mAnimationTo.getPoint();
            TranslateAnimation animation = new TranslateAnimation(from.x, to.x, from.y, to.y);
            // A zero or negative duration is raised to 1 ms.
            animation.setDuration(Math.max(1, mAnimationDuration));
            // Any negative count maps to INFINITE, not only -1. For example, a count of 2 plays
            // the move three times in all.
            animation.setRepeatCount(mAnimationRepeatCount < 0 ? Animation.INFINITE : mAnimationRepeatCount);
            picture.startAnimation(animation);
        }

        // Attached last, so the overlay appears only once it is fully built, covering the whole
        // window.
        decor.addView(mOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * A second call finds the overlay already cleared and does nothing. dismiss never runs
     * onDismiss itself.
     */
    void dismiss() {
        if (mOverlay != null) {
            ViewGroup parent = (ViewGroup) mOverlay.getParent();
            if (parent != null) {
                parent.removeView(mOverlay);
            }
            mOverlay = null;
        }
    }
}
