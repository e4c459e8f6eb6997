package com.sonyericsson.android.socialphonebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText widget that can also receive reading text from the POBox input method
 * through private IME commands.
 */
public class ReadingObserverEditor extends EditText {

    private static final String IME_ACTION_POBOX = "com.sonyericsson.android.pobox";
    private static final String POBOX_READING_KEY = "yomi";
    private static final String TAG = "ReadingObserverEditor";

    private EditText mReadingEditor;

    public ReadingObserverEditor(Context context) {
        super(context);
    }

    public ReadingObserverEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadingObserverEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * If called, this widget will append all incoming reading text to the provided
     * target EditText.
     */
    public void setReadingEditor(EditText editor) {
        mReadingEditor = editor;
    }

    @Override
    public boolean onPrivateIMECommand(String action, Bundle data) {
        boolean result = false;
        // Any POBox command is consumed and reported as handled, even when it carries no reading
        // or no target editor is set. Other actions return false and are not passed to the
        // superclass.
        if (IME_ACTION_POBOX.equals(action) && data != null) {
            String reading = data.getString(POBOX_READING_KEY);
            if (mReadingEditor != null && reading != null) {
                // Readings are appended, never replaced, so successive commands build up text in
                // the target.
                mReadingEditor.append(reading);
            }
            result = true;
        }
        return result;
    }
}
