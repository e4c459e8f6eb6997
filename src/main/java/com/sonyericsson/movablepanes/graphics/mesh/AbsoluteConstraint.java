package com.sonyericsson.movablepanes.graphics.mesh;

/**
 * Vertex "attached" with a spring to a second vertex not necessarily
 * belonging to the mesh.
 */
public class AbsoluteConstraint extends Constraint {
    public float K;

    /**
     * Each constraint should properly be associated with two vertexes.
     */
    public Vertex mVertexA;
    public Vertex mVertexB;

    public float dx;
    public float dy;

    @Override
    public void applyConstraint() {

        // This is a spring force against deviation of B minus A from the rest offset (dx, dy). For
        // example, K 10, B.x minus A.x 12 and dx 10 give fx -20, which pulls B back toward A.
        float fx = -K * ((mVertexB.x - mVertexA.x) - dx);
        float fy = -K * ((mVertexB.y - mVertexA.y) - dy);

        // A fixed vertex takes no force and the other gets all of it. When both are movable, each
        // gets half.
        if (!mVertexA.movable) {
            mVertexB.ax += fx;
            mVertexB.ay += fy;
        } else if (!mVertexB.movable) {
            mVertexA.ax -= fx;
            mVertexA.ay -= fy;
        } else {
            mVertexA.ax -= fx / 2;
            mVertexA.ay -= fy / 2;

            mVertexB.ax += fx / 2;
            mVertexB.ay += fy / 2;
        }

    }
}
