/*
 * A mutable mesh point whose position, velocity and acceleration sit in public fields that physics
 * code updates in place; the movable flag lets its holder pin it.
 */
package com.sonyericsson.movablepanes.graphics.mesh;

/**
 * A point of a mesh with the velocity and acceleration the physics moves it by.
 */
public class Vertex {

    /** Position, in pixels. */
    public float x;
    public float y;

    /** Velocity, in pixels per second. */
    public float vx;
    public float vy;

    /** Acceleration, in pixels per second squared. */
    public float ax;
    public float ay;

    /** A vertex that is not movable is placed by its holder; constraints pull only their other end. */
    public boolean movable = true;
}
