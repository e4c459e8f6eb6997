/*
 * Picks the next focus target from a caller-given list of views. findNextFocus turns the focused
 * view into a rect in root coordinates, or uses a thin line just outside the root's visible edge
 * when there is none. findNextFocusFromRect scores every attached candidate against that rect. A
 * candidate must lie in the direction of the move, and the one with the lowest weightedDistance
 * wins. The instance holds no state.
 */
package com.sonyericsson.movablepanes.paneview;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Finds the next view to focus in a direction among a given list of focusable views, which may be
 * views of a pane that is not on screen. Rects are compared in the root view's coordinates: a
 * candidate must lie in the direction of the move, and the one nearest along the direction (with
 * the sideways offset counting less) wins.
 */
public class FocusFinder {

    /** How much more the distance along the direction counts than the sideways offset. */
    private static final int MAJOR_AXIS_WEIGHT = 13;

    /**
     * Finds the view after the focused one.
     *
     * @param focusables The views to choose from.
     * @param root The view the rects are compared in.
     * @param focused The focused view, or null to start from the edge opposite the direction.
     * @param direction View.FOCUS_LEFT, FOCUS_RIGHT, FOCUS_UP or FOCUS_DOWN.
     * @return The view to focus, or null when none lies in the direction.
     */
    public View findNextFocus(ArrayList<View> focusables, ViewGroup root, View focused,
            int direction) {
        final Rect focusedRect = new Rect();
        // A focused view without a parent cannot be mapped into root, so it is treated like no
        // focus.
        if (focused != null && focused.getParent() != null) {
            // getFocusedRect is in the view's own coordinates. offsetDescendantRectToMyCoords
            // moves it into root's and throws IllegalArgumentException if focused is not a
            // descendant of root.
            focused.getFocusedRect(focusedRect);
            root.offsetDescendantRectToMyCoords(focused, focusedRect);
        } else {
            // Start just outside the edge the move comes from.
            switch (direction) {
                case View.FOCUS_RIGHT:
                case View.FOCUS_DOWN:
                    // Moving right or down starts one pixel above and to the left of the visible
                    // top-left corner, so every visible view lies beyond it.
                    focusedRect.set(root.getScrollX() - 1, root.getScrollY() - 1,
                            root.getScrollX() - 1, root.getScrollY() - 1);
                    break;
                default:
                    // Moving left or up starts one pixel past the visible bottom-right corner.
                    // Example: scrollX 0 and width 480 give x 481.
                    final int right = root.getScrollX() + root.getWidth() + 1;
                    final int bottom = root.getScrollY() + root.getHeight() + 1;
                    focusedRect.set(right, bottom, right, bottom);
                    break;
            }
            // The point is stretched across the root's visible extent on the sideways axis, so the
            // sideways offset is measured from the middle of that edge. Example: moving right with
            // scrollY 0 and height 800 gives the rect (-1, 0, -1, 800), centred at y 400.
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                focusedRect.top = root.getScrollY();
                focusedRect.bottom = root.getScrollY() + root.getHeight();
            } else {
                focusedRect.left = root.getScrollX();
                focusedRect.right = root.getScrollX() + root.getWidth();
            }
        }
        return findNextFocusFromRect(focusables, root, focusedRect, direction);
    }

    /**
     * Finds the view after a focused rect.
     *
     * @param focusables The views to choose from.
     * @param root The view the rects are compared in.
     * @param focusedRect The rect focus moves from, in root's coordinates.
     * @param direction View.FOCUS_LEFT, FOCUS_RIGHT, FOCUS_UP or FOCUS_DOWN.
     * @return The view to focus, or null when none lies in the direction.
     */
    public View findNextFocusFromRect(ArrayList<View> focusables, ViewGroup root,
            Rect focusedRect, int direction) {
        View closest = null;
        final Rect best = new Rect();
        final Rect candidate = new Rect();
        for (View view : focusables) {
            // Detached views are skipped, since they cannot be mapped into root.
            if (view.getParent() == null) {
                continue;
            }
            view.getFocusedRect(candidate);
            root.offsetDescendantRectToMyCoords(view, candidate);
            // The first view only has to lie in the direction; each later one must beat the best
            // so far. On equal scores the earlier view in list order stays.
            if (closest == null ? isCandidate(focusedRect, candidate, direction)
                    : isBetterCandidate(direction, focusedRect, candidate, best)) {
                // best takes a copy, since candidate is reused for the next view.
                best.set(candidate);
                closest = view;
            }
        }
        // null for an empty list or when no attached view lies in the direction.
        return closest;
    }

    /**
     * Tells whether rect1 is a better place to move focus to from source than rect2.
     *
     * @param direction View.FOCUS_LEFT, FOCUS_RIGHT, FOCUS_UP or FOCUS_DOWN.
     * @param source The rect focus moves from.
     * @param rect1 The rect that may be better.
     * @param rect2 The rect it is compared with.
     * @return true when rect1 lies in the direction and rect2 does not, or both do and rect1 is
     *         nearer.
     */
    public static boolean isBetterCandidate(int direction, Rect source, Rect rect1, Rect rect2) {
        if (!isCandidate(source, rect1, direction)) {
            return false;
        }
        if (!isCandidate(source, rect2, direction)) {
            return true;
        }
        // Strictly less, so on equal distances rect2 stays preferred.
        return weightedDistance(source, rect1, direction)
                < weightedDistance(source, rect2, direction);
    }

    /**
     * A rect lies in the direction when it starts beyond the source's leading edge.
     */
    private static boolean isCandidate(Rect source, Rect dest, int direction) {
        switch (direction) {
            case View.FOCUS_LEFT:
                // Moving left, dest's right edge must be left of source's right edge (or at or
                // left of source's left edge), and dest must start further left. Example: source
                // (100,0,200,50) and dest (40,0,120,50) give 200 > 120 and 100 > 40, so dest
                // counts although the two overlap.
                return (source.right > dest.right || source.left >= dest.right)
                        && source.left > dest.left;
            // The other three directions mirror the left case on their own axis.
            case View.FOCUS_RIGHT:
                return (source.left < dest.left || source.right <= dest.left)
                        && source.right < dest.right;
            case View.FOCUS_UP:
                return (source.bottom > dest.bottom || source.top >= dest.bottom)
                        && source.top > dest.top;
            case View.FOCUS_DOWN:
                return (source.top < dest.top || source.bottom <= dest.top)
                        && source.bottom < dest.bottom;
            default:
                // Any other direction value, such as FOCUS_FORWARD, makes no rect a candidate, so
                // the search returns null.
                return false;
        }
    }

    /**
     * Scores a rect that lies in the direction: the gap along the move, weighted and squared, plus
     * the squared sideways offset between the centres. Lower means nearer.
     */
    private static long weightedDistance(Rect source, Rect dest, int direction) {
        final long major;
        final long minor;
        switch (direction) {
            case View.FOCUS_LEFT:
                // Overlap gives a negative gap, which is clamped to 0, so overlapping rects
                // compete on their sideways offset alone.
                major = Math.max(0, source.left - dest.right);
                minor = Math.abs(source.centerY() - dest.centerY());
                break;
            case View.FOCUS_RIGHT:
                major = Math.max(0, dest.left - source.right);
                minor = Math.abs(source.centerY() - dest.centerY());
                break;
            case View.FOCUS_UP:
                major = Math.max(0, source.top - dest.bottom);
                minor = Math.abs(source.centerX() - dest.centerX());
                break;
            // Covers FOCUS_DOWN; other values never get here, since isCandidate rejects them
            // first.
            default:
                major = Math.max(0, dest.top - source.bottom);
                minor = Math.abs(source.centerX() - dest.centerX());
                break;
        }
        // Example moving right: gap 10 and offset 20 give 13*100+400 = 1700, while gap 5 and
        // offset 40 give 325+1600 = 1925, so the first rect wins. The long math keeps the squares
        // of large pixel gaps from overflowing.
        return MAJOR_AXIS_WEIGHT * major * major + minor * minor;
    }
}
