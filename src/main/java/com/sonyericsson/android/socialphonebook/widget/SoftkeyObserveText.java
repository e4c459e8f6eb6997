package com.sonyericsson.android.socialphonebook.widget;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @brief A observe text view
 *
 * Calls the OnSoftkeyListener when toggling the soft keyboard.
 * Used for controlling the soft key buttons.
 */
public class SoftkeyObserveText extends EditText {

    private static final String TAG = "SoftkeyObserveText";


    /**
     * This may be null. Every callback checks it before use.
     */
    private OnSoftkeyListener mListener;

    /**
     * Interface definition for a callback to be invoked when the soft keyboard
     * is toggled.
     */
    public interface OnSoftkeyListener {
        /**
         * Called when the soft keyboard is hidden.
         */
        public void onHideSoftkey();
        /**
         * Called when the soft keyboard is shown.
         */
        public void onRequestSoftkey();
    }

    /********************************************************************/

    /**
     * Construct an SoftkeyObserveText instance for programmatical use.
     *
     * @param aContext
     *            The context this view is associated with.
     * @param aListener
     *            OnSoftkeyListener
     */
    protected SoftkeyObserveText(Context aContext,
            OnSoftkeyListener aListener) {
        // This is used when the layout cannot be retrieved, so no XML attributes are applied.
        super(aContext);
        setSoftkeyListener(aListener);
    }

    /**
     * Construct an SoftkeyObserveText instance with attributes, as used
     * during inflation from a layout resource.
     *
     * @param aContext
     *            The context this view is associated with.
     * @param aAttrs
     *            AttributeSet
     * @param aListener
     *            OnSoftkeyListener
     */
    protected SoftkeyObserveText(Context aContext,
            AttributeSet aAttrs, OnSoftkeyListener aListener) {
        super(aContext, aAttrs);
        setSoftkeyListener(aListener);
    }

    /**
     * Helper method inflating SoftkeyObserveText objects from XML layout.
     * <p/>
     * The layout XML must defined an edittext.
     *
     * @param aLayoutRid
     *            layout resource id
     * @param aContext
     *            Context
     * @param aListener
     *            OnSoftkeyListener
     * @return inflated SoftkeyObserveText EditText
     */
    public static SoftkeyObserveText createByLayout(int aLayoutRid,
            Context aContext, OnSoftkeyListener aListener) {
        SoftkeyObserveText edittext = null;
        XmlResourceParser parser = aContext.getResources().getLayout(
                aLayoutRid);
        if (parser != null) {
            // The attribute set reads from the parser's current position, so it shows the
            // attributes of the tag the loop below stops on.
            final AttributeSet attrs = Xml.asAttributeSet(parser);
            try {
                int type;
                // Advance to the first start tag
                while ((type = parser.next()) != XmlPullParser.START_TAG &&
                        type != XmlPullParser.END_DOCUMENT) {
                    // Empty loop
                }
                // This is built after the loop so it takes the first start tag's attributes. If
                // there is no start tag, the loop ends at END_DOCUMENT and the view is still
                // created.
                edittext = new SoftkeyObserveText(aContext, attrs, aListener);
            } catch (XmlPullParserException e) {
                // Parse and read failures are rethrown unchecked, carrying only the cause's text,
                // so callers need no checked handling.
                throw new IllegalArgumentException(e.toString());
            } catch (IOException e) {
                throw new IllegalArgumentException(e.toString());
            }
        } else {
            // Failed to retrieve layout
            SpbLog.d(TAG, "createByLayout n/f layout");
            edittext = new SoftkeyObserveText(aContext, aListener);
        }
        return edittext;
    }

    /**
     * @param aListener
     *            OnSoftkeyListener
     */
    public void setSoftkeyListener(OnSoftkeyListener aListener) {
        // Null is allowed and turns off both callbacks.
        mListener = aListener;
    }

    /**
     * Reports when key event sent through preIme.
     * @param aKeyCode keycode
     * @param aEvent KeyEvent
     * @return true if consumed
     */
    @Override
    public boolean onKeyPreIme(int aKeyCode, KeyEvent aEvent) {
        SpbLog.d(TAG, "onKeyPreIme" + aEvent);

        if (aKeyCode == KeyEvent.KEYCODE_BACK) {
            // Only the down event of Back reports a hide, so one press calls onHideSoftkey once
            // and not again on key up.
            if (aEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (mListener != null) {
                    mListener.onHideSoftkey();
                }
            }
        }
        // The event is never consumed here. The superclass decides, so Back still reaches the
        // input method and closes it.
        return super.onKeyPreIme(aKeyCode, aEvent);
    }

    /**
     * @return true
     */
    @Override
    public boolean onCheckIsTextEditor() {
        SpbLog.method(TAG);

        // The listener is told before the keyboard is asked to show.
        if (mListener != null) {
            mListener.onRequestSoftkey();
        }
        // Call super, then show the soft keyboard by invoking
        // showSoftInput() in this implementation.
        super.onCheckIsTextEditor();

        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // If the service is missing, no keyboard is requested, but the method still returns true.
        if (imm != null) {
            imm.showSoftInput(this, 0);
        }

        // This always claims to be a text editor, whatever the superclass returned, so an input
        // method connects to this view.
        return true;
    }
}
