/*
 * Integrates the motion of Dynamics in fixed small steps. Each onUpdate splits the elapsed time
 * into slices of at most 5 ms. For each slice it picks either a spring pull toward the crossed
 * limit or plain friction, depending on where the position is at that slice.
 */
package com.sonyericsson.movablepanes.util;

/**
 * Dynamics that slow down by friction within their limits and are pulled back by a damped spring
 * to the nearest limit when outside them. With equal limits the spring pulls toward that one
 * position.
 */
public class SpringDynamics extends Dynamics {

    /** The longest step, in seconds, the spring is integrated over at once. */
    private static final float STEP = 0.005f;

    /** Slowing within the limits, per second, in proportion to the velocity. */
    private float mFriction;

    /** Spring force per position unit away from the limit. */
    private float mStiffness;

    /** Force per unit of velocity that damps the spring. */
    private float mDamping;

    /**
     * Sets the friction within the limits.
     *
     * @param friction The share of the velocity lost per second.
     */
    public void setFriction(float friction) {
        mFriction = friction;
    }

    /**
     * Sets the spring outside the limits.
     *
     * @param stiffness The spring's stiffness.
     * @param dampingRatio Its damping, 1 being critically damped.
     */
    public void setSpring(float stiffness, float dampingRatio) {
        mStiffness = stiffness;
        // Damping is the ratio times 2·√stiffness, so stiffness 100 with ratio 1 gives 20.
        mDamping = dampingRatio * 2 * (float)Math.sqrt(stiffness);
    }

    @Override
    protected void onUpdate(int delta) {
        float remaining = delta / 1000f;
        while (remaining > 0) {
            // A 12 ms update becomes slices of about 0.005, 0.005 and 0.002 seconds.
            final float dt = Math.min(STEP, remaining);
            remaining -= dt;
            final float acceleration;
            // The pull grows with the distance past the limit and always points back inward, while
            // the damping term opposes the velocity.
            if (mPosition > mMaxPosition) {
                acceleration = mStiffness * (mMaxPosition - mPosition) - mDamping * mVelocity;
            } else if (mPosition < mMinPosition) {
                acceleration = mStiffness * (mMinPosition - mPosition) - mDamping * mVelocity;
            } else {
                acceleration = -mFriction * mVelocity;
            }
            // Velocity is updated first, and the position then moves with the new velocity.
            mVelocity += acceleration * dt;
            mPosition += mVelocity * dt;
        }
    }
}
