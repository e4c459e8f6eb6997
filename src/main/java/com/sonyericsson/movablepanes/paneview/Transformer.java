/*
 * Declares how item views are drawn onto a Canvas, with a setup that takes a width and height and
 * then one bounding Rect per item; items are keyed by plain Object.
 */
package com.sonyericsson.movablepanes.paneview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public interface Transformer {

    public void addItemToDraw(Object obj, View view);

    public void cleanup();

    public boolean draw(Canvas canvas);

    public boolean getDrawRect(Object which, Rect outRect);

    public void update();

    public boolean beginSetup(int width, int height);

    public void setupItem(Object item, Rect boundingBox);

    public void finishSetup();

    public boolean isSetupFinished();

    boolean isSelected(Object item);
}
