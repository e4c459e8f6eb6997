package com.sonyericsson.movablepanes.paneview;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * A helper class to recognize gestures such as tap and horizontal drag.
 */
public class GestureDetector {

    public interface GestureListener {

        /**
         * Called when a touch event is starting.
         *
         * @param x the current event x position
         * @param y the current event y position
         */
        public void onTouchStart(int x, int y);

        /**
         * Called when a click gesture (tap) has been recognized.
         *
         * @param x the current event x position
         * @param y the current event y position
         */
        public void onClick(int x, int y);

        /**
         * Called when a long press gesture has been recognized.
         *
         * @param x the current event x position
         * @param y the current event y position
         *
         * @return true if consumed else false
         */
        public boolean onLongPress(int x, int y);

        /**
         * Called when a horizontal drag gesture has been recognized.
         *
         * @param dx the number of pixels moved along the x direction
         */
        public void onHorizontalDrag(int dx);

        /**
         * Called when a vertical drag gesture has been recognized.
         *
         * @param dy the number of pixels moved along the y direction
         */
        public void onVerticalDrag(int dy);

        /**
         * Called when the gesture recognizer knows that the current touch event is not
         * a click or long press. May be called even if no drag gestures has been issued.
         * This call is guaranteed to precede onTouchEnd().
         */
        public void onNotClickOrLongPress();

        /**
         * The gesture has ended.
         * If a drag gesture has been finished or the actual tap gesture has ended
         * (at the UP event), this method is called.
         * Even if the gesture recognizer fails to identify the touch event as a drag,
         * click or long press, this method is eventually called.
         * If onNotClickOrLongPress() is called, this method is guaranteed to be called
         * as well.
         */
        public void onTouchEnd();

        /**
         * Called when a fling gesture has been recognized.
         * This method is only called for drag gestures.
         *
         * @param xSpeed horizontal pixels per second
         * @param ySpeed vertical pixels per second
         */
        public void onFling(float xSpeed, float ySpeed);

    }

    private enum TouchState {
        RESTING,
        CLICKED,
        LONGPRESSED,
        DRAGGING_HORIZONTALLY,
        DRAGGING_VERTICALLY,
        NON_ACTIVE_DRAG,
    }

    /**
     * Fires through the handler after the delay. It acts only if the touch is still an undecided
     * press. If the listener returns false the state stays CLICKED, so a later up still reports a
     * click.
     */
    private Runnable mLongPressRunnable = new Runnable() {

        @Override
        public void run() {
            if (mState == TouchState.CLICKED && mGestureListener.onLongPress(mStartX, mStartY)) {
                mState = TouchState.LONGPRESSED;
            }
        }
    };

    private GestureListener mGestureListener;

    private TouchState mState;

    private boolean mEnableHorizontalDrag;

    private boolean mEnableVerticalDrag;

    private int mStartX;

    private int mStartY;

    private int mLastX;

    private int mLastY;

    /**
     * Touch slop, squared.
     */
    private int mTouchSlop2;

    private long mLongPressDelay;

    private Handler mHandler;

    private VelocityTracker mVelocityTracker;

    private boolean mNotClickOrLongPressCalled;

    public GestureDetector(final GestureListener target, final int touchSlop, final long longPressDelay) {
        mGestureListener = target;
        // Storing the slop squared lets startDragIfNeeded compare squared distances without a
        // square root.
        mTouchSlop2 = touchSlop * touchSlop;
        mLongPressDelay = longPressDelay;
        mState = TouchState.RESTING;
        // The no-argument Handler binds to the constructing thread's Looper, so the detector has
        // to be created on a thread that has one.
        mHandler = new Handler();
    }

    public void setEnableHorizontalDrag(final boolean enable) {
        mEnableHorizontalDrag = enable;
    }

    public void setEnableVerticalDrag(final boolean enable) {
        mEnableVerticalDrag = enable;
    }

    /**
     * Stops any pending long press timer.
     */
    public void cancelLongPress() {
        mHandler.removeCallbacks(mLongPressRunnable);
    }

    /**
     * Cancels a maybe ongoing touch gesture. This call is guaranteed to cause onTouchEnd
     * to be called unless there is no current gesture ongoing. In that case this call will
     * have no effect.
     *
     * If this call was issued during an ongoing gesture, all pending motion events for this
     * gesture must be ignored.
     */
    public void cancelTouch() {
        // Does nothing when RESTING, so onTouchEnd is not reported twice for one gesture.
        if (mState != TouchState.RESTING) {
            handleTouchEnd();
        }
    }

    public boolean isDragging() {
        return mState == TouchState.DRAGGING_HORIZONTALLY || mState == TouchState.DRAGGING_VERTICALLY;
    }

    public boolean isDraggingEnabled() {
        return mEnableHorizontalDrag || mEnableVerticalDrag;
    }

    public int getLastX() {
        return mLastX;
    }

