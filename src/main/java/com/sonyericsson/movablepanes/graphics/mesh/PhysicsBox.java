package com.sonyericsson.movablepanes.graphics.mesh;

import java.util.List;

/**
 * A class that moves a set of vertices according to the mass spring physics model.
 */
public class PhysicsBox {

    /**
     * The largest time to simulate in one update (in seconds). A longer dt passed to update
     * is clamped to this time.
     */
    private static final float MAX_DT = 0.1f;

    /**
     * The time step to use (in seconds). If dt to update passed exceeds this time the
     * update will be done in multiple steps.
     */
    private static final float TIME_STEP = 0.02f;

    private final List<Vertex> mVertexList;

    private final List<Constraint> mConstraintList;

    private float mDamping;

    /**
     *
     * @param vertexList The vertices to animate.
     * @param constraintList The constraints to apply to the vertices
     * @param damping The damping per second to apply
     */
    public PhysicsBox(final List<Vertex> vertexList, final List<Constraint> constraintList, final float damping) {
        mVertexList = vertexList;
        mConstraintList = constraintList;
        mDamping = damping;
    }

    public void setDamping(final float damping) {
        mDamping = damping;
    }

    public float getDamping() {
        return mDamping;
    }

    /**
     * Updates the physics box.
     *
     * @param dt The time to simulate.
     * @return True if there is anything still moving.
     */
    public boolean update(float dt) {
        // The clamp limits one call to at most five steps (0.1 / 0.02), so a long gap between
        // frames cannot make the mesh jump.
        if (dt > MAX_DT) {
            dt = MAX_DT;
        }

        // Leapfrog method taking small time steps (as defined in TIME_STEP)
        while (true) {
            // Example: dt 0.05 runs steps of 0.02, 0.02 and 0.01. The body always runs at least
            // once, even when dt is zero or negative.
            final float d_dt = Math.min(dt, TIME_STEP);
            dt -= d_dt;

            // Accelerations are computed at the old state and used to move the positions. The
            // velocity then gets a half kick, accelerations are recomputed at the new positions,
            // and the second half kick follows. Swapping these steps changes the integration.
            updateAcceleration();
            updatePositions(d_dt);
            updateVelocities(d_dt * 0.5f);
            updateAcceleration();
            updateVelocities(d_dt * 0.5f);
            if (!(dt > 0)) {
                break;
            }
        }

        float maxAbsAcceleration = 0;
        float maxAbsVelocity = 0;
        for (Vertex v : mVertexList) {
            if (Math.abs(v.ax) > maxAbsAcceleration) {
                maxAbsAcceleration = Math.abs(v.ax);
            }
            if (Math.abs(v.ay) > maxAbsAcceleration) {
                maxAbsAcceleration = Math.abs(v.ay);
            }
            if (Math.abs(v.vx) > maxAbsVelocity) {
                maxAbsVelocity = Math.abs(v.vx);
            }
            if (Math.abs(v.vy) > maxAbsVelocity) {
                maxAbsVelocity = Math.abs(v.vy);
            }
        }

        // Still moving while any acceleration component is at least 100 or any velocity component
        // is at least 10.
        return !(maxAbsAcceleration < 100.0f && maxAbsVelocity < 10.0f);
    }

    private void updateAcceleration() {
        final int vertexListSize = mVertexList.size();
        for (int i = 0; i < vertexListSize; i++) {
            Vertex v = mVertexList.get(i);
            // Accelerations are rebuilt from damping alone on every pass, so nothing from the
            // previous step is carried into the constraint pass.
            v.ax = -mDamping * v.vx;
            v.ay = -mDamping * v.vy;
        }

        final int constraintListSize = mConstraintList.size();
        for (int i = 0; i < constraintListSize; i++) {
            final Constraint c = mConstraintList.get(i);
            c.applyConstraint();
        }
    }

    private void updateVelocities(final float dt) {
        final int vertexListSize = mVertexList.size();
        for (int i = 0; i < vertexListSize; i++) {
            Vertex v = mVertexList.get(i);
            v.vx += v.ax * dt;
            v.vy += v.ay * dt;
        }
    }

    private void updatePositions(final float dt) {
        final int vertexListSize = mVertexList.size();
        for (int i = 0; i < vertexListSize; i++) {
            Vertex v = mVertexList.get(i);
            v.x += v.vx * dt + v.ax * 0.5f * dt * dt;
            v.y += v.vy * dt + v.ay * 0.5f * dt * dt;
        }
    }

}
