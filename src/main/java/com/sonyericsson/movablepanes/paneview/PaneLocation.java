package com.sonyericsson.movablepanes.paneview;

import android.graphics.Rect;

import com.sonyericsson.movablepanes.util.Recyclable;

import java.util.ArrayList;

/**
 * Holds information about a pane: which pane it is and information
 * about where it should be drawn.
 */
public class PaneLocation implements Recyclable {

    /**
     * The index of the pane.
     */
    public int pane;

    /**
     * The bounds of the rectangle where the pane will be drawn.
     */
    public Rect drawRect;

    /**
     * The position in z order
     */
    public int zOrder;

    /**
     * A static, unsynchronized pool shared by all instances, so obtain and recycle belong on one
     * thread.
     */
    private static ArrayList<PaneLocation> mRecycledLocations = new ArrayList<PaneLocation>();

    /**
     * Takes the most recently recycled instance. Such an instance has an empty rect and pane 0,
     * but zOrder keeps its earlier value.
     */
    public static PaneLocation obtain() {
        return mRecycledLocations.isEmpty()
            ? new PaneLocation()
            : mRecycledLocations.remove(mRecycledLocations.size()-1);
    }

    private PaneLocation() {
        drawRect = new Rect();
    }

    /**
     * Initialize from the given PaneLocation.
     * @param source The source to copy from.
     */
    public void set(final PaneLocation source) {
        this.pane = source.pane;
        this.zOrder = source.zOrder;
        this.drawRect.set(source.drawRect);
    }

    @Override
    public void recycle() {
        drawRect.setEmpty();
        pane = 0;
        // From here on the instance belongs to the pool and is handed out again by obtain.
        mRecycledLocations.add(this);
    }

    /**
     * This class does not support hashing.
     */
    @Override
    public int hashCode() {
        // Throws, so instances cannot be keys in a HashMap or members of a HashSet.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PaneLocation other = (PaneLocation)obj;
        if (drawRect == null) {
            if (other.drawRect != null) {
                return false;
            }
        } else if (!drawRect.equals(other.drawRect)) {
            return false;
        }

        if (pane != other.pane) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "Pane " + pane + " - " + drawRect;
    }

}
