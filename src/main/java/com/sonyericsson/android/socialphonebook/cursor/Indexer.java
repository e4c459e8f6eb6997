/*
 * Declares what a section indexer can be asked: its current mode, separator count and texts,
 * section index positions, positions for moving forward or skipping entries, index-box text and
 * its maximum length, and item and entry counts. IndexedCursorImpl holds one and hands it out
 * through getIndexer.
 */
package com.sonyericsson.android.socialphonebook.cursor;

public interface Indexer {
    public static final int MODE_HEADER_ON = 0;
    public static final int MODE_NO_INDEX = 2;

    public int getCurrentMode();

    public int getSeparatorCount();

    public int getSectionIndexes(final int aInitialPosition, final int aAdjustPosition, final int[] aSectionIndex);

    public int getInitialPosition();

    public String getSeparatorText(final int aPosition);

    public String[] getAllSeparatorTexts();

    public int getMovePosition(final int aCurrentPosition, final boolean aIsForward);

    public int getMovePosition(final int aCurrentPosition, final int aNumOfSkipElement);

    public int getIndexBoxTextMaxLength();

    public String getIndexBoxText(final int aPosition);

    public int getItemCount();

    public int getEntryCount();
}
