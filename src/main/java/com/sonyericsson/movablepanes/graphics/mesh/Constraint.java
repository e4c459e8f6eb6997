package com.sonyericsson.movablepanes.graphics.mesh;

/**
 * A constraint adds a force between two vertexes.
 */
public abstract class Constraint {

    /**
     * Apply the forces between the vertexes.
     */
    public abstract void applyConstraint();

}
