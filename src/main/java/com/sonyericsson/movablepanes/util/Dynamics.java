/*
 * Moves a position and velocity on through time and leaves the physics of each step to a subclass.
 * setState gives the starting time that update measures from. Each update turns the gap since the
 * previous call into a step of at most 50 ms and hands it to onUpdate, which changes mPosition and
 * mVelocity in place. isAtRest and adjustPositionAndVelocity read the same fields to decide when
 * motion may stop and to snap the state into its limits.
 */
package com.sonyericsson.movablepanes.util;

/**
 * A position moving with a velocity over time, held between a smallest and a largest position
 * that it comes back to when outside. Positions and velocities are in the caller's units (per
 * second); times are in milliseconds on the uptime clock. Subclasses say in {@link #onUpdate(int)}
 * how the state moves on.
 */
public abstract class Dynamics {

    /** The longest time, in ms, one update moves the state on; a longer pause counts as this. */
    private static final int MAX_TIMESTEP = 50;

    /** The current position. */
    protected float mPosition;

    /** The current velocity, in position units per second. */
    protected float mVelocity;

    /** The largest position the state comes to rest at. */
    protected float mMaxPosition = Float.MAX_VALUE;

    /** The smallest position the state comes to rest at. */
    protected float mMinPosition = -Float.MAX_VALUE;

    /** The time of the last update, in ms. */
    protected long mLastTime;

    /**
     * Sets the state.
     *
     * @param position The position.
     * @param velocity The velocity, in position units per second.
     * @param time The time this state holds at, in ms.
     */
    public void setState(float position, float velocity, long time) {
        mPosition = position;
        mVelocity = velocity;
        mLastTime = time;
    }

    public float getPosition() {
        return mPosition;
    }

    public float getVelocity() {
        return mVelocity;
    }

    public void setMaxPosition(float maxPosition) {
        mMaxPosition = maxPosition;
    }

    public void setMinPosition(float minPosition) {
        mMinPosition = minPosition;
    }

    /**
     * Tells whether the state has stopped within its limits.
     *
     * @param positionTolerance How far outside the limits still counts as within.
     * @param velocityTolerance The largest speed that counts as standing still.
     * @return true when the state stands still within its limits.
     */
    public boolean isAtRest(float positionTolerance, float velocityTolerance) {
        final boolean standingStill = Math.abs(mVelocity) < velocityTolerance;
        // The tolerance widens both limits: with max 100 and tolerance 3, a position of 102 gives
        // 99 < 100 and counts as within.
        final boolean withinLimits = mPosition - positionTolerance < mMaxPosition
                && mPosition + positionTolerance > mMinPosition;
        return standingStill && withinLimits;
    }

    /**
     * Puts a state at rest exactly within its limits and stops it.
     */
    public void adjustPositionAndVelocity() {
        // A position already inside the limits is left as it is, and only the velocity is zeroed.
        if (mPosition > mMaxPosition) {
            mPosition = mMaxPosition;
        } else if (mPosition < mMinPosition) {
            mPosition = mMinPosition;
        }
        mVelocity = 0;
    }

    /**
     * Moves the state on to the given time.
     *
     * @param now The time, in ms.
     */
    public void update(long now) {
        // A pause of 200 ms is cut to 50, so the state moves on only 50 ms worth. A zero or
        // negative gap skips onUpdate but still takes now as the new last time.
        int delta = (int)(now - mLastTime);
        if (delta > MAX_TIMESTEP) {
            delta = MAX_TIMESTEP;
        }
        if (delta > 0) {
            onUpdate(delta);
        }
        mLastTime = now;
    }

    /**
     * Moves position and velocity on by the given time.
     *
     * @param delta The time passed since the last update, in ms.
     */
    protected abstract void onUpdate(int delta);
}
