/*
 * Draws a dragged view's snapshot at a position that chases the caller's target rectangle through
 * two separate springs, one for the left edge and one for the top edge. start places both springs
 * on the starting rectangle at rest. Each draw points the springs at the rectangle passed in,
 * advances them to the given time and draws the snapshot at the spring position. offset shifts
 * both springs and keeps their velocities.
 */
package com.sonyericsson.movablepanes.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.movablepanes.util.RectPool;
import com.sonyericsson.movablepanes.util.Recyclable;
import com.sonyericsson.movablepanes.util.SpringDynamics;
import com.sonyericsson.movablepanes.util.ViewSnapshot;

import java.util.LinkedList;

/**
 * Animation Renderer used for simple move animation using a spring physics model.
 */
public class SpringMoveRenderer implements Renderer, Recyclable {

    /**
     * Static pool shared by all instances; a reused renderer keeps its old spring state until
     * start resets it.
     */
    private static final LinkedList<SpringMoveRenderer> mRecycleStack = new LinkedList<SpringMoveRenderer>();

    // Flag used to handle terminating the spring movement
    private boolean mStopped;

    // Starting rectangle for the animation
    private Rect mStartRect = RectPool.obtainRect();

    // Spring physics model used for the movement.
    private final SpringDynamics mDynamicsLeft = new SpringDynamics();
    private final SpringDynamics mDynamicsTop = new SpringDynamics();

    /**
     * Both axes get identical settings, so horizontal and vertical motion settle alike.
     */
    private SpringMoveRenderer() {
        mDynamicsLeft.setFriction(2f);
        mDynamicsLeft.setSpring(100f, 0.9f);
        mDynamicsTop.setFriction(2f);
        mDynamicsTop.setSpring(100f, 0.9f);
    }

    /**
     * Get a recycled or new renderer.
     *
     * @return A renderer.
     */
    public static SpringMoveRenderer obtain() {
        SpringMoveRenderer r;
        if (!mRecycleStack.isEmpty()) {
            r = mRecycleStack.removeLast();
        } else {
            r = new SpringMoveRenderer();
        }
        return r;
    }

    @Override
    public void recycle() {
        mRecycleStack.addLast(this);
    }

    @Override
    public boolean draw(final View view, final Canvas canvas, final Rect currentRect,
            final long currentTime) {

        // Spring target values
        mDynamicsLeft.setMaxPosition(currentRect.left);
        // Min and max are pinned to the same coordinate every frame, so the spring target follows
        // the rectangle even when it changes between frames.
        mDynamicsLeft.setMinPosition(currentRect.left);
        mDynamicsTop.setMaxPosition(currentRect.top);
        mDynamicsTop.setMinPosition(currentRect.top);

        // Update spring model
        if (mStopped) {
            // When stopped, the springs jump straight onto the target with zero velocity.
            mDynamicsLeft.setState(currentRect.left, 0f, currentTime);
            mDynamicsTop.setState(currentRect.top, 0f, currentTime);
        } else {
            mDynamicsLeft.update(currentTime);
            mDynamicsTop.update(currentTime);
        }
        // The int cast truncates toward zero, so a spring at 10.7 draws at 10.
        int currentPositionLeft = (int)mDynamicsLeft.getPosition();
        int currentPositionTop = (int)mDynamicsTop.getPosition();

        // Draw the current frame
        drawView(view, canvas, currentPositionTop, currentPositionLeft);

        // Animation has finished if the spring model has stopped moving
        boolean continueAnim = !mDynamicsLeft.isAtRest(2f, 2f) || !mDynamicsTop.isAtRest(2f, 2f);
        return continueAnim;
    }

    /**
     * Parameters take top before left; the snapshot is drawn at its own pixel size with its
     * top-left corner at the spring position, without scaling to the rectangle.
     */
    private void drawView(final View view, final Canvas canvas, final int currentPositionTop,
            final int currentPositionLeft) {

        Bitmap bitmap = ViewSnapshot.getSnapshot(view);
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, currentPositionLeft, currentPositionTop, null);
        }
    }

    @Override
    public void start(final Rect rect, final int grabPointX, final int grabPointY,
            final long startTime) {
        mStartRect.set(rect);
        mDynamicsLeft.setState(mStartRect.left, 0f, startTime);
        mDynamicsTop.setState(mStartRect.top, 0f, startTime);
        mStopped = false;
    }

    @Override
    public void getCurrentRect(final Rect outRect) {
        outRect.set(mStartRect);
        // Width and height stay those of the start rectangle; only the position comes from the
        // springs.
        outRect.offsetTo((int)mDynamicsLeft.getPosition(), (int)mDynamicsTop.getPosition());
    }

    @Override
    public void sendCommand(String command, int arg0, int arg1, Bundle data) {
        // No custom commands for this renderer
    }

    @Override
    public void offset(int offsetX, int offsetY, long currentTime) {
        float pos;
        pos = mDynamicsLeft.getPosition();
        // The offset is added to the position while the velocity is reused, e.g. position 50
        // moving at 200 with offsetX 10 becomes 60, still moving at 200.
        mDynamicsLeft.setState(pos + offsetX, mDynamicsLeft.getVelocity(), currentTime);
        pos = mDynamicsTop.getPosition();
        mDynamicsTop.setState(pos + offsetY, mDynamicsTop.getVelocity(), currentTime);
    }
}
