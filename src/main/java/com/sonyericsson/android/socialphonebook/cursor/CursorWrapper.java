/*
 * Wraps another Cursor by extending AbstractCursor and forwarding moves, counts, column reads and
 * observer registration to the held cursor. Subclasses then override only what differs, such as
 * onMove or getCount. AbstractCursor keeps the wrapper's own position and calls onMove on every
 * move. The default onMove moves the inner cursor to the same index. close shuts both the inner
 * cursor and the wrapper, while fakeClose shuts only the wrapper.
 */
package com.sonyericsson.android.socialphonebook.cursor;

import android.content.ContentResolver;
import android.database.AbstractCursor;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;

import com.sonyericsson.android.socialphonebook.util.SpbLog;

/**
 * A wrapper for {@link Cursor}.
 *
 * <p>
 * This simply delegates most of its functions to the wrapping cursor, subclasses
 * loading the actual data can extend this to reduce the noise.
 * </p>
 */
public class CursorWrapper extends AbstractCursor {
    private static final String TAG = "CursorWrapper";

    protected final Cursor mCursor;

    /**
     * Constructor.
     *
     * @param aCursor the cursor to wrap.
     */
    public CursorWrapper(final Cursor aCursor) {
        mCursor = aCursor;
        // mRowIdColumnIndex is AbstractCursor's protected field. getColumnIndexOrThrow throws when
        // the cursor has no "_id" column, so wrapping such a cursor fails here. Subclasses can
        // read the row id column through this index.
        mRowIdColumnIndex = aCursor.getColumnIndexOrThrow("_id");
    }

    /**
     * Gets the wrapped cursor.
     *
     * @return the wrapped cursor.
     */
    public Cursor getWrappedCursor() {
        return mCursor;
    }

    @Override
    public boolean onMove(final int oldPosition, final int newPosition) {
        // Returning the inner move's result lets AbstractCursor treat a position the wrapped
        // cursor cannot reach as a failed move.
        return mCursor.moveToPosition(newPosition);
    }

    @Override
    public String[] getColumnNames() {
        return mCursor.getColumnNames();
    }

    @Override
    public int getCount() {
        return mCursor.getCount();
    }

    @Override
    public double getDouble(final int aColumnIndex) {
        return mCursor.getDouble(aColumnIndex);
    }

    @Override
    public float getFloat(final int aColumnIndex) {
        return mCursor.getFloat(aColumnIndex);
    }

    @Override
    public int getInt(final int aColumnIndex) {
        return mCursor.getInt(aColumnIndex);
    }

    @Override
    public long getLong(final int aColumnIndex) {
        return mCursor.getLong(aColumnIndex);
    }

    @Override
    public short getShort(final int aColumnIndex) {
        return mCursor.getShort(aColumnIndex);
    }

    @Override
    public String getString(final int aColumnIndex) {
        return mCursor.getString(aColumnIndex);
    }

    @Override
    public void copyStringToBuffer(final int aColumnIndex, final CharArrayBuffer aBuffer) {
        mCursor.copyStringToBuffer(aColumnIndex, aBuffer);
    }

    @Override
    public byte[] getBlob(final int aColumnIndex) {
        return mCursor.getBlob(aColumnIndex);
    }

    @Override
    public boolean isNull(final int aColumnIndex) {
        return mCursor.isNull(aColumnIndex);
    }

    @Override
    public void setNotificationUri(final ContentResolver aCr, final Uri aNotifyUri) {
        // Any call throws, so a notification URI has to be set on the wrapped cursor itself.
        throw new UnsupportedOperationException("this should never be used");
    }

    @Override
    public void registerContentObserver(final ContentObserver aObserver) {
        SpbLog.begin(TAG);
        // Content observers register on the wrapped cursor, so changes that cursor reports reach
        // observers added through the wrapper. The begin and end calls bracket this step in the
        // log.
        mCursor.registerContentObserver(aObserver);
        SpbLog.end(TAG);
    }

    @Override
    public void unregisterContentObserver(final ContentObserver aObserver) {
        SpbLog.begin(TAG);
        mCursor.unregisterContentObserver(aObserver);
        SpbLog.end(TAG);
    }

    @Override
    public void registerDataSetObserver(final DataSetObserver aObserver) {
        mCursor.registerDataSetObserver(aObserver);
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver aObserver) {
        mCursor.unregisterDataSetObserver(aObserver);
    }

    public void fakeClose() {
        // Closes only this wrapper's AbstractCursor state and leaves mCursor open for further use.
        super.close();
    }

    @Override
    public void close() {
        // The isClosed check skips an inner cursor that is already closed. super.close then marks
        // the wrapper itself closed.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        super.close();
    }

}
