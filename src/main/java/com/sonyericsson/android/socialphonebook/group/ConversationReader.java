/*
 * Reads the maximum number of MMS recipients from the conversation application's settings provider
 * and hands it out through a shared instance. getInstance holds that instance only through a weak
 * reference, so once no caller keeps it, a later call builds a new one and its constructor queries
 * the provider again. The value is read once per instance and falls back to 50 whenever the
 * provider cannot supply it.
 */
package com.sonyericsson.android.socialphonebook.group;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

import java.lang.ref.WeakReference;

/**
 * Reads settings of the conversation application.
 */
public class ConversationReader {

    private static final String TAG = "ConversationReader";

    /**
     * Uri for the conversation application's settings.
     */
    public static final String URI_CONVERSATION_PROVIDER =
            "content://com.sonyericsson.conversations/settings";

    private static final String KEY_MMS_RECIPIENT_MAX_SIZE = "mms_recipient_max_size";

    private static final int MMS_MAX_RECIPIENT_SIZE_DEFAULT = 50;

    /**
     * Held weakly so the cached reader can be garbage-collected; getInstance treats a cleared
     * reference the same as a missing one.
     */
    private static WeakReference<ConversationReader> sInstance;

    private int mMmsMaxRecipientSize;

    /**
     * Get an instance.
     * @param context A context.
     * @return An ConversationReader instance.
     */
    public static ConversationReader getInstance(Context context) {
        ConversationReader reader = null;
        if (sInstance != null) {
            reader = sInstance.get();
        }
        if (reader == null) {
            reader = new ConversationReader(context);
            sInstance = new WeakReference<ConversationReader>(reader);
        }
        return reader;
    }

    /**
     * Get mms max recipient size.
     * @return The number of maximum recipients.
     */
    public int getMmsMaxRecipientNum() {
        return mMmsMaxRecipientSize;
    }

    private ConversationReader(Context context) {
        readConversationProvider(context);
    }

    private void readConversationProvider(Context context) {
        Uri convesationUri = Uri.parse(URI_CONVERSATION_PROVIDER);
        ContentResolver resolver = context.getContentResolver();
        // The default is set first, so every early exit below leaves 50 in place: a null resolver,
        // a null or empty cursor, a missing column or an exception.
        mMmsMaxRecipientSize = MMS_MAX_RECIPIENT_SIZE_DEFAULT;

        if (resolver != null) {
            Cursor cursor = null;
            try {
                cursor = resolver.query(convesationUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(KEY_MMS_RECIPIENT_MAX_SIZE);
                    if (columnIndex >= 0) {
                        // Only the first row of the settings cursor is consulted.
                        mMmsMaxRecipientSize = cursor.getInt(columnIndex);
                    }
                }
            } catch (Exception e) {
                SpbLog.e(TAG, "readMaxRecipientSize: An exception occurs in reading provider"
                        + " of conversation application.", e);
            } finally {
                if (cursor != null) {
                    // Closing in finally releases the cursor on both the normal path and the
                    // exception path.
                    cursor.close();
                }
            }
        }
    }
}
