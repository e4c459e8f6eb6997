package com.sonyericsson.movablepanes.paneview;

import android.widget.ListAdapter;

/**
 * The adapter used to add data to the panes for a PaneView. Extends the
 * standard adapter and adds functionality to request the location of the
 * panes.
 */
public interface PaneAdapter extends ListAdapter {
    /**
     * Fills the object the caller passes in rather than returning one, so callers can reuse
     * instances such as those from PaneLocation.obtain.
     */
    public void getLocation(int pane, PaneLocation outlocation);

    public int getNumberOfPanes();

    /**
     * With this method you can prevent the user from interacting with a pane
     * or a view. The pane will then held in the view as usual but touching it
     * will have no effect.
     *
     * @param which The pane to check.
     * @return True if the pane is interactive and false if touching it has no
     *         effect.
     */
    public boolean isInteractive(int which);
}
