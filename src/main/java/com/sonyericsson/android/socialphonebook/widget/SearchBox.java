package com.sonyericsson.android.socialphonebook.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * Enhanced search field.
 *
 * <p>Adds support for a filter handler to the search field widget.
 *
 * @see SearchBox.IFilterHandler
 */
public final class SearchBox extends EditText {

    /**
     * Tag used for logging.
     */
    private static final String TAG = "SearchBox";

    /**
     * Text watcher instance. Used for future cleanup.
     */
    private TextWatcher mTextWatcher = null;

    /**
     * If <code>true</code> the filter handler is told about text changes.
     */
    private boolean mNotify = true;

    public interface IFilterHandler {

        /**
         * Called when filter text updated.
         *
         * @param aFilterText New filter text.
         */
        void onFilterTextChanged(String aFilterText);

    }

    /**
     * Creates new instance.
     *
     * @param aContext The current Context in which the view is running.
     */
    public SearchBox(Context aContext) {
        super(aContext);
    }

    /**
     * Creates new instance.
     *
     * <p>Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file.
     *
     * @param aContext The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     * @param aAttrs The attributes of the XML tag that is inflating the view.
     */
    public SearchBox(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
    }

    /**
     * Creates new instance.
     *
     * <p>Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file.
     *
     * @param aContext The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     * @param aAttrs The attributes of the XML tag that is inflating the view.
     * @param aDefStyle An attribute in the current theme that contains a
     * reference to a style resource that supplies default values for
     * the view. Can be 0 to not look for defaults.
     */
    public SearchBox(Context aContext, AttributeSet aAttrs, int aDefStyle) {
        super(aContext, aAttrs, aDefStyle);
    }


    public String getTextFilter() {
        // Returns null, not an empty string, when the view has no text.
        return getText() == null ? null : getText().toString();
    }

    public void setTextFilter(String aText) {
        SpbLog.begin(TAG);

        // clear and insert each fire afterTextChanged. With mNotify false, both are hidden from
        // the handler, but the watcher still records the new text. A later user edit is therefore
        // compared against this text.
        mNotify = false;
        final Editable editableText = getEditableText();
        if (editableText != null) {
            editableText.clear();
            editableText.insert(0, aText);
        }
        mNotify = true;

        SpbLog.end(TAG);
    }

    /**
     * Resets old filter handler, if any, and sets a new one.
     *
     * @param aFilterHandler The new filter handler, can be null.
     */
    public void setFilterHandler(IFilterHandler aFilterHandler) {

        // Only one watcher is active at a time, so the old handler stops receiving changes.
        // Passing null just removes the current one.
        if (mTextWatcher != null) {
            removeTextChangedListener(mTextWatcher);
            mTextWatcher = null;
        }
        if (aFilterHandler != null) {

            mTextWatcher = new TextWatcher() {

                // Seeded with the text present at registration, so the handler is not told about
                // text it has already seen.
                private String mText = getTextFilter();

                /**
                 * {@inheritDoc}
                 */
                public void afterTextChanged(Editable aEditable) {

                    SpbLog.begin(TAG);

                    // Comparison is by content, so edits that leave the characters unchanged, such
                    // as span changes, do not notify the handler.
                    if (!TextUtils.equals(mText, aEditable)) {

                        if (aEditable == null) {
                            mText = null;
                        } else {
                            mText = aEditable.toString();
                        }
                        if (mNotify && aFilterHandler != null) {
                            aFilterHandler.onFilterTextChanged(mText);
                        }
                    }

                    SpbLog.end(TAG);
                }

                /**
                 * {@inheritDoc}
                 */
                public void beforeTextChanged(CharSequence aCharSequence,
                        int aStart, int aCount, int aAfter) {
                    // Nothing to do.

                }

                /**
                 * {@inheritDoc}
                 */
                public void onTextChanged(CharSequence aCharSequence,
                        int aStart, int aBefore, int aCount) {
                    // Nothing to do.

                }

            };
            addTextChangedListener(mTextWatcher);
        }
    }

    @Override
    public void onCommitCompletion(CompletionInfo text) {
        super.onCommitCompletion(text);
        if (text != null) {
            CharSequence charSequence = text.getText();
            if (charSequence != null) {
                // setText fires the watcher with notification enabled, so the handler sees the
                // completed text.
                setText(charSequence);
                setSelection(charSequence.length());
                InputMethodManager imm = (InputMethodManager)getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }

}
