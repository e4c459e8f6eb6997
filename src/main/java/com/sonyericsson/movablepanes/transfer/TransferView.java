package com.sonyericsson.movablepanes.transfer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.sonyericsson.movablepanes.animation.Renderer;
import com.sonyericsson.movablepanes.graphics.mesh.MeshRenderer;
import com.sonyericsson.movablepanes.util.RectPool;
import com.sonyericsson.movablepanes.util.ViewTag;

import java.lang.ref.WeakReference;

/**
 * TransferView provides a way to show a transfer (such as an ongoing drag and drop event)
 * in any such way that can be represented by a Renderer.
 */
public class TransferView extends RelativeLayout implements TransferHandler,
        TransferTarget.DropListener {

    /**
     * The tag to use to set on views that support transfer targets.
     */
    public static final int TRANSFER_TARGET_TAG = ViewTag.createNextTag();

    /**
     * Not read anywhere in this class.
     */
    private static final boolean DEBUG_DRAW = false;

    /**
     * Obtained once from the pool and kept for the view's lifetime. Touch moves drag it, and it is
     * handed to the renderer as the drop target rectangle.
     */
    private Rect mTargetRect;

    private Renderer mRenderer;
    private Renderer mDeleteRenderer;
    private Rect mDeleteRect;

    private TransferSource mTransferSource;
    private View mView;
    private Object mData;
    /**
     * Distance from the transferred view's top left corner to the touch point at pickup. Keeping
     * it fixed holds the same grab point under the finger. Example: touch x 120 and left 100 give
     * 20.
     */
    private int mTouchXOffset, mTouchYOffset;
    /**
     * Last touch position seen. Before a transfer it is recorded in onInterceptTouchEvent, so
     * transferView starts from where the finger went down.
     */
    private int mTouchX, mTouchY;
    /**
     * Cleared on ACTION_UP. From then until dropFinished clears mView, events are swallowed
     * without moving anything.
     */
    private boolean mTouchingView;

    private TransferTarget mPreviousHintTarget;
    private TransferListener mTransferListener;
    private boolean mResetFocusability;
    private FocusHandler mFocusHandler;
    private View mDeleteView;

    public TransferView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        mTargetRect = RectPool.obtainRect();
    }

    /**
     * Requests focus. If focusability resetting is enabled, descendant focusability is first
     * set to FOCUS_BLOCK_DESCENDANTS.
     *
     * @param direction         {@inheritDoc}
     * @param previouslyFocused {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocused) {
        if (mResetFocusability) {
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }

        return super.requestFocus(direction, previouslyFocused);
    }

    /**
     * TransferView resets its DescendantFocusability during the call to {@link #requestFocus(int,
     * android.graphics.Rect)}. By default this is set to <code>false</code>. Set this to
     * <code>true</code>
     * for the transfer view to reset its DescendantFocusibility upon a call to requestFocus.
     *
     * @param resetDescendantFocusability Set to <code>true</code> to reset the DescendantFocus
     *                                    bility when calling requestFocus.
     */
    public void setResetFocusability(boolean resetDescendantFocusability) {
        mResetFocusability = resetDescendantFocusability;
    }

    /**
     * Implementation of onTouchEvent. While a view is being transferred, this drags the view
     * around. If the drag ends on a TransferTarget, it will be dropped there, if it ends
     * anywhere else, the drop is finished as unsuccessful.
     *
     * Each move event will also do a hinting call. The hinting looks for child views with the
     * tag {@link #TRANSFER_TARGET_TAG}, holding a WeakReference to a TransferTarget. Untagged
     * ViewGroups are searched recursively.
     *
     * Each TransferTarget should implement hint() to return true to show that the
     * TransferTarget does respond to the event.
     *
     * Once the drop is finished, the dropFinished method must be called by the TransferTarget that
     * holds it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Not in transfer mode, so the event is left unconsumed.
        if (mView == null) {
            return false;
        }

        // A drop has started but dropFinished has not run yet, so the event is consumed and
        // ignored.
        if (!mTouchingView) {
            return true;
        }

        int action = event.getAction();
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();

        if (action == MotionEvent.ACTION_MOVE) {
            // Shifts the rect so its left plus the grab offset equals the touch. Example: left
            // 100, offset 20, touch 200 moves it by 80, to left 180.
            mTargetRect.offset(
                    (touchX - (mTargetRect.left + mTouchXOffset)),
                    (touchY - (mTargetRect.top + mTouchYOffset)));
            doHinting(touchX, touchY);
        }
        if (action == MotionEvent.ACTION_UP) {
            // Uses the previous event's position, because mTouchX and mTouchY are only updated
            // below.
            TransferTarget target = doHinting(mTouchX, mTouchY);

            if (target != null) {
                // The target must call dropFinished on this listener when it is done.
                target.drop(mData, mView, mRenderer, this);
            } else {
                // We must let the source know that the transfer is finished.
                dropFinished(false);
            }

            mTouchingView = false;
        }

        invalidate();

        // Stored after handling, so ACTION_UP above still sees the previous event's position.
        mTouchX = touchX;
        mTouchY = touchY;

        return true;
    }

    /**
     * Execute hinting and repositioning of the transfer view.
     *
     * @param x Current horizontal touch position.
     * @param y Current vertical touch position.
     *
     * @return The target that will receive the current dragging item if the user lets go at
     * this position.
     */
    private TransferTarget doHinting(int x, int y) {
        // The view is placed at the renderer's animated rect, not mTargetRect, so hit tests follow
        // what is drawn.
        Rect bounds = RectPool.obtainRect();
        mRenderer.getCurrentRect(bounds);
        updateViewPosition(bounds.left, bounds.top);
        RectPool.recycleRect(bounds);

        TransferTarget target = hintTransferTarget(this, x, y);
        // Only the previous target is told to cancel, and only when the target changes. A null
        // target also cancels it. A target that keeps accepting is never cancelled here.
        if (mPreviousHintTarget != null && target != mPreviousHintTarget) {
            mPreviousHintTarget.cancelHint(mRenderer);
        }
        mPreviousHintTarget = target;
        return target;
    }

    /**
     * <p>Position the View that is being transferred.
     *
     * @param x Horizontal position of the top left corner.
     * @param y Vertical position of the top left corner.
     */
    private void updateViewPosition(int x, int y) {
        // Offsets by the difference so the view ends with its left and top at x and y. Layout
        // parameters are not touched.
        int viewLeft = mView.getLeft();
        int viewTop = mView.getTop();

        mView.offsetLeftAndRight(x - viewLeft);
        mView.offsetTopAndBottom(y - viewTop);
    }

    /**
     * Private recursive function used to find a transfer target. Visible children intersecting
     * the transferred view are checked: if a child has the tag TRANSFER_TARGET_TAG holding a
     * WeakReference to a TransferTarget, that target is hinted. Otherwise, if the child is a
     * ViewGroup, the transfer target is searched for recursively in it.
     *
     * @param viewGroup The view to search for TransferTargets
     * @param x         The relative position in the receiving view, in its own coordinates
     * @param y         The relative position in the receiving view, in its own coordinates
     *
     * @return The found TransferTarget, or null if none was found
     */
    private TransferTarget hintTransferTarget(ViewGroup viewGroup, int x, int y) {
        TransferTarget ret = null;
        Rect childRect = RectPool.obtainRect();
        Rect transferRect = RectPool.obtainRect();
        // Stops at the first accepting target, in child index order.
        for (int i = 0; i < viewGroup.getChildCount() && ret == null; i++) {
            View child = viewGroup.getChildAt(i);
            Object tag = child.getTag(TRANSFER_TARGET_TAG);

            child.getHitRect(childRect);
            // Both rects are in viewGroup's coordinates, because callers have already shifted
            // mView into this group's space.
            mView.getHitRect(transferRect);

            if (child.getVisibility() == VISIBLE &&
                    Rect.intersects(childRect, transferRect)) {
                int childLeft = child.getLeft();
                int childTop = child.getTop();

                // Moves mView into the child's coordinates for the hint or the recursive search.
                // The lines after the branch must undo this, or the view stays displaced.
                mView.offsetLeftAndRight(-childLeft);
                mView.offsetTopAndBottom(-childTop);

                // A child tagged with a cleared reference, or with anything that is not a
                // TransferTarget, is not searched recursively.
                if (tag != null && tag instanceof WeakReference<?>) {
                    Object targetRef = ((WeakReference<?>) tag).get();

                    if (targetRef != null && targetRef instanceof TransferTarget) {
                        TransferTarget target = (TransferTarget) targetRef;
                        if (target.hint(mData, mView, x - childLeft, y - childTop, mRenderer)) {
                            ret = target;
                        }
                    }
                } else if (child instanceof ViewGroup) {
                    ret = hintTransferTarget((ViewGroup) child, x - childLeft, y - childTop);
                }

                mView.offsetLeftAndRight(childLeft);
                mView.offsetTopAndBottom(childTop);
            }
        }
        RectPool.recycleRect(transferRect);
        RectPool.recycleRect(childRect);
        return ret;
    }

    /**
     * Implementation of onInterceptTouchEvent. If this is in transfer mode, it will forward
     * the TouchEvent to onTouchEvent, otherwise it will just capture the touch point and do
     * nothing.
     *
     * @param event {@inheritDoc}
     *
     * @return If this class is in transfer mode, returns true, otherwise false
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // During a transfer, every event is taken from the children and handled here.
        if (mView != null) {
            onTouchEvent(event);
            return true;
        }
        // Remembers the down point so a transfer started from a child's callback knows the grab
        // position.
        mTouchX = (int) event.getX();
        mTouchY = (int) event.getY();
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the transferred view appears on top of them.
        super.dispatchDraw(canvas);

        if (mView != null) {
            // draw returns true while the animation is still running, which schedules another
            // frame.
            if (mRenderer.draw(mView, canvas, mTargetRect,
                    SystemClock.uptimeMillis())) {
                invalidate();
            }
        }

        // The cancel animation outlives the transfer, because it draws mDeleteView after mView has
        // been cleared.
        if (mDeleteRenderer != null) {
            if (mDeleteRenderer.draw(mDeleteView, canvas, mDeleteRect,
                    SystemClock.uptimeMillis())) {
                invalidate();
            } else {
                // Animation done. One last invalidate erases its final frame.
                mDeleteRenderer = null;
                mDeleteRect = null;
                mDeleteView = null;
                invalidate();
            }
        }
    }

    /**
     * Private method to offset the view into the coordinates of this transfer view, by adding
     * the positions of the view it was picked from and of its parents up to this view.
     *
     * @param view       The view to offset
     * @param pickedFrom The view that <code>view</code> was picked from
     */
    private void offsetView(View view, View pickedFrom) {
        // Sums the left and top of pickedFrom and its ancestors up to, but not including, this
        // view. Example: pickedFrom at left 10 inside a child at left 100 shifts the view by 110.
        // A null pickedFrom shifts nothing.
        int offsetX = 0;
        int offsetY = 0;

        View currentView = pickedFrom;

        // If pickedFrom is not inside this view, the walk stops at the first parent that is not a
        // ViewGroup.
        while (currentView != null && currentView != this) {
            int left = currentView.getLeft();
            int top = currentView.getTop();

            offsetX += left;
            offsetY += top;

            ViewParent parent = currentView.getParent();
            if (parent instanceof ViewGroup) {
                currentView = (ViewGroup) parent;
            } else {
                currentView = null;
            }
        }

        view.offsetLeftAndRight(offsetX);
        view.offsetTopAndBottom(offsetY);
    }

    @Override
    public Renderer transferView(TransferSource source,
                                 Object data, View view, View pickedFrom) {

        mTransferSource = source;
        mData = data;
        mView = view;
        mTouchingView = true;
        offsetView(view, pickedFrom);

        // Each transfer gets a new renderer.
        mRenderer = new MeshRenderer();

        Rect rect = RectPool.obtainRect();
        view.getHitRect(rect);
        // Taken from the last recorded touch, so the grab point is where the finger went down.
        mTouchXOffset = mTouchX - rect.left;
        mTouchYOffset = mTouchY - rect.top;

        /* Start mRenderer animation. */
        mRenderer.start(rect, mTouchXOffset, mTouchYOffset, SystemClock.uptimeMillis());

        // Copied before the pooled rect is recycled.
        mTargetRect.set(rect);
        RectPool.recycleRect(rect);

        if (mTransferListener != null) {
            mTransferListener.onTransferStart(mData);
        }

        mRenderer.sendCommand("COMMAND_PICKUP", 0, 0, null);

        // Hints at the pickup point at once, so a target under the finger responds before any
        // move.
        doHinting(mTouchX, mTouchY);

        return mRenderer;
    }

    /**
     * Sets the transfer listener.
     *
     * @param transferListener the new listener
     */
    public void setTransferListener(TransferListener transferListener) {
        mTransferListener = transferListener;
    }

    /**
     * Returns if this class is in transfer mode, i.e. if it is currently transferring
     * a View.
     *
     * @return If there is a view in transit.
     */
    public boolean isInTransferMode() {
        return mView != null;
    }

    @Override
    public void cancelTransfer() {
        if (mView != null) {
            // dropFinished clears mPreviousHintTarget without cancelling it, so the hint is
            // cancelled here first. Without a transfer this method does nothing.
            if (mPreviousHintTarget != null) {
                mPreviousHintTarget.cancelHint(mRenderer);
            }
            dropFinished(false);
        }

    }

    /**
     * This method must be called when a drop currently being performed has been finished.
     * This will dismiss the internal drag view, and inform the transfer source and the
     * transfer listener that the drag has finished.
     */
    @Override
    public void dropFinished(boolean success) {
        // Assumes mRenderer is set. It is called from onTouchEvent, from a target's drop and from
        // cancelTransfer.
        mRenderer.sendCommand("COMMAND_DROP", 0, 0, null);
        if (mTransferSource != null) {
            if (success) {
                mTransferSource.onTransferCompleted();
            } else {
                // The source may return a renderer to animate the cancelled view. Null means no
                // animation.
                mDeleteRenderer = mTransferSource.onTransferCanceled(mData, mView, mRenderer);
                if (mDeleteRenderer != null) {
                    mDeleteView = mView;
                    // Allocated rather than pooled, because dispatchDraw drops it by setting it to
                    // null.
                    mDeleteRect = new Rect();
                    mView.getHitRect(mDeleteRect);
                    mDeleteRenderer.start(mDeleteRect, 0, 0, SystemClock.uptimeMillis());
                    invalidate();
                }
            }
        }
        // The listener is told even when there is no source.
        if (mTransferListener != null) {
            mTransferListener.onTransferEnd(success);
        }

        // Clearing mView ends transfer mode. mRenderer is kept, and the next transferView replaces
        // it.
        mTransferSource = null;
        mData = null;
        mView = null;
        mPreviousHintTarget = null;
    }

    /**
     * Set the FocusHandler for this transfer view. The FocusHandler will control two things:
     * <ol>
     * <li>The ability to handle unhandled directional moves of focused items before the
     * default handling.</li>
     * <li>The ability to handle requests for focus in the descendants before the default
     * handling.</li>
     * </ol>
     *
     * @param focusHandler The handler to set.
     */
    public void setFocusHandler(FocusHandler focusHandler) {
        mFocusHandler = focusHandler;
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        // The focus handler gets first refusal, and the default runs only if it declines.
        if (mFocusHandler != null && mFocusHandler.onUnhandledMove(focused, direction)) {
            return true;
        } else {
            return super.dispatchUnhandledMove(focused, direction);
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (mFocusHandler != null
                && mFocusHandler.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true;
        } else {
            return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        }
    }

    /**
     * A listener that monitors the progress of a transfer.
     */
    public interface TransferListener {

        /**
         * Called when a transfer starts.
         *
         * @param data The data being transferred
         */
        void onTransferStart(Object data);

        /**
         * The transfer ended, and the data was dropped on a receiving view if success is set.
         *
         * @param success If the data was dropped on a view that can receive dropped data.
         */
        void onTransferEnd(boolean success);
    }

    /**
     * FocusHandler is used through the TransferView to give the client control of the focus
     * inside it.
     */
    public interface FocusHandler {
        /**
         * Called to move the focus to a new view. This handler will always be called before the
         * default handler is called.
         *
         * @param previouslyFocused The view that was focused before the call.
         * @param direction         The direction that the focus should move towards
         *
         * @return True if the callee handles the focus.
         */
        boolean onUnhandledMove(final View previouslyFocused, final int direction);

        /**
         * Called when focus is requested in the descendants. This handler will always be called
         * before the default handler is called.
         *
         * @param direction             The direction the focus is coming from.
         * @param previouslyFocusedRect The coordinates of the previously focused view in the
         *                              handled view.
         *
         * @return True if the callee handles the focus.
         */
        boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect);
    }
}
