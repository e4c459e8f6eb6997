package com.sonyericsson.android.socialphonebook.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Horizontal layout that forwards the checked state to a hosted checkable widget.
 */
public final class ChecklistItem extends LinearLayout implements Checkable {
    /** The Checkable widget hosted by this view */
    protected Checkable mCheckable;

    /**
     * Generate this class.
     * The given layout is inflated into the returned ChecklistItem.
     * @param aContext : {@link Context}
     * @param aInflater : {@link LayoutInflater}
     * @param aLayout : {@code int} Layout id
     * @param aVg : {@link ViewGroup}
     * @return ChecklistItem : {@link ChecklistItem}
     */
    public static ChecklistItem create(Context aContext, LayoutInflater aInflater, int aLayout,
            ViewGroup aVg) {
        // The layout is inflated with this item as the root, so its views become children of the
        // horizontal item.
        ChecklistItem self = new ChecklistItem(aContext);
        self.setOrientation(LinearLayout.HORIZONTAL);
        aInflater.inflate(aLayout, self);
        return self;
    }

    /**
     * Constructor.
     * @param aContext : {@link Context}
     */
    protected ChecklistItem(Context aContext) {
        super(aContext);
    }

    /**
     * Set Checkable widget object to check status.
     * 
     * @param aCheckable : {@link Checkable}
     */
    public void setCheckable(Checkable aCheckable) {
        // The hosted widget is not found by itself. Until it is set, isChecked returns false and
        // setChecked and toggle do nothing.
        mCheckable = aCheckable;
    }

    /**
     * Get status of the checkable widget.
     * 
     * @return boolean : status of a checkable
     */
    public boolean isChecked() {
        // With no checkable set, the item reports unchecked.
        boolean isCheck = false;
        if (mCheckable != null) {
            isCheck = mCheckable.isChecked();
        }
        return isCheck;
    }

    /**
     * Check the checkable widget.
     * 
     * @param aChecked : state to check.
     */
    public void setChecked(boolean aChecked) {
        if (mCheckable != null) {
            mCheckable.setChecked(aChecked);
        }
    }

    /**
     * Check or uncheck the checkable widget.
     */
    public void toggle() {
        if (mCheckable != null) {
            mCheckable.toggle();
        }
    }
}