    public int getLastY() {
        return mLastY;
    }

    public boolean onTouchEvent(final MotionEvent event) {
        // getAction is not masked. ACTION_CANCEL and multi-pointer actions therefore reach the
        // default branch and end the gesture. Every event is reported as consumed.
        switch(event.getAction()) {

        case MotionEvent.ACTION_DOWN:
            handleTouchDown(event);
            break;

        case MotionEvent.ACTION_MOVE:
            handleTouchMove(event);
            break;

        case MotionEvent.ACTION_UP:
            handleTouchUp(event);
            break;

        default:
            handleTouchEnd();
            break;
        }

        return true;
    }

    private void handleTouchDown(final MotionEvent event) {
        final int x = (int)event.getX();
        final int y = (int)event.getY();

        mGestureListener.onTouchStart(x, y);

        mLastX = x;
        mLastY = y;
        mStartX = x;
        mStartY = y;
        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        mState = TouchState.CLICKED;
        mHandler.postDelayed(mLongPressRunnable, mLongPressDelay);
    }

    private void handleTouchMove(final MotionEvent event) {
        final int x = (int)event.getX();
        final int y = (int)event.getY();

        // NON_ACTIVE_DRAG is checked again, so a touch that first moved along a disabled axis can
        // still become a drag once the other axis dominates, measured from the start point.
        if (mState == TouchState.CLICKED || mState == TouchState.NON_ACTIVE_DRAG) {
            startDragIfNeeded(x, y);
        }

        if (mState == TouchState.DRAGGING_HORIZONTALLY) {
            // The delta is from the previous move event. mLastX is updated even before a drag
            // starts, so the distance spent crossing the slop is never reported.
            final int dx = x - mLastX;

            // The flag makes sure the listener gets this once per gesture, before the first drag
            // callback.
            onNotClickOrLongPress();
            mGestureListener.onHorizontalDrag(dx);
            // Only the down event and drag moves are fed to the tracker, so the fling velocity
            // reflects the drag alone.
            mVelocityTracker.addMovement(event);

        } else if (mState == TouchState.DRAGGING_VERTICALLY) {
            final int dy = y - mLastY;

            onNotClickOrLongPress();
            mGestureListener.onVerticalDrag(dy);
            mVelocityTracker.addMovement(event);
        }

        mLastX = x;
        mLastY = y;
    }

    private void handleTouchUp(final MotionEvent event) {
        // A LONGPRESSED or NON_ACTIVE_DRAG touch falls to the last branch: no click and no fling,
        // only onTouchEnd.
        if (mState == TouchState.CLICKED) {
            mGestureListener.onClick(mStartX, mStartY);
            handleTouchEnd();

        } else if (mState == TouchState.DRAGGING_HORIZONTALLY || mState == TouchState.DRAGGING_VERTICALLY) {

            mVelocityTracker.addMovement(event);
            // Units of 1000 give pixels per second, as onFling documents.
            mVelocityTracker.computeCurrentVelocity(1000);
            final float velocityX = mVelocityTracker.getXVelocity();
            final float velocityY = mVelocityTracker.getYVelocity();
            mGestureListener.onFling(velocityX, velocityY);

            handleTouchEnd();

        } else {
            handleTouchEnd();
        }
    }

    private void handleTouchEnd() {
        mHandler.removeCallbacks(mLongPressRunnable);
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        // State and the flag are reset before onTouchEnd, so inside that callback isDragging() is
        // false and a new gesture can begin.
        mState = TouchState.RESTING;
        mNotClickOrLongPressCalled = false;
        mGestureListener.onTouchEnd();
    }

    private void startDragIfNeeded(final int x, final int y) {
        final int dx = x - mStartX;
        final int dy = y - mStartY;
        final int dx2 = dx * dx;
        final int dy2 = dy * dy;
        // Example: touchSlop 8 gives 64. A move of (6, 6) gives 72, which is above 64, so a drag
        // starts. On equal axes the vertical direction is chosen, since dx2 > dy2 is strict.
        if (dx2 + dy2 > mTouchSlop2) {
            mHandler.removeCallbacks(mLongPressRunnable);
            if (dx2 > dy2) {
                if (mEnableHorizontalDrag) {
                    mState = TouchState.DRAGGING_HORIZONTALLY;
                }
            } else {
                if (mEnableVerticalDrag) {
                    mState = TouchState.DRAGGING_VERTICALLY;
                }
            }

            // The dominant direction is disabled. The touch can no longer be a click or long
            // press, but it is not dragging either.
            if (!isDragging()) {
                mState = TouchState.NON_ACTIVE_DRAG;
                onNotClickOrLongPress();
            }
        }
    }

    private void onNotClickOrLongPress() {
        if (!mNotClickOrLongPressCalled) {
            mGestureListener.onNotClickOrLongPress();
            mNotClickOrLongPressCalled = true;
        }
    }
}
