/*
 * An animated call button that keeps its own shown flag, mShown, apart from the view's visibility.
 * animateShow makes it visible and plays the in set. animateHide plays the out set, whose end
 * listener sets GONE only if the flag is still false. hide skips the animation. The flag changes
 * at once but visibility only when the out animation ends, so isVisible answers where the button
 * is heading. setEditText links the digits field that D-pad right returns focus to, and destroy
 * drops that link.
 */
package com.sonyericsson.android.socialphonebook.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.sonyericsson.android.socialphonebook.R;

/**
 * The dialer's call button. It lives in the launcher's layout, over its tab bar, and is shown
 * while the dialer's digits field holds digits. Clicks reach the listener set on it.
 */
public class CallButtonView extends Button {

    private EditText mEditText;

    /**
     * True from animateShow() until hide() or animateHide().
     */
    private boolean mShown;

    private final Animation mShowAnimation;

    private final Animation mHideAnimation;

    /**
     * Constructor used when inflated from a layout.
     *
     * @param context The context.
     * @param attrs The layout's attributes.
     */
    public CallButtonView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Starts from the inflated visibility, so a button laid out visible counts as shown and a
        // first animateShow does nothing.
        mShown = getVisibility() == VISIBLE;

        // false lets each loaded animation keep its own interpolator instead of sharing the set's.
        final AnimationSet show = new AnimationSet(false);
        show.addAnimation(AnimationUtils.loadAnimation(context, R.anim.call_button_in_emerge));
        show.addAnimation(AnimationUtils.loadAnimation(context, R.anim.call_button_in_expand));
        mShowAnimation = show;

        final AnimationSet hide = new AnimationSet(false);
        hide.addAnimation(AnimationUtils.loadAnimation(context, R.anim.call_button_out_collapse));
        hide.addAnimation(AnimationUtils.loadAnimation(context, R.anim.call_button_out_disappear));
        hide.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(final Animation animation) {
            }

            public void onAnimationRepeat(final Animation animation) {
            }

            public void onAnimationEnd(final Animation animation) {
                // Shown again while it was going out: it stays.
                if (!mShown) {
                    setVisibility(GONE);
                }
            }
        });
        mHideAnimation = hide;
    }

    /**
     * Sets the digits field whose number this button calls. Right from the button moves the
     * focus back to it.
     *
     * @param editText The digits field.
     */
    public void setEditText(final EditText editText) {
        mEditText = editText;
    }

    /**
     * Shows the button with its in animation, unless it is shown already.
     */
    public void animateShow() {
        if (mShown) {
            return;
        }
        // The flag is set before the animation starts, so a repeated call while it plays returns
        // early.
        mShown = true;
        setVisibility(VISIBLE);
        startAnimation(mShowAnimation);
    }

    /**
     * Hides the button with its out animation, unless it is hidden already.
     */
    public void animateHide() {
        if (!mShown) {
            return;
        }
        mShown = false;
        // Visibility stays VISIBLE while the out animation runs; the end listener decides on GONE
        // by the flag at that moment.
        startAnimation(mHideAnimation);
    }

    /**
     * Hides the button at once.
     */
    public void hide() {
        mShown = false;
        // Any running animation is cleared so the button disappears at once instead of playing on.
        clearAnimation();
        setVisibility(GONE);
    }

    /**
     * @return True while the button is shown or coming in.
     */
    public boolean isVisible() {
        return mShown;
    }

    /**
     * Lets go of the digits field when the dialer is destroyed.
     */
    public void destroy() {
        clearAnimation();
        // Without a field, D-pad right falls through to Button's own key handling.
        mEditText = null;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && mEditText != null) {
            // The key counts as handled only if the field took focus; otherwise it is reported
            // unhandled and Button never sees it.
            return mEditText.requestFocus();
        }
        return super.onKeyDown(keyCode, event);
    }
}
