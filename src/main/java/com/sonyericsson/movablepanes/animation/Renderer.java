package com.sonyericsson.movablepanes.animation;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

/**
 * Interface for rendering animation for a dragged view.
 */
public interface Renderer {

    /**
     * Command used to pick up a view.
     */
    String COMMAND_PICKUP = "COMMAND_PICKUP";

    /**
     * Command used to drop a view.
     */
    String COMMAND_DROP = "COMMAND_DROP";

    /**
     * Draw the view's animation. If the animation has not finished, return true.
     *
     * @param view The view to animate.
     * @param canvas The canvas to draw on.
     * @param currentRect The current rectangle for the view, meaning the current position and size for the view.
     * @param currentTime The current animation time.
     * @return True if the animation was still running, else false.
     */
    boolean draw(View view, Canvas canvas, Rect currentRect, long currentTime);

    /**
     * Start the animation.
     *
     * @param targetRect The rectangle the animation starts from.
     * @param grabPointX How far inside the view the user pushed the view, in x.
     * @param grabPointY How far inside the view the user pushed the view, in y.
     * @param startTime The animation start time.
     */
    void start(Rect targetRect, int grabPointX, int grabPointY, long startTime);

    /**
     * Get the current rectangle of the animation, meaning the current position and size of the view based
     * on how far into the animation the animation has progressed.
     *
     * @param outCurrentRect The rectangle to get the output values.
     */
    void getCurrentRect(Rect outCurrentRect);

    /**
     * Move the animation, used mostly when the user is dragging the view by sliding it with the finger.
     *
     * @param offsetX The number of pixels to offset the animation in x.
     * @param offsetY The number of pixels to offset the animation in y.
     * @param currentTime The current animation time.
     */
    void offset(int offsetX, int offsetY, long currentTime);

    /**
     * Sends an arbitrary command to the renderer, without the need to know the internal
     * renderer configuration.
     *
     * @param command The command to send.
     * @param arg0 A command specific argument.
     * @param arg1 A command specific argument.
     * @param data Additional data sent with the command.
     */
    void sendCommand(String command, int arg0, int arg1, Bundle data);

}
