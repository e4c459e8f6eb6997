/*
 * An EditText for a dialpad that keeps the soft keyboard hidden after each touch while it is the
 * input target, drops a touch-down that comes within the double-tap timeout of the previous touch,
 * and offers only copy and paste in its context menu. A first key-down of '1' posts
 * mQwertyLongPressRunnalbe after the long-press timeout, and the matching key-up removes it, so
 * the listener hears onLongPressOne only when the key is held that long. canCopy and canPaste feed
 * both onCreateContextMenu and performLongClick, so a long press opens the menu only when at least
 * one item would appear.
 */
package com.sonyericsson.android.socialphonebook;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class DialpadEditText extends EditText {

    /**
     * Uptime in milliseconds of the last accepted touch-down or of any touch-up; it starts at 0,
     * so the first touch-down is measured against boot time and normally passes the double-tap
     * check.
     */
    private long mPreviousUpTime = 0;

    OnLongPressListener mOnLongPressListener;

    /**
     * Posted on a '1' key-down and removed on its key-up; with no listener set it does nothing.
     */
    Runnable mQwertyLongPressRunnalbe = new Runnable() {
        @Override
        public void run() {
            if (mOnLongPressListener != null) {
                mOnLongPressListener.onLongPressOne();
            }
        }
    };

    /**
     * Created on the thread that builds the view, so the delayed runnable runs on that thread's
     * looper.
     */
    Handler mHandler = new Handler();

    /**
     * Constructor of this class.
     * @param context The context.
     */
    public DialpadEditText(final Context context) {
        super(context);
    }

    /**
     * Constructor of this class.
     * @param context The context.
     * @param attrs The AttributeSet.
     */
    public DialpadEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor of this class.
     * @param context The context.
     * @param attrs The AttributeSet.
     * @param defStyle The style.
     */
    public DialpadEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener; passing null turns the '1' long press into a no-op.
     */
    void setOnLongPressListener(OnLongPressListener longPressListener) {
        mOnLongPressListener = longPressListener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Only events with repeat count 0 are handled, so auto-repeated key-downs while '1' is
        // held do not post the runnable again and restart the delay.
        if (event.getRepeatCount() == 0 && event.getNumber() == '1') {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Start qwerty longpress timer
                mHandler.postDelayed(mQwertyLongPressRunnalbe, ViewConfiguration.getLongPressTimeout());
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (mHandler != null) {
                    // Stop qwerty longpress timer
                    mHandler.removeCallbacks(mQwertyLongPressRunnalbe);
                }
            }
        }
        // The event always continues to the normal handling, so the '1' still reaches the text;
        // the long-press callback comes in addition to it.
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Copy is offered whenever the field holds any text at all.
     */
    private boolean canCopy() {
        return (length() > 0);
    }

    /**
     * Paste is offered only if the clipboard text still has characters after stripSeparators, for
     * example "(555) 123-4" leaves "5551234", while "abc" leaves nothing and hides the item.
     */
    private boolean canPaste() {
        boolean result = false;
        ClipboardManager clip = (ClipboardManager) getContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
        if (clip.hasText()) {
            String filterString = PhoneNumberUtils.stripSeparators(clip.getText()
                    .toString());
            if (filterString != null && filterString.length() > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Adds custom items to the context menu.
     * @param menu The context menu.
     */
    @Override
    protected void onCreateContextMenu(final ContextMenu menu) {
        super.onCreateContextMenu(menu);
        // Clearing drops every item the superclass added, so the menu holds at most the copy and
        // paste items below.
        menu.clear();

        // One handler serves both items and tells them apart by item id.
        MenuHandler handler = new MenuHandler();
        if (canCopy()) {
            menu.add(0, android.R.id.copy, 0,
                    android.R.string.copy).setOnMenuItemClickListener(
                    handler).setAlphabeticShortcut('c');
        }
        if (canPaste()) {
            menu.add(0, android.R.id.paste, 0,
                    android.R.string.paste).setOnMenuItemClickListener(
                    handler).setAlphabeticShortcut('v');
        }
    }

    /**
     * Width in pixels, truncated to an int, of the given string drawn with this view's current
     * paint; it does not depend on the field's contents.
     */
    public int getMeasuredTextWidth(final String text) {
        final TextPaint paint = this.getPaint();
        final int textWidth = (int) paint.measureText(text);
        return textWidth;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The masked action removes the pointer index, so secondary pointer events fall to the
        // default branch.
        final int action = event.getActionMasked();

        boolean ret = true;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                final long duration = SystemClock.uptimeMillis()
                        - this.mPreviousUpTime;

                // A touch-down within the double-tap timeout of the last stamp is not passed to
                // the superclass and is reported as handled; with a 300 ms timeout and a stamp at
                // 1000, a down at 1200 is dropped and one at 1400 is accepted.
                if (duration > ViewConfiguration
                        .getDoubleTapTimeout()) {
                    mPreviousUpTime = SystemClock.uptimeMillis();
                    // Turned off before the superclass handles the touch, so the focus this touch
                    // gives does not raise the keyboard.
                    setShowSoftInputOnFocus(false);
                    ret = super.onTouchEvent(event);
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // The stamp is updated on every touch-up, even when the matching down was dropped,
                // so a run of taps each within the timeout of the last keeps being dropped.
                mPreviousUpTime = SystemClock.uptimeMillis();
                setShowSoftInputOnFocus(false);
                ret = super.onTouchEvent(event);
                break;
            }
            default: {
                setShowSoftInputOnFocus(false);
                ret = super.onTouchEvent(event);
            }
                break;
        }

        // Keep the soft keyboard hidden while this view is the input target
        if (isInputMethodTarget()) {
            final InputMethodManager imm = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flags 0 hides the keyboard whether it was shown explicitly or implicitly.
            imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
        return ret;
    }

    @Override
    public boolean performLongClick() {
        // With nothing to copy and nothing to paste, the long press is not consumed and no context
        // menu appears.
        if (canCopy() || canPaste()) {
            return super.performLongClick();
        }
        return false;
    }

    private class MenuHandler implements MenuItem.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            boolean handled = false;
            int min = 0;
            // Without focus the action covers the whole text, from 0 to length.
            int max = length();
            if (isFocused()) {
                final int selStart = getSelectionStart();
                final int selEnd = getSelectionEnd();

                // The two selection ends are put in order, so a selection made backwards from 5 to
                // 2 gives min 2 and max 5, and Math.max clamps a -1 "no selection" end to 0.
                min = Math.max(0, Math.min(selStart, selEnd));
                max = Math.max(0, Math.max(selStart, selEnd));
            } else if (max < 0) {
                return handled;
            }

            ClipboardManager clip = (ClipboardManager) getContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            switch (item.getItemId()) {
                case android.R.id.paste:
                    CharSequence paste = clip.getText();
                    // The pasted text replaces the range between min and max, after separators are
                    // stripped; if nothing is left after stripping, the text is unchanged but the
                    // click still counts as handled.
                    String filterString = PhoneNumberUtils.stripSeparators(paste.toString());
                    if (!TextUtils.isEmpty(filterString)) {
                        Editable editable = getEditableText();
                        if (editable != null) {
                            editable.replace(min, max, filterString);
                        }
                    }
                    handled = true;
                    break;
                case android.R.id.copy:
                    // Copy takes the whole text, not the selection range worked out above.
                    clip.setText(getText());
                    handled = true;
                    break;
                default:
                    break;
            }
            return handled;
        }
    }

}
